/*
 * Static helpers turn a name string into a string of digits one character at a time, and test
 * whether a string holds characters from fixed code-point ranges. Every convert*ToDigitals method
 * follows the same pattern: an ASCII letter of either case is uppercased and looked up in
 * OppoContactsProviderExt.digits, and a character in that method's own ranges goes through a
 * per-language table or becomes a fixed digit. Any other character is copied unchanged, so each
 * input char yields exactly one appended piece. The contains* and contacts* predicates stop at the
 * first character in range. convertPingYingToZhuying looks up one syllable in parallel
 * HanziToPinyin arrays chosen by its first letter.
 */
package com.android.providers.oppoExt;

import com.android.providers.contacts.HanziToPinyin;

public final class OppoContactsForeignStringUtils {
    private static final String TAG = "OppoContactsForeignStringUtils";
    /**
     * Returns "" for null or empty input. Chars 3585..3630 go through digits_taven, 3631..3642 and
     * 3648..3662 become '0', and 3664..3673 become their offset as a number. For example, 3600
     * appends digits_taven[15].
     */
    public static String convertTavenStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }

        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            // The lowercase test runs first and the uppercase test second, but both letter
            // branches do the same uppercase-then-index lookup, so 'c' and 'C' each append
            // digits[2].
            if (ch < 'a' || ch > 'z') {
                if (ch < 'A' || ch > 'Z') {
                    if (ch >= 3585 && ch <= 3630) {
                        // The index ch - 3585 spans 0..45, so digits_taven needs at least 46
                        // entries.
                        buf.append(OppoContactsProviderExt.digits_taven[ch - 3585]);
                    } else if (ch >= 3631 && ch <= 3642 || ch >= 3648 && ch <= 3662) {
                        // ch is overwritten only so the char '0' can be appended. The loop reloads
                        // ch from str on its next pass.
                        ch = '0';
                        buf.append(ch);
                    } else if (ch >= 3664 && ch <= 3673) {
                        // ch - 3664 is an int, so String.valueOf yields its decimal text: 3666
                        // gives "2" and 3673 gives "9".
                        buf.append(String.valueOf(ch - 3664));
                    } else {
                        // Spaces, digits, punctuation and characters outside the mapped ranges
                        // pass through as they are.
                        buf.append(ch);
                    }

                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }
    /**
     * Returns "" for null or empty input. Each listed group of code points shares one fixed entry
     * of digits_vietnamese. The entries used are 1, 2, 6, 8, 19, 20, 27 and 30, so the table needs
     * at least 31 entries.
     */
    public static String convertVietnameseStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            if (ch < 'A' || ch > 'Z') {
                if (ch < 'a' || ch > 'z') {
                    // These tests are plain equalities on disjoint values, so their order does not
                    // change the result. For example, 273 appends digits_vietnamese[6].
                    if (ch == 258 || ch == 259) {
                        buf.append(OppoContactsProviderExt.digits_vietnamese[1]);
                    } else if (ch == 194 || ch == 226) {
                        buf.append(OppoContactsProviderExt.digits_vietnamese[2]);
                    } else if (ch == 272 || ch == 273) {
                        buf.append(OppoContactsProviderExt.digits_vietnamese[6]);
                    } else if (ch == 202 || ch == 234) {
                        buf.append(OppoContactsProviderExt.digits_vietnamese[8]);
                    } else if (ch == 212 || ch == 244) {
                        buf.append(OppoContactsProviderExt.digits_vietnamese[19]);
                    } else if (ch == 416 || ch == 417) {
                        buf.append(OppoContactsProviderExt.digits_vietnamese[20]);
                    } else if (ch == 431 || ch == 432) {
                        buf.append(OppoContactsProviderExt.digits_vietnamese[27]);
                    } else if (ch == 7928 || ch == 7929 || ch == 376 || ch == 255 || ch == 221
                            || ch == 509) {
                        // Six unrelated code points, including 221 and 255, all share entry 30.
                        buf.append(OppoContactsProviderExt.digits_vietnamese[30]);
                    } else {
                        buf.append(ch);
                    }
                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }
    /**
     * Returns "" for null or empty input. Accented characters use no table here: each range maps
     * straight to one digit char.
     */
    public static String convertIndonesianStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            if (ch < 'A' || ch > 'Z') {

                if (ch < 'a' || ch > 'z') {

                    // None of the ranges in this chain overlap, so the first match is the only
                    // match. For example, 319 gives '5', 241 gives '6' and 233 gives '3'.
                    if (ch >= 313 && ch <= 322) {
                        ch = '5';
                        buf.append(ch);
                    } else if (ch >= 346 && ch <= 353) {
                        ch = '7';
                        buf.append(ch);
                    } else if (ch >= 377 && ch <= 382) {
                        ch = '9';
                        buf.append(ch);
                    } else if (ch == 199 || ch == 231 || ch >= 262 && ch <= 269) {
                        // Two separate branches produce '2', this one and the 192..197 group, and
                        // two produce '6', so adding a range to either digit can go in either
                        // branch.
                        ch = '2';
                        buf.append(ch);
                    } else if (ch == 209 || ch == 241 || ch == 504 || ch == 505 || ch >= 323
                            && ch <= 328) {
                        ch = '6';
                        buf.append(ch);
                    } else if (ch >= 192 && ch <= 197 || ch >= 224 && ch <= 229 || ch >= 256
                            && ch <= 261) {
                        ch = '2';
                        buf.append(ch);
                    } else if (ch >= 200 && ch <= 203 || ch >= 232 && ch <= 235 || ch >= 274
                            && ch <= 283) {
                        ch = '3';
                        buf.append(ch);
                    } else if (ch >= 204 && ch <= 207 || ch >= 236 && ch <= 239 || ch >= 296
                            && ch <= 305) {
                        ch = '4';
                        buf.append(ch);
                    } else if (ch >= 210 && ch <= 214 || ch >= 242 && ch <= 246 || ch >= 332
                            && ch <= 337) {
                        ch = '6';
                        buf.append(ch);
                    } else if (ch >= 217 && ch <= 220 || ch >= 249 && ch <= 252 || ch >= 360
                            && ch <= 371 || ch >= 469 && ch <= 476) {
                        // 469..476 also give '8', alongside the 217..220, 249..252 and 360..371
                        // groups.
                        ch = '8';
                        buf.append(ch);
                    } else {
                        buf.append(ch);
                    }

                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }

    /**
     * Returns "" for null or empty input. Uppercase and lowercase ranges index the same
     * digits_russian layout.
     */
    public static String convertRussianStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            if (ch < 'A' || ch > 'Z') {
                if (ch < 'a' || ch > 'z') {

                    // 1025 and 1105 both map to entry 6, which is why the ranges below are split
                    // around that entry.
                    if (ch == 1025 || ch == 1105) {
                        buf.append(OppoContactsProviderExt.digits_russian[6]);
                    } else if (ch >= 1040 && ch <= 1045) {
                        // 1040..1045 map to entries 0..5.
                        buf.append(OppoContactsProviderExt.digits_russian[ch - 1040]);
                    } else if (ch >= 1046 && ch <= 1071) {
                        // The +1 skips entry 6: 1046 maps to 7 and 1071 to 32, so digits_russian
                        // needs at least 33 entries.
                        buf.append(OppoContactsProviderExt.digits_russian[ch - 1040 + 1]);
                    } else if (ch >= 1072 && ch <= 1077) {
                        // This is the same layout offset from 1072: 1072 maps to 0, 1078 to 7 and
                        // 1103 to 32.
                        buf.append(OppoContactsProviderExt.digits_russian[ch - 1072]);
                    } else if (ch >= 1078 && ch <= 1103) {
                        buf.append(OppoContactsProviderExt.digits_russian[ch - 1072 + 1]);
                    } else {
                        buf.append(ch);
                    }

                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }

    /**
     * Unlike the converters above, this returns null for null or empty input, so callers must
     * check the result before using it.
     */
    public static String convertArabStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            if (ch < 'A' || ch > 'Z') {
                if (ch < 'a' || ch > 'z') {

                    // The single-value tests for 1569, 1575, 1610 and 1594 come first. None of
                    // these values lies in the ranges below, so moving them would not change any
                    // result.
                    if (ch == 1569 || ch == 1575) {
                        buf.append(OppoContactsProviderExt.digits_arab[4]);
                    } else if (ch == 1610) {
                        buf.append(OppoContactsProviderExt.digits_arab[17]);
                    } else if (ch == 1594) {
                        buf.append(OppoContactsProviderExt.digits_arab[26]);
                    } else if (ch >= 1576 && ch <= 1579) {
                        // All four code points 1576..1579 share entry 0.
                        buf.append(OppoContactsProviderExt.digits_arab[0]);
                    } else if (ch >= 1580 && ch <= 1590) {
                        // The index runs backward: 1580 maps to 16 and 1590 to 6.
                        buf.append(OppoContactsProviderExt.digits_arab[1590 - ch + 6]);
                    } else if (ch >= 1601 && ch <= 1608) {
                        // This range is also reversed: 1601 maps to 24 and 1608 to 17, so 1608
                        // shares entry 17 with 1610.
                        buf.append(OppoContactsProviderExt.digits_arab[1608 - ch + 17]);
                    } else if (ch >= 1591 && ch <= 1593) {
                        // 1591 maps to 28 and 1593 to 26, so 1593 shares entry 26 with 1594.
                        buf.append(OppoContactsProviderExt.digits_arab[1593 - ch + 26]);
                    } else {
                        // Values left between the ranges, such as 1595..1600 and 1609, are copied
                        // unchanged.
                        buf.append(ch);
                    }

                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }

    /**
     * Returns null for null or empty input.
     */
    public static String convertBurmaStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            if (ch < 'A' || ch > 'Z') {
                if (ch < 'a' || ch > 'z') {

                    // U+1009 has no entry in the table, so later letters shift down by one
                    if (ch >= 4096 && ch <= 4104) {
                        // 4096..4104 map to entries 0..8.
                        buf.append(OppoContactsProviderExt.digits_burma[ch - 4096]);
                    } else if (ch >= 4106 && ch <= 4129) {
                        // 4106 maps to entry 9 and 4129 to 32, so the table needs at least 33
                        // entries. 4105 matches neither branch and is copied as is.
                        buf.append(OppoContactsProviderExt.digits_burma[ch - 4096 - 1]);
                    } else {
                        buf.append(ch);
                    }

                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }

    /**
     * Returns null for null or empty input.
     */
    public static String convertTaiwanStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            if (ch < 'A' || ch > 'Z') {
                if (ch < 'a' || ch > 'z') {
                    if (ch >= '\u3105' && ch <= '\u3129') {
                        buf.append(OppoContactsProviderExt.digits_taiwan[ch - 12549]);
                    } else {
                        buf.append(ch);
                    }
                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }

    /**
     * Returns null for null or empty input.
     */
    public static String convertCambodiaStringToDigitals(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i != len; ++i) {
            ch = str.charAt(i);
            if (ch < 'A' || ch > 'Z') {
                if (ch < 'a' || ch > 'z') {
                    if (ch >= 6016 && ch <= 6044) {
                        // 6016..6044 map to entries 0..28.
                        buf.append(OppoContactsProviderExt.digits_cambodia[ch - 6016]);
                    } else if (ch == 6047 || ch >= 6048 && ch <= 6051) {
                        // 6047 through 6051 all map to entry 29. 6045 and 6046 match neither
                        // branch and are copied unchanged.
                        buf.append(OppoContactsProviderExt.digits_cambodia[29]);
                    } else {
                        buf.append(ch);
                    }
                } else {
                    ch = Character.toUpperCase(ch);
                    buf.append(OppoContactsProviderExt.digits[ch - 'A']);
                }
            } else {
                ch = Character.toUpperCase(ch);
                buf.append(OppoContactsProviderExt.digits[ch - 'A']);
            }
        }
        return buf.toString();
    }

    /**
     * Returns true at the first char in 3585..3673, which covers every range
     * convertTavenStringToDigitals handles plus the gaps between them. Returns false for null or
     * empty input.
     */
    public static boolean containsThaiChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if (ch >= 3585 && ch <= 3673) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any code point that convertVietnameseStringToDigitals maps to a table
     * entry, and also for any ASCII letter, so a plain "Anna" returns true.
     */
    public static boolean contactsVietnameseChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if ((ch == 258 || ch == 259) || (ch == 194 || ch == 226) || (ch == 272 || ch == 273)
                    || (ch == 202 || ch == 234) || (ch == 212 || ch == 244)
                    || (ch == 416 || ch == 417) || (ch == 431 || ch == 432)
                    || (ch == 7928 || ch == 7929) || (ch == 376 || ch == 255) || (ch == 221)
                    || (ch == 509) || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers each range that convertIndonesianStringToDigitals maps. It also accepts 4096..4255,
     * which that converter copies unchanged.
     */
    public static boolean contactsIndonesianChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if ((ch >= 313 && ch <= 322) || (ch >= 346 && ch <= 353) || (ch >= 377 && ch <= 382)
                    || (ch == 199 || ch == 231) || (ch >= 262 && ch <= 269) || (ch == 209 || ch == 241)
                    || (ch == 504 || ch == 505) || (ch >= 323 && ch <= 328)
                    || (ch >= 192 && ch <= 197) || (ch >= 224 && ch <= 229)
                    || (ch >= 256 && ch <= 261) || (ch >= 200 && ch <= 203)
                    || (ch >= 232 && ch <= 235) || (ch >= 274 && ch <= 283)
                    || (ch >= 204 && ch <= 207) || (ch >= 236 && ch <= 239)
                    || (ch >= 296 && ch <= 305) || (ch >= 210 && ch <= 214)
                    || (ch >= 242 && ch <= 246) || (ch >= 332 && ch <= 337)
                    || (ch >= 217 && ch <= 220) || (ch >= 249 && ch <= 252)
                    || (ch >= 360 && ch <= 371) || (ch >= 469 && ch <= 476)
                    || (ch >= 4096 && ch <= 4255)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1024..1119 is wider than the mapped Russian values (1025, 1040..1103, 1105). A char such as
     * 1024 therefore reports true here but is copied unchanged by the converter.
     */
    public static boolean contactsRussianChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if (ch >= 1024 && ch <= 1119) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsArabChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if (ch >= '\u060b' && ch <= '\u06ff') {
                return true;
            }
        }
        return false;
    }

    public static boolean containsIndianChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if (ch >= '\u0900' && ch <= '\u097f') {
                return true;
            }
        }
        return false;
    }

    /**
     * 4096..4129 matches the span convertBurmaStringToDigitals indexes, including 4105, which that
     * converter copies unchanged.
     */
    public static boolean containsBurmaChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if (ch >= 4096 && ch <= 4129) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same range that convertTaiwanStringToDigitals maps through digits_taiwan.
     */
    public static boolean containsTaiwanChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if (ch >= '\u3105' && ch <= '\u3129') {
                return true;
            }
        }
        return false;
    }

    public static String convertPingYingToZhuying(String str) {
        // "0" is the result both for null or empty input and for a syllable with no match.
        String ret = "0";
        if (str == null || str.length()==0) {
            return ret;
        }
        char firstChar = str.charAt(0);
        int pinyinArrayLength;
        String pingyingArray[];
        String zhuyingArray[];
        // These defaults remain when the first char is not an ASCII letter, so such input is
        // searched against the A-to-G arrays.
        pinyinArrayLength = HanziToPinyin.PINYIN_A_TO_G.length - 1;
        pingyingArray = HanziToPinyin.PINYIN_A_TO_G;
        zhuyingArray = HanziToPinyin.PINYIN_A_TO_G_FOR_ZHUYIN;
        // 65..71 and 97..103 are 'A'..'G' and 'a'..'g', and the later branches cover H..N, O..T
        // and U..Z. For example, "zhang" starts with 'z' (122) and selects the U-to-Z arrays.
        if ((firstChar >= 65 && firstChar <= 71) || (firstChar >= 97 && firstChar <= 103)) {
            pinyinArrayLength = HanziToPinyin.PINYIN_A_TO_G.length - 1;
            pingyingArray = HanziToPinyin.PINYIN_A_TO_G;
            zhuyingArray = HanziToPinyin.PINYIN_A_TO_G_FOR_ZHUYIN;
        } else if ((firstChar >= 72 && firstChar <= 78) || (firstChar >= 104 && firstChar <= 110)) {
            pinyinArrayLength = HanziToPinyin.PINYIN_H_TO_N.length - 1;
            pingyingArray = HanziToPinyin.PINYIN_H_TO_N;
            zhuyingArray = HanziToPinyin.PINYIN_H_TO_N_FOR_ZHUYIN;
        } else if ((firstChar >= 79 && firstChar <= 84) || (firstChar >= 111 && firstChar <= 116)) {
            pinyinArrayLength = HanziToPinyin.PINYIN_O_TO_T.length - 1;
            pingyingArray = HanziToPinyin.PINYIN_O_TO_T;
            zhuyingArray = HanziToPinyin.PINYIN_O_TO_T_FOR_ZHUYIN;
        } else if ((firstChar >= 85 && firstChar <= 90) || (firstChar >= 117 && firstChar <= 122)) {
            pinyinArrayLength = HanziToPinyin.PINYIN_U_TO_Z.length - 1;
            pingyingArray = HanziToPinyin.PINYIN_U_TO_Z;
            zhuyingArray = HanziToPinyin.PINYIN_U_TO_Z_FOR_ZHUYIN;
        } 

        // The search is linear and ignores case. The first equal entry wins, and the zhuyin value
        // at the same index is returned. Each *_FOR_ZHUYIN array must align with its pinyin array
        // and be at least as long.
        for (int i = 0; i <= pinyinArrayLength; i++) {
            if (pingyingArray[i].compareToIgnoreCase(str) == 0) {
                ret = zhuyingArray[i];
                break;
            }
        }

        return ret;
    }

    /**
     * Checks the same code points that convertCambodiaStringToDigitals maps: 6016..6044 and
     * 6047..6051.
     */
    public static boolean containsCambodiaChar(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        char ch = 0;
        for (int i = 0; i < len; ++i) {
            ch = str.charAt(i);
            if (ch >= 6016 && ch <= 6044) {
                return true;
            }
            if (ch == 6047){
                return true;
            }
            if (ch >= 6048 && ch <= 6051){
                return true;
            }
        }
        return false;

    }

}
