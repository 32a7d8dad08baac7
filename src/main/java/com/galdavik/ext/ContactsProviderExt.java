package com.galdavik.ext;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.contacts.HanziToPinyin;

import java.util.ArrayList;

/**
 * add customized interface in this class
 */
@SuppressWarnings("unused")
public final class ContactsProviderExt {

	private static final String TAG = "ContactsProviderExt";

	protected interface CustomizePhoneColumns {
		/**
		 * The type of data, for example Home or Work.
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String PHONE_TYPE = "phone_type";

		/**
		 * The data for the contact method.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String PHONE_NUMBER = "phone_number";

		/**
		 * The user defined label for the contact method.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String PHONE_LABEL = "phone_label";
	}

	protected interface CustomizeCommonContactsColumns {
		/**
		 * The display name specified by user.
		 * <P>
		 * Type: TEXT
		 * </P>
		 *
		 * @hide
		 */
		public static final String DISPLAY_NAME2 = "display_name";

		/**
		 * alternative display name that could be capable of being used for
		 * social search. This is the same kind of data as {@link #DISPLAY_NAME2}
		 * .
		 * <P>
		 * Type: TEXT
		 * </P>
		 *
		 */
		public static final String DISPLAY_NAME_ALT = "display_name_alt";

		/**
		 * An opaque value that uniquely identifies the row.
		 * <P>
		 * Type: TEXT
		 * </P>
		 *
		 * @hide
		 */
		public static final String PHOTO_ID = "photo_id";
	}

	protected interface CustomizeEmailColumns {
		/**
		 * The user defined label for the contact method.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String EMAIL_LABEL = "email_label";

		/**
		 * The type of data, for example Home or Work.
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String EMAIL_TYPE = "email_type";

		/**
		 * The data for the contact method.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String EMAIL_ADDRESS = "email_address";
	}

	// status info
	public static final String ACCOUNT_TYPE_LINKEDIN = "com.social.linkedin";

	public static final String AllContactsView = "view_all_contacts";

	public static final String EMAIL = "email";

	public static final String ORGANIZATION = "organization";

	public static final String PHONENUMBER = "phonenumber";

	public interface CustomizeContactsColumns extends CustomizePhoneColumns,
			CustomizeCommonContactsColumns, CustomizeEmailColumns {

		public static final String CUSTOM_VIBRATION = "custom_vibration";
		public static final String MODIFY_DATE = "modify_date";
		public static final String RING_TIME = "ring_time";
		public static final String SIM_INDEX = "sim_index";
		/**
		 * Table-qualified form of the same column as IS_RESTRICTED.
		 */
		public static final String CONCRETE_IS_RESTRICTED = "raw_contacts.is_restricted";
		public static final String IS_RESTRICTED = "is_restricted";
		/**
		 * MTK: The locked indicator of indicating whether a record in contacts
		 * table is phone contact or sim contact.
		 *
		 * 0 -- a phone contact 1 -- a sim contact
		 *
		 */
		public static final String MTK_INDICATE_PHONE_SIM = "indicate_phone_or_sim_contact";
		/**
		 * MTK: Come from sim card
		 *
		 */
		public static final String MTK_SIM_ID = "sim_id";
		public static final String HAS_NAME = "has_name";
		/**
		 * Flags for {@link #IS_SPECIAL_NUM}: Type INTEGER
		 */
		public static final String IS_SPECIAL_NUM = "is_special_number";

		/**
		 * a phone number is associated with a raw contact, and
		 * phone_data_id is the id of phone number in data table.
		 *
		 */
		public static final String PHONE_DATA_ID = "phone_data_id";

		/**
		 * an email is associated with a raw contact, and email_data_id is the
		 * id of email in data table.
		 *
		 */
		public static final String EMAIL_DATA_ID = "email_data_id";

		/**
		 * a name is associated with a raw contact, and name_data_id is the id
		 * of name in data table.
		 *
		 */
		public static final String NAME_DATA_ID = "name_data_id";

		/**
		 * starred position.
		 *
		 *<P>
		 * Type: INTEGER
		 * <P>
		 */
		public static final String STARRED_POSITION = "starred_position";

		public static final String STARRED_MOVE_FLAG = "starred_move_flag";

		/**
		 * The flag of identifying which application issued an "insert, update,
		 * delete" command.
		 * o.0: reserved value, indicating that it is invalid.
		 * o.1: indicating that Contacts issue the operations.
		 * o.2: indicating that Dialer issue the operations.
		 * o.3 or more: is to be defined in the future version.
		 */

		public static final String INSERT_APP = "insert_app";

		public static final String STARRED = "starred";

		public static final String RECORD_ID = "_id";

