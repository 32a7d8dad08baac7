/*
 * Holds SQL fragments that the provider can splice into queries to separate blacklisted contacts
 * and calls from the rest. A contact counts as blacklisted when send_to_voicemail is 1. Entries in
 * the blocked_number table are reshaped to the same columns so both sources can be read as one
 * result. The call-log strings join calls to raw_contacts and contacts. The parenthesised strings
 * are built to stand as subqueries in a FROM clause. There is no state.
 */
package com.android.providers.contacts.HtcUtils;

public final class BlacklistUtils {
    /**
     * Blocked numbers are given the same nine columns as contacts: the number fills display_name,
     * photo_id is -1 and ext_account_Type is 'block_number' to mark the row. As a result, the
     * final ORDER BY sorts names and raw numbers together in one list.
     */
    public static final String TABLE_BLACKLIST = " (  SELECT _id,display_name,starred,photo_id,in_visible_group,lookup,has_phone_number,status_update_id,ext_account_Type FROM contacts WHERE send_to_voicemail = 1 UNION ALL  SELECT _id AS _id,number AS display_name,NULL AS starred,-1 AS photo_id,NULL AS in_visible_group,NULL AS lookup,1 AS has_phone_number,NULL AS status_update_id,'block_number' AS ext_account_Type FROM blocked_number ORDER BY display_name COLLATE LOCALIZED ASC  ) ";
    /**
     * Selects only contacts whose flag is 0, so it leaves out flagged contacts and never includes
     * blocked_number rows.
     */
    public static final String TABLE_BLACKLIST_CANDIDATE = " (  SELECT _id,display_name,starred,photo_id,in_visible_group,lookup,has_phone_number,status_update_id,ext_account_Type FROM contacts WHERE send_to_voicemail = 0 ORDER BY display_name COLLATE LOCALIZED ASC  ) ";

    /**
     * The LEFT JOINs keep calls that have no raw contact, with the contact columns left NULL. This
     * string has no parentheses, so it is a full SELECT rather than a FROM subquery.
     */
    public static final String CALLS_WITH_PHOTO_TABLE_JOIN =
            " SELECT calls._id AS _id, calls.number AS number, calls.date AS date, calls.duration AS duration, calls.type AS type, calls.new AS new, calls.name AS name, calls.numberlabel AS numberlabel, calls.numbertype AS numbertype, calls.raw_contact_id AS raw_contact_id, contacts.photo_id AS photo_id, contacts.display_name AS display_name, contacts.lookup AS lookup, raw_contacts.contact_id AS contact_id, raw_contacts.account_type AS account_type FROM calls LEFT JOIN raw_contacts ON  calls.raw_contact_id= raw_contacts._id LEFT JOIN contacts ON  raw_contacts.contact_id= contacts._id ";

    /**
     * Uses the same column order as the plain join, so the two results can be UNIONed.
     * PHONE_NUMBERS_EQUAL is SQLite's phone-number comparison function, so numbers match even when
     * their formatting differs. Only calls not linked to a raw contact match, and a call matching
     * two blocked_number rows yields two rows.
     */
    public static final String CALLS_WITH_PHOTO_TABLE_JOIN_BLOCK_NUMBER =
            " SELECT calls._id AS _id, calls.number AS number, calls.date AS date, calls.duration AS duration, calls.type AS type, calls.new AS new, calls.name AS name, calls.numberlabel AS numberlabel, calls.numbertype AS numbertype, calls.raw_contact_id AS raw_contact_id, -1 AS photo_id, NULL AS display_name, NULL AS lookup, -1 AS contact_id, 'block_number' AS account_type FROM calls, blocked_number "
          + " WHERE PHONE_NUMBERS_EQUAL(calls.number, blocked_number.number) AND raw_contact_id IS NULL ";

    /**
     * A call is kept if it has no contact and its number is not blocked, or if its contact is
     * unflagged. For example, a call from a blocked number that belongs to a contact with
     * send_to_voicemail = 0 is kept, because the contact's flag wins.
     */
    public static final String NON_BLACKLIST_CALLS =
            "(  SELECT calls._id AS _id, calls.number AS number, calls.date AS date, calls.duration AS duration, calls.type AS type, calls.new AS new, calls.name AS name, calls.numberlabel AS numberlabel, calls.numbertype AS numbertype, calls.raw_contact_id AS raw_contact_id, contacts.photo_id AS photo_id, contacts.display_name AS display_name, contacts.lookup AS lookup, raw_contacts.contact_id AS contact_id, raw_contacts.account_type AS account_type FROM calls LEFT JOIN raw_contacts ON  calls.raw_contact_id= raw_contacts._id LEFT JOIN contacts ON  raw_contacts.contact_id= contacts._id WHERE (NOT EXISTS ( SELECT 1 FROM blocked_number WHERE PHONE_NUMBERS_EQUAL(calls.number, blocked_number.number)) AND (contacts._id IS NULL)) OR (contacts.send_to_voicemail = 0 AND contacts._id > 0 )) ";

    /**
     * Combines calls from flagged contacts with unlinked calls whose number is blocked. Plain
     * UNION, not UNION ALL, drops rows that are identical across both halves.
     */
    public static final String BLACKLIST_CALLS =
            "(  SELECT calls._id AS _id, calls.number AS number, calls.date AS date, calls.duration AS duration, calls.type AS type, calls.new AS new, calls.name AS name, calls.numberlabel AS numberlabel, calls.numbertype AS numbertype, calls.raw_contact_id AS raw_contact_id, contacts.photo_id AS photo_id, contacts.display_name AS display_name, contacts.lookup AS lookup, raw_contacts.contact_id AS contact_id, raw_contacts.account_type AS account_type FROM calls LEFT JOIN raw_contacts ON  calls.raw_contact_id= raw_contacts._id LEFT JOIN contacts ON  raw_contacts.contact_id= contacts._id WHERE contacts.send_to_voicemail = 1 UNION  SELECT calls._id AS _id, calls.number AS number, calls.date AS date, calls.duration AS duration, calls.type AS type, calls.new AS new, calls.name AS name, calls.numberlabel AS numberlabel, calls.numbertype AS numbertype, calls.raw_contact_id AS raw_contact_id, -1 AS photo_id, NULL AS display_name, NULL AS lookup, -1 AS contact_id, 'block_number' AS account_type FROM calls, blocked_number  WHERE PHONE_NUMBERS_EQUAL(calls.number, blocked_number.number) AND raw_contact_id IS NULL ) ";
}
