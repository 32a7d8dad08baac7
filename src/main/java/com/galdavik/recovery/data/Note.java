/*
 * Wraps one note row as a single text read from data1, written back under the Note column for both
 * insert and update. The text itself is the compare key. isDifferentWith compares it with
 * TextUtils.equals, and toString masks it with ContactLogUtil.logGarbleMiddle.
 */
package com.galdavik.recovery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.recovery.RawQuery;

public final class Note extends AbsDataItem {
    private String mContent;

    public String getContent() {
        return mContent;
    }

    public static Note create(String content) {
        Note note = new Note();

        // Only the content is set, so no cursor is needed to build a note.
        note.mContent = content;

        return note;
    }

    @Override
    public Note buildFromCursor(Cursor cursor, RawQuery rawQuery) {
        super.buildFromCursor(cursor, rawQuery);

        mContent = rawQuery.getData1(cursor, String.class);

        return this;
    }

    @Override
    protected ContentValues getInsertContentValues() {
        return getContentValues();
    }

    @Override
    protected ContentValues getUpdateContentValues() {
        return getContentValues();
    }

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.Note.NOTE, mContent);
        return values;
    }

    @Override
    public String buildCompareKey() {
        // Returned unchanged, so a null note gives a null key and empty text gives an empty one.
        return mContent;
    }

    @Override
    public boolean isDifferentWith(Object obj) {
        if (obj instanceof Note) {
            Note noteItem = (Note) obj;
            // Two null contents count as equal, but null against an empty string counts as
            // different even though the keys differ too.
            return !TextUtils.equals(mContent, noteItem.mContent);
        }

        // Any non-Note argument, null included, is logged and treated as different.
        Log.e("AbsDataItem", "Illegal param for Note compare: " + obj);
        return true;
    }

    @Override
    public String toString() {
        return "Note{" +
                "mContent='" + ContactLogUtil.logGarbleMiddle(mContent) + '\'' +
                '}';
    }

    @Override
    protected String getMimeType() {
        return CommonDataKinds.Note.CONTENT_ITEM_TYPE;
    }
}
