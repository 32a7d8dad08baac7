// Stands in for the device's vendor contacts helper library (group display names, name filters, social-network photos).
package com.htc.util.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import java.io.InputStream;
import java.net.URL;

public final class ContactsUtility {
    private static final String FAVORITE_GROUP = "Favorite_8656150684447252476_6727701920173350445";
    private static final String SYSTEM_GROUP_PREFIX = "System Group: ";

    private ContactsUtility() {
    }

    /** The title a user sees: "Favorites" for the favourites group, a system group without its prefix. */
    public static String getDisplayGroupName(Context context, String title) {
        if (title == null) {
            return null;
        }
        if (FAVORITE_GROUP.equals(title)) {
            return "Favorites";
        }
        if (title.startsWith(SYSTEM_GROUP_PREFIX)) {
            return title.substring(SYSTEM_GROUP_PREFIX.length());
        }
        return title;
    }

    /** A where-clause: the column starts with the filter, or one of its words does. */
    public static String getFiltePrefixrWhereStirng(String column, String filter) {
        String escaped = filter == null ? "" : filter.replace("!", "!!").replace("%", "!%")
                .replace("_", "!_");
        return "(" + column + " LIKE " + DatabaseUtils.sqlEscapeString(escaped + "%")
                + " ESCAPE '!' OR " + column + " LIKE "
                + DatabaseUtils.sqlEscapeString("% " + escaped + "%") + " ESCAPE '!')";
    }

    /** A where-clause over a contact name column: as the prefix filter above. */
    public static String getFilterContactNameWhereStirng(String column, String filter) {
        return getFiltePrefixrWhereStirng(column, filter);
    }

    /**
     * The image at a local file: address, or null: this host reads no network, so any other
     * address, or a file that does not decode, gives null.
     */
    public static Bitmap getFromRemote(String url) {
        if (url == null || !url.startsWith("file:")) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the contact's large social-network photo: none here, as this host reads no network
     * (see getFromRemote).
     */
    public static void handleSocialNetworkLargePhoto(Context context, long contactId) {
    }

    /** Ends a round of large-photo fetches: the end callback runs. */
    public static void handleSocialNetworkLargePhotoEnd(Runnable end) {
        if (end != null) {
            end.run();
        }
    }

    /** Whether the raw contact has a photo row; its id goes into the bundle as data_id. */
    public static boolean isRawContactHasPhoto(Context context, long rawContactId, Bundle out) {
        try (Cursor c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Data._ID}, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE}, null)) {
            if (c != null && c.moveToFirst()) {
                if (out != null) {
                    out.putLong("data_id", c.getLong(0));
                }
                return true;
            }
        }
        return false;
    }

    /** Deletes the raw contact's photo rows. */
    public static void deleteRawContactPhotoData(Context context, long rawContactId) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE});
    }
}
