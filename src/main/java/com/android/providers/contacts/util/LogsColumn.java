/*
 * Defines constants for the logs content provider: column projections, content URIs,
 * duration-group names and fixed sets of integer log-type ids. Nested helpers turn each id set
 * into an SQL IN list or a comma list, map a log type to its duration group through a static map
 * built once when DurationHelper initializes, and test Korea-specific call types only while a CSC
 * feature flag is enabled.
 */
package com.android.providers.contacts.util;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sec.android.app.CscFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class LogsColumn {
    public static final class Logs implements BaseColumns {
        public static final String[] CALL_PROJECTION = new String[]{"_id", "number", "date", "duration", "new", "type", "name", "numbertype", "numberlabel"};
        public static final String[] LOG_PROJECTION = new String[]{"_id", "number", "date", "duration", "type", "new", "name", "numbertype", "numberlabel", "messageid", "cityid", "fname", "lname", "bname"};
        public static final String[] PHONES_PROJECTION = new String[]{"_id", "display_name", "type", "label", "number", "lookup"};
        public static final String[] EMAIL_PROJECTION = new String[]{"contact_id", "lookup"};
        public static final String[] CONTACT_PROJECTION = new String[]{"_id", "display_name"};
        public static final Uri CONTENT_URI = Uri.parse("content://logs/historys");
        public static final Uri ADD_CONTENT_URI = Uri.parse("content://logs/addcall");
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://logs/historys/filter");
        /**
         * These duration names are not final; DurationHelper copies their current values as map
         * keys when its static initializer runs, so reassigning them afterwards does not change
         * the map.
         */
        public static String TYPEDURATION_CALL = "calldur";
        public static String TYPEDURATION_IMS = "imscontentshareddur";
        public static String TYPEDURATION_VIDEO = "videodur";
        public static String TYPEDURATION_VOIP = "voipdur";
        public static String TYPEDURATION_VOLTE = "voltedur";
        public static String TYPEDURATION_VOWIFI = "vowifidur";

        public static class MultiPartyCallConcept {
        }

        public static class KOR {
            /**
             * True only when the Korea caller-ID feature is enabled and the type is 11, 12 or 50;
             * since 50 is also the incoming roaming type, a type of 50 passes both this check and
             * IS_ROMING_INCOMMINGTYPE.
             */
            public static boolean IS_ROMING_OUTGOINGTYPE(int type) {
                if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea") && (11 == type || 12 == type || 50 == type)) {
                    return true;
                }
                return false;
            }

            public static boolean IS_SWITCHED_CALL_SKIP(ContentValues cv) {
                // The && chain reads cv only when the feature is on, and reads "type" only after
                // "logtype" equals 500. When the feature is on, cv must hold integer values for
                // both keys, because getAsInteger yields null for a missing key and intValue would
                // then throw.
                if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea") && 500 == cv.getAsInteger("logtype").intValue() && 30 == cv.getAsInteger("type").intValue()) {
                    return true;
                }
                return false;
            }

            public static boolean IS_ROMING_INCOMMINGTYPE(int type) {
                if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea") && 50 == type) {
                    return true;
                }
                return false;
            }
        }

        public static class CTCFeature {
        }

        /** Maps each duration group name to the log types it covers. */
        public static class DurationHelper {
            /**
             * A LinkedHashMap keeps insertion order, so lookups and the key list always go call,
             * video, voip, ims, volte, vowifi.
             */
            static LinkedHashMap<String, ArrayList<Integer>> mMapDuration;

            static {
                ArrayList<Integer> dur_call = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(100)}));
                // Video is the only group with two log types, so both 500 and 900 resolve to the
                // video duration name.
                ArrayList<Integer> dur_video = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(500), Integer.valueOf(900)}));
                ArrayList<Integer> dur_voip = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(800)}));
                ArrayList<Integer> dur_ims = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(1100)}));
                ArrayList<Integer> dur_volte = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(1000)}));
                ArrayList<Integer> dur_vowifi = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(1150)}));
                mMapDuration = new LinkedHashMap();
                mMapDuration.put(Logs.TYPEDURATION_CALL, dur_call);
                mMapDuration.put(Logs.TYPEDURATION_VIDEO, dur_video);
                mMapDuration.put(Logs.TYPEDURATION_VOIP, dur_voip);
                mMapDuration.put(Logs.TYPEDURATION_IMS, dur_ims);
                mMapDuration.put(Logs.TYPEDURATION_VOLTE, dur_volte);
                mMapDuration.put(Logs.TYPEDURATION_VOWIFI, dur_vowifi);
            }

            /**
             * Scans the groups in insertion order and returns the first whose list contains the
             * type. The int is boxed so that contains compares by value. For example, 900 gives
             * "videodur", while 200 matches no group and gives null.
             */
            public static String getTypeGroupStringByLogType(int log_type) {
                String groupString = null;
                for (String s : mMapDuration.keySet()) {
                    if (mMapDuration.get(s).contains(log_type)) {
                        groupString = s;
                        break;
                    }
                }
                return groupString;
            }

            public static ArrayList<String> getTypeGroupStrings() {
                // Returns a new list in insertion order, so changes to it do not reach the map.
                return new ArrayList(mMapDuration.keySet());
            }
        }

        public static class LogTypeEmail {
            private static final int[] IDS_FOR_EMAIL = new int[]{400, 700};

            // Formats the ids as an SQL IN list, e.g. "(400, 700)".
            public static String getIdInClause() {
                return Arrays.toString(IDS_FOR_EMAIL).replace("[", "(").replace("]", ")");
            }

            public static String getIds() {
                // Strips the parentheses and leaves the ", " separators, so this yields "400,
                // 700".
                return getIdInClause().replace("(", "").replace(")", "");
            }
        }

        public static class LogTypeVoiceMail {
        }

        public static class LogTypeMessage {
            private static final int[] IDS_FOR_MESSAGE = new int[]{200, 300};

            public static String getIdInClause() {
                return Arrays.toString(IDS_FOR_MESSAGE).replace("[", "(").replace("]", ")");
            }

            public static String getIds() {
                return getIdInClause().replace("(", "").replace(")", "");
            }
        }

        public static class LogTypeMessageSupported {
        }

        public static class LogTypeCall {
            /**
             * The clause keeps this array order as written, starting "(950, 800, 100, ...".
             */
            private static final int[] IDS_FOR_CALL = new int[]{950, 800, 100, 150, 110, 500, 900, 1350, 1400, 1000, 1150, 1100, 1450};

            public static String getIdInClause() {
                return Arrays.toString(IDS_FOR_CALL).replace("[", "(").replace("]", ")");
            }

            public static String getIds() {
                return getIdInClause().replace("(", "").replace(")", "");
            }
        }

        public static class LogTypeGED {
            /**
             * Every id here also appears in the call id set.
             */
            private static final int[] IDS_FOR_GED = new int[]{100, 500, 950, 1000};

            public static String getIdInClause() {
                return Arrays.toString(IDS_FOR_GED).replace("[", "(").replace("]", ")");
            }

            public static String getIds() {
                return getIdInClause().replace("(", "").replace(")", "");
            }
        }
    }
}
