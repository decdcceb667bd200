/*
 * Shows an auto-login screen that checks runtime permissions on every resume and then runs startup
 * calls against the shared ApiClient. The session token is read once from the private preferences
 * file "PREFS_FILE" plus the app name in onActivityCreated. That token is passed to the session,
 * profile, settings, token and logout calls. The startupPending flag makes the mode-driven
 * requests run only on the first pass, while the first-run notice and the session update repeat on
 * each pass. Tapping the auto-login message sends an AutoLoginRequest. Its callback saves the new
 * token and policy flags, fills static AppUtils fields and replaces this screen with
 * MainMenuActivity. Logout, from the menu or the permissions dialog, either shows the mask again
 * or returns to LoginActivity.
 */
package app.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.config.ApiKeys;
import app.model.ApiResponse;
import app.model.AuthResponse;
import app.model.AutoLoginRequest;
import app.model.CancelRequest;
import app.model.ProfileRequest;
import app.model.ProfileUpdateRequest;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.LoginActivity;
import com.groundwidgets.gw.activity.MainMenuActivity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

/**
 * This fragment is used for displaying main menu screen
 *
 */
public class AutoLoginFragment extends Fragment
{
    /**
     * Root of the inflated auto_login layout, which onCreateView creates and returns.
     */
    private RelativeLayout loginMaskLayout = null;
    private ApiClient authService = null;
    /**
     * An empty token stops the session update and makes the profile, settings and token helpers
     * send nothing, because each of them checks it. The mode-0 sync tasks do not check it.
     */
    private String sessionToken = "";
    private AppSettings appSettings = null;

    /**
     * Stays true until runStartupTasks first finishes. Later resumes therefore skip the profile,
     * sync and token blocks.
     */
    private boolean startupPending = true;
    RelativeLayout loginMask = null;
    TextView autoLoginMessage = null;

