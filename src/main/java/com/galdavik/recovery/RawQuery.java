/*
 * Contract ContactsRecoverHelper uses to read the source contacts database: a cursor in which each
 * row carries a raw contact id plus one data row's mimetype and columns, and getters that read
 * those from the current row. The helper expects all rows of one raw contact to be adjacent and
 * resumes from a saved raw id passed to getRawCursor.
 */
package com.galdavik.recovery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdavik.recovery.data.RawEntity;

import java.io.File;

public interface RawQuery {
    /**
     * 构造原始联系人Cursor
     */
    Cursor getRawCursor(Context context, SQLiteDatabase db, long lastRawId,
                        boolean ignoreDiffLocal);

    /**
     * 获取原始联系人表中数据的ID
     */
    long getRawId(Cursor cursor);

    /**
     * 从Cursor中构造原始联系人记录
     */
    RawEntity getRawContactRecord(Cursor cursor);

    long getLocalGroupId(long hwCloudSystemGroupId);

    /**
     * 获取联系人头像存放目录
     */
    File getPhotosDir(Context context);

    RawEntity getDeletedRawEntity(Cursor cursor);

    /**
     * ContactsRecoverHelper treats a return of 1 as a deleted raw contact and skips all of its
     * rows.
     */
    int getDeleted(Cursor cursor);

    <T> T getData1(Cursor cursor, Class<T> clazz);

    /**
     * An empty source id keeps the entity out of the provider lookup during recovery.
     */
    String getSourceId(Cursor cursor);

    String getMimetype(Cursor cursor);

    long getDataId(Cursor cursor);

    <T> T getDataSync1(Cursor cursor, Class<T> clazz);

    <T> T getDataSync2(Cursor cursor, Class<T> clazz);

    <T> T getDataSync3(Cursor cursor, Class<T> clazz);

    <T> T getDataSync4(Cursor cursor, Class<T> clazz);

    <T> T getData2(Cursor cursor, Class<T> clazz);

    <T> T getData3(Cursor cursor, Class<T> clazz);

    <T> T getData4(Cursor cursor, Class<T> clazz);

    <T> T getData5(Cursor cursor, Class<T> clazz);

    <T> T getData6(Cursor cursor, Class<T> clazz);

    <T> T getData7(Cursor cursor, Class<T> clazz);

    <T> T getData8(Cursor cursor, Class<T> clazz);

    <T> T getData9(Cursor cursor, Class<T> clazz);

    <T> T getData10(Cursor cursor, Class<T> clazz);

    <T> T getData14(Cursor cursor, Class<T> clazz);

    byte[] getData15(Cursor cursor);
}
