/*
 * Turns contact data rows and yellow page rows into T9Item records whose mT9Key strings are
 * matched against dial-pad input. buildItem and buildYellowPageItem read each row into a T9Item.
 * build drops items without a display name, and buildT9Key splits the name into tokens, taken
 * either from stored pinyin or from ChinesePinyinConverter. Names with pinyin tokens become
 * candidate spellings, one per combination of polyphone readings and capped at KEY_T9_LOOKUP_NUM,
 * whose keys and display strings are joined with KEY_DELIMITER; other names get one key from the
 * name itself.
 */
package com.android.providers.contacts.t9;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.providers.contacts.ContactsProviderHelper;
import com.android.providers.contacts.T9SearchSupport;

import java.util.ArrayList;

import miui.telephony.PhoneNumberUtils;
import miui.text.ChinesePinyinConverter;
import miui.text.ChinesePinyinConverter.Token;
import miui.yellowpage.YellowPageContract.T9Lookup;

public class T9Builder {
    /**
     * Codes returned by the candidate expansion. NOT_ENOUGH means keep expanding. ENOUGH means
     * expansion stopped and the unbuilt middle slots need filling. ENOUGH_FILLBACK means the cap
     * was hit on a head token before its tail token was built, so the tail slot must be filled
     * too.
     */
    private interface EnoughAndFillBack {
        public static final int NOT_ENOUGH = 0;
        public static final int ENOUGH = 2;
        public static final int ENOUGH_FILLBACK = 3;
    }

    /**
     * Separates alternative keys in mT9Key and the matching spellings in mDisplayString;
     * convertNameToT9Key passes it through unchanged.
     */
    public static final char KEY_DELIMITER = ';';

    // max t9Keys allow to encode.
    private static final int KEY_T9_LOOKUP_NUM = 730;

    // how many words we keep during encode, begin of words,tail of words,and middle words
    private static final int KEY_WORDS_NUM = 3;

    /**
     * With DEFAULT_SCALE, decides when expansion beyond the first KEY_WORDS_NUM positions stops.
     * The remaining budget starts at 1 - 0.6 = 0.4 and shrinks each step, and expansion ends once
     * a step's share drops under 0.02 while at least half of KEY_T9_LOOKUP_NUM candidates exist.
     */
    private static final float DEFAULT_SCALE_THRESHOLD = 0.02f;

    private static final float DEFAULT_SCALE = 0.6f;

    /**
     * Stored pinyin longer than this is cut to its first 149 characters; LIMIT_NAME_LENGTH cuts
     * names sent to the converter to 49 the same way.
     */
    private static final int LIMIT_PINYIN_LENGTH = 150;

    private static final int LIMIT_NAME_LENGTH = 50;

