/*
 * Builds an in-memory index of contact name spellings for dialpad search and matches typed input
 * against it. ensureLoaded runs getQueryCursor and fillData once, keying each name variant by the
 * character that starts each of its words. doQuery and doQueryForContacts pick the entries keyed
 * by the query's first character and match them with a depth-first walk (matchText or
 * matchTextForContacts). They return the matched contact ids joined by commas and leave
 * per-contact details in resultList. buildExtraBundle then copies those details into a cursor's
 * extras and clears resultList, so it must run after a query.
 */
package com.android.providers.oppoExt;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.regex.Pattern;
import com.galdavik.ext.ContactLogUtil;

/**
 * get the contacts cursor for dialpad use,and the cursor will
 * return additional data.
 */

public class OppoDialpadFastSearchCache {
    private static final String TAG = "OppoDialpadFastSearchCache";
    Context mContext;
    /**
     * Load state, guarded by the quickSearchCache lock: filled means the index is ready, loading
     * means a load has started but not yet been published.
     */
    volatile boolean filled = false;
    volatile boolean loading = false;
    /**
     * Maps a one-character string (the character at a word start in a name variant) to every
     * variant having a word that starts with it; values are compared by identity.
     */
    HashMap<String,HashSet<SearchCache>> quickSearchCache = new HashMap<>();
    /**
     * Matches from the latest query, keyed by contact id so each contact appears once; cleared at
     * the start of each query and by buildExtraBundle.
     */
    HashMap<Long,SearchResult> resultList = new HashMap<>();
    private String lastQuery = null;

    /**
     * Separates the alternative spellings of one contact inside each pinyin_search column.
     */
    protected static final Pattern SEPARATOR_PATTERN = Pattern.compile(" ");
    /**
     * Separates per-word or per-character entries inside one spelling variant.
     */
    protected static final Pattern UNDERLINE_PATTERN = Pattern.compile("_");

    public static boolean DEBUG = ContactLogUtil.DEBUG;

    /**
     * Set back to true by reset.
     */
    public static boolean sNeedRefresh = true;

    public static final String RAW_CONTACT_ID = "raw_contact_id";
    public static final String CONTACT_ID = "contact_id";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PINYIN = "pinyin";
    public static final String SPELL_INDEX = "spell_index";
    public static final String HANZI_INDEX = "hanzi_index";
    public static final String DIGITALS = "digitals";


    protected OppoDialpadFastSearchCache(Context mContext) {
        this.mContext = mContext;
    }

    private static OppoDialpadFastSearchCache sSingleton;

    /**
     * Lazily creates the shared instance; only the context from the first call is kept, later
     * contexts are ignored.
     */
    public static OppoDialpadFastSearchCache getSearchCacheInstance(Context mContext){
        if (sSingleton == null){
            sSingleton = new OppoDialpadFastSearchCache(mContext);
        }
        return sSingleton;
    }

    /**
     * Returns the shared instance without creating it, so this gives null until the context
     * overload has been called.
     */
    public static OppoDialpadFastSearchCache getSearchCacheInstance(){
        if (null != sSingleton){
            return sSingleton;
        }else {
            return null;
        }

    }

    /**
     * Builds a separate, non-shared instance, loads it directly and runs one query; the shared
     * singleton is left untouched.
     */
    public static void test(Context context){
        OppoDialpadFastSearchCache searchCache = new OppoDialpadFastSearchCache(context);
        Cursor cursor = searchCache.getQueryCursor(context);
        try {
            searchCache.fillData(cursor);
        } finally {
            cursor.close();
        }
        searchCache.doQuery("dliar");
    }

    /**
     * Only the filled check and the loading flag are set under the lock; the database read and
     * indexing run outside it, and fillData publishes the result under the same lock.
     */
    public void ensureLoaded(){

        synchronized (quickSearchCache){
            if (this.filled){
                return;
            }
            if(DEBUG)
                Log.d(TAG, "begin data load");
            // fillData marks the index filled only while this flag is still set, so a reset during
            // the load leaves filled false and the next call loads again.
            loading = true;
        }

        Cursor cursor = getQueryCursor(mContext);
        try {
            fillData(cursor);
        } finally {
            cursor.close();
        }
        if(DEBUG)
           Log.d(TAG,"data loaded");
    }

