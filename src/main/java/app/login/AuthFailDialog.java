/*
 * BiometricCallback posts this to the UI thread when the splash prompt rejects a biometric. The
 * alert's activity comes from the SplashFragment reached through the callback's session check and
 * timer task.
 */
package app.login;

import com.groundwidgets.gw.utils.AppUtils;

/** Biometric failure: the alert; OK opens the sign-in screen. */
class AuthFailDialog implements Runnable {
    final BiometricCallback biometricCallback;

    AuthFailDialog(BiometricCallback biometricCallback) {
        this.biometricCallback = biometricCallback;
    }

    @Override
    public void run() {
        AppUtils.showAlertDialog(biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity(),
                "Biometric Failure", "Your biometric ID was not recognised. Please sign in.", new LoginRedirectListenerB(this));
    }
}
