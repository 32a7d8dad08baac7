/*
 * Builds search keys for a contact name from its tokenized form, expanding characters that have
 * several readings into every combination of those readings. Each public method walks the token
 * list from last to first and prepends each token's spelling to every key collected so far.
 * Copying the set, clearing it and then refilling it turns it into the cross product of the
 * tokens' readings. Readings come from two parallel tables searched by `IsPolyphone`. Finished
 * keys go into the caller's `keys` set, either as text or through
 * `ContactsProviderExt.convertStringToDigitals`; the Zhuyin variants first pass each spelling
 * through `ContactsForeignStringUtils.convertPingYingToZhuying`.
 */
package com.android.providers.oppoExt;

import com.android.providers.contacts.HanziToPinyin.Token;

import java.util.ArrayList;
import java.util.HashSet;
import com.galdavik.ext.ContactsForeignStringUtils;
import com.galdavik.ext.ContactsProviderExt;

/**
 * Holds only static tables and static methods, and keeps no state between calls; every method
 * works on sets it creates locally plus the caller's `keys` set.
 */
public class OppoContactPolyphoneLookupSupport {

    private static final String TAG = "OppoContactPolyphoneLookupSupport";

    /**
     * Lookup table searched by `IsPolyphone` with a binary search, so entries must stay in
     * ascending char order; an entry added out of order would never be found.
     */
    public final static char[] POLYPHONES = new char[]{ '\u4e07', '\u4e50', '\u4e58', '\u4e7e', '\u4e86', '\u4e9f', '\u4ea8',
                '\u4eb2', '\u4ec0', '\u4ec7', '\u4f1a', '\u4f20', '\u4f2f', '\u4f3a', '\u4f3c', '\u4f3d', '\u4f5b',
                '\u4fa7', '\u4fbf', '\u4fdf', '\u4fe9', '\u5018', '\u507b', '\u5192', '\u51f9', '\u5212', '\u5228',
                '\u5239', '\u524a', '\u5265', '\u52d2', '\u5319', '\u533a', '\u5355', '\u535c', '\u5361', '\u53a6',
                '\u53c2', '\u53e8', '\u53f6', '\u5401', '\u5413', '\u5426', '\u542d', '\u5471', '\u548c', '\u54bd',
                '\u5632', '\u56e4', '\u5708', '\u5729', '\u57cb', '\u5806', '\u5821', '\u585e', '\u58f3', '\u5927',
                '\u592f', '\u5a1c', '\u5b71', '\u5bbf', '\u5c09', '\u5c3e', '\u5c4f', '\u5c5e', '\u5dee', '\u5df7',
                '\u5e62', '\u5e72', '\u5ea6', '\u5f04', '\u5f39', '\u5f3a', '\u5f77', '\u5f8a', '\u5f97', '\u5fea',
                '\u606b', '\u6076', '\u6241', '\u624e', '\u6252', '\u6273', '\u6298', '\u62b9', '\u62c6', '\u62d3',
                '\u62d7', '\u62e9', '\u6332', '\u634b', '\u63ba', '\u63d0', '\u6469', '\u64ae', '\u6512', '\u6570',
                '\u65e0', '\u665f', '\u66b4', '\u66dd', '\u66fe', '\u671d', '\u671f', '\u672f', '\u6734', '\u6749',
                '\u679e', '\u67cf', '\u67de', '\u67e5', '\u6816', '\u6821', '\u6867', '\u68f1', '\u699c', '\u6a21',
                '\u6b96', '\u6bb7', '\u6c13', '\u6c64', '\u6c93', '\u6ca1', '\u6cca', '\u6ccc', '\u6d3e', '\u6d45',
                '\u6e83', '\u6f66', '\u6f84', '\u7011', '\u70ae', '\u70d9', '\u71a8', '\u725f', '\u7387', '\u755c',
                '\u756a', '\u759f', '\u7684', '\u76df', '\u7701', '\u7740', '\u77f3', '\u788c', '\u7985', '\u79cd',
                '\u79d8', '\u79f0', '\u7a3d', '\u7c98', '\u7cdc', '\u7e41', '\u7ea4', '\u7eb6', '\u7edc', '\u7ef0',
                '\u7efc', '\u7eff', '\u7f29', '\u7f2a', '\u8019', '\u808b', '\u80d6', '\u80f3', '\u8109', '\u8180',
                '\u81c2', '\u81ed', '\u822c', '\u8272', '\u827e', '\u82d4', '\u82e5', '\u831c', '\u8360', '\u8364',
                '\u8368', '\u8398', '\u843d', '\u845a', '\u8499', '\u8513', '\u851a', '\u8584', '\u85cf', '\u8679',
                '\u867e', '\u868c', '\u86c7', '\u86e4', '\u87ab', '\u8840', '\u884c', '\u8870', '\u88e8', '\u8983',
                '\u89e3', '\u8bc6', '\u8bf4', '\u8bfb', '\u8c03', '\u8c37', '\u8c89', '\u8d3e', '\u8d84', '\u8e4a',
                '\u8f66', '\u8f67', '\u8f9f', '\u8fd8', '\u8feb', '\u90fd', '\u91cd', '\u94a5', '\u94bf', '\u94c5',
                '\u957f', '\u95ef', '\u963f', '\u9642', '\u96c0', '\u9732', '\u9798', '\u987f', '\u98a4', '\u98df',
                '\u9a6e', '\u9aa0', '\u9b44', '\u9f9f' };

