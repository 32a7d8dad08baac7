/*
 * Keeps all T9Items in memory, indexed three ways, along with one name match list and one number
 * match list per valid T9 key, and mirrors the items into the t9_lookup table. Public changes
 * build items first, update the in-memory state while holding this object's lock, then write the
 * table. rebuild reads the source data, and load reads the table. Type codes select what an index
 * refers to: 1 is a contact id, 2 a raw contact id, 3 a data id, as getItemsInternal and
 * removeItemsFromDatabase show. The per-key lists are filled by insertMatchResultInternal and
 * emptied by removeMatchResultsInternal, which must compute matches the same way.
 */
package com.android.providers.contacts.t9;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A in-memory repository to store data information for T9 search. This object needs be thread-safe.
 */
public class T9Depot {
    /**
     * Page size for load; each query reads at most this many rows.
     */
    private static final int MAX_ROWS_ONCE = 1000;

    /**
     * Each stored item sits in its contact's list, in its raw contact's list and under its data
     * id, and all three must be kept in step.
     */
    private HashMap<Long, ArrayList<T9Item>> mContactId2Items = new HashMap<Long, ArrayList<T9Item>>();
    private HashMap<Long, ArrayList<T9Item>> mRawContactId2Items = new HashMap<Long, ArrayList<T9Item>>();
    private HashMap<Long, T9Item> mDataId2Items = new HashMap<Long, T9Item>();
    /**
     * Arrays indexed by key position; T9Utils.convertIndexToT9Key gives the key for each index.
     */
    private T9MatchResultList[] mNameMatchResults = new T9MatchResultList[T9Utils.VALID_T9_KEY_COUNT];
    private T9MatchResultList[] mNumberMatchResults = new T9MatchResultList[T9Utils.VALID_T9_KEY_COUNT];

    /**
     * Creates one empty list per key for names and one for numbers; clear later empties them
     * without replacing them.
     */
    public T9Depot() {
        for (int i = 0; i < T9Utils.VALID_T9_KEY_COUNT; ++i) {
            String t9Key = String.valueOf(T9Utils.convertIndexToT9Key(i));
            mNameMatchResults[i] = T9MatchResultList.createInstance(t9Key);
            mNumberMatchResults[i] = T9MatchResultList.createInstance(t9Key);
        }
    }

    /**
     * Items are built before taking the lock, and the in-memory swap from clear to insert happens
     * under a single lock hold. insertItemsInternal drops duplicates from the lists, so the
     * rewritten table gets only the items memory accepted.
     */
    public void rebuild() {
        ArrayList<T9Item> items = T9Builder.buildItem(T9Utils.sDatabase, 0, 0);
        ArrayList<T9Item> spItems = T9Builder.buildYellowPageItem();
        synchronized (this) {
            clear();
            insertItemsInternal(items, false);
            insertItemsInternal(spItems, false);
        }
        T9Utils.sDatabase.execSQL("DELETE FROM t9_lookup");
        insertItemsIntoDatabase(items);
        insertItemsIntoDatabase(spItems);
        T9Utils.recyle(items);
        T9Utils.recyle(spItems);
    }

    /**
     * The old entry for this yellow page number is removed by its derived data id (type 3) before
     * the new item goes in, in memory and then in the table.
     */
    public void buildYellowPageItem(long dataId, String index, String number,
            String numberTag, String t9Key, long rank, String creditImg) {
        T9Item item = T9Builder.buildOneYellowPageT9Item(dataId, index,
                number, numberTag, t9Key, rank, creditImg);

        synchronized (this) {
            removeItemsInternal(
                    T9Utils.convertYellowPageNumberToDataId(index),
                    3);
            insertItemInternal(item, false);
        }

        removeItemsFromDatabase(T9Utils.convertYellowPageNumberToDataId(index),
                3);
        insertItemIntoDatabase(item);
    }

    public void load() {
        Cursor cursor = null;
        ArrayList<T9Item> items = T9Utils.getReusableItemList();
        int offset = 0;
        int count = 0;
        // Reads t9_lookup in pages using a SQL limit of "offset, count" and keeps going while a
        // page comes back full. Example: 2500 rows read as 1000, 1000 and 500. 2000 rows take a
        // third query that returns 0. If the query itself throws, count stays 0 and loading stops
        // with the rows read so far.
        do {
            cursor = null;
            count = 0;
            try {
                cursor = T9Utils.sDatabase.query("t9_lookup", T9Utils.COLUMNS, null, null,
                        null, null, null, offset + ", " + MAX_ROWS_ONCE);
                count = cursor.getCount();
                while (cursor.moveToNext()) {
                    items.add(new T9Item(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                            cursor.getLong(6), cursor.getLong(7), cursor.getString(8),
                            cursor.getString(9), cursor.getLong(10), cursor.getString(11),
                            cursor.getString(12)));
                }
            } catch (RuntimeException e) {
                T9Utils.loge("failed to load t9 search items from database", e);
            } finally {
                if (cursor != null) {
                    // The offset moves on only when a cursor was opened, so a failure while
                    // reading rows still advances to the next page.
                    offset += MAX_ROWS_ONCE;
                    cursor.close();
                }
            }
        } while (count == MAX_ROWS_ONCE);
        synchronized (this) {
            clear();
            insertItemsInternal(items, false);
        }
        T9Utils.recyle(items);
    }

