/*
 * Collects the shared constants of the contacts code as static finals: query projections with
 * matching column indexes, preference keys, sizes, limits and timings, regex patterns for phone
 * numbers and index sections, and package and mime type strings. Nested holders group the region,
 * language, ISO3, event, number and operation result codes. The three getters hand out the
 * projection arrays, and the INDEX_ constants are positions within those arrays, so the two must
 * change together.
 */
package com.galdavik.util;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.util.regex.Pattern;

public class CustomizeConstants {
    public static final String TAG = "CustomizeConstants";

    public static final int CHOICE_ANIMATION_END_POSITION = 33;
    public static final int DIAL_CHOICE_ANIMATION_END_POSITION = 42;

    public static final int TONE_LENGTH_MS = 150;
    public static final int LIMIT_CALL_LOG_COUNT = 3;

    public static final int BACK_BATCH_SIZE = 20;
    public static final int NORMAL_BATCH_SIZE = 60;
    public static final int VCARD_NORMAL_BATCH_SIZE = 60;
    public static final int SMALL_BATCH_SIZE = 10;

    /**
     * Holds a single prefix; the trailing comma adds no element, so the array length is 1.
     */
    public static final String[] COUNTRY_CODES = {"+86",};

    public static final int ONE_SECOND = 1000;
    /**
     * EIGHT_SECOND is 8 × ONE_SECOND (8000 = 8 × 1000), so the two stay in the same unit.
     */
    public static final int EIGHT_SECOND = 8000;

    public static final int NAME_LENGTH = 100;
    public static final int NUMBER_LENGTH = 25;
    public static final int NOTE_LENGTH = 1000;
    public static final int ADDRESS_LENGTH = 200;

    public static final String ORDER = "ORDER";
    public static final String URI = "URI";
    public static final String PROJECTION = "PROJECTION";
    public static final String SELECTION = "SELECTION";
    public static final String SELECTION_ARGS = "SELECTION_ARGS";
    public static final int INVALID_ALL_SLOT_ID = 10000;
    public static final int REQUEST_CODE_PICK_SIM_NUMBER = 340;
    public static final int SELECT_DELETE_CONTACT = 10;
    public static final int DELETE_SUCESS = 20;
    public static final int VIBRATE_DURATION = 50;
    public static final int MAX_CONTACTS_COUNT = 2000;

    /**
     * Three distinct negative ids, -1, -2 and -3, name the company, location and VIP groups;
     * another such group needs its own unused negative value to stay apart from them.
     */
    public static final long SMART_COMPANY_GROUP_ID = -1;
    public static final long SMART_LOCATION_GROUP_ID = -2;
    public static final long VIP_GROUP_ID = -3;

    public static final int ANGLE_OFFSET = 5;

    public static final int ANGLE_0 = 0;
    public static final int ANGLE_30 = 30;
    public static final int ANGLE_60 = 60;
    public static final int ANGLE_90 = 90;
    public static final int ANGLE_180 = 180;
    public static final int ANGLE_270 = 270;
    public static final int ANGLE_360 = 360;

    public static final float ALPHA_0 = 0.0F;
    public static final float ALPHA_1 = 1.0F;

    public static final int DEFAULT_STATUS_SMOOTH_DURATION = 600;
    public static final int DEFAULT_STATUS_START_POSITION = 10;
    public static final String RECENT_CONTACT = "1";

    /**
     * Zero-based: the first SIM is 0 and the second is 1.
     */
    public static final int GEMINI_SIM_1 = 0;
    public static final int GEMINI_SIM_2 = 1;

    /**
     * Matches exactly one character, an uppercase Latin letter or * or #; lowercase letters and
     * digits do not match.
     */
    public static final Pattern ENGLISH_SECTION_PATTERN = Pattern.compile("[A-Z*#]");
    /**
     * Matches exactly one character, either an uppercase Latin letter or a code point from U+3105
     * through U+3129, the Bopomofo letters.
     */
    public static final Pattern HANZI_PATTERN = Pattern.compile("[A-Z\\u3105-\\u3129]");

    public static final String INTENT_KEY_ICC_STATE = "ss";
    public static final String SIM_ABSENT = "ABSENT";
    public static final String SIM_LOADED = "LOADED";
    public static final String SIM_PLUGIN = "PLUGIN";
    public static final String SIM_PLUGOUT = "PLUGOUT";

