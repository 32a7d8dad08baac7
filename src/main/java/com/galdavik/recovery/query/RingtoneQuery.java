/*
 * Reads each raw contact's custom ringtone and custom vibration from the raw_contacts table of a
 * given database, keyed by raw contact _id. getRingtoneEntities first tries the projection with
 * both columns. If that throws, it reports event 25 to RecoveryTracker, discards partial results
 * and retries with the ringtone-only projection, leaving vibration null. If the fallback also
 * fails, whatever it read before the error is returned.
 */
package com.galdavik.recovery.query;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdavik.recovery.RecoveryTracker;

import java.util.HashMap;

public class RingtoneQuery {

    /**
     * Indexes shared by both projections. RINGTONE_INDEX is valid for either cursor, while
     * VIBRATION_INDEX exists only in RINGTONE_VIBRATION_PROJECTIONS.
     */
    public static final int ID_INDEX = 0;
    public static final int RINGTONE_INDEX = 1;
    public static final int VIBRATION_INDEX = 2;
    private static final String TAG = "RingtoneQuery";

    public static String[] RINGTONE_VIBRATION_PROJECTIONS = {
        "_id", // 0
        "custom_ringtone", // 1
        "custom_vibration", // 2
    };

    public static String[] RINGTONE_PROJECTIONS = {
        "_id", // 0
        "custom_ringtone", // 1
    };

    private static Cursor getRingtoneCursor(final Context context, final SQLiteDatabase db) {
        // With no selection, every raw_contacts row is returned, deleted ones included, ordered by
        // _id.
        Cursor cursor = db.query("raw_contacts",
                RingtoneQuery.RINGTONE_PROJECTIONS, null, null, null, null,
                "_id");
        return cursor;
    }

    private static Cursor getRingtoneAndVibrationCursor(final Context context,
            final SQLiteDatabase db) {
        Cursor cursor = db.query("raw_contacts",
                RingtoneQuery.RINGTONE_VIBRATION_PROJECTIONS, null, null, null, null,
                "_id");
        return cursor;
    }

    public static HashMap<Long, RingtoneEntity> getRingtoneEntities(final Context context,
            final SQLiteDatabase db) {
        final HashMap<Long, RingtoneEntity> ringtoneEntities = new HashMap<>();
        try (Cursor ringtoneCursor = getRingtoneAndVibrationCursor(context, db)) {
            // A null cursor ends the loop and leaves the map empty instead of throwing.
            while (ringtoneCursor != null && ringtoneCursor.moveToNext()) {
                ringtoneEntities.put(ringtoneCursor.getLong(ID_INDEX),
                        RingtoneEntity.buildFromFullCursor(ringtoneCursor));
            }
        } catch (Exception e) {
            Log.d(TAG, "getRingtoneAndVibrationCursor error " + e);
            RecoveryTracker.INSTANCE.onEvent(25,
                    "ringtone1:" + e);
            // Fall back to the ringtone-only projection
            try (Cursor ringtoneCursor = getRingtoneCursor(context, db)) {
                // The first attempt may have added entries before it failed, so they are dropped
                // to keep the result entirely from the fallback cursor.
                ringtoneEntities.clear();
                while (ringtoneCursor != null && ringtoneCursor.moveToNext()) {
                    ringtoneEntities.put(ringtoneCursor.getLong(ID_INDEX),
                            RingtoneEntity.buildFromCursor(ringtoneCursor));
                }
            } catch (Exception ex) {
                Log.d(TAG, "getRingtoneCursor error " + ex);
                RecoveryTracker.INSTANCE.onEvent(25,
                        "ringtone2:" + ex);
            }
        }
        return ringtoneEntities;
    }

    /**
     * Fields are package-private, so code in this package reads them directly.
     */
    public static class RingtoneEntity {
        String mRingtone;
        String mVibration;

        private static RingtoneEntity buildFromFullCursor(final Cursor ringtoneCursor) {
            RingtoneEntity entity = new RingtoneEntity();
            entity.mRingtone = ringtoneCursor.getString(RingtoneQuery.RINGTONE_INDEX);
            entity.mVibration = ringtoneCursor.getString(RingtoneQuery.VIBRATION_INDEX);
            return entity;
        }

        /**
         * Sets vibration to null because the ringtone-only cursor has no column at
         * VIBRATION_INDEX.
         */
        private static RingtoneEntity buildFromCursor(final Cursor ringtoneAndVibrationCursor) {
            RingtoneEntity entity = new RingtoneEntity();
            entity.mRingtone = ringtoneAndVibrationCursor.getString(RingtoneQuery.RINGTONE_INDEX);
            entity.mVibration = null;
            return entity;
        }
    }
}
