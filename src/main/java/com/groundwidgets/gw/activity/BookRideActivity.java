/*
 * Each row index is also the request code of startActivityForResult, so onActivityResult stores a
 * returned Bundle at that index and showRows redraws every row from results. Clicking a row calls
 * open, which picks the screen by index, attaches the row's saved extras and starts it. A pickup
 * handed in by the caller is written into the pickup slot before the first redraw.
 */
package com.groundwidgets.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.config.ApiKeys;
import app.helper.CardTypeHelper;
import app.login.StopListFragment;
import app.model.FieldValue;
import app.model.Location2;
import app.model.RateRequest;
import app.model.Vehicle;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.AppSettings;

import java.util.ArrayList;

/**
 * The booking form: rows that open the booking's screens (pickup, drop-off, stop, vehicle type,
 * payment, ride fields) for result and show what each returned. A row's last result is handed
 * back to its screen when it opens again. It sends no booking.
 */
public class BookRideActivity extends FragmentActivity {

    /**
     * Indexes into ROW_IDS, LABELS, rows and results; the same numbers serve as request codes, so
     * their order must match those arrays.
     */
    private static final int PICKUP = 0, DROPOFF = 1, STOP = 2, VEHICLE = 3, PAYMENT = 4, RIDE_FIELDS = 5;
    private static final int[] ROW_IDS = {R.id.tvBookPickup, R.id.tvBookDropoff, R.id.tvBookStop,
            R.id.tvBookVehicle, R.id.tvBookPayment, R.id.tvBookRideFields};
    private static final int[] LABELS = {R.string.book_pickup, R.string.book_dropoff, R.string.book_stop,
            R.string.book_vehicle, R.string.book_payment, R.string.book_ride_fields};
    /**
     * Location parts that describe joins, in this order; COUNTRY_CODE and COORDINATE are not among
     * them, so they are never shown.
     */
    private static final String[] LOCATION_KEYS = {"LANDMARK_NAME_ON_MAP", "BUILDING_NUMBER_ON_MAP", "STREET_ON_MAP",
            "CITY_ON_MAP", "STATE_ON_MAP", "POSTAL_CODE_ON_MAP", "AIRPORT_NAME_ON_MAP", "AIRLINE_NAME_ON_MAP",
            "FLIGHT_NUMBER_ON_MAP"};

