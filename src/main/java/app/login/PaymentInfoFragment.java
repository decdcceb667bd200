/*
 * Builds a screen for adding a card payment method or editing an existing one, and sends the
 * result to the payment API. onCreateView inflates the layout, finds the views and attaches
 * listeners. onActivityCreated then reads card types, the session token and the launching Intent's
 * extras, fills the inputs and decides which card rows show, so it relies on the views already
 * being found. The card-type buttons, expiry picker and card-number watcher write into the shared
 * paymentMethod and cardNumber fields as the user edits. Save copies the remaining inputs into the
 * model, validates and calls add or update, and paymentCallback closes the activity on success or
 * shows an alert.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.helper.CardTypeHelper;
import app.model.AddCardRequest;
import app.model.ApiResponse;
import app.model.CardType;
import app.model.PaymentMethod;
import app.model.UpdateCardRequest;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.components.ExpiryDatePicker;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PaymentInfoFragment extends Fragment {

    private View rootView = null;
    private TextView currentMethodText = null;
    private EditText cardNumberInput = null;
    private EditText holderNameInput = null;
    private TextView expDateText = null;

    /**
     * Month the expiry picker opens on; built by createCalendar, so only year and zero-based month
     * are meaningful.
     */
    private GregorianCalendar expiryCalendar = null;
    private ApiClient paymentApi = null;
    private AppSettings cardTypeManager = null;
    /**
     * Read from shared preferences in onActivityCreated and sent with every add or update request;
     * empty string when nothing is stored.
     */
    private String sessionToken = null;
    private LinearLayout expDateLayout = null;
    private LinearLayout paymentMethodLayout = null;
    private LinearLayout cardNoLayout = null;
    private LinearLayout nameLayout = null;
    private ImageView tickImage;
    private ExpiryDatePicker datePickerDialog = null;
    /**
     * The single model every listener writes into; for a new method onActivityCreated replaces it,
     * so values set on the earlier instance are discarded.
     */
    private PaymentMethod paymentMethod = null;
    /**
     * True while the card number, name and expiry rows are shown; validateInputs only checks those
     * fields when it is true.
     */
    private boolean extraFieldsVisible = false;
    /**
     * Chooses the screen title and whether save calls update or add; comes from an intent extra
     * that defaults to true.
     */
    private boolean isNewPaymentMethod = true;
    /**
     * The three arrays are sized to the full card type list in onActivityCreated and filled only
     * for enabled types.
     */
    private String[] cardTypeNames = null;
    private int[] cardTypeIds = null;
    private boolean[] cardTypeFlags = null;
    /**
     * When this ends at 1, lastEnabledIndex points at the only enabled type and onActivityCreated
     * locks the screen to it.
     */
    private int enabledCardTypeCount = 0;
    private int lastEnabledIndex = 0;
    private ArrayList<CardType> cardTypeList = null;
    /**
     * Kept in step with the card number input by the text watcher and sent on save in place of the
     * masked text shown on screen.
     */
    private String cardNumber = "";

    private Button amexButton = null;
    private Button mcButton = null;
    private Button dineButton = null;
    private Button discButton = null;
    private Button visaButton = null;

    private Switch defaultSwitch = null;
    private EditText zipCodeInput = null;

    /**
     * Shared by all five card-type buttons; each button's tag must hold its numeric card type id,
     * which is parsed and passed to highlightCardType.
     */
    private View.OnClickListener cardTypeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int cardTypeID = Integer.parseInt(v.getTag().toString());
            highlightCardType(cardTypeID);
        }
    };

    /**
     * Gives the payment method row a click handler that does nothing, so tapping it has no effect.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Builds a fresh picker on every tap, seeded with expiryCalendar so it reopens on the last
     * accepted month; it is kept in datePickerDialog so datePickerListener can read the chosen
     * values.
     */
    private View.OnClickListener expDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            datePickerDialog = createDatePickerDialog(expiryCalendar);
            datePickerDialog.show();
        }
    };

    private DialogInterface.OnClickListener datePickerListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {
            // The picker's month is 1-based, hence the comparison with Calendar.MONTH + 1.
            // Example: if today is in March of year Y, month 3 of Y passes (3 >= 2 + 1), month 2
            // of Y shows the invalid-date alert, and any month of Y + 1 passes.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                int year = datePickerDialog.getYear();
                int month = datePickerDialog.getMonth();
                if ((year > Calendar.getInstance().get(Calendar.YEAR)) || (year == Calendar.getInstance().get(Calendar.YEAR) && month >= (Calendar.getInstance().get(Calendar.MONTH) + 1))) {
                    // Converts back to a zero-based month for Calendar, while the model keeps the
                    // 1-based month.
                    expiryCalendar = createCalendar(year, month - 1);
                    paymentMethod.setExpMonth(month);
                    paymentMethod.setExpYear(year);
                    setExpDateText(AppUtils.dateFormat.format(expiryCalendar.getTime()));
                } else {
                    AppUtils.showAlertDialog(PaymentInfoFragment.this.getActivity(), "Edit Payment Method", getString(R.string.invalid_date), null);
                }
            }
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
            }
        }
    };

    /**
     * Wires datePickerListener to the card_expired_dialog layout, so both dialog buttons are
     * handled there.
     */
    private ExpiryDatePicker createDatePickerDialog(GregorianCalendar expiryDate) {
        ExpiryDatePicker expiryDatePickerDialog = null;
        expiryDatePickerDialog = new ExpiryDatePicker(getActivity(), expiryDate);
        expiryDatePickerDialog.setup(R.layout.card_expired_dialog, datePickerListener);

        return expiryDatePickerDialog;
    }
    /**
     * Shared by add and update requests. On success the activity returns RESULT_OK with
     * "update_data" set to true, so the caller knows to reload its list.
     */
    private ApiClient.ApiCallback paymentCallback = new ApiClient.ApiCallback() {
        @Override
        public void onResponse(ApiResponse apiRes) {
            // The user may have left the screen before the reply; there is no activity to close.
            if (getActivity() == null) return;
            // 999 is the success code of the payment API
            if (apiRes.getCode() == ApiResponse.SUCCESS) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("update_data", true);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            } else if (apiRes.getMessage() != null && apiRes.getMessage().trim().length() != 0) {
                AppUtils.showAlertDialog(getActivity(), "Edit Payment Method", apiRes.getMessage(), null);
            } else {
                AppUtils.showAlertDialog(getActivity(), "Edit Payment Method", "An error occured", null);
            }
        }
    };

    /**
     * Returns true immediately when the card rows are hidden. Otherwise it checks the card number,
     * the holder name and the expiry in that order, shows an alert for the first failure and
     * returns false.
     */
    private boolean validateInputs() {
        boolean inputValid = true;

        if (extraFieldsVisible) {
            if (cardNumber == null || cardNumber.equals("")) {
                AppUtils.showAlertDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_credit_card_number), null);
                return false;
            } else {
                HashMap<Boolean, String> creditCardVal = new HashMap<Boolean, String>();
                // The helper returns a map whose false key, when present, carries the error
                // message to show.
                creditCardVal = AppUtils.validateCreditCard(getContext(), cardNumber, paymentMethod.getCardType());
                if (creditCardVal.containsKey(false)) {
                    AppUtils.showAlertDialog(getActivity(), "Edit Payment Method", creditCardVal.get(false), null);
                    return false;
                }
            }

            // The holder name must be non-null here; onOptionsItemSelected copies it from the
            // input before validation runs.
            if (paymentMethod.getHolderName().equals("")) {
                AppUtils.showAlertDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_first_and_last_name), null);
                return false;
            }
            // Month and year both 0 means no date was picked; a new method starts at 0/0, so the
            // user must use the picker.
            if ((paymentMethod.getExpMonth() == 0 && paymentMethod.getExpYear() == 0)) {
                AppUtils.showAlertDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_date), null);
                return false;
            }
        }
        return inputValid;
    }

    /**
     * Stores the id and its name in the model, then inverts the colours of the matching button: 1
     * Amex, 2 MC, 3 Visa, 4 Dine, 5 Disc. Any other id, such as the 0 set when card rows are
     * hidden, leaves every button's colours as they were.
     */
    private void highlightCardType(int cardTypeID) {
        paymentMethod.setCardType(cardTypeID);
        paymentMethod.setCardTypeName(AppUtils.getCardTypeName(cardTypeID));
        switch (cardTypeID) {
            case 1: {
                amexButton.setTextColor(getResources().getColor(R.color.white));
                amexButton.setBackgroundColor(getResources().getColor(R.color.black));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            }
            case 2: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.white));
                mcButton.setBackgroundColor(getResources().getColor(R.color.black));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            }
            case 3: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.white));
                visaButton.setBackgroundColor(getResources().getColor(R.color.black));
                break;
            }
            case 4: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.white));
                dineButton.setBackgroundColor(getResources().getColor(R.color.black));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            }
            case 5: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.white));
                discButton.setBackgroundColor(getResources().getColor(R.color.black));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            }
        }
    }

    /**
     * Validates, then packs the session token and model into an AddCardRequest and sends it; the
     * reply goes to paymentCallback.
     */
    public void addPaymentMethod() {
        if (validateInputs()) {
            AddCardRequest addCard = new AddCardRequest();
            addCard.setApiKey("YOUR_API_KEY");
            addCard.setSessionToken(sessionToken);
            addCard.setPaymentMethod(paymentMethod);
            paymentApi.addPaymentMethod(getActivity(), paymentCallback, addCard, "YOUR_API_KEY", sessionToken);
        }
    }

    /**
     * Hiding the rows also clears the card type to 0, so a non-card method is sent without one;
     * showing them again does not restore the earlier type.
     */
    public void setExtraFieldsVisible(boolean visible) {
        extraFieldsVisible = visible;
        if (visible) {
            cardNoLayout.setVisibility(View.VISIBLE);
            nameLayout.setVisibility(View.VISIBLE);
            expDateLayout.setVisibility(View.VISIBLE);
        } else {
            cardNoLayout.setVisibility(View.GONE);
            nameLayout.setVisibility(View.GONE);
            expDateLayout.setVisibility(View.GONE);
            paymentMethod.setCardType(0);
        }
    }

    /**
     * Same flow as addPaymentMethod but with an UpdateCardRequest; the model carries the existing
     * payment method id read from the extras.
     */
    public void updatePaymentMethod() {
        if (validateInputs()) {
            UpdateCardRequest updateCard = new UpdateCardRequest();
            updateCard.setApiKey("YOUR_API_KEY");
            updateCard.setSessionToken(sessionToken);
            updateCard.setPaymentMethod(paymentMethod);
            paymentApi.updatePaymentMethod(getActivity(), paymentCallback, updateCard, "YOUR_API_KEY", sessionToken);
        }
    }

    /**
     * clear() first resets every field, so day and time fall to their defaults and only year and
     * the zero-based month carry meaning. Example: createCalendar(Y, 0) gives January of Y.
     */
    public GregorianCalendar createCalendar(int year, int month) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(GregorianCalendar.YEAR, year);
        calendar.set(GregorianCalendar.MONTH, month);
        return calendar;
    }

    /**
     * Keeps only the last four characters behind " ***": "4111111111111111" becomes " ***1111". A
     * null input or one shorter than four throws inside the try and is returned unchanged.
     */
    public String maskCardNumber(String cardNumber) {
        try {
            if (cardNumber != "") {
                cardNumber = " ***" + cardNumber.substring(cardNumber.length() - 4);
            }
        } catch (Exception e) {
        }
        return cardNumber;
    }

    public void selectCardType(int cardTypeID) {
        highlightCardType(cardTypeID);
    }

    /**
     * Only updates the visible label; the model's expiry fields are set separately by the caller.
     */
    protected void setExpDateText(String expDate) {
        expDateText.setText(expDate);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Required for onCreateOptionsMenu to be called and the save item to appear.
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.payment_info));
        paymentApi = ApiClient.getInstance();

        cardTypeManager = AppSettings.getInstance(getActivity());
        // Counts the enabled types and remembers the position of the last one; the single-type
        // case near the end depends on both values.
        cardTypeList = cardTypeManager.getCardTypes();
        cardTypeNames = new String[cardTypeList.size()];
        cardTypeIds = new int[cardTypeList.size()];
        cardTypeFlags = new boolean[cardTypeList.size()];

        try {
            for (int i = 0; i < cardTypeList.size(); i++) {
                if (cardTypeList.get(i).isEnabled()) {
                    cardTypeNames[enabledCardTypeCount] = cardTypeList.get(i).getName();
                    cardTypeIds[i] = cardTypeList.get(i).getId();
                    cardTypeFlags[i] = cardTypeList.get(i).hasCardFields();
                    lastEnabledIndex = i;
                    enabledCardTypeCount++;
                }
            }
        } catch (Exception e) {
        }

        // Preference file name is "PREFS_FILE" plus the app name string; the token falls back to
        // an empty string.
        SharedPreferences myPrefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name),
                Context.MODE_PRIVATE);
        sessionToken = myPrefs.getString("SESSION_TOKEN", "");

        paymentMethod = new PaymentMethod();
        // The launching intent must carry extras, or getExtras() returns null and these reads
        // throw.
        paymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
        paymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
        paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));

        isNewPaymentMethod = getActivity().getIntent().getBooleanExtra("is_new_payment_method", true);

        // Title is decided from the same flag that later picks add or update.
        if (isNewPaymentMethod) {
            getActivity().setTitle(R.string.add_payment_method);
        } else {
            getActivity().setTitle(R.string.edit_payment_method);
        }

        // A new method gets a blank card model: card payment type, id 0, not default, Amex as the
        // initial type, empty texts and expiry 0/0, which makes validateInputs require a date.
        if (isNewPaymentMethod) {
            currentMethodText.setText(CardTypeHelper.getPaymentTypeName(getActivity(), CardTypeHelper.getCardPaymentType(getActivity())));
            setExtraFieldsVisible(true);
            paymentMethod = new PaymentMethod();
            paymentMethod.setPaymentMethodType(CardTypeHelper.getCardPaymentType(getActivity()));
            paymentMethod.setPaymentMethodId(0);
            paymentMethod.setDefault(false);
            paymentMethod.setCardType(AppUtils.getCardTypeId("AmericanExpress"));
            paymentMethod.setCardNumber("");
            paymentMethod.setHolderName("");
            paymentMethod.setExpYear(0);
            paymentMethod.setExpMonth(0);
            paymentMethod.setPostalCode("");

            if (paymentMethod.getPaymentMethodType() != CardTypeHelper.getCardPaymentType(getActivity())) {
                setExtraFieldsVisible(false);
            } else {
                setExtraFieldsVisible(true);
            }
        } else {
            // Edit mode fills the model from the card extras; the card rows are shown only when
            // the payment type equals the card payment type.
            paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"));
            paymentMethod.setCardType(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_TYPE"));
            paymentMethod.setCardNumber(getActivity().getIntent().getExtras().getString("CREDIT_CARD_NUMBER"));
            paymentMethod.setHolderName(getActivity().getIntent().getExtras().getString("CREDIT_CARD_HOLDER_NAME"));
            paymentMethod.setExpYear(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_YEAR"));
            paymentMethod.setExpMonth(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_MONTH"));
            paymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
            paymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));
            paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));
            paymentMethod.setPostalCode(getActivity().getIntent().getExtras().getString("CREDIT_CARD_POSTAL_CODE"));

            if (paymentMethod.getPaymentMethodType() != CardTypeHelper.getCardPaymentType(getActivity())) {
                setExtraFieldsVisible(false);
            } else {
                setExtraFieldsVisible(true);
            }
            currentMethodText.setText(CardTypeHelper.getPaymentTypeName(getActivity(), paymentMethod.getPaymentMethodType()));
        }

        // A stored expiry is shown and seeds the picker; otherwise the picker opens on the current
        // month and the label is not set.
        if (paymentMethod.getExpMonth() > 0 && paymentMethod.getExpYear() > 0) {
            expiryCalendar = createCalendar(paymentMethod.getExpYear(),
                    paymentMethod.getExpMonth() - 1);
            setExpDateText(AppUtils.dateFormat.format(expiryCalendar.getTime()));
        } else {
            Calendar cal = Calendar.getInstance();
            expiryCalendar = createCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        }

        // The masked text fires the text watcher and sets cardNumber to the masked value, so the
        // assignment below must follow it to restore the full number.
        cardNumberInput.setText(maskCardNumber(paymentMethod.getCardNumber()));
        zipCodeInput.setText(paymentMethod.getPostalCode());
        cardNumber = paymentMethod.getCardNumber();

        // Makes the stored card type's button appear selected and copies its name into the model.
        selectCardType(paymentMethod.getCardType());

        defaultSwitch.setChecked(paymentMethod.isDefault());

        if (paymentMethod.getHolderName() != "") {
            holderNameInput.setText(paymentMethod.getHolderName());
        }
        holderNameInput.requestFocus();

        // With a single enabled type there is nothing to choose
        if (enabledCardTypeCount == 1) {
            // Overrides whatever was decided above: the payment type, label and card-row
            // visibility come from the only enabled type, and the tick is hidden.
            paymentMethod.setPaymentMethodType(CardTypeHelper.getPaymentMethodId(getActivity(), cardTypeList.get(lastEnabledIndex).getName()));
            currentMethodText.setText(cardTypeList.get(lastEnabledIndex).getName());
            setExtraFieldsVisible(cardTypeList.get(lastEnabledIndex).hasCardFields());
            tickImage.setVisibility(View.INVISIBLE);
        }

        // Keep the inputs from taking touch focus until the screen has settled
        holderNameInput.setFocusableInTouchMode(false);
        cardNumberInput.setFocusableInTouchMode(false);
        // The Handler is created on the UI thread, so the runnable restores touch focus there
        // after 250 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holderNameInput.setFocusableInTouchMode(true);
                cardNumberInput.setFocusableInTouchMode(true);
            }
        }, 250);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Adds the save menu; its menu_save item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent, so the layout's root parameters are not applied from a
        // container.
        rootView = inflater.inflate(R.layout.edit_add_payment_method, null);
        AppUtils.initLayout(rootView, getActivity());
        AppUtils.applyTheme(rootView, getActivity());

        paymentMethodLayout = (LinearLayout) rootView.findViewById(R.id.llPaymentMethod);
        // Gives the row a click listener so taps on it do nothing.
        paymentMethodLayout.setOnClickListener(emptyClickListener);

        expDateLayout = (LinearLayout) rootView.findViewById(R.id.llExpDate);
        expDateLayout.setOnClickListener(expDateClickListener);

        cardNoLayout = (LinearLayout) rootView.findViewById(R.id.llCardNo);
        nameLayout = (LinearLayout) rootView.findViewById(R.id.llName);

        currentMethodText = (TextView) rootView.findViewById(R.id.tvCurrentPaymentMethod);

        cardNumberInput = (EditText) rootView.findViewById(R.id.etCardData);

        amexButton = (Button) rootView.findViewById(R.id.btnCardTypeAmex);
        mcButton = (Button) rootView.findViewById(R.id.btnCardTypeMC);
        dineButton = (Button) rootView.findViewById(R.id.btnCardTypeDine);
        discButton = (Button) rootView.findViewById(R.id.btnCardTypeDisc);
        visaButton = (Button) rootView.findViewById(R.id.btnCardTypeVisa);
        zipCodeInput = (EditText) rootView.findViewById(R.id.etZipCode);

        // All five buttons go through the same listener, which tells them apart by tag.
        amexButton.setOnClickListener(cardTypeClickListener);
        mcButton.setOnClickListener(cardTypeClickListener);
        dineButton.setOnClickListener(cardTypeClickListener);
        discButton.setOnClickListener(cardTypeClickListener);
        visaButton.setOnClickListener(cardTypeClickListener);

        // Returning false leaves the long press unconsumed, so the default long-press behaviour
        // still runs.
        cardNumberInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, including setText calls from code, so cardNumber always
                // matches the field's latest text.
                cardNumber = cardNumberInput.getText().toString();
            }
        });

        holderNameInput = (EditText) rootView.findViewById(R.id.etHolderName);

        expDateText = (TextView) rootView.findViewById(R.id.tvExpDateData);
        tickImage = (ImageView) rootView.findViewById(R.id.ivTick12);
        defaultSwitch = (Switch) rootView.findViewById(R.id.switchIsDefault);

        return rootView;
    }

    @Override
    public String toString() {
        // Returns a fixed name rather than the default class-and-hash string.
        return "PaymentInfoFragment";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {

            // Uses cardNumber rather than the input's text: if the user never edited the field, it
            // still holds the full stored number rather than the masked display.
            paymentMethod.setCardNumber(cardNumber);
            paymentMethod.setHolderName(holderNameInput.getText().toString());
            paymentMethod.setDefault(defaultSwitch.isChecked());
            paymentMethod.setPostalCode(zipCodeInput.getText().toString());
            // With card rows shown, a failed check stops here; otherwise the request is sent
            // straight away, and add or update runs its own validation.
            if (extraFieldsVisible) {
                if (validateInputs()) {
                    if (!isNewPaymentMethod) {
                        updatePaymentMethod();
                    } else {
                        addPaymentMethod();
                    }
                }
            } else {
                if (!isNewPaymentMethod) {
                    updatePaymentMethod();
                } else {
                    addPaymentMethod();
                }
            }
        }
        // Every item, including save, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