    /**
     * Reads every contact with its name spelling columns in one query, with the join written as an
     * inline subquery used as the table.
     */
    public Cursor getQueryCursor(Context context){
        // Thread CPU time, used only for the debug timing log.
        long now = SystemClock.currentThreadTimeMillis();
        ContactsDatabaseHelper helper = ContactsDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        final String[] ORIGINAL_PROJECTION = new String[]{
                DISPLAY_NAME,
                CONTACT_ID,
                PINYIN,
                SPELL_INDEX,
                HANZI_INDEX,
                DIGITALS,
                RAW_CONTACT_ID };
        // A left join keeps contacts without a pinyin_search row; their columns come back null,
        // and fillData skips rows whose digitals value is null.
        final String FINAL_JOIN = "(SELECT view_contacts._id as " + CONTACT_ID + ", " +
                DISPLAY_NAME + ",  view_contacts.name_raw_contact_id as " + RAW_CONTACT_ID + "," +
                "pinyin_search." + PINYIN + " as " + PINYIN + ", " +
                "pinyin_search." + SPELL_INDEX + " as " + SPELL_INDEX + ", " +
                "pinyin_search." + HANZI_INDEX + " as " + HANZI_INDEX + ", " +
                "pinyin_search." + DIGITALS + " as " + DIGITALS +
                "  from view_contacts left join pinyin_search on (view_contacts._id = pinyin_search.contact_id))";

        Cursor result = db.query(FINAL_JOIN,ORIGINAL_PROJECTION,
                null,
                null,
                null,
                null,
                null);
        if(DEBUG)
            Log.d(TAG, "getQueryCursorTime: " + (SystemClock.currentThreadTimeMillis() - now));
        return result;
    }

    public int getResultCount() {
        return resultList.size();
    }

    /**
     * Copies resultList into parallel arrays that share one order (the key set's iteration order),
     * so entry k of every array describes the same contact; result must be an AbstractCursor for
     * the setExtras cast.
     */
    public void buildExtraBundle(Cursor result){
        synchronized (resultList){
            Iterator<Long> iterator = resultList.keySet().iterator();
            long[] ids = new long[resultList.size()];
            String[] hights = new String[resultList.size()];
            String[] pinyins = new String[resultList.size()];
            int[] firstHighLights = new int[resultList.size()];
            int[] realNameLens = new int[resultList.size()];
            int[] realHighLightlens = new int[resultList.size()];
            int index = 0;
            while (iterator.hasNext()){
                SearchResult thisResult = resultList.get(iterator.next());
                ids[index] = thisResult.contact_id;
                hights[index] = thisResult.searchPath;
                pinyins[index] = thisResult.pinyin;
                firstHighLights[index] = thisResult.firstHighLight;
                realNameLens[index] = thisResult.realNameLen;
                realHighLightlens[index] = thisResult.realHighLightLen;
                index++;
            }
            // Existing extras on the cursor are kept, and only these six keys are overwritten.
            Bundle b = result.getExtras();
            if (b == null){
                b = new Bundle();
            }
            b.putLongArray(CONTACT_ID,ids);
            b.putStringArray("high_lights",hights);
            b.putStringArray("pinyins",pinyins);
            b.putIntArray("firsthighlight",firstHighLights);
            b.putIntArray("realnamelen",realNameLens);
            b.putIntArray("realhighlightlen",realHighLightlens);
            ((AbstractCursor)result).setExtras(b);
            if(DEBUG)
                Log.d(TAG,"buildExtralBundle  end");
            // Clears the matches, so a second call without a new query puts empty arrays.
            resultList.clear();
        }
    }

