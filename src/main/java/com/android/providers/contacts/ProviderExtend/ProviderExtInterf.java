/*
 * Holds column-name and account constants for the contacts provider, plus static checks in
 * SIMContactsContract. Each check classifies an account type or account string by exact,
 * case-sensitive comparison with those constants. No member keeps state, so the checks need no
 * setup and no call order.
 */
package com.android.providers.contacts.ProviderExtend;

public final class ProviderExtInterf
{
    public static final class ContactsExt
    {
        
        public static final String DIALER_NUMBER_HEADER = "dialer_number_header";
        public static final String DIALER_NUMBER_FULL = "dialer_number_full";
        public static final String HAS_MULTITONE_HANZI = "has_multitone_hanzi";
    }
    
    public static final class CalllogExt
    {
        public static final String MODE_ID = "mode_id";
    }
    
    public static final class SIMContactsContract {
        /*SIM number to distinguish*/
        public static final int     CARD1                       = 1;
        public static final int     CARD2                       = 2;
        public static final String  SPECIAL_ACCOUNT             = "ztespecial*";
        public static final String  SIM_ACCOUNT_TYPE            = "ztespecial_sim.com";
        public static final String  USIM_ACCOUNT_TYPE           = "ztespecial_usim.com";
        public static final String  LOCAL_ACCOUNT_TYPE          = "ztespecial_local.com";
        /**
         * Each ACCOUNT_ constant is a local name, then "@", then one of the three type constants;
         * ACCOUNT_USIM2, for example, is "usim2@" followed by USIM_ACCOUNT_TYPE.
         */
        public static final String  ACCOUNT_SIM1                = "sim1@" + SIM_ACCOUNT_TYPE;
        public static final String  ACCOUNT_SIM2                = "sim2@" + SIM_ACCOUNT_TYPE;
        public static final String  ACCOUNT_USIM1               = "usim1@" + USIM_ACCOUNT_TYPE;
        public static final String  ACCOUNT_USIM2               = "usim2@" + USIM_ACCOUNT_TYPE;;
        public static final String  ACCOUNT_LOCAL               = "local@" + LOCAL_ACCOUNT_TYPE;;
        public static final String  ACCOUNT_PRELOAD             = "preload@" + LOCAL_ACCOUNT_TYPE;;
        //PHB set 3-layer architecture
        public static final String  PARAM_INSERT_LOCAL_ONLY     = "insert_local_only";
        public static final String  PARAM_DEL_LOCAL_ONLY        = "del_local_only";
        public static final String  PARAM_UPDATE_LOCAL_ONLY     = "update_local_only";
        
        /**
         * True only on an exact match with one of the three type constants; null, a full ACCOUNT_
         * string or any other value gives false.
         */
        public static boolean isSpecailAccountType(String type) {
            return SIM_ACCOUNT_TYPE.equals(type) || USIM_ACCOUNT_TYPE.equals(type)
                    || LOCAL_ACCOUNT_TYPE.equals(type);
        }
        
        /**
         * Leaves out LOCAL_ACCOUNT_TYPE, so local types give false here although
         * isSpecailAccountType accepts them.
         */
        public static boolean isSIMOrUSIMAccountType(String type) {
            return SIM_ACCOUNT_TYPE.equals(type) || USIM_ACCOUNT_TYPE.equals(type);
        }
        
        public static boolean isSIMAccountType(String type) {
            return SIM_ACCOUNT_TYPE.equals(type);
        }
        
        public static boolean isUSIMAccountType(String type) {
            return USIM_ACCOUNT_TYPE.equals(type);
        }
        
        /**
         * Compares against the full ACCOUNT_ strings, not bare types: "sim1@…" or "usim1@…" gives
         * 1 and the second-slot strings give 2. ACCOUNT_LOCAL, ACCOUNT_PRELOAD, a bare type or
         * null all give -1.
         */
        public static int whichCardBelongsTo(String type) {
            int cardNum = -1;
            if (ACCOUNT_SIM1.equals(type) || ACCOUNT_USIM1.equals(type)) {
                cardNum = CARD1;
            } else if (ACCOUNT_SIM2.equals(type) || ACCOUNT_USIM2.equals(type)) {
                cardNum = CARD2;
            }
            return cardNum;
        }
    }
}
