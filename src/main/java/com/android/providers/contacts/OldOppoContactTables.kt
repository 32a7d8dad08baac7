/*
 * Records, as string constants, the prefixed table, column, account and group-title names of the
 * older contacts schema; as a private object it is visible only inside this file. Most of these
 * names appear as literals in updateTo30220 of the contacts updater, which renames or drops them.
 */
package com.android.providers.contacts

/**
 * OldOppoContactTables
 */
private object OldOppoContactTables {

    /** contacts database column names of the old customization. */
    const val CUSTOMIZE_CONTACTS_COLUMNS_STARRED_POSITION = "oppo_starred_position"
    const val CUSTOMIZE_CONTACTS_COLUMNS_STARRED_MOVE_FLAG = "oppo_starred_move_flag"
    const val CUSTOMIZE_GROUPEXT_COLUMNS_GROUP_RING = "oppo_group_ring"
    const val FAVORITES_CONTACTS_TABLE_NAME = "oppo_favorites_contacts"
    const val FAVORITES_CONTACTS_COLUMN_DATA_ID = "oppo_data_id"
    const val NAME_SEARCH_TABLE = "oppo_name_search_table"
    const val TEMPORARY_SEARCH_TABLE_NAME = "oppo_temporary_search"
    const val SMS_LOG_TABLE = "oppo_sms_log"
    const val TIMES_CONTACTED_TABLE = "oppo_times_contacted_table"
    const val SETTINGS_CUSTOMIZE_COLUMN_IS_DEFAULT = "oppo_is_default"
    const val SETTINGS_CUSTOMIZE_COLUMN_IS_VISIBLE = "oppo_is_visible"
    const val RAW_CONTACT_CUSTOMIZE_COLUMN_SPELLS = "oppo_spells"
    const val RAW_CONTACT_CUSTOMIZE_COLUMN_MODIFY_DATE = "oppo_modify_date"
    const val RAW_CONTACT_CUSTOMIZE_COLUMN_INSERT_APP = "oppo_insert_app"
    const val RAW_CONTACT_CUSTOMIZE_COLUMN_SIM_INDEX = "oppo_sim_index"
    /**
     * These three account values are the ones the contacts upgrade rewrites to local
     * device-account values in the settings and accounts tables.
     */
    const val ACCOUNT_VALUE_TYPE = "com.oppo.contacts.device"
    const val ACCOUNT_VALUE_NAME = "oppo"
    const val ACCOUNT_VALUE_GROUP_TYPE = "OPPO_DEVICE_ONLY"
    // group titles
    const val CUSTOMIZED_GROUP_TITLE_VALUE_VIP = "Vip in ColorOS"
    const val CUSTOMIZED_GROUP_TITLE_VALUE_BUSINESS_CARD = "Business Card in ColorOS"
}
