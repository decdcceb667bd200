/*
 * Opens the find-a-car screen with a session token and vehicle types stored in preferences and
 * location permissions granted. When lat is non-zero, the device is also placed at that point.
 * Tests wait for the address and the vehicle search to fill the two message views, then check the
 * ETA row, the request panel and the Intent handed to the booking form. The controller is kept so
 * the @After method can pause, stop and destroy the screen and end its timers.
 * passwordChangeRequired is reset there too, because it is static and would carry into later
 * tests.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.GeoPoint;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FindACarActivityTest extends AppTestBase {

    private ActivityController<FindACarActivity> controller;
    private FindACarActivity activity;

    /** Pauses the screen, which stops its timers. */
    @After
    public void close() {
        // One test sets this static flag; clearing it keeps other tests from being sent to the
        // password change screen.
        AppUtils.passwordChangeRequired = false;
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Signs in, puts the device at the point and opens Find a car for the vehicle types. */
    private FindACarActivity open(double lat, double lng, String vehicleTypes) {
        String token = server.issueToken(server.userByEmail("rider@example.com"));
        prefs().edit().putString("SESSION_TOKEN", token)
                .putString("PROVIDER_SETTINGS", "{\"vehicles\":" + vehicleTypes + "}").commit();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A lat of 0 means no position: the device is not placed, so the screen cannot determine
        // where it is.
        if (lat != 0) {
            placeDevice(lat, lng);
        }
        controller = Robolectric.buildActivity(FindACarActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAddressAndNearbyVehiclesThenRequestBooks() {
        open(37.7955, -122.3937, "[{\"id\":\"1\",\"type\":\"Sedan\"},{\"id\":\"2\",\"type\":\"SUV\"}]");
        // Both texts fill in asynchronously, so the wait checks both before any assert.
        waitFor(() -> text(R.id.tvBottomMessage).startsWith("Found") && text(R.id.tvMessage).contains("Ferry"));
        assertEquals("1 Ferry Building, San Francisco, CA 94111", text(R.id.tvMessage));
        assertEquals("Found 3 vehicles near you.\nTap a vehicle or 'Request' to book a ride.", text(R.id.tvBottomMessage));
        LinearLayout eta = activity.findViewById(R.id.hsvLayout1);
        // One ETA button per vehicle found, three here, labelled with the vehicle type.
        assertEquals(3, eta.getChildCount());
        assertEquals("Sedan", ((TextView) eta.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlRequest).getVisibility());

        activity.findViewById(R.id.btnRequest).performClick();
        Intent booking = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookRideActivity.class.getName(), booking.getComponent().getClassName());
        // The address shown in tvMessage goes to the form as addressString, along with
        // pickupLocation and isRideOnDemand.
        assertEquals(text(R.id.tvMessage), booking.getStringExtra("addressString"));
        assertTrue(booking.getBooleanExtra("isRideOnDemand", false));
        assertTrue(booking.getSerializableExtra("pickupLocation") != null);

        // A vehicle's button books as Request does; the form's pickup row starts from the hand-over.
        eta.getChildAt(1).performClick();
        booking = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookRideActivity.class.getName(), booking.getComponent().getClassName());
        assertTrue(booking.getBooleanExtra("isRideOnDemand", false));
        // The handed-over Intent is used to build the booking form, checking that the form reads
        // its pickup from those extras.
        BookRideActivity form = Robolectric.buildActivity(BookRideActivity.class, booking).setup().get();
        TextView pickup = form.findViewById(R.id.tvBookPickup);
        // The form's pickup label rebuilds the address from its parts joined by ", ", so it
        // differs from the single-line text in tvMessage.
        assertEquals("Pickup: 1, Ferry Building, San Francisco, CA, 94111", pickup.getText().toString());
        pickup.performClick();
        Intent pickupScreen = shadowOf(form).getNextStartedActivity();
        // The pickup screen gets TYPE_ADDRESS_ON_MAP 0, the street and the coordinate; latitude is
        // compared within 0.001.
        assertEquals(0, pickupScreen.getIntExtra("TYPE_ADDRESS_ON_MAP", -1));
        assertEquals("Ferry Building", pickupScreen.getStringExtra("STREET_ON_MAP"));
        assertEquals(37.7955, ((GeoPoint) pickupScreen.getSerializableExtra("COORDINATE")).getLatitude(), 0.001);
    }

    @Test
    public void noVehiclesOfTheTypesNearby() {
        open(37.7955, -122.3937, "[{\"id\":\"3\",\"type\":\"Van\"}]");
        waitFor(() -> text(R.id.tvBottomMessage).startsWith("No vehicles"));
        assertEquals("No vehicles found near you currently.", text(R.id.tvBottomMessage));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.hsvLayout1)).getChildCount());
        // With no vehicles, the request panel is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rlRequest).getVisibility());
    }

    @Test
    public void unknownPositionIsReported() {
        open(0, 0, "[]");
        waitFor(() -> dialog() != null);
        assertEquals("Your current location could not be determined.", alertMessage());
        // No search is sent for an unknown position, and the message stays.
        settle();
        assertEquals("Your current location could not be determined.\nNo vehicles can be found.", text(R.id.tvBottomMessage));
        assertTrue(!server.served.contains("searchVehicles"));
    }

    @Test
    public void requiredPasswordChangeOpensChangePasswordFirst() {
        // The flag is set before the screen is built, so the check runs during setup and
        // ChangePasswordActivity is the first screen started.
        AppUtils.passwordChangeRequired = true;
        open(0, 0, "[]");
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
