/*
 * Carries one SIM contact record between a database cursor, Android parcels and text, alongside
 * the account names, SQL text and column positions used with it. getSimContact fills a SimContact
 * from the current cursor row by fixed column index, writeToParcel and CREATOR copy it across a
 * Parcel, and isEmpty judges whether it holds any data.
 */
package com.android.contacts.simcontacts;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.contacts.msim.MSimCardUtils;

public class SimContactUtils {
	public static final String TAG = "SimUtils";

	public static final String ACCOUNT_NAME_SIM = "SIM";
	public static final String ACCOUNT_TYPE_SIM = "com.android.contacts.sim";
	public static final String ACCOUNT_NAME_USIM = "USIM";
	public static final String ACCOUNT_TYPE_USIM = "com.android.contacts.usim";
	public static final String ACCOUNT_NAME_DEFAULT = "default";
	public static final String ACCOUNT_TYPE_DEFAULT = "com.android.contacts.default";

	public static final String COMMA = ",";
	public static final int MAX_OPERATION_COUNT = 100;

	public static final String SQL_INSERT_ACCOUNTS = "INSERT INTO accounts (account_name,account_type,data_set) VALUES (?,?,?)";
	public static final String SQL_DELETE_ACCOUNTS = "DELETE FROM accounts";
	/**
	 * Matches rows of either the SIM or the USIM account; since AND binds tighter than OR, each
	 * name is paired with its own type, and the outer parentheses keep the test whole when joined
	 * to other clauses.
	 */
	public static final String ALL_SIM_ACCOUNTS_SELECTION = "(account_name='SIM' AND account_type='com.android.contacts.sim' OR account_name='USIM' AND account_type='com.android.contacts.usim')";

	// Column positions in the ICC ADN cursor
	public static final int COLUMN_NAME_INDEX = 0;
	public static final int COLUMN_NUMBER_INDEX = 1;
	public static final int COLUMN_EMAILS_INDEX = 2;
	public static final int COLUMN_ID_INDEX = 3;
	public static final int COLUMN_ANR_INDEX = 4;


	public static class SimContact implements Parcelable {
		public String name = "";
		public String number = "";
		public String emails = "";
		public int id = -1;
		public String anr = "";
		/**
		 * Defaults to the first slot id, 0 from MSimCardUtils; getSimContact keeps this default,
		 * and only the parcel path overwrites it.
		 */
		public int slot = MSimCardUtils.getInstance().getSimSlotId1();

		/**
		 * Appends only non-empty text fields and an id other than -1, but always the slot; for
		 * name Ann, id 3, slot 0 it returns "name=Ann id=3 slot=0", and with no name the text
		 * starts with a space.
		 */
		public String toString() {
			StringBuilder builder = new StringBuilder();
			if (!TextUtils.isEmpty(name)) {
				builder.append("name=" + name);
			}
			if (!TextUtils.isEmpty(number)) {
				builder.append(" number=" + number);
			}
			if (!TextUtils.isEmpty(emails)) {
				builder.append(" emails=" + emails);
			}
			if (id != -1) {
				builder.append(" id=" + id);
			}
			if (!TextUtils.isEmpty(anr)) {
				builder.append(" anr=" + anr);
			}
			builder.append(" slot=" + slot);
			return builder.toString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the reads in createFromParcel exactly, since a Parcel is
			// read back by position, not by name.
			dest.writeString(name);
			dest.writeString(number);
			dest.writeString(emails);
			dest.writeInt(id);
			dest.writeString(anr);
			dest.writeInt(slot);
		}

		public static final Parcelable.Creator<SimContact> CREATOR = new Parcelable.Creator<SimContact>() {
			public SimContact createFromParcel(Parcel in) {
				SimContact simContact = new SimContact();
				simContact.name = in.readString();
				simContact.number = in.readString();
				simContact.emails = in.readString();
				simContact.id = in.readInt();
				simContact.anr = in.readString();
				simContact.slot = in.readInt();
				return simContact;
			}

			public SimContact[] newArray(int size) {
				return new SimContact[size];
			}
		};

		/**
		 * Reads the cursor's current row without moving it, so the caller must position it first;
		 * null columns leave the defaults of empty text and id -1, and slot is never read.
		 */
		public static SimContact getSimContact(Cursor cursor) {
			SimContact simContact = new SimContact();
			if (!cursor.isNull(SimContactUtils.COLUMN_NAME_INDEX)) {
				simContact.name = cursor
						.getString(SimContactUtils.COLUMN_NAME_INDEX);
			}
			if (!cursor.isNull(SimContactUtils.COLUMN_NUMBER_INDEX)) {
				simContact.number = cursor
						.getString(SimContactUtils.COLUMN_NUMBER_INDEX);
			}
			if (!cursor.isNull(SimContactUtils.COLUMN_EMAILS_INDEX)) {
				simContact.emails = cursor
						.getString(SimContactUtils.COLUMN_EMAILS_INDEX);
			}
			if (!cursor.isNull(SimContactUtils.COLUMN_ID_INDEX)) {
				simContact.id = cursor
						.getInt(SimContactUtils.COLUMN_ID_INDEX);
			}
			if (!cursor.isNull(SimContactUtils.COLUMN_ANR_INDEX)) {
				simContact.anr = cursor
						.getString(SimContactUtils.COLUMN_ANR_INDEX);
			}
			return simContact;
		}

		/**
		 * For USIM, name, number, anr and emails must all be empty; for SIM only name and number
		 * count, so a SIM record holding just an email counts as empty. id and slot are ignored.
		 */
		public boolean isEmpty(boolean isUsim) {
			return isUsim ? (TextUtils.isEmpty(name) && TextUtils.isEmpty(number)
					&& TextUtils.isEmpty(anr) && TextUtils
						.isEmpty(emails)) : (TextUtils.isEmpty(name) && TextUtils
					.isEmpty(number));
		}
	}


}
