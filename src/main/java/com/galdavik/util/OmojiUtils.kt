/*
 * Opens and prunes image files kept under the app's files directory for the omoji photo data kind.
 * getImageAssetFileDescriptor checks the caller's permission, validates the mode and a
 * three-segment URI, and treats the middle segment as a subdirectory and the last as a file name.
 * It rejects paths that resolve outside filesDir through isInside before opening. cleanPhotos runs
 * cleanupUnusedOmojiPhoto at most once per 24 hours, which deletes files in the omoji directory
 * that no omoji photo row names.
 */
package com.galdavik.util

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.Data
import android.util.Log
import com.android.providers.contacts.ContactsDatabaseHelper
import com.android.providers.contacts.ContactsDatabaseHelper.Tables
import com.android.providers.contacts.util.ContactsPermissions
import com.galdavik.ext.ContactLogUtil
import com.google.common.collect.Sets
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.jvm.JvmStatic

object OmojiUtils {

    private const val IMAGE_URI_PATH_SEGMENT_SIZE = 3
    private const val OMOJI_FILE_PATH = "omoji"
    private const val TAG = "OmoijUtils"
    const val OMOJI_URI = "omoji_uri"
    const val OMOJI_EXTRA_DATA = "omoji_extra_data"
    /**
     * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    const val PHOTO_CLEANUP_RATE_LIMIT = 24 * 60 * 60 * 1000
    /**
     * Held only in memory, so it starts at 0 and the first cleanPhotos call in a process always
     * runs the cleanup.
     */
    private var lastOmojiPhotoCleanup: Long = 0

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getImageAssetFileDescriptor(context: Context?, uri: Uri?, mode: String?): AssetFileDescriptor {
        ContactsPermissions.enforceCallingOrSelfPermission(context,
                "oplus.permission.OPLUS_COMPONENT_SAFE")
        val isReadOnly = mode == "r"
        // Only r, w and rw are accepted, and anything else, null included, throws.
        if (!isReadOnly && mode != "w" && mode != "rw") {
            throw IllegalArgumentException("Photos retrieved by key can only be read or write.")
        }
        val pathSegmentSize = uri?.pathSegments?.size ?: 0
        if (pathSegmentSize != IMAGE_URI_PATH_SEGMENT_SIZE) {
            throw IllegalArgumentException("Uri pathSegment size must more than $IMAGE_URI_PATH_SEGMENT_SIZE")
        }
        val fileName = uri?.lastPathSegment
        // The middle segment picks the subdirectory under filesDir, which is omoji in the example
        // above.
        val filePath = uri?.pathSegments?.get(1)
        var target: File? = null
        val writeable = mode != "r"
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "filepath = $filePath fileName =  $fileName writeable = $writeable")
        }
        try {
            if (fileName != null && !filePath.isNullOrEmpty()) {
                val base = context?.filesDir ?: File("")
                val dir = File(context?.filesDir, filePath)
                val candidate = File(dir, fileName)
                // Both checks compare canonical paths, so a name with .. that resolves outside
                // filesDir leaves target null and ends in FileNotFoundException.
                if (isInside(base, dir) && isInside(dir, candidate)) {
                    if (!dir.exists() && writeable) {
                        dir.mkdirs()
                    }
                    target = candidate
                    if (writeable) {
                        // Writable opens always start from an empty file, because existing content
                        // is discarded before the descriptor is returned.
                        if (target.exists()) {
                            target.delete()
                        }
                        target.createNewFile()
                    }
                }
            }
        } catch (ioe: IOException) {
            // Errors from canonicalizing or creating the file are only logged, and the exists
            // check below then decides whether to throw.
            Log.e(TAG, "openAssetFileInner: e = $ioe")
        }
        if (target != null && target.exists()) {
            val fd = ParcelFileDescriptor.open(target, ParcelFileDescriptor.parseMode(mode))
            // A length of -1 makes the descriptor span the whole file from offset 0.
            return AssetFileDescriptor(fd, 0L, -1L)
        }
        throw FileNotFoundException(uri?.toString())
    }

    @Throws(IOException::class)
    private fun isInside(parent: File, child: File): Boolean {
        val parentPath = parent.canonicalPath
        val childPath = child.canonicalPath
        // The appended separator stops a sibling such as files/omojiX from passing as inside
        // files/omoji, and a path equal to the parent fails.
        return childPath.startsWith(parentPath + File.separator)
    }

    @JvmStatic
    fun cleanPhotos(context: Context?, dbHelper: ContactsDatabaseHelper?) {
        val now = System.currentTimeMillis()
        val timeSinceLastOmojiPhotoCleanup = now - lastOmojiPhotoCleanup
        // For example, a call 23 hours after the last run does nothing. The timestamp is set
        // before cleanup, so a failed cleanup waits for the next window.
        if (timeSinceLastOmojiPhotoCleanup > PHOTO_CLEANUP_RATE_LIMIT) {
            lastOmojiPhotoCleanup = now
            cleanupUnusedOmojiPhoto(context, dbHelper)
        }
    }

    @JvmStatic
    private fun cleanupUnusedOmojiPhoto(context: Context?, dbHelper: ContactsDatabaseHelper?) {
        if (dbHelper == null) {
            return
        }
        val db = dbHelper.readableDatabase
        val photoMimetypeId = dbHelper.getMimeTypeId(db, "vnd.android.cursor.item/omoji_photo")
        val dbPhotoUrlSet = Sets.newHashSet<String?>()
        var cursor: Cursor? = null
        // Get photo file name from database;
        try {
            cursor = db.query(Tables.VIEW_DATA,
                    arrayOf<String>(Data.DATA1),
                    "mimetype_id=$photoMimetypeId" + " AND " + Data.DATA1 + " IS NOT NULL",
                    null, null, null, null)
            while (cursor.moveToNext()) {
                val photoUri: Uri = Uri.parse(cursor.getString(0))
                // Only the last segment is kept, because files are matched by bare name.
                dbPhotoUrlSet.add(photoUri.lastPathSegment)
            }
        } catch (e: Exception) {
            Log.e(TAG, "cleanupUnusedOmojiPhoto Exception in query photo id e = $e")
            // Returning here means no file is deleted against a set that a failed query left empty
            // or partial.
            return
        } finally {
            cursor?.close()
        }

        // Delete unused photo file;
        try {
            val fileDir = File(context?.filesDir, OMOJI_FILE_PATH)
            if (!fileDir.exists())
                return
            val files = fileDir.listFiles() ?: return
            for (file in files) {
                // Any entry whose name is absent from the set is deleted, whatever its type.
                if (!dbPhotoUrlSet.contains(file.name)) {
                    file.delete()
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "cleanupUnusedOmojiPhoto Exception in delete file e = $e")
        }
    }
}
