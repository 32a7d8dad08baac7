/*
 * Loads every row of the view_groups view into a map keyed by the group _id. It reads 22 columns,
 * and the positions of those columns come from index constants assigned in declaration order.
 * GroupEntity.buildFromCursor turns each row into a GroupEntity while the cursor sits on that row.
 * The cursor is opened and closed inside getGroupEntity, so callers only ever see the finished
 * map.
 */
package com.galdavik.recovery.query;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdavik.recovery.data.GroupEntity;

import java.util.HashMap;

public class GroupQuery {

    /**
     * The trailing numbers are the positions that the index constants below resolve to, so this
     * order and the constant declarations must be changed together.
     */
    public static final String[] PROJECTIONS = new String[] {
        "_id", // 0
        "account_name", //1
        "account_type", //2
        "data_set", //3
        "sourceid", //4
        "version", //5
        "dirty", //6
        "title",//7
        "title_res",//8
        "notes",//9
        "system_id",//10
        "deleted",//11
        "group_visible",//12
        "should_sync",//13
        "auto_add",//14
        "favorites",//15
        "group_is_read_only",//16
        "sync1",//17
        "sync2",//18
        "sync3",//19
        "sync4",//20
        "group_ring" //21
    };

    /**
     * Static initializers run in textual order, so this counter must stay declared above the
     * constants. GROUP_ID_INDEX gets 0 and GROUP_RING_INDEX gets 21, which leaves the counter at
     * 22.
     */
    public static int BASE_INDEX = 0;
    public static final int GROUP_ID_INDEX = BASE_INDEX++;
    public static final int GROUP_ACCOUNT_NAME_INDEX = BASE_INDEX++;
    public static final int GROUP_ACCOUNT_TYPE_INDEX = BASE_INDEX++;
    public static final int GROUP_DATA_SET_INDEX = BASE_INDEX++;
    public static final int GROUP_SOURCE_ID_INDEX = BASE_INDEX++;
    public static final int GROUP_VERSION_INDEX = BASE_INDEX++;
    public static final int GROUP_DIRTY_INDEX = BASE_INDEX++;
    public static final int GROUP_TITLE_INDEX = BASE_INDEX++;
    public static final int GROUP_TITLE_RES_INDEX = BASE_INDEX++;
    public static final int GROUP_NOTES_INDEX = BASE_INDEX++;
    public static final int GROUP_SYSTEM_ID_INDEX = BASE_INDEX++;
    public static final int GROUP_DELETED_INDEX = BASE_INDEX++;
    public static final int GROUP_GROUP_VISIBLE_INDEX = BASE_INDEX++;
    public static final int GROUP_SHOULD_SYNC_INDEX = BASE_INDEX++;
    public static final int GROUP_AUTO_ADD_INDEX = BASE_INDEX++;
    public static final int GROUP_FAVORITES_INDEX = BASE_INDEX++;
    public static final int GROUP_GROUP_IS_READ_ONLY_INDEX = BASE_INDEX++;
    public static final int GROUP_SYNC1_INDEX = BASE_INDEX++;
    public static final int GROUP_SYNC2_INDEX = BASE_INDEX++;
    public static final int GROUP_SYNC3_INDEX = BASE_INDEX++;
    public static final int GROUP_SYNC4_INDEX = BASE_INDEX++;
    public static final int GROUP_RING_INDEX = BASE_INDEX++;

    public static HashMap<Long, GroupEntity> getGroupEntity(Context context, SQLiteDatabase db) {
        HashMap<Long, GroupEntity> groups = new HashMap<Long, GroupEntity>();

        // try-with-resources closes the cursor even if buildFromCursor throws partway through the
        // rows.
        try (Cursor c = db.query("view_groups", PROJECTIONS, null,
                null, null, null, "_id")) {
            // Rows come back sorted by _id, but the HashMap does not keep that order. A repeated
            // id would replace the earlier entry.
            while (c != null && c.moveToNext()) {
                long id = c.getLong(GROUP_ID_INDEX);
                GroupEntity data = GroupEntity.buildFromCursor(c);
                groups.put(id, data);
            }
        }
        // An empty view yields an empty map rather than null.
        return groups;
    }

}