		public static final String MTK_CALLS_SIM_ID = "simid";
	}

	public interface CustomizeCallsColumns {

		public static final String VIRTUAL_CALL_ID = "virtual_call_id";

		public static final String VIRTUAL_CALL_TYPE = "virtual_call_type";

		public static final String ROAM_CALL_TYPE = "roam_call_type";

		public static final String CNIP_NAME = "cnip_name";

		public static final String SOURCE_ID = "sourceid";

		public static final String HAS_RECOG = "hasRecog";

		public static final String DELETED = "deleted";
	}

	public static class CustomizedSmsLogColumns {
		/**
		 * A sequence number for this record.
		 */
		public static final String RECORD_ID = "_id";

		/**
		 * call status
		 */
		public static final String SMS_NEW = "new";

		/**
		 * The time when sending sms
		 */
		public static final String SMS_DATE = "date";

		/**
		 * sending sms duration times,if can not calc,defalt 0
		 */
		public static final String SMS_DURATION = "duration";

		/**
		 * The number of sms destination
		 */
		public static final String SMS_NUMBER = "number";
	}

	public interface CustomizedFavoritesContactsColumns {

		public static final String FAVORITES_CONTACTS_TABLE = "favorites_contacts";

		/**
		 * favorites_id
		 */
		public static final String FAVORITES_TABLE_ID = "favorites_id";

		/**
		 * data_id
		 */
		public static final String FAVORITES_CONTACTS_DATA_ID = "data_id";

		/**
		 * favorites_position
		 */
		public static final String FAVORITES_POSITION = "favorites_position";
	}

	public interface AffiliatedTables {

		public static final String CALLS_TABLE = "affiliated_calls";
		public static final String UPDATE_DATE = "affiliated_update_date";
	}

	public interface AffiliatedCallsColumns {

		public static final String CALLS_ID = "_id";
		public static final String CALLS_RAW_CONTACT_ID = "raw_contact_id";
		public static final String CALLS_DATE = "date";
		public static final String CALLS_TIMES_CONTACTED = "times_contacted";
	}

	public interface AffiliatedUpdataDateColumns {

		public static final String LAST_UPDATE_DATE = "last_update_date";
	}

	public interface CustomizeAccountColumns {

		/**
		 * Unlike the other interfaces, these hold account values, not column names.
		 */
		public static final String ACCOUNT_NAME = "local";
		public static final String ACCOUNT_TYPE = "com.android.local";
		public static final String GROUP_ACCOUNT_TYPE = "DEVICE_ONLY";
	}

	/**
	 * Also inherits _ID from BaseColumns. display_name, sort_key, sort_key_alt, account_name,
	 * account_type and lookup match the aliases selected in GroupMemberQueryHelper.
	 */
	public interface CustomizeGroupMemberColumns extends
			CustomizeCommonContactsColumns, CustomizePhoneColumns,
			BaseColumns {
		public static final String CONTACT_ID = "contact_id";
		public static final String GROUP_ID = "group_id";
		public static final String SORT_KEY_PRIMARY = "sort_key";
		public static final String SORT_KEY_ALTERNATIVE = "sort_key_alt";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String LOOKUP_KEY = "lookup";
	}

	public interface CustomizedGroupExtColumns {

		public static final String GROUP_RING = "group_ring";
	}

	public interface VoicemailsColumn {

		/**
		 * The source type from which the sim-based voicemail was originated from.
		 * VOICEMAIL_SOURCE_TYPE_GENERAL First, initialized by default value
		 * VOICEMAIL_SOURCE_TYPE_OMTP,VOICEMAIL_SOURCE_TYPE_CT
		 * VOICEMAIL_SOURCE_TYPE_VVM
		 * only type is VOICEMAIL_SOURCE_TYPE_GENERAL, Voicemail Manager
		 * recognize it.
		 * @Internal
		 *
		 */
		public static final String SOURCE_TYPE = "source_type";

		/**
		 * Contains the transcription of the voicemail state where 0 --"false"
		 * value. means no transcription and 1 -- "true" value. have transcript.
		 *
		 */
		public static final String TRANSCRIPTION_STATE = "transcription_state";

		/**
		 * Column for field to identify sim based voicemail message as OMTP type
		 * voice-mail.
		 */
		public static final String IS_OMTP_VOICEMAIL = "is_omtp_voicemail";

		public static final String ARCHIVED = "archived";
		public static final String BACKED_UP = "backed_up";
		public static final String RESTORED = "restored";
	}

	public interface CallRecordingColumns {

		public static final String SEC_RECORD = "sec_record";

		public static final String CALL_LOG_MAPPING = "call_log_mapping";

		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";
		public static final String NUMBER = "number";
		public static final String PATH = "path";
	}

