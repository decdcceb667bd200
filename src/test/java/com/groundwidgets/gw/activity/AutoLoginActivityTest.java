/*
 * Exercises the automatic sign-in screen against the test server from AppTestBase. Each test
 * stores a sign-in method, a biometry flag and a PIN in preferences, opens the screen, taps its
 * message and checks which screen follows. The tap helper waits for whichever of three results
 * shows up first: a permission request, an alert, or a started activity. The next helper skips
 * intents without a component, so the permission request is passed over. Biometric outcomes come
 * from the static BiometricPrompt.nextOutcome, which the @After method sets back to ERROR so that
 * one test's choice does not carry into the next.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.biometric.BiometricPrompt;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.server.SignInRequests;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class AutoLoginActivityTest extends AppTestBase {

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @After
    public void resetSensor() {
        BiometricPrompt.nextOutcome = BiometricPrompt.Outcome.ERROR;
    }

    /**
     * Issues a fresh token for the test user and stores it as REFERENCE_NUMBER next to the PIN,
     * method and biometry flag. commit writes synchronously, so the activity built afterwards
     * reads these values.
     */
    private String store(int method, boolean biometry, String pin) {
        String token = server.issueToken(server.userByEmail("rider@example.com"));
        prefs().edit().putString("REFERENCE_NUMBER", token).putString("PIN", pin)
                .putInt("SIGN_IN_METHOD", method).putBoolean("CAN_LOGIN_WITH_BIOMETRY", biometry).commit();
        return token;
    }

    /** Opens the screen and taps its message. */
    private AutoLoginActivity tap() {
        AutoLoginActivity activity = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
        settle();
        activity.findViewById(R.id.tvAutoLoginMessage).performClick();
        // The tap can end in three ways, depending on the stored method and the server's reply, so
        // the wait accepts any of them instead of one fixed result.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null || dialog() != null
                || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /** The next screen started (the permission request is not one). */
    private static String next(AutoLoginActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void answerPermissions(AutoLoginActivity activity, int result) {
        // The activity must ask with request code 1; the answer is fed back with that code, and
        // both location permissions get the same result.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {result, result});
        settle();
    }

    @Test
    public void tapSignsInWithStoredPinAndOpensStartScreen() {
        store(1, false, "1234");
        AutoLoginActivity activity = tap();
        String session = prefs().getString("SESSION_TOKEN", "");
        assertNotNull(server.userFor(session));
        // Granting on the shadow application before answering makes the activity's own later
        // permission checks pass as well.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(FindACarActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        // syncAccounts can be served after the screen has finished, so the test waits for it
        // before checking the full list of served requests.
        waitFor(() -> server.served.contains("syncAccounts"));
        assertTrue(server.served.toString(), server.served.containsAll(Arrays.asList("autoLogin", "account", "syncAccounts")));
    }

    @Test
    public void refusedPinAlertsThenOpensLogin() {
        store(1, false, "9999");
        AutoLoginActivity activity = tap();
        assertEquals("Sorry, automatic login failed.\nThe PIN is not valid.", alertMessage());
        pressOk();
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    @Test
    public void deniedPermissionsAlertThenSignOutAndLogin() {
        // With the policy's canLoginWithoutPin turned off, refusing location must lead to an
        // alert, a logout request and the login screen instead of going on.
        SignInRequests.provider(server).getAsJsonObject("policy").addProperty("canLoginWithoutPin", false);
        store(1, false, "1234");
        AutoLoginActivity activity = tap();
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(alertMessage().startsWith("Please go to Settings"));
        pressOk();
        assertTrue(server.served.contains("logout"));
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    @Test
    public void biometricSuccessSignsIn() {
        store(2, true, "1234");
        BiometricPrompt.nextOutcome = BiometricPrompt.Outcome.SUCCESS;
        AutoLoginActivity activity = tap();
        assertEquals("Biometric Authentication", BiometricPrompt.lastPromptInfo.getTitle().toString());
        assertNotNull(server.userFor(prefs().getString("SESSION_TOKEN", "")));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void biometricErrorFailureAndCancelAlertThenLogin() {
        store(3, true, "1234");
        String[][] outcomes = {{"ERROR", "Biometric hardware unavailable"},
                {"FAILURE", "Your biometric ID was not recognised. Please sign in."},
                {"CANCEL", "Biometric sign-in was cancelled. Please sign in."}};
        // Each outcome reopens the screen, so one stored method-3 setup covers all three prompt
        // results. None of them may send an autoLogin request.
        for (String[] outcome : outcomes) {
            BiometricPrompt.nextOutcome = BiometricPrompt.Outcome.valueOf(outcome[0]);
            AutoLoginActivity activity = tap();
            waitFor(() -> outcome[1].equals(alertMessage()));
            assertEquals(outcome[1], alertMessage());
            pressOk();
            assertEquals(LoginActivity.class.getName(), next(activity));
        }
        assertTrue(!server.served.contains("autoLogin"));
    }

    @Test
    public void noUsableMethodOpensLogin() {
        // Method 0 with biometry off gives no usable sign-in path, so the tap goes straight to the
        // login screen.
        store(0, false, "1234");
        AutoLoginActivity activity = tap();
        assertEquals(LoginActivity.class.getName(), next(activity));
    }
}
