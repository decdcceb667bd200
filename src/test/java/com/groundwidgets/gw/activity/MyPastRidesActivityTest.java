/*
 * Tests the Past Rides list against the fake server. Only the seeded rider's rides from the last
 * 90 days are listed, and tapping a row opens details with the reservation number and email. A
 * result back from details triggers a refresh. Two refreshes started close together must still
 * leave one copy of each row. A rider without rides sees the empty text but no alert, until a
 * refresh finds a ride.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPastRidesActivityTest extends AppTestBase {

    /**
     * Waits for both the rides and userProfile requests, then settles so the rows are in place.
     */
    private MyPastRidesActivity open(String email) {
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail(email))).commit();
        MyPastRidesActivity activity = Robolectric.buildActivity(MyPastRidesActivity.class).setup().get();
        waitFor(() -> server.served.contains("rides") && server.served.contains("userProfile"));
        settle();
        return activity;
    }

    /**
     * Counts over a toArray copy of served instead of iterating the list itself.
     */
    private int ridesServed() {
        int count = 0;
        for (String name : server.served.toArray(new String[0])) count += name.equals("rides") ? 1 : 0;
        return count;
    }

    @Test
    public void listsTheLast90DaysOpensARideAndRefreshReplacesTheRows() {
        MyPastRidesActivity activity = open("rider@example.com");
        ListView list = activity.findViewById(R.id.lvRides);
        // R1003 lies 150 days back; the active rides are of the other type.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("R1001", ((Ride) list.getAdapter().getItem(0)).getReservationNumber());
        assertEquals("R1002", ((Ride) list.getAdapter().getItem(1)).getReservationNumber());

        // Row 1 holds R1002, so its number is what details receives.
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("R1002", details.getStringExtra("RES_NO"));
        assertEquals("rider@example.com", details.getStringExtra("USER_EMAIL"));

        // Two refreshes close together (the second before the first answer): one copy of the rows.
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
        activity.startActivityForResult(details, 0);
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
        // Three rides requests: the first load plus two refreshes. The wait ensures both answers
        // have arrived before rows are counted, and two rows rather than four shows the second
        // answer replaced the first.
        waitFor(() -> ridesServed() == 3);
        settle();
        assertEquals(3, ridesServed());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void noRidesShowsTheEmptyTextUntilARefreshFindsOne() {
        JsonObject user = new JsonObject();
        user.addProperty("email", "new@example.com");
        server.addUser(user);
        MyPastRidesActivity activity = open("new@example.com");
        ListView list = activity.findViewById(R.id.lvRides);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
        // Unlike Active Rides, an empty past list raises no alert.
        assertNull(alertMessage());

        // A copy of the rider's fourth seeded ride, which the refresh below is expected to list.
        JsonObject ride = server.userByEmail("rider@example.com").getAsJsonArray("rides").get(3).getAsJsonObject().deepCopy();
        user.add("rides", new JsonArray());
        user.getAsJsonArray("rides").add(ride);
        Intent details = new Intent(activity, RideDetailsActivity.class);
        activity.startActivityForResult(details, 0);
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }
}
