/*
 * Tests the Active Rides list against the fake server. Only the seeded rider's upcoming rides
 * within 90 days are listed, and the count appears in the drawer title. Tapping a row opens ride
 * details with the reservation number and email. Coming back from details reloads the list, and
 * the server's seeded JSON is changed in between to show the reload at work. A rider with no rides
 * gets the empty text and an alert until a later load finds a ride.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.model.Ride;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyActiveRidesActivityTest extends AppTestBase {

    /**
     * Waits until both the rides and userProfile requests have been served, then settles so the
     * list is filled; the controller is returned so tests can pause and resume.
     */
    private ActivityController<MyActiveRidesActivity> open(String email) {
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail(email))).commit();
        ActivityController<MyActiveRidesActivity> controller = Robolectric.buildActivity(MyActiveRidesActivity.class).setup();
        waitFor(() -> server.served.contains("rides") && server.served.contains("userProfile"));
        settle();
        return controller;
    }

    private static ListView rides(Activity activity) {
        return activity.findViewById(R.id.lvRides);
    }

    /**
     * Reads the title of the first drawer item of type 1 from the static drawerItems, or null if
     * none has that type; the tests expect it to be the Active Rides entry with its count.
     */
    private static String drawerTitle() {
        for (AppUtils.DrawerMenuItem item : AppUtils.drawerItems) {
            if (item.type == 1) return item.title;
        }
        return null;
    }

    @Test
    public void listsTheNext90DaysAndOpensARideThenReloadsOnReturn() {
        ActivityController<MyActiveRidesActivity> controller = open("rider@example.com");
        MyActiveRidesActivity activity = controller.get();
        ListView list = rides(activity);
        // R2003 lies 120 days ahead and the past rides are of the other type.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("R2001", ((Ride) list.getAdapter().getItem(0)).getReservationNumber());
        assertEquals("R2002", ((Ride) list.getAdapter().getItem(1)).getReservationNumber());
        // The drawer title carries the number of listed rides in parentheses.
        assertEquals("Active Rides (2)", drawerTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());

        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("R2001", details.getStringExtra("RES_NO"));
        assertEquals("rider@example.com", details.getStringExtra("USER_EMAIL"));

        // Meanwhile R2002 is cancelled on the server: the list shows it gone on return.
        JsonArray seeded = server.userByEmail("rider@example.com").getAsJsonArray("rides");
        for (int i = 0; i < seeded.size(); i++) {
            if (seeded.get(i).getAsJsonObject().get("reservationNumber").getAsString().equals("R2002")) seeded.remove(i);
        }
        // Pausing, delivering the details result and resuming copies a return from the details
        // screen; even RESULT_CANCELED leads to a reload.
        controller.pause();
        shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null);
        controller.resume();
        settle();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Active Rides (1)", drawerTitle());
    }

    @Test
    public void noRidesShowsTheEmptyTextAndAlertUntilARideIsBooked() {
        JsonObject user = new JsonObject();
        user.addProperty("email", "new@example.com");
        server.addUser(user);
        MyActiveRidesActivity activity = open("new@example.com").get();
        assertEquals("No active rides found.", alertMessage());
        // The alert's title names the screen.
        assertEquals("Active Rides", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
        pressOk();

        // A ride booked later: the next load lists it and the empty text goes.
        JsonObject ride = server.userByEmail("rider@example.com").getAsJsonArray("rides").get(0).getAsJsonObject().deepCopy();
        user.add("rides", new JsonArray());
        user.getAsJsonArray("rides").add(ride);
        Intent details = new Intent(activity, RideDetailsActivity.class);
        // Starting details and delivering its result at once is enough to trigger the reload, with
        // no pause or resume.
        activity.startActivityForResult(details, 0);
        shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null);
        waitFor(() -> rides(activity).getAdapter().getCount() == 1);
        assertEquals(1, rides(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }
}
