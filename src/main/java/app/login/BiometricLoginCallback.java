package app.login;

import androidx.biometric.BiometricPrompt;

/**
 * The auto-login screen's biometric prompt results, delivered on the prompt's executor. Success
 * signs in with the stored reference number and PIN; error, failure and cancel each show their
 * alert on the UI thread.
 */
class BiometricLoginCallback extends BiometricPrompt.AuthenticationCallback {
    final SignInClickListener outer;
    final String refNum;
    final String pin;

    BiometricLoginCallback(SignInClickListener outer, String refNum, String pin) {
        this.outer = outer;
        this.refNum = refNum;
        this.pin = pin;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        outer.fragment.getActivity().runOnUiThread(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                ? new BiometricLoginHandlerTertiary(this) : new BiometricLoginHandlerPrimary(this, errString));
    }

    @Override
    public void onAuthenticationFailed() {
        outer.fragment.getActivity().runOnUiThread(new BiometricLoginHandlerSecondary(this));
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        outer.fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outer.fragment.performLogin(refNum, pin);
            }
        });
    }
}