    /**
     * Returns the matching contact ids joined by commas, or an empty string when no entry is keyed
     * by the first character; queryText must be non-empty.
     */
    public String doQuery(String queryText){
        String matchedIds;
        if(DEBUG)
            Log.d(TAG, " input is " + queryText);
        long now = SystemClock.currentThreadTimeMillis();
        ensureLoaded();
        // resultList is reused across queries, and the containsKey checks below depend on it
        // starting empty.
        resultList.clear();
        Character c = queryText.charAt(0);
        HashSet<SearchCache> list = quickSearchCache.get(c.toString());
        if(list == null || list.size() == 0){
            matchedIds = "";
        }else {
            if(DEBUG)
                Log.d(TAG, "query list size = " + list.size());
            int realComparedCount = 0;
            int resultCount = 0;
            int resultMethodTime = 0;
            int matchTextTime = 0;
            StringBuilder res = new StringBuilder();
            Iterator<SearchCache> it = list.iterator();
            // With one character, every entry in the set matches, so each contact is taken at its
            // first word starting with that character, with a highlight length of 1.
            if(queryText.length() == 1){
                while (it.hasNext()) {
                    SearchCache cache = it.next();
                    // A contact with several spelling variants has one entry per variant in the
                    // set; only the first variant reached is kept.
                    if(resultList.containsKey(cache.contact_id)){
                        continue;
                    }
                    SearchResult result = new SearchResult();
                    result.contact_id = cache.contact_id;
                    result.cursorPosition = cache.cursorPosition;

                    result.pinyin = cache.realPinyin;
                    // Word position j, the first word whose starting character equals c;
                    // firstSpellIndex[j] turns it into a character offset, and wordIndex maps that
                    // offset to its word entry.
                    result.firstHighLight = cache.pinyinMap.get(c).get(0);
                    result.realHighLightLen = 1;
                    result.realNameLen = cache.firstSpellIndex.length;

                    result.searchPath = cache.wordIndex[cache.firstSpellIndex[result.firstHighLight]];
                    resultList.put(cache.contact_id, result);
                    res.append(",").append(cache.contact_id);
                }
                // The set is non-empty and its first entry is never skipped, so res starts with a
                // comma that can be dropped.
                res.deleteCharAt(0);
                matchedIds = res.toString();
                if(DEBUG)
                    Log.d(TAG, " doqueryTextTime: " + (SystemClock.currentThreadTimeMillis() - now));
            }else{
                while (it.hasNext()) {
                    SearchCache cache = it.next();
                    if(resultList.containsKey(cache.contact_id)){
                        continue;
                    }
                    realComparedCount ++;
                    // Tries each word of the variant that starts with c as the start of the match,
                    // stopping at the first start that matches.
                    ArrayList<Integer> searchList = cache.pinyinMap.get(c);
                    for(int index : searchList){
                        long t1 = SystemClock.currentThreadTimeMillis();
                        // matchText increments the shared static highCount, so it must be zeroed
                        // before each attempt.
                        highCount = 0;
                        String result = matchText(queryText, index, cache);
                        long t2 = SystemClock.currentThreadTimeMillis();
                        matchTextTime += (t2 - t1);
                        if(result != null){
                            resultCount ++;
                            long t3 = SystemClock.currentThreadTimeMillis();
                            SearchResult searchResult = new SearchResult();
                            searchResult.contact_id = cache.contact_id;
                            searchResult.cursorPosition = cache.cursorPosition;
                            searchResult.searchPath = result;
                            searchResult.pinyin = cache.realPinyin;
                            searchResult.firstHighLight = index;
                            searchResult.realHighLightLen = highCount;
                            searchResult.realNameLen = cache.firstSpellIndex.length;
                            resultList.put(cache.contact_id, searchResult);
                            res.append(",").append(cache.contact_id);
                            resultMethodTime += (SystemClock.currentThreadTimeMillis() - t3);
                            break; //整个名字只匹配1次 ！！！
                        }
                    }
                 }
                if(res.length() > 0)
                    res.deleteCharAt(0);
                matchedIds = res.toString();
                if(DEBUG) {
                    Log.d(TAG, matchedIds);
                    Log.d(TAG, "realComparedCount: " + realComparedCount);
                    Log.d(TAG, " resultCount: " + resultCount + " resultBuildTime: " + resultMethodTime
                            + " matchTextTime: " + matchTextTime);
                    Log.d(TAG, " doqueryTextTime: " + (SystemClock.currentThreadTimeMillis() - now));
                }
            }

        }
        return matchedIds;
    }

