package com.android.providers.contacts.t9;

import java.util.Arrays;

/**
 *  Cache the one-par search results for you search sequence.
 *  Use it to make searching more faster.
 *  If you search "13541" , when you hit backspace, it will
 *  speed up to search "1354"
 */

public class T9Cache {
    private String mQuery;
    /**
     * Slot i holds the result for the first i+1 characters of mQuery, so 256 slots bound the query
     * length.
     */
    private T9MatchResultList[] mResults;

    public T9Cache() {
        mQuery = "";
        mResults = new T9MatchResultList[256];
    }

    /**
     * Clear the cache
     */
    public void clear() {
        // Cached results are dropped without being recycled.
        if (mQuery.length() != 0) {
            mQuery = "";
            Arrays.fill(mResults, 0, 256, null);
        }
    }

    /**
     * Add the one-par search result into cache
     *
     * @param query The search text
     * @param result The search result
     */
    public void put(String query, T9MatchResultList result) {

        // Check if the new query starts with the old query
        int end = Math.min(query.length(), mQuery.length());
        if (end > 0) {
            int i = 0;
            while (i < end && query.charAt(i) == mQuery.charAt(i)) {
                i++;
            }
            if (query.length() == i) {
                // Exactly the same
                return;
            }
            while (i < mQuery.length()) {
                if (mResults[i] != null) {
                    mResults[i].recycle();
                    mResults[i] = null;
                }
                i++;
            }
        }
        mQuery = query;
        mResults[query.length() - 1] = result;
    }

    /**
     * Check whether the search text exists in cache
     *
     * @param query The search text
     * @return The position in mResults to getCachedResult result for the query, or -1 if there is
     *         no cached data for that query
     */
    public int contains(String query) {
        // Returns the slot of the longest non-null cached prefix shared with query. For example,
        // with "13541" cached and slot 3 set, "1354" gives 3. Without such a slot it returns -1.
        int end = Math.min(query.length(), mQuery.length());
        int i = 0;
        int l = -1;
        while (i < end && query.charAt(i) == mQuery.charAt(i)) {
            i++;
            l++;
        }
        while (l >= 0 && mResults[l] == null) {
            l--;
        }
        return l;
    }

    /**
     * Retrieve the cached search result
     *
     * @param pos Position in cache data
     * @return T9 cache search result
     */
    public T9MatchResultList getCachedResult(int pos) {
        return mResults[pos];
    }
}
