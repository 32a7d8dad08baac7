/*
 * Turns contact name text in several scripts into digit strings, with a matching character test
 * for most scripts. Each converter walks the input one char at a time and builds the result from
 * lookup arrays in ContactsProviderExt, or from hard-coded digits for the Indonesian letters.
 * Every converter handles ASCII letters and digits the same way; they differ in which non-ASCII
 * characters they map and in whether unmatched characters are dropped or kept. Chinese input takes
 * two steps: convertPingYingToZhuying returns ZHUYIN_DEFAULT when it finds no match, and
 * convertZhuyinToDigits then turns that value into an empty string.
 */
package com.galdavik.ext;

import android.text.TextUtils;

import com.android.providers.contacts.HanziToPinyin;

/**
 * Has only static members; the public char tables are shared by the Vietnamese converter and
 * isVietnamChar.
 */
public final class ContactsForeignStringUtils {

    private static final String TAG = "ContactsForeignStringUtils";

    /**
     * Each Vietnam_* table lists precomposed accented forms of one base letter in both cases.
     * Plain ASCII letters are absent because every caller checks ASCII before searching the
     * tables. Lookup is a linear scan, so the order inside a table has no effect.
     */
    public final static char[] Vietnam_A = {'á', 'à', 'ả', 'ã', 'ạ',
            'Á', 'À', 'Ả', 'Ã', 'Ạ',
            'ă', 'ắ', 'ằ', 'ẳ', 'ẵ',
            'ặ', 'Ă', 'Ắ', 'Ằ', 'Ẳ',
            'Ẵ','Ặ',
            'â', 'ấ', 'ầ', 'ẩ', 'ẫ',
            'ậ', 'Â', 'Ấ', 'Ầ', 'Ẩ',
            'Ẫ', 'Ậ'};

    /**
     * Only the stroked D in both cases; plain d is handled by the ASCII branch.
     */
    public final static char[] Vietnam_D = {'Đ','đ'};

    public final static char[] Vietnam_E = {'é', 'è', 'ẽ', 'ẻ', 'ẹ',
            'É', 'È', 'Ẽ', 'Ẻ', 'Ẹ',
            'ê', 'ế', 'ề', 'ễ', 'ể',
            'ệ', 'Ê', 'Ế', 'Ề', 'Ể',
            'Ễ','Ệ'};

    public final static char[] Vietnam_I = {'Ì','Ỉ','Ĩ','Í','Ị','ì','ỉ','ĩ','í','ị'};

    public final static char[] Vietnam_O = {'ó', 'ò', 'õ', 'ỏ', 'ọ',
            'Ó', 'Ò', 'Ỏ', 'Õ', 'Ọ',
            'ô', 'ố', 'ồ', 'ỗ', 'ổ',
            'ộ', 'Ô', 'Ố', 'Ồ', 'Ỗ',
            'Ổ', 'Ộ',
            'ơ', 'ớ', 'ờ', 'ở', 'ỡ',
            'ợ', 'Ơ', 'Ớ', 'Ờ', 'Ở',
            'Ỡ', 'Ợ'};

    public final static char[] Vietnam_U = {'ú', 'ù', 'ủ', 'ũ', 'ụ',
            'Ú', 'Ù', 'Ủ', 'Ũ', 'Ụ',
            'ư', 'ứ', 'ừ', 'ử', 'ữ',
            'ự', 'Ư', 'Ứ', 'Ừ', 'Ử',
            'Ữ', 'Ự'};

    public final static char[] Vietnam_Y = {'ý', 'ỳ', 'ỷ', 'ỹ', 'ỵ',
            'Ý', 'Ỳ', 'Ỷ', 'Ỹ', 'Ỵ'};

    /**
     * Sentinel for "no Zhuyin found", which convertZhuyinToDigits treats as empty input.
     */
    public static final String ZHUYIN_DEFAULT = "0";