    public static final int SYSTEM_PASTE_SHORTEST_LENGTH = 6;
    public static final int SYSTEM_PASTE_LONGEST_LENGTH = 18;

    public final static String NUMBER_DELIMITERS = "-";
    public final static String NUMBER_LEFTBRACKET = "(";
    public final static String NUMBER_RIGHTBRACKET = ")";

    /**
     * Same string as PACKAGE_NAME; changing one without the other makes them disagree.
     */
    public final static String DEFAULT_DIALER_PACKAGE = "com.android.contacts";
    public final static String TYPE_FOR_DEFAULT_DIALER_PACKAGE
            = "default_app_dial";

    public final static String OMOJI_PHOTO_MIMETYPE =
            "vnd.android.cursor.item/omoji_photo";
    public final static String BUSINESS_CARD_PHOTO_MIMETYPE =
            "vnd.android.cursor.item/business_card_photo";

    public static final String MERGE_LIST = "combine_list";
    public static final int COMBINE_RET_DIFFERENCE = 1;

    public static final int DELETE_COUNT_DOWN_SECONDS = 3;

    public static final int DEFAULT_YEAR = 1900;

    public static final String CHOICE_TRANSLATION_X = "translationX";
    public static final long LOAD_WAIT_TIMEOUT_MS = 1000;

    public static final int ANIMATION_DURATION = 230;
    /**
     * Alpha runs from 0.0 to 1.0: NORMAL_ALPHA is fully opaque, and ASHING_ALPHA keeps a fifth of
     * that opacity.
     */
    public static final float NORMAL_ALPHA = 1.0f;
    public static final float ASHING_ALPHA = 0.2f;

    public static final String DETAIL_ENTRY_BACKGROUND_FULL = "full";
    public static final String DETAIL_ENTRY_BACKGROUND_HEAD = "head";
    public static final String DETAIL_ENTRY_BACKGROUND_TAIL = "tail";
    public static final String DETAIL_ENTRY_BACKGROUND_MIDDLE = "middle";
    public static final String STRING = "string";
    public static final String BOOL = "bool";
    public static final String INTEGER = "integer";
    public static final String ARRAY = "array";
    public static final String PACKAGE_NAME = "com.android.contacts";

    public static final String PACKAGE_CALENDAR = "com.coloros.calendar";
    public static final String PACKAGE_CLOUD = "com.heytap.cloud";

    /**
     * 819200 is 800 × 1024.
     */
    public static final int SMALL_PHOTO_MAX_SIZE = 819200;
    public static final int SMALL_PHOTO_SIZE = 650;

    public static final String TMP_POSTFIX = ".jpg";
    public static final String VCARD_SDCARD_PATH = "Documents/Backup";

    /**
     * The column order is fixed: _ID is at 0, the display name at 1, the account type at 4 and the
     * lookup key at 5, which is what INDEX_ID, INDEX_DISPLAY_NAME, INDEX_ACCOUNT_TYPE and
     * INDEX_LOOKUP_KEY read. Reordering the entries breaks those indexes. PHONEBOOK_BUCKET is
     * declared further down, but as a qualified compile-time constant its value is inlined here,
     * so the array does not pick up null during class initialization.
     */
    protected static final String[] PROJECT = (new String[]{
            Contacts._ID,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_ID,
            RawContacts.ACCOUNT_NAME,
            RawContacts.ACCOUNT_TYPE,
            Contacts.LOOKUP_KEY,
            CustomizeConstants.PHONEBOOK_BUCKET,
    });
    /**
     * Mirrors PROJECT position by position, swapping in the alternative display name and the
     * alternative bucket column, so the same INDEX_ constants work against either array.
     */
    protected static final String[] PROJECT_ALT = (new String[]{
            Contacts._ID,
            Contacts.DISPLAY_NAME_ALTERNATIVE,
            Contacts.PHOTO_ID,
            RawContacts.ACCOUNT_NAME,
            RawContacts.ACCOUNT_TYPE,
            Contacts.LOOKUP_KEY,
            CustomizeConstants.PHONEBOOK_BUCKET_ALTERNATIVE,
    });

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * the projection for every later caller.
     */
    public static String[] getProject() {
        return PROJECT;
    }

    public static String[] getProjectAlt() {
        return PROJECT_ALT;
    }