    /**
     * Like doQuery, but each matched position must also agree, ignoring case, with queryRealInput
     * in the realPinyin spelling; queryRealInput must be at least as long as queryText. It records
     * no highlight counts.
     */
    public String doQueryForContacts(String queryText, String queryRealInput) {
        String matchedIds;
        if (DEBUG) {
            Log.d(TAG, " queryText = " + queryText + "   realInput = " + queryRealInput);
        }
        long now = SystemClock.currentThreadTimeMillis();
        ensureLoaded();
        resultList.clear();
        Character c = queryText.charAt(0);
        Character realInput = queryRealInput.charAt(0);
        HashSet<SearchCache> list = quickSearchCache.get(c.toString());
        if (list == null || list.size() == 0) {
            matchedIds = "";
        } else {
            if (DEBUG) {
                Log.d(TAG, "query list size = " + list.size());
            }
            int realComparedCount = 0;
            int resultCount = 0;
            int resultMethodTime = 0;
            int matchTextTime = 0;
            StringBuilder res = new StringBuilder();
            Iterator<SearchCache> it = list.iterator();
            if(queryText.length() == 1){
                while (it.hasNext()) {
                    SearchCache cache = it.next();
                    if(resultList.containsKey(cache.contact_id)){
                        continue;
                    }
                    // Keeps the first word starting with c whose realPinyin character at the word
                    // start equals realInput, ignoring case; a contact with no such word is left
                    // out.
                    ArrayList<Integer> searchList = cache.pinyinMap.get(c);
                    int searchIndex = -1;
                    for(int i=0; i< searchList.size(); i++) {
                        int index = searchList.get(i);
                        int spellIndex = cache.firstSpellIndex[index];
                        if(Character.toLowerCase(cache.realPinyin.charAt(spellIndex)) == Character.toLowerCase(realInput)) {
                            searchIndex = spellIndex;
                            break;
                        }
                    }
                    if(-1 != searchIndex) {
                        SearchResult result = new SearchResult();
                        result.contact_id = cache.contact_id;
                        result.cursorPosition = cache.cursorPosition;
                        result.pinyin = cache.realPinyin;
                        result.searchPath = cache.wordIndex[searchIndex];
                        resultList.put(cache.contact_id, result);
                        res.append(",").append(cache.contact_id);
                    }
                }
                // Unlike doQuery, every entry here can be rejected, so res may be empty and is
                // checked before dropping the leading comma.
                if(TextUtils.isEmpty(res)){
                    matchedIds = "";
                } else {
                    res.deleteCharAt(0);
                    matchedIds = res.toString();
                    if(DEBUG) {
                        Log.d(TAG, " doqueryTextTime: " + (SystemClock.currentThreadTimeMillis() - now));
                        Log.d(TAG, " return lsatResult : " + matchedIds);
                    }
                }
            }else{
                while (it.hasNext()) {
                    SearchCache cache = it.next();
                    if(resultList.containsKey(cache.contact_id)){
                        continue;
                    }
                    realComparedCount ++;
                    ArrayList<Integer> searchList = cache.pinyinMap.get(c);
                    for(int index : searchList){
                        long t1 = SystemClock.currentThreadTimeMillis();
                        // Called once per candidate word start; the first non-null result is kept
                        // for the contact.
                        String result = matchTextForContacts(queryText, queryRealInput, index, cache);
                        matchTextTime += (SystemClock.currentThreadTimeMillis() - t1);
                        if(result != null){
                            resultCount ++;
                            long t3 = SystemClock.currentThreadTimeMillis();
                            SearchResult searchResult = new SearchResult();
                            searchResult.contact_id = cache.contact_id;
                            searchResult.cursorPosition = cache.cursorPosition;
                            searchResult.searchPath = result;
                            searchResult.pinyin = cache.realPinyin;
                            resultList.put(cache.contact_id, searchResult);
                            res.append(",").append(cache.contact_id);
                            resultMethodTime += (SystemClock.currentThreadTimeMillis() - t3);
                            break; //整个名字只匹配1次 ！！！
                        }
                    }
                }
                if(res.length() > 0){
                    res.deleteCharAt(0);
                }
                matchedIds = res.toString();
                if(DEBUG) {
                    Log.d(TAG, matchedIds);
                    Log.d(TAG, "realComparedCount: " + realComparedCount);
                    Log.d(TAG, " resultCount: " + resultCount + " resultBuildTime: " + resultMethodTime
                            + " matchTextTime: " + matchTextTime);
                    Log.d(TAG, " doqueryTextTime: " + (SystemClock.currentThreadTimeMillis() - now));
                }
            }
        }
        return matchedIds;
    }

