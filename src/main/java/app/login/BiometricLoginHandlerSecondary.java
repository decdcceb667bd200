package app.login;

import com.groundwidgets.gw.utils.AppUtils;

/** Biometric failure: the biometric ID was not recognised; OK opens the sign-in screen. */
class BiometricLoginHandlerSecondary implements Runnable {
    final BiometricLoginCallback outer;

    BiometricLoginHandlerSecondary(BiometricLoginCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        AppUtils.showAlertDialog(outer.outer.fragment.getActivity(), "Biometric Failure",
                "Your biometric ID was not recognised. Please sign in.", new LoginRedirectClickListenerSecondary(this));
    }
}
