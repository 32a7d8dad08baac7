package com.galdavik.util;

/**
 * This class is used to define common keys or values.
 * If you add a new key, don't forget to add comment
 * and in which file exits this key, other developers
 * should follow this rule.
 * Attention : It is better if it is not used for other
 * usage, that will preserve the stability for the downward
 * compatibility.
 */

public class ContactsKeys {

    /**
     * Used to transmit customize flag for providers
     */
    public static final String FROM_CUSTOMIZE_APP = "from_customize_app";

    /**
     * VIP
     * Used for query VIP powerList
     */
    public static final String QUERY_VIP = "query_vip";

    /**
     * VIP:
     * Used for transfer vip feature supported
     */
    public static final String VIP_REMOVE_BLACKLIST_TIPS = "vip_remove_blacklist_tips";

    /**
     * LockPasswordCustomUtils
     */
    public static final String LOCK_INTENT_CUSTOM_TYPE = "customize_head";
    /**
     * These are compile-time constants, so Java copies the string into every class that uses them.
     * A changed value reaches a caller only when that caller is rebuilt.
     */
    public static final String LOCK_INTENT_PATTERN_TITLE = "customize_head_str_pattern";
    public static final String LOCK_INTENT_PASSWORD_TITLE = "customize_head_str_password";
    public static final String LOCK_INTENT_START_TYPE = "start_type";

    /**
     * ExportMessagesActivity
     */
    public static final String LAST_SAVE_PATH = "last_save_path";

    /**
     * The value is upper case, and lookups are case-sensitive, so "contacts_ringtone" is a
     * different key.
     */
    public static final String CUSTOM_RINGTONE = "CONTACTS_RINGTONE";

    /**
     * Data key used to transport list view position.
     */
    public static final String POSITION_KEY = "position";

    /**
     * Intent key used to send a enterprise contact name.
     */
    public static final String NAME_KEY = "name";

    /**
     * Intent key used to send a enterprise contact number.
     */
    public static final String NUMBER_KEY = "number";

    /**
     * Intent key used to send a contact image in bitmap and the length of
     * byte[].
     */
    public static final String PHOTO_KEY = "photo_key";

    /**
     * Intent extra's key.
     */
    public static final String EVENT_DATA = "event_data";

    /**
     * Intent extra's key.
     */
    public static final String EVENT_IS_LUNAR = "is_lunar";

    /**
     * Key used to send original request for ResolveCache.
     */
    public static final String ORIGINAL_REQUEST_KEY = "originalRequest";
    /**
     * The key for saving last dialed number or the number to be dialed. This is saved
     * because the user is still browsing and decide which number to call.
     */
    public static final String CONTACT_NUMBER_KEY = "contact_number";

    /**
     * this intent is going to tell EmergencyCallHelper activity if the call is from
     * contact; so that the activity can decide what Toast to show "please check the SIM" etc
     */
    public static final String IS_FROM_CONTACT = "isFromContact";
    /**
     * the groups id List which will be deleted,use in Groups Editor
     */
    public static final String GROUPS_IDS_ARRAY = "GROUPS_IDS_ARRAY";
    /**
     * the contacts id List which will be added to the group ,use in Contacts Editor
     */
    public static final String CONTACTS_IDS_ARRAY = "CONTACTS_IDS_ARRAY";
    public static final String SIM_STATE = "simstate";
    public static final String SIM_SLOTID = "slotid";
    public static final String SIM_REASON = "reason";

    /**
     * Key: android.content.Intent, get string from value.
     */
    public static final String KEY_TITLE = "title";

    /**
     * Key: android.content.Intent, value as result: int
     */
    public static final String KEY_MODE = "mode";

    /**
     * Key: android.content.Intent, value as result: long
     */
    public static final String KEY_GROUP_ID = "group_id";

    /**
     * QuickContacts editor onActivityResult callback contact information key
     */
    public static final String CONTACTID = "contactID";

    public static final String SRC_ACCOUNT = "SRC_ACCOUNT";
    public static final String DEST_ACCOUNT = "DEST_ACCOUNT";
    public static final String DEST_SIM_ACCOUNT = "DEST_SIM_ACCOUNT";
    public static final String RECOGNITION_DIALOG_DISPLAY_FIRST_INTERVAL =
            "recognition_dialog_display_first_interval";
    public static final String RECOGNITION_DIALOG_DISPLAY_SECOND_INTERVAL =
            "recognition_dialog_display_second_interval";
    public static final String RECOGNITION_DIALOG_DISPLAY_THIRD_INTERVAL =
            "recognition_dialog_display_third_interval";
    public static final String SHOW_NETWORK_PERMISSION_DIALOG_KEY = "show_network_permission_dialog";

    /**
     * The value is "import_account", not the constant name, so code that builds the key from the
     * name will miss it.
     */
    public static final String KEY_CONTACT_ACCOUNT = "import_account";
    public static final String SELECTED_CONTACTS = "NEW_RET_CONTACTS";
    /**
     * The key "SELECTED_CONTACTS" belongs to this constant, not to SELECTED_CONTACTS above, whose
     * value is "NEW_RET_CONTACTS". Match senders and readers by value, not by constant name.
     */
    public static final String SMS_SELECTED_CONTACTS = "SELECTED_CONTACTS";
    public static final String OLD_STARRED_CONTACTS = "OLD_STARRED_CONTACTS";
    public static final String SAME_NAME_POLICY = "SAME_NAME_POLICY";

