/*
 * Tests MainMenuActivity under Robolectric against the shared fake server, with a session seeded
 * in preferences before each activity is built. One group covers the location-permission answer:
 * granting shows a one-time notice and sends each startup request once, while denying alerts and
 * then signs out. The other group covers logout, where the provider settings JSON and the stored
 * PIN decide whether a sign-in mask appears, whether tapping it signs in again, or whether Login
 * opens. Requests are counted by name in server.served, and waitFor covers work that finishes off
 * the main thread.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class MainMenuActivityTest extends AppTestBase {

    /**
     * Passed to onRequestPermissionsResult alongside result arrays of the same length and order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Issues a token for the seeded rider and stores it as both session token and reference
     * number, with the PIN and provider settings; commit() writes at once, so an activity built
     * next reads these values.
     */
    private void signedIn(String settings, String pin) {
        String token = server.issueToken(server.userByEmail("rider@example.com"));
        prefs().edit().putString("SESSION_TOKEN", token).putString("REFERENCE_NUMBER", token)
                .putString("PIN", pin).putString("PROVIDER_SETTINGS", settings).commit();
    }

    /**
     * getNextStartedActivity consumes the intent, so each call returns the following started
     * screen, or null when none is left.
     */
    private static String next(MainMenuActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Counts repeats too: a request served twice gives 2.
     */
    private int count(String request) {
        return Collections.frequency(server.served, request);
    }

    @Test
    public void grantedPermissionsShowNoticeOnceAndSendStartupRequestsOnce() {
        signedIn("{\"profileMode\":1,\"syncMode\":1,\"updateMode\":1}", "1234");
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity activity = controller.get();
        // Setup asks for permissions with request code 1, the code the answer below must carry.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Grants in the shadow as well, so permission checks made later agree with the granted
        // results passed in.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(activity.getString(R.string.confirm_about_location_permission), alertMessage());
        pressOk();
        assertFalse(prefs().getBoolean("IS_FIRST_RUN", true));
        // Waits for profileUpdate before counting the others, because the startup requests finish
        // asynchronously.
        waitFor(() -> count("profileUpdate") == 1);
        // The message shows the full served list if the count is wrong.
        assertEquals(server.served.toString(), 1, count("updateSession"));
        assertEquals(1, count("profile"));
        assertEquals(1, count("settings"));

        // Resumed again: the session update only, and no notice.
        controller.pause().resume();
        waitFor(() -> count("updateSession") == 2);
        assertEquals(2, count("updateSession"));
        assertEquals(1, count("profile"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void deniedPermissionsAlertThenSignOut() {
        signedIn("{}", "1234");
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle();
        // Only the start is compared because the message continues past this sentence.
        assertTrue(alertMessage().startsWith("You must grant the required permissions."));
        pressOk();
        assertEquals(1, count("logout"));
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    /**
     * Grants permissions before setup so no prompt appears, signs in, clears the first-run flag,
     * then taps the logout menu item and settles before returning.
     */
    private MainMenuActivity loggedOut(String settings, String pin) {
        shadowOf((Application) context()).grantPermissions(PERMISSIONS);
        signedIn(settings, pin);
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        settle();
        prefs().edit().putBoolean("IS_FIRST_RUN", false).commit();
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        settle();
        return activity;
    }

    @Test
    public void logoutWithPinLessLoginShowsMaskWhoseTapSignsInAgain() {
        // canLoginWithoutPin in the policy is what makes logout leave the mask on screen instead
        // of opening Login.
        MainMenuActivity activity = loggedOut("{\"policy\":{\"canLoginWithoutPin\":true}}", "1234");
        View mask = activity.findViewById(R.id.rlLoginMask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_logout).isVisible());
        // Kept so the test can show that tapping the mask obtained a new token.
        String oldToken = prefs().getString("SESSION_TOKEN", "");

        activity.findViewById(R.id.tvAutoLoginMessage).performClick();
        // peek leaves the intent in place, so next() below can still read it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainMenuActivity.class.getName(), next(activity));
        // Signing in again restarts the menu screen and finishes the current one.
        assertTrue(activity.isFinishing());
        assertFalse(oldToken.equals(prefs().getString("SESSION_TOKEN", "")));
    }

    @Test
    public void logoutWithoutPinLessLoginOpensLogin() {
        MainMenuActivity activity = loggedOut("{}", "1234");
        assertEquals(View.GONE, activity.findViewById(R.id.rlLoginMask).getVisibility());
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    @Test
    public void maskWithRefusedPinOpensLogin() {
        // Same settings as the mask test, but with PIN 9999 stored in place of 1234, so the
        // automatic sign-in is refused.
        MainMenuActivity activity = loggedOut("{\"policy\":{\"canLoginWithoutPin\":true}}", "9999");
        activity.findViewById(R.id.tvAutoLoginMessage).performClick();
        // The null checks let the wait poll safely before any dialog exists.
        waitFor(() -> dialog() != null && alertMessage() != null && alertMessage().startsWith("Sorry"));
        assertEquals("Sorry, automatic login failed.\nThe PIN is not valid.", alertMessage());
        pressOk();
        assertEquals(LoginActivity.class.getName(), next(activity));
    }
}