    public void sortResults() {
        for (int i = 0; i < T9Utils.VALID_T9_KEY_COUNT; ++i) {
            mNameMatchResults[i].sort();
        }
        for (int i = 0; i < T9Utils.VALID_T9_KEY_COUNT; ++i) {
            mNumberMatchResults[i].sort();
        }
    }

    /**
     * Returns -1 when no item is known for the raw contact; otherwise the contact id of its first
     * item.
     */
    public synchronized long getContactId(long rawContactId) {
        long contactId = -1;
        ArrayList<T9Item> items = mRawContactId2Items.get(rawContactId);
        if (items != null && items.size() > 0) {
            contactId = items.get(0).mContactId;
        }
        return contactId;
    }

    /**
     * Writes the new photo id to the table, then sets it on every in-memory item of the contact.
     */
    public void updatePhotoId(long contactId, long photoId) {
        T9Utils.sPhotoUpdateStatement.bindLong(1, photoId);
        T9Utils.sPhotoUpdateStatement.bindLong(2, contactId);
        T9Utils.sPhotoUpdateStatement.executeUpdateDelete();
        synchronized (this) {
            ArrayList<T9Item> items = mContactId2Items.get(contactId);
            if (items != null) {
                for (T9Item item : items) {
                    item.mPhotoId = photoId;
                }
            }
        }
    }

    /**
     * The contact's matches are removed while its items still hold the old count, then re-added in
     * order after the count is raised. Removal works by recomputing each match from the item.
     */
    public void incTimesContacted(long contactId) {
        T9Utils.sTimesContactedUpdateStatement.bindLong(1, contactId);
        T9Utils.sTimesContactedUpdateStatement.executeUpdateDelete();
        synchronized (this) {
            ArrayList<T9Item> items = getItemsInternal(contactId, 1, false);
            if (items != null && items.size() > 0) {
                removeMatchResultsInternal(items);
                for (T9Item item : items) {
                    item.mTimesContacted += 1;
                }
                insertMatchResultsInternal(items);
            }
        }
    }

    /**
     * keepOrder is true here, unlike rebuild and load.
     */
    public void insert(long index, int type) {
        ArrayList<T9Item> items = T9Builder.buildItem(T9Utils.sDatabase, type, index);
        synchronized (this) {
            insertItemsInternal(items, true);
        }
        insertItemsIntoDatabase(items);
        T9Utils.recyle(items);
    }

    public void remove(long index, int type) {
        synchronized (this) {
            removeItemsInternal(index, type);
        }
        removeItemsFromDatabase(index, type);
    }

    /**
     * Removal and reinsertion share one lock hold, so readers never see the index without the
     * entry.
     */
    public void update(long index, int type) {
        ArrayList<T9Item> items = T9Builder.buildItem(T9Utils.sDatabase, type, index);
        synchronized (this) {
            removeItemsInternal(index, type);
            insertItemsInternal(items, true);
        }
        removeItemsFromDatabase(index, type);
        insertItemsIntoDatabase(items);
        T9Utils.recyle(items);
    }

    /**
     * Returns the live per-key list, not a copy.
     */
    public synchronized T9MatchResultList getName(char digit) {
        int index = T9Utils.convertT9CharToIndex(digit);
        return mNameMatchResults[index];
    }

    public synchronized T9MatchResultList getNumber(char digit) {
        int index = T9Utils.convertT9CharToIndex(digit);
        return mNumberMatchResults[index];
    }

    private synchronized void clear() {
        mContactId2Items.clear();
        mRawContactId2Items.clear();
        mDataId2Items.clear();
        for (int i = 0; i < T9Utils.VALID_T9_KEY_COUNT; ++i) {
            mNumberMatchResults[i].clear();
            mNameMatchResults[i].clear();
        }
    }