    /**
     * Same depth-first walk as matchText, with an extra case-insensitive check that realPinyin at
     * the same offset equals queryRealInput at the same query position; both strings are indexed
     * by the offsets used for namePinyin.
     */
    protected String matchTextForContacts(String queryText, String queryRealInput, int firstIndexInPinyin, SearchCache cache) {
        String res = null;
        Stack<MatchNode> stack = new Stack<>();
        // The walk starts at the first character of the chosen word,
        // firstSpellIndex[firstIndexInPinyin], with query position 0 and an empty path.
        MatchNode root = new MatchNode(cache.firstSpellIndex[firstIndexInPinyin], new ArrayList<Integer>(), 0);
        stack.add(root);
        int queryLen = queryText.length();
        int searchLen = cache.namePinyin.length();
        HashMap<Integer, Object> result = new HashMap<Integer, Object>();
        StringBuilder newRes = new StringBuilder();
        MatchNode node;
        int contact;
        while (!stack.empty()){
            node = stack.pop();
            if((Character.toLowerCase(cache.namePinyin.charAt(node.index)) ==
                    Character.toLowerCase(queryText.charAt(node.queryTextIndex))) &&
                    (Character.toLowerCase(cache.realPinyin.charAt(node.index)) ==
                    Character.toLowerCase(queryRealInput.charAt(node.queryTextIndex)))){
                // The path holds one offset per query character already matched, so path size + 1
                // reaching the query length means this node completes the match.
                if((node.path.size() + 1) >= queryLen) {
                    node.path.add(node.index);
                    for (int i : node.path) {
                        contact = Integer.valueOf(cache.wordIndex[i]);
                        if (!result.containsKey(contact)) {
                            result.put(contact,null);
                            newRes.append('_').append(contact);
                        }
                    }
                    newRes.deleteCharAt(0);
                    res = newRes.toString();
                    return res;
                }
                if((node.index + 1) < searchLen){
                    int next = search(cache.firstSpellIndex,node.index);
                    MatchNode child1 = new MatchNode(node.index + 1, node.path,node.queryTextIndex + 1);
                    child1.path.add(node.index);
                    stack.add(child1);
                    if(next != -1 && (node.index + 1 < next)){
                        MatchNode child2 = new MatchNode(next, node.path,node.queryTextIndex + 1);
                        child2.path.add(node.index);
                        stack.add(child2);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Depth-first search for the query inside namePinyin, starting at a word start. After each
     * match the search either continues with the next character of the same word or jumps to the
     * start of the next word. On success it returns the distinct wordIndex entries of the matched
     * offsets, joined by underscores, and raises highCount once for each matched word that follows
     * the start word in order; it returns null when no path matches.
     */
    protected String matchText(String text, int firstIndexInPinyin,SearchCache cache){
        String res = null;
        Stack<MatchNode> stack = new Stack<>();
        MatchNode root = new MatchNode(cache.firstSpellIndex[firstIndexInPinyin],new ArrayList<Integer>(), 0);
        stack.add(root);
        int queryLen = text.length();
        int searchLen = cache.namePinyin.length();
        HashMap<Integer,Object> result = new HashMap<>();
        StringBuilder newRes = new StringBuilder();
        MatchNode node;
        int contact;

        while (!stack.empty()){
            node = stack.pop();
            // A node that does not match is dropped without children, which prunes that branch.
            if(cache.namePinyin.charAt(node.index) == text.charAt(node.queryTextIndex)){
                if((node.path.size() + 1) >= queryLen) {
                    node.path.add(node.index);
                    for (int i : node.path) {
                        contact = Integer.valueOf(cache.wordIndex[i]);
                        if (!result.containsKey(contact)) {
                            // Counts matched words that follow the start word in order. Example:
                            // namePinyin "abcde", firstSpellIndex {0,3}, wordIndex
                            // {"0","0","0","1","1"}, query "ad": the root at 0 matches 'a', the
                            // jump to 3 matches 'd', and the path {0,3} gives "0_1" with highCount
                            // 2.
                            if (((highCount + firstIndexInPinyin) < cache.firstSpellIndex.length)
                                    && cache.firstSpellIndex[highCount + firstIndexInPinyin] == i) {
                                highCount++ ;
                            }
                            result.put(contact,null);
                            newRes.append('_').append(contact);
                        }
                    }
                    newRes.deleteCharAt(0);
                    res = newRes.toString();
                    return res;
                }
                // child1 stays in the same word at the next offset; child2 jumps to the next word
                // start and is pushed last, so it is popped first, and word-start jumps are tried
                // before continuing inside a word.
                if((node.index + 1) < searchLen){
                    int next = search(cache.firstSpellIndex,node.index);
                    MatchNode child1 = new MatchNode(node.index + 1, node.path,node.queryTextIndex + 1);
                    child1.path.add(node.index);
                    stack.add(child1);
                    if(next != -1 && (node.index + 1 < next)){
                        MatchNode child2 = new MatchNode(next, node.path,node.queryTextIndex + 1);
                        child2.path.add(node.index);
                        stack.add(child2);
                    }
                }
            }
        }
        return res;
    }
    /**
     * Static counter shared by every instance and call, written by matchText and read right after
     * it by doQuery.
     */
    static int highCount = 0;
    /**
     * Returns the first value in list greater than from, or -1; with the ascending word starts of
     * firstSpellIndex this is the start of the next word.
     */
    public int search(int[] list, int from){
        for (int i : list) {
            if (i > from) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Standard binary search over an ascending array; returns the position of from, or -1 when it
     * is absent or the array is empty.
     */
    public int binarySearch(int[] list, int from){
        int begin = 0;
        int end = list.length -1;
        int mid = (begin + end)/2;
        while (begin <= end){
            if(from == list[mid]){
               return mid;
            }else if(from > list[mid]){
                begin = mid + 1;
            }else {
                end = mid - 1;
            }
            mid = (begin + end)/2;
        }
        return -1;
    }


    /**
     * One spelling variant of one contact: namePinyin comes from digitals and realPinyin from
     * pinyin, both indexed by the same character offsets.
     */
    class SearchCache{
        long contact_id;
        long raw_contact_id;
        String realPinyin;
        String namePinyin;
        /**
         * One entry per character offset of namePinyin, each a number string naming the word that
         * character belongs to; the matchers parse it with Integer.valueOf.
         */
        String[] wordIndex;
        /**
         * Character offsets in namePinyin where each word starts, in word order.
         */
        int[] firstSpellIndex;
        int cursorPosition;

        /**
         * Maps a word's starting character to the positions j in firstSpellIndex of the words that
         * start with it, in ascending order.
         */
        HashMap<Character,ArrayList<Integer>> pinyinMap = new HashMap<>();
    }

    /**
     * Per-contact match details consumed by buildExtraBundle; searchPath is the underscore-joined
     * list of matched word entries.
     */
    public static class SearchResult{
        long contact_id;
        long raw_contact_id;
        String pinyin;
        String searchPath;
        int firstHighLight;
        int realHighLightLen;
        int realNameLen;
        Object[] path;
        int cursorPosition;
    }

    /**
     * One state of the depth-first match: an offset in the name, the query position to compare
     * with it, and the offsets matched so far.
     */
    private static class MatchNode{
        int index;
        int queryTextIndex;
        ArrayList<Integer> path;
        MatchNode(int index,ArrayList<Integer> path,int queryTextIndex){
            this.index = index;
            // Copies the path, so each child can append to its own list without changing its
            // siblings.
            this.path = new ArrayList<>(path);
            this.queryTextIndex = queryTextIndex;
        }
    }

    /**
     * Clears the index and any pending matches under the lock, so the next query reloads from the
     * database.
     */
    public void reset(){
        sNeedRefresh = true;
        synchronized (quickSearchCache){
            filled = false;
            loading = false;
            quickSearchCache.clear();
            resultList.clear();
        }
    }

    /**
     * Indexes every cursor row. Each space-separated variant i takes element i from each of the
     * four columns, so they must all have the same variant count. The result is built in a local
     * map and merged into quickSearchCache under the lock only at the end.
     */
    public void fillData(Cursor cursor ){
        HashMap<String,HashSet<SearchCache>> result = new HashMap<>();

        int digitalIndex = cursor.getColumnIndex(DIGITALS);
        int firstSpellIndex = cursor.getColumnIndex(SPELL_INDEX);
        int wordtIndex = cursor.getColumnIndex(HANZI_INDEX);
        int rawContactIdIndex = cursor.getColumnIndex(RAW_CONTACT_ID);
        int contactIdIndex = cursor.getColumnIndex(CONTACT_ID);
        int realPinyinIndex = cursor.getColumnIndex(PINYIN);
        String pinyin = null;
        String index = null;
        String hanziIndex = null;
        String realPinyin = null;
        long contact_id;
        long raw_contact_id;
        while (cursor.moveToNext()){
            pinyin = cursor.getString(digitalIndex);
            // Rows without a digitals value are not indexed and can never match.
            if(pinyin == null) {
                continue;
            }
            index = cursor.getString(firstSpellIndex);
            hanziIndex = cursor.getString(wordtIndex);
            realPinyin = cursor.getString(realPinyinIndex);
            contact_id = cursor.getLong(contactIdIndex);
            raw_contact_id = cursor.getLong(rawContactIdIndex);
            String[] splitPinyins = SEPARATOR_PATTERN.split(pinyin);
            String[] splitIndexs = SEPARATOR_PATTERN.split(index);
            String[] splitWordtIndex = SEPARATOR_PATTERN.split(hanziIndex);
            String[] splitRealPinyins = SEPARATOR_PATTERN.split(realPinyin);
            for(int i=0 ;i<splitPinyins.length;i++) {
                SearchCache searchCache = new SearchCache();
                searchCache.contact_id = contact_id;
                searchCache.namePinyin = splitPinyins[i];
                searchCache.raw_contact_id = raw_contact_id;
                searchCache.realPinyin = splitRealPinyins[i];
                final String[] splitNuumberIndex = UNDERLINE_PATTERN.split(splitIndexs[i]);
                final String[] splitWordIndex = UNDERLINE_PATTERN.split(splitWordtIndex[i]);
                searchCache.wordIndex = splitWordIndex;
                // One pass over the word starts fills firstSpellIndex, pinyinMap and the lookup
                // sets together, so position j means the same word in all three.
                searchCache.firstSpellIndex = new int[splitNuumberIndex.length];
                for (int j = 0; j < splitNuumberIndex.length; j++) {
                    int first = Integer.valueOf(splitNuumberIndex[j]);
                    searchCache.firstSpellIndex[j] = first;
                    // Parses each start offset as an integer, and the key is the namePinyin
                    // character at that offset.
                    Character c = searchCache.namePinyin.charAt(first);
                    HashSet<SearchCache> list;
                    list = result.get(c.toString());
                    if (list == null) {
                        list = new HashSet<>();
                        result.put(c.toString(), list);
                    }
                    ArrayList<Integer> secList;
                    secList = searchCache.pinyinMap.get(c);
                    if (secList == null) {
                        secList = new ArrayList<Integer>();
                        searchCache.pinyinMap.put(c, secList);
                    }
                    secList.add(j);
                    // Adding to a HashSet means a variant appears once per key, even when several
                    // of its words start with the same character; pinyinMap still records every
                    // such word.
                    list.add(searchCache);
                }
            }
        }

        // Merges into the existing map rather than replacing it; filled is set only while the load
        // begun by ensureLoaded is still marked loading.
        synchronized (quickSearchCache){
            quickSearchCache.putAll(result);
            if(loading) {
                filled = true;
                loading = false;
            }
        }
    }
}
