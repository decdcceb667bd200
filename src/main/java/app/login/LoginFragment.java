/*
 * Runs the automatic sign-in screen. A tap on the message view calls performLogin, which sends an
 * auto-login request. On success, autoLoginCallback stores the session token and user details,
 * then checks runtime permissions. Once the permissions are held, navigateAfterLogin reconciles
 * the selected account with its stored JSON copy, fires optional requests chosen by AppSettings
 * modes, and opens the next activity; a denied permission leads to a logout dialog instead. The
 * private preferences file named "PREFS_FILE" plus the app name and AppUtils.selectedAccount are
 * shared state used throughout. onActivityCreated must run before any request, because it sets
 * authManager and appSettings.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.model.AccountRequest;
import app.model.ApiResponse;
import app.model.AuthResponse;
import app.model.AutoLoginRequest;
import app.model.CancelRequest;
import app.model.ProfileRequest;
import app.model.ProfileUpdateRequest;
import app.model.UserProfile;
import app.config.ApiKeys;

import com.google.gson.Gson;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.BookRideActivity;
import com.groundwidgets.gw.activity.FindACarActivity;
import com.groundwidgets.gw.activity.LoginActivity;
import com.groundwidgets.gw.structs.AccountEntity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.List;

@SuppressLint("SimpleDateFormat")
public class LoginFragment extends Fragment {
    private View rootView = null;
    TextView messageView = null;
    ImageView logoView = null;
    /**
     * Shared ApiClient instance; it stays null until onActivityCreated assigns it, so performLogin
     * and navigateAfterLogin rely on that having run.
     */
    private ApiClient authManager = null;
    private AppSettings appSettings = null;
    /**
     * Assigned only by a successful auto-login reply. navigateAfterLogin reads its session token
     * whenever the profile, sync or update mode is 1, so it expects a login to have succeeded
     * first.
     */
    AuthResponse loginResponse;

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        authManager = ApiClient.getInstance();
        this.appSettings = AppSettings.getInstance(getActivity());
        // The client is set up with the API key, the PROVIDER_ID resource and sessionCallback as
        // its callback.
        authManager.init(getActivity(), "2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F", getResources().getString(R.string.PROVIDER_ID), sessionCallback);
        AppUtils.packageName = getActivity().getPackageName();
    }

    /**
     * Callback handed to ApiClient.init; only a SUCCESS reply carrying a UserProfile is cast, and
     * every other code takes the empty default branch.
     */
    private ApiClient.ApiCallback sessionCallback = new ApiClient.ApiCallback() {
        @Override
        public void onResponse(ApiResponse result) {
            switch (result.getCode()) {
                case ApiResponse.SUCCESS:
                    if (result instanceof UserProfile){
                        UserProfile response = (UserProfile) result;

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reply handler for performLogin. On SUCCESS with an AuthResponse it persists the session and
     * moves on to the permission check; any other code shows an error dialog whose button reopens
     * LoginActivity.
     */
    private ApiClient.ApiCallback autoLoginCallback = new ApiClient.ApiCallback() {
        @Override
        public void onResponse(final ApiResponse result) {
            switch (result.getCode()) {
                case ApiResponse.SUCCESS:
                    if (result instanceof AuthResponse) {
                        // When AppUtils.isReady reports false, a successful reply is dropped with
                        // no navigation and no dialog.
                        if (AppUtils.isReady(getActivity())) {
                            AppUtils.packageName = getActivity().getPackageName();
                            loginResponse = (AuthResponse)result;
                            SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                            // commit() writes synchronously, so the token is stored before the
                            // permission step, which may reach showPermissionError and read
                            // SESSION_TOKEN back.
                            settings.edit().putString("SESSION_TOKEN", loginResponse.getSessionToken()).commit();
                            String refNum = settings.getString("REFERENCE_NUMBER", "");
                            // REFERENCE_NUMBER is written only once. If the first login returns
                            // token T1, T1 is saved as both token and reference; a later login
                            // with T2 updates only SESSION_TOKEN, so performLogin keeps sending
                            // T1.
                            if (refNum.isEmpty()) {
                                settings.edit().putString("REFERENCE_NUMBER", loginResponse.getSessionToken()).apply();
                            }

                            // User identity goes into static AppUtils fields before saveSession
                            // runs, so the values are in place for that call.
                            AppUtils.userId = loginResponse.getUserId();
                            AppUtils.firstName = loginResponse.getFirstName();
                            AppUtils.lastName = loginResponse.getLastName();
                            AppUtils.saveSession(getActivity());
                            LoginFragment.this.checkPermissionsAndStart();
                        }
                    }
                    break;
                default:
                    // Every non-success code lands here, with the server message appended on a new
                    // line.
                    AppUtils.showAlertDialog(getActivity(), "Error",
                            "Sorry, automatic login failed." + "\n" + result.getMessage(), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                                    // Starting LoginActivity and then finishing hands the user to
                                    // manual sign-in and closes this screen.
                                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }
                    );

                    break;
            }
        }
    };

    /**
     * A stored REFERENCE_NUMBER takes precedence; refNum is sent only when that preference is
     * absent. pin goes out as the PIN, and the reply goes to autoLoginCallback.
     */
    final void performLogin(String refNum, String pin) {
        // First make auth call.
        AutoLoginRequest request = new AutoLoginRequest();

        request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
        // Platform is always sent as 4; the device id, app version and provider id come from the
        // device and the resources.
        request.setPlatform(4);
        request.setDeviceId(AppUtils.getDeviceId(getActivity()));
        request.setPin(pin);
        request.setAppVersion(AppUtils.getAppVersion(getActivity()));
        request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
        // SharedPreferences returns refNum only when the key is missing; a stored empty string is
        // returned as it is.
        request.setReferenceNumber(getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).getString("REFERENCE_NUMBER", refNum));
        request.setDeviceToken(AppUtils.deviceToken);

        // All follow-up, success or failure, happens in autoLoginCallback.
        authManager.autoLogin(getActivity(), autoLoginCallback, request);
    }

    /**
     * requestCode is not checked, so any result delivered here is treated as the answer to
     * checkPermissionsAndStart. Every entry must be granted. An empty grantResults array counts as
     * granted, because the loop never clears the flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }
        if (permissionGranted) {
            this.navigateAfterLogin();
        } else {
            this.showPermissionError();
        }
    }

    /**
     * If every ApiKeys.permissions entry is already held, it navigates at once; otherwise the
     * system dialog appears and the flow resumes in onRequestPermissionsResult.
     */
    void checkPermissionsAndStart() {
        /*Check for permissions*/
        if (!hasPermissions(getActivity(), ApiKeys.permissions)) {
            this.requestPermissions(ApiKeys.permissions, 1);
        }
        else {
            navigateAfterLogin();
        }
    }

    /**
     * Runs each time the fragment becomes visible, so the selected account and logo are loaded
     * before the user taps to sign in.
     */
    @Override
    public void onStart() {
        super.onStart();

        loadSelectedAccount();
    }

    /**
     * Order matters. syncAccount settles AppUtils.selectedAccount first, then the mode-driven
     * requests use loginResponse's token, and last the next activity starts. An exception from
     * syncAccount is logged and does not stop navigation.
     */
    void navigateAfterLogin() {
        try {
            syncAccount();
        }catch (Exception ex){
            AppUtils.logError(ex);
        }
        // Mode value 1 switches each optional call on. For sync mode, 1 requests preferences, 0
        // starts the two sync tasks, and any other value does neither.
        if (this.appSettings.getProfileMode() == 1)
            requestAccountDetails(getActivity(), "2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F", loginResponse.getSessionToken());

        if (this.appSettings.getSyncMode() == 1) {
            this.requestPreferences(getActivity(), "2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F", loginResponse.getSessionToken());
        } else if (this.appSettings.getSyncMode() == 0) {
            // Each task gets its own getSavedItems result, and both run in parallel on the shared
            // pool, so their order is not fixed.
            authManager.new AccountSyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.getSavedItems(getActivity())});
            authManager.new PaymentSyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.getSavedItems(getActivity())});
        }
        if (this.appSettings.getUpdateMode() == 1) {
            this.sendAccountUpdate(getActivity(), "2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F", loginResponse.getSessionToken());
        }


        // Finally start main activity
        if (getResources().getBoolean(R.bool.FindACar_OnLaunch))
            getActivity().startActivity(new Intent(getActivity(), FindACarActivity.class));
        else
            getActivity().startActivity(new Intent(getActivity(), BookRideActivity.class));

        getActivity().finish();

    }

    /**
     * Builds the request for the current AppUtils.selectedAccount, which must therefore be
     * non-null. An empty token sends nothing. Any reply, success or not, reloads the selected
     * account.
     */
    public void requestAccountInfo(Context context, String accessToken) {
        AccountRequest request = new AccountRequest();

        request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
        request.setSessionToken(accessToken);
        request.setAccountId(AppUtils.selectedAccount.accountId);
        if (!accessToken.equals("")) {
           ApiClient.getInstance().fetchAccount(context, request,new ApiClient.ApiCallback(){

                @Override
                public void onResponse(ApiResponse response) {
                    loadSelectedAccount();
                }
            });
        }
    }

    /**
     * The request carries the fixed key, while the apiKey argument goes to updateProfile
     * separately. An empty token skips the call, and since no callback is passed, no reply is
     * handled here.
     */
    public void sendAccountUpdate(Context context, String apiKey, String accessToken) {
        ProfileUpdateRequest request = new ProfileUpdateRequest();

        request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
        request.setSessionToken(accessToken);
        if (!accessToken.equals("")) {
            this.authManager.updateProfile(getActivity(), apiKey, accessToken, request);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the task and drops the
     * activities above it; finish also closes this host.
     */
    public void redirectToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array returns true, so the permission request is skipped in those cases.
     */
    boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An empty session token skips the call.
     */
    public void requestAccountDetails(Context context, String apiKey, String sessionToken) {
        ProfileRequest request = new ProfileRequest();

        request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
        request.setSessionToken(sessionToken);
        if (!sessionToken.equals("")) {
            this.authManager.postProfile(getActivity(), apiKey, sessionToken, request);
        }
    }

    /**
     * Sends a CancelRequest holding the session token through postCancel with no callback; an
     * empty token skips it.
     */
    public void requestPreferences(Context context, String apiKey, String sessionToken) {
        CancelRequest request = new CancelRequest();

        request.setApiKey("2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F");
        request.setSessionToken(sessionToken);
        if (!sessionToken.equals("")) {
            this.authManager.postCancel(getActivity(), request, null);
        }
    }

    public void showPermissionError(){
        final ApiClient apiClient = ApiClient.getInstance();
        final String api_key = "2VEw1z6o1n1z2GVc-n4m2iKg2U-r4dGa9o6t-T7n1tWDSq-cNqBwOd1317M801F";
        // Read once when the dialog is built, so the logout uses the token autoLoginCallback
        // saved, or an empty string if none was saved.
        final String accessToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");

        AppUtils.showAlertDialog(getActivity(),	"Permissions Error",
                "Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
                new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    apiClient.logout(getActivity(), logoutCallback, api_key, accessToken);
                }
                }
        );
    }

    /**
     * After a successful logout, the user is sent to LoginActivity only when the policy forbids
     * login without a PIN; other codes, and the permissive policy, leave the screen as it is.
     */
    private ApiClient.ApiCallback logoutCallback = new ApiClient.ApiCallback() {

        @Override
        public void onResponse(ApiResponse workResults) {
            switch (workResults.getCode()) {
                case ApiResponse.SUCCESS:
                    if (!LoginFragment.this.appSettings.getPolicy().canLoginWithoutPin()) {
                        SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                        redirectToLogin();
                    }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with a null parent, so layout params from the container are not applied.
        rootView = inflater.inflate(R.layout.auto_login, null);

        logoView = rootView.findViewById(R.id.ivBackgroundLogo);


        messageView = rootView
                .findViewById(R.id.tvAutoLoginMessage);
        // This text view is the tap target that starts sign-in.
        messageView.setOnClickListener(new SignInClickListener(this));

        return rootView;
    }
    /**
     * Reconciles the stored account JSON with AppUtils.selectedAccount, which must be non-null
     * here. If the stored copy is missing or has no token, account info is fetched when the
     * in-memory copy also lacks a token; otherwise the in-memory copy is stored. When both exist,
     * the in-memory copy overwrites storage only if it is strictly newer and has a token;
     * otherwise storage replaces memory. Example: stored 10:00, memory 10:05 with token, so
     * storage is updated; equal times, so memory takes the stored copy.
     */
    public void syncAccount(){
        SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        Gson mapper = new Gson();
        // Gson parses an empty string to null, which sends a first run into the missing-copy
        // branch. The key keeps this exact spelling in every read and write, so it must stay
        // identical in all of them.
        AccountEntity accountEntity = mapper.fromJson(settings.getString("SELECTED_ACCOUNT_ENTIITY",""), AccountEntity.class);
        // Serialized up front so that either write branch stores the in-memory account as it was
        // on entry.
        String selectedAccountStr = mapper.toJson(AppUtils.selectedAccount);
        if(accountEntity == null || accountEntity.token == null ){
            if( AppUtils.selectedAccount.token == null ){
                String sessionToken = settings
                        .getString(
                                "SESSION_TOKEN",
                                "");
                this.requestAccountInfo(getActivity(), sessionToken);
            }else {
                settings.edit()
                        .putString("SELECTED_ACCOUNT_ENTIITY",
                                selectedAccountStr).apply();
            }
        }
        else
        {
            if(accountEntity.lastUpdated.before(AppUtils.selectedAccount.lastUpdated) && AppUtils.selectedAccount.token != null){

                settings.edit()
                        .putString("SELECTED_ACCOUNT_ENTIITY",
                                selectedAccountStr).apply();

            }
            else
            {
                AppUtils.selectedAccount = accountEntity;
            }

        }
        // Runs after reconciling, so the logo reflects the account now selected.
        loadSelectedAccount();
    }
    /**
     * Fills AppUtils.selectedAccount from stored JSON only when it is null; an existing in-memory
     * account is kept. Any exception is logged, and one thrown before loadMenuLogo skips the logo.
     */
    private void loadSelectedAccount(){
        try{
            if(AppUtils.selectedAccount == null){
                String selectedAccountStr = getActivity().getSharedPreferences("PREFS_FILE" +
                        getActivity().getResources().getString(R.string.app_name), Context.MODE_PRIVATE)
                        .getString(
                                "SELECTED_ACCOUNT_ENTIITY",
                                "");
                Gson mapper = new Gson();
                AppUtils.selectedAccount = mapper.fromJson(selectedAccountStr, AccountEntity.class);
            }
            AppUtils.loadMenuLogo(this.logoView);
        }catch(Exception ex){
            AppUtils.logError(ex);
        }
    }
}