    /**
     * Parallel to `POLYPHONES`: the row at index i lists the readings for the char at index i, so
     * both arrays must be edited together at the same position. Rows have one to four readings,
     * and every returned key set grows by that factor for each matched token.
     */
    public final static String[][] POLYPHONEPINYINS = new String[][]{ { "WAN", "MO" }, { "LE", "YUE" }, { "CHENG", "SHENG" },
                { "GAN", "QIAN" }, { "LE", "LIAO" }, { "QI", "JI" }, { "HENG", "PENG" }, { "QIN", "QING" }, {
                            "SHEN", "SHI" }, { "QIU", "CHOU" }, { "HUI", "KUAI" }, { "CHUAN", "ZHUAN" }, { "BO", "BAI" }, {
                            "CI", "SI" }, { "SHI", "SI" }, { "QIE", "JIA", "GA" }, { "FO", "FU" }, { "CE", "ZE", "ZHAI" }, {
                            "BIAN", "PIAN" }, { "QI", "SI" }, { "LIA", "LIANG" }, { "TANG", "CHANG" }, { "LO", "LV" }, {
                            "MAO", "MO" }, { "AO", "WA" }, { "HUA", "HUAI" }, { "BAO", "PAO" }, { "CHA", "SHA" }, { "XUE",
                            "XIAO" }, { "BO", "BAO" }, { "LE", "LEI" }, { "CHI", "SHI" }, { "OU", "QU" }, { "SHAN", "DAN",
                            "CHAN" }, { "BO", "BU" }, { "KA", "QIA" }, { "SHA", "XIA" }, { "CAN", "SHEN", "CEN" }, { "DAO",
                            "TAO" }, { "YE", "XIE" }, { "YU", "XU" }, { "XIA", "HE" }, { "FOU", "PI" }, { "HANG", "KENG" }, {
                            "GUA", "GU" }, { "HE", "HUO" }, { "YAN", "YE" }, { "CHAO", "ZHAO" }, { "DUN", "TUN" }, { "QUAN",
                            "JUAN" }, { "WEI", "XU" }, { "MAI", "MAN" }, { "DUI", "ZUI" }, { "BAO", "PU", "BU" }, { "SE",
                            "SAI" }, { "KE", "QIAO" }, { "DA", "DAI" }, { "HANG", "BEN" }, { "NUO", "NA" }, { "CHAN", "CAN" },
                { "XIU", "SU" }, { "WEI", "YU" }, { "WEI", "YI" }, { "BING", "PING" }, { "ZHU", "SHU" }, { "CHA",
                            "CHAI" }, { "HANG", "XIANG" }, { "ZHUANG", "CHUANG" }, { "GAN", "QIAN" }, { "DUO", "DU" }, {
                            "NONG", "LONG" }, { "DAN", "TAN" }, { "QIANG", "JIANG" }, { "FANG", "PANG" }, { "HUI", "HUAI" },
                { "DE", "DEI" }, { "SONG", "ZHONG" }, { "DONG", "TONG" }, { "E", "WU" }, { "BIAN", "PIAN" }, { "ZHA",
                            "ZA" }, { "BA", "PA" }, { "BAN", "PAN" }, { "ZHE", "SHE" }, { "MA", "MO" }, { "CHAI", "CA" }, {
                            "TUO", "TA" }, { "AO", "NIU" }, { "ZE", "ZHAI" }, { "SUO", "SA", "SHA" }, { "LV", "LUO" }, {
                            "CHAN", "CAN", "SHAN" }, { "DI", "TI" }, { "MO", "MA" }, { "CUO", "ZUO" }, { "CUAN", "ZAN" }, {
                            "SHUO", "SHU" }, { "WU", "MO" }, { "CHENG", "SHENG" }, { "BAO", "PU" }, { "PU", "BAO" }, { "ZENG",
                            "CENG" }, { "CHAO", "ZHAO" }, { "QI", "JI" }, { "SHU", "ZHU" }, { "PU", "PIAO", "PO", }, { "SHAN",
                            "SHA" }, { "CONG", "ZONG" }, { "BAI", "BO" }, { "ZUO", "ZHA" }, { "ZHA", "CHA" }, { "QI", "XI" },
                { "XIAO", "JIAO" }, { "GUI", "HUI" }, { "LENG", "LING" }, { "BANG", "PANG" }, { "MO", "MU" }, { "ZHI",
                            "SHI" }, { "YAN", "YIN" }, { "MANG", "MENG" }, { "TANG", "SHANG" }, { "TA", "DA" }, { "MEI", "MO" },
                { "PO", "BO" }, { "BI", "MI" }, { "PA", "PAI" }, { "QIAN", "JIAN" }, { "KUI", "HUI" }, { "LIAO", "LAO" }, {
                            "CHENG", "DENG" }, { "PU", "BAO" }, { "PAO", "BAO" }, { "LAO", "LUO" }, { "YU", "YUN" }, { "MOU",
                            "MU" }, { "SHUAI", "LV" }, { "CHU", "XU" }, { "FAN", "PAN" }, { "NVE", "YAO" }, { "DI", "DE" }, {
                            "MENG", "MING" }, { "XING", "SHENG" }, { "ZHAO", "ZHUO" }, { "SHI", "DAN" }, { "LIU", "LU" }, {
                            "CHAN", "SHAN" }, { "ZHONG", "CHONG" }, { "BI", "MI" }, { "CHEN", "CHENG" }, { "QI", "JI" }, {
                            "ZHAN", "NIAN" }, { "MI", "MEI" }, { "FAN", "PO" }, { "XIAN", "QIAN" }, { "LUN", "GUAN" }, {
                            "LUO", "LAO" }, { "CHAO", "CHUO" }, { "ZENG", "ZONG" }, { "LV", "LU" }, { "SUO", "SU" }, { "MOU",
                            "MIU", "MIAO" }, { "BA", "PA" }, { "LEI", "LE" }, { "PANG", "PAN" }, { "GE", "GA" }, { "MAI", "MO" },
                { "BANG", "PANG" }, { "BI", "BEI" }, { "CHOU", "XIU" }, { "BAN", "PAN", "BO" }, { "SE", "SHAI" }, { "AI",
                            "YI" }, { "TAI", "TA" }, { "RUO", "RE" }, { "XI", "QIAN" }, { "QI", "JI" }, { "HUN", "XUN" }, {
                            "QIAN", "XUN" }, { "SHEN", "XIN" }, { "LUO", "LA", "LAO" }, { "SHEN", "REN" }, { "MENG", "MIU" },
                { "MAN", "WAN" }, { "YU", "WEI" }, { "BAO", "BO" }, { "CANG", "ZANG" }, { "HONG", "JIANG" }, { "HA", "XIA"
                },
                { "BANG", "BENG" }, { "SHE", "YI" }, { "GE", "HA" }, { "SHI", "ZHE" }, { "XUE", "XIE" }, { "XING", "HANG",
                            "HENG" }, { "SHUAI", "CUI" }, { "BI", "PI" }, { "QIN", "TAN", "XUN" }, { "XIE", "JIE" }, { "SHI",
                            "ZHI" }, { "SHUO", "YUE", "SHUI", "TUO" }, { "DU", "DOU" }, { "DIAO", "TIAO" }, { "GU", "YU" }, {
                            "HE", "HAO" }, { "GU", "JIA" }, { "QIE", "JU" }, { "QI", "XI" }, { "CHE", "JU" }, { "ZHA", "YA" },
                { "BI", "PI" }, { "HAI", "HUAN" }, { "PAI", "PO" }, { "DOU", "DU" }, { "CHONG", "ZHONG" }, { "YAO", "YUE"
                },
                { "DIAN", "TIAN" }, { "QIAN", "YAN" }, { "CHANG", "ZHANG" }, { "CHUANG" }, { "A", "E" }, { "BEI", "PI",
                            "PO" }, { "QUE", "QIAO" }, { "LU", "LOU" }, { "QIAO", "SHAO" }, { "DUN", "DU" }, { "CHAN", "ZHAN" },
                { "SHI", "SI", "YI" }, { "TUO", "DUO" }, { "BIAO", "PIAO" }, { "PO", "TUO", "BO" }, { "GUI", "JUN", "QIU" } };

