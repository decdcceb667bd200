package app.login;

import android.widget.Button;

import androidx.fragment.app.Fragment;

/** The stop screen's caller: its stop row's delete button, clicked by the stop screen's Delete Stop. */
public class StopListFragment extends Fragment {
    public static Button deleteStopButton;
}
