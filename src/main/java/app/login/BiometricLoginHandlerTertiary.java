/*
 * BiometricLoginCallback posts this to the UI thread when the auto-login prompt reports the
 * negative button or a user cancel. The alert uses the activity of the SignInClickListener's
 * fragment.
 */
package app.login;

import com.groundwidgets.gw.utils.AppUtils;

/** Biometric prompt cancelled: the alert; OK opens the sign-in screen. */
class BiometricLoginHandlerTertiary implements Runnable {
    final BiometricLoginCallback outer;

    BiometricLoginHandlerTertiary(BiometricLoginCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        AppUtils.showAlertDialog(outer.outer.fragment.getActivity(), "Biometric Cancelled",
                "Biometric sign-in was cancelled. Please sign in.", new LoginRedirectClickListenerTertiary(this));
    }
}
