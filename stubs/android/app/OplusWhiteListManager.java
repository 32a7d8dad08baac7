// Stands in for the vendor's process white list: it keeps which packages are protected from being killed, until when.
package android.app;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class OplusWhiteListManager {
    private static final Map<String, Long> sProtectedUntil = new HashMap<>();

    public OplusWhiteListManager(Context context) {
    }

    public void addStageProtectInfo(String packageName, String reason, long timeoutMillis,
            Object callback) {
        synchronized (sProtectedUntil) {
            sProtectedUntil.put(packageName, SystemClock.elapsedRealtime() + timeoutMillis);
        }
    }

    public void removeStageProtectInfo(String packageName) {
        synchronized (sProtectedUntil) {
            sProtectedUntil.remove(packageName);
        }
    }
}
