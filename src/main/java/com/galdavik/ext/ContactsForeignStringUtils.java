package com.galdavik.ext;

import android.text.TextUtils;

import com.android.providers.contacts.HanziToPinyin;

/**
 * Maps contact-name text in several scripts to digit strings, one output character per recognised
 * input char. ASCII letters always go through ContactsProviderExt.digits, so that table needs 26
 * entries (A..Z).
 */
public final class ContactsForeignStringUtils {

    private static final String TAG = "ContactsForeignStringUtils";

    /**
     * The Vietnamese tables hold precomposed upper- and lower-case forms. Membership in a table,
     * not the char's code, picks the digits_vietnamese entry.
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
     * Đ/đ take the same digits_vietnamese entry as the E table (index 5).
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
     * Returned when no zhuyin is found. convertZhuyinToDigits turns it into an empty string, so a
     * failed lookup adds no digits.
     */
    public static final String ZHUYIN_DEFAULT = "0";

    /**
     * Keeps every char it does not recognise. convertThaiStringToDigitals uses the same Thai
     * ranges but drops such chars. Returns "" for null or empty input.
     */
    public static String convertTavenStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder mTaven = new StringBuilder();
        int sTavenlen = key.length();
        for (int j = 0; j != sTavenlen; ++j) {
            // Read as a UTF-16 unit. A supplementary char arrives as two surrogates, and both fall
            // through to the keep branch.
            int mChar = key.charAt(j);
            //English Alphabet
            if ((mChar >= 97 && mChar <= 122) || (mChar >= 65 && mChar <= 90)) {
                char mLetter = Character.toUpperCase((char) mChar);
                // 'q' becomes 'Q', which reads digits[16].
                mTaven.append(ContactsProviderExt.digits[mLetter - 'A']);
            } else if (mChar >= 3585 && mChar <= 3630) {
                //consonant characters
                mTaven.append(ContactsProviderExt.digits_taven[mChar - 3585]);
            } else if ((mChar >= 3631 && mChar <= 3642) || (mChar >= 3648 && mChar <= 3662)) {
                //mix up vowels
                mTaven.append('0');
            } else if (mChar >= 3664 && mChar <= 3673) {
                //numerials
                mTaven.append(String.valueOf(mChar - 3664));
            } else {
                // Unknown characters are kept as they are
                mTaven.append((char) mChar);
            }
        }
        return mTaven.toString();
    }


    /**
     * Only ASCII letters, ASCII digits and chars in the Vietnam_* tables produce output. Anything
     * else is dropped.
     */
    public static String convertVietnameseStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder mTaven = new StringBuilder();
        int sTavenlen = key.length();
        char mChar;
        for (int j = 0; j != sTavenlen; ++j) {
            mChar = key.charAt(j);
            //English Alphabet
            if ((mChar >= 'A' && mChar <= 'Z') || (mChar >= 'a' && mChar <= 'z')) {
                mChar = Character.toUpperCase(mChar);
                mTaven.append(ContactsProviderExt.digits[mChar - 'A']);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_A)) {
                mTaven.append(ContactsProviderExt.digits_vietnamese[0]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_D)) {
                mTaven.append(ContactsProviderExt.digits_vietnamese[5]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_E)) {
                mTaven.append(ContactsProviderExt.digits_vietnamese[5]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_I)) {
                mTaven.append(ContactsProviderExt.digits_vietnamese[10]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_O)) {
                mTaven.append(ContactsProviderExt.digits_vietnamese[16]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_U)) {
                mTaven.append(ContactsProviderExt.digits_vietnamese[25]);
            } else if (ContactsForeignStringUtils.isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_Y)) {
                mTaven.append(ContactsProviderExt.digits_vietnamese[29]);
            } else if (mChar >= '0' && mChar <= '9') {
                mTaven.append(mChar);
            }
        }
        return mTaven.toString();
    }


    /**
     * The accented ranges below are disjoint, and each maps to the key of its base letter. A char
     * outside them, ASCII letters and digits is dropped. For example, Æ (U+00C6) lies between Å
     * and Ç and yields nothing.
     */
    public static String convertIndonesianStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder mTaven = new StringBuilder();
        int sTavenlen = key.length();

        for (int j = 0; j != sTavenlen; ++j) {
            char mChar = key.charAt(j);
            //English Alphabet
            if ((mChar >= 'A' && mChar <= 'Z') || (mChar >= 'a' && mChar <= 'z')) {
                mChar = Character.toUpperCase(mChar);
                mTaven.append(ContactsProviderExt.digits[mChar - 'A']);
            } else if (mChar >='\u0139' && mChar <='\u0142') {//L
                mTaven.append('5');
            } else if (mChar >='\u015A' && mChar <='\u0161') {//S
                mTaven.append('7');
            } else if (mChar >='\u0179' && mChar <= '\u017E') {//Z
                mTaven.append('9');
            } else if (mChar == 'Ç'|| mChar =='ç' ||
                    (mChar >='\u0106' && mChar <='\u010D')) {//C
                mTaven.append('2');
            } else if (mChar == 'Ñ'|| mChar =='ñ'|| mChar == '\u01F8'|| mChar =='\u01F9' ||
                    (mChar >='\u0143' && mChar <='\u0148')) {//N
                mTaven.append('6');
            } else if ((mChar >='À'&& mChar <='Å') || (mChar >='à'&& mChar <='å') ||//A
                    (mChar >='\u0100' && mChar <='\u0105')) {
                mTaven.append('2');
            } else if ((mChar >='È'&& mChar <= 'Ë') || (mChar >='è'&& mChar <= 'ë') ||//E
                    (mChar >='\u0112' && mChar <='\u011B')){
                mTaven.append('3');
            } else if ((mChar >='Ì'&& mChar <='Ï') || (mChar >='ì'&& mChar <='ï') ||//I
                    (mChar >='\u0128' && mChar <='\u0131')){
                mTaven.append('4');
            } else if ((mChar >='Ò'&& mChar <='Ö') || (mChar >='ò'&& mChar <='ö') ||//O
                    (mChar >='\u014C' && mChar <='\u0151')) {
                mTaven.append('6');
            } else if ((mChar >='Ù'&& mChar <='Ü') || (mChar >='ù'&& mChar <='ü') ||//U
                    (mChar >='\u0168' && mChar <='\u0173') ||
                    (mChar >='\u01D5' && mChar <='\u01DC')){
                mTaven.append('8');
            } else if (mChar >= '0' && mChar <= '9') {
                mTaven.append(mChar);
            }
        }
        return mTaven.toString();
    }


    /**
     * digits_russian is in alphabet order with Ё right after Е, so it needs 33 entries. А..Е
     * (U+0410..U+0415) take 0..5 and Ё takes 6. Ж..Я are shifted by one, so Ж (offset 6) reads 7
     * and Я (offset 31) reads 32.
     */
    public static String convertRussianStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder mTaven = new StringBuilder();
        int sTavenlen = key.length();
        char mChar;
        for (int j = 0; j != sTavenlen; ++j) {
            mChar = key.charAt(j);
            // Ё/ё (U+0401/U+0451) sit outside the А..я run, so they need their own branch.
            if (mChar == 'Ё'||mChar =='ё') {
                mTaven.append(ContactsProviderExt.digits_russian[6]);
            } else if (mChar >= 'А' && mChar <= 'Е') {
                mTaven.append(ContactsProviderExt.digits_russian[mChar - 'А']);
            } else if (mChar >='Ж' && mChar <='Я') {
                mTaven.append(ContactsProviderExt.digits_russian[mChar - 'А' +1]);
            } else if (mChar >= 'а' && mChar <= 'е') {
                mTaven.append(ContactsProviderExt.digits_russian[mChar - 'а']);
            } else if (mChar >='ж' && mChar <='я') {
                mTaven.append(ContactsProviderExt.digits_russian[mChar - 'а' +1]);
            } else if ((mChar >= 'A' && mChar <= 'Z') || (mChar >= 'a' && mChar <= 'z')) {
                //English Alphabet
                mChar = Character.toUpperCase(mChar);
                mTaven.append(ContactsProviderExt.digits[mChar - 'A']);
            } else if (mChar >= '0' && mChar <= '9') {
                mTaven.append(mChar);
            }
        }
        return mTaven.toString();
    }

    /**
     * Letters outside the listed ranges are dropped, for example Ы, Э and Ъ.
     */
    public static String convertUkrainianStringToDigitals(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder mTaven = new StringBuilder();
        int sTavenlen = key.length();
        for (int j = 0; j != sTavenlen; ++j) {
            char mChar = key.charAt(j);
            //English Alphabet
            if ((mChar >= 'A' && mChar <= 'Z') || (mChar >= 'a' && mChar <= 'z')) {
                mChar = Character.toUpperCase(mChar);
                mTaven.append(ContactsProviderExt.digits[mChar - 'A']);
            } else if ((mChar >= 'А' && mChar <= 'Г') ||
                    (mChar >='а' && mChar <= 'г') || mChar == 'Ґ'||mChar =='ґ') {
                // А..Г and Ґ all read entry 0. Likewise Д..З and Є read entry 5, and И, І, Ї read
                // entry 10.
                mTaven.append(ContactsProviderExt.digits_ukrainian[0]);
            } else if (mChar == 'Є'||mChar =='є'||
                    (mChar >= 'Д' && mChar <= 'З') ||(mChar >= 'д' && mChar <= 'з')) {
                mTaven.append(ContactsProviderExt.digits_ukrainian[5]);
            }else if (mChar == 'І'||mChar =='і' || mChar == 'Ї'||mChar =='ї' ||
                    mChar == 'И' || mChar == 'и') {
                mTaven.append(ContactsProviderExt.digits_ukrainian[10]);
            } else if ((mChar >='Й' && mChar <='Щ') || mChar =='Ь') {
                // Й (offset 9) reads 13 and Щ (offset 25) reads 29. Ъ (U+042A) is just past this
                // range.
                mTaven.append(ContactsProviderExt.digits_ukrainian[mChar -'А' +4]);
            } else if ((mChar >='й' && mChar <='щ') || mChar == 'ь') {
                mTaven.append(ContactsProviderExt.digits_ukrainian[mChar -'а' +4]);
            } else if (mChar >= 'Ю' && mChar <= 'Я') {
                // Ю (offset 30) reads 31 and Я (offset 31) reads 32.
                mTaven.append(ContactsProviderExt.digits_ukrainian[mChar - 'А' +1]);
            } else if (mChar >= 'ю' && mChar <= 'я') {
                mTaven.append(ContactsProviderExt.digits_ukrainian[mChar - 'а' +1]);
            }  else if (mChar >= '0' && mChar <= '9') {
                mTaven.append(mChar);
            }
        }
        return mTaven.toString();
    }


    /**
     * PINYIN_x and PINYIN_x_FOR_ZHUYIN must be parallel arrays of equal length, because a match at
     * i returns zhuying[i].
     */
    public static String convertPingYingToZhuying(String character) {

        String[] pinyin = HanziToPinyin.PINYIN_A_TO_G;
        String[] zhuying = HanziToPinyin.PINYIN_A_TO_G_FOR_ZHUYIN;
        int startIndex = 0;
        int endIndex = HanziToPinyin.PINYIN_A_TO_G.length - 1;

        if (character == null || character.length() == 0) {
            return ZHUYIN_DEFAULT;
        }

        // A first char that is not an ASCII letter keeps the A..G defaults set above, so that
        // table is still searched.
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

        for (int i = startIndex; i <= endIndex; i++) {
            // The match is case-insensitive and must cover the whole string. Without a match the
            // method returns ZHUYIN_DEFAULT.
            if (pinyin[i].compareToIgnoreCase(character) == 0) {
                return zhuying[i];
            }
        }
        return ZHUYIN_DEFAULT;
    }

    /**
     * Only Bopomofo U+3105..U+3129 (12549..12585) produce output, so digits_taiwan needs 37
     * entries. Other chars are skipped.
     */
    public static String convertZhuyinToDigits(String character) {

        if (TextUtils.isEmpty(character) || TextUtils.equals(character, ZHUYIN_DEFAULT)) {
            return "";
        } else {
            int zhuyinLen = character.length();
            StringBuilder zhuyinBuilder = new StringBuilder();
            for (int i = 0; i < zhuyinLen; i++) {
                int zhuyinChar = character.charAt(i);
                char zhuyinByte = 0;
                if (zhuyinChar >= 12549 && zhuyinChar <= 12585) {
                    // This tests the position in the string, not the first symbol accepted. If
                    // character[0] is not Bopomofo, no output char is shifted.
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
        if (key == null || key.length() == 0) {
            return "";
        }
        StringBuilder mTaven = new StringBuilder();
        int sTavenlen = key.length();
        for (int j = 0; j != sTavenlen; ++j) {
            int mChar = key.charAt(j);
            if (mChar >= 3585 && mChar <= 3630) {
                mTaven.append(ContactsProviderExt.digits_taven[mChar - 3585]);
            } else if ((mChar >= 3631 && mChar <= 3642) || (mChar >= 3648 && mChar <= 3662)) {
                mTaven.append('0');
            } else if (mChar >= 3664 && mChar <= 3673) {
                // Thai digits U+0E50..U+0E59 become their values. For example, 3669 gives "5".
                mTaven.append(String.valueOf(mChar - 3664));
            } else if ((mChar >= 'A' && mChar <= 'Z') || (mChar >= 'a' && mChar <= 'z')) {
                //English Alphabet
                mChar = Character.toUpperCase(mChar);
                mTaven.append(ContactsProviderExt.digits[mChar - 'A']);
            } else if (mChar >= '0' && mChar <= '9') {
                mTaven.append((char) mChar);
            }
        }
        return mTaven.toString();
    }

    /**
     * Returns false for a null table. The scan is linear.
     */
    public static boolean isVietnamSpecialChar(char charcter, char[] mArray) {

        if (mArray == null) {
            return false;
        }
        int length = mArray.length;
        for (int i = 0; i < length; i++) {
            if (mArray[i] == charcter) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVietnamChar(char mChar) {

        return isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_A) || isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_D)
                || isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_E) || isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_I)
                || isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_O) || isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_U)
                || isVietnamSpecialChar(mChar, ContactsForeignStringUtils.Vietnam_Y);
    }



    public static boolean isIndonesianChar(char mChar) {
        if (mChar >='\u0139' && mChar <= '\u0142'
                || (mChar >= '\u015A' && mChar <= '\u0161')
                || (mChar >= '\u0179' && mChar <= '\u017E')
                || (mChar == 'Ç'|| mChar =='ç' || (mChar >= '\u0106' && mChar <= '\u010D'))
                || (mChar == 'Ñ'|| mChar =='ñ'|| mChar == '\u01F8'|| mChar ==
                '\u01F9' || (mChar >= '\u0143' && mChar <= '\u0148'))
                || (mChar >= 'À' && mChar <= 'Å') || (mChar >='à' && mChar <='å') ||
                (mChar >='\u0100' && mChar <='\u0105')
                || (mChar >='È' && mChar <= 'Ë') || (mChar >='è' && mChar <= 'ë') ||
                (mChar >= '\u0112' && mChar <='\u011B')
                || (mChar >='Ì'&& mChar <='Ï') || (mChar >= 'ì'&& mChar <='ï') ||
                (mChar >= '\u0128' && mChar <= '\u0131')
                || (mChar >= 'Ò' && mChar <='Ö') || (mChar >= 'ò'&& mChar <='ö') ||
                (mChar >= '\u014C' && mChar <= '\u0151')
                || (mChar >='Ù'&& mChar <='Ü') || (mChar >= 'ù'&& mChar <='ü') ||
                (mChar >= '\u0168' && mChar <='\u0173') ||
                (mChar >= '\u01D5' && mChar <= '\u01DC')) {
            return true;
        }
        return false;
    }


    /**
     * Covers the whole U+0400..U+045F Cyrillic run, so Ukrainian Є, І, Ї also return true here.
     */
    public static boolean isRussianChar(char mChar) {
        return mChar >= '\u0400' && mChar <= '\u045F';
        }

    public static boolean isThaiChar(char mChar) {
        return mChar >= '\u0E01' && mChar <= '\u0E59';
    }

    public static boolean isUkrainianChar(char mChar) {
        // This is the Russian range plus Ґ/ґ (U+0490/U+0491), so every Russian char also passes
        // this test.
        return mChar == '\u0490'|| mChar =='\u0491' || (mChar >= '\u0400' &&mChar <= '\u045F') ;
    }
}
