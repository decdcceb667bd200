package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.LoginActivity;

/**
 * Button handler for AuthCancelDialog. It starts LoginActivity from splashFragment.getActivity() and
 * finishes that same object. Every link from authCancelDialog down to splashFragment must be
 * non-null when the button is pressed.
 */
class LoginRedirectListenerC
implements DialogInterface.OnClickListener
{
    final AuthCancelDialog authCancelDialog;

    LoginRedirectListenerC(AuthCancelDialog authCancelDialog) {
        this.authCancelDialog = authCancelDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Launch the Login Activity
        this.authCancelDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity()
                .getSharedPreferences("PREFS_FILE" + this.authCancelDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        authCancelDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity().startActivity(
                new Intent(authCancelDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity(), LoginActivity.class));
        authCancelDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity().finish();
    }
}