	private static HanziToPinyin mHanziToPy = null;

	/**
	 * One entry per letter A to Z, indexed by the upper-case letter minus 'A'. For example, 'C' is
	 * index 2 and maps to '2', and 'S' is index 18 and maps to '7'. The array must keep exactly 26
	 * entries, or 'Z' (index 25) falls outside it.
	 */
	public static char digits[] = { '2', '2', '2', '3', '3', '3', '4', '4',
			'4', '5', '5', '5', '6', '6', '6', '7', '7', '7', '7', '8', '8',
			'8', '9', '9', '9', '9' };

	public static char digits_taven[] = { '1', '1', '1', '1', '1', '2', '2',
			'2', '2', '3', '3', '3', '3', '4', '4', '4', '4', '4', '4', '5',
			'5', '5', '5', '5', '6', '6', '6', '6', '6', '7', '7', '7',
			'7', '7', '8', '8', '8', '8', '8', '8', '8', '9', '9', '9', '9',
			'9' };

	public static char digits_russian[] = { '2', '2', '2', '2', '3', '3', '3',
		'3', '3', '4', '4', '4', '4', '5', '5', '5', '5', '6', '6', '6',
		'6', '7', '7', '7', '7', '8', '8', '8', '8', '9', '9', '9', '9'
    };

	public static char digits_vietnamese[] = { '2', '2', '2', '2',  '2',
			'3', '3', '3', '3', '3', '4', '4', '4', '5', '5', '5','6', '6', '6',
			'6', '6', '7', '7', '7', '7', '8', '8', '8', '8', '9', '9', '9',
			'9' };

	public static char digits_ukrainian[] = {'2', '2', '2', '2', '2',
		'3', '3', '3', '3', '3',
		'4', '4', '4', '4', '4', '4',
		'5', '5', '5', '5',
		'6', '6', '6', '6',
		'7', '7', '7', '7',
		'8', '8',
		'9', '9', '9'
	};

	public static char digits_taiwan[] = { '1', '1', '1', '1', '2', '2', '2',
			'2', '3', '3', '3', '4', '4', '4', '5', '5', '5', '5', '6', '6',
			'6', '7', '7', '7', '7', '8', '8', '8', '8', '9', '9', '9', '9',
			'9', '0', '0', '0' };

	/**
	 * Maps each ASCII letter to its keypad digit and keeps digits as they are. Any other character
	 * is dropped. For example, "Ab-1" gives "221". Null or empty input returns "".
	 */
	public static String convertStringToDigitals(String string) {
		if (string == null || string.length() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		int len = string.length();
		for (int i = 0; i != len; i++) {
			char c = string.charAt(i);
			// Only ASCII letters are mapped. Accented letters and letters of other scripts fall
			// through and are dropped like separators.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				char charAtoP = Character.toUpperCase(c);
				sb.append(digits[charAtoP - 'A']);

			} else if ((c >= '0' && c <= '9')) {
				sb.append(c);
			}
			// other spliter, just ignored.
		}
		return sb.toString();
	}

