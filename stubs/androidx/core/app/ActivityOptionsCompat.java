// Stand-in for androidx.core's ActivityOptionsCompat (not served here): the plain options, with no bundle of their own.
package androidx.core.app;

import android.os.Bundle;

public class ActivityOptionsCompat {
    public Bundle toBundle() {
        return null;
    }
}
