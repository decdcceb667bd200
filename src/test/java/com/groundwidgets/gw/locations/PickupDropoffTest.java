/*
 * Drives PickupDropoffLocationActivity through Robolectric against the test server and checks the
 * address it hands back. Each test starts signed in, with provider settings whose URLs point at
 * that server and with AppUtils' static airport, recent-location and request fields reset. open()
 * launches the screen from extras for a pickup on 14 May 2030 at 10:00 and waits for it to settle.
 * TYPE_MAP picks the screen, as the asserted titles show: 1100 pickup, 1101 drop-off, 1003 a stop.
 * TYPE_ADDRESS_ON_MAP picks the form: 0 street, 1 airport, 3 as directed. A test edits the form
 * and saves, and result() waits for the activity to finish with RESULT_OK before the returned
 * extras are checked.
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
import android.widget.Button;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import app.config.ApiKeys;
import app.login.StopListFragment;
import app.model.GeoPoint;
import app.model.ProviderSettings;

import com.google.gson.Gson;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.activity.PickupDropoffLocationActivity;
import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;
import com.groundwidgets.server.ProviderServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/** The pickup, drop-off and stop screen against the server stand-in. */
public class PickupDropoffTest extends AppTestBase {

    @Before
    public void signIn() {
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail("rider@example.com"))).commit();
        // Provider settings come from provider.json with each "{server}" replaced by the test
        // server's URL, so the screen's lookups reach that server.
        AppSettings.getInstance(context()).update(new Gson().fromJson(
                ProviderServer.loadData("provider.json").toString().replace("{server}", server.url()), ProviderSettings.class));
        // These AppUtils fields are static and outlive a single test, so each test resets them;
        // the airport list starts empty, and only addressNearAnAirportOffersTheAirport adds to it.
        AppUtils.airports = new ArrayList<>();
        AppUtils.recentLocations = null;
        AppUtils.pendingRequest = true;
        // Fine location is granted to the application, so location calls from the screen are
        // permitted.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private Activity open(Intent extras) {
        // Calendar months count from zero, so month 4 is May: the pickup is 14 May 2030 at 10:00,
        // the day the flight times below are measured against.
        Intent intent = new Intent(context(), PickupDropoffLocationActivity.class).putExtras(extras)
                .putExtra("PICKUP_DATE_TIME", new GregorianCalendar(2030, 4, 14, 10, 0));
        // setup() runs the activity through create, start and resume before settle().
        Activity activity = Robolectric.buildActivity(PickupDropoffLocationActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * A street pickup with every address field and a coordinate set; several tests start from it
     * and then change the form.
     */
    private static Intent howard() {
        return new Intent().putExtra("TYPE_MAP", 1100).putExtra("TYPE_ADDRESS_ON_MAP", 0)
                .putExtra("BUILDING_NUMBER_ON_MAP", "500").putExtra("STREET_ON_MAP", "Howard Street")
                .putExtra("CITY_ON_MAP", "San Francisco").putExtra("STATE_ON_MAP", "CA").putExtra("POSTAL_CODE_ON_MAP", "94105")
                .putExtra("COUNTRY_CODE", "US").putExtra("COORDINATE", new GeoPoint(37.788, -122.3966));
    }

    /**
     * Waits for the screen to finish and fails unless it set RESULT_OK; the intent returned is the
     * one the screen set with its result.
     */
    private Intent result(Activity activity) {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void prefilledAddressIsSavedAsItsExtras() {
        Activity activity = open(howard());
        assertEquals("Pick-up Location", activity.getTitle().toString());
        AutoCompleteTextView address = activity.findViewById(R.id.etAddress1);
        // The field shows the parts joined as "number street, city, state zip".
        assertEquals("500 Howard Street, San Francisco, CA 94105", address.getText().toString());
        activity.findViewById(R.id.btnSave).performClick();
        Intent result = result(activity);
        assertEquals(0, result.getIntExtra("TYPE_ADDRESS_ON_MAP", -1));
        assertEquals("Howard Street", result.getStringExtra("STREET_ON_MAP"));
        assertEquals("500", result.getStringExtra("BUILDING_NUMBER_ON_MAP"));
        assertEquals(37.788, ((GeoPoint) result.getSerializableExtra("COORDINATE")).getLatitude(), 1e-6);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text in one call rather than by key events, which fires the view's text-change
     * listeners once.
     */
    private void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Waits for the flight lookup (a second after the last edit) to show a text starting with start. */
    private String flightInfo(Activity activity, String start) {
        // Both conditions are needed: the view can still hold the previous lookup's text, so the
        // wait ends only once the expected prefix is shown and visible.
        TextView info = activity.findViewById(R.id.tvFlightInfo);
        waitFor(() -> info.getText().toString().startsWith(start) && info.getVisibility() == View.VISIBLE);
        return info.getText().toString();
    }

    @Test
    public void typedAddressIsGeocodedAndChecked() {
        Activity activity = open(howard());
        // A name without a building number is refused on save with an alert.
        type(activity, R.id.etAddress1, "Golden Gate Park");
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(() -> alertMessage() != null);
        assertEquals("Please enter the building number.", alertMessage());
        // pressOk() closes the alert, and the screen must not have finished.
        pressOk();
        assertTrue(!activity.isFinishing());

        // After the alert the same screen can be saved again; the typed address is geocoded into
        // number, street, ZIP and coordinate.
        type(activity, R.id.etAddress1, "1 Market Street");
        activity.findViewById(R.id.btnSave).performClick();
        Intent result = result(activity);
        assertEquals("1", result.getStringExtra("BUILDING_NUMBER_ON_MAP"));
        assertEquals("Market Street", result.getStringExtra("STREET_ON_MAP"));
        assertEquals("94105", result.getStringExtra("POSTAL_CODE_ON_MAP"));
        assertEquals(37.7941, ((GeoPoint) result.getSerializableExtra("COORDINATE")).getLatitude(), 1e-6);
    }

    @Test
    public void typedAddressKeepsItsAccentedNames() {
        Activity activity = open(howard());
        // The Java escapes are ç and é; the city must come back as Montréal with its accent kept.
        type(activity, R.id.etAddress1, "400 Rue Saint-Fran\u00e7ois-Xavier Montr\u00e9al");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Montr\u00e9al", result(activity).getStringExtra("CITY_ON_MAP"));
    }

    @Test
    public void addressWithoutCityStateAndZipIsGeocodedOnSave() {
        // Empty texts as a device's parcel delivers them: equal to "" but not the literal itself.
        String none = new String("");
        // These empty fields can only be recognised by content, not by reference to the literal,
        // and the save must still look up the city and ZIP asserted below.
        Activity activity = open(new Intent().putExtra("TYPE_MAP", 1100).putExtra("TYPE_ADDRESS_ON_MAP", 0)
                .putExtra("BUILDING_NUMBER_ON_MAP", "1").putExtra("STREET_ON_MAP", "Market Street")
                .putExtra("CITY_ON_MAP", none).putExtra("STATE_ON_MAP", none).putExtra("POSTAL_CODE_ON_MAP", none)
                .putExtra("COORDINATE", new GeoPoint(37.7941, -122.3951)));
        activity.findViewById(R.id.btnSave).performClick();
        Intent result = result(activity);
        assertEquals("San Francisco", result.getStringExtra("CITY_ON_MAP"));
        assertEquals("94105", result.getStringExtra("POSTAL_CODE_ON_MAP"));
    }

    @Test
    public void airportPickupLooksUpTheFlightAndReturnsIt() {
        // Airport form (TYPE_ADDRESS_ON_MAP 1): the codes are expanded to names on screen, and
        // MEET_POINT 3 shows as the ground transportation desk.
        Activity activity = open(new Intent().putExtra("TYPE_MAP", 1100).putExtra("TYPE_ADDRESS_ON_MAP", 1)
                .putExtra("AIRPORT_CODE_ON_MAP", "SFO").putExtra("AIRPORT_NAME_ON_MAP", "San Francisco International")
                .putExtra("AIRLINE_CODE_ON_MAP", "UA").putExtra("FLIGHT_NUMBER_ON_MAP", "123").putExtra("MEET_POINT", 3)
                .putExtra("COORDINATE", new GeoPoint(37.6213, -122.379)));
        assertEquals("SFO - San Francisco International", text(activity, R.id.tvEditAirport));
        assertEquals("UA - United Airlines", text(activity, R.id.tvEditAirline));
        assertEquals("Ground transportation desk", text(activity, R.id.tvMeetPoint));
        // The lookup for UA 123 reports an arrival at 09:35 on the pickup day.
        assertEquals("On time\nArrival 09:35 AM PDT\nTerminal 3 - Gate F12 - Baggage 5", flightInfo(activity, "On time"));

        // A flight number the server does not know gives "Flight not found"; typing 123 again and
        // waiting for the on-time text makes the save below see the found flight.
        type(activity, R.id.etFlightNumber, "999");
        assertEquals("Flight not found", flightInfo(activity, "Flight"));
        type(activity, R.id.etFlightNumber, "123");
        flightInfo(activity, "On time");

        activity.findViewById(R.id.llMeetPointMain).performClick();
        // Popup position 1 is Curbside arrivals, and the result below returns it as MEET_POINT 2,
        // not 1.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        assertEquals("Curbside arrivals", text(activity, R.id.tvMeetPoint));
        activity.findViewById(R.id.btnSave).performClick();
        Intent result = result(activity);
        assertEquals(1, result.getIntExtra("TYPE_ADDRESS_ON_MAP", -1));
        assertEquals("SFO", result.getStringExtra("AIRPORT_CODE_ON_MAP"));
        assertEquals("San Francisco International", result.getStringExtra("AIRPORT_NAME_ON_MAP"));
        assertEquals("United Airlines", result.getStringExtra("AIRLINE_NAME_ON_MAP"));
        assertEquals("123", result.getStringExtra("FLIGHT_NUMBER_ON_MAP"));
        assertEquals(2, result.getIntExtra("MEET_POINT", -1));
        // FLIGHT_TIME_LOCAL is a Date equal to 09:35 on 14 May 2030 in the JVM's default time
        // zone, the arrival the lookup showed.
        assertEquals(new GregorianCalendar(2030, 4, 14, 9, 35).getTime(), result.getSerializableExtra("FLIGHT_TIME_LOCAL"));
    }

    @Test
    public void dropoffFlightFoundTheNextDayShowsItsPopup() {
        // A drop-off for AA 200, whose departure falls on 15 May, the day after the pickup date,
        // so both the flight text and the popup carry the date.
        Activity activity = open(new Intent().putExtra("TYPE_MAP", 1101).putExtra("TYPE_ADDRESS_ON_MAP", 1)
                .putExtra("AIRPORT_CODE_ON_MAP", "SFO").putExtra("AIRPORT_NAME_ON_MAP", "San Francisco International")
                .putExtra("AIRLINE_CODE_ON_MAP", "AA").putExtra("FLIGHT_NUMBER_ON_MAP", "200")
                .putExtra("COORDINATE", new GeoPoint(37.6213, -122.379)));
        assertEquals("Drop-off Location", activity.getTitle().toString());
        assertEquals("Delayed\nDeparture 11:40 PM PDT on 05-15\nTerminal 1 - Gate B5", flightInfo(activity, "Delayed"));
        activity.findViewById(R.id.llFlightInfo).performClick();
        // Tapping the flight row opens a popup window; the application's latest one holds the
        // flight details.
        View popup = shadowOf((Application) context()).getLatestPopupWindow().getContentView();
        assertEquals("Dropoff", ((TextView) popup.findViewById(R.id.tvMapType)).getText().toString());
        assertEquals("SFO - San Francisco International", ((TextView) popup.findViewById(R.id.tvAirport)).getText().toString());
        assertEquals("11:40 PM on 05-15", ((TextView) popup.findViewById(R.id.tvArrivalDepartureTime)).getText().toString());
        assertEquals("B5", ((TextView) popup.findViewById(R.id.tvGate)).getText().toString());
    }

    @Test
    public void asDirectedDropoff() {
        Activity activity = open(new Intent().putExtra("TYPE_MAP", 1101).putExtra("TYPE_ADDRESS_ON_MAP", 0));
        // As Directed needs no address: the save returns type 3 with the landmark name As
        // Directed.
        activity.findViewById(R.id.btnAsDirected).performClick();
        activity.findViewById(R.id.btnSave).performClick();
        Intent result = result(activity);
        assertEquals(3, result.getIntExtra("TYPE_ADDRESS_ON_MAP", -1));
        assertEquals("As Directed", result.getStringExtra("LANDMARK_NAME_ON_MAP"));
    }

    @Test
    public void favoriteFillsTheForm() {
        // The favorites dialog lists the rider's four saved locations; checking position 2 (Gym)
        // and confirming fills the address and notes from it.
        Activity activity = open(new Intent().putExtra("TYPE_MAP", 1100).putExtra("TYPE_ADDRESS_ON_MAP", 0).putExtra("TYPE_SCREEN", 4002));
        activity.findViewById(R.id.btnFavorite).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getCount()); // Home, Work, Gym, Airport
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Gym's saved location is 100 Mission Street with the note "Side entrance".
        assertEquals("100 Mission Street, San Francisco, CA 94105", text(activity, R.id.etAddress1));
        assertEquals("Side entrance", text(activity, R.id.etAddressNotes));
        // This save goes through the menu_save item rather than the button, and the notes come
        // back as NOTES.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Intent result = result(activity);
        assertEquals("Mission Street", result.getStringExtra("STREET_ON_MAP"));
        assertEquals("Side entrance", result.getStringExtra("NOTES"));
    }

    @Test
    public void deleteStopClicksTheBookingFormsDeleteButton() {
        // The title's stop number comes from the static ApiKeys.stopId, and the delete acts on the
        // static StopListFragment.deleteStopButton, so both are set before the screen opens.
        ApiKeys.stopId = 1;
        // A one-element array lets the lambda record the click, since a captured local must be
        // effectively final.
        final boolean[] clicked = {false};
        StopListFragment.deleteStopButton = new Button(context());
        StopListFragment.deleteStopButton.setOnClickListener(v -> clicked[0] = true);
        Activity activity = open(new Intent().putExtra("TYPE_MAP", 1003).putExtra("TYPE_ADDRESS_ON_MAP", 0));
        assertEquals("Stop #1", activity.getTitle().toString());
        // Deleting asks for confirmation first; only after OK is the button clicked and the stop
        // screen finished.
        activity.findViewById(R.id.btnDeleteStop).performClick();
        assertEquals("Do you want to delete this stop?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        pressOk();
        assertTrue(clicked[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedSuggestionFillsTheAddress() {
        Activity activity = open(howard());
        AutoCompleteTextView address = activity.findViewById(R.id.etAddress1);
        ((Filterable) address.getAdapter()).getFilter().filter("1 Ferry");
        // The filter is started on the adapter directly, since no keys are typed, and its results
        // arrive asynchronously, hence the wait.
        waitFor(() -> address.getAdapter().getCount() > 0);
        // A throwaway ListView on the same adapter gives the item-click listener a parent whose
        // row 0 is the suggestion, as the dropdown list would.
        ListView list = new ListView(activity);
        list.setAdapter(address.getAdapter());
        address.setText(address.getAdapter().getItem(0).toString());
        address.getOnItemClickListener().onItemClick(list, null, 0, 0);
        // Choosing the suggestion fetches its details asynchronously; the landmark name appearing
        // in the notes field marks the end.
        waitFor(() -> "Ferry Building".equals(text(activity, R.id.etAddressNotes)));
        activity.findViewById(R.id.btnSave).performClick();
        Intent result = result(activity);
        assertEquals("Ferry Building", result.getStringExtra("LANDMARK_NAME_ON_MAP"));
        // The result carries the landmark together with the looked-up number, ZIP and coordinate.
        assertEquals("1", result.getStringExtra("BUILDING_NUMBER_ON_MAP"));
        assertEquals("94111", result.getStringExtra("POSTAL_CODE_ON_MAP"));
        assertEquals(37.7955, ((GeoPoint) result.getSerializableExtra("COORDINATE")).getLatitude(), 1e-6);
    }

    @Test
    public void currentPositionAndTrackCentreFillTheAddress() {
        Activity activity = open(howard());
        TextView address = activity.findViewById(R.id.etAddress1);
        // Each button reads the device position placed just before it and fills the address from
        // it: the first near the Ferry Building, the second near 100 Mission Street.
        placeDevice(37.7954, -122.3936);
        activity.findViewById(R.id.btnCurrentPos).performClick();
        waitFor(() -> address.getText().toString().contains("Ferry"));
        assertEquals("1 Ferry Building, San Francisco, CA 94111", address.getText().toString());

        placeDevice(37.7897, -122.3972);
        activity.findViewById(R.id.btnTrackCenterPos).performClick();
        waitFor(() -> address.getText().toString().contains("Mission"));
        assertEquals("100 Mission Street, San Francisco, CA 94105", address.getText().toString());
        activity.findViewById(R.id.btnSave).performClick();
        // The save returns the last filled address, the one from the track-centre position.
        assertEquals("Mission Street", result(activity).getStringExtra("STREET_ON_MAP"));
    }

    @Test
    public void airportAndAirlinePickersFillTheForm() {
        Activity activity = open(howard());
        activity.findViewById(R.id.btnAirport).performClick();
        // The airport button starts the picker with 2100 and the airline row with 2101;
        // receiveResult delivers what the picker would return.
        Intent picker = nextStarted(activity);
        assertEquals(2100, picker.getIntExtra("TYPE_AIRPORTS_OR_AIRLINES", 0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("AIRPORT_CODE_ON_MAP", "OAK")
                .putExtra("AIRPORT_NAME_ON_MAP", "Oakland International").putExtra("COORDINATE", new GeoPoint(37.7126, -122.2197)));
        // The airport shows as "code - name", and the airline below is shown the same way.
        assertEquals("OAK - Oakland International", text(activity, R.id.tvEditAirport));

        activity.findViewById(R.id.llEditAirline).performClick();
        picker = nextStarted(activity);
        assertEquals(2101, picker.getIntExtra("TYPE_AIRPORTS_OR_AIRLINES", 0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("AIRLINE_CODE_ON_MAP", "WN").putExtra("AIRLINE_NAME_ON_MAP", "Southwest Airlines"));
        assertEquals("WN - Southwest Airlines", text(activity, R.id.tvEditAirline));
        activity.findViewById(R.id.btnSave).performClick();
        // With airport and airline set but no flight number, the save is refused with an alert.
        assertEquals("Please enter the flight number.", alertMessage());
    }

    @Test
    public void addressNearAnAirportOffersTheAirport() {
        // The one known airport lies about 0.4 km from the address below (0.0018° of latitude is
        // about 0.2 km, and 0.0035° of longitude is about 0.3 km at this latitude), and the save
        // offers it.
        AppUtils.airports.add(new AddressFormatter("SFO", "San Francisco International", new GeoPoint(37.6213, -122.379)));
        Activity activity = open(new Intent().putExtra("TYPE_MAP", 1100).putExtra("TYPE_ADDRESS_ON_MAP", 0)
                .putExtra("BUILDING_NUMBER_ON_MAP", "780").putExtra("STREET_ON_MAP", "McDonnell Road")
                .putExtra("CITY_ON_MAP", "San Francisco").putExtra("STATE_ON_MAP", "CA").putExtra("POSTAL_CODE_ON_MAP", "94128")
                .putExtra("COORDINATE", new GeoPoint(37.6195, -122.3825)));
        activity.findViewById(R.id.btnSave).performClick();
        // The alert appears on save, before the screen finishes, naming the airport and its code.
        assertEquals("Address is near an Airport.\nIs this a Pick-Up at San Francisco International\n(SFO)?", alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting switches the form to the airport, shown as the name with the code in brackets,
        // unlike the "code - name" text in the other tests.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAirport).getVisibility());
        assertEquals("San Francisco International (SFO)", text(activity, R.id.tvEditAirport));
    }

    @Test
    public void recentLocationFillsTheForm() {
        Activity activity = open(howard());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecentLocations).getVisibility());
        // The recent-locations popup is already showing after open, with two entries; row 1 is 250
        // Lakeside Drive.
        View popup = shadowOf((Application) context()).getLatestPopupWindow().getContentView();
        ListView recent = popup.findViewById(R.id.listRecentLocations);
        assertEquals(2, recent.getAdapter().getCount());
        recent.performItemClick(null, 1, 1);
        // The chosen recent location fills the address field as "number street, city, state zip".
        assertEquals("250 Lakeside Drive, Oakland, CA 94612", text(activity, R.id.etAddress1));
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Lakeside Drive", result(activity).getStringExtra("STREET_ON_MAP"));
    }

    @Test
    public void recentButtonDoesNothingWhileTheRecentListIsMissing() {
        // With a session token the server never issued, the recent list stays unloaded, so no
        // popup window is ever shown and the button does nothing.
        prefs().edit().putString("SESSION_TOKEN", "ended").commit();
        Activity activity = open(howard());
        activity.findViewById(R.id.btnRecentLocations).performClick();
        assertEquals(null, shadowOf((Application) context()).getLatestPopupWindow());
        // The tap does not close the screen either.
        assertTrue(!activity.isFinishing());
    }
}