    /**
     * Maps Thai and Latin text to digits and, unlike convertThaiStringToDigitals, keeps any
     * character it cannot map.
     */
    public static String convertTavenStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int length = key.length();
        for (int j = 0; j != length; ++j) {
            int ch = key.charAt(j);
            //English Alphabet
            if ((ch >= 97 && ch <= 122) || (ch >= 65 && ch <= 90)) {
                char letter = Character.toUpperCase((char) ch);
                // Latin letters index the 26-entry digits array by their offset from 'A', e.g. 'c'
                // becomes 'C', which is index 2.
                result.append(ContactsProviderExt.digits[letter - 'A']);
            } else if (ch >= 3585 && ch <= 3630) {
                //consonant characters
                result.append(ContactsProviderExt.digits_taven[ch - 3585]);
            } else if ((ch >= 3631 && ch <= 3642) || (ch >= 3648 && ch <= 3662)) {
                //mix up vowels
                result.append('0');
            } else if (ch >= 3664 && ch <= 3673) {
                //numerials
                result.append(String.valueOf(ch - 3664));
            } else {
                // Unknown characters are kept as they are
                result.append((char) ch);
            }
        }
        return result.toString();
    }


    /**
     * Unmatched characters are dropped. Each table maps to one fixed index of digits_vietnamese,
     * and Vietnam_D and Vietnam_E both read index 5. The tables are scanned in order and the first
     * match wins.
     */
    public static String convertVietnameseStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int length = key.length();
        char ch;
        for (int j = 0; j != length; ++j) {
            ch = key.charAt(j);
            //English Alphabet
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                ch = Character.toUpperCase(ch);
                result.append(ContactsProviderExt.digits[ch - 'A']);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_A)) {
                result.append(ContactsProviderExt.digits_vietnamese[0]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_D)) {
                result.append(ContactsProviderExt.digits_vietnamese[5]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_E)) {
                result.append(ContactsProviderExt.digits_vietnamese[5]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_I)) {
                result.append(ContactsProviderExt.digits_vietnamese[10]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_O)) {
                result.append(ContactsProviderExt.digits_vietnamese[16]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_U)) {
                result.append(ContactsProviderExt.digits_vietnamese[25]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_Y)) {
                result.append(ContactsProviderExt.digits_vietnamese[29]);
            } else if (ch >= '0' && ch <= '9') {
                result.append(ch);
            }
        }
        return result.toString();
    }


    /**
     * Accented Latin letters get a hard-coded digit per base letter, e.g. 'é' (in è..ë) appends
     * '3'. None of the non-ASCII ranges overlap, so branch order only matters for ASCII.
     * isIndonesianChar tests the same ranges, so a change here must be mirrored there. Unmatched
     * characters are dropped.
     */
    public static String convertIndonesianStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int length = key.length();

        for (int j = 0; j != length; ++j) {
            char ch = key.charAt(j);
            //English Alphabet
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                ch = Character.toUpperCase(ch);
                result.append(ContactsProviderExt.digits[ch - 'A']);
            } else if (ch >='\u0139' && ch <='\u0142') {//L
                result.append('5');
            } else if (ch >='\u015A' && ch <='\u0161') {//S
                result.append('7');
            } else if (ch >='\u0179' && ch <= '\u017E') {//Z
                result.append('9');
            } else if (ch == 'Ç'|| ch =='ç' ||
                    (ch >='\u0106' && ch <='\u010D')) {//C
                result.append('2');
            } else if (ch == 'Ñ'|| ch =='ñ'|| ch == '\u01F8'|| ch =='\u01F9' ||
                    (ch >='\u0143' && ch <='\u0148')) {//N
                result.append('6');
            } else if ((ch >='À'&& ch <='Å') || (ch >='à'&& ch <='å') ||//A
                    (ch >='\u0100' && ch <='\u0105')) {
                result.append('2');
            } else if ((ch >='È'&& ch <= 'Ë') || (ch >='è'&& ch <= 'ë') ||//E
                    (ch >='\u0112' && ch <='\u011B')){
                result.append('3');
            } else if ((ch >='Ì'&& ch <='Ï') || (ch >='ì'&& ch <='ï') ||//I
                    (ch >='\u0128' && ch <='\u0131')){
                result.append('4');
            } else if ((ch >='Ò'&& ch <='Ö') || (ch >='ò'&& ch <='ö') ||//O
                    (ch >='\u014C' && ch <='\u0151')) {
                result.append('6');
            } else if ((ch >='Ù'&& ch <='Ü') || (ch >='ù'&& ch <='ü') ||//U
                    (ch >='\u0168' && ch <='\u0173') ||
                    (ch >='\u01D5' && ch <='\u01DC')){
                result.append('8');
            } else if (ch >= '0' && ch <= '9') {
                result.append(ch);
            }
        }
        return result.toString();
    }


    public static String convertRussianStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int length = key.length();
        char ch;
        for (int j = 0; j != length; ++j) {
            ch = key.charAt(j);
            // Ё/ё lie outside the contiguous А..я run, so they are tested first and given slot 6,
            // between Е and Ж.
            if (ch == 'Ё'||ch =='ё') {
                result.append(ContactsProviderExt.digits_russian[6]);
            } else if (ch >= 'А' && ch <= 'Е') {
                result.append(ContactsProviderExt.digits_russian[ch - 'А']);
            } else if (ch >='Ж' && ch <='Я') {
                // The +1 skips the slot taken by Ё. For example, Ж (offset 6) reads index 7 and Я
                // (offset 31) reads index 32, so digits_russian needs 33 entries.
                result.append(ContactsProviderExt.digits_russian[ch - 'А' +1]);
            } else if (ch >= 'а' && ch <= 'е') {
                result.append(ContactsProviderExt.digits_russian[ch - 'а']);
            } else if (ch >='ж' && ch <='я') {
                result.append(ContactsProviderExt.digits_russian[ch - 'а' +1]);
            } else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                //English Alphabet
                ch = Character.toUpperCase(ch);
                result.append(ContactsProviderExt.digits[ch - 'A']);
            } else if (ch >= '0' && ch <= '9') {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Unmatched characters are dropped, including Ъ, Ы and Э, which fall outside every Cyrillic
     * branch here.
     */
    public static String convertUkrainianStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int length = key.length();
        for (int j = 0; j != length; ++j) {
            char ch = key.charAt(j);
            //English Alphabet
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                ch = Character.toUpperCase(ch);
                result.append(ContactsProviderExt.digits[ch - 'A']);
            } else if ((ch >= 'А' && ch <= 'Г') ||
                    (ch >='а' && ch <= 'г') || ch == 'Ґ'||ch =='ґ') {
                result.append(ContactsProviderExt.digits_ukrainian[0]);
            } else if (ch == 'Є'||ch =='є'||
                    (ch >= 'Д' && ch <= 'З') ||(ch >= 'д' && ch <= 'з')) {
                result.append(ContactsProviderExt.digits_ukrainian[5]);
            }else if (ch == 'І'||ch =='і' || ch == 'Ї'||ch =='ї' ||
                    ch == 'И' || ch == 'и') {
                result.append(ContactsProviderExt.digits_ukrainian[10]);
            } else if ((ch >='Й' && ch <='Щ') || ch =='Ь') {
                // The index is the offset from А plus 4, e.g. Й (offset 9) reads index 13.
                result.append(ContactsProviderExt.digits_ukrainian[ch -'А' +4]);
            } else if ((ch >='й' && ch <='щ') || ch == 'ь') {
                result.append(ContactsProviderExt.digits_ukrainian[ch -'а' +4]);
            } else if (ch >= 'Ю' && ch <= 'Я') {
                // The index is the offset from А plus 1, e.g. Ю (offset 30) reads index 31.
                result.append(ContactsProviderExt.digits_ukrainian[ch - 'А' +1]);
            } else if (ch >= 'ю' && ch <= 'я') {
                result.append(ContactsProviderExt.digits_ukrainian[ch - 'а' +1]);
            }  else if (ch >= '0' && ch <= '9') {
                result.append(ch);
            }
        }
        return result.toString();
    }


    /**
     * The first letter picks one of four pinyin tables. The search needs a case-insensitive match
     * of the whole string, and returns the Zhuyin entry at the same index, so each pinyin table
     * and its Zhuyin table must stay parallel.
     */
    public static String convertPingYingToZhuying(String character) {

        String[] pinyin = HanziToPinyin.PINYIN_A_TO_G;
        String[] zhuying = HanziToPinyin.PINYIN_A_TO_G_FOR_ZHUYIN;
        // These defaults cover a first character outside a-z/A-Z, such as a digit, which is then
        // looked up in the A..G table.
        int startIndex = 0;
        int endIndex = HanziToPinyin.PINYIN_A_TO_G.length - 1;

        if (character == null || character.length() == 0) {
            return ZHUYIN_DEFAULT;
        }

        char letter = character.charAt(0);
        if ((letter >= 'A' && letter <= 'G') || (letter >= 'a' && letter <= 'g')) {
            pinyin = HanziToPinyin.PINYIN_A_TO_G;
            zhuying = HanziToPinyin.PINYIN_A_TO_G_FOR_ZHUYIN;
            startIndex = 0;
            endIndex = HanziToPinyin.PINYIN_A_TO_G.length - 1;
        } else if ((letter >= 'H' && letter <= 'N') || (letter >= 'h' && letter <= 'n')) {
            pinyin = HanziToPinyin.PINYIN_H_TO_N;
            zhuying = HanziToPinyin.PINYIN_H_TO_N_FOR_ZHUYIN;
            startIndex = 0;
            endIndex = HanziToPinyin.PINYIN_H_TO_N.length - 1;
        } else if ((letter >= 'O' && letter <= 'T') || (letter >= 'o' && letter <= 't')) {
            pinyin = HanziToPinyin.PINYIN_O_TO_T;
            zhuying = HanziToPinyin.PINYIN_O_TO_T_FOR_ZHUYIN;
            startIndex = 0;
            endIndex = HanziToPinyin.PINYIN_O_TO_T.length - 1;
        } else if ((letter >= 'U' && letter <= 'Z') || (letter >= 'u' && letter <= 'z')) {
            pinyin = HanziToPinyin.PINYIN_U_TO_Z;
            zhuying = HanziToPinyin.PINYIN_U_TO_Z_FOR_ZHUYIN;
            startIndex = 0;
            endIndex = HanziToPinyin.PINYIN_U_TO_Z.length - 1;
        }

        // startIndex is always 0 and endIndex is always the last index, so the loop scans the
        // entire chosen table.
        for (int i = startIndex; i <= endIndex; i++) {
            if (pinyin[i].compareToIgnoreCase(character) == 0) {
                return zhuying[i];
            }
        }
        return ZHUYIN_DEFAULT;
    }

    /**
     * Null, empty or "0" input gives "". Otherwise only Bopomofo letters U+3105..U+3129 are kept,
     * each indexing digits_taiwan by its offset from 12549, so the table needs 37 entries.
     */
    public static String convertZhuyinToDigits(String character) {

        if (TextUtils.isEmpty(character) || TextUtils.equals(character, ZHUYIN_DEFAULT)) {
            return "";
        } else {
            int zhuyinLen = character.length();
            StringBuilder zhuyinBuilder = new StringBuilder();
            for (int i = 0; i < zhuyinLen; i++) {
                int zhuyinChar = character.charAt(i);
                // The compound += narrows the int sum back to char implicitly.
                char zhuyinByte = 0;
                if (zhuyinChar >= 12549 && zhuyinChar <= 12585) {
                    // Only string position 0 gets the shift. If the first character is not
                    // Bopomofo, no symbol is shifted, because later ones take the plain branch. An
                    // entry of 50 ('2') in first position would append 67 ('C').
                    if (i == 0) {
                        // The first symbol is marked by shifting its key 17 code points up
                        zhuyinByte += (ContactsProviderExt.digits_taiwan[zhuyinChar - 12549] + 17);
                        zhuyinBuilder.append(zhuyinByte);
                    } else {
                        zhuyinByte += ContactsProviderExt.digits_taiwan[zhuyinChar - 12549];
                        zhuyinBuilder.append(zhuyinByte);
                    }

                }
            }
            return zhuyinBuilder.toString();
        }
    }

    /**
     * For Thailand
     */
    public static String convertThaiStringToDigitals(String key) {
        // Same Thai ranges as convertTavenStringToDigitals, but Thai is tested before Latin, and
        // characters matching no branch are dropped rather than kept.
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int length = key.length();
        for (int j = 0; j != length; ++j) {
            int ch = key.charAt(j);
            if (ch >= 3585 && ch <= 3630) {
                result.append(ContactsProviderExt.digits_taven[ch - 3585]);
            } else if ((ch >= 3631 && ch <= 3642) || (ch >= 3648 && ch <= 3662)) {
                result.append('0');
            } else if (ch >= 3664 && ch <= 3673) {
                result.append(String.valueOf(ch - 3664));
            } else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                //English Alphabet
                ch = Character.toUpperCase(ch);
                result.append(ContactsProviderExt.digits[ch - 'A']);
            } else if (ch >= '0' && ch <= '9') {
                result.append((char) ch);
            }
        }
        return result.toString();
    }

    /**
     * Linear scan; a null or empty table gives false.
     */
    public static boolean isVietnamSpecialChar(char ch, char[] table) {

        if (table == null) {
            return false;
        }
        int length = table.length;
        for (int i = 0; i < length; i++) {
            if (table[i] == ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the accented forms in the seven tables; plain ASCII vowels give false.
     */
    public static boolean isVietnamChar(char ch) {

        return isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_A) || isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_D)
                || isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_E) || isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_I)
                || isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_O) || isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_U)
                || isVietnamSpecialChar(ch, ContactsForeignStringUtils.Vietnam_Y);
    }



    /**
     * Uses the same non-ASCII ranges as convertIndonesianStringToDigitals, so ASCII letters give
     * false.
     */
    public static boolean isIndonesianChar(char ch) {
        if (ch >='\u0139' && ch <= '\u0142'
                || (ch >= '\u015A' && ch <= '\u0161')
                || (ch >= '\u0179' && ch <= '\u017E')
                || (ch == 'Ç'|| ch =='ç' || (ch >= '\u0106' && ch <= '\u010D'))
                || (ch == 'Ñ'|| ch =='ñ'|| ch == '\u01F8'|| ch ==
                '\u01F9' || (ch >= '\u0143' && ch <= '\u0148'))
                || (ch >= 'À' && ch <= 'Å') || (ch >='à' && ch <='å') ||
                (ch >='\u0100' && ch <='\u0105')
                || (ch >='È' && ch <= 'Ë') || (ch >='è' && ch <= 'ë') ||
                (ch >= '\u0112' && ch <='\u011B')
                || (ch >='Ì'&& ch <='Ï') || (ch >= 'ì'&& ch <='ï') ||
                (ch >= '\u0128' && ch <= '\u0131')
                || (ch >= 'Ò' && ch <='Ö') || (ch >= 'ò'&& ch <='ö') ||
                (ch >= '\u014C' && ch <= '\u0151')
                || (ch >='Ù'&& ch <='Ü') || (ch >= 'ù'&& ch <='ü') ||
                (ch >= '\u0168' && ch <='\u0173') ||
                (ch >= '\u01D5' && ch <= '\u01DC')) {
            return true;
        }
        return false;
    }


    /**
     * Covers the whole U+0400..U+045F block, so Ukrainian letters such as Є and Ї also pass.
     */
    public static boolean isRussianChar(char ch) {
        return ch >= '\u0400' && ch <= '\u045F';
        }

    /**
     * The range also includes U+0E3B..U+0E3F and U+0E4F, which neither Thai converter maps to a
     * table entry.
     */
    public static boolean isThaiChar(char ch) {
        return ch >= '\u0E01' && ch <= '\u0E59';
    }

    /**
     * Same range as isRussianChar plus Ґ/ґ at U+0490/U+0491, which lie outside it.
     */
    public static boolean isUkrainianChar(char ch) {
        return ch == '\u0490'|| ch =='\u0491' || (ch >= '\u0400' &&ch <= '\u045F') ;
    }
}
