// Stand-in for androidx.fragment's DialogFragment (not served here): show() adds it to the manager under its tag.
package androidx.fragment.app;

public class DialogFragment {
    public void show(FragmentManager manager, String tag) {
        manager.mShown.put(tag, this);
    }
}
