/*
 * Builds an in-memory search index over the special_contacts table so dialpad digit input can find
 * those entries by name spelling or by number. getQueryCursor reads each special contact joined
 * with its pinyin data, and fillData splits each row into one SpecialSearchCache per reading.
 * fillData adds every entry to specialSearchList and indexes it in quickSearchCache under each
 * word-initial digit. doQuery uses the first typed character to pick candidates, matches them with
 * the inherited matchText, and adds number-substring matches, all into the shared resultList.
 * buildExtraBundle then copies resultList onto a cursor as parallel arrays and empties it, so it
 * must follow doQuery.
 */
package com.android.providers.oppoExt;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import com.galdavik.ext.ContactLogUtil;

/**
 * Reuses the parent's resultList, quickSearchCache and matchText machinery, and adds display name
 * and number to every entry and result.
 */
public class OppoSpecialSearchCache extends OppoDialpadFastSearchCache{

    private final static String TAG = "OppoDialpadFastSearchCache";

    public static boolean DEBUG = ContactLogUtil.DEBUG;
    protected static final String NUMBER = "number";

    /**
     * Process-wide singleton, created and loaded on first request.
     */
    private static OppoSpecialSearchCache sSpecialFastSearchCache;


    public static final String SPECIAL_ID = "special_contact_id";
    public static final String SPECIAL_HIGH_LIGHTS = "special_high_lights";
    public static final String SPECIAL_PINYINS = "special_pinyins";
    public static final String SPECIAL_NAMES = "special_names";
    public static final String SPECIAL_NUMBERS = "special_numbers";

    protected OppoSpecialSearchCache(Context context) {
        super(context);
    }

    /**
     * Synchronized so concurrent first callers cannot create or load two caches; later calls
     * return the same instance whatever Context they pass.
     */
    public static synchronized OppoSpecialSearchCache getSpecialFastSearchCache(Context context) {
        if (sSpecialFastSearchCache == null) {
            sSpecialFastSearchCache = new OppoSpecialSearchCache(context);
            sSpecialFastSearchCache.ensureLoaded();
        }
        return sSpecialFastSearchCache;
    }

    @Override
    public Cursor getQueryCursor(Context context) {
        // Thread CPU time, used only for the debug timing log below.
        long begin = SystemClock.currentThreadTimeMillis();
        ContactsDatabaseHelper helper = ContactsDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        
        // Special contacts get negative ids so they never clash with real contacts
        final String SELECTION = "(SELECT (0 - special_contacts._id) as contact_id, cn_name as display_name, "
            + " (0 -special_contacts._id) as raw_contact_id, special_contacts.number as number,"
            + "special_pinyin_search.pinyin as pinyin, special_pinyin_search.spell_index as spell_index, "
            + "special_pinyin_search.hanzi_index as hanzi_index, special_pinyin_search.digitals as digitals "
            + " from special_contacts left join special_pinyin_search on "
            + "(special_contacts._id = special_pinyin_search._id))";

        // The subquery is passed as the table, so the projection names the aliases it defines;
        // fillData looks these columns up by the same names.
        Cursor cursor = db.query(SELECTION, 
            new String[] {
                "display_name",
                "contact_id",
                "pinyin",
                "spell_index",
                "hanzi_index",
                "digitals",
                "raw_contact_id", NUMBER}, null, null, null, null, null);
        if (DEBUG) {
            Log.d(TAG, "getSpecialQueryCursorTime: " + (SystemClock.currentThreadTimeMillis() - begin));
        }
        return cursor;
    }

   @Override
   public void buildExtraBundle(Cursor cursor) {
        // With a null cursor nothing is attached and resultList keeps the results of the last
        // doQuery.
        if (cursor != null) {
            // The five arrays are parallel: slot i in each describes the same contact, in the
            // map's key iteration order.
            Iterator<Long> iterator = resultList.keySet().iterator();
            int len = resultList.size();
            long[] ids = new long[len];
            String[] highlights = new String[len];
            String[] pinyins = new String[len];
            String[] names = new String[len];
            String[] numbers = new String[len];
            int i = 0;
            while(iterator.hasNext()){
                // The cast holds because doQuery only stores SpecialSearchResult objects in
                // resultList.
                SpecialSearchResult result = (SpecialSearchResult) resultList.get(iterator.next());
                ids[i] = result.contact_id;
                highlights[i] = result.searchPath;
                pinyins[i] = result.pinyin;
                names[i] = result.displayName;
                numbers[i] = result.number;
                i++;
            }
            Bundle bundle = new Bundle();
            bundle.putLongArray(SPECIAL_ID, ids);
            bundle.putStringArray(SPECIAL_HIGH_LIGHTS, highlights);
            bundle.putStringArray(SPECIAL_PINYINS, pinyins);
            bundle.putStringArray(SPECIAL_NAMES, names);
            bundle.putStringArray(SPECIAL_NUMBERS, numbers);
            ((AbstractCursor) cursor).setExtras(bundle);
            // Clearing means each doQuery result set is handed out once; a second call before the
            // next doQuery yields empty arrays.
            resultList.clear();
        }
    }

