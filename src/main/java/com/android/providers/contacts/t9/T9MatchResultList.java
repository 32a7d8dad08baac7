/*
 * Pooled list of match results, guarded by its own lock, that starts with a divider and a search
 * entry and is put in COMPARATOR order lazily. Results can be appended unsorted and sorted once on
 * demand, or inserted in place by binary search; mInOrder records which state mList is in.
 * createInstance takes a list from a static pool of up to ten, and recycle resets a list and
 * returns it there.
 */
package com.android.providers.contacts.t9;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class T9MatchResultList
{
    private boolean mInOrder = true;

    private ArrayList<T9MatchResult> mList = new ArrayList<T9MatchResult>();

    private int mSpCount = 0;

    private String mName;

    /**
     * Live read-only view of mList that shows later changes. Writes through it fail because add,
     * set and remove are not overridden, and reads do not take the list's lock.
     */
    private List<T9MatchResult> mReadOnlyList = new AbstractList<T9MatchResult>() {
        @Override
        public T9MatchResult get(int location)
        {
            return mList.get(location);
        }

        @Override
        public int size()
        {
            return mList.size();
        }
    };

    private static final int POOL_SIZE = 10;
    private static final T9MatchResultList[] sPool = new T9MatchResultList[POOL_SIZE];
    private static int sPoolIndex = -1;

    public static T9MatchResultList createInstance(String name)
    {
        synchronized (sPool) {
            T9MatchResultList list;
            if (sPoolIndex == -1) {
                list = new T9MatchResultList(name);
            } else {
                list = sPool[sPoolIndex];
                // Pops the top pooled list and empties its slot so the pool holds no second
                // reference.
                sPool[sPoolIndex--] = null;
                list.setName(name);
            }
            return list;
        }
    }

    private T9MatchResultList(String name)
    {
        clear();
        setName(name);
    }

    public synchronized void clear()
    {
        // A list of exactly two entries is left as it is; any other list is refilled with the
        // divider and search entries. mSpCount restarts at 0, so the built-in search entry is not
        // counted.
        if (mList.size() != 2) {
            mList.clear();
            mList.add(T9MatchResult.createContactSPDivider());
            mList.add(T9MatchResult.createSearchSPItem());
        }
        mSpCount = 0;
        mInOrder = true;
    }

    public synchronized void add(T9MatchResult result, boolean inOrder)
    {
        if (inOrder) {
            sort();
            // Binary search needs a sorted list, hence the sort first. A negative index encodes
            // the insertion point: -3 means insert at 2. A tie means an equal result is already
            // present, so the new one is dropped and mSpCount stays unchanged.
            int index = Collections.binarySearch(mList, result, T9MatchResult.COMPARATOR);
            if (index < 0) {
                mList.add(-index - 1, result);
            } else {
                return;
            }
        } else {
            mList.add(result);
            mInOrder = false;
        }
        if (result.getItem().isSPItem()) {
            mSpCount++;
        }
    }

    public synchronized void remove(T9MatchResult result)
    {
        sort();
        int index = Collections.binarySearch(mList, result, T9MatchResult.COMPARATOR);
        if (index >= 0) {
            mList.remove(index);
            if (result.getItem().isSPItem()) {
                mSpCount--;
            }
        }
    }

    public synchronized void setDisorder()
    {
        mInOrder = false;
    }

    public List<T9MatchResult> getResults(boolean inOrder)
    {
        if (inOrder) {
            sort();
        }
        return mReadOnlyList;
    }

    public int getSpCount()
    {
        return mSpCount;
    }

    public synchronized void sort()
    {
        if (!mInOrder) {
            long timeStart = System.currentTimeMillis();
            Collections.sort(mList, T9MatchResult.COMPARATOR);
            mInOrder = true;
            T9Utils.plog(timeStart, "sort results for " + mName);
        }
    }

    public void recycle()
    {
        clear();
        mName = null;
        synchronized (sPool) {
            // When all ten slots are taken, the list is not pooled.
            if (sPoolIndex + 1 < sPool.length) {
                sPool[++sPoolIndex] = this;
            }
        }
    }

    private void setName(String name)
    {
        mName = name;
    }
}