    /**
     * Only tokens at list positions 0 to 5 are checked against the table. This caps how many times
     * a key set can be multiplied by the number of readings; tokens further right contribute their
     * single default spelling.
     */
    public final static int MAX_POLYPHONES_COUNT = 6;

    // binary search over the sorted POLYPHONES table; returns the index or -1
    final static public int IsPolyphone(final char word) {
        // Inclusive bounds on both ends; the loop stops when they cross, which means the char is
        // absent.
        int start = 0, end = POLYPHONES.length - 1;
        while (start <= end) {
            // The midpoint is compared directly; a greater char moves the lower bound past it and
            // a smaller char moves the upper bound below it.
            int middle = (start + end) / 2;
            if (word == POLYPHONES[middle]) return middle;
            if (word > POLYPHONES[middle]) {
                start = middle + 1;
            } else {
                end = middle - 1;
            }
        }
        // -1 tells callers to treat the token with its single default spelling instead of a table
        // row.
        return -1;
    }

    /**
     * Adds three kinds of keys. The first is every suffix of the full spelling, for example
     * "FENG", "SANFENG" and "ZHANGSANFENG" for tokens ZHANG, SAN, FENG. The second is every suffix
     * of the original text. The third is abbreviated keys where each token is reduced to its first
     * letter except the last one, for example "ZSFENG". With more than two tokens, a variant
     * keeping the first token whole is also added, for example "ZHANGSFENG". With `addPinyVers`
     * true, each spelling key also gets its digit form. Calling it with an empty token list adds
     * nothing.
     */
    public static void addLookupKeysSupportPolyphone(final ArrayList<Token> tokens, final HashSet<String> keys, boolean addPinyVers) {
        int tokenSize = tokens.size();
        // Full-spelling keys for the suffix processed so far; it is rebuilt at every token and
        // emitted after each one.
        HashSet<String> oppoPolyphones = new HashSet<String>();
        // Abbreviated keys, which are only emitted once after the loop, so only their complete
        // forms reach `keys`.
        HashSet<String> oppoPolyphonesInitials = new HashSet<String>();
        // Original source text of the tokens processed so far, built right to left.
        StringBuilder keyOrignal = new StringBuilder();
        // Walking backwards lets each step prepend to keys for the tail, so each iteration yields
        // a complete suffix.
        for (int ii = tokenSize - 1; ii >= 0; ii--) {
            final Token token = tokens.get(ii);
            int polyphoneIndex = -1;
            if (Token.PINYIN == token.type) {
                // Polyphone expansion applies only to pinyin tokens within the first
                // `MAX_POLYPHONES_COUNT` positions. Calling `charAt(0)` on an empty source would
                // throw.
                if (ii < MAX_POLYPHONES_COUNT) {
                    polyphoneIndex = IsPolyphone(token.source.charAt(0));
                }
            }
            // A matched char replaces its single spelling with all readings of its table row.
            if (polyphoneIndex >= 0) {
                int polyphoneSize = POLYPHONEPINYINS[polyphoneIndex].length;
                // The copy is taken before clearing because `InsertLookupKeys` reads one set while
                // writing the other. Writing into the set being iterated would throw
                // `ConcurrentModificationException`. It would also keep the old, shorter keys.
                if (!oppoPolyphones.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphones = new HashSet<String>(oppoPolyphones);
                    oppoPolyphones.clear();
                    HashSet<String> cpy_oppoPolyphonesInitials = new HashSet<String>(oppoPolyphonesInitials);
                    oppoPolyphonesInitials.clear();
                    // Cross product: with tail keys {"SAN"} and readings {"LE","YUE"}, the result
                    // is {"LESAN","YUESAN"}, and the abbreviated set gets "LSAN" and "YSAN".
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones, POLYPHONEPINYINS[polyphoneIndex][jj]);
                        InsertLookupKeys(cpy_oppoPolyphonesInitials, oppoPolyphonesInitials,
                                    POLYPHONEPINYINS[polyphoneIndex][jj].substring(0, 1));
                        // Only for the first token of a name with at least three tokens, the
                        // abbreviated keys also get a form that keeps this token's full reading.
                        if (ii == 0 && tokenSize > 2) {
                            InsertLookupKeys(cpy_oppoPolyphonesInitials, oppoPolyphonesInitials,
                                        POLYPHONEPINYINS[polyphoneIndex][jj]);
                        }
                    }
                } else {
                    // First token seen, which is the last in the name. Both sets start with each
                    // full reading, so the last token always stays whole in abbreviated keys.
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        oppoPolyphones.add(POLYPHONEPINYINS[polyphoneIndex][jj]);
                        oppoPolyphonesInitials.add(POLYPHONEPINYINS[polyphoneIndex][jj]);
                    }
                }
            } else {
                // A non-matched token prepends its one spelling: the pinyin target, or a Latin
                // source followed by a space as separator.
                if (!oppoPolyphones.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphones = new HashSet<String>(oppoPolyphones);
                    // A token that is neither pinyin nor Latin inserts nothing here, so the full
                    // set stays empty. The next token then reseeds it through the first-time
                    // branch.
                    oppoPolyphones.clear();
                    // pinyin or AscII
                    if (Token.PINYIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones, token.target);
                    } else if (Token.LATIN == token.type) {
                        // A space is prepended to the text key before this token's source. This
                        // puts the separator between this Latin word and the text after it.
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones, token.source + " ");
                        // keep the separating space in the original-text key as well
                        keyOrignal.insert(0, ' ');
                    }
                    // Same copy-then-clear step for the abbreviated set. Pinyin contributes its
                    // first letter and Latin contributes its whole source plus a space.
                    HashSet<String> cpy_oppoPolyphonesInitials = new HashSet<String>(oppoPolyphonesInitials);
                    oppoPolyphonesInitials.clear();
                    if (Token.PINYIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphonesInitials, oppoPolyphonesInitials,
                                    token.target.substring(0, 1));
                    } else if (Token.LATIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphonesInitials, oppoPolyphonesInitials, token.source + " ");
                    }
                    // For the first token of a name with three or more tokens, the full target is
                    // also prepended. This is the same "ZHANGSFENG" form as the polyphone branch.
                    if (ii == 0 && tokenSize > 2) {
                        InsertLookupKeys(cpy_oppoPolyphonesInitials, oppoPolyphonesInitials, token.target);
                    }
                } else {  //first time
                    // Seeds both sets with the complete spelling, without a trailing space,
                    // because nothing follows the last token. Other token types leave the sets
                    // empty.
                    if (Token.PINYIN == token.type) {
                        oppoPolyphones.add(token.target);
                        oppoPolyphonesInitials.add(token.target);
                    } else if (Token.LATIN == token.type) {
                        oppoPolyphones.add(token.source);
                        oppoPolyphonesInitials.add(token.source);
                    }
                }
            }

            // Runs each iteration, so every suffix of the full spelling is added, not just the
            // whole name.
            addLookupKeys(keys, oppoPolyphones, addPinyVers);
            // Prepending the source each iteration adds every suffix of the original text as a
            // key, independent of readings.
            keyOrignal.insert(0, token.source);
            keys.add(keyOrignal.toString());
        }
        // The abbreviated set goes in only now, after every token has been prepended.
        addLookupKeys(keys, oppoPolyphonesInitials, addPinyVers);
    }

    /**
     * Builds digit-only keys from the first letter of every token, with each matched char
     * contributing the first letter of each reading. For example, tokens ZHANG SAN with two
     * readings on the first token give digit forms of two initials strings. Empty sources or
     * targets make `substring(0, 1)` throw.
     */
    public static void addLookupKeysSupportPolyphoneInitials(final ArrayList<Token> tokens, final HashSet<String> keys) {
        int tokenSize = tokens.size();
        HashSet<String> oppoPolyphones = new HashSet<String>();
        for (int ii = tokenSize - 1; ii >= 0; ii--) {
            final Token token = tokens.get(ii);
            int polyphoneIndex = -1;
            if (Token.PINYIN == token.type) {
                if (ii < MAX_POLYPHONES_COUNT) {
                    polyphoneIndex = IsPolyphone(token.source.charAt(0));
                }
            }
            if (polyphoneIndex >= 0) {
                int polyphoneSize = POLYPHONEPINYINS[polyphoneIndex].length;
                // Readings that share a first letter produce the same string, so the set collapses
                // them and the key count grows less than the reading count.
                if (!oppoPolyphones.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphones = new HashSet<String>(oppoPolyphones);
                    oppoPolyphones.clear();
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones,
                                    POLYPHONEPINYINS[polyphoneIndex][jj].substring(0, 1));
                    }
                } else {
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        oppoPolyphones.add(POLYPHONEPINYINS[polyphoneIndex][jj].substring(0, 1));
                    }
                }
            } else {
                if (!oppoPolyphones.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphones = new HashSet<String>(oppoPolyphones);
                    oppoPolyphones.clear();
                    // pinyin or AscII
                    if (Token.PINYIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones,
                                    token.target.substring(0, 1));
                    } else if (Token.LATIN == token.type) {
                        // Latin tokens also contribute only their first character, with no
                        // separator, unlike the full-key methods.
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones, token.source.substring(0, 1));
                    }
                } else {  //first time
                    if (Token.PINYIN == token.type) {
                        oppoPolyphones.add(token.target.substring(0, 1));
                    } else if (Token.LATIN == token.type) {
                        oppoPolyphones.add(token.source.substring(0, 1));
                    }
                }
            }
        }
        // Only the complete initials strings are emitted, and only as digits; no text or suffix
        // keys are added here.
        addLookupKeysDigitalsOnly(keys, oppoPolyphones);
    }

    /**
     * Concatenates the full spelling of every token, expanded over the readings of matched chars,
     * and emits only the complete strings as digits. Unlike `addLookupKeysSupportPolyphone`, Latin
     * tokens get no trailing space, and no suffix or abbreviated keys are produced.
     */
    public static void addLookupKeysFirstHanziSupportPolyphone(final ArrayList<Token> tokens, final HashSet<String> keys) {
        int tokenSize = tokens.size();
        HashSet<String> oppoPolyphones = new HashSet<String>();
        for (int ii = tokenSize - 1; ii >= 0; ii--) {
            final Token token = tokens.get(ii);
            int polyphoneIndex = -1;
            if (Token.PINYIN == token.type) {
                if (ii < MAX_POLYPHONES_COUNT) {
                    polyphoneIndex = IsPolyphone(token.source.charAt(0));
                }
            }
            if (polyphoneIndex >= 0) {
                int polyphoneSize = POLYPHONEPINYINS[polyphoneIndex].length;
                if (!oppoPolyphones.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphones = new HashSet<String>(oppoPolyphones);
                    oppoPolyphones.clear();
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones, POLYPHONEPINYINS[polyphoneIndex][jj]);
                    }
                } else {
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        oppoPolyphones.add(POLYPHONEPINYINS[polyphoneIndex][jj]);
                    }
                }
            } else {
                // Tokens that are neither pinyin nor Latin empty the set, so keys restart from the
                // next token to the left.
                if (!oppoPolyphones.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphones = new HashSet<String>(oppoPolyphones);
                    oppoPolyphones.clear();
                    // pinyin or AscII
                    if (Token.PINYIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones, token.target);
                    } else if (Token.LATIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphones, oppoPolyphones, token.source);
                    }
                } else {  //first time
                    if (Token.PINYIN == token.type) {
                        oppoPolyphones.add(token.target);
                    } else if (Token.LATIN == token.type) {
                        oppoPolyphones.add(token.source);
                    }
                }
            }
        }
        addLookupKeysDigitalsOnly(keys, oppoPolyphones);
    }

    /**
     * Converts every collected string with `convertStringToDigitals` and adds only the converted
     * form to `keys`.
     */
    private static void addLookupKeysDigitalsOnly(HashSet<String> keys, HashSet<String> keyStrings) {
        for (String keyString : keyStrings) {
            keys.add(ContactsProviderExt.convertStringToDigitals(keyString));
        }
    }

    /**
     * Fills `keySetTo` with `insertString` prepended to each key of `keySetFrom`. An empty source
     * set adds nothing, so callers that cleared the target end up with an empty set.
     */
    private static void InsertLookupKeys(HashSet<String> keySetFrom, HashSet<String> keySetTo,
                String insertString) {
        StringBuilder insertOperate;
        for (String tmpString : keySetFrom) {
            insertOperate = new StringBuilder(tmpString);
            insertOperate.insert(0, insertString);
            keySetTo.add(insertOperate.toString());
        }
    }

    /**
     * Adds each string as text and, only when `addPinyVers` is true, also its digit form;
     * duplicates collapse in the set.
     */
    private static void addLookupKeys(HashSet<String> keys, HashSet<String> keyStrings,
                boolean addPinyVers) {
        for (String keyString : keyStrings) {
            keys.add(keyString);
            if (addPinyVers == true) {
                keys.add(ContactsProviderExt.convertStringToDigitals(keyString));
            }
        }
    }

    /**
     * Same key construction as `addLookupKeysSupportPolyphone` with digit forms always on. Every
     * pinyin spelling and reading first goes through `convertPingYingToZhuying`, while Latin
     * tokens keep their source text.
     */
    public static void addLookupKeysSupportPolyphoneForZhuyin(final ArrayList<Token> tokens, final HashSet<String> keys) {
        int tokenSize = tokens.size();
        HashSet<String> oppoPolyPhonesForZhuyin = new HashSet<String>();
        HashSet<String> oppoPolyphonesInitialsForZhuyin = new HashSet<String>();
        StringBuilder keyOrignalForZhuyin = new StringBuilder();
        for (int ii = tokenSize - 1; ii >= 0; ii--) {
            final Token token = tokens.get(ii);
            int polyphoneIndex = -1;
            if (Token.PINYIN == token.type) {
                if (ii < MAX_POLYPHONES_COUNT) {
                    polyphoneIndex = IsPolyphone(token.source.charAt(0));
                }
            }
            if (polyphoneIndex >= 0) {
                int polyphoneSize = POLYPHONEPINYINS[polyphoneIndex].length;
                if (!oppoPolyPhonesForZhuyin.isEmpty()) {
                    HashSet<String> cpy_oppoPolyPhonesForZhuyin = new HashSet<String>(
                                oppoPolyPhonesForZhuyin);
                    oppoPolyPhonesForZhuyin.clear();
                    HashSet<String> cpy_oppoPolyphonesInitialsForZhuyin = new HashSet<String>(
                                oppoPolyphonesInitialsForZhuyin);
                    oppoPolyphonesInitialsForZhuyin.clear();
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        // Each reading is converted separately, then used whole for full keys and
                        // by its first char for abbreviated keys.
                        String pinyinConvertZhuyin = ContactsForeignStringUtils
                                    .convertPingYingToZhuying(POLYPHONEPINYINS[polyphoneIndex][jj]);
                        InsertLookupKeys(cpy_oppoPolyPhonesForZhuyin, oppoPolyPhonesForZhuyin,
                                    pinyinConvertZhuyin);

                        InsertLookupKeys(cpy_oppoPolyphonesInitialsForZhuyin,
                                    oppoPolyphonesInitialsForZhuyin, pinyinConvertZhuyin.substring(0, 1));
                        if (ii == 0 && tokenSize > 2) {
                            InsertLookupKeys(cpy_oppoPolyphonesInitialsForZhuyin,
                                        oppoPolyphonesInitialsForZhuyin, pinyinConvertZhuyin);
                        }
                    }
                } else {
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        String pinyinConvertZhuyin = ContactsForeignStringUtils
                                    .convertPingYingToZhuying(POLYPHONEPINYINS[polyphoneIndex][jj]);
                        oppoPolyPhonesForZhuyin.add(pinyinConvertZhuyin);
                        oppoPolyphonesInitialsForZhuyin.add(pinyinConvertZhuyin);
                    }
                }
            } else {
                if (!oppoPolyPhonesForZhuyin.isEmpty()) {
                    HashSet<String> cpy_oppoPolyPhonesForZhuyin = new HashSet<String>(
                                oppoPolyPhonesForZhuyin);
                    oppoPolyPhonesForZhuyin.clear();
                    // Conversion runs on `target` before the type is checked, so Latin tokens also
                    // pass through it. The result is used for them only by the `ii == 0` branch
                    // below.
                    String pinyinConvertZhuyin = ContactsForeignStringUtils
                                .convertPingYingToZhuying(token.target);
                    // pinyin or AscII
                    if (Token.PINYIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyPhonesForZhuyin, oppoPolyPhonesForZhuyin,
                                    pinyinConvertZhuyin);
                    } else if (Token.LATIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyPhonesForZhuyin, oppoPolyPhonesForZhuyin,
                                    token.source + " ");
                        // keep the separating space in the original-text key as well
                        keyOrignalForZhuyin.insert(0, ' ');
                    }
                    HashSet<String> cpy_oppoPolyphonesInitialsForZhuYin = new HashSet<String>(
                                oppoPolyphonesInitialsForZhuyin);
                    oppoPolyphonesInitialsForZhuyin.clear();
                    if (Token.PINYIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphonesInitialsForZhuYin,
                                    oppoPolyphonesInitialsForZhuyin, pinyinConvertZhuyin.substring(0, 1));
                    } else if (Token.LATIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphonesInitialsForZhuYin,
                                    oppoPolyphonesInitialsForZhuyin, token.source + " ");
                    }
                    if (ii == 0 && tokenSize > 2) {
                        InsertLookupKeys(cpy_oppoPolyphonesInitialsForZhuYin,
                                    oppoPolyphonesInitialsForZhuyin, pinyinConvertZhuyin);
                    }
                } else {  //first time
                    if (Token.PINYIN == token.type) {
                        String pinyinConvertZhuyin = ContactsForeignStringUtils
                                    .convertPingYingToZhuying(token.target);
                        oppoPolyPhonesForZhuyin.add(pinyinConvertZhuyin);
                        oppoPolyphonesInitialsForZhuyin.add(pinyinConvertZhuyin);
                    } else if (Token.LATIN == token.type) {
                        // Latin tokens are seeded unconverted, matching the space-suffixed source
                        // used in the middle branch.
                        oppoPolyPhonesForZhuyin.add(token.source);
                        oppoPolyphonesInitialsForZhuyin.add(token.source);
                    }
                }
            }
            // The `true` argument means every suffix key is added both as text and as digits.
            addLookupKeys(keys, oppoPolyPhonesForZhuyin, true);
            keyOrignalForZhuyin.insert(0, token.source);
            keys.add(keyOrignalForZhuyin.toString());
        }
        addLookupKeys(keys, oppoPolyphonesInitialsForZhuyin, true);
    }

    /**
     * Zhuyin counterpart of `addLookupKeysSupportPolyphoneInitials`. Each token contributes the
     * first char of its converted spelling, or of its Latin source, and only digit forms are
     * emitted. An empty converted string would make `substring(0, 1)` throw.
     */
    public static void addLookupKeysSupportPolyphoneInitialsForZhuyin(
                final ArrayList<Token> tokens, final HashSet<String> keys) {
        int tokenSize = tokens.size();
        HashSet<String> oppoPolyphonesForZhuyin = new HashSet<String>();
        for (int ii = tokenSize - 1; ii >= 0; ii--) {
            final Token token = tokens.get(ii);
            int polyphoneIndex = -1;
            if (Token.PINYIN == token.type) {
                if (ii < MAX_POLYPHONES_COUNT) {
                    polyphoneIndex = IsPolyphone(token.source.charAt(0));
                }
            }
            if (polyphoneIndex >= 0) {
                int polyphoneSize = POLYPHONEPINYINS[polyphoneIndex].length;
                if (!oppoPolyphonesForZhuyin.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphonesForZhuyin = new HashSet<String>(
                                oppoPolyphonesForZhuyin);
                    oppoPolyphonesForZhuyin.clear();
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        // The first char is taken after conversion, so readings that share a first
                        // converted char merge in the set.
                        InsertLookupKeys(cpy_oppoPolyphonesForZhuyin,
                                    oppoPolyphonesForZhuyin, ContactsForeignStringUtils
                                                .convertPingYingToZhuying(POLYPHONEPINYINS[polyphoneIndex][jj])
                                                .substring(0, 1));
                    }
                } else {
                    for (int jj = 0; jj < polyphoneSize; jj++) {
                        oppoPolyphonesForZhuyin.add(ContactsForeignStringUtils
                                    .convertPingYingToZhuying(POLYPHONEPINYINS[polyphoneIndex][jj]).substring(0, 1));
                    }
                }
            } else {
                if (!oppoPolyphonesForZhuyin.isEmpty()) {
                    HashSet<String> cpy_oppoPolyphonesForZhuyin = new HashSet<String>(
                                oppoPolyphonesForZhuyin);
                    oppoPolyphonesForZhuyin.clear();
                    // pinyin or AscII
                    if (Token.PINYIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphonesForZhuyin, oppoPolyphonesForZhuyin,
                                    ContactsForeignStringUtils
                                                .convertPingYingToZhuying(token.target).substring(0, 1));
                    } else if (Token.LATIN == token.type) {
                        InsertLookupKeys(cpy_oppoPolyphonesForZhuyin, oppoPolyphonesForZhuyin,
                                    token.source.substring(0, 1));
                    }
                } else {  //first time
                    if (Token.PINYIN == token.type) {
                        oppoPolyphonesForZhuyin.add(ContactsForeignStringUtils
                                    .convertPingYingToZhuying(token.target).substring(0, 1));
                    } else if (Token.LATIN == token.type) {
                        oppoPolyphonesForZhuyin.add(token.source.substring(0, 1));
                    }
                }
            }
        }
        // Emits only the complete initials strings, converted to digits.
        addLookupKeysDigitalsForZhuyin(keys, oppoPolyphonesForZhuyin);
    }

    /**
     * Converts every collected string with `convertStringToDigitals` and adds only the converted
     * form to `keys`; its loop is the same as `addLookupKeysDigitalsOnly`.
     */
    private static void addLookupKeysDigitalsForZhuyin(HashSet<String> keys,
                HashSet<String> keyStrings) {
        for (String keyString : keyStrings) {
            keys.add(ContactsProviderExt.convertStringToDigitals(keyString));
        }
    }

}
