package com.android.providers.contacts;

/**
 * An account (name and type) with its data set, which may be null.
 */
public class AccountWithDataSet {
    private final String mAccountName;
    private final String mAccountType;
    private final String mDataSet;

    public AccountWithDataSet(String accountName, String accountType, String dataSet) {
        mAccountName = accountName;
        mAccountType = accountType;
        mDataSet = dataSet;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAccountType() {
        return mAccountType;
    }
}
