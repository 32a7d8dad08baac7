/*
 * Builds preset contacts from string resources and hands them to ImportUtils for insertion.
 * insertDefaultContact asks getDefaultContactsList for entries and imports them only when the list
 * is non-empty. The resource-backed builder creates five entries under one fixed account. For each
 * entry, createContactInfo turns a name and number resource pair into a ContactInfo.
 */
package com.android.providers.contacts.HtcUtils;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.providers.contacts.R;
import com.htc.util.contacts.ImportUtils;

import java.util.ArrayList;
import java.util.List;

public class DefaultContactUtils {

	public static void insertDefaultContact(ContentResolver resolver, Resources resources) {
		List<ImportUtils.ContactInfo> list = getDefaultContactsList(resources);
		// The null check is needed because getDefaultContactsList returns null. An empty list is
		// skipped as well.
		if (list != null && list.size() > 0) {
			ImportUtils.importContacts(resolver, list);
		}
	}

	private static List<ImportUtils.ContactInfo> getDefaultContactsList(Resources resources) {
		// Returns null, so insertDefaultContact imports nothing.
		return null;
	}

	private static List<ImportUtils.ContactInfo> getDefaultContactsListForSBM(Resources resources) {
		List<ImportUtils.ContactInfo> list = new ArrayList<ImportUtils.ContactInfo>();
		// All five entries share this one account.
		Account account = new Account("pcsc", "com.htc.android.pcsc");
		// Each entry passes phone type 3 straight into mPhoneType.
		list.add(createContactInfo(resources, R.string.soft_bank_contact_1, R.string.soft_bank_contact_1_number_1, 3,
				account));
		list.add(createContactInfo(resources, R.string.soft_bank_contact_2, R.string.soft_bank_contact_2_number_2, 3,
				account));
		list.add(createContactInfo(resources, R.string.soft_bank_contact_3, R.string.soft_bank_contact_3_number_3, 3,
				account));
		list.add(createContactInfo(resources, R.string.soft_bank_contact_4, R.string.soft_bank_contact_4_number_4, 3,
				account));
		list.add(createContactInfo(resources, R.string.soft_bank_contact_5, R.string.soft_bank_contact_5_number_5, 3,
				account));
		return list;
	}

	private static ImportUtils.ContactInfo createContactInfo(Resources resources, int nameResId, int numResId, int type,
			Account account) {
		// getString throws Resources.NotFoundException if the id has no string.
		String name = resources.getString(nameResId);
		String number = resources.getString(numResId);
		ImportUtils.ContactInfo info = null;
		// An info object is built when either the name or the number is non-empty. If both are
		// empty, the method returns null, and the list builder adds that null as an element.
		if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(number)) {
			info = new ImportUtils.ContactInfo();
			info.mAccount = account;
			info.mDisplayName = name;
			info.mPhoneNumber = number;
			info.mPhoneType = type;
		}
		return info;
	}
}