    /**
     * Every reading entry built by fillData, in row order; doQuery scans it for number-substring
     * matches.
     */
    LinkedList<SpecialSearchCache> specialSearchList = new LinkedList<SpecialSearchCache>();

    @Override
    public String doQuery(String queryText) {
        // Never reassigned, so every return path gives this same empty value.
        String lastInputString = "";
        if (DEBUG) {
            Log.d(TAG, " input is " + queryText);
        }
        long queryTextTime = SystemClock.currentThreadTimeMillis();
        ensureLoaded();
        // Results from an earlier query are dropped before matching starts.
        resultList.clear();
        // The first typed character selects candidates, so queryText must not be empty.
        Character first = queryText.charAt(0);
        HashSet<SearchCache> queryList = quickSearchCache.get(first.toString());

        if (queryList == null || queryList.size() == 0) {
            // No pinyin candidates: fall back to matching by number
            for(SpecialSearchCache cache : specialSearchList){
                // One result per contact: a contact with several readings or already found by name
                // is skipped.
                if(resultList.get(cache.contact_id) == null 
                    && cache.number.contains(queryText)){
                    SpecialSearchResult result = new SpecialSearchResult();
                    result.contact_id = cache.contact_id;
                    result.displayName = cache.displayName;
                    result.number = cache.number;
                    result.pinyin = cache.realPinyin;
                    resultList.put(cache.contact_id, result);
                }
            }
            // Number-only matches carry no searchPath or cursorPosition.
            return lastInputString;
        }

    if (DEBUG)
        Log.d(TAG, "query list size = " + queryList.size() + lastInputString);

    Iterator<SearchCache> iterator = queryList.iterator();
        int realComparedCount = 0;
        int resultCount = 0;
        int resultBuildTime = 0;
        int matchTextTime = 0;

        // A single input character matches every entry indexed under it, using its first position
        if (queryText.length() == 1) {
            while (iterator.hasNext()) {
                SpecialSearchCache cache = (SpecialSearchCache) iterator.next();
                SpecialSearchResult result = new SpecialSearchResult();
                result.contact_id = cache.contact_id;
                result.cursorPosition = cache.cursorPosition;
                result.pinyin = cache.realPinyin;
                result.searchPath = String.valueOf(cache.pinyinMap.get(first).get(0));
                result.displayName = cache.displayName;
                result.number = cache.number;
                resultList.put(cache.contact_id, result);
            }
            if (DEBUG) {
                Log.d(TAG, " doqueryTextTime: " + (SystemClock.currentThreadTimeMillis() - queryTextTime));
            }
            // Runs after the name matches, so numbers containing the digit only add contacts not
            // already listed.
            for(SpecialSearchCache cache : specialSearchList){
                if(resultList.get(cache.contact_id) == null 
                    && cache.number.contains(queryText)){
                    SpecialSearchResult result = new SpecialSearchResult();
                    result.contact_id = cache.contact_id;
                    result.displayName = cache.displayName;
                    result.number = cache.number;
                    result.pinyin = cache.realPinyin;
                    resultList.put(cache.contact_id, result);
                }
            }
        } else {
            while (iterator.hasNext()) {
                SpecialSearchCache cache = (SpecialSearchCache) iterator.next();
            // Skip contacts that already matched through another entry
            if(resultList.containsKey(cache.contact_id)) continue;
            realComparedCount++;

            // Each slot listed for the first character is a possible place for the match to begin;
            // the slots are tried in order.
            for (int pinyin : cache.pinyinMap.get(first)) {
                boolean findResult = false;
                long queryTimeStart = SystemClock.currentThreadTimeMillis();
                // Reset before every matchText call so each attempt starts with a fresh count.
                highCount = 0;
                String matchResult = matchText(queryText, pinyin, cache);
                matchTextTime += (SystemClock.currentThreadTimeMillis() - queryTimeStart);
                // A non-null return is the highlight path for this match and becomes searchPath.
                if (matchResult != null) {
                    resultCount++;
                    queryTimeStart = SystemClock.currentThreadTimeMillis();
                    SpecialSearchResult result = new SpecialSearchResult();
                    result.contact_id = cache.contact_id;
                    result.cursorPosition = cache.cursorPosition;
                    result.searchPath = matchResult;
                    result.pinyin = cache.realPinyin;
                    result.displayName = cache.displayName;
                    result.number = cache.number;
                    resultList.put(cache.contact_id, result);
                    findResult = true;
                    resultBuildTime += (SystemClock.currentThreadTimeMillis() - queryTimeStart);
                }
                // The first slot that matches is enough; other slots of this entry are not tried.
                if (findResult) {
                    break;
                }
            }
        }
        // Also match by number for contacts not found by pinyin
        for(SpecialSearchCache cache : specialSearchList){
            if(resultList.get(cache.contact_id) == null 
                && cache.number.contains(queryText)){
                SpecialSearchResult result = new SpecialSearchResult();
                result.contact_id = cache.contact_id;
                result.displayName = cache.displayName;
                result.number = cache.number;
                result.pinyin = cache.realPinyin;
                resultList.put(cache.contact_id, result);
            }
        }
        if (DEBUG) {
            Log.d(TAG, lastInputString);
            Log.d(TAG, "realComparedCount: " + realComparedCount);
            Log.d(TAG, " resultCount: " + resultCount + " resultBuildTime: " + resultBuildTime
                        + " matchTextTime: " + matchTextTime);
            Log.d(TAG, " doqueryTextTime: " + (SystemClock.currentThreadTimeMillis() - queryTextTime));
        }
    }
    return lastInputString;
}

