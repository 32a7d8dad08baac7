/*
 * Turns a display name into the five search strings a contact search table stores: full pinyin,
 * the start offset of each word's spelling, a map from each spelled letter back to its character
 * position, keypad digits, and a keyed digit string for nine-key search. get() first splits the
 * name into tokens: runs of Latin letters and digits, one PINYIN token per Hanzi resolved through
 * getToken(), and single-character OTHER tokens for spaces and everything else.
 * getSearchDataImprove() then walks those tokens and appends to one or more DataWrapperImprove
 * variants, multiplying the variants when a character has several readings. Which columns get
 * filled depends on the language flags read from LanguageUtils during each call.
 */
package com.galdavik.ext;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.HanziToPinyin;
import com.android.providers.contacts.HanziToPinyin.Token;
import com.galdavik.statistics.StatisticsUtils;
import com.galdavik.util.LanguageUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class SearchTableHelper {

    private static final String TAG = "SearchTableHelper";

    /**
     * Positions of the five strings in the list returned by getSearchData, in the order
     * getSearchDataImprove adds them.
     */
    public static final int SEARCH_TABLE_PINYIN_INDEX = 0;
    public static final int SEARCH_TABLE_SPELLINDEX_INDEX = 1;
    public static final int SEARCH_TABLE_HANZIINDEX_INDEX = 2;
    public static final int SEARCH_TABLE_DIGITALS_INDEX = 3;
    public static final int SEARCH_TABLE_NTNINE_INDEX = 4;

    /**
     * Together with LAST_PINYIN_UNIHAN this bounds, in COLLATOR order, the range getToken treats
     * as Hanzi; a character that sorts before this one or after the last one becomes an OTHER
     * token.
     */
    private static final String FIRST_PINYIN_UNIHAN = "\u963F";

    private static final String LAST_PINYIN_UNIHAN = "\u9fff";

    // token type for characters that are neither latin nor pinyin
    private static final int TOKEN_TYPE_OTHER = 3;

    /**
     * getToken compares characters with this Chinese-locale ordering, both against the two bounds
     * and in the binary search over HanziToPinyin.UNIHANS, so that search only lands on the right
     * row if the table is sorted in this same ordering.
     */
    private static final Collator COLLATOR = Collator.getInstance(Locale.CHINA);
    /**
     * ICU Latin-Ascii transform, applied one character at a time in get() to fold accented Latin
     * letters into ASCII.
     */
    private static final Transliterator sAsciiTransliterator = Transliterator
            .getInstance("Latin-Ascii");

    /**
     * Thread CPU time summed over all calls to getSearchDataImprove; it is only updated and logged
     * when ContactLogUtil.DEBUG is set, and nothing resets it.
     */
    static long sTimeTotal = 0L;

    /**
     * Same result as getSearchDataImprove: five strings, indexed by the SEARCH_TABLE_* constants.
     */
    public static ArrayList<String> getSearchData(String org) {
        return getSearchDataImprove(org);
    }

    /**
     * Converts each Chinese character (in the supplied Unicode string) into the Unicode string which
     * represents its pinyin form. if a character's pinyin is null or to computer it failed, keep the
     * origin string. Latin characters are kept, other characters transliterable to ASCII are
     * transliterated.
     */
    public static ArrayList<Token> get(final String input) {
        ArrayList<Token> tokens = new ArrayList();
        if (TextUtils.isEmpty(input)) {
            // return empty token array
            return tokens;
        }
        // only the first 500 chars are tokenized
        int inputLength = input.length();
        // Characters past the 500th are dropped, so every position recorded later refers to this
        // truncated prefix.
        if (inputLength > 500) {
            inputLength = 500;
        }
        final StringBuilder sb = new StringBuilder();
        // sb holds the pending run and tokenType its type; only the Latin branches append to sb
        // without emitting at once, so a flush always emits a LATIN token.
        int tokenType = Token.LATIN;

        for (int offset = 0; offset < inputLength;) {
            final char ch = input.charAt(offset);
            // A space ends the current run and becomes its own one-character OTHER token, e.g.
            // "Ann Lee" gives "Ann", " ", "Lee".
            if (ch == ' ') {
                if (sb.length() > 0) {
                    addToken(sb, tokens, tokenType);
                }
                // create space token
                addToken(sb.append(ch), tokens, TOKEN_TYPE_OTHER);
            } else if (isEnglish(ch) || isVietnameLatin(ch) || isRussianLatin(ch)
                    || isIndonesianLatin(ch) || isThaiLatin(ch) || isUkrainianLatin(ch)) {
                // Consecutive Latin characters, including letters of whichever language
                // LanguageUtils enables, build up into one run.
                if (tokenType != Token.LATIN && sb.length() > 0) {
                    addToken(sb, tokens, tokenType);
                }
                sb.append(ch);
                tokenType = Token.LATIN;

            } else if (ch >= 0x250 && (ch < 0x1e00 || ch >= 0x1eff)) {

                // Without pinyin or zhuyin mode no character here is looked up; each one becomes
                // its own OTHER token.
                if (LanguageUtils.needPinyinFun() || LanguageUtils.needZhuyinFun()) {

                    final Token token = getToken(ch);

                    // Each Hanzi becomes a separate PINYIN token whose source is that one
                    // character, which lets getSearchDataImprove look up polyphones through
                    // source.charAt(0).
                    if (token.type == Token.PINYIN) {
                        if (sb.length() > 0) {
                            addToken(sb, tokens, tokenType);
                        }
                        tokens.add(token);
                        tokenType = Token.PINYIN;
                    } else {
                        // A character outside the Hanzi range, or one with no reading, is kept as
                        // its own one-character OTHER token.
                        if (sb.length() > 0) {
                            addToken(sb, tokens, tokenType);
                        }
                        addToken(sb.append(ch), tokens, TOKEN_TYPE_OTHER);
                    }
                } else {
                    if (sb.length() > 0) {
                        addToken(sb, tokens, tokenType);
                    }
                    addToken(sb.append(ch), tokens, TOKEN_TYPE_OTHER);
                }

            } else {
                // Transliterate each Latin character transiteratable to
                // ASCII.
                // The transliteration method here does not always work
                // but it's the best available now.
                if (tokenType != Token.LATIN && sb.length() > 0) {
                    addToken(sb, tokens, tokenType);
                }
                // Everything else below U+0250, plus U+1E00 to U+1EFE, goes through the
                // transliterator.
                String temp = Character.toString(ch);
                temp = sAsciiTransliterator.transliterate(temp);
                if (TextUtils.isEmpty(temp) || temp.length() <= 0) {
                    // add token, not translited, keep origin, e.g. german
                    // letters.
                    if (sb.length() > 0) {
                        addToken(sb, tokens, tokenType);
                    }
                    addToken(sb.append(ch), tokens, TOKEN_TYPE_OTHER);
                } else if (temp.length() > 0) {
                    // Only the first transliterated character is kept, so each input character
                    // adds exactly one character to the run and run lengths still match input
                    // positions; a result that does not start with an ASCII letter or digit keeps
                    // the original character as an OTHER token.
                    char outCh = temp.charAt(0);
                    if (isEnglish(outCh)) {
                        sb.append(outCh);
                        tokenType = Token.LATIN;
                    } else {
                        // add token, not translited, keep origin
                        if (sb.length() > 0) {
                            addToken(sb, tokens, tokenType);
                        }
                        // use oldChar unstead of temp. Temp compared with oldChar. when
                        // they are different means origin string translit failed.
                        // origin char is need to update database
                        addToken(sb.append(ch), tokens, TOKEN_TYPE_OTHER);
                    }
                }

            }
            offset++;
        }
        // Emit the run still pending at the end of the input.
        if (sb.length() > 0) {
            addToken(sb, tokens, tokenType);
        }
        return tokens;
    }

    /**
     * Thai, Russian and Ukrainian letters count as Latin only while that language's search flag is
     * on.
     */
    private static boolean isThaiLatin(char ch) {
        return LanguageUtils.needThaiSearch() && ContactsForeignStringUtils.isThaiChar(ch);
    }

    /**
     * ASCII letters and digits always pass; Vietnamese letters pass only while the Vietnamese
     * search flag is on.
     */
    private static boolean isVietnameLatin(char ch) {
        return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9')
                || (LanguageUtils.needVietnamSearch()
                && ContactsForeignStringUtils.isVietnamChar(ch));
    }

    /**
     * Same shape as isVietnameLatin, gated by the Indonesian search flag.
     */
    private static boolean isIndonesianLatin(char ch) {
        return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9')
                || (LanguageUtils.needIndonesianSearch()
                && ContactsForeignStringUtils.isIndonesianChar(ch));
    }

    private static boolean isRussianLatin(char ch) {
        return LanguageUtils.needRussianSearch() && ContactsForeignStringUtils.isRussianChar(ch);
    }

    private static boolean isUkrainianLatin(char ch) {
        return LanguageUtils.needUkrainianSearch() && ContactsForeignStringUtils.isUkrainianChar(ch);
    }

    /**
     * Emits sb as a token whose source and target are the same text, then empties sb; callers use
     * addToken(sb.append(ch), ...) to emit a single character right after a flush.
     */
    private static void addToken(final StringBuilder sb, final ArrayList<Token> tokens,
            final int tokenType) {
        String str = sb.toString();
        tokens.add(new Token(tokenType, str, str));
        sb.setLength(0);
    }

    // return: 1 latin (below U+0100), 2 zh, 3 other
    private static Token getToken(final char character) {
        // For an in-range Hanzi, PinyinHelper is tried first and the HanziToPinyin tables act as
        // the fallback; every non-PINYIN result keeps the source text as target.
        Token token = new Token();
        token.source = Character.toString(character);
        int offset = -1;
        int ret = 0;

        if (character < 256) {
            // Latin-1
            token.type = Token.LATIN;
            token.target = token.source;
            return token;
        }

        // Collation decides the range: sorting before the first bound or after the last gives
        // OTHER, and an exact match with either bound fixes the table row (0 or the last) so the
        // binary search is skipped.
        if ((ret = COLLATOR.compare(token.source, FIRST_PINYIN_UNIHAN)) < 0) {
            token.type = TOKEN_TYPE_OTHER;
            token.target = token.source;
            return token;
        } else {
            if (ret == 0) {
                token.type = Token.PINYIN;
                offset = 0;
            } else if ((ret = COLLATOR.compare(token.source, LAST_PINYIN_UNIHAN)) > 0) {
                token.type = TOKEN_TYPE_OTHER;
                token.target = token.source;
                return token;
            } else if (ret == 0) {
                token.type = Token.PINYIN;
                offset = HanziToPinyin.UNIHANS.length - 1;
            }
        }

        // Anything that gets here is in range and starts as PINYIN; an exception from PinyinHelper
        // is handled the same way as a missing reading.
        token.type = Token.PINYIN;
        try {
            token.target = PinyinHelper.getSinglePinyinStr(token.source);
        } catch (Exception e) {
            token.target = null;
        }
        if (null == token.target) {
            // A character PinyinHelper cannot read is reported to statistics, but only once the
            // application context has been set.
            Context context = ContactsDatabaseHelper.sApplicationContext;
            if (context != null) {
                StatisticsUtils.addUserActionUnknownCharAsync(token.source, context);
            }
        }
        if (token.target == null || token.target.length() == 0) {
            // Binary search for the row of HanziToPinyin.UNIHANS the character collates to; on an
            // exact match the loop breaks with ret 0.
            if (offset < 0) {
                int begin = 0;
                int end = HanziToPinyin.UNIHANS.length - 1;
                while (begin <= end) {
                    offset = (begin + end) / 2;
                    final char pivot = HanziToPinyin.UNIHANS[offset];
                    final String pivotString = Character.toString(pivot);
                    ret = COLLATOR.compare(token.source, pivotString);

                    if (ret == 0) {
                        break;
                    } else if (ret > 0) {
                        begin = offset + 1;
                    } else {
                        end = offset - 1;
                    }
                }
            }

            // if ret < 0, offset(= offset - 1) will be the index of
            // the first Pinyin Token String
            // else offset will be the index of the first Pinyin
            // Token String which the token is greater than
            if (ret < 0) {
                // Example: if the source sorts between rows 4 and 5, the search ends either on row
                // 5 with ret < 0, which this step turns into 4, or on row 4 with ret > 0, which is
                // kept; either way row 4, the last row not above the source, is used.
                offset--;
            }

            final StringBuilder sb = new StringBuilder();
            // PINYINS rows are zero-padded; characters are copied up to the first zero.
            for (int j = 0; j < HanziToPinyin.PINYINS[offset].length; j++) {
                if (HanziToPinyin.PINYINS[offset][j] != 0) {
                    sb.append(((char) HanziToPinyin.PINYINS[offset][j]));
                } else {
                    break;
                }
            }
            token.target = sb.toString();
            // An empty row means no reading, so the character falls back to OTHER with its own
            // text as target.
            if (TextUtils.isEmpty(token.target)) {
                token.type = TOKEN_TYPE_OTHER;
                token.target = token.source;
            }
        }
        return token;
    }

    /**
     * One candidate reading of the whole name; getSearchDataImprove keeps one per combination of
     * polyphone readings and joins them all at the end.
     */
    public static class DataWrapperImprove {
        /**
         * Length of mData so far, which is where the next word's spelling starts.
         */
        public int mSpellIndex = 0;
        public StringBuilder mData = new StringBuilder();
        public StringBuilder mSpellIndexData = new StringBuilder();
        public StringBuilder mHanziIndexData = new StringBuilder();
        public StringBuilder mDigitalsData = new StringBuilder();

        // digits for the NT9 keypad search
        public StringBuilder mNtNine = new StringBuilder();

        public DataWrapperImprove() {

        }

        /**
         * Copies a variant before it is extended with another reading; in zhuyin mode only mNtNine
         * is ever written, so only it and mSpellIndex are copied.
         */
        public DataWrapperImprove(DataWrapperImprove info) {
            this.mSpellIndex = info.mSpellIndex;
            if (LanguageUtils.needZhuyinFun()) {
                this.mNtNine.append(info.mNtNine);
            } else {
                this.mData.append(info.mData);
                this.mSpellIndexData.append(info.mSpellIndexData);
                this.mHanziIndexData.append(info.mHanziIndexData);
                this.mDigitalsData.append(info.mDigitalsData);
                this.mNtNine.append(info.mNtNine);
            }
        }
    }

    private static boolean isEnglish(char ch) {
        return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9');
    }

    /**
     * Builds the five search strings from get()'s tokens, with one variant per combination of
     * polyphone readings.
     */
    public static ArrayList<String> getSearchDataImprove(final String org) {
        long beginTime = SystemClock.currentThreadTimeMillis();
        final ArrayList<Token> t = get(org);
        ArrayList<DataWrapperImprove> datas = new ArrayList<DataWrapperImprove>();
        // Start with a single empty variant so the first token has something to append to; with
        // empty input it stays empty and every result string is a single space.
        datas.add(new DataWrapperImprove());
        // Counts polyphone characters already expanded; once it reaches
        // PolyphoneUtils.MAX_POLYPHONE, later polyphones use only token.target, which caps the
        // number of variants.
        int mutliTimes = 0;
        // Position of the current token in the truncated input: one per Hanzi, one per OTHER
        // character, and the run length for a Latin token.
        int index = 0;
        for (final Token token : t) {
            int offset = 0;
            if (token.type == Token.PINYIN) {
                // polyphones expand the variants, only for the first 6 of them
                if (mutliTimes < PolyphoneUtils.MAX_POLYPHONE) {
                    // isPolyphone gives the row that holds the character's readings, or a negative
                    // value for a single reading.
                    offset = PinyinHelper.isPolyphone(token.source.charAt(0));
                } else {
                    offset = -1;
                }
                if (offset >= 0) {
                    // Every existing variant is copied once per reading, so a two-reading
                    // character after an earlier three-reading one gives 3 × 2 = 6 variants.
                    int polyphoneCount = PinyinHelper.getPolyPinyinsByIndex(offset).length;
                    ArrayList<DataWrapperImprove> datasReplace = new ArrayList<DataWrapperImprove>();
                    for (DataWrapperImprove data : datas) {
                        for (int i = 0; i < polyphoneCount; i++) {
                            String i_pinyin = PinyinHelper.getPolyPinyinsByIndex(offset)[i]
                                    .toLowerCase();
                            DataWrapperImprove tempData = new DataWrapperImprove(data);

                            if (LanguageUtils.needZhuyinFun()) {
                                String zhuyin = HanziToPinyin.getZhuyinFromPinyin(i_pinyin);

                                String zhuyinDigitals =
                                        ContactsForeignStringUtils.convertZhuyinToDigits(zhuyin);

                                // Zhuyin mode writes only the nine-key string: the character
                                // position followed by the digits of its zhuyin.
                                tempData.mNtNine.append(index);
                                tempData.mNtNine.append(zhuyinDigitals).append("_");

                            } else {
                                String digitals = ContactsProviderExt
                                        .convertStringToDigitals(i_pinyin);

                                tempData.mData.append(i_pinyin);
                                tempData.mDigitalsData.append(digitals);

                                // mSpellIndexData records where this spelling starts in mData, and
                                // mHanziIndexData repeats the character position once per letter;
                                // e.g. "li" then "ming" at positions 0 and 1 give "0_2_" and
                                // "0_0_1_1_1_1_".
                                tempData.mSpellIndexData.append(data.mSpellIndex).append("_");
                                tempData.mSpellIndex += i_pinyin.length();

                                for (int m = 0; m < i_pinyin.length(); m++) {
                                    tempData.mHanziIndexData.append(index).append("_");
                                }

                                // the first digit is shifted by 17 ('0' -> 'A') to mark a word start
                                StringBuilder ntNineBuilder = new StringBuilder(digitals);

                                if (!TextUtils.isEmpty(ntNineBuilder)) {
                                    // The first digit is raised by 17 so a word start can be told
                                    // from a continuation: '0' becomes 'A' and '9' becomes 'J'.
                                    char newChar = (char) (ntNineBuilder.charAt(0) + 17);
                                    ntNineBuilder.replace(0, 1, String.valueOf(newChar));

                                    tempData.mNtNine.append(index).append(ntNineBuilder)
                                            .append("_");
                                }
                            }

                            datasReplace.add(tempData);
                        }
                    }
                    // The expanded list replaces the old one.
                    datas.clear();
                    datas = datasReplace;
                    mutliTimes++;
                } else {
                    // A single-reading character, or one past the polyphone cap, appends its
                    // pinyin from token.target to each variant in place.
                    for (DataWrapperImprove data : datas) {

                        if (LanguageUtils.needZhuyinFun()) {
                            String zhuyin = HanziToPinyin.getZhuyinFromPinyin(
                                    token.target.toLowerCase());

                            String zhuyinDigitals =
                                    ContactsForeignStringUtils.convertZhuyinToDigits(zhuyin);
                            data.mNtNine.append(index).append(zhuyinDigitals)
                                    .append("_");

                        } else {
                            String digitals = ContactsProviderExt
                                    .convertStringToDigitals(token.target);
                            data.mData.append(token.target.toLowerCase());
                            data.mDigitalsData.append(digitals);

                            data.mSpellIndexData.append(data.mSpellIndex).append("_");
                            data.mSpellIndex += token.target.length();

                            for (int i = 0; i < token.target.length(); i++) {
                                data.mHanziIndexData.append(index).append("_");
                            }

                            // the first digit is shifted by 17 ('0' -> 'A') to mark a word start
                            StringBuilder ntNineBuilder = new StringBuilder(digitals);

                            if (!TextUtils.isEmpty(ntNineBuilder)) {
                                char newChar = (char) (ntNineBuilder.charAt(0) + 17);
                                ntNineBuilder.replace(0, 1, String.valueOf(newChar));

                                data.mNtNine.append(index).append(ntNineBuilder).append("_");
                            }
                        }
                    }
                }
                // Each Hanzi takes up one input position.
                index++;
            } else if (token.type == Token.LATIN) {
                // nextIndex ends as index plus the run length whenever the run produced digits,
                // e.g. "Bo" at position 0 moves index to 2.
                int nextIndex = index;
                for (DataWrapperImprove data : datas) {
                    StringBuilder ntNineBuilder = null;
                    if (LanguageUtils.needZhuyinFun()) {
                        String keyNum = ContactsProviderExt.convertStringToDigitals(token.target);
                        ntNineBuilder = new StringBuilder(keyNum);

                    } else if (LanguageUtils.needThaiSearch()) {
                        ntNineBuilder = new StringBuilder(
                                ContactsForeignStringUtils.convertThaiStringToDigitals(token.target));
                    } else if (LanguageUtils.needVietnamSearch()) {
                        ntNineBuilder = new StringBuilder(
                                ContactsForeignStringUtils.convertVietnameseStringToDigitals(token.target));
                    } else if (LanguageUtils.needRussianSearch()) {
                        ntNineBuilder = new StringBuilder(
                                ContactsForeignStringUtils.convertRussianStringToDigitals(token.target));
                    } else if (LanguageUtils.needIndonesianSearch()) {
                        ntNineBuilder = new StringBuilder(
                                ContactsForeignStringUtils.convertIndonesianStringToDigitals(token.target));
                    } else if (LanguageUtils.needUkrainianSearch()) {
                        ntNineBuilder = new StringBuilder(
                                ContactsForeignStringUtils.convertUkrainianStringToDigitals(token.target));
                    } else {
                        String digitals = ContactsProviderExt.convertStringToDigitals(token.target);
                        data.mData.append(token.target.toLowerCase());
                        data.mDigitalsData.append(digitals);

                        data.mSpellIndexData.append(data.mSpellIndex).append("_");
                        data.mSpellIndex += token.target.length();

                        nextIndex = index;
                        // Unlike a Hanzi, each Latin letter gets its own position: "Bo 李" yields
                        // "0_1_3_3_" with mData "boli", the space taking position 2.
                        for (int i = 0; i < token.target.length(); i++) {
                            data.mHanziIndexData.append(nextIndex).append("_");
                            nextIndex++;
                        }

                        ntNineBuilder = new StringBuilder(digitals);
                    }
                    if (!TextUtils.isEmpty(ntNineBuilder)) {
                        // the first digit is shifted by 17 ('0' -> 'A') to mark a word start
                        char newChar = (char) (ntNineBuilder.charAt(0) + 17);
                        ntNineBuilder.replace(0, 1, String.valueOf(newChar));
                        data.mNtNine.append(index).append(ntNineBuilder).append("_");
                        // Advances by the source length, which matches the per-letter count above
                        // because transliteration keeps one character per input character.
                        nextIndex = token.source.length() + index;
                    }
                }
                index = nextIndex;

            } else {
                // OTHER tokens are always one character long, so they advance by one.
                index++;
            }
        }
        ArrayList<String> res = new ArrayList<String>();
        StringBuilder sbPinyin = new StringBuilder();
        StringBuilder sbSpellIndex = new StringBuilder();
        StringBuilder sbHanziIndex = new StringBuilder();
        StringBuilder sbDigitals = new StringBuilder();
        StringBuilder sbNtnine = new StringBuilder();
        // Variants are joined column by column, each followed by a space, in the same variant
        // order for all five strings.
        for (DataWrapperImprove data : datas) {
            sbPinyin.append(data.mData).append(" ");
            sbSpellIndex.append(data.mSpellIndexData).append(" ");
            sbHanziIndex.append(data.mHanziIndexData).append(" ");
            sbDigitals.append(data.mDigitalsData).append(" ");
            sbNtnine.append(data.mNtNine).append(" ");
        }
        res.add(sbPinyin.toString());
        res.add(sbSpellIndex.toString());
        res.add(sbHanziIndex.toString());
        res.add(sbDigitals.toString());
        res.add(sbNtnine.toString());

        if (ContactLogUtil.DEBUG) {
            // Thread CPU time, not wall-clock time, is added to the shared total.
            long endTime = SystemClock.currentThreadTimeMillis();
            sTimeTotal += endTime - beginTime;
            Log.d(TAG, " getSearchData total time: " + sTimeTotal);
            Log.d(TAG, "sTimeTotal: " + sTimeTotal);
        }
        return res;
    }

}