    /**
     * Holds the extras each row's screen returned last; a null slot shows as not set and makes the
     * screen open with an empty Bundle.
     */
    private final Bundle[] results = new Bundle[ROW_IDS.length];
    private final TextView[] rows = new TextView[ROW_IDS.length];
    private Button deleteStopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_ride);
        setTitle(R.string.book_a_ride);
        for (int i = 0; i < ROW_IDS.length; i++) {
            final int row = i;
            rows[i] = (TextView) findViewById(ROW_IDS[i]);
            rows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(row);
                }
            });
        }
        deleteStopButton = (Button) findViewById(R.id.btnBookDeleteStop);
        // The stop row's delete button: the stop screen (TYPE_SCREEN 4000) clicks it as
        // StopListFragment's delete button.
        StopListFragment.deleteStopButton = deleteStopButton;
        deleteStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the slot and redrawing also hides this button again, since showRows
                // shows it only while a stop is set.
                results[STOP] = null;
                showRows();
            }
        });
        // Request (Find a car) hands over its pickup: the pickup row starts from it.
        Location2 pickup = (Location2) getIntent().getSerializableExtra("pickupLocation");
        if (pickup != null) {
            // The chained assignment stores the new Bundle in the pickup slot and keeps a local
            // handle to fill it with the keys the location rows read.
            Bundle result = results[PICKUP] = new Bundle();
            result.putInt("TYPE_ADDRESS_ON_MAP", 0);
            result.putString("LANDMARK_NAME_ON_MAP", pickup.getLandmarkName());
            result.putString("BUILDING_NUMBER_ON_MAP", pickup.getBuildingNumber());
            result.putString("STREET_ON_MAP", pickup.getStreet());
            result.putString("CITY_ON_MAP", pickup.getCity());
            result.putString("STATE_ON_MAP", pickup.getState());
            result.putString("POSTAL_CODE_ON_MAP", pickup.getPostalCode());
            result.putString("COUNTRY_CODE", pickup.getCountryCode());
            result.putSerializable("COORDINATE", pickup.getCoordinate());
        }
        showRows();
    }

    private void open(int row) {
        Intent intent;
        if (row == VEHICLE) {
            intent = new Intent(this, VehicleTypeActivity.class);
            // A new RateRequest is sent on every opening; the row's saved extras are still added
            // by putExtras below.
            intent.putExtra("GetRateInput", new RateRequest());
        } else if (row == PAYMENT) {
            intent = new Intent(this, PaymentInfoActivity.class);
            // With no result yet, the screen opens on the payment type chosen last.
            if (results[PAYMENT] == null) {
                intent.putExtra("PAYMENT_METHOD_TYPE", getSharedPreferences("PREFS_FILE_BOOKRIDE_PAYMENT_INFO", MODE_PRIVATE)
                        .getInt("PAYMENT_METHOD_TYPE", 0));
            }
        } else if (row == RIDE_FIELDS) {
            intent = new Intent(this, ProviderRideFieldActivity.class);
            intent.putExtra("isFromBookRide", true);
        } else {
            intent = new Intent(this, PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
        }
        // Saved extras are added after the screen-specific ones, so a saved key wins: a pickup
        // prefilled in onCreate carries TYPE_ADDRESS_ON_MAP 0, which replaces the -1 set above.
        intent.putExtras(results[row] != null ? results[row] : new Bundle());
        if (row == PICKUP || row == DROPOFF || row == STOP) {
            // Added after the saved extras, so a stale TYPE_MAP cannot override it; for example,
            // open(DROPOFF) uses request code 1 with TYPE_MAP 1101.
            intent.putExtra("TYPE_MAP", row == PICKUP ? 1100 : row == DROPOFF ? 1101 : 1003);
            // The form has one stop: the stop screen edits stop 1.
            ApiKeys.stopId = 1;
        }
        startActivityForResult(intent, row);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one that returns no data, keeps the previous result; the length
        // check drops request codes that are not rows.
        if (resultCode == RESULT_OK && data != null && requestCode < results.length) {
            // getExtras returns null when the Intent has no extras, which turns the row back to
            // not set.
            results[requestCode] = data.getExtras();
            showRows();
        }
    }

    private void showRows() {
        for (int i = 0; i < rows.length; i++) {
            String value = results[i] == null ? getString(R.string.book_not_set) : describe(i, results[i]);
            rows[i].setText(getString(LABELS[i]) + ": " + value);
        }
        deleteStopButton.setVisibility(results[STOP] == null ? View.GONE : View.VISIBLE);
    }

    /** What a row's screen returned, in words. */
    private String describe(int row, Bundle result) {
        StringBuilder text = new StringBuilder();
        if (row == VEHICLE) {
            String id = result.getString("VEHICLE_ID");
            // Stays as the text when no provider vehicle's id equals VEHICLE_ID, including when
            // that id is missing.
            text.append("Shuttle/Share");
            for (Vehicle vehicle : AppSettings.getInstance(this).getVehicles()) {
                if (vehicle.getId().equals(id)) {
                    // Replaces the default text; the loop keeps running, so with duplicate ids the
                    // last match's type is kept.
                    text.setLength(0);
                    text.append(vehicle.getType());
                }
            }
            // Counts are appended only when ADULTS is present; CHILDREN and BAGS then read 0 if
            // absent, because that is what Bundle.getInt returns.
            if (result.containsKey("ADULTS")) {
                text.append(", adults ").append(result.getInt("ADULTS")).append(", children ")
                        .append(result.getInt("CHILDREN")).append(", bags ").append(result.getInt("BAGS"));
            }
        } else if (row == PAYMENT) {
            text.append(CardTypeHelper.getPaymentTypeName(this, result.getInt("PAYMENT_METHOD_TYPE")));
            String number = result.getString("CREDIT_CARD_NUMBER", "");
            // Shows only the last four digits: '4111111111111111' gives ' ***1111', and a number
            // shorter than four digits adds nothing.
            if (number.length() >= 4) {
                text.append(" ***").append(number.substring(number.length() - 4));
            }
        } else if (row == RIDE_FIELDS) {
            ArrayList<FieldValue> values = (ArrayList<FieldValue>) result.getSerializable("prfList");
            for (FieldValue value : values) {
                // Each field becomes tag, space, value, joined by ', ': tags A and B with values 1
                // and 2 give 'A 1, B 2'.
                text.append(text.length() > 0 ? ", " : "").append(value.getTag()).append(" ").append(value.getValue());
            }
        } else {
            for (String key : LOCATION_KEYS) {
                String part = result.getString(key, "");
                // Empty parts are skipped, so a street 'Main St' and a city 'Springfield' with
                // nothing else give 'Main St, Springfield'.
                if (part != null && !part.isEmpty()) {
                    text.append(text.length() > 0 ? ", " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
