// Stands in for androidx.fragment.app.FragmentManager (androidx Fragment library): the fragments
// an activity hosts, passed to DialogFragment.L1/show.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final FragmentActivity activity;
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    void add(Fragment fragment, String tag) {
        fragments.add(fragment);
        tags.add(tag);
    }

    void remove(Fragment fragment) {
        int i = fragments.indexOf(fragment);
        if (i >= 0) {
            fragments.remove(i);
            tags.remove(i);
        }
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(tags.get(i))) {
                return fragments.get(i);
            }
        }
        return null;
    }
}