    /**
     * Build t9 item list from yellow page database.
     *
     * @return Item list
     */
    public static ArrayList<T9Item> buildYellowPageItem() {
        // check confing flag
        if (ContactsProviderHelper.getUpdateT9YellowPageOnBooted(T9Utils.sContext)) {
            return new ArrayList<T9Item>(0);
        }

        // check pkg installed or not
        if (!ContactsProviderHelper.isYellowPageInstalled(T9Utils.sContext)) {
            return new ArrayList<T9Item>(0);
        }

        Cursor cursor = null;
        // Items are appended to the list handed out by T9Utils.getReusableItemList.
        ArrayList<T9Item> items = T9Utils.getReusableItemList();
        try {
            cursor = T9Utils.sContext.getContentResolver().query(T9Lookup.CONTENT_URI,
                    T9SearchSupport.YPItemQuery.PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(0);
                    String t9Name = cursor.getString(1);
                    String pinyin = cursor.getString(2);
                    // Columns are read by position as number, name, pinyin, id, tag, rank and
                    // credit image; the id sits at 3 and the tag at 4.
                    String phoneTag = cursor.getString(4);
                    long yid = cursor.getLong(3);
                    long t9Rank = cursor.getLong(5);
                    String creditImg = cursor.getString(6);
                    T9Item t9item = buildOneYellowPageT9Item(yid, phoneNumber, t9Name, phoneTag,
                            pinyin, t9Rank, creditImg);
                    if (t9item != null) {
                        items.add(t9item);
                    }
                }
            }
        } catch (Exception e) {
            // A failure while querying or building ends the scan, and the items gathered before it
            // are still returned.
            T9Utils.loge("failed to query SP database", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Build t9 item from yellow page item
     *
     * @param yid t9Item yid
     * @param phoneNumber t9Item phone number
     * @param t9Name t9Item t9name
     * @param phoneTag t9Item phone tag
     * @param pinyin t9Item pinyin
     * @param t9Rank t9Item t9rank
     * @param creditImg t9Item credit image
     * @return T9Items
     */
    public static T9Item buildOneYellowPageT9Item(long yid, String phoneNumber, String t9Name,
            String phoneTag, String pinyin, long t9Rank, String creditImg) {
        // T9Utils maps the yellow page id and number into contact and data id values; the raw
        // contact id reuses the data id.
        long contactId = T9Utils.convertYellowPageIdToContact(yid);
        long dataId = T9Utils.convertYellowPageNumberToDataId(phoneNumber);
        long rawContactId = dataId;
        T9Item t9item = new T9Item();
        t9item.mDataId = dataId;
        t9item.mContactId = contactId;
        t9item.mRawContactId = rawContactId;

        t9item.mData = phoneNumber;
        // The number serves as its own normalized form, without the network and post-dial split
        // applied to contact rows.
        t9item.mNormalizedData = t9item.mData;
        t9item.mDisplayName = t9Name;
        t9item.mDataTag = phoneTag;
        t9item.mTimesContacted = t9Rank;
        t9item.mCreditImg = creditImg;

        // Returns null when the name is empty or no key can be built even without polyphones.
        ArrayList<Token> pinyinTokens = buildPinyinTokens(t9item.mDisplayName, pinyin);
        return build(t9item, pinyinTokens);
    }

    /**
     * Build the t9 item list
     *
     * @param db The database
     * @param mimeTypeIndex Index of the query in ITEM_QUERY_SQLS
     * @param yid Id bound to the query, unused when mimeTypeIndex is 0
     * @return T9Item list
     */
    public static ArrayList<T9Item> buildItem(SQLiteDatabase db, int mimeTypeIndex, long yid) {
        Cursor cursor = null;
        ArrayList<T9Item> items = T9Utils.getReusableItemList();
        try {
            // Query 0 takes no arguments; any other index binds yid as its single argument.
            if (mimeTypeIndex == 0) {
                cursor = db.rawQuery(T9Utils.ITEM_QUERY_SQLS[mimeTypeIndex], null);
            } else {
                cursor = db.rawQuery(T9Utils.ITEM_QUERY_SQLS[mimeTypeIndex],
                        new String[] {
                            String.valueOf(yid)
                        });
            }
            while (cursor.moveToNext()) {
                T9Item t9item = new T9Item();
                // Columns by position: 0 data id, 1 contact id, 2 raw contact id, 3 data, 4 mime
                // type id, 5 display name, 6 pinyin, 7 photo id, 8 times contacted.
                long mimeTypeId = cursor.getLong(4);
                t9item.mDataId = cursor.getLong(0);
                t9item.mContactId = cursor.getLong(1);
                t9item.mRawContactId = cursor.getLong(2);
                t9item.mData = cursor.getString(3);
                t9item.mNormalizedData = normalizeData(t9item.mData, mimeTypeId);
                t9item.mDisplayName = cursor.getString(5);
                t9item.mPhotoId = cursor.getLong(7);
                t9item.mTimesContacted = cursor.getLong(8);
                t9item.mDataTag = "";

                // Rows with empty data are skipped. A null pinyin column makes buildT9Key run the
                // name through ChinesePinyinConverter instead.
                if (!TextUtils.isEmpty(t9item.mData)) {
                    t9item = build(t9item, cursor.isNull(6) ? null :
                            buildPinyinTokens(t9item.mDisplayName, cursor.getString(6)));
                    if (t9item != null) {
                        items.add(t9item);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException ends the scan but keeps the items already built.
            T9Utils.loge("failed to query database - " + T9Utils.ITEM_QUERY_SQLS[mimeTypeIndex], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    // Build one t9 item
    private static T9Item build(T9Item item, ArrayList<Token> preProcessedPinyinTokens) {
        // Items without a display name get no key, and the callers drop them.
        if (TextUtils.isEmpty(item.mDisplayName)) {
            return null;
        } else {
            return buildT9Key(item, item.mDisplayName, preProcessedPinyinTokens);
        }
    }

    private static ArrayList<Token> buildPinyinTokens(String displayName, String pinyin) {
        // Null tells buildT9Key that no stored pinyin exists, so tokens are derived from the name.
        if (TextUtils.isEmpty(pinyin)) {
            return null;
        }

        if (pinyin.length() > LIMIT_PINYIN_LENGTH) {
            pinyin = pinyin.substring(0, LIMIT_PINYIN_LENGTH - 1);
        }
        pinyin = pinyin.trim();
        // Doubled spaces yield empty pieces, which are discarded after filtering. For example,
        // "zhang  san" gives the tokens "Zhang" and "San".
        String[] pinyinTokens = pinyin.split(" ");
        ArrayList<Token> ret = new ArrayList<Token>();
        for (int i = 0; i < pinyinTokens.length; i++) {
            String pinyinToken = filterNonLetterAndDigit(pinyinTokens[i]);
            if (pinyinToken.length() > 0) {
                Token t = new Token();
                t.polyPhones = null;
                t.source = null;
                t.target = pinyinToken;
                // buildT9Key replaces this type with -1 and refilters the target.
                t.type = 2;
                ret.add(t);
            }
        }
        return ret;
    }

    /**
     * Build t9 key
     *
     * @param name The key origin
     * @param preProcessedPinyinTokens Pinyin token for t9 key
     * @return T9Item with builded mKeyType and mT9Key
     */
    public static T9Item buildT9Key(T9Item t9item, String name, ArrayList<Token>
            preProcessedPinyinTokens) {
        // The first attempt keeps every polyphone reading. If it runs out of memory, a second
        // attempt keeps only each token's first reading, and null is returned if that also fails.
        try {
            return buildT9Key(t9item, name, preProcessedPinyinTokens, true);
        } catch (OutOfMemoryError oom) {
            T9Utils.loge("Unable to build name \"" + name + "\" due to OutOfMemoryError", oom);
        }
        try {
            // Try without polyphones
            return buildT9Key(t9item, name, preProcessedPinyinTokens, false);
        } catch (OutOfMemoryError oom) {
            // Still not enough memory, give up on this item.
            T9Utils.loge("Unable to build name \"" + name + "\" due to OutOfMemoryError when " +
                    "polyphones disabled", oom);
        }
        return null;
    }

    private static T9Item buildT9Key(T9Item t9item, String name, ArrayList<Token>
            preProcessedPinyinTokens, boolean allowPolyphones) {
        ArrayList<Token> rawTokens;
        // Without stored pinyin, the converter tokenizes the name after names over 50 characters
        // are cut to 49. Stored pinyin tokens are all marked -1 so the switch below refilters
        // them.
        if (preProcessedPinyinTokens == null) {
            String truncatedName = name;
            if (truncatedName.length() > LIMIT_NAME_LENGTH) {
                truncatedName = name.substring(0, LIMIT_NAME_LENGTH - 1);
            }
            rawTokens = ChinesePinyinConverter.getInstance().get(truncatedName, false, true);
        } else {
            rawTokens = preProcessedPinyinTokens;
            for (Token t : rawTokens) {
                t.type = -1;
            }
        }

        // clear the polyphone for rawTokens just reserve the first polyphone
        if (!allowPolyphones) {
            for (Token t : rawTokens) {
                if (t.type == 2 && t.polyPhones != null) {
                    t.polyPhones = new String[] {
                        t.polyPhones[0]
                    };
                }
            }
        }

        boolean supportBopomofo = false;

        // 2: name key, 1: pinyin key
        int keyType = 2;

        // When the t9_indexing_key setting equals 1, pinyin readings of type 2 tokens are
        // converted to bopomofo before keys are built.
        if ((Settings.System.getInt(T9Utils.sContext.getContentResolver(),
                "t9_indexing_key",
                MiuiSettings.System.getT9IndexingKeyDefault())) == 1) {
            supportBopomofo = true;
        }

        ArrayList<Token> tokens = new ArrayList<Token>();
        StringBuilder sb = T9Utils.getReusableStringBuilder();
        for (Token t : rawTokens) {
            // Tokens of other types are left out; any token of type 2, -1 or 4 moves the item to
            // the candidate path.
            switch (t.type) {
                // Type 1 keeps the cleaned source text and leaves keyType unchanged.
                case 1:
                    t.target = filterNonLetterAndDigit(t.source);
                    if (t.target.length() != 0) {
                        tokens.add(t);
                    }
                    break;

                // A token without readings gets its target as its only reading, so the expansion
                // can read polyPhones for it.
                case 2:
                    keyType = 1;
                    if (t.polyPhones == null) {
                        t.polyPhones = new String[] {
                            t.target
                        };
                    }
                    if (supportBopomofo) {
                        for (int i = 0; i < t.polyPhones.length; i++) {
                            t.polyPhones[i] = ChinesePinyinConverter.getInstance()
                                    .convertPinyin2Bopomofo(t.polyPhones[i], sb).toString();
                        }
                    }
                    tokens.add(t);
                    break;

                // Stored pinyin is reduced to characters with a T9 mapping and then treated as a
                // type 2 token with one reading; a token left empty is dropped.
                case -1:
                    keyType = 1;
                    t.target = filterNonPinyinAndZhuyin(t.target);
                    t.type = 2;
                    if (t.target.length() != 0) {
                        t.polyPhones = new String[] {
                            t.target
                        };
                        tokens.add(t);
                    }
                    break;

                // Handled like type 2, but never converted to bopomofo.
                case 4:
                    keyType = 1;
                    if (t.polyPhones == null) {
                        t.polyPhones = new String[] {
                            t.target
                        };
                    }
                    tokens.add(t);
                    break;
            }
        }
        t9item.mKeyType = keyType;
        // Each candidate is an array with one slot per token. Expansion starts from one empty
        // array and fills slots from both ends toward the middle, and each token multiplies the
        // array count by its number of readings.
        if (keyType == 1) {
            ArrayList<String[]> candidates = new ArrayList<String[]>();
            candidates.add(new String[tokens.size()]);
            int index = 0;
            float loss = 1.0f - DEFAULT_SCALE;
            float scale = DEFAULT_SCALE;
            int enough;
            int tSize = tokens.size();
            // Each pass handles head slot index and tail slot tSize - index - 1. For 5 tokens the
            // passes are index 0 (slots 0 and 4), index 1 (slots 1 and 3) and index 2 (slot 2
            // alone, passed as lastToken).
            while (index < (tSize + 1) / 2) {
                // The first KEY_WORDS_NUM positions from each end are always expanded.
                if (index < KEY_WORDS_NUM) {
                    enough = buildHeadBackTokens(
                            candidates, tokens, index, tSize - index - 1 == index);
                } else {
                    float thisLoss = loss;
                    // Away from the middle, a step takes 60% of the remaining budget; near the
                    // middle it takes all of it. With 20 tokens the budget goes 0.4, 0.16, 0.064,
                    // 0.0256 over indexes 3 to 5, and at index 6 the share of 0.01536 is under
                    // 0.02.
                    if (tSize - index - 2 > index + 1) {
                        thisLoss = loss * scale;
                    }
                    if (thisLoss < DEFAULT_SCALE_THRESHOLD && candidates.size() >=
                            KEY_T9_LOOKUP_NUM / 2) {
                        enough = EnoughAndFillBack.ENOUGH;
                        // Stepping back makes index the last expanded position, so fillCandidate
                        // starts at the position just skipped.
                        index--;
                    } else {
                        enough = buildHeadBackTokens(
                                candidates, tokens, index, tSize - index - 1 == index);
                    }
                    loss -= thisLoss;
                }
                // When expansion stops early, each unexpanded middle slot gets its token's first
                // reading in every candidate. If the loop runs to its end, every slot was expanded
                // and nothing needs filling.
                if (enough != EnoughAndFillBack.NOT_ENOUGH) {
                    fillCandidate(candidates, tokens, index, enough ==
                            EnoughAndFillBack.ENOUGH_FILLBACK);
                    break;
                }
                index++;
            }

            // only one candidate
            if (candidates.size() == 1) {
                t9item.mDisplayString = joinName(candidates.get(0));
                t9item.mT9Key = convertNameToT9Key(candidates.get(0));
                return t9item;
            }

            // more than one candidate
            StringBuilder nbuilder = T9Utils.getReusableStringBuilder();
            StringBuilder kbuilder = T9Utils.getReusableStringBuilder();
            for (int i = 0; i < candidates.size(); i++) {
                String n = joinName(candidates.get(i));
                String k = convertNameToT9Key(candidates.get(i));
                // A key already present as a substring of the collected keys is skipped together
                // with its display string, so the n-th delimited name matches the n-th delimited
                // key.
                if (kbuilder.indexOf(k) < 0) {
                    if (kbuilder.length() != 0) {
                        kbuilder.append(KEY_DELIMITER);
                        nbuilder.append(KEY_DELIMITER);
                    }
                    kbuilder.append(k);
                    nbuilder.append(n);
                }
            }
            t9item.mDisplayString = nbuilder.toString();
            t9item.mT9Key = kbuilder.toString();
            T9Utils.recyle(nbuilder);
            T9Utils.recyle(kbuilder);
            return t9item;
        }
        // Name keys use the whole name, without the length cut applied before pinyin conversion.
        t9item.mDisplayString = name;
        t9item.mT9Key = convertNameToT9Key(name);
        return t9item;
    }

    private static String convertNameToT9Key(String name) {
        StringBuilder builder = T9Utils.getReusableStringBuilder();
        char p = ' ';
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            char nc;
            if (c == KEY_DELIMITER) {
                // keep delimiters between candidates
                builder.append(KEY_DELIMITER);
                continue;
            }
            nc = T9Utils.formatCharToT9(c);
            // A character without a T9 mapping becomes a space. A mapped character goes through
            // converDigitToInitial when it starts a word (uppercase, first in the string, a letter
            // after a non-letter or a digit after a non-digit) or is itself a valid T9 key. Since
            // candidate readings are capitalized, "ZhangSan" marks both Z and S.
            if (nc == '\0') {
                nc = ' ';
            } else if (Character.isUpperCase(c) || i == 0 ||
                    (Character.isLetter(c) && !Character.isLetter(p))) {
                nc = T9Utils.converDigitToInitial(nc);
            } else if (Character.isDigit(c) && !Character.isDigit(p)) {
                nc = T9Utils.converDigitToInitial(nc);
            } else if (T9Utils.isValidT9Key(c)) {
                nc = T9Utils.converDigitToInitial(nc);
            }
            builder.append(nc);
            p = c;
        }

        String ret = builder.toString();
        T9Utils.recyle(builder);
        return ret;
    }

    /**
     * Each part is converted on its own, so its first character counts as a word start even when
     * the previous part ended in a letter.
     */
    private static String convertNameToT9Key(String[] names) {
        StringBuilder builder = T9Utils.getReusableStringBuilder();
        for (String name : names) {
            builder.append(convertNameToT9Key(name));
        }
        String ret = builder.toString();
        T9Utils.recyle(builder);
        return ret;
    }

    // Join string array into one string
    private static String joinName(String[] names) {
        // Each character of a part yields exactly one key character, so the joined display string
        // lines up with the key built from the same array.
        StringBuilder builder = T9Utils.getReusableStringBuilder();
        for (String name : names) {
            builder.append(name);
        }
        String ret = builder.toString();
        T9Utils.recyle(builder);
        return ret;
    }

    /**
     * The network portion is extracted with mode 3 when the row's mime type id is the SIP one and
     * with 0 otherwise, and the post-dial portion follows it.
     */
    private static String normalizeData(String data, long mimeType) {
        // Normalize phone numbers
        return PhoneNumberUtils.extractNetworkPortion(data,
                T9SearchSupport.getInstance().getSipMimeTypeId() == mimeType ?
                3 : 0) +
                PhoneNumberUtils.extractPostDialPortion(data);
    }

    /**
     * Letters are kept, with the first of each run uppercased. Digits and valid T9 key characters
     * are kept and restart the run, and anything else becomes a space. For example, "ab2cd"
     * becomes "Ab2Cd".
     */
    private static String filterNonLetterAndDigit(String s) {
        StringBuilder sb = T9Utils.getReusableStringBuilder();
        final StringBuilder out = sb;
        boolean first = true;
        out.setLength(0);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isLetter(ch)) {
                if (first) {
                    ch = Character.toUpperCase(ch);
                }
                out.append(ch);
                first = false;
            } else if (Character.isDigit(ch)) {
                out.append(ch);
                first = true;
            } else if (T9Utils.isValidT9Key(ch)) {
                out.append(ch);
                first = true;
            } else {
                out.append(' ');
                first = true;
            }
        }
        String ret = sb.toString();
        T9Utils.recyle(sb);
        return ret;
    }

    /**
     * Keeps only characters for which formatCharToT9 returns a non-zero key.
     */
    private static String filterNonPinyinAndZhuyin(String s) {
        StringBuilder sb = T9Utils.getReusableStringBuilder();
        final StringBuilder out = sb;
        out.setLength(0);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (T9Utils.formatCharToT9(ch) != '\0') {
                out.append(ch);
            }
        }
        String ret = sb.toString();
        T9Utils.recyle(sb);
        return ret;
    }

    /**
     * Appends size - 1 rounds of clones of the current arrays, so 2 candidates with 3 readings
     * become 6. It stops as soon as the list reaches KEY_T9_LOOKUP_NUM and returns ENOUGH, which
     * can leave the last block partly built.
     */
    private static int extendCandidates(ArrayList<String[]> candidates, int size) {
        int origSize = candidates.size();
        for (int i = 1; i < size; i++) {
            for (int j = 0; j < origSize; j++) {
                candidates.add(candidates.get(j).clone());
                if (candidates.size() >= KEY_T9_LOOKUP_NUM) {
                    return EnoughAndFillBack.ENOUGH;
                }
            }
        }
        return EnoughAndFillBack.NOT_ENOUGH;
    }

    private static int buildTokenIntoCandidates(ArrayList<String[]> candidates, Token t,
            int index) {
        int enough = EnoughAndFillBack.NOT_ENOUGH;
        switch (t.type) {
            case 1:
                for (int i = 0; i < candidates.size(); i++) {
                    candidates.get(i)[index] = t.target;
                }
                break;
            // Reading i goes, capitalized, into the block starting at i * origSize. With 2 arrays
            // and the readings "chong" and "zhong", arrays 0-1 get "Chong" and 2-3 get "Zhong".
            // The size check stops at the end of a list that the cap cut short.
            case 2:
            case 4: {
                int origSize = candidates.size();
                enough = extendCandidates(candidates, t.polyPhones.length);
                for (int i = 0; i < t.polyPhones.length; i++) {
                    String target = t.polyPhones[i];
                    if (target.length() > 1) {
                        target = String.valueOf(Character.toUpperCase(
                                target.charAt(0))) + target.substring(1).toLowerCase();
                    } else {
                        target = String.valueOf(Character.toUpperCase(target.charAt(0)));
                    }
                    int j = 0;
                    while (i * origSize + j < candidates.size() && j < origSize) {
                        candidates.get(i * origSize + j)[index] = target;
                        j++;
                    }
                }
                break;
            }
            default:
                break;
        }
        return enough;
    }

    /**
     * For the middle token alone, the cap result is ignored and NOT_ENOUGH is returned. Otherwise
     * the head is built first; if it hits the cap, the tail is skipped and ENOUGH_FILLBACK is
     * returned.
     */
    private static int buildHeadBackTokens(
            ArrayList<String[]> candidates, ArrayList<Token> tokens, int index, boolean lastToken) {

        int enough = EnoughAndFillBack.NOT_ENOUGH;
        int size = tokens.size();
        if (lastToken) {
            buildTokenIntoCandidates(candidates, tokens.get(index), index);
        } else {
            enough = buildTokenIntoCandidates(candidates, tokens.get(index), index);
            if (enough == EnoughAndFillBack.NOT_ENOUGH) {
                enough = buildTokenIntoCandidates(candidates, tokens.get(size - index - 1),
                        size - index - 1);
            } else {
                enough = EnoughAndFillBack.ENOUGH_FILLBACK;
            }
        }
        return enough;
    }

    private static void fillCandidate(
            ArrayList<String[]> candidates, ArrayList<Token> tokens, int index, Boolean fillbackall) {

        // Slots from index + 1 up to the tail slot built in the same pass are filled, or through
        // that slot when fillbackall is set. For 10 tokens stopped at index 3, this fills slots 4
        // to 5, or 4 to 6.
        int end = fillbackall ? tokens.size() - index : tokens.size() - index - 1;
        for (int i = index + 1; i < end; i++) {
            Token t = tokens.get(i);
            switch (t.type) {
                case 1:
                    for (int j = 0; j < candidates.size(); j++) {
                        candidates.get(j)[i] = t.target;
                    }
                    break;
                case 2:
                case 4: {
                    // Every candidate gets the first reading, capitalized the same way as during
                    // expansion.
                    String ret = tokens.get(i).polyPhones[0];
                    if (ret.length() > 1) {
                        ret = String.valueOf(Character.toUpperCase(ret.charAt(0))) +
                                ret.substring(1).toLowerCase();
                    } else {
                        ret = String.valueOf(Character.toUpperCase(ret.charAt(0)));
                    }
                    for (int j = 0; j < candidates.size(); j++) {
                        candidates.get(j)[i] = ret;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