    /**
     * QuickContacts key for deferred snippeting flag
     * <p>
     * Avoid trigger snippeting for deferred send
     */
    public static final String DEFERRED_SNIPPETING_KEY = "deferred_snippeting";

    /**
     * The value carries a "_for_calllog" suffix, so it differs from a plain "countryISO" key.
     */
    public static final String COUNTRY_ISO = "countryISO_for_calllog";

    /**
     * These are separate from BLACK_LIST_MODE_KEY and WHITE_LIST_MODE_KEY, which use "isBlackList"
     * and "isWhiteList"; setting one pair does not set the other.
     */
    public static final String IS_WHITE = "is_white";
    public static final String IS_BLACK = "is_black";
    /**
     * The value says "card" where the constant says scan. Readers match only on
     * "from_card_activity".
     */
    public static final String FROM_SCAN_ACTIVITY = "from_card_activity";
    public static final String FROM_NAME_CARD_SETTING_ACTIVITY = "from_name_card_setting_activity";
    public static final String FROM_MAIN_ACTIVITY = "from_main_activity";
    public static final String CONTACT_NAME = "CONTACT_NAME";
    /**
     * Bundle and Intent keys are case-sensitive, so "CONTACT_ID" here and "contactID" in CONTACTID
     * are two separate keys.
     */
    public static final String CONTACT_ID = "CONTACT_ID";

    public static final String ACCOUNT_WRITABLE = "account_writable";
    /**
     * This is distinct from ACCOUNT_WRITABLE. The words are swapped ("writable_account" against
     * "account_writable"), so an extra put under one is never read under the other.
     */
    public static final String WRITETABLE_ACCOUNT = "writable_account";

    //FilePathActivity
    public static final String KEY_FILE_TYPE = "key_file_type";
    /**
     * The returned path travels under "absolutepath", a different key from PATH below. A reader
     * looking up "path" will not find it.
     */
    public static final String KEY_FILES_RETURNED = "absolutepath";
    public static final String PATH = "path";


    //Sim Recovery
    public static final String MTK_SIM_ID = "simid";
    //Sub Recovery
    public static final String INTENT_VALUE_PRIVISION = "PRIVISION";
    public static final String INTENT_KEY_ICC_STATE = "ss";
    public static final String SIM_SLOT = "slot";

    /**
     * Sim card service hall button function
     */
    public static final String SERVICEHALL_SWITCH_TAG = "servicehall_switch";

    public static final String KEY_DEFAULT_ACCOUNTNAME = "key_default_accountname";
    public static final String KEY_DEFAULT_ACCOUNTTYPE = "key_default_accounttype";

    /***
     * whether the block_type is MARKED or not
     * block_type=="marked"
     */
    public static final String BLOCK_TYPE = "block_type";

    /**
     * group areaNo
     * used for getting group contacts via areaNo
     */
    public static final String GROUP_AREANO = "group_areano";
    /**
     * tag for GUIDE mode
     */
    public static final String GROUP_MODE = "group_mode";
    public static final String GROUP_NAME = "group_name";

    /**
     * QrCode the path of saved vcard file in sd card
     */
    public static final String FILE_NAME = "FILE_NAME";
    public static final String FILE_URI = "file_uri";
    /**
     * QrCode the intent extra for passing the option of share, such as send to your friend or send to device
     */
    public static final String CONTACTS_SEND_ENTRANCE = "send_entrance";
    /**
     * the key value for blacklist mode
     */
    public static final String BLACK_LIST_MODE_KEY = "isBlackList";
    /**
     * the key value for whitelist mode
     */
    public static final String WHITE_LIST_MODE_KEY = "isWhiteList";

    public static final String BLACK_LIST_DATA = "black_list_data";

    public static final String SNIPPET_ARGS_PARAM_KEY = "snippet_args";

    /**
     * intent extra - whether the intent is from call log or not
     */
    public static final String IS_FROM_CALL_LOG_SEARCH = "IsFromCalllogSearch";

    public static final String URI_IS_INVALIDATED_KEY = "uriIsInvalidated";

    public static final String IDENTIFY_UNFAMILIAR_NUMBER_RECOGNITION_DIALOG =
            "identify_unfamiliar_number_recognition_dialog";
    public static final String IDENTIFY_UNFAMILIAR_NUMBER_DIALOG_INTERVAL =
            "identify_unfamiliar_number_dialog_interval";
    public static final String IDENTIFY_UNFAMILIAR_NUMBER_DIALOG_TIMES =
            "identify_unfamiliar_number_dialog_times";

    public static final String COLUMN_E164_NUMBER = "e164_number";

    //VIP new UI
    public static final String IS_FROM_BLOCK_LIST = "is_from_block_list";
    public static final String KEY_HANDLE_MSG_RESULT = "handle_msg_result";
    public static final String KEY_HANDLE_MSG_RESULT_MSG = "handle_msg_result_msg";

    //Delete Duplicate contact
    public static final String KEY_CANCEL_TYPE = "key_cancel_type";
    public static final String DELETE_COUNT_KEY = "delete_count_key";

    public static final String PBAP_KEY = "key_from_pbap";
    public static final String IS_EMAIL_KEY = "is_email";

    public static final String COUNT_FOR_MARK_INFO_TAG="count_for_mark_info";
    public static final String COUNT_FOR_STRANGER_TAG = "count_for_stranger";
    public static final String LIST_TYPE = "list_type";
    public static final String CONTAIN_EMAIL = "contain_email";

    public static final String PERSON_ID = "person_id";
    //PHOTO_SELECT
    public static final String PHOTO_SELECT = "photo_select";
}