    /**
     * Type codes other than 1, 2 and 3 leave the table unchanged.
     */
    private synchronized void removeItemsFromDatabase(long index, int type) {
        SQLiteStatement statement = null;
        switch (type) {
            case 1:
                statement = T9Utils.sContactDeleteStatement;
                break;
            case 2:
                statement = T9Utils.sRawContactDeleteStatement;
                break;
            case 3:
                statement = T9Utils.sDataDeleteStatement;
                break;
        }
        if (statement != null) {
            statement.bindLong(1, index);
            statement.executeUpdateDelete();
        }
    }

    private void insertItemsIntoDatabase(Collection<T9Item> items) {
        for (T9Item item : items) {
            insertItemIntoDatabase(item);
        }
    }

    /**
     * Binds the 13 columns in table order; a null credit image is stored as an empty string.
     */
    private synchronized void insertItemIntoDatabase(T9Item item) {
        T9Utils.sInsertStatement.bindLong(1, item.mDataId);
        T9Utils.sInsertStatement.bindLong(2, item.mContactId);
        T9Utils.sInsertStatement.bindLong(3, item.mRawContactId);
        T9Utils.sInsertStatement.bindString(4, item.mData);
        T9Utils.sInsertStatement.bindString(5, item.mNormalizedData);
        T9Utils.sInsertStatement.bindString(6, item.mDisplayName);
        T9Utils.sInsertStatement.bindLong(7, item.mPhotoId);
        T9Utils.sInsertStatement.bindLong(8, item.mTimesContacted);
        T9Utils.sInsertStatement.bindString(9, item.mT9Key);
        T9Utils.sInsertStatement.bindString(10, item.mDisplayString);
        T9Utils.sInsertStatement.bindString(11, item.mDataTag);
        T9Utils.sInsertStatement.bindLong(12, item.mKeyType);
        T9Utils.sInsertStatement.bindString(13, item.mCreditImg == null ? ""
                : item.mCreditImg);
        T9Utils.sInsertStatement.executeInsert();
    }

    /**
     * Items rejected as duplicates are removed from the caller's collection, so later steps only
     * see accepted items.
     */
    private synchronized void insertItemsInternal(Collection<T9Item> items, boolean keepOrder) {
        Iterator<T9Item> iter = items.iterator();
        while (iter.hasNext()) {
            T9Item item = iter.next();
            if (!insertItemInternal(item, keepOrder)) {
                iter.remove();
            }
        }
    }

    /**
     * With delete false, returns a copy of the matching items in a reusable list. With delete
     * true, unlinks them from every map and returns them. Returns null when nothing is stored
     * under the index.
     */
    private synchronized ArrayList<T9Item> getItemsInternal(long index, int type,
            boolean delete) {
        ArrayList<T9Item> items = null;
        ArrayList<T9Item> list = null;
        switch (type) {
            case 1:
                if (delete) {
                    // The map's own list is returned and reused as the result once its items leave
                    // the other maps.
                    items = mContactId2Items.remove(index);
                    if (items != null && items.size() > 0) {
                        for (T9Item item : items) {
                            mRawContactId2Items.remove(item.mRawContactId);
                            mDataId2Items.remove(item.mDataId);
                        }
                    }
                } else {
                    list = mContactId2Items.get(index);
                    if (list != null) {
                        items = T9Utils.getReusableItemList();
                        items.addAll(list);
                    }
                }
                break;
            case 2:
                if (delete) {
                    items = mRawContactId2Items.remove(index);
                    if (items != null && items.size() > 0) {
                        ArrayList<T9Item> remains = mContactId2Items.get(items.get(0).mContactId);
                        // If the raw contact's items make up the whole contact list, the contact
                        // entry is dropped. Otherwise only items with this raw contact id are
                        // filtered out.
                        if (remains.size() == items.size()) {
                            mContactId2Items.remove(items.get(0).mContactId);
                        } else {
                            Iterator<T9Item> iter = remains.iterator();
                            while (iter.hasNext()) {
                                T9Item item = iter.next();
                                if (item.mRawContactId == index) {
                                    iter.remove();
                                }
                            }
                        }
                        for (T9Item item : items) {
                            mDataId2Items.remove(item.mDataId);
                        }
                    }
                } else {
                    list = mRawContactId2Items.get(index);
                    if (list != null) {
                        items = T9Utils.getReusableItemList();
                        items.addAll(list);
                    }
                }
                break;
            case 3:
                if (delete) {
                    T9Item item = mDataId2Items.remove(index);
                    if (item != null) {
                        items = T9Utils.getReusableItemList();
                        items.add(item);
                        list = mContactId2Items.get(item.mContactId);
                        ArrayList<T9Item> list2 = mRawContactId2Items.get(item.mRawContactId);
                        // When the item is the contact's only item, both its contact entry and its
                        // raw contact entry are dropped. Otherwise the item is removed from both
                        // lists by data id.
                        if (list.size() == 1) {
                            mContactId2Items.remove(item.mContactId);
                            mRawContactId2Items.remove(item.mRawContactId);
                        } else {
                            Iterator<T9Item> iter = list.iterator();
                            while (iter.hasNext()) {
                                T9Item current = iter.next();
                                if (current.mDataId == index) {
                                    iter.remove();
                                }
                            }
                            iter = list2.iterator();
                            while (iter.hasNext()) {
                                T9Item current = iter.next();
                                if (current.mDataId == index) {
                                    iter.remove();
                                }
                            }
                        }
                    }
                } else {
                    T9Item item = mDataId2Items.get(index);
                    if (item != null) {
                        items = T9Utils.getReusableItemList();
                        items.add(item);
                    }
                }
                break;
        }
        return items;
    }

