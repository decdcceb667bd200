/*
 * Checks the location editor end to end. Each test opens EditLocationActivity with the extras the
 * favourites list sends, fills the address from a suggestion, the device position, the recent
 * list, a contact or the airport picker, then saves or deletes. Afterwards it lists the user's
 * locations from the server to see what was stored. @Before signs in, resets the airport and
 * recent-location statics in AppUtils and grants fine location. The map view's "Map " text is
 * polled to know when a coordinate has been resolved, and the Contacts provider answers every
 * query with one fixed postal address.
 */
package com.groundwidgets.gw.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.model.ApiResponse;
import app.model.GeoPoint;
import app.model.Location2;
import app.model.LocationListResponse;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.activity.AirportsAirlinesActivity;
import com.groundwidgets.gw.activity.EditLocationActivity;
import com.groundwidgets.gw.activity.MyMapActivity;
import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Edit location: the address jobs, airport mode, Save (with its checks) and Delete, against the server stand-in. */
public class EditLocationTest extends AppTestBase {

    /**
     * Labels passed as locationNames. A new label is checked against them regardless of case:
     * "work" is refused because "Work" is listed.
     */
    private static final String[] NAMES = {"Home", "Work", "Gym", "Airport"};
    private String token;

    @Before
    public void signIn() {
        token = server.issueToken(server.userByEmail("rider@example.com"));
        prefs().edit().putString("SESSION_TOKEN", token).commit();
        AppUtils.airports = new ArrayList<>();
        AppUtils.recentLocations = null;
        AppUtils.pendingRequest = true;
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The caller's extras are merged in and the fixed label list added; the activity is built to
     * resumed and settled before use.
     */
    private Activity open(Intent extras) {
        Intent intent = new Intent(context(), EditLocationActivity.class).putExtras(extras).putExtra("locationNames", NAMES);
        Activity activity = Robolectric.buildActivity(EditLocationActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private Activity openNew() {
        // A new location starts with an empty label.
        return open(new Intent().putExtra("is_new_location", true).putExtra("LABEL_LOCATION_ON_MAP", ""));
    }

    /** The text of the map's stand-in view (camera and markers). */
    private static String mapText() {
        return find(MyMapActivity.getInstance().getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first TextView whose text starts with "Map "; it returns null
     * when there is none.
     */
    private static String find(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Map ")) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = find(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Both label fields get the label because the form shows only one of its two panels. Save must
     * finish the activity with RESULT_OK and update_data set to true.
     */
    private void save(Activity activity, String label) {
        ((EditText) activity.findViewById(R.id.etLabelLocation)).setText(label);
        ((EditText) activity.findViewById(R.id.etAirportLabelLocation)).setText(label);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("update_data", false));
    }

    /** The user's location saved under the label, as the server lists it (null when none). */
    private Location2 saved(String label) {
        // A one-element array lets the anonymous callback hand the response back. The method waits
        // until the callback has run, then returns the first location whose label matches exactly.
        final LocationListResponse[] answer = new LocationListResponse[1];
        ApiClient.getInstance().getLocations(context(), new ApiClient.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                answer[0] = (LocationListResponse) response;
            }
        }, "YOUR_API_KEY", token);
        waitFor(() -> answer[0] != null);
        for (Location2 location : answer[0].getLocations()) {
            if (location.getLabel().equals(label)) {
                return location;
            }
        }
        return null;
    }

    @Test
    public void pickedSuggestionFillsTheAddressAndIsSaved() {
        Activity activity = openNew();
        AutoCompleteTextView address = activity.findViewById(R.id.etAddress1);
        ((android.widget.Filterable) address.getAdapter()).getFilter().filter("500 How");
        waitFor(() -> address.getAdapter().getCount() > 0);
        ListView list = new ListView(activity);
        list.setAdapter(address.getAdapter());
        // setText with filtering off puts the suggestion in the field as a real pick would,
        // without starting another lookup.
        address.setText(address.getAdapter().getItem(0).toString(), false);
        address.getOnItemClickListener().onItemClick(list, null, 0, 0);
        // The pick is resolved to a coordinate asynchronously; the latitude appearing in the map
        // text marks that the result has arrived.
        waitFor(() -> mapText().contains("37.788"));
        assertEquals("500 Howard Street, San Francisco, CA 94105, US", address.getText().toString());

        save(activity, "Office");
        Location2 office = saved("Office");
        assertEquals("500", office.getBuildingNumber());
        assertEquals("Howard Street", office.getStreet());
        assertEquals("San Francisco", office.getCity());
        assertEquals("CA", office.getState());
        assertEquals("94105", office.getPostalCode());
        assertEquals("US", office.getCountryCode());
        assertEquals(37.788, office.getCoordinate().getLatitude(), 0.0001);
    }

    @Test
    public void currentPositionAndTrackCentreFillTheAddressFromTheMap() {
        // placeDevice sets the position the editor reads on opening, so a new location is filled
        // by looking up the address of that point.
        placeDevice(37.78805, -122.39665);
        Activity activity = openNew();
        AutoCompleteTextView address = activity.findViewById(R.id.etAddress1);
        waitFor(() -> address.getText().length() > 0);
        assertEquals("500 Howard Street, San Francisco, CA 94105", address.getText().toString());

        placeDevice(37.7954, -122.3936);
        // After the device moves, the track button repeats the lookup for the new point and
        // replaces the address.
        activity.findViewById(R.id.btnTrackCenterPos).performClick();
        waitFor(() -> address.getText().toString().contains("Ferry"));
        assertEquals("1 Ferry Building, San Francisco, CA 94111", address.getText().toString());

        save(activity, "Market");
        Location2 market = saved("Market");
        assertEquals("Ferry Building", market.getStreet());
        assertEquals("94111", market.getPostalCode());
    }

    @Test
    public void airportModeTakesThePickedAirport() {
        Activity activity = openNew();
        activity.findViewById(R.id.btnAirport).performClick();
        Intent picker = nextStarted(activity);
        assertEquals(AirportsAirlinesActivity.class.getName(), picker.getComponent().getClassName());
        // The airport button starts the picker with this type code. The chosen airport comes back
        // by handing the editor the result the picker would return.
        assertEquals(2100, picker.getIntExtra("TYPE_AIRPORTS_OR_AIRLINES", 0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("AIRPORT_CODE_ON_MAP", "OAK").putExtra("AIRPORT_NAME_ON_MAP", "Oakland International")
                .putExtra("COORDINATE", new GeoPoint(37.7126, -122.2197)));
        settle();
        assertEquals("OAK - Oakland International", ((TextView) activity.findViewById(R.id.tvAirport)).getText().toString());

        // The label typed on the airport panel alone is the one saved.
        ((EditText) activity.findViewById(R.id.etAirportLabelLocation)).setText("Flights");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
        Location2 flights = saved("Flights");
        // An airport location is saved with location type 1 and keeps the picked code and name.
        assertEquals(1, flights.getLocationType());
        assertEquals("OAK", flights.getAirportCode());
        assertEquals("Oakland International", flights.getAirportName());
    }

    /** The extras the favorites list sends for the user's "Gym" (or the given address). */
    private static Intent existing(String label, String number, String street, String zip, double lat, double lng) {
        // TYPE_ADDRESS_ON_MAP 0 opens the editor on its address panel with these fields already
        // filled.
        return new Intent().putExtra("is_new_location", false).putExtra("TYPE_ADDRESS_ON_MAP", 0)
                .putExtra("LABEL_LOCATION_ON_MAP", label).putExtra("LANDMARK_NAME_ON_MAP", "")
                .putExtra("BUILDING_NUMBER_ON_MAP", number).putExtra("STREET_ON_MAP", street)
                .putExtra("CITY_ON_MAP", "San Francisco").putExtra("STATE_ON_MAP", "CA").putExtra("POSTAL_CODE_ON_MAP", zip)
                .putExtra("NOTES", "Side entrance").putExtra("COUNTRY_CODE", "US").putExtra("COORDINATE", new GeoPoint(lat, lng));
    }

    @Test
    public void deleteAsksAndRemovesTheLocation() {
        Activity activity = open(existing("Gym", "100", "Mission Street", "94105", 37.7897, -122.3972));
        assertEquals("100 Mission Street, San Francisco, CA 94105",
                ((TextView) activity.findViewById(R.id.etAddress1)).getText().toString());
        // Delete asks first, and only the confirmation's OK sends the request. The editor then
        // finishes with update_data, and the label is gone from the server.
        activity.findViewById(R.id.btnDelete).performClick();
        assertEquals(activity.getString(R.string.confirm_delete_location), alertMessage());
        pressOk();
        waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("update_data", false));
        assertEquals(null, saved("Gym"));
    }

    @Test
    public void saveChecksAddressLabelAndNearbyAirport() {
        // One airport close to the address is listed, which makes Save ask the airport question.
        AppUtils.airports.add(new AddressFormatter("SFO", "San Francisco International", new GeoPoint(37.6213, -122.3790)));
        Activity activity = open(existing("Gym", "780", "McDonnell Road", "94128", 37.6195, -122.3825));
        // Near an airport, Save asks first; No goes on as an address, whose label must be unused.
        ((EditText) activity.findViewById(R.id.etLabelLocation)).setText("work");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertTrue(alertMessage().startsWith("Address is near an Airport.\nIs this a Pick-Up at SFO"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(activity.getString(R.string.location_name_already_in_use), alertMessage());
        pressOk();

        ((EditText) activity.findViewById(R.id.etLabelLocation)).setText("Gym");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals("McDonnell Road", saved("Gym").getStreet());

        // Yes takes the airport into the form, and Save then stores it.
        activity = openNew();
        ((EditText) activity.findViewById(R.id.etAddress1)).setText("780 McDonnell Road");
        ((EditText) activity.findViewById(R.id.etLabelLocation)).setText("Hangar Nine");
        // Earlier dialogs are cleared so that the wait below sees the new question, not an old
        // alert.
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(() -> alertMessage() != null);
        assertTrue(alertMessage().startsWith("Address is near an Airport.\nIs this a Pick-Up at SFO"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("SFO (San Francisco International)", ((TextView) activity.findViewById(R.id.tvAirport)).getText().toString());
        save(activity, "Hangar Nine");
        assertEquals(1, saved("Hangar Nine").getLocationType());
        assertEquals("SFO", saved("Hangar Nine").getAirportCode());
    }

    @Test
    public void anInvalidAddressIsNotSavedOnceResolvedLater() {
        Activity activity = openNew();
        AutoCompleteTextView address = activity.findViewById(R.id.etAddress1);
        address.setText("12 Nowhere Lane");
        ((EditText) activity.findViewById(R.id.etLabelLocation)).setText("Nowhere");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(() -> alertMessage() != null);
        // An address that cannot be resolved stops Save with the invalid-address alert.
        assertEquals("This address is invalid. Please enter a valid address.", alertMessage());

        // A later resolution only fills the form: the failed save is not carried out behind the user's back.
        ((app.adapter.PlacesAdapter) address.getAdapter()).getFilter().filter("Ferry");
        waitFor(() -> address.getAdapter().getCount() > 0);
        ListView list = new ListView(activity);
        list.setAdapter(address.getAdapter());
        address.getOnItemClickListener().onItemClick(list, null, 0, 0);
        waitFor(() -> mapText().contains("37.795"));
        // The editor is still open and the server has no "Nowhere", so the resolution did not
        // finish the earlier save.
        assertTrue(!activity.isFinishing());
        assertEquals(null, saved("Nowhere"));
    }

    @Test
    public void recentLocationFillsTheAddress() {
        // Both recent-location tests set the app settings mode to 1 before opening the editor.
        com.groundwidgets.gw.utils.AppSettings.getInstance(context()).getSettings().mode = 1;
        Activity activity = openNew();
        ((EditText) activity.findViewById(R.id.etLabelLocation)).setText("Lake");
        activity.findViewById(R.id.btnRecentLocations).performClick();
        android.widget.PopupWindow popup = shadowOf((Application) context()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.listRecentLocations)).performItemClick(null, 1, 0);
        assertEquals("250 Lakeside Drive, Oakland, CA 94612",
                ((TextView) activity.findViewById(R.id.etAddress1)).getText().toString());
        // The label typed before the pick stays.
        assertEquals("Lake", ((EditText) activity.findViewById(R.id.etLabelLocation)).getText().toString());
        save(activity, "Lake");
        assertEquals("Lakeside Drive", saved("Lake").getStreet());
    }

    @Test
    public void recentButtonOpensThePopupWhenTheRecentFetchFailed() {
        com.groundwidgets.gw.utils.AppSettings.getInstance(context()).getSettings().mode = 1;
        // An unknown token makes the recent-locations fetch fail, yet the button must still open
        // its popup.
        prefs().edit().putString("SESSION_TOKEN", "expired").commit();
        Activity activity = openNew();
        activity.findViewById(R.id.btnRecentLocations).performClick();
        assertTrue(shadowOf((Application) context()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void typedAddressNearAnAirportIsSavedWhenTheAnswerIsNo() {
        AppUtils.airports.add(new AddressFormatter("SFO", "San Francisco International", new GeoPoint(37.6213, -122.3790)));
        Activity activity = openNew();
        ((EditText) activity.findViewById(R.id.etAddress1)).setText("780 McDonnell Road");
        ((EditText) activity.findViewById(R.id.etLabelLocation)).setText("Hangar Nine");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(() -> alertMessage() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals("McDonnell Road", saved("Hangar Nine").getStreet());
    }

    @Test
    public void typedAddressKeepsItsAccentedNames() {
        Activity activity = openNew();
        ((EditText) activity.findViewById(R.id.etAddress1)).setText("400 Rue Saint-Fran\u00e7ois-Xavier Montr\u00e9al");
        save(activity, "Old Port");
        assertEquals("Rue Saint-Fran\u00e7ois-Xavier", saved("Old Port").getStreet());
        assertEquals("Montr\u00e9al", saved("Old Port").getCity());
    }

    @Test
    public void savedAddressWithoutPostalCodeIsGeocodedOnSave() {
        // The location is saved directly through ApiClient with no postal code and no callback, so
        // the server holds it without one.
        app.model.SaveLocationRequest request = new app.model.SaveLocationRequest();
        request.setSessionToken(token);
        request.setLabel("");
        Location2 pier = AppUtils.createLocation();
        pier.setLabel("Pier");
        pier.setBuildingNumber("1");
        pier.setStreet("Market Street");
        pier.setCity("San Francisco");
        pier.setState("CA");
        pier.setCoordinate(new GeoPoint(37.7941, -122.3951));
        request.setLocation(pier);
        ApiClient.getInstance().saveLocation(context(), null, request, "YOUR_API_KEY", token);
        settle();
        // The editor gets the fields as the server listed them (the postal code empty).
        Activity activity = open(existing("Pier", "1", "Market Street", saved("Pier").getPostalCode(), 37.7941, -122.3951));
        save(activity, "Pier");
        // Saving from the editor resolved the address, and the server now holds the postal code.
        assertEquals("94105", saved("Pier").getPostalCode());
    }

    /** The contacts' postal addresses. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs exactly one value per column, so the caller's projection
            // must have five columns. The values fill them in the order street, city, postal code,
            // country, state.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            cursor.addRow(new Object[] {"1 Market Street", "San Francisco", "94105", "US", "CA"});
            return cursor;
        }
    }

    @Test
    public void contactsPostalAddressIsResolvedAndSaved() {
        // Registers the provider under the contacts authority, so a query on the picked contact's
        // URI reaches it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Activity activity = openNew();
        activity.findViewById(R.id.btnContacts).performClick();
        Intent pick = nextStarted(activity);
        // The contacts button starts an ACTION_PICK, and the result comes back with a data URI
        // under that authority.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://com.android.contacts/data/7")));
        // The latitude showing on the map marks that the contact's postal address was resolved to
        // a point.
        waitFor(() -> mapText().contains("37.794"));
        save(activity, "Contact");
        Location2 contact = saved("Contact");
        assertEquals("Market Street", contact.getStreet());
        assertEquals("94105", contact.getPostalCode());
    }
}
