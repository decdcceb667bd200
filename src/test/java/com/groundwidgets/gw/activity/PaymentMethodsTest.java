/*
 * Robolectric tests that drive the saved payment methods list, the card editor, the booking form's
 * payment picker and the booking form against the test server from AppTestBase. Before each test,
 * the setup signs in as the rider and loads the provider's card types into AppSettings. The
 * helpers build activities through Robolectric, call settle() so pending server answers and UI
 * work can finish, and then read views. For a new or edited card, a test opens the list, starts
 * the editor from it, saves, and uses returnResult to hand the editor's result back so the list
 * reloads. For the picker, a test walks its dialogs and then reads the result intent it finishes
 * with.
 */
package com.groundwidgets.gw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import app.model.CardType;
import app.model.ProviderSettings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.AppTestBase;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;
import com.groundwidgets.server.ProviderServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** My Payment Methods (list, add, edit, default, delete) and the booking form's payment picker. */
public class PaymentMethodsTest extends AppTestBase {

    /**
     * Read once when the class loads, so expiry choices stay relative to the current year instead
     * of a fixed one that would later fall in the past.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void signIn() {
        signInAs(server.userByEmail("rider@example.com"));
        // The "cardTypes" array is taken from provider.json and turned back into a JSON string so
        // it goes through the same useCardTypes path as the tests that pass inline JSON.
        useCardTypes(ProviderServer.loadData("provider.json").get("cardTypes").toString());
    }

    private void signInAs(JsonObject user) {
        // commit() writes synchronously, so the token is in preferences before any activity built
        // afterwards reads it.
        prefs().edit().putString("SESSION_TOKEN", server.issueToken(user)).commit();
        // Dropping the payment cache keeps methods fetched under an earlier sign-in from being
        // shown; pickerUsesTheCachedMethodsWhenTheServerIsGone depends on openList filling it
        // again.
        AppUtils.paymentCache = null;
    }

    /** The provider's payment types, as the provider profile brings them. */
    private void useCardTypes(String json) {
        ProviderSettings settings = new ProviderSettings();
        // A TypeToken is needed because Gson cannot see the generic element type of
        // ArrayList<CardType> at runtime.
        settings.cardTypes = new Gson().fromJson(json, new TypeToken<ArrayList<CardType>>() { }.getType());
        AppSettings.getInstance(context()).update(settings);
    }

    /**
     * An account with only an email and no payment methods; listWithoutMethodsShowsTheEmptyText
     * shows it lists none.
     */
    private JsonObject newUser() {
        JsonObject user = new JsonObject();
        user.addProperty("email", "new@example.com");
        server.addUser(user);
        return user;
    }

    private MyPaymentMethodsActivity openList() {
        ActivityController<MyPaymentMethodsActivity> controller = Robolectric.buildActivity(MyPaymentMethodsActivity.class).create();
        MyPaymentMethodsActivity activity = controller.get();
        // The options menu, as a phone's first frame makes it before the server's answer comes.
        activity.onCreateOptionsMenu(new RoboMenu(activity));
        controller.start().postCreate(null).resume().visible();
        settle();
        return activity;
    }

    private ListView list(Activity activity) {
        return activity.findViewById(R.id.lvPaymentMethods);
    }

    /** Row i's label, and "+" when it is marked as the default. */
    private String row(Activity activity, int i) {
        ListView list = list(activity);
        // Asking the adapter for a fresh row with a null convertView does not depend on the
        // ListView having laid out its children.
        View row = list.getAdapter().getView(i, null, list);
        // For example "Visa ************1111" with its default badge visible gives "Visa
        // ************1111+".
        return ((TextView) row.findViewById(R.id.tvPaymentMethod)).getText()
                + (row.findViewById(R.id.tvDefault).getVisibility() == View.VISIBLE ? "+" : "");
    }

