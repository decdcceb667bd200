/*
 * Exercises the My Info menu, the general settings screen and the password change screen through
 * Robolectric, each test signed in as one server user whose JSON record the tests read back to see
 * what a save changed. The @Before hook stores a token the server issued for that user. The @After
 * hook puts back the static AppUtils modes a test may switch, because statics outlive a single
 * test. Helpers build an activity to its resumed state, fill list rows before reading them, fire
 * menu items and wait for server replies before asserting. loadPasswordProvider runs the sign-in
 * screen so that the provider's password rule and profile flag govern the screens opened after it.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.utils.AppUtils;
import com.groundwidgets.server.SignInRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** My Info, general settings and the password change, against the server stand-in. */
public class SettingsScreensTest extends AppTestBase {

    /**
     * The server's record for the signed-in user. Saves are checked by reading fields straight
     * from this object, which works because the server's changes show up in it.
     */
    private JsonObject user;

    /**
     * Runs before each test so every screen opens with a valid session; tests that need a dead
     * session overwrite the token afterwards.
     */
    @Before
    public void signIn() {
        user = server.userByEmail("rider@example.com");
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(user)).commit();
    }

    /**
     * AppUtils keeps these modes in static fields, so they would carry into the next test. They go
     * back to rule 0, no required profile and no pending reset notice; without this, a test that
     * loaded the provider would leave later screens in password mode.
     */
    @After
    public void resetModes() {
        AppUtils.passwordRule = 0;
        AppUtils.profileRequired = false;
        AppUtils.showPasswordResetNotice = false;
    }

    /**
     * setup() takes the activity through create, start and resume, and settle() follows so the
     * screen is read only after its start-up work has run.
     */
    private <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        settle();
        return activity;
    }

    /**
     * populateItems builds the ListView's children from its adapter, without which getChildAt
     * finds no rows. It is called on every lookup, so a row is always read as it stands now.
     */
    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Calls the activity's menu handler directly with an item carrying only the id, as a tapped
     * toolbar action would, then settles so any alert or request it started is visible.
     */
    private void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Waits for the server's answer to show the alert. */
    private void assertAlert(String expected) {
        // After the wait, the assertion runs once more so a mismatch fails with both texts shown.
        waitFor(() -> expected.equals(alertMessage()));
        assertEquals(expected, alertMessage());
    }

    private void awaitProfile(Activity activity) {
        // The profile arrives asynchronously; a non-empty first-name field is taken as the sign
        // that the server's answer has filled the form.
        waitFor(() -> ((EditText) activity.findViewById(R.id.etFirstNameInfo)).length() > 0);
    }

    /** The sign-in screen loads a provider profile with password rule 1 and profile flag 1. */
    private void loadPasswordProvider() {
        SignInRequests.provider(server).addProperty("passwordRule", 1);
        SignInRequests.provider(server).addProperty("profileFlag", 1);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The provider profile is only requested while the sign-in screen starts, so the test
        // waits until the server has served it before any later screen reads its settings.
        waitFor(() -> server.served.contains("providerProfile"));
        settle();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void myInfo_rowsOpenTheirScreens() {
        MyInfoActivity activity = open(MyInfoActivity.class);
        ListView list = activity.findViewById(R.id.my_info_list);
        assertEquals("My Info", activity.getTitle().toString());
        // With no provider profile loaded the list has four rows, and the second is titled PIN.
        assertEquals(4, list.getAdapter().getCount());
        Class<?>[] screens = {GeneralSettingsActivity.class, ChangePasswordActivity.class,
                MyFavoriteLocationsActivity.class, MyPaymentMethodsActivity.class};
        String[] titles = {"General", "PIN", "Favorite Locations", "Pay Cards"};
        // Each row is clicked in turn, and the next started intent must name the screen at the
        // same index.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.tvInfoTitle));
            row(list, i).performClick();
            assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void myInfo_requiredProfileGreysLocationsAndCards() {
        loadPasswordProvider();
        MyInfoActivity activity = open(MyInfoActivity.class);
        ListView list = activity.findViewById(R.id.my_info_list);
        // With the provider profile loaded, the second row reads Password instead of PIN.
        assertEquals("Password", text(row(list, 1), R.id.tvInfoTitle));
        for (int i = 2; i < 4; i++) {
            TextView title = row(list, i).findViewById(R.id.tvInfoTitle);
            // Rows three and four carry the "Profile required" subtitle and the greyed title
            // colour, and clicking them starts nothing, so the next intent is null.
            assertEquals("Profile required", text(row(list, i), R.id.tvInfoSubtitle));
            assertEquals(0xFF9A9A9A, title.getCurrentTextColor());
            row(list, i).performClick();
            assertNull(nextStarted(activity));
        }
        // The first row has no subtitle, so the subtitle view is removed from layout rather than
        // left empty.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvInfoSubtitle).getVisibility());
    }

    @Test
    public void generalSettings_loadsProfileAndSavesItWithTheSignInMethod() {
        GeneralSettingsActivity activity = open(GeneralSettingsActivity.class);
        awaitProfile(activity);
        assertEquals("Alex", ((EditText) activity.findViewById(R.id.etFirstNameInfo)).getText().toString());
        assertEquals("rider@example.com", ((TextView) activity.findViewById(R.id.tvEmailUserInfo)).getText().toString());
        // Nothing is stored under SIGN_IN_METHOD, and the row shows the e-mail and password
        // method.
        assertEquals("E-mail and password", ((TextView) activity.findViewById(R.id.tvSignInMethod)).getText().toString());

        activity.findViewById(R.id.tvSignInMethod).performClick();
        // The popup is not part of the activity's view tree, so it is fetched from the application
        // shadow, which records the latest PopupWindow shown.
        PopupWindow popup = shadowOf((android.app.Application) context()).getLatestPopupWindow();
        // A mask view shows behind the popup while it is open and is hidden again once Done closes
        // it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vPopupMask).getVisibility());
        // The biometrics choice is hidden here because no fingerprint feature is declared; the
        // next test declares one and sees it.
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.llBiometricsId).getVisibility());
        popup.getContentView().findViewById(R.id.llAutomatic).performClick();
        popup.getContentView().findViewById(R.id.btnPopupDone).performClick();
        assertEquals("Automatic", ((TextView) activity.findViewById(R.id.tvSignInMethod)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.vPopupMask).getVisibility());

        // The spaces around the last name are deliberate: the saved value is checked without them,
        // so the screen trims before sending.
        type(activity, R.id.etLastNameInfo, " Cross ");
        type(activity, R.id.etAltPhoneInfo, "5559876543");
        menu(activity, R.id.menu_save);
        assertAlert("Settings successfully saved.");
        assertEquals("Cross", user.get("lastName").getAsString());
        assertEquals("5559876543", user.get("altPhone").getAsString());
        // Choosing Automatic reaches the server as canLoginWithoutPin true in the preferences, and
        // is stored locally as SIGN_IN_METHOD 1.
        assertTrue(user.getAsJsonObject("preferences").get("canLoginWithoutPin").getAsBoolean());
        assertEquals(1, prefs().getInt("SIGN_IN_METHOD", 0));
        // After the save the provider's policy (none here) decides the stored flag.
        assertFalse(prefs().getBoolean("CAN_LOGIN_WIHOUT_PIN", true));
        pressOk();
        // Only after the success alert is confirmed does the screen finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void generalSettings_requiredFieldsAndBiometricsOnlyWithASensor() {
        // Declaring a fingerprint feature on the package manager is what makes the biometrics
        // choice appear in the popup.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        GeneralSettingsActivity activity = open(GeneralSettingsActivity.class);
        awaitProfile(activity);
        activity.findViewById(R.id.llSignInMethod).performClick();
        PopupWindow popup = shadowOf((android.app.Application) context()).getLatestPopupWindow();
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.llBiometricsId).getVisibility());

        // A phone made only of spaces counts as empty. Save stops at the local alert, the server's
        // phone number stays unchanged and the screen stays open.
        type(activity, R.id.etPhoneInfo, "  ");
        menu(activity, R.id.menu_save);
        // No wait is needed here: this check runs before any request, so the alert is already
        // showing after menu() settles.
        assertEquals(context().getString(R.string.enter_phone_number), alertMessage());
        assertEquals("5551234567", user.get("phone").getAsString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void generalSettings_endedSessionShowsTheServerMessage() {
        // The server does not recognise this token, so the profile load fails. The alert carries
        // the server's message and the form stays empty.
        prefs().edit().putString("SESSION_TOKEN", "expired").commit();
        GeneralSettingsActivity activity = open(GeneralSettingsActivity.class);
        waitFor(() -> alertMessage() != null);
        assertTrue(alertMessage().contains("sign in again"));
        assertEquals("", ((EditText) activity.findViewById(R.id.etFirstNameInfo)).getText().toString());
    }

    @Test
    public void generalSettings_signInMethodRowOpensBeforeAProfileLoads() {
        // The profile load fails here too, yet the popup still opens and preselects the stored
        // method, 1 for Automatic.
        prefs().edit().putString("SESSION_TOKEN", "expired").putInt("SIGN_IN_METHOD", 1).commit();
        GeneralSettingsActivity activity = open(GeneralSettingsActivity.class);
        activity.findViewById(R.id.tvSignInMethod).performClick();
        PopupWindow popup = shadowOf((android.app.Application) context()).getLatestPopupWindow();
        assertTrue(((RadioButton) popup.getContentView().findViewById(R.id.rbAutomatic)).isChecked());
    }

    @Test
    public void changePassword_mode0_checksEntriesAndChangesThePin() {
        ChangePasswordActivity activity = open(ChangePasswordActivity.class);
        // Each row holds the new password, the re-entry and the name of the expected alert string.
        // ab1 is refused as new, a re-entry of ab is refused on its own, differing entries fail
        // the match, and abcd, lacking the digit abc1 has, asks for a stronger one.
        String[][] tries = {{"ab1", "ab1", "enter_new_password"}, {"abc1", "ab", "enter_re_new_password"},
                {"abc1", "abc2", "equals_password"}, {"abcd", "abcd", "enter_stronger_password"}};
        for (String[] attempt : tries) {
            type(activity, R.id.etNewPassword, attempt[0]);
            type(activity, R.id.etReEnterPswd, attempt[1]);
            menu(activity, R.id.menu_done);
            // getIdentifier turns each resource name into its id, so the table can hold names
            // instead of ids.
            int message = context().getResources().getIdentifier(attempt[2], "string", context().getPackageName());
            assertEquals(context().getString(message), alertMessage());
        }
        // None of the refused tries reached the server, so the stored PIN is unchanged.
        assertEquals("1234", user.get("pin").getAsString());

        type(activity, R.id.etNewPassword, "abc1");
        type(activity, R.id.etReEnterPswd, "abc1");
        menu(activity, R.id.menu_done);
        assertAlert(context().getString(R.string.password_change));
        assertEquals("abc1", user.get("pin").getAsString());
        pressOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changePassword_mode1_checklistAndCurrentPassword() {
        loadPasswordProvider();
        ChangePasswordActivity activity = open(ChangePasswordActivity.class);
        // Under rule 1 the current-password field appears and the re-entry label switches to
        // password wording.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCurrentPassword).getVisibility());
        assertEquals("Re-enter new password", ((TextView) activity.findViewById(R.id.tvReNewPasscode)).getText().toString());
        String yes = context().getString(R.string.validation_checkmark);
        String no = context().getString(R.string.validation_x);
        int[] icons = {R.id.tvValidationLengthIcon, R.id.tvValidationDigitIcon, R.id.tvValidationUppercaseIcon,
                R.id.tvValidationSpecialCharacterIcon};
        // Seven lowercase letters pass only the length rule, so only the first icon shows a check
        // mark.
        type(activity, R.id.etNewPassword, "abcdefg");
        String[] expected = {yes, no, no, no};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], ((TextView) activity.findViewById(icons[i])).getText().toString());
        }
        type(activity, R.id.etReEnterPswd, "abcdefg");
        type(activity, R.id.etCurrentPassword, "Passw0rd!");
        menu(activity, R.id.menu_done);
        // Save is refused locally while any rule fails, even though the current password is right.
        assertEquals(context().getString(R.string.new_pass_does_not_meet_requirements), alertMessage());

        // N3w-Secret has a digit, an uppercase letter and a hyphen besides its length, so all four
        // icons turn to check marks.
        type(activity, R.id.etNewPassword, "N3w-Secret");
        for (int icon : icons) {
            assertEquals(yes, ((TextView) activity.findViewById(icon)).getText().toString());
        }
        type(activity, R.id.etReEnterPswd, "N3w-Secret");
        // A wrong current password passes the local checks, but the server refuses the change and
        // the stored password stays as it was.
        type(activity, R.id.etCurrentPassword, "wrong");
        menu(activity, R.id.menu_done);
        assertAlert(context().getString(R.string.password_not_change));
        assertEquals("Passw0rd!", user.get("password").getAsString());

        // Only the wrong field is retyped; the new and re-entered values from before are still in
        // place.
        type(activity, R.id.etCurrentPassword, "Passw0rd!");
        menu(activity, R.id.menu_done);
        assertAlert(context().getString(R.string.password_change));
        assertEquals("N3w-Secret", user.get("password").getAsString());
    }

    @Test
    public void changePassword_mode2_takesTheCurrentPassword() {
        // Only the password rule is set, to 2, without the profile flag. The current-password
        // field is still shown and required.
        SignInRequests.provider(server).addProperty("passwordRule", 2);
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> server.served.contains("providerProfile"));
        settle();
        ChangePasswordActivity activity = open(ChangePasswordActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCurrentPassword).getVisibility());
        type(activity, R.id.etNewPassword, "N3w-Secret");
        type(activity, R.id.etReEnterPswd, "N3w-Secret");
        type(activity, R.id.etCurrentPassword, "Passw0rd!");
        menu(activity, R.id.menu_done);
        assertAlert(context().getString(R.string.password_change));
        assertEquals("N3w-Secret", user.get("password").getAsString());
    }

    @Test
    public void changePassword_forcedNoticeShowsOnce() {
        // With this flag set, opening the screen shows the reset notice. A second opening adds no
        // dialog, so the latest dialog is still the first one.
        AppUtils.showPasswordResetNotice = true;
        open(ChangePasswordActivity.class);
        assertEquals(context().getString(R.string.force_reset_password_message), alertMessage());
        Dialog notice = ShadowDialog.getLatestDialog();
        open(ChangePasswordActivity.class);
        assertSame(notice, ShadowDialog.getLatestDialog());
    }
}
