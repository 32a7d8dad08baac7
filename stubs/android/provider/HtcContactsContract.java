// Stands in for the device's vendor contract of the contacts provider's extra tables and paths.
package android.provider;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.File;

public final class HtcContactsContract {
    public static final Uri AUTHORITY_URI = ContactsContract.AUTHORITY_URI;

    private HtcContactsContract() {
    }

    /** Numbers blocked without a contact; the provider serves them at "blacknumbers". */
    public static final class BLOCKED_NUMBER {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blacknumbers");
    }

    /** The single password row that guards the blacklist. */
    public static final class BLACKLIST_PASSWORD {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "blacklist_password");
    }

    /** SIM contacts blocked by the SIM's serial number and record number. */
    public static final class BLOCKED_SIM {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "blocked_sim_contacts");
    }

    /** The blacklist feature switch; a plain device has it on. */
    public static final class BALCKLIST {
        public static final boolean enableBlacklist = true;
    }

    /** Pairs of contacts never to be suggested for joining. */
    public static final class SuggestException {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "suggest_exception");
    }

    public static final class SIMContacts {
        public static final Uri CONTENT_IMPORT_ALL_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "sim/import_all");
    }

    public static final class SpeedDial {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "speed_dial");
    }

    public static final class Groups {
        public static final Uri CONTENT_NAME_SUMMARY_URI =
                Uri.withAppendedPath(AUTHORITY_URI, "groups_name_summary");
    }

    public static final class Contacts {
        /**
         * The clause that keeps the my-contact card (a DeviceOnly raw contact) in a contacts
         * query, or-ed with the given selection.
         */
        public static String includeMyContactClause(String selection) {
            String clause = "ext_account_Type='DeviceOnly'";
            return android.text.TextUtils.isEmpty(selection) ? clause
                    : "(" + selection + ") OR " + clause;
        }
    }

    /**
     * Where a contact's thumbnail file lies: the provider's files directory, where its writers
     * (Context.openFileOutput with the file's name) put it.
     */
    public static final class ThumbnailsSequence {
        public static String getThumbnailName(long contactId) {
            return new File(ActivityThread.currentApplication().getFilesDir(), contactId + ".png")
                    .getPath();
        }
    }
}
