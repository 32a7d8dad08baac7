// Stand-in for the vendor's subscription constants (miui.telephony.SubscriptionManager): the slot extra and query key.
package miui.telephony;

public class SubscriptionManager {
    /** The key of the 0-based SIM slot in a broadcast's extras and in an icc uri's query. */
    public static final String SLOT_KEY = "slot";
}
