// Stand-in for androidx.fragment's FragmentManager (not served here): the manager a dialog is shown on.
package androidx.fragment.app;

public class FragmentManager {
}
