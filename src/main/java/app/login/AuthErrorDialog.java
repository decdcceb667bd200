package app.login;

import com.groundwidgets.gw.utils.AppUtils;

/** Biometric error: the alert with the prompt's message; OK opens the sign-in screen. */
class AuthErrorDialog implements Runnable {
    final BiometricCallback biometricCallback;
    final CharSequence errString;

    AuthErrorDialog(BiometricCallback biometricCallback, CharSequence errString) {
        this.biometricCallback = biometricCallback;
        this.errString = errString;
    }

    @Override
    public void run() {
        AppUtils.showAlertDialog(biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity(),
                "Biometric Error", errString.toString(), new LoginRedirectListener(this));
    }
}
