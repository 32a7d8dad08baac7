/*
 * Turns a contact name into four parallel search strings: lowercase spellings, the start offset of
 * each syllable, the name position of each letter, and a digit form of the spellings. get splits
 * the name into Latin runs, one-character UNKNOWN tokens and one PINYIN token per Chinese
 * character. getToken resolves each character's reading through WordQuery and falls back to the
 * HanziToPinyin tables. getSearchDataImprove then walks the tokens and forks one
 * DataWrapperImprove per reading of each polyphonic character among the first six tokens. Finally
 * it joins all variants of each string with spaces, and getSearchData just delegates to it.
 */
package com.android.providers.oppoExt;

import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.HanziToPinyin;
import com.oppo.guobi.gbime.engine.WordQuery;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class OppoSearchTableHelper {
    private static final String TAG = "OppoSearchTableHelper";

    /**
     * Positions of the four strings in the list getSearchData returns; they must match the order
     * of the ret.add calls at the end of getSearchDataImprove.
     */
    public static final int SEARCH_TABLE_PINYIN_INDEX = 0;
    public static final int SEARCH_TABLE_SPELLINDEX_INDEX = SEARCH_TABLE_PINYIN_INDEX + 1;
    public static final int SEARCH_TABLE_HANZIINDEX_INDEX = SEARCH_TABLE_SPELLINDEX_INDEX + 1;
    public static final int SEARCH_TABLE_DIGITALS_INDEX = SEARCH_TABLE_HANZIINDEX_INDEX + 1;

    /**
     * Collation bounds for the pinyin lookup: getToken treats a character that collates before the
     * first or after the last as UNKNOWN, and an exact match on either fixes the table offset
     * without a search.
     */
    private static final String FIRST_PINYIN_UNIHAN = "阿";
    private static final String LAST_PINYIN_UNIHAN = "\u9fff";
    /**
     * Chinese-locale collator used for both the range check and the binary search over
     * HanziToPinyin.UNIHANS, so that table has to be sorted in this collator's order.
     */
    private static final Collator COLLATOR = Collator.getInstance(java.util.Locale.CHINA);

    public static boolean DEBUG = OppoContactLogUtil.DEBUG;

    /**
     * String-based holder of one spelling variant and its index strings; the copy constructor
     * gives each field its own String instance.
     */
    public static class DataWrapper
    {
        public String data = "";
        public int spellIndex = 0;
        public String spellIndexData = "";
        public String hanziIndexData = "";
        public String digitalsData = "";
        public DataWrapper(){}
        public DataWrapper(DataWrapper wrapper)
        {
            data = new String(wrapper.data);
            spellIndex = wrapper.spellIndex;
            spellIndexData = new String(wrapper.spellIndexData);
            hanziIndexData = new String(wrapper.hanziIndexData);
            digitalsData = new String(wrapper.digitalsData);
        }
    }

    /**
     * Mutable form of one spelling variant: data holds the lowercase spelling, spellIndex tracks
     * the length of data and so the start offset of the next syllable, and the three index
     * builders grow in step with data.
     */
    public static class DataWrapperImprove
    {
        public int spellIndex = 0;
        public StringBuilder data;
        public StringBuilder spellIndexData;
        public StringBuilder hanziIndexData;
        public StringBuilder digitalsData;
        public DataWrapperImprove()
        {
            data = new StringBuilder();
            spellIndexData = new StringBuilder();
            hanziIndexData = new StringBuilder();
            digitalsData = new StringBuilder();
        }
        /**
         * Deep copy: every builder is duplicated, so forking a variant for another reading leaves
         * the source wrapper unchanged.
         */
        public DataWrapperImprove(DataWrapperImprove wrapper)
        {
            data = new StringBuilder(wrapper.data);
            spellIndex = wrapper.spellIndex;
            spellIndexData = new StringBuilder(wrapper.spellIndexData);
            hanziIndexData = new StringBuilder(wrapper.hanziIndexData);
            digitalsData = new StringBuilder(wrapper.digitalsData);
        }
    }

    public static ArrayList<String> getSearchData(String contactname)
    {
        if (DEBUG) Log.d(TAG,"getSearchData: name = " + contactname);
        ArrayList<String> improveDatas = getSearchDataImprove(contactname);
        return improveDatas;
    }

    /**
     * Tokenizes without the shared HanziToPinyin instance: ASCII letters and digits gather into
     * one LATIN token, while a space, any other char below 256 or a non-pinyin character becomes
     * its own UNKNOWN token. Each pinyin character becomes its own PINYIN token, so "Li 明" gives
     * LATIN "Li", UNKNOWN " ", then the token getToken returns for 明. Null or empty input yields
     * an empty list.
     */
    public static ArrayList<HanziToPinyin.Token> get(final String input) {
        final ArrayList<HanziToPinyin.Token> tokens = new ArrayList<HanziToPinyin.Token>();
        if (!TextUtils.isEmpty(input)) {
            final int inputLength = input.length();
            final StringBuilder sb = new StringBuilder();
            // tokenType is the type given to the pending run in sb when it is flushed; spaces and
            // UNKNOWN tokens do not reset it.
            int tokenType = HanziToPinyin.Token.LATIN;

            // Go through the input, create a new token when
            // a. token type changed
            // b. get the Pinyin of current charater.
            // c. current character is a space, a symbol or unknown
            for (int i = 0; i < inputLength; i++) {
                final char character = input.charAt(i);
                // The pending run is flushed first so it keeps its own type before the space goes
                // out as a separate UNKNOWN token.
                if (character == ' ') {
                    if (sb.length() > 0) {
                        addToken(sb, tokens, tokenType);
                    }
                    sb.append(character);
                    addToken(sb, tokens, HanziToPinyin.Token.UNKNOWN);
                } else if (character < 256 && isEnglish(character)) {
                    if (tokenType != HanziToPinyin.Token.LATIN && sb.length() > 0) {
                        addToken(sb, tokens, tokenType);
                    }
                    tokenType = HanziToPinyin.Token.LATIN;
                    sb.append(character);
                } else if (character < 256 && !isEnglish(character)) {
                    if (sb.length() > 0) {
                        addToken(sb, tokens, tokenType);
                    }
                    sb.append(character);
                    addToken(sb, tokens, HanziToPinyin.Token.UNKNOWN);
                } else {
                    // Only characters from 256 up reach getToken from here, because the two
                    // branches above cover everything below.
                    final HanziToPinyin.Token t = getToken(character);
                    if (t.type == HanziToPinyin.Token.PINYIN) {
                        // Hanzi are left out of the tokens in the TW region
                        if (!SystemProperties.get("persist.sys.oppo.region", "CN").equalsIgnoreCase("TW")) {
                            if (sb.length() > 0) {
                                addToken(sb, tokens, tokenType);
                            }
                            tokens.add(t);
                            tokenType = HanziToPinyin.Token.PINYIN;
                        }
                    } else {
                        // A non-pinyin character above 255 is emitted alone as UNKNOWN, after any
                        // pending run of a different type is flushed.
                        if (tokenType != t.type && sb.length() > 0) {
                            addToken(sb, tokens, tokenType);
                        }
                        sb.append(character);
                        addToken(sb, tokens, HanziToPinyin.Token.UNKNOWN);
                    }
                }
            }

            // Flush the trailing run when the name ends in letters or digits.
            if (sb.length() > 0) {
                addToken(sb, tokens, tokenType);
            }
        }
        return tokens;
    }

    private static boolean isEnglish(char character){
        return ((character >= 'a' && character <= 'z') ||
                (character >= 'A' && character <= 'Z') ||
                (character >= '0' && character <= '9'));
    }

    private static void addToken(
            final StringBuilder sb, final ArrayList<HanziToPinyin.Token> tokens, final int tokenType) {
        String str = sb.toString();
        tokens.add(new HanziToPinyin.Token(tokenType, str, str));
        sb.setLength(0);
    }

    /**
     * Prefers WordQuery's whole-pinyin string; when that throws or is empty, the reading comes
     * from HanziToPinyin.PINYINS at the UNIHANS entry that collates at or just before the
     * character. A character outside the collation bounds, or one whose table row is empty, comes
     * back as UNKNOWN with target equal to source.
     */
    private static HanziToPinyin.Token getToken(final char character) {
        final HanziToPinyin.Token token = new HanziToPinyin.Token();
        token.source = Character.toString(character);
        // Stays -1 unless an exact bound match fixes it, which tells the fallback to run the
        // binary search.
        int offset = -1;

        if (character < 256) {
            token.type = HanziToPinyin.Token.LATIN;
            token.target = token.source;
        } else {
            int ret = COLLATOR.compare(token.source, FIRST_PINYIN_UNIHAN);
            if (ret < 0) {
                token.type = HanziToPinyin.Token.UNKNOWN;
                token.target = token.source;
            } else {
                if (ret == 0) {
                    token.type = HanziToPinyin.Token.PINYIN;
                    offset = 0;
                } else {
                    ret = COLLATOR.compare(token.source, LAST_PINYIN_UNIHAN);
                    if (ret > 0) {
                        token.type = HanziToPinyin.Token.UNKNOWN;
                        token.target = token.source;
                        return token;
                    }
                    if (ret == 0) {
                        token.type = HanziToPinyin.Token.PINYIN;
                        offset = HanziToPinyin.UNIHANS.length - 1;
                    }
                }
                token.type = HanziToPinyin.Token.PINYIN;
                try
                {
                    // Any failure of the lookup is caught and treated like an empty result so the
                    // table fallback runs.
                    token.target = WordQuery.queryWordInfo(token.source).getWholePinyinStr();
                } catch(Exception e) {
                    token.target = null;
                }
                if (null == token.target || token.target.length() == 0)
                {
                    if (offset < 0) {
                        int begin = 0;
                        int end = HanziToPinyin.UNIHANS.length - 1;
                        // Binary search over UNIHANS by collation; it stops early on an exact
                        // match, otherwise it ends with ret holding the last comparison.
                        while (begin <= end) {
                            offset = (begin + end) / 2;
                            final char unihan = HanziToPinyin.UNIHANS[offset];
                            ret = COLLATOR.compare(token.source, Character.toString(unihan));
                            if (ret == 0) {
                                break;
                            }
                            if (ret > 0) {
                                begin = offset + 1;
                            } else {
                                end = offset - 1;
                            }
                        }

                    }
                    // If the last probe collated after the character, step back so offset names
                    // the nearest entry before it. For example, a character between entries 4 and
                    // 5 whose last probe was 5 ends at offset 4.
                    if (ret < 0) {
                          offset --;
                    }
                    StringBuilder pinyin_sb = new StringBuilder();
                    // PINYINS rows are zero-padded: characters are copied up to the first zero, so
                    // an all-zero row gives an empty reading.
                    for (int i = 0; i < HanziToPinyin.PINYINS[offset].length; i++) {
                        if (HanziToPinyin.PINYINS[offset][i] != 0) {
                            pinyin_sb.append((char) HanziToPinyin.PINYINS[offset][i]);
                        } else {
                            break;
                        }
                    }
                    token.target = pinyin_sb.toString();

                    if (TextUtils.isEmpty(token.target)) {
                        token.type = HanziToPinyin.Token.UNKNOWN;
                        token.target = token.source;
                    }
                }
            }
        }
        return token;
    }

    /**
     * Running total of thread time spent in getSearchDataImprove across calls; it is only updated
     * and logged when DEBUG is on.
     */
    static long timeTotal = 0;
    /**
     * Worked example for "Li 明", with 明 not polyphonic and read as ming: data "liming",
     * spellIndexData "0_2_", hanziIndexData "0_1_3_3_3_3_" (the space takes position 2 but adds no
     * letters). Each string ends with a trailing space, and the list always holds exactly four
     * strings in SEARCH_TABLE_* order.
     */
    public static ArrayList<String> getSearchDataImprove(String name){
        if (DEBUG) Log.d(TAG,"getSearchData: name = " + name);
        long timeStart = SystemClock.currentThreadTimeMillis();
        ArrayList<HanziToPinyin.Token> tokens = get(name);
        //convert tokens to DataWrapperImprove
        ArrayList<DataWrapperImprove> datas = new ArrayList<DataWrapperImprove>();
        // Start from one empty variant so the first token has something to extend; variants
        // multiply only at polyphones.
        datas.add(new DataWrapperImprove());
        // Position in the tokenized name of the current token: pinyin and UNKNOWN tokens take one
        // position each, a Latin token one per character.
        int hanziIndex = 0;
        // Counts every token, Latin and UNKNOWN included, so only polyphones among the first six
        // tokens are expanded.
        int counter=0;
        for (HanziToPinyin.Token token : tokens){
            if(token.type == HanziToPinyin.Token.PINYIN){
                 int offset = -1;
                // only the first six tokens are expanded for polyphones
                if (counter < 6) {
                offset = OppoContactPolyphoneLookupSupport.IsPolyphone(token.source.charAt(0));
                }
                // Each existing variant is forked once per reading, so counts multiply: two
                // polyphones with two readings each yield four variants.
                if(offset >= 0)
                {
                        int count = OppoContactPolyphoneLookupSupport.POLYPHONEPINYINS[offset].length;
                        //tempdatas store the result temp
                        ArrayList<DataWrapperImprove> tempdatas = new ArrayList<DataWrapperImprove>();

                        for(DataWrapperImprove wrapper : datas)
                        {
                            for(int i = 0;i < count; ++i)
                            {
                                String newdata = OppoContactPolyphoneLookupSupport.POLYPHONEPINYINS[offset][i].toLowerCase();
                                DataWrapperImprove tempWrapper = new DataWrapperImprove(wrapper);
                                tempWrapper.data.append(newdata);
                                //add digitals data
                                tempWrapper.digitalsData.append(OppoContactsProviderExt.convertStringToDigitals(newdata));
                                //add spell index
                                tempWrapper.spellIndexData.append(wrapper.spellIndex).append("_");
                                // The start offset recorded just above comes from the parent
                                // wrapper before the reading is added; spellIndex then advances by
                                // the reading's length.
                                tempWrapper.spellIndex += newdata.length();
                                // One position per letter, so every letter of data maps back to
                                // the character it came from.
                                for(int j = 0;j<newdata.length();++j)
                                    tempWrapper.hanziIndexData.append(hanziIndex).append("_");
                                tempdatas.add(tempWrapper);
                            }
                        }
                        datas.clear();
                        // The forked list replaces the old one entirely.
                        datas = tempdatas;
                }else
                {
                    for(DataWrapperImprove wrapper:datas){
                        // Non-polyphones, and polyphones past the sixth token, take the token's
                        // single reading and extend every variant in place.
                        wrapper.data.append(token.target.toLowerCase());
                        wrapper.digitalsData.append(OppoContactsProviderExt.convertStringToDigitals(token.target));
                        wrapper.spellIndexData.append(wrapper.spellIndex).append("_");
                        wrapper.spellIndex += token.target.length();
                        for(int i = 0; i<token.target.length(); ++i)
                            wrapper.hanziIndexData.append(hanziIndex).append("_");
                    }
                }
                hanziIndex += 1;
            }else if(token.type == HanziToPinyin.Token.LATIN)
            {
                // Each letter gets its own position; tempHanziindex restarts per variant so all
                // variants share the same positions, and the advanced value is carried forward
                // after the loop.
                int tempHanziindex = hanziIndex ;
                for(DataWrapperImprove wrapper:datas){
                    tempHanziindex = hanziIndex;
                    wrapper.data.append(token.target.toLowerCase());
                    wrapper.digitalsData.append(OppoContactsProviderExt.convertStringToDigitals(token.target));
                    //add spell index
                    wrapper.spellIndexData.append(wrapper.spellIndex).append("_");
                    wrapper.spellIndex += token.target.length();
                    for(int i =0; i<token.target.length(); ++i)
                        wrapper.hanziIndexData.append(tempHanziindex++).append("_");
                }
                hanziIndex = tempHanziindex;
            }else
            {
                // UNKNOWN tokens add nothing to the strings but still use one position, keeping
                // later positions aligned with the name.
                hanziIndex++;
            }
            counter++;
        }

        // Each variant is followed by a space, so n readings give n space-separated entries in
        // every string.
        ArrayList<String> ret = new ArrayList<String>();
        StringBuilder data = new StringBuilder();
        StringBuilder spellIndexData = new StringBuilder();
        StringBuilder hanziIndexData = new StringBuilder();
        StringBuilder digitalsData = new StringBuilder();
        for(DataWrapperImprove wrapper: datas)
        {
            data.append(wrapper.data).append(" ");
            spellIndexData.append(wrapper.spellIndexData).append(" ");
            hanziIndexData.append(wrapper.hanziIndexData).append(" ");
            digitalsData.append(wrapper.digitalsData).append(" ");
        }

        //add  to ret
        ret.add(data.toString());
        ret.add(spellIndexData.toString());
        ret.add(hanziIndexData.toString());
        ret.add(digitalsData.toString());
        if(DEBUG){
            timeTotal += SystemClock.currentThreadTimeMillis() - timeStart;
            Log.d(TAG, " getSearchData total time: " + timeTotal);
            Log.d(TAG, "timeTotal: " + timeTotal);
        }
        return ret;
    }
}
