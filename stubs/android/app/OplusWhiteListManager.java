// Stands in for the vendor's process white list: a host kills no process by such a list, so protecting a package and lifting it do nothing.
package android.app;

import android.content.Context;

public class OplusWhiteListManager {

    public OplusWhiteListManager(Context context) {
    }

    public void addStageProtectInfo(String packageName, String reason, long timeoutMillis,
            Object callback) {
    }

    public void removeStageProtectInfo(String packageName) {
    }
}
