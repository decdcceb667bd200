package com.groundwidgets.gw.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.adapter.EtaListAdapter;
import app.model.AirportsRequest;
import app.model.Location2;
import app.model.MeetPointItem;
import app.model.PaymentMethod;
import app.model.PaymentMethodsResponse;
import app.model.RecentLocationsResponse;
import app.model.Vehicle;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.BookRideActivity;
import com.groundwidgets.gw.activity.FindACarActivity;
import com.groundwidgets.gw.activity.MainMenuActivity;
import com.groundwidgets.gw.activity.MyActiveRidesActivity;
import com.groundwidgets.gw.activity.MyInfoActivity;
import com.groundwidgets.gw.activity.MyPastRidesActivity;
import com.groundwidgets.gw.structs.AccountEntity;
import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.structs.Airline;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared state and helpers: the signed-in session, dialogs, logging.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /** The account in use; SELECTED_ACCOUNT_ENTIITY in preferences holds its stored copy. */
    public static AccountEntity selectedAccount = new AccountEntity();
    /** The provider allows sign-in with the stored reference number and PIN. */
    public static boolean canLoginWithoutPin = false;
    /** The device's push token, when the device has one. */
    public static String deviceToken = "";
    public static String packageName;
    public static String userId;
    public static String firstName;
    public static String lastName;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** True while the context's activity (if it is one) is still on screen. */
    public static boolean isReady(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** Keeps the signed-in user's names and id for the next launch. */
    public static void saveSession(Context context) {
        getPreferences(context).edit()
                .putString("USER_ID", userId)
                .putString("FIRST_NAME", firstName)
                .putString("LAST_NAME", lastName)
                .apply();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            logError(e);
            return "";
        }
    }

    /** The user's accounts saved on this device (SAVED_ACCOUNTS in preferences). */
    public static List<AccountEntity> getSavedItems(Context context) {
        List<AccountEntity> accounts = new Gson().fromJson(getPreferences(context).getString("SAVED_ACCOUNTS", "[]"),
                new TypeToken<List<AccountEntity>>() { }.getType());
        return accounts != null ? accounts : new ArrayList<AccountEntity>();
    }

    /**
     * Shows a one-button alert; listener (may be null) runs on OK. Returns the dialog shown, or
     * null when the activity is gone.
     */
    public static AlertDialog showAlertDialog(Activity activity, String title, String message,
                                              DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
        dialog.show();
        return dialog;
    }

    // ---- The main menu's session ----

    /** The signed-in user's customer id, miles and currency, from the last automatic sign-in. */
    public static String customerId;
    public static double miles;
    public static String currencyCode;

    /** True when the device is online; otherwise says so in an alert. */
    public static boolean checkConnection(Activity activity) {
        if (!isNetworkAvailable(activity)) {
            showAlertDialog(activity, "No Connection", "Please check your internet connection.", null);
            return false;
        }
        return true;
    }

    /** The user must change the password first: Find a car opens the change-password screen. */
    public static boolean passwordChangeRequired = false;

    // ---- The drawer of the list screens ----

    /** The drawer's entries; an entry's type is its screen's number (currentScreen). */
    public static final List<DrawerMenuItem> drawerItems = new ArrayList<>();
    /** The number of the screen on view: 1 Active Rides ... 6 My Info (the drawer's order). */
    public static int currentScreen = 0;

    public static class DrawerMenuItem {
        public String title;
        public int type;
        final Class<? extends Activity> screen;

        DrawerMenuItem(String title, int type, Class<? extends Activity> screen) {
            this.title = title;
            this.type = type;
            this.screen = screen;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /** Lists the drawer's entries (filled on first use). */
    public static class MenuAdapter extends ArrayAdapter<DrawerMenuItem> {
        public MenuAdapter(Context context, List<DrawerMenuItem> items) {
            super(context, android.R.layout.simple_list_item_1, fillDrawerItems(context, items));
        }
    }

    private static List<DrawerMenuItem> fillDrawerItems(Context context, List<DrawerMenuItem> items) {
        if (items.isEmpty()) {
            items.add(new DrawerMenuItem(context.getString(R.string.active_rides), 1, MyActiveRidesActivity.class));
            items.add(new DrawerMenuItem(context.getString(R.string.past_rides), 2, MyPastRidesActivity.class));
            items.add(new DrawerMenuItem(context.getString(R.string.book_a_ride), 3, BookRideActivity.class));
            items.add(new DrawerMenuItem(context.getString(R.string.main_menu), 4, MainMenuActivity.class));
            items.add(new DrawerMenuItem(context.getString(R.string.find_a_car), 5, FindACarActivity.class));
            items.add(new DrawerMenuItem(context.getString(R.string.my_info), 6, MyInfoActivity.class));
        }
        return items;
    }

    /** Closes the drawer and opens the entry's screen, unless it is the one on view. */
    public static void onMenuItemClick(Activity activity, int position, DrawerLayout drawerLayout) {
        drawerLayout.closeDrawers();
        DrawerMenuItem item = drawerItems.get(position);
        if (item.type != currentScreen) {
            activity.startActivity(new Intent(activity, item.screen));
        }
    }

    /** Lets the action bar's home button toggle the drawer of rootView. */
    public static void setupMenu(View rootView, Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /** Shows the provider's logo. */
    public static void loadMenuLogo(ImageView logoView) {
        if (logoView != null) {
            logoView.setImageResource(R.drawable.provider_logo);
        }
    }

    /** The user's payment methods and the provider's card types as the server last sent them. */
    public static PaymentMethodsResponse paymentCache;
    /** How card expiry dates are shown. */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy", Locale.US);
    private static final String[] CARD_TYPE_NAMES = {"", "AmericanExpress", "MasterCard", "Visa", "Diners", "Discover"};

    /** Asks a yes/no question; the listeners (may be null) run on Yes and No. */
    public static AlertDialog showConfirmDialog(Activity activity, String message,
                                                DialogInterface.OnClickListener yesListener,
                                                DialogInterface.OnClickListener noListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", yesListener)
                .setNegativeButton("No", noListener)
                .create();
        dialog.show();
        return dialog;
    }

    /** Asks a yes/no question; the buttons run the view listeners, which close the dialog themselves. */
    public static AlertDialog showConfirmDialog(Activity activity, String message, View.OnClickListener yesListener,
                                                View.OnClickListener noListener) {
        AlertDialog dialog = showConfirmDialog(activity, message, (DialogInterface.OnClickListener) null, null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(yesListener);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(noListener);
        return dialog;
    }

    /** An alert whose action button ("Add one") runs listener; Cancel closes it. */
    public static AlertDialog showActionDialog(Activity activity, String title, String message,
                                               DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.add_one), listener)
                .setNegativeButton(activity.getString(R.string.dialog_cancel), null)
                .create();
        dialog.show();
        return dialog;
    }

    /** True when neither GPS nor the network gives locations. */
    public static boolean isLocationDisabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** A blank payment method. */
    public static PaymentMethod createPaymentMethod() {
        return new PaymentMethod();
    }

    /** The card brand's name (1 AmericanExpress, 2 MasterCard, 3 Visa, 4 Diners, 5 Discover), "" for others. */
    public static String getCardTypeName(int cardType) {
        return cardType > 0 && cardType < CARD_TYPE_NAMES.length ? CARD_TYPE_NAMES[cardType] : "";
    }

    /** The card brand's id by its name, 0 when unknown. */
    public static int getCardTypeId(String name) {
        return Math.max(0, Arrays.asList(CARD_TYPE_NAMES).indexOf(name));
    }

    /**
     * Checks a card number for the brand: digits, the brand's prefixes and lengths, the Luhn sum.
     * A number the server keeps masked ("***...1234") stands as it is. A rejection is under key
     * false with its message; acceptance under key true.
     */
    public static HashMap<Boolean, String> validateCreditCard(Context context, String number, int cardType) {
        HashMap<Boolean, String> result = new HashMap<Boolean, String>();
        number = number == null ? "" : number.replace(" ", "").replace("-", "");
        if (number.matches("\\*+[0-9]{4}")) {
            result.put(true, "");
            return result;
        }
        String[] brandPatterns = {"", "3[47][0-9]{13}", "(5[1-5][0-9]{2}|2[2-7][0-9]{2})[0-9]{12}", "4([0-9]{12}|[0-9]{15}|[0-9]{18})",
                "3(0[0-5]|[68][0-9])[0-9]{11}", "6(011|5[0-9]{2})[0-9]{12}"};
        int sum = 0;
        for (int i = 0; i < number.length() && Character.isDigit(number.charAt(number.length() - 1 - i)); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : (digit * 2 > 9 ? digit * 2 - 9 : digit * 2);
        }
        if (!number.matches("[0-9]{12,19}") || sum % 10 != 0) {
            result.put(false, context.getString(R.string.invalid_card_number));
        } else if (cardType > 0 && cardType < brandPatterns.length && !number.matches(brandPatterns[cardType])) {
            result.put(false, context.getString(R.string.card_type_mismatch));
        } else {
            result.put(true, "");
        }
        return result;
    }

    /** 1: the ride lists ask for their 90-day window; other modes send an empty date range. */
    public static int userMode = 1;

    /** Shows a short message over the screen. */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Airports the server listed: all known ones (for the near-airport check), by distance, by city. */
    public static List<AddressFormatter> airports = new ArrayList<>();
    public static List<AddressFormatter> airportsByDistance = new ArrayList<>();
    public static List<AddressFormatter> airportsByCity = new ArrayList<>();
    /** The device's last known position, or null. */
    public static LatLng lastLocation;

    /** The airports request for the signed-in session, from the last known position (if any). */
    public static AirportsRequest getLocationParams(Context context) {
        AirportsRequest request = new AirportsRequest();
        request.sessionToken = getPreferences(context).getString("SESSION_TOKEN", "");
        if (lastLocation != null) {
            request.latitude = lastLocation.latitude;
            request.longitude = lastLocation.longitude;
        }
        return request;
    }

    /** The airlines bundled with the app (res/raw/airlines.json). */
    public static ArrayList<Airline> loadAirlines(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.airlines)) {
            return new Gson().fromJson(new InputStreamReader(in, "UTF-8"), new TypeToken<ArrayList<Airline>>() { }.getType());
        } catch (Exception e) {
            logError(e);
            return new ArrayList<Airline>();
        }
    }

    /** "CODE - Name" of an airline or airport; the code alone when there is no name. */
    public static String formatAirline(String code, String name) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        return name == null || name.isEmpty() || name.equals(code) ? code : code + " - " + name;
    }

    public static int findMeetPointId(List<MeetPointItem> meetPoints, String name) {
        for (MeetPointItem item : meetPoints) {
            if (item.getName().equals(name)) {
                return item.getId();
            }
        }
        return -1;
    }

    public static String findMeetPointName(List<MeetPointItem> meetPoints, int id) {
        for (MeetPointItem item : meetPoints) {
            if (item.getId() == id) {
                return item.getName();
            }
        }
        return "";
    }

    // ---- Sign-in and registration (LoginFragment2)
    /** The provider's password rule: 1 signs in with a password that needs length, digit, upper case
     *  and special character (My Info's row says Password, a change asks for the current one);
     *  otherwise with a PIN. */
    public static int passwordRule = 0;
    /** The user's answer on the terms page (TermsFragment). */
    public static boolean termsAccepted = false;
    /** When the session expires (ms since the epoch). */
    public static long sessionTimeout;
    public static String authCompanyId;
    public static List<AccountEntity> authAccounts = new ArrayList<>();

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** At least one letter and one digit. */
    public static boolean isStrongPassword(String password) {
        return password != null && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }

    /** The device has a biometric sensor. */
    public static boolean isBiometricSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                || pm.hasSystemFeature(PackageManager.FEATURE_FACE);
    }

    /** A biometric is enrolled on the device and can be used. */
    public static boolean isBiometricEnrolled(Context context) {
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return manager != null && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Lets the form's fields stay above the keyboard. */
    public static void initLayout(View rootView, Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** Gives the screen the provider's background colour. */
    public static void applyTheme(View rootView, Activity activity) {
        rootView.setBackgroundColor(activity.getResources().getColor(R.color.screen_background));
    }

    /** Drops what the last session kept in memory. */
    public static void clearCachedSession(Context context) {
        paymentCache = null;
    }

    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.show();
        return dialog;
    }

    /** A question with two buttons; the listeners (may be null) run on them. */
    public static AlertDialog showChoiceDialog(Activity activity, String title, String message, String positiveText,
                                               String negativeText, DialogInterface.OnClickListener positiveListener,
                                               DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveText, positiveListener).setNegativeButton(negativeText, negativeListener).create();
        dialog.show();
        return dialog;
    }

    /** Asks to update the app: OK runs okListener, Cancel cancelListener (either may be null). */
    public static AlertDialog showUpdateDialog(Activity activity, String message, DialogInterface.OnClickListener okListener,
                                               DialogInterface.OnClickListener cancelListener) {
        return showChoiceDialog(activity, activity.getString(R.string.app_name), message,
                activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel), okListener, cancelListener);
    }

    /** Opens an e-mail to the provider's support. */
    public static void sendSupportEmail(Activity activity, String email, String contact) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " sign in");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showAlertDialog(activity, "Contact us", email + "\n" + contact, null);
        }
    }

    /** The provider's contact details. */
    public static AlertDialog showContactUs(Activity activity, String address, String details) {
        return showAlertDialog(activity, "Contact us", address + "\n\n" + details, null);
    }

    // ---- My Info, general settings, password, vehicle type
    /** The provider asks for a profile first (its profileFlag is 1): favorite locations and pay cards are greyed. */
    public static boolean profileRequired = false;
    /** The change-password screen shows the forced-change notice (once). */
    public static boolean showPasswordResetNotice = false;
    /** The vehicle type list on view (VehicleTypeFragment). */
    public static EtaListAdapter etaListAdapter;
    /** The shared shuttle's vehicles (service type 1). */
    public static List<Vehicle> shuttleVehicles = new ArrayList<>();
    /** The sign-in methods' names: 0 e-mail and password, 1 automatic, 2 and 3 biometrics. */
    public static final SignInMethods signInMethods = new SignInMethods();

    public static class SignInMethods {
        public String getName(int id) {
            switch (id) {
                case 1:
                    return "Automatic";
                case 2:
                case 3:
                    return "Fingerprint or face";
                default:
                    return "E-mail and password";
            }
        }
    }

    /** The device has a fingerprint sensor. */
    public static boolean hasFingerprintSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /** Gives the screen's texts the app's typeface. */
    public static void applyFont(View rootView, Activity activity) {
        if (rootView instanceof TextView) {
            TextView text = (TextView) rootView;
            int style = text.getTypeface() != null ? text.getTypeface().getStyle() : Typeface.NORMAL;
            text.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        } else if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), activity);
            }
        }
    }

    /** Gives the screen's entry fields the app's font colour. */
    public static void applyStyle(View rootView, Activity activity) {
        if (rootView instanceof EditText) {
            ((EditText) rootView).setTextColor(Color.parseColor(activity.getString(R.string.app_font_color)));
        } else if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyStyle(group.getChildAt(i), activity);
            }
        }
    }

    // ---- Locations (favorites, edit location, pickup/drop-off)
    /** The user's recent locations as the server last listed them, or null. */
    public static List<Location2> recentLocations;
    /** The recent locations are still to be fetched from the server (once per run). */
    public static boolean pendingRequest = true;

    /** A blank address location: every text field "", type 0, no coordinate. */
    public static Location2 createLocation() {
        Location2 location = new Location2();
        location.setLabel("");
        location.setLandmarkName("");
        location.setBuildingNumber("");
        location.setStreet("");
        location.setCity("");
        location.setState("");
        location.setPostalCode("");
        location.setCountryCode("");
        location.setAirportCode("");
        location.setAirportName("");
        location.setAirlineCode("");
        location.setAirlineName("");
        location.setFlightNumber("");
        location.setNotes("");
        location.setDescription("");
        location.setMapUrl("");
        return location;
    }

    /** "Name, 12 Main St, City, ST 12345": the parts that are there, in that order. */
    public static String formatAddress(String name, String buildingNumber, String street, String city,
                                       String state, String postalCode) {
        String line = (isBlank(buildingNumber) ? "" : buildingNumber.trim() + " ") + (isBlank(street) ? "" : street.trim());
        String region = ((isBlank(state) ? "" : state.trim()) + " " + (isBlank(postalCode) ? "" : postalCode.trim())).trim();
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {name, line, city, region}) {
            if (!isBlank(part)) {
                text.append(text.length() > 0 ? ", " : "").append(part.trim());
            }
        }
        return text.toString();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(focus, 0);
        }
    }

    /** The last recent-locations answer of the server. */
    public static RecentLocationsResponse lastRecentResponse;

    /** Makes the list (inside a scroll view) as tall as all its rows. */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
