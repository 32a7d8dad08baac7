/*
 * Wraps a contacts cursor and shows its rows in a new order. With a non-empty filter, rows whose
 * display name matches the filter pattern earlier come first, grouped by match start 0 through 6,
 * and all other rows follow. The constructor builds an array that maps each virtual position to an
 * underlying row index. Every move method translates a virtual position through that array before
 * moving the wrapped cursor. setLimit caps getCount and the bounds checks of most move methods.
 * addExtrasToAbstractCursor separately merges a bundle into the wrapped cursor's extras.
 */
package com.android.providers.contacts.util;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.util.secutil.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CursorIndexer extends CursorWrapper {
    /**
     * Virtual position i maps to underlying row mVirturePosArray.get(i); its size is the full
     * ordered count before the limit is applied.
     */
    private ArrayList<Integer> mVirturePosArray = new ArrayList<Integer>();
    /**
     * Current virtual position: -1 means before the first row, and the visible count means after
     * the last.
     */
    private int mVirtureCurrentPos;
    /**
     * Caps the visible count; Integer.MAX_VALUE leaves it uncapped.
     */
    private int mLimit = Integer.MAX_VALUE;

    public CursorIndexer(Cursor cursor, String filter) {
        super(cursor);

        // An empty filter keeps the identity order 0 to count-1.
        if (filter.isEmpty()) {
            int cursorCnt = cursor.getCount();
            for (int i = 0; i < cursorCnt; i++) {
                mVirturePosArray.add(i);
            }
        } else {
            String display_name;
            int[] indexes = new int[2];
            ArrayList<Integer> result0 = new ArrayList<Integer>();
            ArrayList<Integer> result1 = new ArrayList<Integer>();
            ArrayList<Integer> result2 = new ArrayList<Integer>();
            ArrayList<Integer> result3 = new ArrayList<Integer>();
            ArrayList<Integer> result4 = new ArrayList<Integer>();
            ArrayList<Integer> result5 = new ArrayList<Integer>();
            ArrayList<Integer> result6 = new ArrayList<Integer>();
            ArrayList<Integer> result_none = new ArrayList<Integer>();
            // Buckets 0 to 6 hold rows whose first match starts at that index; bucket 7 holds
            // later matches, null names and non-matches.
            ArrayList<Integer>[] resultList = new ArrayList[8];
            resultList[0] = result0;
            resultList[1] = result1;
            resultList[2] = result2;
            resultList[3] = result3;
            resultList[4] = result4;
            resultList[5] = result5;
            resultList[6] = result6;
            resultList[7] = result_none;

            int cp = 0;
            String reg1;
            String p;
            StringBuilder re = new StringBuilder();
            int columnIndex;
            // Under a Korean default locale the alternate display name is preferred when the
            // cursor has that column.
            if (Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
                columnIndex = cursor.getColumnIndex("display_name_alt");
                if (columnIndex == -1) {
                    columnIndex = cursor.getColumnIndex("display_name");
                }
            } else {
                columnIndex = cursor.getColumnIndex("display_name");
            }
            // Without a name column no matching is possible, so the identity order is used.
            if (columnIndex == -1) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    mVirturePosArray.add(i);
                }
            } else {
                Pattern pattern;

                reg1 = filter.toLowerCase();

                // Escape every non-alphanumeric character of the filter for use in a regex
                for (int i = 0; i < reg1.length(); i++) {
                    if (Character.isLetterOrDigit(reg1.charAt(i))) {
                        re.append(reg1.charAt(i));
                    } else {
                        re.append("\\").append(reg1.charAt(i));
                    }
                }
                p = KoreanPatternHelper.getPattern(re.toString());

                pattern = Pattern.compile("(" + p + ")");

                // Group rows by match start position (0..6), everything else goes last
                if (cursor.moveToFirst()) {
                    do {
                        display_name = cursor.getString(columnIndex);
                        // A name whose first match starts at 2 lands in bucket 2, and a start of 9
                        // is clamped into bucket 7 alongside null names and non-matches.
                        if (display_name == null
                                || !findPos(display_name, pattern, indexes)) {
                            indexes[0] = 7;
                        } else {
                            if (indexes[0] > 7) {
                                indexes[0] = 7;
                            }
                        }
                        // cp counts rows from 0 in cursor order, so it equals the underlying
                        // position of the current row.
                        resultList[indexes[0]].add(cp++);

                    } while (cursor.moveToNext());
                    // Joining the buckets in index order sorts rows by match start and keeps the
                    // original order within each bucket; an empty cursor leaves the array empty.
                    for (int i = 0; i < 8; ++i) {
                        mVirturePosArray.addAll(resultList[i]);
                    }
                }
            }
        }

        // Navigation starts before the first virtual row, wherever the scan left the wrapped
        // cursor.
        mVirtureCurrentPos = -1;
    }

    /**
     * Example: with 10 ordered rows and a limit of 3, getCount returns 3 and moveToPosition(3)
     * fails.
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * Lowercases the text and records the start and end of the first non-empty match in indexes;
     * an empty match, no match or an exception returns false and leaves indexes unchanged.
     */
    public boolean findPos(String t, Pattern pattern, int[] indexes) {
        boolean isfind = false;

        t = t.toLowerCase();
        try {
            Matcher m = pattern.matcher(t);
            if (m.find()) {
                if (m.start() != m.end()) {
                    isfind = true;
                    indexes[0] = m.start();
                    indexes[1] = m.end();
                }
            }
        } catch (Exception e) {
            Log.secE("CursorIndexer","search highlight exception!");
        }
        return isfind;
    }

    @Override
    public int getCount() {
        return Math.min(mVirturePosArray.size(), mLimit);
    }

    @Override
    public boolean move(int offset) {
        // A relative move past the visible end fails and leaves the position unchanged; a move
        // before the start parks the position at -1.
        if ((mVirtureCurrentPos + offset) >= Math.min(mVirturePosArray.size(), mLimit)) {
            return false;
        }
        if ((mVirtureCurrentPos + offset) < 0) {
            mVirtureCurrentPos = -1;
            return false;
        }

        mVirtureCurrentPos += offset;
        return super.moveToPosition(mVirturePosArray.get(mVirtureCurrentPos));
    }

    @Override
    public boolean moveToFirst() {
        // Virtual row 0 is the first entry of the ordered array, which is the earliest-matching
        // row when a filter was given.
        if (mVirturePosArray.size() == 0)
            return false;
        mVirtureCurrentPos = 0;
        return super.moveToPosition(mVirturePosArray.get(mVirtureCurrentPos));
    }

    @Override
    public boolean moveToLast() {
        if (Math.min(mVirturePosArray.size(), mLimit) <= 0)
            return false;
        mVirtureCurrentPos = Math.min(mVirturePosArray.size(), mLimit) - 1;
        return super.moveToPosition(mVirturePosArray.get(mVirtureCurrentPos));
    }

    @Override
    public boolean moveToNext() {
        // Running past the end sets the position to the visible count, so isAfterLast then reports
        // true.
        if ((mVirtureCurrentPos + 1) >= Math.min(mVirturePosArray.size(), mLimit)) {
            mVirtureCurrentPos = Math.min(mVirturePosArray.size(), mLimit);
            return false;
        }
        mVirtureCurrentPos++;

        return super.moveToPosition(mVirturePosArray.get(mVirtureCurrentPos));
    }

    @Override
    public boolean moveToPosition(int position) {
        // Positions are virtual, and the array translates them to the wrapped cursor's row.
        if (position >= Math.min(mVirturePosArray.size(), mLimit)) {
            return false;
        }
        if (position < 0) {
            mVirtureCurrentPos = -1;
            return false;
        }
        mVirtureCurrentPos = position;
        return super.moveToPosition(mVirturePosArray.get(mVirtureCurrentPos));
    }

    @Override
    public boolean moveToPrevious() {
        // From the first row, or from before it, there is nowhere to go back, and the position
        // stays as it is.
        if (mVirtureCurrentPos <= 0) {
            return false;
        }

        mVirtureCurrentPos--;

        return super.moveToPosition(mVirturePosArray.get(mVirtureCurrentPos));
    }

    @Override
    public int getPosition() {
        // Reports the virtual position, not the wrapped cursor's row index.
        return mVirtureCurrentPos;
    }

    @Override
    public boolean isAfterLast()
    {
        return mVirtureCurrentPos == Math.min(mVirturePosArray.size(), mLimit);
    }

    @Override
    public boolean isBeforeFirst() {
        return mVirtureCurrentPos == -1;
    }

    @Override
    public boolean isFirst() {
        return mVirtureCurrentPos == 0;
    }

    @Override
    public boolean isLast() {
        // The nonnegative check keeps an empty cursor, at -1 with count 0, from reporting itself
        // as last, since -1 + 1 equals 0.
        return mVirtureCurrentPos >= 0
                && mVirtureCurrentPos + 1 == Math.min(mVirturePosArray.size(), mLimit);
    }

    /**
     * Only an AbstractCursor is changed; keys in the given extras override existing keys of the
     * same name because they are put last.
     */
    public void addExtrasToAbstractCursor(Bundle extras) {
        if (mCursor instanceof AbstractCursor) {
            AbstractCursor aCursor = (AbstractCursor) mCursor;
            // Merge the given extras into the wrapped cursor's existing extras
            Bundle cursorExtras = aCursor.getExtras();
            Bundle newExtras = new Bundle();
            if (cursorExtras != null) {
                newExtras.putAll(cursorExtras);
            }
            if (extras != null) {
                newExtras.putAll(extras);
            }
            ((AbstractCursor)mCursor).setExtras(newExtras);
        }
    }
}
