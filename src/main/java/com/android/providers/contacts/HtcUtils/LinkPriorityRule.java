/*
 * Ranks account types for automatic contact linking, with index 0 preferred. One array orders the
 * types whose name wins, and the other orders the types whose photo wins. Each find method turns
 * an account type into its rank in the matching array, or -1 when the type is absent.
 */
package com.android.providers.contacts.HtcUtils;

public final class LinkPriorityRule {
    public final static String Facebook = "com.htc.socialnetwork.facebook";
    public final static String Phone = "com.htc.android.pcsc";
    public final static String HtcExchange = "com.htc.android.mail.eas";
    public final static String Exchange = "com.android.exchange";
    public final static String Google = "com.google";
    public final static String Plurk = "com.htc.socialnetwork.plurk";
    public final static String Flickr = "com.htc.socialnetwork.flickr";
    public final static String Twitter = "com.htc.htctwitter";

    // The lower index has high priority
    public static final String[] mAutoLinkNamePriority = {
    Facebook, Phone, HtcExchange, Exchange, Google };
    /**
     * Covers all five name-ranked types plus three more, in a different order: the type ranked
     * first for names is ranked last here.
     */
    public static final String[] mAutoLinkPhotoPriority = {
    Phone, HtcExchange, Exchange, Google, Plurk, Flickr, Twitter, Facebook };

    /**
     * Linear scan by exact equals; a null or unlisted type returns -1.
     */
    public static int findAutoPhotoIndex(String accountType) {
        for (int i = 0; i < mAutoLinkPhotoPriority.length; i++) {
            if (mAutoLinkPhotoPriority[i].equals(accountType))
                return i;
        }
        return -1;
    }

    /**
     * Same scan over the five name-ranked types. The three types listed only for photos return -1
     * here.
     */
    public static int findAutoNameIndex(String accountType) {
        for (int i = 0; i < mAutoLinkNamePriority.length; i++) {
            if (mAutoLinkNamePriority[i].equals(accountType))
                return i;
        }
        return -1;
    }
}
