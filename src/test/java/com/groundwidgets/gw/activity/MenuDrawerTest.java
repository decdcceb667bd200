/*
 * Checks the side drawer of the ride list screens through a single scenario. The home button
 * toggles the drawer, and the six entries either close it or start their screens in a fixed order.
 * The logo opens the company screen. Which entry counts as the screen on view depends on the
 * activity hosting the drawer: Active Rides is entry 0, Past Rides is entry 1.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The drawer of the list screens, on Active Rides and Past Rides. */
public class MenuDrawerTest extends AppTestBase {

    @Test
    public void homeTogglesDrawerWhoseEntriesAndLogoOpenScreens() {
        // A stored session token lets the screen load as a signed-in rider.
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail("rider@example.com"))).commit();
        MyActiveRidesActivity activity = Robolectric.buildActivity(MyActiveRidesActivity.class).setup().get();
        settle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // The home item toggles: the first press opens the drawer, the second closes it.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        ListView entries = activity.findViewById(R.id.lst_menu_items);
        assertEquals(6, entries.getAdapter().getCount());
        // The screen on view (Active Rides) only closes the drawer.
        drawer.openDrawer(Gravity.START);
        shadowOf(entries).performItemClick(0);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Entry i + 1 opens screens[i], so clicking entry 1 expects MyPastRidesActivity and entry
        // 5 expects MyInfoActivity.
        Class<?>[] screens = {MyPastRidesActivity.class, BookRideActivity.class, MainMenuActivity.class,
                FindACarActivity.class, MyInfoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(entries).performItemClick(i + 1);
            // Each intent is consumed here, so every iteration checks only the screen its own
            // click started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        activity.findViewById(R.id.llMenuLogo).performClick();
        assertEquals(CompanyInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // On Past Rides (reached from Active Rides) the drawer treats Past Rides as the screen on view.
        MyPastRidesActivity pastRides = Robolectric.buildActivity(MyPastRidesActivity.class).setup().get();
        settle();
        entries = pastRides.findViewById(R.id.lst_menu_items);
        // Entry 1 is Past Rides itself, so nothing starts.
        shadowOf(entries).performItemClick(1);
        assertNull(shadowOf(pastRides).getNextStartedActivity());
        shadowOf(entries).performItemClick(0);
        assertEquals(MyActiveRidesActivity.class.getName(),
                shadowOf(pastRides).getNextStartedActivity().getComponent().getClassName());
    }
}