    @Override
    public void fillData(Cursor cursor)
    {
        long pinyinTime = 0;
        long firstTime = 0;
        long realTime = 0;
        long hanziTime = 0;

        // Rewinds so the moveToNext loop starts at the first row even if the cursor was already
        // moved.
        cursor.moveToPosition(-1);
        // The index is built in a local map and merged in one step under the lock, so other
        // threads never see it half built.
        HashMap<String, HashSet<SearchCache>> tempSearchCache = new HashMap<String, HashSet<SearchCache>>();
        final int PINYIN_COLUMN_INDEX = cursor.getColumnIndex("digitals"); //固定义义为数字索引
        final int FIRST_SPELL_INDEX = cursor.getColumnIndex("spell_index");//单个首字母索引
        final int HANZI_INDEX = cursor.getColumnIndex("hanzi_index");//全名汉字所在位置，方便断拼
        final int RAW_CONTACT_ID_INDEX = cursor.getColumnIndex("raw_contact_id");//数据库RawContact的ID
        final int ID_INDEX = cursor.getColumnIndex("contact_id");//联系人ID
        final int REAL_PINYIN_INDEX = cursor.getColumnIndex("pinyin");//全拼
        final int NUMBER_INDEX = cursor.getColumnIndex(NUMBER);
        final int DISPLAY_NAME_INDEX = cursor.getColumnIndex("display_name");
        
        String pinyin = null;
        String pinyinFirst = null;
        String wordStart = null;
        String realPinyin = null;
        long rawContactId = 0;
        long contactId = 0;

        String[] realPinyinArray = null;
        String[] pinyinArray = null;
        String[] firstPinyinArray = null;
        String[] wordStartArray = null;
        String[] tempFirst = null;

        // Each row is one special contact; each column may hold several readings joined by
        // SEPARATOR_PATTERN.
        while (cursor.moveToNext()) {
            pinyin = cursor.getString(PINYIN_COLUMN_INDEX);
            pinyinFirst = cursor.getString(FIRST_SPELL_INDEX);
            wordStart = cursor.getString(HANZI_INDEX);
            realPinyin = cursor.getString(REAL_PINYIN_INDEX);
            contactId = cursor.getLong(ID_INDEX);
            rawContactId = cursor.getLong(RAW_CONTACT_ID_INDEX);
            String number = cursor.getString(NUMBER_INDEX);
            String display_name = cursor.getString(DISPLAY_NAME_INDEX);



            long qtimeStart = SystemClock.currentThreadTimeMillis();

            // The four columns are split the same way, and index k below must address the same
            // reading in each array.
            pinyinArray = SEPARATOR_PATTERN.split(pinyin);
            pinyinTime += (SystemClock.currentThreadTimeMillis() - qtimeStart);

            qtimeStart = SystemClock.currentThreadTimeMillis();
            firstPinyinArray = SEPARATOR_PATTERN.split(pinyinFirst);
            firstTime += (SystemClock.currentThreadTimeMillis() - qtimeStart);

            qtimeStart = SystemClock.currentThreadTimeMillis();
            wordStartArray = SEPARATOR_PATTERN.split(wordStart);
            hanziTime += (SystemClock.currentThreadTimeMillis() - qtimeStart);

            qtimeStart = SystemClock.currentThreadTimeMillis();
            realPinyinArray = SEPARATOR_PATTERN.split(realPinyin);
            realTime += (SystemClock.currentThreadTimeMillis() - qtimeStart);

            // One SpecialSearchCache per reading, so a name with two readings gives two entries
            // with the same contact_id.
            for (int k = 0; k < pinyinArray.length; k++) {
                /**
                 * 通过将不同的字首索引放入tempSearchCache.key中，快速定位。
                 * */
                SpecialSearchCache searchCache = new SpecialSearchCache();
                specialSearchList.add(searchCache);
                searchCache.contact_id = contactId;
                searchCache.namePinyin = pinyinArray[k];
                searchCache.raw_contact_id = rawContactId;
                searchCache.realPinyin = realPinyinArray[k];
                searchCache.displayName = display_name;
                searchCache.number = number;
                // Each reading's word starts are separated by UNDERLINE_PATTERN, for example "0_5"
                // gives offsets 0 and 5.
                tempFirst = UNDERLINE_PATTERN.split(firstPinyinArray[k]);
                String[] tempHaziIndex = UNDERLINE_PATTERN.split(wordStartArray[k]);
                searchCache.wordIndex = tempHaziIndex;

                searchCache.firstSpellIndex = new int[tempFirst.length];
                for(int i = 0; i < tempFirst.length; i++){
                    // Each offset must lie inside namePinyin. For example, namePinyin "94264726"
                    // with offsets 0 and 5 indexes the entry under "9" and "7".
                    int firstTempIndex = Integer.valueOf(tempFirst[i]);
                    searchCache.firstSpellIndex[i] = firstTempIndex;
                    Character charIndex = searchCache.namePinyin.charAt(firstTempIndex);
                    HashSet<SearchCache> tempCacheList = tempSearchCache.get(charIndex.toString());
                    if(tempCacheList == null){
                        tempCacheList = new HashSet<SearchCache>();
                        tempSearchCache.put(charIndex.toString(), tempCacheList);
                    }

                    // pinyinMap records the slot i in firstSpellIndex rather than the character
                    // offset, so {'9':[0], '7':[1]} for the example above.
                    ArrayList<Integer> tempPinyinList = searchCache.pinyinMap.get(charIndex);
                    if(tempPinyinList == null){
                        tempPinyinList = new ArrayList<Integer>();
                        searchCache.pinyinMap.put(charIndex, tempPinyinList);
                    }
                    tempPinyinList.add(i);

                    // A HashSet, so an entry whose name has several words starting with the same
                    // digit is stored once per key.
                    tempCacheList.add(searchCache);
                }
            }
        }
        if (DEBUG) {
                Log.d(TAG, " pinyinTime: " + pinyinTime +
                        " firstTime: " + firstTime +
                        " hanziTime: " + hanziTime +
                        " realTime: " + realTime);
        }
        // The merge and the filled flag are set together under quickSearchCache's lock; putAll
        // replaces any existing key's set rather than merging sets.
        synchronized(quickSearchCache) {
            quickSearchCache.putAll(tempSearchCache);
            filled = true;
        }
    }

    /**
     * Index entry for one reading of a special contact; number feeds the substring fallback in
     * doQuery.
     */
    class SpecialSearchCache extends SearchCache {
        String displayName;
        String number;
    }
    /**
     * Result row carrying the name and number that buildExtraBundle copies into the cursor extras.
     */
    class SpecialSearchResult extends SearchResult {
        String displayName;
        String number;
    }
}
