// Stands in for androidx.fragment.app.FragmentManager (androidx Fragment library): the host
// activity's manager, passed to DialogFragment.show.
package androidx.fragment.app;

public class FragmentManager {
    final FragmentActivity activity;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }
}
