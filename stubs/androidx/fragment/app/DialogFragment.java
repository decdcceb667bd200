// Stands in for androidx.fragment.app.DialogFragment (androidx Fragment library): L1 (minified
// show) shows the Dialog made by onCreateDialog with the host activity.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    private Dialog dialog;
    private FragmentManager manager;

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
        manager = fragmentManager;
        attach(fragmentManager.activity);
        fragmentManager.add(this, tag);
        j0(null);
        dialog = onCreateDialog(null);
        dialog.setOnDismissListener(d -> fragmentManager.remove(this));
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (manager != null) {
            manager.remove(this);
        }
    }

    public Dialog getDialog() {
        return dialog;
    }
}
