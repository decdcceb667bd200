/*
 * Robolectric tests for the sectioned ride review screen, which builds one star row per question
 * from the reviewSource in provider.json and sends the ratings to the server on save. open()
 * stores a session token and a settings JSON holding only reviewSource, starts the activity for
 * ride R1001 and waits for it to settle. Sections are the ExpandableHeightListView children of
 * llMain, and each row is read by position, so a rating is addressed as section, then row.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.components.ExpandableHeightListView;
import com.groundwidgets.server.ProviderServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RideReviewActivityTest extends AppTestBase {

    private RideReviewActivity activity;

    private void open() {
        JsonObject settings = new JsonObject();
        settings.add("reviewSource", ProviderServer.loadData("provider.json").get("reviewSource"));
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail("rider@example.com")))
                .putString("PROVIDER_SETTINGS", settings.toString()).commit();
        Intent intent = new Intent(context(), RideReviewActivity.class).putExtra("RES_NO", "R1001");
        activity = Robolectric.buildActivity(RideReviewActivity.class, intent).setup().get();
        settle();
    }

    private List<ExpandableHeightListView> sections() {
        List<ExpandableHeightListView> found = new ArrayList<>();
        ViewGroup main = activity.findViewById(R.id.llMain);
        for (int i = 0; i < main.getChildCount(); i++) {
            // Only direct children of llMain are checked, so lists nested deeper are not counted
            // as sections.
            if (main.getChildAt(i) instanceof ExpandableHeightListView) found.add((ExpandableHeightListView) main.getChildAt(i));
        }
        return found;
    }

    private View row(int section, int position) {
        return sections().get(section).getChildAt(position);
    }

    private void rate(int section, int position, int stars) {
        ((RatingBar) row(section, position).findViewById(R.id.rbRatingBar)).setRating(stars);
    }

    private void save() {
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Saving answers asynchronously, so the test waits for the sectionedReview request.
        waitFor(() -> server.served.contains("sectionedReview"));
        settle();
    }

    @Test
    public void oneStarRowPerQuestionClearAndSaveSendTheSectionedRatings() {
        open();
        assertEquals("Ride Review", activity.getTitle().toString());
        // Two sections, the first with 2 questions and the second with 3.
        assertEquals(2, sections().size());
        assertEquals(2, sections().get(0).getChildCount());
        assertEquals(3, sections().get(1).getChildCount());
        assertEquals("Driver courtesy", ((TextView) row(0, 0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("On time", ((TextView) row(1, 2).findViewById(R.id.tvTitle)).getText().toString());

        rate(0, 0, 4);
        rate(0, 1, 2);
        row(0, 1).findViewById(R.id.btnClear).performClick();
        // Clear sets the row's rating back to 0.
        assertEquals(0f, ((RatingBar) row(0, 1).findViewById(R.id.rbRatingBar)).getRating(), 0f);
        rate(1, 0, 5);
        rate(1, 1, 3);
        save();

        assertEquals("Ride Review successfully submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        JsonArray stored = null;
        for (JsonElement ride : server.userByEmail("rider@example.com").getAsJsonArray("rides")) {
            if (ride.getAsJsonObject().get("reservationNumber").getAsString().equals("R1001")) {
                stored = ride.getAsJsonObject().getAsJsonArray("sectionedReview");
            }
        }
        // Cleared and unrated questions are sent as 0, in section and row order: D2 was cleared,
        // and V3 was never rated.
        assertEquals("[{\"sectionId\":\"DRIVER\",\"ratings\":[{\"itemId\":\"D1\",\"rating\":4},{\"itemId\":\"D2\",\"rating\":0}]},"
                + "{\"sectionId\":\"VEHICLE\",\"ratings\":[{\"itemId\":\"V1\",\"rating\":5},{\"itemId\":\"V2\",\"rating\":3},"
                + "{\"itemId\":\"V3\",\"rating\":0}]}]", stored.toString());
    }

    @Test
    public void aRefusalShowsTheServersMessage() {
        open();
        save();
        // With nothing rated, the server refuses and its message is shown while the screen stays
        // open.
        assertEquals("Please rate at least one question.", alertMessage());
        assertFalse(activity.isFinishing());
    }
}
