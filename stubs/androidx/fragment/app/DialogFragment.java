// Stand-in for androidx.fragment's DialogFragment (not served here): there is no window to show it in, so show() does nothing.
package androidx.fragment.app;

public class DialogFragment {
    public void show(FragmentManager manager, String tag) {
    }
}
