/*
 * Column-access contract for reading raw contact rows from an SQLite contacts database.
 * getRawCursor opens the cursor, and the other methods read one column of the current row, so they
 * expect the cursor to be positioned already. The generic getters return the column as the
 * requested class, while getData15 returns raw bytes.
 */
package com.galdavik.recovery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdavik.recovery.data.AllAccountsRawEntity;
import com.galdavik.recovery.query.RingtoneQuery;

public interface IRawQuery {
    Cursor getRawCursor(Context context, SQLiteDatabase db);

    /**
     * Builds an entity from the current row, carrying the custom ringtone passed in alongside it.
     */
    AllAccountsRawEntity getRawEntity(Cursor cursor, RingtoneQuery.RingtoneEntity customRingtone);

    long getRawId(Cursor cursor);

    String getMimetype(Cursor cursor);

    long getDataId(Cursor cursor);

    int getSuperPrimary(Cursor cursor);

    int getPrimary(Cursor cursor);

    <T> T getDataSync1(Cursor cursor, Class<T> clazz);

    <T> T getDataSync2(Cursor cursor, Class<T> clazz);

    <T> T getDataSync3(Cursor cursor, Class<T> clazz);

    <T> T getDataSync4(Cursor cursor, Class<T> clazz);

    <T> T getData1(Cursor cursor, Class<T> clazz);

    <T> T getData2(Cursor cursor, Class<T> clazz);

    <T> T getData3(Cursor cursor, Class<T> clazz);

    <T> T getData4(Cursor cursor, Class<T> clazz);

    <T> T getData5(Cursor cursor, Class<T> clazz);

    <T> T getData6(Cursor cursor, Class<T> clazz);

    <T> T getData7(Cursor cursor, Class<T> clazz);

    <T> T getData8(Cursor cursor, Class<T> clazz);

    <T> T getData9(Cursor cursor, Class<T> clazz);

    <T> T getData10(Cursor cursor, Class<T> clazz);

    <T> T getData11(Cursor cursor, Class<T> clazz);

    <T> T getData12(Cursor cursor, Class<T> clazz);

    <T> T getData13(Cursor cursor, Class<T> clazz);

    <T> T getData14(Cursor cursor, Class<T> clazz);

    /**
     * Returns bytes rather than a typed value, unlike the other data getters.
     */
    byte[] getData15(Cursor cursor);
}
