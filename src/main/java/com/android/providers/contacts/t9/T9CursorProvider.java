/*
 * Serves T9 search hits as rows of a DataCursor. Contact and number matches from a
 * T9MatchResultList are mixed with call log items that the depot returns for the same key. The
 * three-argument constructor works out the total row count and the row where call log items start.
 * fillWindow maps each cursor row to either a call log item, written by T9CallLogDepot.fill, or a
 * match result, written by fill. onClose unregisters the cursor from the depot that produced the
 * call log items.
 */
package com.android.providers.contacts.t9;

import android.database.CursorWindow;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.providers.contacts.ContactsProviderHelper;

import java.util.ArrayList;
import java.util.List;

import miui.provider.ExtraContacts;

/**
 * A customized cursor provider for search results rapidly.
 */
public class T9CursorProvider implements DataCursor.DataProvider {
    /**
     * The no-argument constructor uses this list with mCount left at 0, so the loop in fillWindow
     * never runs and the null call log list is never read.
     */
    private static final List<T9MatchResult> EMPTY_RESULT = new ArrayList<T9MatchResult>();

    private List<T9MatchResult> mResults;
    private Bundle mExtras;
    private String mSearchKey;
    private List<T9CallLogItem> mCallLogItems;
    /**
     * Total rows the cursor reports: the results shown plus every call log item.
     */
    private int mCount;
    /**
     * Cursor row where the call log items begin; rows before it come straight from mResults.
     */
    private int mCallLogItemInsertPosition;
    /**
     * Set only by the three-argument constructor; onClose needs it to unregister.
     */
    private T9CallLogDepot mCallLogDepot;

    public T9CursorProvider() {
        mResults = EMPTY_RESULT;
    }

    /**
     * The copy shares the source's lists and extras by reference. Count and insert position are
     * copied; the depot is not.
     */
    public T9CursorProvider(T9CursorProvider copy) {
        mResults = copy.mResults;
        mExtras = copy.mExtras;
        mSearchKey = copy.mSearchKey;
        mCallLogItems = copy.mCallLogItems;
        mCount = copy.mCount;
        mCallLogItemInsertPosition = copy.mCallLogItemInsertPosition;
    }

    public T9CursorProvider(String searchKey, T9MatchResultList results,
            T9CallLogDepot callLogDepot) {
        long start = System.currentTimeMillis();
        mSearchKey = searchKey;
        mResults = results.getResults(true);
        mCallLogDepot = callLogDepot;
        mCallLogItems = callLogDepot.query(searchKey);
        // Number of results placed before the call log items: the SP entries and two more are left
        // out. Example: 10 results with 3 SP entries gives 10 - 3 - 2 = 5.
        int resultListSize = mResults.size() - results.getSpCount() - 2;
        // With SP items enabled and present, the divider extra marks the row after the shown
        // results and all call log items, and the count grows to cover all results. That is every
        // result when yellow page search is on, otherwise all but one. Example: 10 results and 2
        // call log items give a divider at 7, and a count of 9 + 2 = 11 with search off.
        if (ContactsProviderHelper.isYellowPageSpItemAvailable()
                && results.getSpCount() != 0) {
            mExtras = createContactSPDividerPosExtra(
                    resultListSize + mCallLogItems.size());
            mCount = mResults.size() - (ContactsProviderHelper.isYellowPageSearchAvailable() ? 0 : 1);
        } else {
            mCount = resultListSize;
        }
        mCount += mCallLogItems.size();
        mCallLogItemInsertPosition = resultListSize;
        T9Utils.plog(start, "build t9 cursor provider");
    }

    @Override
    public boolean requery(DataCursor cursor) {
        return false;
    }

    @Override
    public int fillWindow(DataCursor cursor, int startPos, CursorWindow window) {
        int count = mCount;
        int row = startPos;
        // Stops at mCount or when the window runs out of space. The full count is returned either
        // way, so a later call can continue from the next start position.
        while (row < count && window.allocRow()) {
            int index = row;
            // Example with insert position 5 and 2 call log items: row 3 reads result 3, row 6
            // reads call log item 1, and row 8 is shifted back past the call log items to read
            // result 6.
            if (row >= mCallLogItemInsertPosition
                    && row < mCallLogItemInsertPosition + mCallLogItems.size()) {
                index = row - mCallLogItemInsertPosition;
                T9CallLogDepot.fill(window, row, getColumnNames().length,
                        mCallLogItems.get(index));
            } else {
                if (row >= mCallLogItemInsertPosition + mCallLogItems.size()) {
                    index = row - mCallLogItems.size();
                }
                fill(window, row, getColumnNames().length,
                        mResults.get(index));
            }
            row++;
        }
        return count;
    }

    /**
     * Writes one match result across all cursor columns by index. Columns not handled below are
     * set to null.
     */
    private void fill(CursorWindow window, int row, int columnNum,
            T9MatchResult result) {
        T9Item item = result.getItem();
        for (int i = 0; i < columnNum; ++i) {
            switch (i) {
            // Columns 0 and 1 both receive the contact id.
            case 0:
            case 1:
                window.putLong(item.mContactId, row, i);
                break;
            case 2:
                if (item.mDisplayName == null) {
                    window.putNull(row, i);
                } else {
                    window.putString(item.mDisplayName, row, i);
                }
                break;
            case 3:
                if (item.mData == null) {
                    window.putNull(row, i);
                } else {
                    window.putString(item.mData, row, i);
                }
                break;
            case 4:
                // A photo id of 0 is written as null rather than 0.
                if (item.mPhotoId == 0) {
                    window.putNull(row, i);
                } else {
                    window.putLong(item.mPhotoId, row, i);
                }
                break;
            case 11:
                // Key type is reported only for name matches; number matches get 0.
                if (result instanceof T9NameMatchResult) {
                    window.putLong(item.mKeyType, row, i);
                } else {
                    window.putLong(0, row, i);
                }
                break;
            case 12:
                if (result.getMatchDetail() == null) {
                    window.putNull(row, i);
                } else {
                    window.putString(result.getMatchDetail(), row, i);
                }
                break;
            case 15:
                if (result.getDisplayString() == null) {
                    window.putNull(row, i);
                } else {
                    window.putString(result.getDisplayString(), row, i);
                }
                break;
            case 18:
                if (item.mNormalizedData == null) {
                    window.putNull(row, i);
                } else {
                    window.putString(item.mNormalizedData, row, i);
                }
                break;
            case 19:
                window.putLong(item.mDataId, row, i);
                break;
            case 22:
                if (item.mDataTag == null) {
                    window.putNull(row, i);
                } else {
                    window.putString(item.mDataTag, row, i);
                }
                break;
            case 27:
                // Empty as well as null credit images are written as null.
                if (TextUtils.isEmpty(item.mCreditImg)) {
                    window.putNull(row, i);
                } else {
                    window.putString(item.mCreditImg, row, i);
                }
                break;
            default:
                window.putNull(row, i);
            }
        }
    }

    /**
     * This unregisters the cursor from the call log depot that created this provider, if any.
     */
    @Override
    public void onClose(DataCursor cursor) {
        if (mCallLogDepot != null) {
            mCallLogDepot.removeDataCursor(cursor);
        }
    }

    @Override
    public String[] getColumnNames() {
        return ExtraContacts.T9Query.COLUMNS;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * Wraps the divider row index under the key the cursor extras expose.
     */
    private static Bundle createContactSPDividerPosExtra(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt(
                "contact_sp_divider_pos_in_t9_cursor",
                position);
        return bundle;
    }
}
