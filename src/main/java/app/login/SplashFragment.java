/*
 * Runs the splash screen: it shows an animated logo, and after the timer fires
 * SessionCheckRunnable reaches this fragment through a SplashTimerTask and calls autoLogin or
 * redirectToLogin. A successful auto-login saves the session, passes the permission check and then
 * syncs the selected account and sends the requests that the AppSettings modes select before
 * opening the start screen. The preferences file "PREFS_FILE" plus app_name holds the session
 * token, reference number and selected-account JSON, shared with SessionCheckRunnable. The
 * lifecycle order matters: onCreateView finds logoView, onActivityCreated loads the client, flags
 * and animation and starts the timer, and onResume starts the animation.
 */
package app.login;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import app.config.ApiKeys;
import app.model.AccountRequest;
import app.model.ApiResponse;
import app.model.AuthResponse;
import app.model.AutoLoginRequest;
import app.model.CancelRequest;
import app.model.ProfileRequest;
import app.model.ProfileUpdateRequest;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.BookRideActivity;
import com.groundwidgets.gw.activity.FindACarActivity;
import com.groundwidgets.gw.activity.LoginActivity;
import com.groundwidgets.gw.structs.AccountEntity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen fragment. onActivityCreated schedules splashTimer once after 3000 ms. Login results land in
 * loginCallback, which leads through checkPermissions to navigateToNextScreen, and that opens the
 * start screen.
 */
