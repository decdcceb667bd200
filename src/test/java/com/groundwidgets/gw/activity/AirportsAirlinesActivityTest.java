package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.model.GeoPoint;
import app.model.ProviderSettings;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.structs.Airline;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;
import com.groundwidgets.server.ProviderServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;

/** The airport and airline pickers: server-loaded tabs, a tap or a typed code returns the choice. */
public class AirportsAirlinesActivityTest extends AppTestBase {

    @Before
    public void signIn() {
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail("rider@example.com"))).commit();
        AppSettings.getInstance(context()).update(new Gson().fromJson(
                ProviderServer.loadData("provider.json").toString().replace("{server}", server.url()), ProviderSettings.class));
        AppUtils.airportsByDistance = new ArrayList<>();
        AppUtils.airportsByCity = new ArrayList<>();
        AppUtils.lastLocation = new LatLng(37.80, -122.27); // Oakland
    }

    private Activity open(int pickerType, String code) {
        Intent intent = new Intent(context(), AirportsAirlinesActivity.class)
                .putExtra("TYPE_AIRPORTS_OR_AIRLINES", pickerType).putExtra("TYPE_MAP", 1100)
                .putExtra(pickerType == 2100 ? "AIRPORT_CODE_ON_MAP" : "AIRLINE_CODE_ON_MAP", code);
        return Robolectric.buildActivity(AirportsAirlinesActivity.class, intent).setup().get();
    }

    /** Lets the load finish and the tab's 500 ms retry fill the list. */
    private ListView listOf(Activity activity) {
        ListView list = activity.findViewById(R.id.lvAirportAirlines);
        for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return list;
    }

    private String code(ListView list, int i) {
        Object item = list.getAdapter().getItem(i);
        return item instanceof Airline ? ((Airline) item).getCode() : ((AddressFormatter) item).getCode();
    }

    @Test
    public void airportByDistanceTapReturnsCodeNameAndCoordinate() {
        Activity activity = open(2100, "");
        assertEquals("Pick-up Airport", activity.getTitle().toString());
        ListView list = listOf(activity);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("OAK", code(list, 0));
        assertEquals("SFO", code(list, 1));
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("SFO", result.getStringExtra("AIRPORT_CODE_ON_MAP"));
        assertEquals("San Francisco International", result.getStringExtra("AIRPORT_NAME_ON_MAP"));
        assertEquals(37.6213, ((GeoPoint) result.getSerializableExtra("COORDINATE")).getLatitude(), 1e-6);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void byCityTabThenTypedCodeAndDone() {
        Activity activity = open(2100, "SFO");
        listOf(activity);
        activity.findViewById(R.id.btnByCity).performClick();
        ListView list = listOf(activity);
        assertEquals("LAX", code(list, 0)); // Los Angeles, Oakland, Sacramento, San Francisco, San Jose
        assertEquals("SJC", code(list, 4));
        EditText search = activity.findViewById(R.id.etSearch);
        assertEquals("SFO", search.getText().toString());
        search.setText("sjc");
        activity.findViewById(R.id.btnDone).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("SJC", result.getStringExtra("AIRPORT_CODE_ON_MAP"));
        assertEquals("San Jose International", result.getStringExtra("AIRPORT_NAME_ON_MAP"));
    }

    @Test
    public void emptyCodeGivesItsAlert() {
        Activity activity = open(2100, "");
        activity.findViewById(R.id.btnDone).performClick();
        assertEquals("Please enter an airport code.", alertMessage());
        activity = open(2101, "");
        activity.findViewById(R.id.btnDone).performClick();
        assertEquals("Please enter an airline code.", alertMessage());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void airlinesFromTheBundledListOrTheSettings() {
        Activity activity = open(2101, "UA");
        assertEquals("Pick-up Airline", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.lvAirportAirlines);
        assertEquals(6, list.getAdapter().getCount()); // res/raw/airlines.json, by name
        assertEquals("AS", code(list, 0));
        list.performItemClick(null, 5, 5);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("UA", result.getStringExtra("AIRLINE_CODE_ON_MAP"));
        assertEquals("United Airlines", result.getStringExtra("AIRLINE_NAME_ON_MAP"));

        AppSettings.getInstance(context()).getCurrentSearch().serviceType = 1;
        list = open(2101, "").findViewById(R.id.lvAirportAirlines);
        assertEquals(3, list.getAdapter().getCount()); // the provider's own airlines
        assertEquals("AA", code(list, 0));
    }
}
