package com.android.providers.contacts;

public class Constants {

    /** Tag used for performance monitoring */
    public static final String PERFORMANCE_TAG = "ContactsPerf";

    /** Amazon contact account */
    public static final String AMAZON_CONTACTS_ACCOUNT_TYPE = "com.amazon.account.contacts";

    /** Last contacted data type */
    public static final String LAST_CONTACTED_DATA_TYPE = "last_contacted_data_type";

    /** Legacy Amazon account type */
    public static final String LEGACY_AMAZON_ACCOUNT_TYPE = "com.amazon.account";

    private Constants() {}
}
