// Stand-in for the CooTek caller-ID SDK's connection listener (an outside library).
package com.cootek.smartdialer_plugin_oem;

/** Told when the caller-ID module's service is bound and when it goes away. */
public interface b {
    void onServiceConnected();

    void onServiceDisconnected();
}
