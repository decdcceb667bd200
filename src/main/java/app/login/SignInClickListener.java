/*
 * Handles taps on the auto-login message by choosing a sign-in path from stored preferences: a
 * biometric prompt, a direct performLogin with the stored reference number and PIN, or a redirect
 * to manual sign-in.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.groundwidgets.gateway.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class SignInClickListener implements View.OnClickListener {
    /**
     * The fragment whose activity, resources and login methods each tap uses.
     */
    final LoginFragment fragment;

    SignInClickListener(LoginFragment loginFragment) {
        this.fragment = loginFragment;
    }

    @Override
    public void onClick(View arg0) {

        // Missing preferences fall back to empty strings, false and 0, so with nothing stored a
        // tap goes to redirectToLogin.
        SharedPreferences settings = fragment.getActivity().getSharedPreferences("PREFS_FILE" + fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        final String refNum = settings.getString("REFERENCE_NUMBER", "");
        final String pin = settings
                .getString("PIN", "");
        final boolean canLoginWithoutPin = settings.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
        final int sign_in_method = settings.getInt("SIGN_IN_METHOD", 0);
        boolean useSecurity = settings.getBoolean("CAN_LOGIN_WITH_BIOMETRY", false);
        // Biometrics are used only when they are enabled and the method is 2 or 3; method 1, or
        // the without-PIN flag, logs in directly. Example: method 2 with biometry off and the flag
        // false fails both tests and redirects to sign-in.
        if(useSecurity && (sign_in_method == 2 || sign_in_method == 3)) {
            // A new single-thread executor is made on each tap, and the prompt delivers
            // BiometricLoginCallback results on it, not on the main thread. Its thread ends when idle.
            ExecutorService executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

            FragmentActivity activity = fragment.getActivity();


            // BiometricLoginCallback receives this listener together with the stored reference
            // number and PIN.
            BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricLoginCallback(this, refNum, pin));

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Biometric Authentication")
                    .setSubtitle("Biometric ID for \"" + fragment.getResources().getString(R.string.app_name) + "\"")
                    .setDescription("Sign in to manage your rides.")
                    .setNegativeButtonText("Cancel")
                    .build();

            biometricPrompt.authenticate(promptInfo);
            }
            else if(sign_in_method == 1 || canLoginWithoutPin)
            {
                fragment.performLogin(refNum, pin);
            }
            else{
                // Redirect to Sign In Screen
                fragment.redirectToLogin();
            }
    }
}
