/*
 * Reads the saved session from the shared preferences file named "PREFS_FILE" plus the app_name
 * string and picks how the splash screen continues. With a non-empty SESSION_TOKEN it shows a
 * biometric prompt when biometry is enabled and SIGN_IN_METHOD is 2 or 3, logs in automatically
 * when the method is 1 and login without PIN is allowed, and otherwise redirects to login. With no
 * token it opens LoginActivity and finishes the host activity. The fragment is reached through
 * splashTimerTask.splashFragment, so it must still be attached when run executes.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.LoginActivity;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class SessionCheckRunnable
implements Runnable
{
    final SplashTimerTask splashTimerTask;

    SessionCheckRunnable(SplashTimerTask splashTimerTask) {
        this.splashTimerTask = splashTimerTask;
    }

    @Override
    public void run() {
        SharedPreferences prefs = splashTimerTask.splashFragment.getActivity().getSharedPreferences("PREFS_FILE" + splashTimerTask.splashFragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        String token = prefs.getString("SESSION_TOKEN", "");
        String pin = prefs.getString("PIN", "");
        // Kept as static state on AppUtils so the method-1 branch below can read it; a missing key
        // gives false.
        AppUtils.canLoginWithoutPin = prefs.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
        // A missing key gives 0, which matches no sign-in branch and so ends in redirectToLogin.
        int method = prefs.getInt("SIGN_IN_METHOD", 0);
        // An empty token, including a missing key, skips every sign-in method and goes straight to
        // LoginActivity.
        if(!token.isEmpty()) {
            if (prefs.getBoolean("CAN_LOGIN_WITH_BIOMETRY", false) && (method == 2 || method == 3)) {

                // BiometricPrompt delivers BiometricCallback on this executor, not the main
                // thread. A new executor is created on every run; its one thread ends when idle.
                ExecutorService executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                FragmentActivity act = splashTimerTask.splashFragment.getActivity();
                // The callback gets this runnable, which the dialog button listeners later walk
                // through to reach the fragment.
                BiometricPrompt bioPrompt = new BiometricPrompt(act, executor,
                        new BiometricCallback(this, token, pin));
                BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                builder.setTitle("Biometric Authentication");
                builder.setSubtitle("Biometric ID for \"" + splashTimerTask.splashFragment.getResources().getString(R.string.app_name) + "\"");
                builder.setDescription("Sign in to manage your rides.");
                builder.setNegativeButtonText("Cancel");
                // authenticate returns at once; the outcome arrives later through
                // BiometricCallback.
                bioPrompt.authenticate(builder.build());
            } else if (method == 1 && AppUtils.canLoginWithoutPin) {
                /**
                 * Automatically perform login
                 */

                splashTimerTask.splashFragment.autoLogin(token, pin);
            } else {
                // Reached with a token but no usable method, such as method 1 with
                // canLoginWithoutPin false, or method 2 with biometry off.
                splashTimerTask.splashFragment.redirectToLogin();
            }
        } else {
            // Launch the Login Activity
            splashTimerTask.splashFragment.getActivity().startActivity(
                    new Intent(splashTimerTask.splashFragment.getActivity(), LoginActivity.class));
            // Finishing removes the splash activity, so Back does not return to it.
            splashTimerTask.splashFragment.getActivity().finish();
        }
    }
}
