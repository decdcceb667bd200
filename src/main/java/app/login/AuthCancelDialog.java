/*
 * BiometricCallback posts this to the UI thread when the splash prompt reports the negative button
 * or a user cancel. It reaches the activity through the callback's SessionCheckRunnable,
 * SplashTimerTask and SplashFragment.
 */
package app.login;

import com.groundwidgets.gw.utils.AppUtils;

/** Biometric prompt cancelled: the alert; OK opens the sign-in screen. */
class AuthCancelDialog implements Runnable {
    final BiometricCallback biometricCallback;

    AuthCancelDialog(BiometricCallback biometricCallback) {
        this.biometricCallback = biometricCallback;
    }

    @Override
    public void run() {
        AppUtils.showAlertDialog(biometricCallback.sessionCheckRunnable.splashTimerTask.splashFragment.getActivity(),
                "Biometric Cancelled", "Biometric sign-in was cancelled. Please sign in.", new LoginRedirectListenerC(this));
    }
}