    /**
     * Returns how many items were removed; 0 when none matched.
     */
    private synchronized int removeItemsInternal(long index, int type) {
        int count = 0;
        ArrayList<T9Item> items = getItemsInternal(index, type, true);
        if (items != null) {
            removeMatchResultsInternal(items);
            count = items.size();
            T9Utils.recyle(items);
        }
        return count;
    }

    /**
     * Mirrors insertMatchResultInternal: the name list may hold the number match when there is no
     * name match, so the same choice is made here. The recomputed matches are recycled after use.
     */
    private synchronized void removeMatchResultsInternal(Collection<T9Item> items) {
        for (T9Item item : items) {
            for (int i = 0; i < T9Utils.VALID_T9_KEY_COUNT; ++i) {
                char digit = T9Utils.convertIndexToT9Key(i);
                T9MatchResult match1 = T9Matcher.matchNumber(item, digit);
                if (match1 != null) {
                    mNumberMatchResults[i].remove(match1);
                }
                T9MatchResult match2 = T9Matcher.match(item, digit, true);
                if (match2 != null) {
                    mNameMatchResults[i].remove(match2);
                } else if (match1 != null) {
                    mNameMatchResults[i].remove(match1);
                }
                if (match1 != null) {
                    match1.recycle();
                }
                if (match2 != null) {
                    match2.recycle();
                }
            }
        }
    }

    /**
     * Duplicates are checked only against the same contact's items using equals. A duplicate
     * returns false before any map or list changes.
     */
    private synchronized boolean insertItemInternal(T9Item item, boolean keepOrder) {
        ArrayList<T9Item> list = mContactId2Items.get(item.mContactId);
        if (list == null) {
            list = new ArrayList<T9Item>();
            mContactId2Items.put(item.mContactId, list);
        } else {
            for (T9Item existItem : list) {
                if (existItem.equals(item)) {
                    return false;
                }
            }
        }
        list.add(item);

        list = mRawContactId2Items.get(item.mRawContactId);
        if (list == null) {
            list = new ArrayList<T9Item>();
            mRawContactId2Items.put(item.mRawContactId, list);
        }
        list.add(item);
        mDataId2Items.put(item.mDataId, item);
        insertMatchResultInternal(item, keepOrder);
        return true;
    }

    private synchronized void insertMatchResultsInternal(Collection<T9Item> items) {
        for (T9Item item : items) {
            insertMatchResultInternal(item, true);
        }
    }

    /**
     * Each item is tested against every valid key. The name list takes the name match, or the
     * number match when the name does not match that key.
     */
    private synchronized void insertMatchResultInternal(T9Item item, boolean keepOrder) {
        for (int i = 0; i < T9Utils.VALID_T9_KEY_COUNT; ++i) {
            char digit = T9Utils.convertIndexToT9Key(i);
            T9MatchResult match1 = T9Matcher.matchNumber(item, digit);
            if (match1 != null) {
                mNumberMatchResults[i].add(match1, keepOrder);
            }
            T9MatchResult match2 = T9Matcher.match(item, digit, true);
            if (match2 != null) {
                mNameMatchResults[i].add(match2, keepOrder);
            } else if (match1 != null) {
                mNameMatchResults[i].add(match1, keepOrder);
            }
        }
    }

    /**
     * Returns the first item of the contact that T9CallLogDepot.matchItem accepts for the call log
     * entry, or null.
     */
    synchronized T9Item getItem(long contactId, T9CallLogItem item) {
        T9Item t9Item = null;
        ArrayList<T9Item> items = mContactId2Items.get(contactId);
        if (items != null && items.size() > 0) {
            int l = items.size();
            int i = 0;
            for (; i < l; i++) {
                if (T9CallLogDepot.matchItem(items.get(i), item)) {
                    t9Item = items.get(i);
                    break;
                }
            }
        }
        return t9Item;
    }
}
