package app.login;

import androidx.biometric.BiometricPrompt;

/**
 * The splash's biometric prompt results, delivered on the prompt's executor. Success signs in
 * with the stored token and PIN; error, failure and cancel each show their alert on the UI thread.
 */
class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    final SessionCheckRunnable sessionCheckRunnable;
    final String token;
    final String pin;

    BiometricCallback(SessionCheckRunnable sessionCheckRunnable, String token, String pin) {
        this.sessionCheckRunnable = sessionCheckRunnable;
        this.token = token;
        this.pin = pin;
    }

    private SplashFragment fragment() {
        return sessionCheckRunnable.splashTimerTask.splashFragment;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        fragment().getActivity().runOnUiThread(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                ? new AuthCancelDialog(this) : new AuthErrorDialog(this, errString));
    }

    @Override
    public void onAuthenticationFailed() {
        fragment().getActivity().runOnUiThread(new AuthFailDialog(this));
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        fragment().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment().autoLogin(token, pin);
            }
        });
    }
}
