package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.LoginActivity;

/**
 * Button handler for AuthFailDialog. It starts LoginActivity from splashFragment.getActivity() and finishes
 * that same object. Every link from authFailDialog down to splashFragment must be non-null when
 * the button is pressed.
 */
class LoginRedirectListenerB
implements DialogInterface.OnClickListener
{
    final AuthFailDialog authFailDialog;

    LoginRedirectListenerB(AuthFailDialog authFailDialog) {
        this.authFailDialog = authFailDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Launch the Login Activity
        this.authFailDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity()
                .getSharedPreferences("PREFS_FILE" + this.authFailDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        authFailDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity().startActivity(
                new Intent(authFailDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity(), LoginActivity.class));
        authFailDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity().finish();
    }
}