    private EditPaymentMethodActivity openEditor(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one call.
        EditPaymentMethodActivity editor = Robolectric.buildActivity(EditPaymentMethodActivity.class, intent).setup().get();
        settle();
        return editor;
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the expiry picker, picks the month and year, presses OK. */
    private void pickExpiry(Activity activity, int month, int year) {
        // Clicking the expiry row opens the picker dialog, which getLatestDialog then returns.
        activity.findViewById(R.id.llExpDate).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.npYear)).setValue(year);
        ((NumberPicker) picker.findViewById(R.id.npMonth)).setValue(month);
        // The positive button takes the chosen values; settle() lets any alert it raises appear,
        // which is how a past date is reported with no save in
        // saveRejectsEachMissingOrInvalidField.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void save(Activity editor) {
        // clickMenuItem sends the save item to the editor's options-item handling, just as a tap
        // on the menu would.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        settle();
    }

    /** Hands the editor's result back to the list, as Android does when the editor closes. */
    private void returnResult(Activity list, Activity editor) {
        Intent started = nextStarted(list);
        // receiveResult matches the started intent to its request code and delivers the editor's
        // result code and data to the list's result handler.
        shadowOf(list).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
    }

    @Test
    public void listShowsTheMethodsWithTheDefaultMarked() {
        MyPaymentMethodsActivity activity = openList();

        // The rider's server data holds two methods, and the default Visa comes first.
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("Visa ************1111+", row(activity, 0));
        assertEquals("MasterCard ************4444", row(activity, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void listWithoutMethodsShowsTheEmptyText() {
        signInAs(newUser());
        MyPaymentMethodsActivity activity = openList();

        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void addStoresAValidCardAndTheListReloadsWithIt() {
        MyPaymentMethodsActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.menu_add_payment_method);
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(EditPaymentMethodActivity.class.getName(), intent.getComponent().getClassName());
        EditPaymentMethodActivity editor = openEditor(intent);
        assertEquals("Credit Card", text(editor, R.id.tvCurrentPaymentMethod));

        // A 15-digit American Express test number, accepted once the Amex type is chosen.
        type(editor, R.id.etCardData, "378282246310005");
        editor.findViewById(R.id.btnCardTypeAmex).performClick();
        Button amex = editor.findViewById(R.id.btnCardTypeAmex);
        // The chosen type's button is shown with a black ColorDrawable background.
        assertEquals(editor.getColor(R.color.black), ((ColorDrawable) amex.getBackground()).getColor());
        type(editor, R.id.etHolderName, "Alex Rider");
        pickExpiry(editor, 5, YEAR + 2);
        // The month is zero-padded and the year is taken mod 100, so month 5 shows as "05/"
        // followed by the last two digits of YEAR + 2.
        assertEquals(String.format("05/%02d", (YEAR + 2) % 100), text(editor, R.id.tvExpDateData));
        type(editor, R.id.etZipCode, "10002");
        ((Switch) editor.findViewById(R.id.switchIsDefault)).setChecked(true);
        save(editor);

        assertTrue(editor.isFinishing());
        returnResult(activity, editor);
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("Visa ************1111", row(activity, 0));
        // The new card takes the default mark from Visa and lands at index 2; its 15 digits give
        // 11 stars before the last four, while Visa's 16 digits give 12.
        assertEquals("AmericanExpress ***********0005+", row(activity, 2));
    }

    @Test
    public void saveRejectsEachMissingOrInvalidField() {
        // The editor is opened on its own, as for a new method, with no list behind it.
        EditPaymentMethodActivity editor = openEditor(new Intent().putExtra("is_new_payment_method", true));

        // Each save reports only the first check that fails, so every step fills in one more field
        // and expects the next message.
        save(editor);
        assertEquals("Please enter the card number.", alertMessage());
        // This number differs from the valid 4111111111111111 only in its last digit.
        type(editor, R.id.etCardData, "4111111111111112");
        save(editor);
        assertEquals("Please enter a valid card number.", alertMessage());
        type(editor, R.id.etCardData, "4111111111111111");
        save(editor);
        // The type selected when the editor opens does not match this Visa number until the Visa
        // button is pressed.
        assertEquals("The card number does not match the card type.", alertMessage());
        editor.findViewById(R.id.btnCardTypeVisa).performClick();
        save(editor);
        assertEquals("Please enter the first and last name on the card.", alertMessage());
        type(editor, R.id.etHolderName, "Alex Rider");
        save(editor);
        assertEquals("Please enter the expiry date.", alertMessage());
        // A past year is refused even with a later month.
        pickExpiry(editor, 12, YEAR - 1);
        assertEquals("The expiry date is in the past.", alertMessage());
        // December of the current year is not refused, so the next save goes on to the zip code
        // check.
        pickExpiry(editor, 12, YEAR);
        save(editor);
        assertEquals("The billing zip code is required.", alertMessage());
        // Every refusal leaves the editor open.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void tapOpensTheEditorFilledInAndSaveUpdatesTheMethod() {
        MyPaymentMethodsActivity activity = openList();
        // Position 1 with id 2 is the MasterCard row.
        list(activity).performItemClick(null, 1, 2);
        EditPaymentMethodActivity editor = openEditor(shadowOf(activity).peekNextStartedActivity());
        // The editor is filled with a masked form of the stored number, with a leading space, not
        // the full digits.
        assertEquals(" ***4444", text(editor, R.id.etCardData));
        assertEquals("Alex Rider", text(editor, R.id.etHolderName));
        assertEquals("03/30", text(editor, R.id.tvExpDateData));

        type(editor, R.id.etHolderName, "A. Rider");
        save(editor);
        returnResult(activity, editor);

        list(activity).performItemClick(null, 1, 2);
        // Opening the row again carries the saved name in CREDIT_CARD_HOLDER_NAME, which shows the
        // list was reloaded after the update.
        assertEquals("A. Rider", nextStarted(activity).getStringExtra("CREDIT_CARD_HOLDER_NAME"));
    }

    @Test
    public void editWithOneEnabledTypeKeepsTheMethodsId() {
        // Only one type, enabled. The checks below show that the edit changes only the method with
        // id 2 (row 1) and leaves row 0's holder name as it was.
        useCardTypes("[{\"id\": 1, \"name\": \"Credit Card\", \"enabled\": true, \"hasCardFields\": true}]");
        MyPaymentMethodsActivity activity = openList();
        list(activity).performItemClick(null, 1, 2);
        EditPaymentMethodActivity editor = openEditor(shadowOf(activity).peekNextStartedActivity());
        type(editor, R.id.etHolderName, "A. Rider");
        save(editor);
        returnResult(activity, editor);

        list(activity).performItemClick(null, 0, 1);
        assertEquals("Alex Rider", nextStarted(activity).getStringExtra("CREDIT_CARD_HOLDER_NAME"));
        list(activity).performItemClick(null, 1, 2);
        assertEquals("A. Rider", nextStarted(activity).getStringExtra("CREDIT_CARD_HOLDER_NAME"));
    }

    @Test
    public void longPressMakesTheMethodTheDefault() {
        MyPaymentMethodsActivity activity = openList();
        ListView list = list(activity);
        // The long-click listener is called directly, for position 1 with id 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 2);
        // The update's answer starts the list's reload.
        final MyPaymentMethodsActivity shown = activity;
        // The reload starts only after the update's answer, so the test polls until row 0 loses
        // its mark.
        waitFor(() -> !row(shown, 0).endsWith("+"));

        assertEquals("Visa ************1111", row(activity, 0));
        assertEquals("MasterCard ************4444+", row(activity, 1));
        // A freshly opened list fetches again, which shows the server stored the new default.
        activity = openList();
        assertEquals("MasterCard ************4444+", row(activity, 1));
    }

    @Test
    public void deleteAsksAndDeletesOnYesOnly() {
        MyPaymentMethodsActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.menu_delete_payment_method);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choices.getListView().getCount());
        // The delete dialog lists methods with a shorter mask than the list rows.
        assertEquals("MasterCard ***4444", choices.getListView().getAdapter().getItem(1).toString());

        shadowOf(choices).clickOnItem(1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this payment method?", alertMessage());
        // Pressing No leaves the choice dialog open and deletes nothing.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(choices.isShowing());
        assertEquals(2, list(activity).getAdapter().getCount());

        shadowOf(choices).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete is followed by a reload, so the test waits until one row is left.
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        assertFalse(choices.isShowing());
        assertEquals(1, list(activity).getAdapter().getCount());
        // The remaining Visa keeps its default mark.
        assertEquals("Visa ************1111+", row(activity, 0));
    }

    /** The list screen whose server answer comes before its options menu is made. */
    private RoboMenu menuMadeAfterTheAnswer() {
        MyPaymentMethodsActivity activity = Robolectric.buildActivity(MyPaymentMethodsActivity.class).create().get();
        settle();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuMadeAfterTheAnswerFollowsTheList() {
        signInAs(newUser());
        RoboMenu menu = menuMadeAfterTheAnswer();
        // With no methods, Delete is hidden and Add stays visible.
        assertFalse(menu.findItem(R.id.menu_delete_payment_method).isVisible());
        assertTrue(menu.findItem(R.id.menu_add_payment_method).isVisible());

        // A refused request (an expired session) too.
        prefs().edit().putString("SESSION_TOKEN", "expired").commit();
        menu = menuMadeAfterTheAnswer();
        assertFalse(menu.findItem(R.id.menu_delete_payment_method).isVisible());
    }

    // ---- The booking form's payment picker

    private Intent bookingIntent(int type) {
        // The same number goes into both the type and the id extra.
        return new Intent().putExtra("PAYMENT_METHOD_TYPE", type).putExtra("PAYMENT_METHOD_ID", type);
    }

    private PaymentInfoActivity openPicker(Intent intent) {
        PaymentInfoActivity activity = Robolectric.buildActivity(PaymentInfoActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void pickerTakesACardFromMyPaymentMethodsAndReturnsIt() {
        // Type 2 opens the picker on Cash, with the card fields hidden.
        PaymentInfoActivity activity = openPicker(bookingIntent(2));
        assertEquals("Cash", text(activity, R.id.tvCurrentPaymentMethod));
        assertEquals(View.GONE, activity.findViewById(R.id.llCreditCardLayout).getVisibility());

        activity.findViewById(R.id.llPaymentMethod).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking item 0 and pressing OK switches the picker to Credit Card and shows the card
        // fields.
        types.getListView().setItemChecked(0, true);
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Credit Card", text(activity, R.id.tvCurrentPaymentMethod));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCreditCardLayout).getVisibility());

        activity.findViewById(R.id.btnMyPaymentMethods).performClick();
        settle();
        // Item 1 of the saved-methods dialog is the rider's MasterCard.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(" ***4444", text(activity, R.id.etCardData));
        assertEquals("Alex Rider", text(activity, R.id.etHolderName));

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertTrue(activity.isFinishing());
        // The result carries the picked saved method's masked number, card type, expiry year and
        // postal code, along with payment type 1.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, result.getIntExtra("PAYMENT_METHOD_TYPE", 0));
        assertEquals("************4444", result.getStringExtra("CREDIT_CARD_NUMBER"));
        assertEquals(2, result.getIntExtra("CREDIT_CARD_TYPE", 0));
        assertEquals(2030, result.getIntExtra("CREDIT_CARD_EXP_YEAR", 0));
        assertEquals("10001", result.getStringExtra("CREDIT_CARD_POSTAL_CODE"));
    }

    @Test
    public void pickerUsesTheCachedMethodsWhenTheServerIsGone() {
        openList();
        // After openList has filled the cache, the server is stopped, so the picker can only list
        // methods from the cache.
        server.stop();
        PaymentInfoActivity activity = openPicker(bookingIntent(1));
        activity.findViewById(R.id.btnMyPaymentMethods).performClick();
        settle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(" ***1111", text(activity, R.id.etCardData));
    }

    @Test
    public void pickerWithoutMethodsOffersToAddOne() {
        signInAs(newUser());
        PaymentInfoActivity activity = openPicker(bookingIntent(1));
        activity.findViewById(R.id.btnMyPaymentMethods).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Intent intent = nextStarted(activity);
        assertEquals(EditPaymentMethodActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("is_new_payment_method", false));

        // The card added there is listed when My Payment Methods is tapped again.
        EditPaymentMethodActivity editor = openEditor(intent);
        // A Discover test number, paired with the Discover type button.
        type(editor, R.id.etCardData, "6011111111111117");
        editor.findViewById(R.id.btnCardTypeDisc).performClick();
        type(editor, R.id.etHolderName, "Sam New");
        pickExpiry(editor, 8, YEAR + 1);
        type(editor, R.id.etZipCode, "94105");
        save(editor);
        assertTrue(editor.isFinishing());
        // No result is handed back here, yet tapping My Payment Methods again lists the new card
        // at index 0.
        activity.findViewById(R.id.btnMyPaymentMethods).performClick();
        settle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(" ***1117", text(activity, R.id.etCardData));
    }

    @Test
    public void pickerShowsTheServersError() {
        // The server refuses an unknown token with its session-expired message.
        prefs().edit().putString("SESSION_TOKEN", "expired").commit();
        PaymentInfoActivity activity = openPicker(bookingIntent(1));
        activity.findViewById(R.id.btnMyPaymentMethods).performClick();
        settle();
        // The server's message shows, and the offer to add a method follows it.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Two dialogs are shown: the error is second to last and the add-one offer is last.
        AlertDialog error = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals("Your session has expired. Please sign in again.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(context().getString(R.string.add_one),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pickerReturnsCashAndRemembersTheType() {
        PaymentInfoActivity activity = openPicker(bookingIntent(2));
        shadowOf(activity).clickMenuItem(R.id.menu_done);

        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("PAYMENT_METHOD_TYPE", 0));
        // Done also stores the chosen type in the PREFS_FILE_BOOKRIDE_PAYMENT_INFO preferences.
        assertEquals(2, context().getSharedPreferences("PREFS_FILE_BOOKRIDE_PAYMENT_INFO", Context.MODE_PRIVATE).getInt("PAYMENT_METHOD_TYPE", 0));

        // A new booking form's payment row opens the picker on the remembered type.
        BookRideActivity form = Robolectric.buildActivity(BookRideActivity.class).setup().get();
        form.findViewById(R.id.tvBookPayment).performClick();
        assertEquals("Cash", text(openPicker(nextStarted(form)), R.id.tvCurrentPaymentMethod));
    }

    @Test
    public void pickerWithOneEnabledTypeTakesThatType() {
        // Credit Card is disabled and Cash is the only enabled type.
        useCardTypes("[{\"id\": 1, \"name\": \"Credit Card\", \"enabled\": false, \"hasCardFields\": true},"
                + " {\"id\": 2, \"name\": \"Cash\", \"enabled\": true, \"hasCardFields\": false}]");
        PaymentInfoActivity activity = openPicker(bookingIntent(1));

        // Although the intent asks for type 1, the picker shows the only enabled type, Cash, and
        // hides the card fields.
        assertEquals("Cash", text(activity, R.id.tvCurrentPaymentMethod));
        assertEquals(View.GONE, activity.findViewById(R.id.llCreditCardLayout).getVisibility());
    }
}
