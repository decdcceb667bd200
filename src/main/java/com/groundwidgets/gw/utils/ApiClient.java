package com.groundwidgets.gw.utils;

import android.content.Context;
import android.os.AsyncTask;

import app.model.AccountRequest;
import app.model.AccountsResponse;
import app.model.AddCardRequest;
import app.model.AddPaymentMethodRequest;
import app.model.AddressLookupRequest;
import app.model.AirportsRequest;
import app.model.AirportsResponse;
import app.model.ApiResponse;
import app.model.AuthResponse;
import app.model.AutoLoginRequest;
import app.model.BiometricRequest;
import app.model.CancelRequest;
import app.model.GuestRegisterRequest;
import app.model.LocationListResponse;
import app.model.LoginRequest;
import app.model.PasswordChangeRequest;
import app.model.PastRidesRequest;
import app.model.PaymentMethodsRequest;
import app.model.PaymentMethodsResponse;
import app.model.PickListRequest;
import app.model.PinLoginRequest;
import app.model.ProfileRequest;
import app.model.ProfileResponse;
import app.model.ProfileUpdateRequest;
import app.model.RecentLocationsResponse;
import app.model.RegisterRequest;
import app.model.RemoveLocationRequest;
import app.model.ReviewRequest;
import app.model.ReviewSubmission2;
import app.model.RideDetailsResponse;
import app.model.RideInfoRequest;
import app.model.RideListRequest;
import app.model.RideListResponse;
import app.model.RideListResponse2;
import app.model.SaveLocationRequest;
import app.model.SessionRequest;
import app.model.UpdateCardRequest;
import app.model.UserProfile;
import app.model.VehicleListResponse;
import app.model.VehicleSearchRequest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.structs.AccountEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's client of the provider's server. Each request posts its model as JSON to
 * {@code <server url>/api/<request name>} off the main thread and hands the parsed answer to the
 * callback on the main thread.
 */
public class ApiClient {

    public interface ApiCallback {
        void onResponse(ApiResponse response);
    }

    private static ApiClient instance;
    /** The server's base URL; read from the server_url setting on first use. */
    public static String serverUrl;

    private final Gson gson = new Gson();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** The base of the provider's server and of the map services it answers for. */
    public static String getServerUrl(Context context) {
        if (serverUrl == null) {
            serverUrl = context.getString(R.string.server_url);
        }
        return serverUrl;
    }

