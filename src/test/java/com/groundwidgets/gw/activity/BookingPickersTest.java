/*
 * Drives the vehicle type list, the provider ride fields form, its pick list screen and the
 * booking form. Before each test, a session is signed in and provider settings are loaded from
 * provider.json. Screens are built through open, which points the Intent at the class and lets
 * pending work settle. Results are read from the shadow activity's result code and Intent. When a
 * screen launches another, the test answers it with receiveResult, so each form's handling of a
 * returned Intent is checked without running the child screen. Rows are read by position, so the
 * tests rely on the order in which provider.json gives vehicles and ride fields.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.login.StopListFragment;
import app.model.EtaItem;
import app.model.FieldValue;
import app.model.ProviderSettings;
import app.model.RateRequest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.server.ProviderServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The booking form and its pickers: vehicle type, the provider's ride fields and pick lists. */
public class BookingPickersTest extends AppTestBase {

    @Before
    public void signInWithProviderSettings() {
        // commit stores the session token synchronously, so it is in place before any screen is
        // built in the test.
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail("rider@example.com"))).commit();
        useSettings(ProviderServer.loadData("provider.json"));
    }

    /** The provider's settings, as the provider profile brings them. */
    private void useSettings(JsonObject json) {
        // Gson parses the JSON into a ProviderSettings, which goes into the AppSettings singleton
        // the screens read from.
        AppSettings.getInstance(context()).update(new Gson().fromJson(json, ProviderSettings.class));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass makes the given Intent explicit for the type, so callers only add extras.
        T activity = Robolectric.buildActivity(type, intent.setClass(context(), type)).setup().get();
        settle();
        return activity;
    }

    private static View row(ListView list, int position) {
        // populateItems makes the ListView create its row views; without it getChildAt has no rows
        // to return in the test environment.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // ---- Vehicle type

    private VehicleTypeActivity openVehicles() {
        // One ETA is given, for vehicle id 1, which is why row 0 shows "ETA 5 min". VEHICLE_ID "2"
        // is passed as the current pick.
        ArrayList<EtaItem> etas = new Gson().fromJson("[{\"vehicleId\":\"1\",\"eta\":\"5 min\"}]",
                new TypeToken<ArrayList<EtaItem>>() { }.getType());
        return open(VehicleTypeActivity.class, new Intent().putExtra("VEHICLE_ID", "2")
                .putExtra("GetRateInput", new RateRequest()).putExtra("listVehicleEtaItems", etas));
    }

    @Test
    public void vehicleType_listsTheProvidersVehiclesAndReturnsThePick() {
        VehicleTypeActivity activity = openVehicles();
        ListView list = activity.findViewById(android.R.id.list);
        // provider.json supplies three vehicles; the type in row 0 and the fare in row 1 come from
        // it too.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Sedan", text(row(list, 0), R.id.tvVehicleType));
        assertEquals("ETA 5 min", text(row(list, 0), R.id.tvVehicleEta));
        assertEquals("$65.00", text(row(list, 1), R.id.tvVehicleFare));
        // Tapping position 2 returns that row's vehicle id, "3", with RESULT_OK and finishes the
        // screen.
        list.performItemClick(row(list, 2), 2, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3", shadowOf(activity).getResultIntent().getStringExtra("VEHICLE_ID"));
    }

    @Test
    public void vehicleType_shuttleRowAsksForPassengers() {
        VehicleTypeActivity activity = openVehicles();
        ListView options = activity.findViewById(R.id.lvShuttleShareOptions);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals("Shuttle/Share", text(row(options, 0), R.id.tvVehicleType));
        assertEquals("1 Adult ", text(row(options, 0), R.id.tvVehicleDescription));
        // The shuttle row opens a passenger dialog instead of returning a vehicle. Per the
        // asserts, the adults spinner maps position 1 to 2 (index plus one), while children and
        // bags map positions 1 and 3 to the same numbers.
        options.performItemClick(row(options, 0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerAdults)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinnerChildren)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spinnerBags)).setSelection(3);
        dialog.findViewById(R.id.btnSave).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, result.getIntExtra("ADULTS", 0));
        assertEquals(1, result.getIntExtra("CHILDREN", 0));
        assertEquals(3, result.getIntExtra("BAGS", 0));
        // A shuttle result carries only passenger counts, with no VEHICLE_ID.
        assertNull(result.getStringExtra("VEHICLE_ID"));
    }

    @Test
    public void vehicleType_shuttleServiceWithoutRatesOffersTheRetryRow() {
        JsonObject settings = ProviderServer.loadData("provider.json");
        // serviceType 1 with zero seats available leaves both the vehicle list and the shuttle row
        // empty, so the empty-results text is the only thing to tap.
        settings.getAsJsonObject("currentSearch").addProperty("serviceType", 1);
        settings.getAsJsonObject("currentSearch").getAsJsonObject("shuttleQuote").addProperty("seatsAvailable", 0);
        useSettings(settings);
        VehicleTypeActivity activity = openVehicles();
        TextView empty = activity.findViewById(R.id.emptyResults);
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.lvShuttleShareOptions).getVisibility());
        assertTrue(empty.getText().toString().startsWith("Rate not available"));
        empty.performClick();
        // The retry row finishes with result code -100, which is neither RESULT_OK nor
        // RESULT_CANCELED.
        assertEquals(-100, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    // ---- Provider ride fields

    private ProviderRideFieldActivity openFields() {
        return open(ProviderRideFieldActivity.class, new Intent().putExtra("isFromBookRide", true));
    }

    /** Row i of the fields form: caption, then the value (EditText or TextView). */
    private static LinearLayout fieldRow(Activity activity, int i) {
        // Each child of llPFMain is a field row whose first child holds the caption and then the
        // value; value takes child 1 of that inner group.
        return (LinearLayout) ((ViewGroup) activity.findViewById(R.id.llPFMain)).getChildAt(i);
    }

    private static TextView value(Activity activity, int i) {
        return (TextView) ((ViewGroup) fieldRow(activity, i).getChildAt(0)).getChildAt(1);
    }

    private void save(Activity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        settle();
    }

    @Test
    public void rideFields_checkedAsTypedAndOnSave_thenReturned() {
        ProviderRideFieldActivity activity = openFields();
        String[] captions = {"PO Number", "Department", "Cost Center", "Seat", "Note"};
        for (int i = 0; i < captions.length; i++) {
            TextView caption = (TextView) ((ViewGroup) fieldRow(activity, i).getChildAt(0)).getChildAt(0);
            assertEquals(captions[i], caption.getText().toString());
            // Every field row has exactly two children: the caption/value group and a second view,
            // which on the Note row clears the value when clicked.
            assertEquals(2, fieldRow(activity, i).getChildCount());
        }
        EditText po = (EditText) value(activity, 0);
        // The PO field recolours as its text changes: "12a" turns it red, and "1234" brings back
        // #003366.
        po.setText("12a");
        assertEquals(context().getColor(R.color.red), po.getCurrentTextColor());
        po.setText("1234");
        assertEquals(Color.parseColor("#003366"), po.getCurrentTextColor());
        // Note starts as "None"; clicking the row's second child empties it.
        assertEquals("None", value(activity, 4).getText().toString());
        fieldRow(activity, 4).getChildAt(1).performClick();
        assertEquals("", value(activity, 4).getText().toString());

        // Department is required and still empty, so the save stops with an alert naming it.
        save(activity);
        assertEquals("Please fill in a value for Department", alertMessage());

        // Department is a list field: clicking it starts ProviderRideFieldListActivity with the
        // caption, and the form takes back tag_name and value.
        fieldRow(activity, 1).performClick();
        Intent list = nextStarted(activity);
        assertEquals(ProviderRideFieldListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Department", list.getStringExtra("caption"));
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra("tag_name", "DEPT").putExtra("value", "Sales"));
        assertEquals("Sales", value(activity, 1).getText().toString());
        fieldRow(activity, 2).performClick();
        assertEquals("Cost Center", nextStarted(activity).getStringExtra("caption"));

        // "12" is too short for the 4-to-8-digit PO rule, so the save is refused; "12345" passes,
        // and the form returns prfList with RESULT_OK.
        po.setText("12");
        save(activity);
        assertEquals("The PO number has 4 to 8 digits.", alertMessage());
        po.setText("12345");
        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<FieldValue> values = (ArrayList<FieldValue>) shadowOf(activity).getResultIntent().getSerializableExtra("prfList");
        StringBuilder returned = new StringBuilder();
        for (FieldValue value : values) {
            returned.append(value.getTag()).append('=').append(value.getValue()).append(' ');
        }
        // Values come back in the order PO, NOTE, DEPT, COST, SEAT, which is not the on-screen
        // order, and empty fields are returned as blank values.
        assertEquals("PO=12345 NOTE= DEPT=Sales COST= SEAT= ", returned.toString());
    }

    @Test
    public void rideFields_emptyPatternAndBlankOptionalFieldDoNotBlockSaving() {
        JsonObject settings = ProviderServer.loadData("provider.json");
        for (JsonElement field : settings.getAsJsonArray("rideFields")) {
            String tag = field.getAsJsonObject().get("tagName").getAsString();
            // NOTE gets an empty pattern and COST a capitals-only one. NOTE keeps the normal
            // colour, and leaving COST blank must not block the save.
            if (tag.equals("NOTE")) field.getAsJsonObject().addProperty("pattern", "");
            if (tag.equals("COST")) field.getAsJsonObject().addProperty("pattern", "[A-Z]+");
        }
        // read from text, as the provider profile arrives
        AppSettings.getInstance(context()).update(new Gson().fromJson(settings.toString(), ProviderSettings.class));
        ProviderRideFieldActivity activity = openFields();
        assertEquals(Color.parseColor("#003366"), value(activity, 4).getCurrentTextColor());
        value(activity, 0).setText("1234");
        fieldRow(activity, 1).performClick();
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK,
                new Intent().putExtra("tag_name", "DEPT").putExtra("value", "Sales"));
        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void rideFields_spinnerFieldLoadsThePickList() {
        ProviderRideFieldActivity activity = openFields();
        // Seat is a spinner field whose pick list loads asynchronously, hence the wait for an
        // adapter.
        fieldRow(activity, 3).performClick();
        Spinner spinner = activity.findViewById(R.id.spinner1);
        waitFor(() -> spinner.getAdapter() != null);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Aisle", spinner.getAdapter().getItem(0));
        // Choosing position 1 writes "Window" back into the row's value.
        spinner.setSelection(1);
        settle();
        assertEquals("Window", value(activity, 3).getText().toString());
    }

    @Test
    public void rideFieldList_showsTheServersPickListSortedAndReturnsTheTap() {
        ProviderRideFieldListActivity activity = open(ProviderRideFieldListActivity.class, new Intent()
                .putExtra("tag_name", "DEPT").putExtra("caption", "Department").putExtra("display_type", 0));
        // The title is "Select " followed by the caption passed in.
        assertEquals("Select Department", activity.getTitle().toString());
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // The server's names are expected in alphabetical order.
        String[] names = {"Accounting", "Engineering", "Sales"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.getAdapter().getItem(i));
        }
        list.performItemClick(row(list, 2), 2, 2);
        // The tapped name comes back as a CharSequence extra together with the tag_name it was
        // opened for.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Sales", result.getCharSequenceExtra("value").toString());
        assertEquals("DEPT", result.getStringExtra("tag_name"));
    }

    @Test
    public void rideFieldList_endedSessionListsNothing() {
        // An unknown session token makes the list request fail. The screen still sets an empty
        // adapter and shows emptyResults, so the same adapter wait works here.
        prefs().edit().putString("SESSION_TOKEN", "expired").commit();
        ProviderRideFieldListActivity activity = open(ProviderRideFieldListActivity.class, new Intent()
                .putExtra("tag_name", "DEPT").putExtra("caption", "Department").putExtra("display_type", 1));
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyResults).getVisibility());
    }

    // ---- The booking form

    @Test
    public void bookRide_eachRowOpensItsScreenAndShowsWhatItReturns() {
        // Each row starts its own screen. receiveResult hands back a result Intent, and the row
        // text is rebuilt from it.
        BookRideActivity activity = open(BookRideActivity.class, new Intent());
        TextView pickup = activity.findViewById(R.id.tvBookPickup);
        assertEquals("Pickup: tap to choose", pickup.getText().toString());

        pickup.performClick();
        Intent opened = nextStarted(activity);
        assertEquals(PickupDropoffLocationActivity.class.getName(), opened.getComponent().getClassName());
        // Pickup opens the location screen with TYPE_MAP 1100; the stop row uses 1003.
        assertEquals(1100, opened.getIntExtra("TYPE_MAP", 0));
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("TYPE_ADDRESS_ON_MAP", 0)
                .putExtra("BUILDING_NUMBER_ON_MAP", "12").putExtra("STREET_ON_MAP", "Main St").putExtra("CITY_ON_MAP", "Springfield"));
        // The pickup label joins building number, street and city with ", ".
        assertEquals("Pickup: 12, Main St, Springfield", pickup.getText().toString());
        pickup.performClick();
        // Reopening pickup passes the chosen street back, so the location screen starts from the
        // earlier choice.
        assertEquals("Main St", nextStarted(activity).getStringExtra("STREET_ON_MAP"));

        activity.findViewById(R.id.tvBookStop).performClick();
        opened = nextStarted(activity);
        assertEquals(1003, opened.getIntExtra("TYPE_MAP", 0));
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("LANDMARK_NAME_ON_MAP", "As Directed"));
        assertEquals("Stop: As Directed", text(activity.getWindow().getDecorView(), R.id.tvBookStop));
        // deleteStopButton is a static field of StopListFragment, reached directly; clicking it
        // resets the stop row to its prompt.
        assertEquals(View.VISIBLE, StopListFragment.deleteStopButton.getVisibility());
        StopListFragment.deleteStopButton.performClick();
        assertEquals("Stop: tap to choose", text(activity.getWindow().getDecorView(), R.id.tvBookStop));

        activity.findViewById(R.id.tvBookVehicle).performClick();
        opened = nextStarted(activity);
        assertEquals(VehicleTypeActivity.class.getName(), opened.getComponent().getClassName());
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("VEHICLE_ID", "2"));
        // VEHICLE_ID "2" is shown by its type name from the provider settings.
        assertEquals("Vehicle type: SUV", text(activity.getWindow().getDecorView(), R.id.tvBookVehicle));

        activity.findViewById(R.id.tvBookPayment).performClick();
        opened = nextStarted(activity);
        assertEquals(PaymentInfoActivity.class.getName(), opened.getComponent().getClassName());
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("PAYMENT_METHOD_TYPE", 1)
                .putExtra("CREDIT_CARD_NUMBER", "4111111111111111"));
        // Payment type 1 is shown as a credit card with only the last four digits.
        assertEquals("Payment: Credit Card ***1111", text(activity.getWindow().getDecorView(), R.id.tvBookPayment));

        activity.findViewById(R.id.tvBookRideFields).performClick();
        opened = nextStarted(activity);
        assertEquals(ProviderRideFieldActivity.class.getName(), opened.getComponent().getClassName());
        FieldValue dept = new FieldValue();
        dept.setTag("DEPT");
        dept.setValue("Sales");
        ArrayList<FieldValue> values = new ArrayList<>();
        values.add(dept);
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("prfList", values));
        // The ride details summary lists each returned tag followed by its value.
        assertEquals("Ride details: DEPT Sales", text(activity.getWindow().getDecorView(), R.id.tvBookRideFields));
    }
}
