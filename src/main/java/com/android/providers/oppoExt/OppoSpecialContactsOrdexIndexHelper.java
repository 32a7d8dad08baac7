/*
 * Writes the search index rows for one special contact. insertSpecialContact fills a shared
 * IndexBuilder with name lookup keys from ChineseContactUtils and stores the built name in
 * special_number_order_index. It then stores the four strings from OppoSearchTableHelper in
 * special_pinyin_search under the same id. The builder, both ContentValues and the
 * ChineseContactUtils instance are static, so each call overwrites the state left by the previous
 * one. getInitialKey reads the mkeyInitial that getNameLookupKeys leaves behind, so
 * getNameLookupKeys has to run first for the same name.
 */
package com.android.providers.oppoExt;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.contacts.HanziToPinyin;
import com.android.providers.contacts.SearchIndexManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class OppoSpecialContactsOrdexIndexHelper {
    /**
     * Reset at the start of each insertSpecialContact; it carries both the lookup keys and the
     * pinyin fields for one contact at a time.
     */
    protected static SearchIndexManager.IndexBuilder mIndexBuilder = new SearchIndexManager.IndexBuilder();
    /**
     * Single instance whose mkeyInitial carries a value from getNameLookupKeys to getInitialKey.
     */
    private static ChineseContactUtils contactUtils = new ChineseContactUtils();
    protected static ContentValues mValues = new ContentValues();
    protected static ContentValues mPinyinValues = new ContentValues();

    /**
     * Order matters: the name row is written from the builder before the pinyin fields are set on
     * it. Both rows use id as their key, and type 1000 is stored with every row written here.
     */
    public static void insertSpecialContact(SQLiteDatabase db, long id, String name) {
        mIndexBuilder.reset();
        appendNameShorthandLookup(mIndexBuilder, name);
        saveOrderInternal(db, mIndexBuilder.getName(), 1000, id);
        ArrayList<String> datas = OppoSearchTableHelper.getSearchData(name);
        if (datas != null && datas.size() > 0) {
            // The four strings are read by the SEARCH_TABLE_* positions, which follow the order in
            // which getSearchDataImprove adds them.
            mIndexBuilder.setPinyin(datas.get(OppoSearchTableHelper.SEARCH_TABLE_PINYIN_INDEX));
            mIndexBuilder.setSpellIndex(datas.get(OppoSearchTableHelper.SEARCH_TABLE_SPELLINDEX_INDEX));
            mIndexBuilder.setHanziIndex(datas.get(OppoSearchTableHelper.SEARCH_TABLE_HANZIINDEX_INDEX));
            mIndexBuilder.setDigitals(datas.get(OppoSearchTableHelper.SEARCH_TABLE_DIGITALS_INDEX));
            savePinyin(db, id, mIndexBuilder);
        }
    }

    /**
     * 插入特殊名单字母首字母索引.
     */
    private static void savePinyin(SQLiteDatabase db, long contactId, SearchIndexManager.IndexBuilder builder) {
        // Cleared first because the same ContentValues is reused for every insert.
        mPinyinValues.clear();
        mPinyinValues.put("_id", contactId);
        mPinyinValues.put("pinyin", builder.getPinyin());
        mPinyinValues.put("spell_index", builder.getSpellIndex());
        mPinyinValues.put("hanzi_index", builder.getHanziIndex());
        mPinyinValues.put("digitals", builder.getDigitals());

        db.insert("special_pinyin_search", null, mPinyinValues);
    }

    /**
     * 插入数据到辅助表
     */
    private static void saveOrderInternal(SQLiteDatabase db, String buildString, int type,long contactId) {
        mValues.clear();
        mValues.put("special_id", contactId);
        mValues.put("name", buildString);
        mValues.put("type", type);
        db.insert("special_number_order_index", null, mValues);
    }

    /**
     * 插入名字各种查询的mapping值
     */
    public static void appendNameShorthandLookup(SearchIndexManager.IndexBuilder builder, String fullname) {
        Iterator<String> allNames = null;
        // Must run before getInitialKey, since it sets the mkeyInitial value that the initials
        // keys start from.
        allNames = contactUtils.getNameLookupKeys(fullname);
        if (allNames != null) {
            while (allNames.hasNext()) {
                builder.appendName(allNames.next());
            }
            Iterator<String> initials = contactUtils.getInitialKey(fullname);
            if (initials != null) {
                while (initials.hasNext()) {
                    builder.appendFirstSpell(initials.next());
                }
            }
            Iterator<String> firstHanziPinyin = contactUtils.getFirstHanziPinyin(fullname);
            if (firstHanziPinyin != null) {
                while (firstHanziPinyin.hasNext()) {
                    builder.appendFirstHanziPinyin(firstHanziPinyin.next());
                }
            }
            Iterator<String> firstLetterInitial = contactUtils.getFirstInitialKey(fullname);
            if (firstLetterInitial != null) {
                while (firstLetterInitial.hasNext()) {
                    builder.appendFirstInitial(firstLetterInitial.next());
                }
            }
        }

    }

    static class ChineseContactUtils {
        String mkeyInitial = null;
        String mkeyFirstPinyin = null;

        /**
         * Each pinyin token contributes its reading followed by its source, and other tokens
         * contribute their source, all space-separated; tokens with readings LI and MING for 李明
         * give "LI 李 MING 明". A null or empty token list returns the name unchanged.
         */
        public String getSortKey(String givenName) {
            final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(givenName);

            if (tokens != null && tokens.size() > 0) {
                final StringBuilder sb = new StringBuilder();
                for (HanziToPinyin.Token token : tokens) {
                    if (HanziToPinyin.Token.PINYIN == token.type) {
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        sb.append(token.target);
                        sb.append(' ');
                        sb.append(token.source);
                    } else {
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        sb.append(token.source);
                    }
                }
                return sb.toString();
            } else {
                return givenName;
            }
        }

        /**
         * Walks the tokens from last to first, prepending each, so after every step the builders
         * hold the suffix of the name that starts at that token. Each suffix is added in original,
         * pinyin, initials and digit-of-initials form. For readings ZHANG and SAN of 张三 this adds
         * 三, SAN, S, 张三, ZHANGSAN, ZS and the digit forms of S and ZS, then the stroke and
         * polyphone keys.
         */
        public Iterator<String> getNameLookupKeys(String givenName) {
            final HashSet<String> keys = new HashSet<String>();
            final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(givenName);
            final int tokenCount = tokens.size();
            // Reset so that a name with no tokens leaves mkeyInitial null, which getInitialKey
            // then skips.
            mkeyInitial = null;
            final StringBuilder keyPinyin = new StringBuilder();
            final StringBuilder keyInitial = new StringBuilder();
            final StringBuilder keyOrignal = new StringBuilder();

            // build the keys from the last token backwards, so every suffix of the name is added
            for (int i = tokenCount - 1; i >= 0; i--) {
                final HanziToPinyin.Token token = tokens.get(i);
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    keyPinyin.insert(0, token.target);
                    keyInitial.insert(0, token.target.charAt(0));
                } else if (HanziToPinyin.Token.LATIN == token.type) {
                    // Latin tokens are separated from what follows by a space in the pinyin and
                    // original keys, while pinyin tokens are joined without one.
                    if (keyPinyin.length() > 0) {
                        keyPinyin.insert(0, ' ');
                    }
                    if (keyOrignal.length() > 0) {
                        keyOrignal.insert(0, ' ');
                    }
                    keyPinyin.insert(0, token.source);
                    keyInitial.insert(0, token.source.charAt(0));
                }
                // Every token, UNKNOWN included, extends the original-text key, but only PINYIN
                // and LATIN tokens extend the pinyin and initials keys.
                keyOrignal.insert(0, token.source);
                keys.add(keyOrignal.toString());
                keys.add(keyPinyin.toString());
                keys.add(keyInitial.toString());
                // Both fields are overwritten on every pass, so after the loop mkeyFirstPinyin
                // holds the digit form of the first token's target and mkeyInitial that of the
                // whole name's initials.
                mkeyFirstPinyin = OppoContactsProviderExt.convertStringToDigitals(token.target);
                mkeyInitial = OppoContactsProviderExt.convertStringToDigitals(keyInitial.toString());
                keys.add(mkeyInitial);
            }

            addOppoNameStrokesLookupKeys(keys, givenName);

            addOppoLookupKeysSupportPolyphones(tokens, keys);
            return keys.iterator();
        }

        /** 插入名字字母索引的mapping值 */
        public Iterator<String> getInitialKey(String givenName) {
            // Starts from mkeyInitial of the last getNameLookupKeys call, adds the polyphone
            // initials keys, then every suffix of each key, so "abc" gives "abc", "bc" and "c".
            final HashSet<String> keysTemp = new HashSet<String>();
            keysTemp.add(mkeyInitial);
            final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(givenName);
            addOppoLookupKeysSupportPolyphonesInitials(tokens, keysTemp);
            final HashSet<String> keys = new HashSet<String>();
            Iterator<String> interator = keysTemp.iterator();
            while (interator.hasNext()) {
                String key = interator.next();
                if (key != null) {
                    for (int i = 0; i < key.length(); i++) {
                        String keyTemp = key.substring(i, key.length());
                        keys.add(keyTemp);
                    }
                }
            }
            return keys.iterator();
        }

        /** 插入名字留字首字母索引的mapping值 */
        public Iterator<String> getFirstInitialKey(String givenName) {
            final HashSet<String> keys = new HashSet<String>();
            final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(givenName);
            // Unlike getInitialKey, the polyphone initials keys are returned as they are, without
            // suffixes or mkeyInitial.
            addOppoLookupKeysSupportPolyphonesInitials(tokens, keys);
            return keys.iterator();
        }

        /** 插入名字首个汉字拼音索引的mapping值 */
        public Iterator<String> getFirstHanziPinyin(String givenName) {
            final HashSet<String> keys = new HashSet<String>();
            final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(givenName);
            addLookupKeysFirstHanziSupportPolyphone(tokens, keys);
            return keys.iterator();
        }

        /** oppo name stroke get name Strokes keys **/
        private void addOppoNameStrokesLookupKeys(HashSet<String> keys, String givenName) {
            keys.add(OppoContactsProviderExt.getCnNameFirstStrokes(givenName));
        }

        private void addOppoLookupKeysSupportPolyphones(ArrayList<HanziToPinyin.Token> tokens, HashSet<String> keys) {
            OppoContactPolyphoneLookupSupport.addLookupKeysSupportPolyphone(tokens, keys, true);
        }

        private void addOppoLookupKeysSupportPolyphonesInitials(ArrayList<HanziToPinyin.Token> tokens, HashSet<String> keys) {
            OppoContactPolyphoneLookupSupport.addLookupKeysSupportPolyphoneInitials(tokens, keys);
        }

        private void addLookupKeysFirstHanziSupportPolyphone(ArrayList<HanziToPinyin.Token> tokens, HashSet<String> keys) {
            OppoContactPolyphoneLookupSupport.addLookupKeysFirstHanziSupportPolyphone(tokens, keys);
        }

    }

}