    /** Posts request as JSON to the named endpoint; callback (may be null) gets a responseType. */
    <T extends ApiResponse> void post(Context context, final String name, final Object request,
                                      final Class<T> responseType, final ApiCallback callback) {
        final String url = getServerUrl(context) + "/api/" + name;
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                try {
                    String body = postJson(url, gson.toJson(request));
                    ApiResponse response = gson.fromJson(body, responseType);
                    return response != null ? response : new ApiResponse(-1, "Empty answer from server");
                } catch (Exception e) {
                    AppUtils.logError(e);
                    return new ApiResponse(-1, "Could not reach the server. " + e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static String postJson(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            return readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while (in != null && (n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    // ---- Requests: one method per server request, each a call of post(...) ----

    /** The signed-in user's saved locations, Home and Work first; answers a LocationListResponse (-1: none saved). */
    public void getLocations(Context context, ApiCallback callback, String apiKey, String sessionToken) {
        post(context, "getLocations", new AddressLookupRequest(apiKey, sessionToken), LocationListResponse.class, callback);
    }

    /** Saves the request's location under its label (replacing the one saved under the request's label). */
    public void saveLocation(Context context, ApiCallback callback, SaveLocationRequest request, String apiKey, String sessionToken) {
        post(context, "saveLocation", request, ApiResponse.class, callback);
    }

    /** Removes the user's location saved under the request's label. */
    public void removeLocation(Context context, ApiCallback callback, RemoveLocationRequest request, String apiKey, String sessionToken) {
        post(context, "removeLocation", request, ApiResponse.class, callback);
    }

    /** The user's recent locations; answers a RecentLocationsResponse. */
    public void lookupAddress(Context context, ApiCallback callback, AddressLookupRequest request) {
        post(context, "recentLocations", request, RecentLocationsResponse.class, callback);
    }

    /** The provider's profile (registration rules, settings); its settings are kept in AppSettings. Answers a UserProfile. */
    public void init(final Context context, String apiKey, String providerId, final ApiCallback callback) {
        JsonObject request = new JsonObject();
        request.addProperty("apiKey", apiKey);
        request.addProperty("providerId", providerId);
        request.addProperty("deviceId", AppUtils.getDeviceId(context));
        post(context, "providerProfile", request, UserProfile.class, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response instanceof UserProfile && ((UserProfile) response).getSettings() != null) {
                    AppSettings.getInstance(context).update(((UserProfile) response).getSettings());
                }
                callback.onResponse(response);
            }
        });
    }

    /** Sign-in with e-mail and password; answers an AuthResponse. */
    public void signIn(Context context, ApiCallback callback, LoginRequest request) {
        post(context, "signIn", request, AuthResponse.class, callback);
    }

    /** Sign-in of a user with no profile here (mode 0 creates it, 1 as a guest); answers an AuthResponse. */
    public void pinSignIn(Context context, ApiCallback callback, PinLoginRequest request) {
        post(context, "pinSignIn", request, AuthResponse.class, callback);
    }

    /** Registers a new user and signs in; answers an AuthResponse. */
    public void register(Context context, ApiCallback callback, RegisterRequest request) {
        post(context, "register", request, AuthResponse.class, callback);
    }

    /** Registration of an e-mail known at another provider (mode 0 adds a profile, 1 as a guest); answers an AuthResponse. */
    public void registerGuest(Context context, ApiCallback callback, GuestRegisterRequest request) {
        post(context, "registerGuest", request, AuthResponse.class, callback);
    }

    /** Signs the user out: ends the session of sessionToken. */
    public void logout(Context context, ApiCallback callback, String apiKey, String sessionToken) {
        post(context, "logout", new SessionRequest(apiKey, sessionToken), ApiResponse.class, callback);
    }

    /** The provider's vehicles of the request's types near its point; answers a VehicleListResponse. */
    public void searchVehicles(Context context, ApiCallback callback, VehicleSearchRequest request) {
        post(context, "searchVehicles", request, VehicleListResponse.class, callback);
    }

    /** Tells the server the session is in use again (the main menu's startup). */
    public void updateSession(Context context, String apiKey, String sessionToken) {
        post(context, "updateSession", new SessionRequest(apiKey, sessionToken), ApiResponse.class, null);
    }

    /** The signed-in user's payment methods (with the provider's card types when asked); a success is kept in AppUtils.paymentCache. */
    public void getPaymentMethods(Context context, final ApiCallback callback, String apiKey, String sessionToken, boolean includeCardTypes) {
        post(context, "getPaymentMethods", new PaymentMethodsRequest(apiKey, sessionToken, includeCardTypes), PaymentMethodsResponse.class, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response instanceof PaymentMethodsResponse && response.getCode() == ApiResponse.SUCCESS) {
                    AppUtils.paymentCache = (PaymentMethodsResponse) response;
                }
                callback.onResponse(response);
            }
        });
    }

    /** Stores a new payment method of the signed-in user. */
    public void addPaymentMethod(Context context, ApiCallback callback, AddCardRequest request, String apiKey, String sessionToken) {
        post(context, "addPaymentMethod", request, ApiResponse.class, refreshingPayments(callback));
    }

    /** Changes one of the user's payment methods (the default flag included). */
    public void updatePaymentMethod(Context context, ApiCallback callback, UpdateCardRequest request, String apiKey, String sessionToken) {
        post(context, "updatePaymentMethod", request, ApiResponse.class, refreshingPayments(callback));
    }

    /** Deletes the user's payment method of the request's id. */
    public void deletePaymentMethod(Context context, ApiCallback callback, AddPaymentMethodRequest request, String apiKey, String sessionToken) {
        post(context, "deletePaymentMethod", request, ApiResponse.class, refreshingPayments(callback));
    }

