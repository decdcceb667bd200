// Stands in for androidx.fragment.app.DialogFragment (androidx Fragment library): show shows the
// Dialog made by onCreateDialog with the host activity.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    public DialogFragment() {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void show(FragmentManager fragmentManager, String tag) {
        attach(fragmentManager.activity);
        onCreate(null);
        onCreateDialog(null).show();
    }
}
