package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.LoginActivity;

/**
 * Button handler for AuthErrorDialog. It starts LoginActivity from splashFragment.getActivity() and finishes
 * that same object. Every link from authErrorDialog down to splashFragment must be non-null when
 * the button is pressed.
 */
class LoginRedirectListener
implements DialogInterface.OnClickListener
{
    final AuthErrorDialog authErrorDialog;

    LoginRedirectListener(AuthErrorDialog authErrorDialog) {
        this.authErrorDialog = authErrorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Launch the Login Activity
        this.authErrorDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity()
                .getSharedPreferences("PREFS_FILE" + this.authErrorDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        authErrorDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity().startActivity(
                new Intent(authErrorDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity(), LoginActivity.class));
        authErrorDialog.biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity().finish();
    }
}
