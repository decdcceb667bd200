/*
 * Robolectric tests for the ride details screen of ride R1001: its total, preset and custom tip
 * buttons, the custom gratuity popup, and review submission, checked against what the test server
 * then stores. open() signs in, starts the activity and waits until the server has served the ride
 * details. Tip buttons and the total row are found by walking the visible view tree and matching
 * tags and text, because the screen builds them at runtime. ride() reads the server's live data,
 * so a test can change the ride before or after opening it.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import app.model.TipOption;

import com.google.gson.JsonObject;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RideDetailsActivityTest extends AppTestBase {

    /**
     * Set by open(), which every test calls first.
     */
    private RideDetailsActivity activity;

    private void open(String resNo) {
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(server.userByEmail("rider@example.com"))).commit();
        Intent intent = new Intent(context(), RideDetailsActivity.class).putExtra("RES_NO", resNo).putExtra("USER_EMAIL", "rider@example.com");
        activity = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup().get();
        // The details arrive asynchronously, so the test waits for the server to log the request
        // before settle() lets the screen draw them.
        waitFor(() -> server.served.contains("rideDetails"));
        settle();
    }

    /**
     * A depth-first walk in layout order that collects only views whose isShown() is true, so
     * get(0) is the first visible match.
     */
    private static <T extends View> List<T> shown(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private <T extends View> List<T> shown(Class<T> type) {
        return shown(activity.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    private TextView tipButton(String caption) {
        for (TextView view : shown(TextView.class)) {
            // Tip buttons carry a TipOption tag; the caption is matched by trimmed prefix because
            // the custom button's text grows to "Custom\n$12.50".
            if (view.getTag() instanceof TipOption && view.getText().toString().trim().startsWith(caption)) return view;
        }
        throw new AssertionError("no tip button " + caption);
    }

    private TextView totalValue() {
        for (TextView view : shown(TextView.class)) {
            // The value sits in the tvValue sibling under the same parent as the "Total" label.
            if (view.getText().toString().equals("Total")) return ((View) view.getParent()).findViewById(R.id.tvValue);
        }
        throw new AssertionError("no total row");
    }

    private boolean highlighted(TextView button) {
        // A tip counts as chosen when its background is a light_green ColorDrawable.
        return button.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) button.getBackground()).getColor() == activity.getColor(R.color.light_green);
    }

    private PopupWindow popup() {
        return shadowOf((Application) context()).getLatestPopupWindow();
    }

    private View inPopup(int id) {
        return popup().getContentView().findViewById(id);
    }

    /** Ride R1001 as the server holds it. */
    private JsonObject ride() {
        // Because this reads the server's live data, a test can change the fare before open() or
        // add a review before submit().
        for (com.google.gson.JsonElement ride : server.userByEmail("rider@example.com").getAsJsonArray("rides")) {
            if (ride.getAsJsonObject().get("reservationNumber").getAsString().equals("R1001")) {
                return ride.getAsJsonObject();
            }
        }
        throw new AssertionError("no ride R1001");
    }

    private JsonObject storedReview() {
        return ride().getAsJsonObject("review");
    }

    private void submit() {
        activity.findViewById(R.id.btnSubmit).performClick();
        // The submission answers asynchronously, so the test waits for the rideReview request.
        waitFor(() -> server.served.contains("rideReview"));
        settle();
    }

    @Test
    public void presetTipStarsAndCommentAreSubmitted() {
        open("R1001");
        assertEquals("Ride R1001", activity.getTitle().toString());
        assertEquals("Submit Review", ((TextView) activity.findViewById(R.id.btnSubmit)).getText().toString());
        assertEquals("$50.00", totalValue().getText().toString());
        // Style "FFEB3B,0.5": half alpha is 0x7F.
        assertEquals(0x7FFFEB3B, ((ColorDrawable) totalValue().getBackground()).getColor());

        tipButton("15%").performClick();
        settle();
        // 15% of $50.00 is $7.50, giving $57.50; the same 7.5 is stored as the gratuity.
        assertEquals("$57.50", totalValue().getText().toString());
        assertTrue(highlighted(tipButton("15%")));
        assertFalse(highlighted(tipButton("10%")));

        shown(RatingBar.class).get(0).setRating(4);
        shown(EditText.class).get(0).setText("Great driver");
        submit();

        assertEquals("Ride Review Successfully submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        JsonObject review = storedReview();
        assertEquals(4, review.get("rating").getAsInt());
        assertEquals("Great driver", review.get("comments").getAsString());
        assertEquals(7.5, review.get("gratuity").getAsDouble(), 0.001);
    }

    @Test
    public void customTipPopupStepsTypesSavesAndRefusesAnEmptyAmount() {
        open("R1001");
        tipButton("Custom").performClick();
        settle();
        assertTrue(popup().isShowing());
        assertEquals("Custom Gratuity", ((TextView) inPopup(R.id.tvTitle)).getText().toString());
        assertEquals("Total with gratuity", ((TextView) inPopup(R.id.tvGratuityTotalCaption)).getText().toString());
        EditText amount = (EditText) inPopup(R.id.etAmount);
        TextView total = (TextView) inPopup(R.id.tvTotal);
        assertEquals("0.00", amount.getText().toString());

        inPopup(R.id.btnPlus).performClick();
        inPopup(R.id.btnPlus).performClick();
        inPopup(R.id.btnMinus).performClick();
        // Two steps up and one down leave one cent, so each step is 0.01, and the popup total is
        // $50.00 + $0.01.
        assertEquals("0.01", amount.getText().toString());
        assertEquals("$50.01", total.getText().toString());

        amount.setText("99.99");
        inPopup(R.id.btnPlus).performClick();
        inPopup(R.id.btnPlus).performClick();
        // 99.99 plus two steps shows 100.00, not 100.01, so the amount goes no higher than 100.00.
        assertEquals("100.00", amount.getText().toString());

        amount.setText("");
        inPopup(R.id.btnSave).performClick();
        assertEquals("Please enter a value or click Cancel", alertMessage());
        pressOk();
        // After the empty-amount alert is dismissed, the popup stays open.
        assertTrue(popup().isShowing());

        amount.setText("12.5");
        // The popup total follows typing: $50.00 + $12.50 = $62.50.
        assertEquals("$62.50", total.getText().toString());
        inPopup(R.id.btnSave).performClick();
        settle();
        assertFalse(popup().isShowing());
        assertEquals("Custom\n$12.50", tipButton("Custom").getText().toString());
        assertEquals("$62.50", totalValue().getText().toString());

        submit();
        assertEquals(12.5, storedReview().get("gratuity").getAsDouble(), 0.001);
    }

    @Test
    public void dismissingThePopupByATapOutsideTakesTheMaskAway() {
        open("R1001");
        tipButton("Custom").performClick();
        settle();
        View mask = activity.findViewById(R.id.vPopupMask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // An ACTION_OUTSIDE touch on the popup's root closes it and hides the mask behind it.
        popup().getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(popup().isShowing());
        assertEquals(View.GONE, mask.getVisibility());
    }

    @Test
    public void aFareOfAThousandOrMoreIsTotalledAndStartsTheCustomTip() {
        // Raising the first charge to 1040 gives a $1050.00 total, so the remaining charges add
        // $10; the total is written without a thousands separator.
        ride().getAsJsonArray("charges").get(0).getAsJsonObject().addProperty("amount", 1040);
        open("R1001");
        assertEquals("$1050.00", totalValue().getText().toString());
        tipButton("Custom").performClick();
        settle();
        assertEquals("$1050.00", ((TextView) inPopup(R.id.tvTotal)).getText().toString());
    }

    @Test
    public void cancelInThePopupKeepsTheTipChosenBefore() {
        open("R1001");
        tipButton("15%").performClick();
        settle();
        tipButton("Custom").performClick();
        settle();
        inPopup(R.id.btnPlus).performClick();
        // Cancel drops the one-cent step and leaves the earlier 15% tip chosen.
        inPopup(R.id.btnCancel).performClick();
        settle();
        assertFalse(popup().isShowing());
        assertTrue(highlighted(tipButton("15%")));
        assertEquals("$57.50", totalValue().getText().toString());

        submit();
        assertEquals(7.5, storedReview().get("gratuity").getAsDouble(), 0.001);
    }

    @Test
    public void aRefusalShowsTheServersMessage() {
        open("R1001");
        JsonObject earlier = new JsonObject();
        earlier.addProperty("rating", 5);
        // A review already stored on the ride makes the server refuse, and its message is shown
        // while the screen stays open.
        ride().add("review", earlier);
        submit();
        assertEquals("This ride has already been reviewed.", alertMessage());
        assertFalse(activity.isFinishing());
    }
}
