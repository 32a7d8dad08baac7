// Stand-in for androidx.fragment's FragmentManager (not served here): holds the dialogs shown on it by tag.
package androidx.fragment.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    final Map<String, DialogFragment> mShown = new HashMap<>();
}
