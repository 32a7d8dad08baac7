// Stands in for the device's vendor additions to the contacts contract (group order, group thumbnails, default action).
package com.htc.provider;

public final class ContactsContract {
    private ContactsContract() {
    }

    public static final class Groups {
        /** The system groups come first in this order; every other group sorts after them. */
        private static final String[] SYSTEM_ORDER = {
                "Favorite_8656150684447252476_6727701920173350445", "System Group: Family",
                "System Group: Friends", "System Group: Coworkers", "VIP"};

        public static int getDefaultGroupOrder(String title) {
            for (int i = 0; i < SYSTEM_ORDER.length; i++) {
                if (SYSTEM_ORDER[i].equals(title)) {
                    return i + 1;
                }
            }
            return SYSTEM_ORDER.length + 1;
        }

        /**
         * A group's thumbnail file: in the provider's files directory, where its writers
         * (Context.openFileOutput with the file's name) put it; named apart from contacts' ones.
         */
        public static final class Thumbnail {
            public static final String THUMBNAIL_DIR =
                    "/data/data/com.android.providers.contacts/files/";

            public static String getGroupThumbnailPath(String title) {
                return THUMBNAIL_DIR + "group_" + Integer.toHexString(title.hashCode()) + ".png";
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
