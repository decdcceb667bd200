/*
 * Drives the splash screen's start-up choice. With no stored session it goes to sign-in; with one
 * it signs in again automatically, by stored PIN or by the biometric prompt, and then opens the
 * start screen, or alerts and falls back to sign-in. storeSession writes the preferences the
 * splash reads, launch waits until a screen was started or a dialog is showing, and next reads
 * which screen came next. Location permissions are granted per test, since one test follows the
 * request path; the prompt's outcome is a static that @After puts back to ERROR.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.biometric.BiometricPrompt;

import com.groundwidgets.gw.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class SplashActivityTest extends AppTestBase {

    /**
     * The two location permissions the splash requests; a permission result is checked against
     * both.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @After
    public void resetSensor() {
        BiometricPrompt.nextOutcome = BiometricPrompt.Outcome.ERROR;
    }

    /**
     * Stores a live session for the user, together with the sign-in method code, the PIN-less and
     * biometry flags, the PIN to be sent and a fixed provider-settings JSON. The token goes in
     * both SESSION_TOKEN and REFERENCE_NUMBER, and is returned so a test can check that it was
     * replaced.
     */
    private String storeSession(int method, boolean pinLess, boolean biometry, String pin) {
        String token = server.issueToken(server.userByEmail("rider@example.com"));
        prefs().edit().putString("SESSION_TOKEN", token).putString("REFERENCE_NUMBER", token)
                .putString("PIN", pin).putInt("SIGN_IN_METHOD", method)
                .putBoolean("CAN_LOGIN_WIHOUT_PIN", pinLess).putBoolean("CAN_LOGIN_WITH_BIOMETRY", biometry)
                .putString("PROVIDER_SETTINGS", "{\"profileMode\":1,\"syncMode\":1,\"updateMode\":1}")
                .commit();
        return token;
    }

    private SplashActivity launch() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Start-up is asynchronous, so the wait ends at whichever outcome comes first: a started
        // screen or a shown dialog. peek leaves the intent in place for next() to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || (dialog() != null && dialog().isShowing()));
        settle();
        return activity;
    }

    private void grant() {
        shadowOf((Application) context()).grantPermissions(PERMISSIONS);
    }

    private static String next(SplashActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the following
        // one; null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void noStoredSessionOpensLoginAfterSplash() {
        SplashActivity activity = launch();
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedSessionSignsInAutomaticallyAndOpensStartScreen() {
        grant();
        // Method 1 with the PIN-less flag and a PIN the server accepts leads straight to the start
        // screen.
        String oldToken = storeSession(1, true, false, "1234");
        SplashActivity activity = launch();
        assertEquals(FindACarActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        String newToken = prefs().getString("SESSION_TOKEN", "");
        // The automatic sign-in replaces the session token with a new one the server knows, while
        // REFERENCE_NUMBER keeps the old token.
        assertNotEquals(oldToken, newToken);
        assertNotNull(server.userFor(newToken));
        assertEquals(oldToken, prefs().getString("REFERENCE_NUMBER", ""));
        // The profile, settings and update requests come after the start screen opens, so they are
        // awaited separately; the assertion message prints everything the server served.
        waitFor(() -> server.served.containsAll(Arrays.asList("profile", "settings", "profileUpdate")));
        assertTrue(server.served.toString(), server.served.containsAll(Arrays.asList("autoLogin", "profile", "settings", "profileUpdate")));
    }

    @Test
    public void refusedPinShowsFailureThenLogin() {
        grant();
        storeSession(1, true, false, "9999");
        SplashActivity activity = launch();
        // A PIN the server rejects gives the failure alert, and sign-in opens only after OK.
        assertTrue(alertMessage().startsWith("Sorry, automatic login failed.\nThe PIN is not valid."));
        pressOk();
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    @Test
    public void deniedPermissionsShowErrorThenLogin() {
        storeSession(1, true, false, "1234");
        // No permissions are granted, so the splash requests them with request code 1. The result
        // is delivered by hand with the fine-location permission denied, which is enough to bring
        // up the settings alert.
        SplashActivity activity = launch();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(alertMessage().startsWith("Please go to Settings"));
        pressOk();
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    @Test
    public void biometricSuccessSignsIn() {
        grant();
        BiometricPrompt.nextOutcome = BiometricPrompt.Outcome.SUCCESS;
        // Method 2 with the biometry flag signs in when the prompt reports success.
        storeSession(2, false, true, "1234");
        assertEquals(FindACarActivity.class.getName(), next(launch()));
    }

    @Test
    public void biometricErrorFailureAndCancelEachAlertThenLogin() {
        for (BiometricPrompt.Outcome outcome : new BiometricPrompt.Outcome[] {
                BiometricPrompt.Outcome.ERROR, BiometricPrompt.Outcome.FAILURE, BiometricPrompt.Outcome.CANCEL}) {
            BiometricPrompt.nextOutcome = outcome;
            // The session is stored again on each loop pass with method 3. Error, failure and
            // cancel must each show an alert and then lead to sign-in.
            storeSession(3, false, true, "1234");
            SplashActivity activity = launch();
            assertNotNull(outcome.name(), alertMessage());
            pressOk();
            assertEquals(outcome.name(), LoginActivity.class.getName(), next(activity));
        }
    }

    @Test
    public void storedSessionWithoutUsableMethodOpensLogin() {
        // Method 1 with neither the PIN-less nor the biometry flag leaves no automatic way in, so
        // sign-in opens with CLEAR_TOP set.
        storeSession(1, false, false, "1234");
        SplashActivity activity = launch();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