public class SplashFragment
extends Fragment
{
    /**
     * Set in onCreateView; onActivityCreated and onResume dereference it, so the view must exist
     * before they run.
     */
    private ImageView logoView = null;
    private Animation logoAnimation = null;
    private View rootView = null;
    private ApiClient apiClient = null;
    /**
     * Set only by loginCallback on success; navigateToNextScreen reads its session token whenever
     * profile, sync or update mode is 1.
     */
    AuthResponse authResponse;
    /**
     * Loaded in onActivityCreated; its profile, sync and update modes each independently select
     * requests in navigateToNextScreen.
     */
    private AppSettings featureFlags = null;
    /**
     * One task instance per fragment. java.util.Timer throws IllegalStateException if the same
     * TimerTask is scheduled twice, so onActivityCreated may schedule it only once.
     */
    private TimerTask splashTimer = new SplashTimerTask(this);

    /**
     * Fills AppUtils.selectedAccount only while it is null, by parsing the saved JSON; an empty
     * saved string makes Gson return null, so it stays null. Parse errors are logged and
     * swallowed.
     */
    private void loadSelectedAccount() {
        try {
            if (AppUtils.selectedAccount == null) {
                SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                Gson mapper = new Gson();
                String json = preferences.getString("SELECTED_ACCOUNT_ENTIITY", "");
                AppUtils.selectedAccount = mapper.fromJson(json, AccountEntity.class);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Builds the request from device data, the given PIN and the provider id; the server's answer
     * is handled by loginCallback.
     */
    final void autoLogin(String token, String pin) {
        AutoLoginRequest alr = new AutoLoginRequest();
        alr.setApiKey("YOUR_API_KEY");
        alr.setPlatform(4);
        alr.setDeviceId(AppUtils.getDeviceId(getActivity()));
        alr.setPin(pin);
        alr.setDeviceName(AppUtils.getDeviceName(getActivity()));
        alr.setProviderId(getResources().getString(R.string.PROVIDER_ID));

        SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        alr.setDeviceToken(AppUtils.deviceToken);
        // A saved REFERENCE_NUMBER takes precedence; the passed token is used only when none is
        // saved yet.
        alr.setReferenceNumber(preferences.getString("REFERENCE_NUMBER", token));

        apiClient.autoLogin(getActivity(), loginCallback, alr);
    }

    /**
     * Only result code 999 counts as success. On 999, nothing happens if the result is not an
     * AuthResponse or AppUtils.isReady is false. Any other code shows an alert with result.getMessage(),
     * then opens the login screen.
     */
    private ApiClient.ApiCallback loginCallback = new ApiClient.ApiCallback() {
        @Override
        public void onResponse(ApiResponse result) {
            if (result.getCode() == ApiResponse.SUCCESS) {
                if (result instanceof AuthResponse) {
                    if (AppUtils.isReady(getActivity())) {
                        AppUtils.packageName = getActivity().getPackageName();
                        authResponse = (AuthResponse)result;
                        // Save session details to shared preferences
                        SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                        preferences.edit().putString("SESSION_TOKEN", authResponse.getSessionToken()).apply();
                        // REFERENCE_NUMBER is written once, from the first successful session
                        // token, and later logins keep it; autoLogin sends it back as the
                        // reference number.
                        String refNum = preferences.getString("REFERENCE_NUMBER", "");
                        if (refNum.isEmpty()) {
                            preferences.edit().putString("REFERENCE_NUMBER", authResponse.getSessionToken()).apply();
                        }
                        AppUtils.userId = authResponse.getUserId();
                        AppUtils.firstName = authResponse.getFirstName();
                        AppUtils.lastName = authResponse.getLastName();
                        AppUtils.saveSession(getActivity());

                        // Navigation continues only through checkPermissions, either now or later
                        // from onRequestPermissionsResult.
                        checkPermissions();
                    }
                }
            } else {
                AppUtils.showAlertDialog(getActivity(), "Error", "Sorry, automatic login failed.\n" + result.getMessage(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Plain start without FLAG_ACTIVITY_CLEAR_TOP, unlike
                                // redirectToLogin.
                                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                                getActivity().finish();
                            }
                        });
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean allGranted = true;
        // Every entry must be granted; an empty grantResults array, which Android delivers for a
        // cancelled request, leaves allGranted true and proceeds.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if(allGranted) {
            navigateToNextScreen();
        } else {
            showPermissionsError();
        }
    }

    void checkPermissions() {
        if (!hasPermissions(getActivity(), ApiKeys.permissions)) {
            // Request code 1; the answer arrives in onRequestPermissionsResult, which decides
            // between navigating and the error dialog.
            requestPermissions(ApiKeys.permissions, 1);
        } else {
            navigateToNextScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the animation that onActivityCreated loaded into logoAnimation.
        logoView.startAnimation(logoAnimation);
    }


    void navigateToNextScreen() {
        try {
            // A failed account sync is logged and does not stop navigation.
            syncSelectedAccount();
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        // The modes are checked separately, so several requests can go out on one launch.
        if(featureFlags.getProfileMode() == 1) {
            sendReceiptRequest(getActivity(), "YOUR_API_KEY", authResponse.getSessionToken());
        }
        // Mode 1 sends a cancel request; mode 0 starts the account and payment sync tasks in
        // parallel on the shared AsyncTask pool, each with the saved items list; any other value
        // does neither.
        if(featureFlags.getSyncMode() == 1) {
            sendCancelRequest(getActivity(), "YOUR_API_KEY",authResponse.getSessionToken());
        } else if (featureFlags.getSyncMode() == 0) {
            ApiClient.AccountSyncTask accountSyncTask = apiClient.new AccountSyncTask(getActivity());
            accountSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.getSavedItems(getActivity())});
            ApiClient.PaymentSyncTask paymentSyncTask = apiClient.new PaymentSyncTask(getContext());
            paymentSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.getSavedItems(getActivity())});
        }
        if (featureFlags.getUpdateMode() == 1) {
            sendUpdateRequest(getActivity(), "YOUR_API_KEY", authResponse.getSessionToken());
        }

        // The FindACar_OnLaunch boolean resource picks the start screen; either way the splash
        // activity is finished.
        if (getResources().getBoolean(R.bool.FindACar_OnLaunch)) {
            getActivity().startActivity(new Intent(getActivity(), FindACarActivity.class));
            getActivity().finish();
        } else {
            getActivity().startActivity(new Intent(getActivity(), BookRideActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Reads AppUtils.selectedAccount.accountId before checking the token, so selectedAccount must
     * be non-null; an empty token sends nothing.
     */
    public void requestAccountInfo(Context context, String token) {
        // Request account
        AccountRequest request = new AccountRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(token);
        request.setAccountId(AppUtils.selectedAccount.accountId);
        if(!token.equals("")) {
            ApiClient.getInstance().fetchAccount(context, request, new ApiClient.ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    // The response is not read here; only loadSelectedAccount runs, and it changes
                    // nothing while selectedAccount is already set.
                    loadSelectedAccount();
                }
            });
        }
    }

    public void sendUpdateRequest(Context context, String key, String token) {
        ProfileUpdateRequest request = new ProfileUpdateRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(token);
        // Same guard as the other senders: an empty token sends nothing, and key and token also go
        // to updateProfile beside the request.
        if(!token.equals("")) {
            apiClient.updateProfile(getActivity(), key, token, request);
        }
    }

    /**
     * Used both by SessionCheckRunnable and by the permissions error dialog.
     */
    public void redirectToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // clear back navigation
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Returns true when either argument is null or the list is empty. Returns false at the first
     * permission that is not granted.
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

    public void sendReceiptRequest(Context context, String key, String token) {
        ProfileRequest request = new ProfileRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(token);

        if(!token.equals("")) {
            apiClient.postProfile(getActivity(), key,token,request);
        }
    }

    public void sendCancelRequest(Context context, String key, String token) {
        CancelRequest request = new CancelRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(token);

        if(!token.equals("")) {
            // The null callback leaves the cancel response unhandled here.
            apiClient.postCancel(getActivity(), request,null);
        }
    }


    /**
     * The dialog's only action is redirectToLogin, so a denied permission ends the splash flow at
     * the login screen.
     */
    public void showPermissionsError() {
        AppUtils.showAlertDialog(getActivity(), "Permissions Error",
                "Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        redirectToLogin();
                    }
                });
    }

    /**
     * Reconciles AppUtils.selectedAccount with the saved JSON. If the saved account has a token,
     * the in-memory one wins and is written out only when it is newer and has a token; otherwise
     * the saved one replaces it. With no saved token, an in-memory account without a token
     * triggers requestAccountInfo, and one with a token is saved. AppUtils.selectedAccount must be
     * non-null here.
     */
    public void syncSelectedAccount() {
        SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        Gson mapper = new Gson();
        String savedJson = preferences.getString("SELECTED_ACCOUNT_ENTIITY", "");
        AccountEntity savedAcct = mapper.fromJson(savedJson, AccountEntity.class);
        String accountJson = mapper.toJson(AppUtils.selectedAccount);
        if(savedAcct != null && savedAcct.token != null) {
            // Equal timestamps make before false, so the saved account replaces the in-memory one;
            // it must also have a non-null lastUpdated.
            if(savedAcct.lastUpdated.before(AppUtils.selectedAccount.lastUpdated) && AppUtils.selectedAccount.token != null) {
                preferences.edit().putString("SELECTED_ACCOUNT_ENTIITY", accountJson).apply();
            } else {
                AppUtils.selectedAccount = savedAcct;
            }
        } else {
            if (AppUtils.selectedAccount.token == null) {
                requestAccountInfo(getActivity(),  preferences.getString("SESSION_TOKEN", ""));
            } else {
                preferences.edit().putString("SELECTED_ACCOUNT_ENTIITY", accountJson).apply();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both fields must be set here, before the timer fires, because autoLogin and
        // navigateToNextScreen use them.
        apiClient = ApiClient.getInstance();
        featureFlags = AppSettings.getInstance(getActivity());

        // Set the opening animation
        logoView.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.provider_splash);
        // Only loaded here; onResume, which runs after onActivityCreated, starts it.
        logoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_logo);

        // The task runs once on the Timer's own background thread, not the main thread.
        new Timer().schedule(splashTimer, 3000);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent, so the root's layout params are not applied against a
        // container.
        rootView = inflater.inflate(R.layout.splash_screen, null);
        // Must be found here because onActivityCreated uses logoView right after this.
        logoView = (ImageView) rootView.findViewById(R.id.ivLogo);

        return rootView;
    }
}