    /** The callback, after a success has dropped AppUtils.paymentCache so that the next use fetches the list again. */
    private ApiCallback refreshingPayments(final ApiCallback callback) {
        return new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == ApiResponse.SUCCESS) {
                    AppUtils.paymentCache = null;
                }
                callback.onResponse(response);
            }
        };
    }

    /** The signed-in user's profile and sign-in preferences; answers a ProfileResponse. */
    public void loadUserProfile(Context context, ApiCallback callback, PastRidesRequest request, boolean showProgress) {
        post(context, "userProfile", request, ProfileResponse.class, callback);
    }

    /** Stores the user's profile and sign-in preferences. */
    public void saveUserProfile(Context context, ApiCallback callback, BiometricRequest request, boolean showProgress) {
        post(context, "saveUserProfile", request, ApiResponse.class, callback);
    }

    /** Changes the password (or PIN); the current one is checked when sent. */
    public void changePassword(Context context, ApiCallback callback, PasswordChangeRequest request) {
        post(context, "changePassword", request, ApiResponse.class, callback);
    }

    /** The pick list of a provider field, by its tag; answers a RideListResponse2. */
    public void getPickList(Context context, ApiCallback callback, String appId, String sessionToken, String tagName) {
        post(context, "pickList", new PickListRequest(appId, sessionToken, tagName), RideListResponse2.class, callback);
    }

    /** The user's rides of the request's type within its date range; answers a RideListResponse. */
    public void getRides(Context context, ApiCallback callback, RideListRequest request, boolean showProgress) {
        post(context, "rides", request, RideListResponse.class, callback);
    }

    /** One ride's charges, tip options and rating items; answers a RideDetailsResponse. */
    public void getRideDetails(Context context, ApiCallback callback, RideInfoRequest request, boolean showProgress) {
        post(context, "rideDetails", request, RideDetailsResponse.class, callback);
    }

    /** Stores a ride's review with its tip and rating. */
    public void submitRideReview(Context context, ApiCallback callback, ReviewSubmission2 request, String apiKey, String sessionToken) {
        post(context, "rideReview", request, ApiResponse.class, callback);
    }

    /** Stores a ride's sectioned review. */
    public void postReview(Context context, ApiCallback callback, ReviewRequest request, String apiKey, String sessionToken) {
        post(context, "sectionedReview", request, ApiResponse.class, callback);
    }

    /** Sign-in with the stored reference number and PIN; answers an AuthResponse. */
    public void autoLogin(Context context, ApiCallback callback, AutoLoginRequest request) {
        post(context, "autoLogin", request, AuthResponse.class, callback);
    }

    public void fetchAccount(Context context, AccountRequest request, ApiCallback callback) {
        post(context, "account", request, AccountsResponse.class, callback);
    }

    /** Post-login request: the user's profile. */
    public void postProfile(Context context, String apiKey, String sessionToken, ProfileRequest request) {
        post(context, "profile", request, ApiResponse.class, null);
    }

    /** Post-login request: the user's sign-in preferences. */
    public void postCancel(Context context, CancelRequest request, ApiCallback callback) {
        post(context, "settings", request, ApiResponse.class, callback);
    }

    /** Post-login request: records the session's update. */
    public void updateProfile(Context context, String apiKey, String sessionToken, ProfileUpdateRequest request) {
        post(context, "profileUpdate", request, ApiResponse.class, null);
    }

    /** Saves the given accounts on this device. */
    public class AccountSyncTask extends AsyncTask<List, Void, Void> {
        private final Context context;

        public AccountSyncTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(List... lists) {
            AppUtils.getPreferences(context).edit().putString("SAVED_ACCOUNTS", gson.toJson(lists[0])).commit();
            return null;
        }
    }

    /** Sends the given accounts to the server and keeps the server's merged list on this device. */
    public class PaymentSyncTask extends AsyncTask<List, Void, Void> {
        private final Context context;

        public PaymentSyncTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(List... lists) {
            JsonObject request = new JsonObject();
            request.addProperty("sessionToken", AppUtils.getPreferences(context).getString("SESSION_TOKEN", ""));
            request.add("accounts", gson.toJsonTree(lists[0]));
            try {
                AccountsResponse response = gson.fromJson(
                        postJson(getServerUrl(context) + "/api/syncAccounts", gson.toJson(request)), AccountsResponse.class);
                if (response != null && response.getCode() == ApiResponse.SUCCESS) {
                    AppUtils.getPreferences(context).edit().putString("SAVED_ACCOUNTS", gson.toJson(response.getAccounts())).commit();
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            return null;
        }
    }

    /** Loads the airports sorted by distance from the request's point into AppUtils.airportsByDistance (and AppUtils.airports). */
    public class LoadAirportsByDistanceTask extends AirportsTask {
        public LoadAirportsByDistanceTask(Context context) {
            super(context, "airportsByDistance");
        }

        @Override
        protected void onPostExecute(AirportsResponse response) {
            if (response != null) {
                AppUtils.airportsByDistance = response.getAirports();
                AppUtils.airports = response.getAirports();
            }
        }
    }

    /** Loads the airports sorted by city into AppUtils.airportsByCity. */
    public class LoadAirportsByCityTask extends AirportsTask {
        public LoadAirportsByCityTask(Context context) {
            super(context, "airportsByCity");
        }

        @Override
        protected void onPostExecute(AirportsResponse response) {
            if (response != null) {
                AppUtils.airportsByCity = response.getAirports();
            }
        }
    }

    /** Posts an airports request; answers the list, or null when the server refused or could not be reached. */
    abstract class AirportsTask extends AsyncTask<AirportsRequest, Void, AirportsResponse> {
        private final String url;

        AirportsTask(Context context, String name) {
            url = getServerUrl(context) + "/api/" + name;
        }

        @Override
        protected AirportsResponse doInBackground(AirportsRequest... requests) {
            try {
                AirportsResponse response = gson.fromJson(postJson(url, gson.toJson(requests[0])), AirportsResponse.class);
                return response != null && response.getCode() == ApiResponse.SUCCESS ? response : null;
            } catch (Exception e) {
                AppUtils.logError(e);
                return null;
            }
        }
    }
}
