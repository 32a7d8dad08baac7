package com.android.miuicontacts.simcontacts;

/** Names shared by the SIM-contact classes. */
public class SimConstants {
    /**
     * The columns of an icc adn row, at the positions the COLUMN_*_INDEX of
     * com.android.contacts.simcontacts.SimContactUtils give: 0 name, 1 number, 2 emails, 3 the
     * card's record id, 4 the additional number.
     */
    public static final String[] ADDRESS_BOOK_COLUMN_NAMES = {"name", "number", "emails", "_id", "anr"};
}
