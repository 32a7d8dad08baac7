// Stand-in for the vendor's contacts contract extras (miui.provider.ExtraContacts): the columns of a T9 search cursor.
package miui.provider;

import java.util.Arrays;
import java.util.stream.Stream;

public final class ExtraContacts {
    public static final class T9Query {
        /** In this order: the T9 cursors fill each column by its position. */
        public static final String[] COLUMNS = {
            "_id", "contact_id", "name", "number", "photo_id", "call_count", "country_iso",
            "call_type", "call_date", "call_duration", "missed_count", "key_type", "match_detail",
            "firewall_type", "forwarded_call", "display_string", "voicemail_uri", "is_new",
            "normalized_number", "data_id", "cloud_antispam_type", "cloud_antispam_type_tag",
            "data_tag", "number_type", "sim_id", "phone_call_type", "features", "credit_img"
        };

        /** COLUMNS and then the conference call's id, name and members. */
        public static final String[] COLUMNS_WITH_CONFERENCE = Stream.concat(Arrays.stream(COLUMNS),
                Stream.of("conference_id", "conference_name", "conference_members"))
                .toArray(String[]::new);
    }
}
