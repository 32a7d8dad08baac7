/*
 * Exposes rows that a DataProvider produces on demand as a windowed Android cursor. Rows reach the
 * cursor only through fillWindow. onMove calls it whenever the requested position lies outside the
 * current CursorWindow, and getCount calls it from row 0 while the total is unknown. The count is
 * learned only from a fill that starts at row 0, and requery and setWindow reset it so the next
 * getCount refills. Column names, extras, closing and requerying are delegated to the provider,
 * which receives this cursor in each callback.
 */
package com.android.providers.contacts.t9;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * A cursor implementation that correctly implements movement within the provided set of data
 */

public class DataCursor extends AbstractWindowedCursor {
    private static final int NO_COUNT = -1;

    private static final String TAG = "DataCursor";

    private final DataProvider mProvider;

    private final String mQuery;

    /**
     * Total reported by the provider for a fill starting at row 0; NO_COUNT until then and again
     * after requery or setWindow.
     */
    private int mCount = NO_COUNT;

    private final String mName;

    /**
     * Built from the provider's columns on the first getColumnIndex call and kept for the life of
     * the cursor.
     */
    private HashMap<String, Integer> mColumnNameMap;

    public DataCursor(String query, DataProvider provider, String name) {
        // TextUtils.isEmpty rejects both a null and a zero-length query.
        if (TextUtils.isEmpty(query)) {
            throw new IllegalArgumentException("query object cannot be null");
        } else if (provider == null) {
            throw new IllegalArgumentException("provider object cannot be null");
        } else if ((provider.getColumnNames() == null) || (provider.getColumnNames().length == 0)) {
            throw new IllegalArgumentException("columns object cannot be null or empty");
        }

        mProvider = provider;

        mQuery = query;

        mName = name;

        // Extras are copied from the provider once, at construction.
        setExtras(provider.getExtras());
    }

    /**
     * Returns true in every case; its only work is making sure the window covers newPosition.
     */
    public boolean onMove(int oldPosition, int newPosition) {

        // Make sure the row at newPosition is present in the window
        if (mWindow == null || newPosition < mWindow.getStartPosition()
                || newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows())) {
            // The refill uses newPosition as the window start, so jumping far past the loaded rows
            // rebuilds the window from the target row onwards.
            fillWindow(newPosition);
        }

        return true;
    }

    @Override
    public int getCount() {
        // The first call fills from row 0, the only kind of fill that records the count.
        if (mCount == NO_COUNT) {
            fillWindow(0);
        }
        // If that fill failed with IllegalStateException, the count stays unknown and 0 is
        // returned.
        return mCount == NO_COUNT ? 0 : mCount;
    }

    @Override
    public String[] getColumnNames() {
        return mProvider.getColumnNames();
    }

    public int getColumnIndex(String columnName) {
        if (mColumnNameMap == null) {
            String[] columns = getColumnNames();
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            int len = columns.length;
            for (int i = 0; i < len; i++) {
                // With duplicate column names, the later index overwrites the earlier one, so the
                // last occurrence wins.
                map.put(columns[i], Integer.valueOf(i));
            }
            mColumnNameMap = map;
        }

        Integer i = mColumnNameMap.get(columnName);
        if (i != null) {
            return i.intValue();
        } else {
            return -1;
        }
    }

    @Override
    public void close() {
        super.close();
        // The provider's onClose runs after the superclass close, so isClosed is already true
        // inside it.
        mProvider.onClose(this);
    }

    @Override
    public boolean requery() {
        if (isClosed()) {
            return false;
        }

        // Under the cursor lock, the position returns to before the first row and the count
        // becomes unknown, so the next move or getCount triggers a fresh fill. If the provider
        // declines, false is returned with the window already cleared.
        synchronized (this) {
            if (mWindow != null) {
                mWindow.clear();
            }
            mPos = -1;
            mCount = NO_COUNT;

            if (!mProvider.requery(this)) {
                return false;
            }
        }

        boolean result = false;
        // An IllegalStateException from the superclass requery is logged and reported as false.
        try {
            result = super.requery();
        } catch (IllegalStateException e) {
            Log.w(TAG, "requery() failed " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void setWindow(CursorWindow window) {
        super.setWindow(window);
        // A replaced window says nothing about the total, so getCount must refill from row 0.
        mCount = NO_COUNT;
    }

    @Override
    protected void finalize() {
        try {
            // Closes a cursor that nobody closed, so the provider still receives onClose. The
            // superclass finalizer runs even if close throws.
            if (!isClosed()) {
                // the cursor was never closed: close it and warn about it
                close();
                Log.w(TAG, "Finalizing data cursor " + mName + ", which hass not been deactived "
                        + "or closed");
            }
        } finally {
            super.finalize();
        }
    }

    public interface DataProvider {
        public Bundle getExtras();

        public void onClose(DataCursor cursor);

        public boolean requery(DataCursor cursor);

        public String[] getColumnNames();

        /**
         * Writes rows starting at pos into window and returns a row count; the cursor keeps that
         * count as its total only when pos is 0.
         */
        public int fillWindow(DataCursor cursor, int pos, CursorWindow window);
    }

    public String getQuery() {
        return mQuery;
    }

    public void onDataChanged() {
        onChange(false);
    }

    private void fillWindow(int startPos) {
        long timeStart = System.currentTimeMillis();
        // Reuses or creates the window under mName and holds a reference during the fill, so it is
        // not released underneath the provider.
        clearOrCreateWindow(mName);
        mWindow.acquireReference();
        try {
            mWindow.setNumColumns(mProvider.getColumnNames().length);
            mWindow.setStartPosition(startPos);
            int count = mProvider.fillWindow(this, startPos, mWindow);
            // A fill from a later start leaves mCount unchanged.
            if (startPos == 0) {
                mCount = count;
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "fillWindow() failed " + e.getMessage(), e);
        } finally {
            mWindow.releaseReference();
        }
        long timeSpend = System.currentTimeMillis() - timeStart;
        Log.v(TAG, "[" + timeSpend + "]ms to fillWindow");
    }
}