    /**
     * COUNTRTISO and PHONEBOOK_BUCKET are forward references, yet they still resolve to their
     * strings because both are constant expressions. COUNTRTISO lands at position 4 of this array.
     */
    protected static final String[] ALL_PHONES_PROJECT =
            (new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                    Phone.NUMBER, CustomizeConstants.PHONEBOOK_BUCKET,
                    CustomizeConstants.COUNTRTISO, Phone.PHOTO_ID});

    public static String[] getAllPhonesProject() {
        return ALL_PHONES_PROJECT;
    }

    public static final String COUNTRTISO = "data6";

    public final static String PREFERENCES_DISPLAY_ORDER =
            "android.contacts.DISPLAY_ORDER";
    public final static String SORT_ORDER = "android.contacts.SORT_ORDER";
    /**
     * The display and sort order preferences both use 1 for primary and 2 for alternative, so one
     * stored int compares the same way against either pair.
     */
    public final static int PREFERENCES_DISPLAY_ORDER_PRIMARY = 1;
    public final static int PREFERENCES_DISPLAY_ORDER_ALTERNATIVE = 2;

    public final static int PREFERENCES_SORT_ORDER_PRIMARY = 1;
    public final static int PREFERENCES_SORT_ORDER_ALTERNATIVE = 2;

    public static final String PHONEBOOK_BUCKET_ALTERNATIVE = "phonebook_bucket_alt";
    public static final String PHONEBOOK_BUCKET = "phonebook_bucket";

    /**
     * Matches one or more consecutive characters other than digits and * # + ; , N. For "(010)
     * 12-3" the runs "(", ") " and "-" match, so replacing the matches with "" leaves "010123".
     */
    public static final String INVALID_NUMBER_REGEX = "([^0-9*#+;,N])+";
    public static final Pattern INVALID_NUMBER_PATTERN = Pattern
            .compile(INVALID_NUMBER_REGEX);
    public static final int MAX_OPERATIONS_PER_YIELD_POINT = 200;

    public static final String KEY_MANUAL_HIDE_NAVIGATIONI_BAR = "manual_hide_navigationbar";

    /**
     * Repeats the literals of PACKAGE_MMS, PACKAGE_NAME and PACKAGE_BLACKLISTAPP instead of
     * referring to them, so a package rename must be made in both places.
     */
    public static final String[] NOTIFY_NOT_DELAY_PKGS = new String[] {
            "com.android.mms",
            "com.android.contacts",
            "com.oplus.blacklistapp"
    };

    public static final int WHITE_LIST_MODE   = 2;
    public static final int BLACK_LIST_MODE   = 1;
    public static final int INDEX_ACCOUNT_TYPE = 4;
    public static final int INDEX_DISPLAY_NAME = 1;
    public static final int INDEX_ID = 0;
    public static final int INDEX_LOOKUP_KEY = 5;

    public static final String PACKAGE_MMS = "com.android.mms";
    public static final String PACKAGE_BLACKLISTAPP = "com.oplus.blacklistapp";

    /**
     * The numerators are written as doubles because 16 / 9 in int arithmetic gives 1. The values
     * are about 1.778, 2.0 and 2.111.
     */
    public static final double RATIO_VALUE_16_9 = 16.0 / 9;
    public static final double RATIO_VALUE_18_9 = 18.0 / 9;
    public static final double RATIO_VALUE_19_9 = 19.0 / 9;
    /**
     * The three ratios are at least 0.11 apart, far more than twice this 0.01 tolerance, so a
     * value within tolerance of one ratio cannot be within tolerance of another.
     */
    public static final double SCREEN_RATIO_ASPECT_TOLERANCE = 0.01;

    public static final String ANDROID = "android";
    public static final String FOR_SHARE_VCARD = "for_share_vcard";

    public static final String DELETE_ALL_SIM_CONTACTS = "delete_all_sim_contacts";

    public static final int RGB_255 = 255;
    public static final int ROMUPDATE_HIDE_CARD_RECOGNIZE = 2;

    public static final String TALKBACK_SERVICE =
            "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService";

    public static final String PERMISSION_COMPONENT_SAFE =
            "oplus.permission.OPLUS_COMPONENT_SAFE";

    public static final String APP_CALLING_PID = "appication_calling_pid";
    public static final String APP_CALLING_PID_BINDER = "appication_calling_pid_binder";
    /**
     * 8 × 10^18 lies below Long.MAX_VALUE, which is about 9.22 × 10^18, so adding up to about 1.2
     * × 10^18 to it cannot overflow a long.
     */
    public static final long MAX_ID = 8000000000000000000L;

    public static final String PHONE_KEY = "phone";
    public static final String NO_COMPRESSION = "no_compression";
    public final static String DELIMITERS = ",";


    public static final class Region {
        public final static String REGION_AU = "AU";
        public final static String REGION_BE = "BE";
        public final static String REGION_CN = "CN";
        public final static String REGION_EUEX = "EUEX";
        public final static String REGION_FR = "FR";
        public final static String REGION_GB = "GB";
        public final static String REGION_IN = "IN";
        public final static String REGION_IT = "IT";
        public final static String REGION_JP = "JP";
        public final static String REGION_NL = "NL";
        public final static String REGION_NZ = "NZ";
        public final static String REGION_PH = "PH";
        public final static String REGION_OC = "OC";
        public final static String REGION_RU = "RU";
        public final static String REGION_SG = "SG";
        public final static String REGION_TW = "TW";

        /**
         * Holds a system property key rather than a region code.
         */
        public final static String REGION_MARK = "ro.vendor.oplus.regionmark";
        /**
         * Aliases REGION_CN, so the default region compares equal to "CN".
         */
        public final static String REGION_DEFUALT = REGION_CN;

        public final static String REGION_ES = "ES";
    }

    /**
     * Every tag is a language and region joined by a hyphen, as in "zh-CN", except LANGUAGE_ZH,
     * which is a bare language code.
     */
    public static final class Language {
        public final static String LANGUAGE_ZH = "zh";
        public final static String EN_US = "en-US";
        public final static String ZH_CN = "zh-CN";
        public final static String DE_DE = "de-DE";
        public final static String RU_RU = "ru-RU";
        public final static String ES_ES = "es-ES";
        public final static String FR_FR = "fr-FR";
        public final static String IT_IT = "it-IT";
        public final static String PT_BR = "pt-BR";
        public final static String PT_PT = "pt-PT";
        public final static String NL_NL = "nl-NL";
        public final static String ZH_HK = "zh-HK";
        public final static String ZH_TW = "zh-TW";
        public final static String JA_JP = "ja-JP";
        public final static String KO_KR = "ko-KR";
        public final static String NB_NO = "nb-NO";
        public final static String SV_SE = "sv-SE";
        public final static String DA_DK = "da-DK";
        public final static String FI_FI = "fi-FI";
        public final static String ES_MX = "es-MX";
        public final static String HU_HU = "hu-HU";
	}

    /**
     * Three-letter ISO 3166-1 alpha-3 country codes.
     */
    public static final class ISO3 {
        public final static String ISO3_USA = "USA";
        public final static String ISO3_GBR = "GBR";
        public final static String ISO3_CHN = "CHN";
        public final static String ISO3_AUS = "AUS";
        public final static String ISO3_NZL = "NZL";
        public final static String ISO3_RUS = "RUS";
        public final static String ISO3_THA = "THA";
        public final static String ISO3_UKR = "UKR";
        public final static String ISO3_VNM = "VNM";
        public final static String ISO3_TWN = "TWN";
	}

    public static final class Event {
        public static final int DATE_SHOW_TYPE_SOLAR = 0;
        /**
         * Solar is 0 and lunar is 1000; DATE_SHOW_TYPE names the data10 column that these two
         * codes pair with.
         */
        public static final int DATE_SHOW_TYPE_LUNAR = 1000;
        public static final String DATE_SHOW_TYPE = "data10";
    }

    public static final class Number {
        public final static int ZERO = 0;
        public final static int ONE = 1;
        public final static int TWO = 2;
        public final static int THREE = 3;
        public final static int FOUR = 4;
        public final static int NUM_100 = 100;
    }

    /**
     * Failure is the only negative code; the outcomes that inserted, overwrote or skipped an item
     * are 1 to 3.
     */
    public static final class OperationResult {
        public final static int OPERATION_FAILED = -1;
        public final static int INSERT_SUCCESS = 1;
        public final static int OVERWRITE_SUCCESS = 2;
        public final static int SKIP_CURRENT_ONE = 3;
    }
}
