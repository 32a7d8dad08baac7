// Stands in for the device's vendor additions to the contacts contract (group order, group thumbnails, default action).
package com.htc.provider;

import android.app.ActivityThread;

import java.io.File;

public final class ContactsContract {
    private ContactsContract() {
    }

    public static final class Groups {
        /**
         * A group's sortorder: the one HtcCustomOpenHelper gives each predefined group (Favorites
         * -5, Coworkers 20, Friends 30, Family 40, VIP 50); any other group takes the column's
         * default, 0.
         */
        public static int getDefaultGroupOrder(String title) {
            if (title == null) {
                return 0;
            }
            switch (title) {
                case "Favorite_8656150684447252476_6727701920173350445":
                    return -5;
                case "System Group: Coworkers":
                    return 20;
                case "System Group: Friends":
                    return 30;
                case "System Group: Family":
                    return 40;
                case "VIP":
                    return 50;
                default:
                    return 0;
            }
        }

        /**
         * A group's thumbnail file: in the provider's files directory, where its writers
         * (Context.openFileOutput with the file's name) put it; named apart from contacts' ones.
         */
        public static final class Thumbnail {
            public static String getGroupThumbnailPath(String title) {
                return new File(ActivityThread.currentApplication().getFilesDir(),
                        "group_" + Integer.toHexString(title.hashCode()) + ".png").getPath();
            }
        }
    }

    public static final class DefaultActionHelper {
        /**
         * Over a data row: how many contacts have that row as their default action
         * (contacts.default_action holds the data row's id).
         */
        public static final String IS_DEFAULT_ACTION = "(SELECT COUNT(*) FROM contacts"
                + " JOIN raw_contacts ON (raw_contacts.contact_id = contacts._id)"
                + " WHERE raw_contacts._id = data.raw_contact_id"
                + " AND contacts.default_action = data._id)";
    }
}