	/**
	 * Turns digits 1 to 5 into stroke characters. Leading characters outside '1' to '5' are
	 * skipped, but once the first valid digit is seen, every later character is kept. For example,
	 * "0912" gives "一丨" and "106" gives "一06".
	 */
	public static String convertDigitsToStrokes(String digits) {
		if (TextUtils.isEmpty(digits)) {
			return "";
		}
		boolean getFirstValidNum = false;
		StringBuilder sb = new StringBuilder();
		int len = digits.length();
		for (int i = 0; i < len; i++) {
			char cNum = digits.charAt(i);
			// Only the skipping of leading characters depends on this flag. After it is set, the
			// default branch appends 0 and 6 to 9 unchanged.
			if (!getFirstValidNum && (cNum < '1' || cNum > '5')) {
				continue;
			}
			getFirstValidNum = true;

			// Strokes sequence: horizontal, shu, pie, na, zhe
			switch (cNum) {
			case '1':
				sb.append("一"); // horizontal
				break;
			case '2':
				sb.append("丨"); // shu
				break;
			case '3':
				sb.append("丿"); // pie
				break;
			case '4':
				sb.append("丶"); // na
				break;
			case '5':
				sb.append("乛"); // zhe;
				break;
			default:
				sb.append(cNum);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Any exception from the lookup is logged and turns into an empty string, so callers never see
	 * a throw from here.
	 */
	public static String getCnNameFirstStrokes(String cnName){
		String strokesString = "";
		try {
			strokesString = PinyinHelper.getFirstStrokesStr(cnName);
		} catch (Exception e) {
			Log.e(TAG, "getCnNameFirstStrokes error" + e);
		}
		return strokesString;
	}

	public static String getNameFirstSpells(String name) {

		// The converter is fetched once and reused on later calls.
		if (mHanziToPy == null) {
			mHanziToPy = HanziToPinyin.getInstance();
		}

		String str = lettersAndDigitsOnly(name);
		ArrayList<HanziToPinyin.Token> tokens = mHanziToPy.getTokens(str);
		int count = tokens.size();

		// Holds a fallback reading for each character of str. Pinyin tokens add one entry each,
		// and other tokens add one entry per character.
		ArrayList<String> index = new ArrayList<String>();
		HanziToPinyin.Token token;
		for (int i = 0; i < count; i++) {
			token = tokens.get(i);
			if (token.type == HanziToPinyin.Token.PINYIN) {
				index.add(token.target);
			} else {
				char[] chars = token.target.toCharArray();
				for (char ch : chars) {
					index.add(Character.toString(ch));
				}
			}
		}

		// One candidate list per character of str, in order. A character with several readings
		// contributes all of them, so the number of combinations multiplies.
		ArrayList<ArrayList<String>> Polyarr = new ArrayList<ArrayList<String>>();
		int length = str.length();
		for (int i = 0; i < length; i++) {
			char aChar = str.charAt(i);
			ArrayList<String> charArr = PolyphoneUtils.getPolyPhoneList(aChar);
			if (charArr == null) {
				ArrayList<String> defaultCharArr = new ArrayList<String>();
				// This lookup relies on index having one entry per character of str, in the same
				// order.
				defaultCharArr.add(index.get(i));
				Polyarr.add(defaultCharArr);
			} else {
				Polyarr.add(charArr);
			}
		}

		ArrayList<ArrayList<String>> resultList = PolyphoneUtils.getCombi(Polyarr);

		ArrayList<String> firstSpells = new ArrayList<String>();
		int listSize = resultList.size();
		for (int i = 0; i < listSize; i++) {
			ArrayList<String> al = resultList.get(i);
			StringBuilder sb = new StringBuilder();
			// Only the first letter of each earlier syllable is kept; the final syllable is kept
			// in full.
			for (int j = 0, l = al.size(); j < l; j++) {
				if (j == al.size() - 1) {
					sb.append(al.get(j));
				} else {
					sb.append(al.get(j).charAt(0));
				}
			}

			String spell = sb.toString();
			firstSpells.add("@" + convertStringToDigitals(spell));
		}

		StringBuilder sb = new StringBuilder();

		// Keys are concatenated with no separator other than the leading "@" of each.
		for (int i = 0, l = firstSpells.size(); i < l; i++) {
			sb.append(firstSpells.get(i));
		}

		return sb.toString();
	}

	/**
	 * Despite the name, this removes only Unicode space characters. Letters, digits and
	 * punctuation stay. Null becomes "". For example, "a b" gives "ab".
	 */
	static String lettersAndDigitsOnly(String in) {
		if (in == null) {
			in = "";
		}
		int skipped = 0;
		char[] tmp = in.toCharArray();
		for (int i = 0; i < tmp.length; i++) {
			final char codePoint = tmp[i];
			if (Character.isSpaceChar(codePoint)) {
				skipped++;
			} else {
				// Compacts the array in place. The write index trails the read index by the number
				// of spaces seen so far.
				tmp[i - skipped] = codePoint;
			}
		}
		// When no space was found, the input string itself is returned.
		if (skipped != 0) {
			in = new String(tmp, 0, tmp.length - skipped);
		}
		return in;
	}

	/**
	 * Returns the calling package name, then "\n", then the app label. It returns null when there
	 * is no calling package or context, or when the caller is the Contacts app. If the package
	 * lookup throws, the result can be just the package name followed by "\n".
	 */
	public static String getAppName(ContactsProvider2 contactsProvider) {
		StringBuilder sb = new StringBuilder();
		try {
			String callingPackage = contactsProvider.getCallingPackage();
			Context context = contactsProvider.getContext();
			if (TextUtils.isEmpty(callingPackage) || context == null || "com.android.contacts".equals(callingPackage)) {
				// Get display name on Contacts
				return null;
			}
			sb.append(callingPackage).append("\n");

			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(callingPackage, 0);
			CharSequence appName = packageInfo.applicationInfo.loadLabel(pm);
			if (!TextUtils.isEmpty(appName)) {
				// Newlines in the label become spaces, so the single "\n" stays the only separator
				// between package and label.
				sb.append(appName.toString().replace('\n', ' '));
			}
		} catch (Exception e) {
			Log.e(TAG, "getAppName error" + e);
		}
		return sb.toString();
	}
}
