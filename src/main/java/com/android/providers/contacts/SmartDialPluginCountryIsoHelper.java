/*
 * Prefixes a dialed pattern with the international calling code of the SIM's country.
 * getCountryCodeForRegion reads the SIM country ISO through TelephonyManager and maps it with
 * libphonenumber's PhoneNumberUtil. getPatternWithCountryIso uses that code to rewrite a local
 * pattern into +code form.
 */
package com.android.providers.contacts;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.i18n.phonenumbers.PhoneNumberUtil;

class SmartDialPluginCountryIsoHelper {
	
	private Context mContext;
	private PhoneNumberUtil mPhoneNumberUtil;

    public SmartDialPluginCountryIsoHelper(Context context){
	mContext = context;
    }
	
	/**
	 * Lazily caches the libphonenumber singleton; synchronized so concurrent first calls store the
	 * same instance.
	 */
	private synchronized PhoneNumberUtil getPhoneNumberUtil() {
        if (mPhoneNumberUtil == null) {
            mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        }
        return mPhoneNumberUtil;
    }
	
	public int getCountryCodeForRegion() {
        // Stays 0 without a context, and libphonenumber also returns 0 for an unknown region,
        // which disables the rewrite below.
        int countryCode = 0;
        if (mContext != null) {
            final TelephonyManager mTelephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            final String mCountryIso = mTelephonyManager.getSimCountryIso();
            countryCode = getPhoneNumberUtil().getCountryCodeForRegion(mCountryIso.toUpperCase());
        }
        return countryCode;
    }
	
    public String getPatternWithCountryIso(String pattern) {
        int mCountryCode = getCountryCodeForRegion();
        // With code 44, "0712" drops its leading 0 and becomes "+44712", and "712" becomes
        // "+44712"; "+" patterns pass unchanged. An empty pattern makes substring throw once a
        // code is found.
        if (!pattern.startsWith("+") && mCountryCode != 0) {
            if (pattern.substring(0, 1).equals("0")) {
                pattern = "+" + String.valueOf(mCountryCode) + pattern.substring(1, pattern.length());
            } else {
                pattern = "+" + String.valueOf(mCountryCode) + pattern;
            }
        }
        return pattern;
    }

}
