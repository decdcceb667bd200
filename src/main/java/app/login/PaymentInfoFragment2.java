/*
 * Runs the payment details screen, where the user picks a payment method and, when it is the card
 * type, also enters card number, holder name, expiry and postal code. onCreateView inflates the
 * layout, wires the listeners and registers a result listener on the host activity.
 * onActivityCreated, which writes into those views, then builds the enabled-method arrays from
 * card types and fills the shared paymentMethod object from the host intent's extras. Dialogs and
 * listeners all write into that one object and into cardNumber. Done copies the field values into
 * it, validates card data, returns extras through setResult and finishes the activity.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.PaymentMethodAdapter;
import app.helper.CardTypeHelper;
import app.model.ApiResponse;
import app.model.CardType;
import app.model.PaymentMethod;
import app.model.PaymentMethodsResponse;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.EditPaymentMethodActivity;
import com.groundwidgets.gw.activity.PaymentInfoActivity;
import com.groundwidgets.gw.components.ExpiryDatePicker;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class PaymentInfoFragment2 extends Fragment {

    /**
     * Inflated layout returned from onCreateView; every view field below is looked up from it.
     */
    private View rootView = null;
    private TextView paymentMethodText = null;
    private EditText cardNumberField = null;
    private EditText holderNameField = null;
    private TextView expDateText = null;
    /**
     * Expiry as a calendar whose month is zero-based; it seeds the picker and is formatted into
     * expDateText.
     */
    private GregorianCalendar expDate = null;
    private ApiClient apiClient = null;
    private AppSettings appSettings = null;
    private String sessionToken = null;
    private LinearLayout creditCardLayout = null;
    private LinearLayout expDateLayout = null;
    private LinearLayout paymentMethodLayout = null;
    /**
     * Most recently created picker; expDateDialogListener reads year and month from it, so it must
     * be the dialog that fired.
     */
    private ExpiryDatePicker expDatePicker = null;
    /**
     * Working copy that every listener writes into and that onOptionsItemSelected finally returns;
     * created in onActivityCreated, so handlers that run before then would see null.
     */
    private PaymentMethod paymentMethod = null;
    /**
     * Mirrors whether the card layout is shown; validateForm returns false at once while it is
     * false.
     */
    private boolean creditCardVisible = false;
    /**
     * Sized to savedCards but filled only with enabled names, packed from index 0, so entries past
     * enabledMethodCount stay null.
     */
    private String[] paymentMethodNames = null;
    /**
     * Indexed by savedCards position, including disabled entries, unlike paymentMethodNames.
     */
    private int[] paymentMethodIds = null;
    private boolean[] paymentMethodDefaults = null;
    /**
     * Number of enabled card types; when it is exactly 1, the payment method picker is not opened.
     */
    private int enabledMethodCount = 0;
    private ImageView tickImage;
    private ArrayList<CardType> savedCards = null;
    /**
     * Filled in showPaymentMethodDialog in step with paymentMethodOptions, one label and one id
     * per option.
     */
    private List<String> dialogLabels = new ArrayList<>();
    private ArrayList<Integer> dialogIds = new ArrayList<>();
    /**
     * Options shown by the picker; a tapped dialog position is used directly as an index into this
     * list.
     */
    private List<PaymentMethod> paymentMethodOptions = null;
    private PaymentMethodAdapter paymentMethodAdapter = null;
    private Button amexButton = null;
    private Button mastercardButton = null;
    private Button dinersButton = null;
    private Button discoverButton = null;
    private Button visaButton = null;
    private Button myPaymentMethodsButton = null;
    /**
     * Unmasked card number; the field may show only a masked form, so this value, not the field
     * text, is what gets validated and returned.
     */
    private String cardNumber = "";
    /**
     * Captured in onCreateOptionsMenu and stays null until the menu exists; activityResultListener
     * uses it to trigger Done.
     */
    private MenuItem doneMenuItem = null;
    private EditText zipCodeField = null;

    private View.OnClickListener cardTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each card-type button carries its numeric type in its tag; a tag that is not an
            // integer string makes parseInt throw NumberFormatException.
            int cardType = Integer.parseInt(v.getTag().toString());
            selectCardType(cardType);
        }
    };

    private View.OnClickListener paymentMethodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With a single enabled method there is nothing to choose, so the tap is ignored.
            if (enabledMethodCount == 1) {
                return;
            }
            PaymentMethodDialog dialog = new PaymentMethodDialog(paymentMethodPickedListener);
            Bundle args = new Bundle();
            // Preselects the row whose id equals the current method type, falling back to row 0;
            // with ids {4, 7, 9} and type 7 the position is 1.
            int checkedPosition = 0;
            for (int i = 0; i < paymentMethodIds.length; i++) {
                if (paymentMethod.getPaymentMethodType() == paymentMethodIds[i]) {
                    checkedPosition = i;
                    break;
                }
            }
            args.putInt("position", checkedPosition);
            dialog.setArguments(args);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog_payment_method");
        }
    };

    private View.OnClickListener myPaymentMethodsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A fresh list and adapter on every tap, so entries from an earlier opening do not
                // pile up.
                paymentMethodOptions = new ArrayList<PaymentMethod>();
                paymentMethodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);
                // A null paymentCache sends the request to the server; otherwise the cached list
                // is used, and an empty cache shows a message instead of the picker.
                if (AppUtils.paymentCache == null) {
                    apiClient.getPaymentMethods(getActivity(), paymentMethodsCallback,
                            "API_KEY_PLACEHOLDER", sessionToken, true);
                } else {
                    if (AppUtils.paymentCache.getPaymentMethods().size() > 0) {
                        paymentMethodOptions.addAll(AppUtils.paymentCache.getPaymentMethods());
                        showPaymentMethodDialog();
                    } else {
                        AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), "No Payment Methods", null);
                    }
                }
            } catch (NullPointerException npe) {
                apiClient.getPaymentMethods(getActivity(), paymentMethodsCallback, "API_KEY_PLACEHOLDER", sessionToken, true);
            }
        }
    };
    private View.OnClickListener expDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new picker each tap, seeded with the current expDate, so it opens on the last
            // chosen month.
            expDatePicker = createExpiryDialog(expDate);
            expDatePicker.show();
        }
    };

    /**
     * Builds the expiry picker with its layout and routes its buttons to expDateDialogListener.
     */
    private ExpiryDatePicker createExpiryDialog(GregorianCalendar expiryDate) {
        ExpiryDatePicker dp = new ExpiryDatePicker(getActivity(), expiryDate);
        dp.setup(R.layout.card_expired_dialog, expDateDialogListener);
        return dp;
    }

    private DialogInterface.OnClickListener expDateDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int code) {
            // Treats the picker month as 1-based and Calendar.MONTH as 0-based, hence the +1; for
            // example, when the current month is March (MONTH 2), picker month 3 is accepted and 2
            // is rejected, while any later year is always accepted.
            if (code == DialogInterface.BUTTON_POSITIVE) {
                int year = expDatePicker.getYear();
                int month = expDatePicker.getMonth();
                if (year > Calendar.getInstance().get(Calendar.YEAR) || (year == Calendar.getInstance().get(Calendar.YEAR) && month >= (Calendar.getInstance().get(Calendar.MONTH) + 1))) {
                    // Converts back to Calendar's zero-based month for display, while the model
                    // keeps the 1-based month.
                    expDate = createCalendar(year, month - 1);
                    paymentMethod.setExpMonth(month);
                    paymentMethod.setExpYear(year);
                    setExpDateText(AppUtils.dateFormat.format(expDate.getTime()));
                } else {
                    // A past month leaves expDate and the model unchanged and only shows the
                    // invalid-date alert.
                    AppUtils.showAlertDialog(getActivity(), "Payment Info", getString(R.string.invalid_date), null);
                }
            }
            if (code == DialogInterface.BUTTON_NEGATIVE) {
                // Guards against a picker that was never created before dismissing.
                if (expDatePicker != null) {
                    expDatePicker.dismiss();
                }
            }
        }
    };

    protected void setExpDateText(String displayDateText) {
        expDateText.setText(displayDateText);
    }

    /**
     * Called by PaymentMethodDialog with the picked row; copies id, type and label into the model
     * and shows or hides the card fields.
     */
    private PaymentMethodDialog.SelectionListener paymentMethodPickedListener = new PaymentMethodDialog.SelectionListener() {
        @Override
        public void onMethodSelected(int id, int methodType,
                                     String displayText, boolean isCard) {
            paymentMethod.setPaymentMethodId(id);
            paymentMethod.setPaymentMethodType(methodType);
            paymentMethodText.setText(displayText);
            setCreditCardVisible(isCard);
        }
    };

    private ApiClient.ApiCallback paymentMethodsCallback = new ApiClient.ApiCallback() {

        @Override
        public void onResponse(ApiResponse response) {
            // Returns early when getActivity() is null, since every later step passes it on.
            if (getActivity() == null) return;
            if (response.getCode() == ApiResponse.SUCCESS) {
                // A successful response of another type adds one method from
                // AppUtils.createPaymentMethod to the existing options list, without resetting it,
                // and opens the picker.
                if (!(response instanceof PaymentMethodsResponse)) {
                    PaymentMethod paymentMethod = AppUtils.createPaymentMethod();
                    paymentMethodOptions.add(paymentMethod);
                    showPaymentMethodDialog();
                    return;
                }
                // Replaces both list and adapter, since showPaymentMethodDialog reads these
                // fields.
                paymentMethodOptions = new ArrayList<PaymentMethod>();
                paymentMethodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);
                PaymentMethodsResponse paymentMethodsResponse = (PaymentMethodsResponse) response;
                if (paymentMethodsResponse.getPaymentMethods().size() > 0) {
                    paymentMethodOptions.addAll(paymentMethodsResponse.getPaymentMethods());
                    showPaymentMethodDialog();
                    return;
                }
            } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                AppUtils.showAlertDialog(getActivity(), "Payment Info", response.getMessage(), null);
            }
            // Reached on a success with an empty list and on every failure; accepting opens the
            // add-method screen through addPaymentMethodListener.
            AppUtils.showActionDialog(getActivity(), "No Payment Methods", null, addPaymentMethodListener);
        }
    };

    private DialogInterface.OnClickListener addPaymentMethodListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Started through the host activity with request code 1, so the result arrives at the
            // activity rather than at this fragment's onActivityResult.
            Intent intent = new Intent(getActivity(), EditPaymentMethodActivity.class);
            intent.putExtra("is_new_payment_method", true);
            getActivity().startActivityForResult(intent, 1);
        }
    };

    /**
     * Registered on the host in onCreateView; only resultCode is checked, so any OK result reaches
     * the Done path.
     */
    private PaymentInfoActivity.ResultListener activityResultListener = new PaymentInfoActivity.ResultListener() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            // After a successful add, onOptionsItemSelected is run with the Done item, so the screen saves and closes
            // as if Done were tapped; nothing happens before the menu has been created.
            if (resultCode == Activity.RESULT_OK) {
                if (doneMenuItem != null) {
                    onOptionsItemSelected(doneMenuItem);
                }
            }
        }
    };

    /**
     * Checks run in order and the first failure shows its alert and returns false; a hidden card
     * layout or a missing model returns false with no alert.
     */
    private boolean validateForm() {
        if (creditCardVisible == false || paymentMethod == null)
            return false;
        if (paymentMethod.getCardNumber().equals("")) {
            AppUtils.showAlertDialog(getActivity(), "Payment Info", getString(R.string.enter_credit_card_number), null);
            return false;
        } else {
            HashMap<Boolean, String> cardResult = new HashMap<Boolean, String>();
            // Validates the cardNumber field, not the model's number; the returned map carries an
            // error message under the false key, and any false entry fails the form.
            cardResult = AppUtils.validateCreditCard(getContext(), cardNumber, paymentMethod.getCardType());
            if (cardResult.containsKey(false)) {
                AppUtils.showAlertDialog(getActivity(), "Edit Payment Method", cardResult.get(false), null);
                return false;
            }
        }
        if (paymentMethod.getHolderName().equals("")) {
            AppUtils.showAlertDialog(getActivity(), "Payment Info", getString(R.string.enter_first_and_last_name), null);
            return false;
        }
        // Fails only when both month and year are zero, so a half-set expiry passes this check.
        if (paymentMethod.getExpMonth() == 0 && paymentMethod.getExpYear() == 0) {
            AppUtils.showAlertDialog(getActivity(), "Payment Info", getString(R.string.enter_date), null);
            return false;
        }
        return true;
    }

    // Highlights the button of the chosen card type; unknown types leave the buttons unchanged.
    private void selectCardType(int cardType) {
        // The model gets the type and its name before restyling, so even an unknown type is
        // stored.
        paymentMethod.setCardType(cardType);
        paymentMethod.setCardTypeName(AppUtils.getCardTypeName(cardType));
        // Each case paints one button black with white text and the other four white with black
        // text: 1 amex, 2 mastercard, 3 visa, 4 diners, 5 discover.
        switch (cardType) {
            case 1:
                amexButton.setTextColor(getResources().getColor(R.color.white));
                amexButton.setBackgroundColor(getResources().getColor(R.color.black));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 2:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.white));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.black));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 3:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.white));
                visaButton.setBackgroundColor(getResources().getColor(R.color.black));
                break;
            case 4:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.white));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.black));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 5:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.white));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.black));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Public entry to selectCardType, also used when the fragment fills fields from stored data.
     */
    public void applyCardType(int cardType) {
        selectCardType(cardType);
    }

    /**
     * Rebuilds labels, ids and adapter rows from paymentMethodOptions, then shows a list dialog;
     * paymentMethodAdapter must be non-null before this runs. Card-type options are labelled with
     * the card type name, a newline and the card number, and the rest with their payment type
     * name.
     */
    protected void showPaymentMethodDialog() {
        paymentMethodAdapter.clear();
        dialogLabels.clear();
        dialogIds.clear();
        for (int i = 0; i < paymentMethodOptions.size(); i++) {
            dialogLabels.add(
                    (paymentMethodOptions.get(i).getPaymentMethodType() == CardTypeHelper.getCardPaymentType(getActivity())
                            ? AppUtils.getCardTypeName(paymentMethodOptions.get(i).getCardType())
                            + "\n" + paymentMethodOptions.get(i).getCardNumber() :
                            CardTypeHelper.getPaymentTypeName(getActivity(), paymentMethodOptions.get(i).getPaymentMethodType()))
            );
            dialogIds.add(paymentMethodOptions.get(i).getPaymentMethodId());
        }
        for (PaymentMethod pmo : paymentMethodOptions) {
            paymentMethodAdapter.addPaymentMethod(pmo);
        }
        String cancelBtnText = getString(R.string.dialog_cancel);
        // Bolds the whole cancel label; the span runs from 0 to the text length.
        Spannable btnSpan = SpannableString.valueOf("" + cancelBtnText);
        btnSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, cancelBtnText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_payment_method));
        builder.setNeutralButton(btnSpan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setAdapter(paymentMethodAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Copies every field of the tapped option into the working model, then
                        // refreshes the views from it.
                        paymentMethod.setPaymentMethodId(paymentMethodOptions.get(position).getPaymentMethodId());
                        paymentMethod.setPaymentMethodType(paymentMethodOptions.get(position).getPaymentMethodType());
                        paymentMethod.setCardType(paymentMethodOptions.get(position).getCardType());
                        paymentMethod.setCardNumber(paymentMethodOptions.get(position).getCardNumber());
                        paymentMethod.setHolderName(paymentMethodOptions.get(position).getHolderName());
                        paymentMethod.setExpMonth(paymentMethodOptions.get(position).getExpMonth());
                        paymentMethod.setExpYear(paymentMethodOptions.get(position).getExpYear());
                        paymentMethod.setDefault(paymentMethodOptions.get(position).isDefault());
                        paymentMethod.setPostalCode(paymentMethodOptions.get(position).getPostalCode());
                        if (paymentMethod.getPaymentMethodType() != CardTypeHelper.getCardPaymentType(getActivity())) {
                            setCreditCardVisible(false);
                        } else {
                            setCreditCardVisible(true);
                        }
                        paymentMethodText.setText(CardTypeHelper.getPaymentTypeName(getActivity(), paymentMethod.getPaymentMethodType()));
                        // The field shows a masked number while cardNumber keeps the full one for
                        // validation and return.
                        cardNumberField.setText(maskCardNumber(paymentMethod.getCardNumber()));
                        zipCodeField.setText(paymentMethod.getPostalCode());
                        cardNumber = paymentMethod.getCardNumber();
                        applyCardType(paymentMethod.getCardType());
                        // An empty stored name leaves whatever is already in the name field.
                        if (!paymentMethod.getHolderName().equals("")) {
                            holderNameField.setText(paymentMethod.getHolderName());
                        }
                        if (paymentMethod.getExpMonth() > 0 && paymentMethod.getExpYear() > 0) {
                            expDate = createCalendar(paymentMethod.getExpYear(), paymentMethod.getExpMonth() - 1);
                            setExpDateText(AppUtils.dateFormat.format(expDate.getTime()));
                        } else {
                            // Without a stored expiry, expDate falls back to the current month but
                            // the displayed text is left as it was.
                            Calendar c = Calendar.getInstance();
                            expDate = createCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show(), so this must follow it; the size is
        // in pixels, matching what getDimension returns.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
    }

    /**
     * GONE also removes the card layout from layout space, not just from view.
     */
    public void setCreditCardVisible(boolean visible) {
        creditCardVisible = visible;
        if (visible) {
            creditCardLayout.setVisibility(View.VISIBLE);
        } else {
            creditCardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * clear() zeroes every field first, so the result is midnight on the first day of the given
     * month; month is zero-based, so 0 means January.
     */
    public GregorianCalendar createCalendar(int year, int month) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        return calendar;
    }

    /**
     * Keeps only the last four characters behind a prefix, so "12345678" becomes " ***5678";
     * strings shorter than four are returned as they are, and a null input makes length() throw,
     * which is caught, so null comes back.
     */
    public String maskCardNumber(String base) {
        try {
            if (base != "" && base.length() >= 4) base = " ***" + base.substring(base.length() - 4);
        } catch (Exception e) {
        }
        return base;
    }

    /**
     * Runs after onCreateView, whose view fields it writes into; it also reads extras from the
     * host intent, so getExtras() must be non-null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.payment_info));
        apiClient = ApiClient.getInstance();
        appSettings = AppSettings.getInstance(getActivity());
        savedCards = new ArrayList<CardType>();
        // Card types come from app settings first and are replaced by the cache's list when the
        // cache has one.
        savedCards.addAll(appSettings.getCardTypes());
        try {
            if (AppUtils.paymentCache != null) {
                if (AppUtils.paymentCache.getCardTypes() != null) {
                    savedCards.clear();
                    savedCards.addAll(AppUtils.paymentCache.getCardTypes());
                }
            }
        } catch (NullPointerException npe) {
            // A failure while reading the cache restores the settings list.
            savedCards.clear();
            savedCards.addAll(appSettings.getCardTypes());
        }
        paymentMethodNames = new String[savedCards.size()];
        paymentMethodIds = new int[savedCards.size()];
        paymentMethodDefaults = new boolean[savedCards.size()];
        // For example, enabled flags {true, false, true} give names [n0, n2, null] and a count of
        // 2, while ids and defaults keep all three positions.
        for (int i = 0; i < savedCards.size(); i++) {
            if (savedCards.get(i).isEnabled()) {
                paymentMethodNames[enabledMethodCount] = savedCards.get(i).getName();
                enabledMethodCount++;
            }
            paymentMethodIds[i] = savedCards.get(i).getId();
            paymentMethodDefaults[i] = savedCards.get(i).isDefault();
        }
        // With a single enabled method, tickImage is hidden and that method's name is shown.
        if (enabledMethodCount == 1) {
            tickImage.setVisibility(View.GONE);
            paymentMethodText.setText(paymentMethodNames[0]);
        }
        paymentMethodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);
        paymentMethodOptions = new ArrayList<PaymentMethod>();
        // Read from a preferences file named after the app; an empty string when no token is
        // stored.
        sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");
        paymentMethod = new PaymentMethod();
        // With one enabled method, both id and type come from looking up its name; otherwise they
        // come from the intent extras.
        if (enabledMethodCount == 1) {
            try {
                paymentMethod.setPaymentMethodType(CardTypeHelper.getPaymentMethodId(getActivity(), paymentMethodNames[0]));
                paymentMethod.setPaymentMethodId(CardTypeHelper.getPaymentMethodId(getActivity(), paymentMethodNames[0]));
            } catch (IndexOutOfBoundsException e) {
            }
        } else {
            paymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
            paymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
        }
        // Shows the card fields only when the method type equals the card payment type.
        if (paymentMethod.getPaymentMethodType() != CardTypeHelper.getCardPaymentType(getActivity())) {
            setCreditCardVisible(false);
        } else {
            setCreditCardVisible(true);
        }
        paymentMethodText.setText(CardTypeHelper.getPaymentTypeName(getActivity(), paymentMethod.getPaymentMethodType()));
        paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"));
        paymentMethod.setCardType(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_TYPE"));
        paymentMethod.setCardNumber(getActivity().getIntent().getExtras().getString("CREDIT_CARD_NUMBER"));
        paymentMethod.setHolderName(getActivity().getIntent().getExtras().getString("CREDIT_CARD_HOLDER_NAME"));
        paymentMethod.setExpYear(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_YEAR"));
        paymentMethod.setExpMonth(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_MONTH"));
        paymentMethod.setPostalCode(getActivity().getIntent().getExtras().getString("CREDIT_CARD_POSTAL_CODE"));
        // Month and year both above zero are shown; otherwise expDate defaults to the current
        // month, with no text set.
        if (paymentMethod.getExpMonth() > 0 && paymentMethod.getExpYear() > 0) {
            expDate = createCalendar(paymentMethod.getExpYear(), paymentMethod.getExpMonth() - 1);
            setExpDateText(AppUtils.dateFormat.format(expDate.getTime()));
        } else {
            Calendar c = Calendar.getInstance();
            expDate = createCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
        }
        try {
            // Card fields are prefilled only for the card type with a non-empty holder name; a
            // null name throws here and is caught below.
            if (!paymentMethod.getHolderName().equals("")
                    && paymentMethod.getPaymentMethodType() == CardTypeHelper.getCardPaymentType(getActivity())) {
                cardNumberField.setText(maskCardNumber(paymentMethod.getCardNumber()));
                cardNumber = paymentMethod.getCardNumber();
                applyCardType(paymentMethod.getCardType());
                holderNameField.setText(paymentMethod.getHolderName());
                // Touch focus is turned off while the text is set, which keeps the card number
                // focus listener from clearing the prefilled value.
                holderNameField.setFocusableInTouchMode(false);
                cardNumberField.setFocusableInTouchMode(false);
                zipCodeField.setText(paymentMethod.getPostalCode());
                // Touch focus comes back shortly after the prefilled values are set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holderNameField.setFocusableInTouchMode(true);
                        cardNumberField.setFocusableInTouchMode(true);
                    }
                }, 250);
            }
        } catch (NullPointerException npe) {
            // Runs when a stored value such as the holder name is null, and puts placeholder text
            // in the name field.
            holderNameField.setText(" Name ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so layout params from a container are not applied.
        rootView = inflater.inflate(R.layout.payment_info, null);
        AppUtils.applyFont(rootView, getActivity());
        AppUtils.applyStyle(rootView, getActivity());
        ((PaymentInfoActivity) getActivity()).setResultListener(activityResultListener);
        paymentMethodLayout = (LinearLayout) rootView.findViewById(R.id.llPaymentMethod);
        paymentMethodLayout.setOnClickListener(paymentMethodClickListener);
        creditCardLayout = (LinearLayout) rootView.findViewById(R.id.llCreditCardLayout);
        expDateLayout = (LinearLayout) rootView.findViewById(R.id.llExpDate);
        expDateLayout.setOnClickListener(expDateClickListener);
        tickImage = (ImageView) rootView.findViewById(R.id.ivTick12_payment_info);
        paymentMethodText = (TextView) rootView.findViewById(R.id.tvCurrentPaymentMethod);
        holderNameField = (EditText) rootView.findViewById(R.id.etHolderName);
        expDateText = (TextView) rootView.findViewById(R.id.tvExpDateData);
        amexButton = (Button) rootView.findViewById(R.id.btnCardTypeAmex);
        mastercardButton = (Button) rootView.findViewById(R.id.btnCardTypeMC);
        dinersButton = (Button) rootView.findViewById(R.id.btnCardTypeDine);
        discoverButton = (Button) rootView.findViewById(R.id.btnCardTypeDisc);
        visaButton = (Button) rootView.findViewById(R.id.btnCardTypeVisa);
        amexButton.setOnClickListener(cardTypeClickListener);
        mastercardButton.setOnClickListener(cardTypeClickListener);
        dinersButton.setOnClickListener(cardTypeClickListener);
        discoverButton.setOnClickListener(cardTypeClickListener);
        visaButton.setOnClickListener(cardTypeClickListener);
        myPaymentMethodsButton = (Button) rootView.findViewById(R.id.btnMyPaymentMethods);
        myPaymentMethodsButton.setOnClickListener(myPaymentMethodsClickListener);
        zipCodeField = (EditText) rootView.findViewById(R.id.etZipCode);
        cardNumberField = ((EditText) rootView.findViewById(R.id.etCardData));
        // The card number field is cleared whenever it receives focus.
        cardNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus empties the field; the text watcher then sets cardNumber to "", so
                // a stored number is dropped once the user focuses the field.
                if (cardNumberField.hasFocus()) {
                    cardNumberField.setText("");
                }
            }
        });
        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps cardNumber in step with each edit, including the clear on focus and the
                // masked text set by code.
                cardNumber = cardNumberField.getText().toString();
            }
        });
        return rootView;
    }

    /**
     * Fixed name, independent of instance state.
     */
    @Override
    public String toString() {
        return "PaymentInfoFragment";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                // The method id is recomputed from the label on screen, so that label must be a
                // name CardTypeHelper can resolve.
                String cardTypeName = paymentMethodText.getText().toString();
                paymentMethod.setPaymentMethodId(CardTypeHelper.getPaymentMethodId(getActivity(), cardTypeName));
                paymentMethod.setCardNumber(cardNumber);
                paymentMethod.setHolderName(holderNameField.getText().toString());
                paymentMethod.setPostalCode(zipCodeField.getText().toString());
                Intent intent = null;
                // Compares the id, not the type, with the card payment type to decide whether card
                // data must be validated and returned.
                if (paymentMethod.getPaymentMethodId() == CardTypeHelper.getCardPaymentType(getActivity())) {
                    if (validateForm()) {
                        intent = new Intent();
                        intent.putExtra("CREDIT_CARD_EXP_MONTH", paymentMethod.getExpMonth());
                        intent.putExtra("CREDIT_CARD_EXP_YEAR", paymentMethod.getExpYear());
                        intent.putExtra("CREDIT_CARD_HOLDER_NAME", paymentMethod.getHolderName());
                        intent.putExtra("CREDIT_CARD_NUMBER", paymentMethod.getCardNumber());
                        intent.putExtra("CREDIT_CARD_TYPE", paymentMethod.getCardType());
                        intent.putExtra("PAYMENT_METHOD_ID", paymentMethod.getPaymentMethodId());
                        intent.putExtra("PAYMENT_METHOD_TYPE", paymentMethod.getPaymentMethodType());
                        intent.putExtra("CREDIT_CARD_POSTAL_CODE", paymentMethod.getPostalCode());
                    } else {
                        // A failed validation consumes the tap and keeps the screen open so the
                        // user can correct it.
                        return true;
                    }
                } else {
                    // Non-card methods return only id and type, and also store the type in
                    // preferences; commit() writes synchronously before the activity finishes.
                    intent = new Intent();
                    intent.putExtra("PAYMENT_METHOD_ID", paymentMethod.getPaymentMethodId());
                    intent.putExtra("PAYMENT_METHOD_TYPE", paymentMethod.getPaymentMethodType());
                    SharedPreferences preferences = getActivity().getSharedPreferences(
                            "PREFS_FILE_BOOKRIDE_PAYMENT_INFO",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("PAYMENT_METHOD_TYPE", paymentMethod.getPaymentMethodType());
                    editor.commit();
                }
                // The host receives RESULT_OK with the extras built above, then the activity
                // closes.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Callback carrying every saved field of a payment method, with the card type id and 1-based
     * expiry month.
     */
    public static interface PaymentInfoListener {

        void onPaymentInfoSaved(int paymentMethodId, int paymentMethodType,
                                int cardTypeId, boolean isDefault, String creditCardNumber,
                                String holderName, int expMonth, int expYear, String postalCode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_payment_info_menu, menu);
        // Kept so a successful add-method result can trigger Done programmatically.
        doneMenuItem = menu.findItem(R.id.menu_done);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
