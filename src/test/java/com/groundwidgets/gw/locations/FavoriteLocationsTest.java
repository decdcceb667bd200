/*
 * Checks MyFavoriteLocationsActivity against the test server, signed in as a rider whose favorites
 * are Home, Work, Gym and Airport. The first test reads both lists, then taps a row and the add
 * menu item to see what the editor is started with. It then deletes Gym through ApiClient and
 * delivers an update_data result so the screen reloads. The second test clears Home first and
 * expects its row to open the editor as a new location.
 */
package com.groundwidgets.gw.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import app.model.Location2;
import app.model.RemoveLocationRequest;
import app.model.SaveLocationRequest;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.activity.EditLocationActivity;
import com.groundwidgets.gw.activity.MyFavoriteLocationsActivity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Favorite locations: Home and Work on top, the rest below; tap and "+" open the editor; a save reloads. */
public class FavoriteLocationsTest extends AppTestBase {

    private String token;

    @Before
    public void signIn() {
        // The token is kept in a field because the remove and save requests below pass it twice:
        // in the request body and as the call's last argument.
        token = server.issueToken(server.userByEmail("rider@example.com"));
        // commit() writes synchronously, so the token is stored before any activity reads it.
        prefs().edit().putString("SESSION_TOKEN", token).commit();
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Joins the label of every adapter row with a trailing ';', so a whole list and its order fit
     * one assertEquals: Home then Work gives "Home;Work;", and an empty list gives "". Each row
     * must be a Location2, or the cast fails.
     */
    private static String labels(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(((Location2) list.getAdapter().getItem(i)).getLabel()).append(';');
        }
        return text.toString();
    }

    @Test
    public void listsHomeAndWorkFirstAndOpensTheEditor() {
        Activity activity = Robolectric.buildActivity(MyFavoriteLocationsActivity.class).setup().get();
        settle();
        ListView defaults = activity.findViewById(R.id.defaultLocations);
        ListView custom = activity.findViewById(R.id.customLocations);
        assertEquals("Home;Work;", labels(defaults));
        assertEquals("Gym;Airport;", labels(custom));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvCustomLocations).getVisibility());

        // A tap on Work opens the editor filled in (an existing location, not a new one).
        defaults.performItemClick(null, 1, 0);
        // Row 1 of the defaults list is Work, so the editor started by the click above carries
        // Work's fields.
        Intent edit = nextStarted(activity);
        assertEquals(EditLocationActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.getBooleanExtra("is_new_location", true));
        assertEquals("Work", edit.getStringExtra("LABEL_LOCATION_ON_MAP"));
        assertEquals("Market Street", edit.getStringExtra("STREET_ON_MAP"));
        // Four names: the two default and the two custom labels asserted above.
        assertEquals(4, edit.getStringArrayExtra("locationNames").length);

        // "+" opens it empty.
        shadowOf(activity).clickMenuItem(R.id.menu_add_favorite_location);
        Intent add = nextStarted(activity);
        assertTrue(add.getBooleanExtra("is_new_location", false));
        assertEquals("", add.getStringExtra("LABEL_LOCATION_ON_MAP"));

        // Back from the editor after a delete reloads the list.
        RemoveLocationRequest remove = new RemoveLocationRequest();
        remove.setSessionToken(token);
        remove.setLabel("Gym");
        // The delete goes straight to the server; the RESULT_OK with update_data true that follows
        // makes the screen reload, leaving "Airport;" in the same custom ListView.
        ApiClient.getInstance().removeLocation(activity, null, remove, "YOUR_API_KEY", token);
        settle();
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("update_data", true));
        settle();
        assertEquals("Airport;", labels(custom));
    }

    @Test
    public void clearedHomeOpensTheEditorAsNew() {
        SaveLocationRequest clear = new SaveLocationRequest();
        clear.setSessionToken(token);
        clear.setLabel("Home");
        // Home is saved as a location from AppUtils.createLocation() with only its label set, so
        // its row is expected to open the editor as new rather than filled in.
        Location2 blank = AppUtils.createLocation();
        blank.setLabel("Home");
        clear.setLocation(blank);
        ApiClient.getInstance().saveLocation(context(), null, clear, "YOUR_API_KEY", token);
        settle();
        // The screen is built only after the save settles, so its first load already sees the
        // cleared Home; row 0 of the defaults list is Home.
        Activity activity = Robolectric.buildActivity(MyFavoriteLocationsActivity.class).setup().get();
        settle();
        ((ListView) activity.findViewById(R.id.defaultLocations)).performItemClick(null, 0, 0);
        assertTrue(nextStarted(activity).getBooleanExtra("is_new_location", false));
    }
}