    /**
     * Runs only after every permission in ApiKeys.permissions is granted. It is reached from
     * requestPermissionsIfNeeded or onRequestPermissionsResult, and so it may run on each resume.
     */
    private void runStartupTasks() {

        showFirstRunNotice();

        // A failure here is logged and swallowed, so the mode-driven requests below still run.
        try {
            if (!sessionToken.equals(""))
                authService.updateSession(getActivity(),
                        "YOUR_API_KEY_HASH",
                        sessionToken);
        } catch (Exception ex){
            AppUtils.logError(ex);
        }

        // Each AppSettings mode is compared with exact values, so any mode that matches no branch
        // sends nothing.
        if(startupPending && appSettings.getProfileMode() == 1) {
            //get user profile
            sendProfileRequest(getActivity(),
                    "YOUR_API_KEY_HASH",
                    sessionToken);
        }
        // Sync mode 1 sends the settings request. Mode 0 starts the two sync tasks, and any other
        // value, such as 2, does neither.
        if(startupPending && appSettings.getSyncMode() == 1){

            //get settings
            sendSettingsRequest(getActivity(),
                    "YOUR_API_KEY_HASH",
                    sessionToken);
        } else if(startupPending && appSettings.getSyncMode() == 0) {

            // THREAD_POOL_EXECUTOR lets the account and payment tasks run in parallel instead of
            // queueing on AsyncTask's default serial executor. Both tasks get their own call to
            // AppUtils.getSavedItems.
            authService.new AccountSyncTask(getActivity())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.getSavedItems(getActivity()));

            authService.new PaymentSyncTask(getContext())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.getSavedItems(getActivity()));
        }
        // Update mode 1 adds the token request. This check does not depend on the profile or sync
        // branches above.
        if(startupPending && appSettings.getUpdateMode() == 1){
            sendTokenRequest(getActivity(),
                    "YOUR_API_KEY_HASH",
                    sessionToken);
        }

        // Cleared only after all gated blocks have been tried, and it is not reset anywhere in
        // this fragment.
        startupPending = false;
    }

    /**
     * The dialog's button logs out instead of asking for permissions again. logoutCallback then
     * decides whether the mask or LoginActivity comes next.
     */
    private void showPermissionsError() {

        AppUtils.showAlertDialog(getActivity(), "Permissions Error",
                "You must grant the required permissions. Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        authService.logout(getActivity(), logoutCallback, "YOUR_API_KEY_HASH", sessionToken);
                    }
                });

    }

    /**
     * requestCode and grantResults are ignored and the permissions are checked again directly. A
     * single denied permission is enough to take the error path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        if (hasPermissions(getActivity(), ApiKeys.permissions))
            // permissions granted
            runStartupTasks();
        else
            // permissions denied
            showPermissionsError();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Checking on every resume means that coming back from Settings with the permissions
        // granted starts the startup tasks.
        requestPermissionsIfNeeded();

    }

    void requestPermissionsIfNeeded() {

        // Request code 1. The answer arrives in onRequestPermissionsResult, which runs the startup tasks or shows the
        // error.
        if (!hasPermissions(getActivity(), ApiKeys.permissions)) {
            // Runtime permissions needed
            requestPermissions(ApiKeys.permissions, 1);
        } else
            // permissions already granted
            runStartupTasks();

    }

    /**
     * Builds a ProfileUpdateRequest that carries only the key and the session token, then passes
     * it to updateProfile. Nothing is sent when referenceID is empty.
     */
    public void sendTokenRequest(Context context, String appKey, String referenceID) {

        ProfileUpdateRequest request = new ProfileUpdateRequest();
        // Key Hash
        request.setApiKey("YOUR_API_KEY_HASH");
        // Session Token
        request.setSessionToken(referenceID);
        // request has no contents

        if (!referenceID.equals(""))
            authService.updateProfile(getActivity(),
                    appKey,
                    referenceID,
                    request);
    }

    /*Inner Class for Call Back from API back to main menu*/
    private ApiClient.ApiCallback autoLoginCallback = new ApiClient.ApiCallback() {
        @Override
        public void onResponse(ApiResponse response) {

            // A failure code shows the server message, and the button then opens LoginActivity. A
            // success that is not an AuthResponse, or that arrives with no connection, does
            // nothing.
            if (response.getCode() == ApiResponse.SUCCESS) {
                if (response instanceof AuthResponse) {
                    if (AppUtils.checkConnection(getActivity())){
                        AuthResponse authResponse = (AuthResponse) response;

                        AppUtils.packageName =  getActivity().getPackageName();

                        String prefsID = "PREFS_FILE" + getString(R.string.app_name);
                        SharedPreferences settings = getActivity().getSharedPreferences(prefsID,Context.MODE_PRIVATE);
                        // Each value is committed synchronously. The token and the PIN and
                        // recent-locations policy flags are therefore on disk before the activity
                        // switch below.
                        settings.edit().putString("SESSION_TOKEN", authResponse.getSessionToken()).commit();
                        settings.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", appSettings.getPolicy().canLoginWithoutPin()).commit();
                        settings.edit().putBoolean("SHOW_RECENT_LOCATIONS", appSettings.getPolicy().showRecentLocations()).commit();
                        // REFERENCE_NUMBER is written only while it is empty, so the first session
                        // token received stays the reference on later logins. The auto-login click
                        // listener sends it as the reference number.
                        String refNum = settings.getString("REFERENCE_NUMBER", "");
                        if (refNum.isEmpty())
                            settings.edit().putString("REFERENCE_NUMBER", authResponse.getSessionToken()).apply();

                        String customerId = authResponse.getCustomerId();
                        double miles = authResponse.getMiles();
                        String currencyCode = authResponse.getCurrencyCode();

                        // The customer id, miles and currency are kept in static AppUtils fields
                        // rather than passed in the intent.
                        AppUtils.customerId = customerId;
                        AppUtils.miles = miles;
                        AppUtils.currencyCode = currencyCode;

                        getActivity().startActivity(new Intent(getActivity(), MainMenuActivity.class));
                        // Finishing removes this screen, so Back from the main menu does not
                        // return here.
                        getActivity().finish();
                    }
                }
            }
            else {
                AppUtils.showAlertDialog(getActivity(), "Error", "Sorry, automatic login failed.\n" + response.getMessage(),
                        new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String prefsID = "PREFS_FILE" + getString(R.string.app_name);
                                SharedPreferences settings = getActivity().getSharedPreferences(prefsID,Context.MODE_PRIVATE);

                                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                getActivity().finish();

                            }

                        });
            }
        }

    };

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the task is brought forward and
     * the activities above it are cleared. This fragment's activity is then finished.
     */
    public void openLoginScreen() {

        Intent it = new Intent(getActivity(), LoginActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(it);
        getActivity().finish();

    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array gives true. Example: if two permissions are asked for and the second is
     * denied, the result is false.
     */
    boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    /**
     * Posts a ProfileRequest that carries only the key and the session token. It is skipped when
     * referenceID is empty.
     */
    public void sendProfileRequest(Context context, String appKey, String referenceID){
        ProfileRequest request = new ProfileRequest();
        // Key Hash
        request.setApiKey("YOUR_API_KEY_HASH");
        // Session Token
        request.setSessionToken(referenceID);
        // request has no contents

        if (!referenceID.equals(""))
            authService.postProfile(getActivity(),
                    appKey,
                    referenceID,
                    request);

    }

    /**
     * Builds a CancelRequest that carries only the key and the session token and passes it to
     * postCancel. It is skipped when the token is empty.
     */
    public void sendSettingsRequest(Context context, String appKey, String referenceID){
        CancelRequest request = new CancelRequest();
        // Key Hash
        request.setApiKey("YOUR_API_KEY_HASH");
        // Session Token
        request.setSessionToken(referenceID);
        // request has no contents

        if (!referenceID.equals(""))
            authService.postCancel(getActivity(), request, null);

    }

    /**
     * IS_FIRST_RUN defaults to true and is written false only in the button handler. The notice
     * therefore reappears on each startup pass until that button is pressed.
     */
    public void showFirstRunNotice(){

        SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE"
                + getString(R.string.app_name), Context.MODE_PRIVATE);
        boolean isFirstRun = settings.getBoolean("IS_FIRST_RUN", true);

        if(isFirstRun){
            AppUtils.showAlertDialog(getActivity(), getString(R.string.information),
                    getString(R.string.confirm_about_location_permission), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            getActivity().getSharedPreferences("PREFS_FILE"
                                    + getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                                    .putBoolean("IS_FIRST_RUN", false).commit();

                        }
                    });
        }

    }

    /**
     * This runs before onResume, so authService, sessionToken and appSettings are set by the time
     * the permission check can call runStartupTasks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);	// enable menu

        getActivity().setTitle(getString(R.string.title_town_car));

        AppUtils.checkConnection(getActivity());

        authService = ApiClient.getInstance();

        String prefsID = "PREFS_FILE" + getString(R.string.app_name);
        SharedPreferences settings = getActivity().getSharedPreferences(prefsID,Context.MODE_PRIVATE);
        // Falls back to an empty string when no token has been saved, which disables the
        // token-guarded requests.
        sessionToken = settings.getString("SESSION_TOKEN", "");

        appSettings = AppSettings.getInstance(getActivity());

    }

    @SuppressLint("UseValueOf")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        inflater.inflate(R.menu.main_menu, menu);

        // loginMask is assigned in onCreateView, so this needs the view to exist already. Logout stays
        // hidden while the mask shows.
        if(loginMask.isShown())
            menu.findItem(R.id.menu_logout).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A logout selection is consumed by returning true. Its outcome arrives later in
        // logoutCallback.
        switch (item.getItemId()){
            case R.id.menu_logout:
                authService.logout(getActivity(), logoutCallback, "YOUR_API_KEY_HASH", sessionToken);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private ApiClient.ApiCallback logoutCallback = new ApiClient.ApiCallback() {
        @Override
        public void onResponse(ApiResponse response) {

            // If logout succeeds and the policy allows login without a PIN, the mask is shown
            // again. invalidateOptionsMenu rebuilds the menu, and onCreateOptionsMenu then hides
            // Logout.
            if (response.getCode() == ApiResponse.SUCCESS) {
                if (appSettings.getPolicy().canLoginWithoutPin()) {
                    loginMask.setVisibility(View.VISIBLE);
                    getActivity().invalidateOptionsMenu();
                } else {
                    String prefsID = "PREFS_FILE" + getString(R.string.app_name);
                    SharedPreferences settings = getActivity().getSharedPreferences(prefsID, Context.MODE_PRIVATE);
                    openLoginScreen();
                }
            } else {
                String prefsID = "PREFS_FILE" + getString(R.string.app_name);
                SharedPreferences settings = getActivity().getSharedPreferences(prefsID, Context.MODE_PRIVATE);

                // Code -400 sends the user to the login screen instead of showing an error.
                if (response.getCode() == -400) {
                    openLoginScreen();
                } else {
                    // A null or blank message uses generic text. Example: a message of "  " trims
                    // to length 0, so "An error occured" is shown.
                    if (response.getMessage() == null || response.getMessage().trim().length() == 0)
                        AppUtils.showAlertDialog(getActivity(), "Login", "An error occured", null);
                    else
                        AppUtils.showAlertDialog(getActivity(), "Login", response.getMessage(), null);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Inflated without a parent. The mask and message views are then found inside this layout.
        loginMaskLayout = (RelativeLayout) inflater.inflate(R.layout.auto_login, null);

        loginMask = (RelativeLayout) loginMaskLayout.findViewById(R.id.rlLoginMask);
        autoLoginMessage = (TextView) loginMaskLayout.findViewById(R.id.tvAutoLoginMessage);

        autoLoginMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Attempt auto login request

                SharedPreferences preferences = getActivity().getSharedPreferences(
                        "PREFS_FILE" +
                        getString(R.string.app_name), Context.MODE_PRIVATE);

                // The saved session token is used here only as the fallback when REFERENCE_NUMBER
                // has never been stored.
                String sessionKey = preferences.getString("SESSION_TOKEN", "");
                String pin = preferences.getString("PIN", "");

                // request object
                AutoLoginRequest request = new AutoLoginRequest();
                request.setApiKey("YOUR_API_KEY_HASH");
                request.setPlatform(4);
                request.setDeviceId(AppUtils.getDeviceId(getActivity()));
                request.setPin(pin);
                request.setDeviceName(AppUtils.getDeviceName(getActivity()));
                request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
                // Sends the stored reference number, or the current session token if none has been
                // saved yet.
                request.setReferenceNumber(preferences.getString("REFERENCE_NUMBER", sessionKey));
                request.setAppVersion(AppUtils.getAppVersion(getActivity()));

                // The response is handled by autoLoginCallback, which either opens the main menu
                // or shows the failure dialog.
                authService.autoLogin(getActivity(), autoLoginCallback, request);

            }
        });

        return loginMaskLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String toString() {
        return "MainMenuFragment";
    }
}
