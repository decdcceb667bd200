package app.login;

import com.groundwidgets.gw.utils.AppUtils;

/** Biometric error: the alert with the prompt's message; OK opens the sign-in screen. */
class BiometricLoginHandlerPrimary implements Runnable {
    final BiometricLoginCallback outer;
    final CharSequence errString;

    BiometricLoginHandlerPrimary(BiometricLoginCallback outer, CharSequence errString) {
        this.outer = outer;
        this.errString = errString;
    }

    @Override
    public void run() {
        AppUtils.showAlertDialog(outer.outer.fragment.getActivity(), "Biometric Error", errString.toString(),
                new LoginRedirectClickListenerPrimary(this));
    }
}
