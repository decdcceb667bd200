// Stands in for androidx.fragment.app.DialogFragment (androidx Fragment library): L1 (minified
// show) shows the Dialog made by onCreateDialog with the host activity.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    public DialogFragment() {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(n());
    }

    // show
    public void L1(FragmentManager fragmentManager, String tag) {
        show(fragmentManager, tag);
    }

    public void show(FragmentManager fragmentManager, String tag) {
        attach(fragmentManager.activity);
        j0(null);
        onCreateDialog(null).show();
    }
}
