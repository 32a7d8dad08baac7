// Stands in for the phone app's telephony extension service ("phoneext"): answers the fixed dialing numbers' state set on it.
package com.android.internal.telephony;

public class TelephonyExtService extends ITelephonyExt.Stub {
    private volatile boolean mSimFdnEnabled;

    /** What the phone app records when the user turns the SIM's fixed dialing numbers on or off. */
    public void setSimFDNEnabled(boolean enabled) {
        mSimFdnEnabled = enabled;
    }

    @Override
    public boolean isSimFDNEnabled() {
        return mSimFdnEnabled;
    }
}
