/*
 * Tests the sign-in and registration screen, the screens it opens, and the later hand-off to
 * automatic sign-in, all against the test server and its provider profile. open waits for
 * providerProfile to be served before returning. provider() hands back the server's provider
 * object, so tests edit it to change what the screen receives. click only settles, while send and
 * okAndSend also wait until the server has served one more request, measured by the size of the
 * served list. The @Before method resets static AppUtils state that tests change. A successful
 * sign-in asks for location with request code 1, and granting it finishes the screen and starts
 * FindACarActivity.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.components.ClearableEditText;
import com.groundwidgets.gw.structs.AccountEntity;
import com.groundwidgets.gw.utils.AppUtils;
import com.groundwidgets.server.SignInRequests;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class LoginActivityTest extends AppTestBase {

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void resetState() {
        AppUtils.termsAccepted = false;
        AppUtils.passwordRule = 0;
        // A new AccountEntity keeps an account chosen in an earlier test from affecting this one.
        AppUtils.selectedAccount = new AccountEntity();
    }

    private JsonObject provider() {
        // Changes to this object show up in later server answers;
        // oldVersionAndLockedAccountAreRefused relies on this between two sign-ins.
        return SignInRequests.provider(server);
    }

    private LoginActivity open() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        // The screen fetches the provider profile on start, and the form is only checked after
        // that answer has been served.
        waitFor(() -> server.served.contains("providerProfile"));
        settle();
        return activity;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Clicks and waits for the request it sends to be answered. */
    private void send(int id) {
        // The count taken before the click lets the wait end on whatever request this click sends,
        // whatever its name.
        int before = server.served.size();
        click(id);
        waitFor(() -> server.served.size() > before);
        settle();
    }

    private void trySignIn(String email, String password) {
        type(R.id.etEmailUser, email);
        type(R.id.etPasswordUser, password);
        // Only clicks without waiting, for checks that fail before any request goes out.
        click(R.id.btnSignIn);
    }

    private void okAndSend() {
        int before = server.served.size();
        pressOk();
        waitFor(() -> server.served.size() > before);
        settle();
    }

    private void signIn(String email, String password) {
        type(R.id.etEmailUser, email);
        type(R.id.etPasswordUser, password);
        send(R.id.btnSignIn);
    }

    private void fillRegistration(String first, String last, String email, String password, String phone) {
        click(R.id.btnRegisterNewUser);
        type(R.id.etFirstNameReg, first);
        type(R.id.etLastNameReg, last);
        type(R.id.etEmailUserReg, email);
        type(R.id.etPasswordUserReg, password);
        type(R.id.etPhoneReg, phone);
    }

    private void grantAskedPermissions() {
        // The permission request follows the sign-in reply, so the test waits for it before
        // answering.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granting ends with the screen finishing, and the wait uses that as the sign that the
        // final step is done.
        waitFor(() -> activity.isFinishing());
    }

    /** The screen started last (the permission request is not one), or null. */
    private String next(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String alertTitle() {
        return String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** The code field of the verification dialog on screen. */
    private static ClearableEditText codeInput() {
        // The code field is found by a depth-first walk of the latest dialog's view tree, taking
        // the first ClearableEditText.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static ClearableEditText find(View view) {
        if (view instanceof ClearableEditText) {
            return (ClearableEditText) view;
        }
        // The loop condition checks instanceof before casting, so a view that is not a ViewGroup
        // ends its branch with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ClearableEditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void reportBiometrics(boolean enrolled) {
        // The fingerprint feature is always reported. enrolled sets whether BiometricManager says
        // it can authenticate, which decides whether biometrics are offered.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowBiometricManager) Shadow.extract(context().getSystemService(BiometricManager.class))).setCanAuthenticate(enrolled);
    }

    @Test
    public void signInStoresSessionAsksBiometricsThenOpensStartScreen() {
        reportBiometrics(true);
        open();
        signIn("rider@example.com", "Passw0rd!");
        assertNotNull(server.userFor(prefs().getString("SESSION_TOKEN", "")));
        assertTrue(alertMessage().startsWith("Do you want to use Biometric Authentication"));
        pressOk();
        // Accepting the biometrics offer stores SIGN_IN_METHOD 2; ticking auto login without
        // biometrics stores 1.
        assertEquals(2, prefs().getInt("SIGN_IN_METHOD", 0));
        grantAskedPermissions();
        assertEquals(FindACarActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        waitFor(() -> server.served.containsAll(Arrays.asList("profile", "syncAccounts", "profileUpdate")));
        assertTrue(server.served.toString(), server.served.containsAll(
                Arrays.asList("providerProfile", "signIn", "saveUserProfile", "profile", "syncAccounts", "profileUpdate")));
        // After profileUpdate, the server has autoLogin set to true in the user's stored
        // preferences.
        assertEquals(true, server.userByEmail("rider@example.com").getAsJsonObject("preferences").get("autoLogin").getAsBoolean());
    }

    @Test
    public void failedFinalLoginRequestKeepsTheSignInScreen() {
        open();
        signIn("rider@example.com", "Passw0rd!");
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Stopping the server after the sign-in reply but before permissions are answered makes
        // only the final request fail. The screen must then stay open and start nothing.
        server.stop();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> alertMessage() != null && alertMessage().startsWith("Sorry"));
        assertTrue(alertMessage(), alertMessage().startsWith("Sorry, login failed. Could not reach the server."));
        assertNull(next(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void formChecksEmailAndPasswordBeforeSending() {
        open();
        trySignIn("", "Passw0rd!");
        assertEquals(activity.getString(R.string.enter_email), alertMessage());
        // An address without "@" gets the same message as an empty one.
        trySignIn("rider.example.com", "Passw0rd!");
        assertEquals(activity.getString(R.string.enter_email), alertMessage());
        trySignIn("rider@example.com", "");
        assertEquals(activity.getString(R.string.enter_password), alertMessage());
        assertFalse(server.served.contains("signIn"));
    }

    @Test
    public void wrongPasswordShowsRefusalAndClearsPassword() {
        open();
        signIn("rider@example.com", "wrong1");
        assertTrue(alertMessage(), alertMessage().startsWith("Email Address and/or Passcode are invalid."));
        // After a refusal, the password field is emptied.
        assertEquals("", ((EditText) activity.findViewById(R.id.etPasswordUser)).getText().toString());
    }

    @Test
    public void unknownDeviceNeedsTheEmailedCodeOnRetry() {
        provider().addProperty("verifyDevices", true);
        open();
        signIn("rider@example.com", "Passw0rd!");
        assertTrue(alertMessage().startsWith("Your identity has not been verified with this device."));
        // With verifyDevices on, the server keeps a verificationCode on the user. A wrong code
        // gets its own alert and a new dialog for another try; the right code signs in and records
        // a device.
        String code = server.userByEmail("rider@example.com").get("verificationCode").getAsString();
        codeInput().setText("000000");
        okAndSend();
        assertTrue(alertMessage().startsWith("The verification code is not valid."));
        codeInput().setText(code);
        okAndSend();
        assertNotNull(server.userFor(prefs().getString("SESSION_TOKEN", "")));
        assertTrue(server.userByEmail("rider@example.com").getAsJsonArray("devices").size() > 0);
    }

    @Test
    public void noProfileHereOffersCreateThenSignsIn() {
        // A copy of the user under another email and company ID gets the "no profile with this
        // company" dialog. Its create button signs in and adds "GW1" to that user's companies.
        JsonObject other = server.userByEmail("rider@example.com").deepCopy();
        other.addProperty("email", "elsewhere@example.com");
        other.addProperty("companyId", "OTHER");
        server.addUser(other);
        open();
        signIn("elsewhere@example.com", "Passw0rd!");
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg);
        assertEquals(activity.getString(R.string.no_profile_with_company), message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_create).performClick();
        waitFor(() -> prefs().contains("SESSION_TOKEN"));
        assertNotNull(server.userFor(prefs().getString("SESSION_TOKEN", "")));
        assertEquals("GW1", other.getAsJsonArray("companies").get(0).getAsString());
    }

    @Test
    public void oldVersionAndLockedAccountAreRefused() {
        // A minAppVersion above the app's version refuses sign-in. After lowering it,
        // failedAttempts 3 gives the locked message; its OK opens ResetPasswordActivity, and no
        // session is stored.
        provider().addProperty("minAppVersion", "2.0");
        open();
        signIn("rider@example.com", "Passw0rd!");
        assertTrue(alertMessage().startsWith("Client version 1.0 is not supported."));
        provider().addProperty("minAppVersion", "1.0");
        server.userByEmail("rider@example.com").addProperty("failedAttempts", 3);
        signIn("rider@example.com", "Passw0rd!");
        assertTrue(alertMessage().startsWith("Sorry, sign in could not be done.\nPlease choose an option below."));
        pressOk();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        assertFalse(prefs().contains("SESSION_TOKEN"));
    }

    @Test
    public void autoLoginTickedSignsInByItselfOnNextLaunch() {
        reportBiometrics(false);
        open();
        ((CheckBox) activity.findViewById(R.id.cbAutoLoginCheckbox)).setChecked(true);
        signIn("rider@example.com", "Passw0rd!");
        grantAskedPermissions();
        assertEquals(FindACarActivity.class.getName(), next(activity));
        assertEquals(1, prefs().getInt("SIGN_IN_METHOD", 0));
        String session = prefs().getString("SESSION_TOKEN", "");

        // A new SplashActivity then signs in through autoLogin by itself, which replaces the
        // stored session token.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.isFinishing());
        assertEquals(FindACarActivity.class.getName(), next(splash));
        assertTrue(server.served.contains("autoLogin"));
        assertFalse(session.equals(prefs().getString("SESSION_TOKEN", "")));
    }

    @Test
    public void registerCreatesUserAndSignsIn() {
        open();
        fillRegistration("Sam", "Newman", "sam@example.com", "abc123", "5550001111");
        // Opening registration hides the email sign-in block; btnAlreadyRegistered shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.llEmailLogin).getVisibility());
        send(R.id.btnRegister);
        JsonObject user = server.userByEmail("sam@example.com");
        assertEquals("Newman", user.get("lastName").getAsString());
        assertNotNull(server.userFor(prefs().getString("SESSION_TOKEN", "")));
        grantAskedPermissions();
        assertEquals(FindACarActivity.class.getName(), next(activity));
        click(R.id.btnAlreadyRegistered);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmailLogin).getVisibility());
    }

    @Test
    public void registrationMessages() {
        // With fieldType 2, registering without an account number shows the provider's helpText.
        // Each later field is checked only once the earlier ones pass.
        provider().addProperty("fieldType", 2);
        open();
        fillRegistration("Sam", "Newman", "sam@example.com", "abc123", "5550001111");
        click(R.id.btnRegister);
        assertEquals(provider().get("helpText").getAsString(), alertMessage());
        type(R.id.etAccountNumber, "ACC-9");
        type(R.id.etFirstNameReg, "");
        click(R.id.btnRegister);
        assertEquals(activity.getString(R.string.enter_first_name), alertMessage());
        type(R.id.etFirstNameReg, "Sam");
        // "abcdef" is refused as too weak, while "abc123" is accepted.
        type(R.id.etPasswordUserReg, "abcdef");
        click(R.id.btnRegister);
        assertEquals(activity.getString(R.string.enter_stronger_password), alertMessage());
        type(R.id.etPasswordUserReg, "abc123");
        type(R.id.etPhoneReg, "");
        click(R.id.btnRegister);
        assertEquals(activity.getString(R.string.enter_phone_number), alertMessage());
        type(R.id.etPhoneReg, "5550001111");
        // A duplicate email gets a refusal; the existing user is left unchanged and no new user is
        // created.
        type(R.id.etEmailUserReg, "rider@example.com");
        send(R.id.btnRegister);
        assertEquals("This Email Address is already registered.", alertMessage());
        assertEquals("Rider", server.userByEmail("rider@example.com").get("lastName").getAsString());
        assertNull(server.userByEmail("sam@example.com"));
    }

    @Test
    public void passwordRuleOneShowsLiveChecklist() {
        // passwordRule 1 shows ✗/✓ icons that update as the password is typed. A failing register
        // shows the requirements alert, and that alert's title must not be "Change Password".
        provider().addProperty("passwordRule", 1);
        open();
        fillRegistration("Sam", "Newman", "sam@example.com", "abc", "5550001111");
        TextView length = activity.findViewById(R.id.tvValidationLengthIcon);
        TextView special = activity.findViewById(R.id.tvValidationSpecialCharacterIcon);
        assertEquals("✗", length.getText().toString());
        click(R.id.btnRegister);
        assertEquals(activity.getString(R.string.new_pass_does_not_meet_requirements), alertMessage());
        assertFalse("Change Password".equals(alertTitle()));
        type(R.id.etPasswordUserReg, "Abcdef1!");
        assertEquals("✓", length.getText().toString());
        assertEquals("✓", special.getText().toString());
        assertEquals(Color.WHITE, special.getCurrentTextColor());
        send(R.id.btnRegister);
        assertNotNull(server.userByEmail("sam@example.com"));
    }

    @Test
    public void termsRequiredOpenTheTermsPageFirst() {
        provider().addProperty("termsRequired", true);
        open();
        fillRegistration("Sam", "Newman", "sam@example.com", "abc123", "5550001111");
        click(R.id.btnRegister);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getBooleanExtra("showDialog", false));
        assertNull(server.userByEmail("sam@example.com"));

        // The terms page loads the server's terms path and shows its own alert. Accepting finishes
        // the page.
        TermsAndConditionsActivity page = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertEquals(server.url() + "/pages/terms", shadowOf(web).getLastLoadedUrl());
        assertEquals("To register,  you must accept the Terms & Conditions...", alertMessage());
        page.findViewById(R.id.btnAccept).performClick();
        assertTrue(page.isFinishing());
        // Pausing and resuming makes the login screen refresh the terms label: green after
        // accepting, red after declining.
        controller.pause().resume();
        TextView label = activity.findViewById(R.id.tvTermsAndConditions);
        assertEquals("Terms & Conditions accepted", label.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green), label.getCurrentTextColor());

        click(R.id.llTermsAndConditions);
        Intent row = shadowOf(activity).getNextStartedActivity();
        // Opened from the terms row, the page gets showDialog false.
        assertFalse(row.getBooleanExtra("showDialog", true));
        page = Robolectric.buildActivity(TermsAndConditionsActivity.class, row).setup().get();
        page.findViewById(R.id.btnDecline).performClick();
        controller.pause().resume();
        assertEquals("Please accept the Terms & Conditions...", label.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), label.getCurrentTextColor());
    }

    @Test
    public void accountNumberHelpShowsProviderText() {
        // With fieldType 1, tapping the help icon shows the provider's helpText.
        provider().addProperty("fieldType", 1);
        open();
        click(R.id.btnRegisterNewUser);
        click(R.id.ivAccountNumberHelpView);
        assertEquals(provider().get("helpText").getAsString(), alertMessage());
    }

    @Test
    public void aboutOpensCompanyPageWithContactUs() {
        open();
        click(R.id.btnAbout);
        // Both About buttons, on the sign-in form and on the registration form, open
        // CompanyInfoActivity.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyInfoActivity.class.getName(), about.getComponent().getClassName());
        click(R.id.btnRegisterNewUser);
        click(R.id.btnNewUserAbout);
        assertEquals(CompanyInfoActivity.class.getName(), next(activity));

        CompanyInfoActivity page = Robolectric.buildActivity(CompanyInfoActivity.class, about).setup().get();
        assertEquals(server.url() + "/pages/company", shadowOf((WebView) page.findViewById(R.id.webView_about_us)).getLastLoadedUrl());
        assertTrue(shadowOf(page).clickMenuItem(R.id.contact_us));
        // The contact-us menu item shows an alert containing the provider's contactDetails.
        assertTrue(alertMessage().contains(provider().get("contactDetails").getAsString()));
    }

    @Test
    public void forgotOpensResetPageForTypedEmail() {
        open();
        type(R.id.etEmailUser, "rider@example.com");
        click(R.id.tvForgot);
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals("rider@example.com", forgot.getStringExtra("USER_EMAIL"));
        ResetPasswordActivity page = Robolectric.buildActivity(ResetPasswordActivity.class, forgot).setup().get();
        // The typed email goes to the reset screen as USER_EMAIL and is URL-encoded into the reset
        // page's query.
        assertEquals(server.url() + "/pages/reset?email=rider%40example.com",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
