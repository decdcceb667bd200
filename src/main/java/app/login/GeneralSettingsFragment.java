/*
 * Shows and edits the signed-in user's profile and login preferences: onCreate asks ApiClient for
 * the profile, and loadCallback fills the form and switches from the response and from the shared
 * preferences file. The chosen sign-in method is kept as an Integer tag on signInMethodText, which
 * the popup, saveSettings and saveCallback all read and write. Saving goes from the menu item to
 * saveSettings, which validates the fields, writes the login flags to preferences and AppUtils,
 * then sends the edited UserInfo; saveCallback stores the results and closes the activity. The
 * load is started in onCreate, and loadCallback writes to views, so it relies on onCreateView
 * having run first.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.model.BiometricRequest;
import app.model.GeoPoint;
import app.model.PastRidesRequest;
import app.model.ProfileResponse;
import app.model.UserInfo;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

/**
 * A Fragment whose options menu carries a save item; it owns its view fields and shares login
 * state through SharedPreferences and static fields on AppUtils.
 */
public class GeneralSettingsFragment extends Fragment{

	private ApiClient dataService = null;
	/**
	 * Overlay made visible while the sign-in method popup is open and hidden again by
	 * popupDismissListener.
	 */
	View popupMask;
	/**
	 * Read from preferences in onCreate (empty when none is stored) and sent with both the load
	 * and save requests.
	 */
	private String sessionToken = "";
	private View rootView = null;
	private EditText firstNameField = null;

	private LinearLayout signInMethodLayout = null;
	private LinearLayout signInMethodRow = null;
	private TextView signInMethodText = null;

	private EditText lastNameField = null;
	private EditText phoneField = null;
	private EditText altPhoneField = null;
	private TextView emailText = null;
	/**
	 * Set only by a successful profile load; saveSettings edits this same object and sends it
	 * back.
	 */
	private UserInfo userInfo = null;
	private Switch autoLoginSwitch = null;
	private Switch showRecentLocationsSwitch = null;
	/**
	 * The same preferences file that both callbacks open again by name.
	 */
	SharedPreferences prefs;
	/**
	 * Shared by every popup shown from showSignInMethodPopup, so closing any of them removes the
	 * mask.
	 */
	private OnDismissListener popupDismissListener =new  PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			popupMask.setVisibility(View.GONE);
		}
	};

	public String toString(){
		return "GeneralSettingsFragment";
	}

	/**
	 * Builds the load request and starts the profile load before any view exists; the result
	 * arrives through loadCallback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.info_general));
		dataService = ApiClient.getInstance();

		// The file name joins a fixed prefix with the app name string, and every preferences
		// access in this class uses the same name.
		prefs  = getActivity().getSharedPreferences(
				"PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);

		sessionToken = prefs.getString("SESSION_TOKEN","");

		PastRidesRequest loadData = new PastRidesRequest();
		loadData.setApiKey("YOUR_API_KEY");
		loadData.setSessionToken(sessionToken);

		// The last known position is attached when there is one; if building it throws, the error
		// is logged and the load still goes ahead without a location.
		try {
			if(AppUtils.lastLocation != null)
				loadData.location = new GeoPoint(AppUtils.lastLocation.latitude,
						AppUtils.lastLocation.longitude);
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		dataService.loadUserProfile(getActivity(), loadCallback, loadData, true);

	}

	/**
	 * Adds the save menu; its menu_save item is handled in onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Inflates the form, wires the sign-in method rows to the popup and keeps references to the
	 * fields that the callbacks and saveSettings use later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Pans the window instead of resizing it when the keyboard opens over the form.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		rootView = inflater.inflate(R.layout.general_settings, null);
		firstNameField = (EditText) rootView.findViewById(R.id.etFirstNameInfo);

		signInMethodLayout = (LinearLayout) rootView.findViewById(R.id.llSignInMethod);

		signInMethodRow = (LinearLayout) rootView.findViewById(R.id.llSignInMethod1);
		// The inner row opens the popup, anchored on the outer layout; the outer layout and the
		// text both forward their clicks here through performClick, so all three open the same
		// popup.
		signInMethodRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSignInMethodPopup(signInMethodLayout);
			}
		});

		signInMethodLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				signInMethodRow.performClick();
			}
		});

		signInMethodText = (TextView) rootView.findViewById(R.id.tvSignInMethod);
		// The stored method until the profile load sets it again; the popup reads this tag.
		signInMethodText.setTag(prefs.getInt("SIGN_IN_METHOD", 0));

		signInMethodText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				signInMethodRow.performClick();
			}
		});
		lastNameField = (EditText) rootView.findViewById(R.id.etLastNameInfo);
		phoneField = (EditText) rootView.findViewById(R.id.etPhoneInfo);
		emailText = (TextView) rootView.findViewById(R.id.tvEmailUserInfo);
		emailText.setEnabled(true);
		emailText.setTextColor(Color.parseColor("#646464"));

		// Hidden by default through the layout; showSignInMethodPopup shows it and the dismiss
		// listener hides it.
		popupMask = rootView.findViewById(R.id.vPopupMask);
		altPhoneField = (EditText) rootView.findViewById(R.id.etAltPhoneInfo);

		autoLoginSwitch = (Switch) rootView.findViewById(R.id.switchAutoLogin);
		showRecentLocationsSwitch = (Switch) rootView.findViewById(R.id.switchShowRecentLocations);

		RelativeLayout automaticLoginRow = (RelativeLayout) rootView.findViewById(R.id.rlAutomaticLogin);
		RelativeLayout showRecentLocationsRow = (RelativeLayout) rootView.findViewById(R.id.rlShowRecentLocations);

		AppUtils.applyStyle(rootView, getActivity());
		AppUtils.applyFont(rootView,getActivity());

		// Lets a long e-mail address scroll inside its TextView.
		emailText.setMovementMethod(new ScrollingMovementMethod());
		return rootView;
	}

	/**
	 * Only a success that is also a ProfileResponse fills the form; a success of any other type
	 * changes nothing, and a failure shows the server message if it has any non-blank text,
	 * otherwise a generic error.
	 */
	private ApiClient.ApiCallback loadCallback = new ApiClient.ApiCallback() {

		@Override
		public void onResponse(ApiResponse result) {
			if (result.getCode() == ApiResponse.SUCCESS) {
				if(result instanceof ProfileResponse) {
					ProfileResponse resp = (ProfileResponse) result;
					userInfo = resp.getUserInfo();
					firstNameField.setText(resp.getUserInfo().getFirstName());
					lastNameField.setText(resp.getUserInfo().getLastName());
					phoneField.setText(resp.getUserInfo().getPhone());
					altPhoneField.setText(resp.getUserInfo().getAltPhone());
					emailText.setText(resp.getUserInfo().getEmail());

					SharedPreferences prefs  = getActivity().getSharedPreferences(
							"PREFS_FILE" + getString(R.string.app_name),
							Context.MODE_PRIVATE);
					boolean canLoginWithoutPin = prefs.getBoolean("CAN_LOGIN_WIHOUT_PIN",false);
					boolean showRecentLocations = prefs.getBoolean("SHOW_RECENT_LOCATIONS", false);

					// Sign-in method and switches come from local preferences, not from the
					// response, so they show what this device last saved.
					int signInMethodId = prefs.getInt("SIGN_IN_METHOD", 0);
					// The tag is set again here, so it replaces the value set in onCreateView.
					signInMethodText.setText(AppUtils.signInMethods.getName(signInMethodId));
					signInMethodText.setTag(signInMethodId);

					if(canLoginWithoutPin) {
						autoLoginSwitch.setChecked(true);
					}else {
						autoLoginSwitch.setChecked(false);
					}

					if(showRecentLocations) {
						showRecentLocationsSwitch.setChecked(true);
					}else {
						showRecentLocationsSwitch.setChecked(false);
					}
				}
			} else {
				if (result.getMessage() != null
						&& result.getMessage().trim().length() != 0) {
					AppUtils.showAlertDialog(getActivity(),"Settings",
							result.getMessage(), null);
				} else {
					AppUtils.showAlertDialog(getActivity(),"Settings", "An error occured",
							null);
				}
			}
		}

	};

	/**
	 * Whether the save succeeded or failed, the dialog's button finishes the host activity.
	 */
	private ApiClient.ApiCallback saveCallback = new ApiClient.ApiCallback() {

		@Override
		public void onResponse(ApiResponse result) {
			if(result.getCode() == ApiResponse.SUCCESS) {
				AppSettings appSetting = AppSettings.getInstance(getActivity());
				SharedPreferences prefs  = getActivity().getSharedPreferences(
						"PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
				// On success both flags are read from the AppSettings policy and written to
				// preferences, while the sign-in method id is copied from the tag.
				AppUtils.canLoginWithoutPin = appSetting.getPolicy().canLoginWithoutPin();
				boolean showRecentLocations = appSetting.getPolicy().showRecentLocations();
				prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", AppUtils.canLoginWithoutPin).apply();
				prefs.edit().putBoolean("SHOW_RECENT_LOCATIONS", showRecentLocations).apply();
				int signInMethodId = (int) signInMethodText.getTag();
				prefs.edit().putInt("SIGN_IN_METHOD", signInMethodId).apply();
				AppUtils.showAlertDialog(getActivity(),"Settings", "Settings successfully saved.", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
			}else
				AppUtils.showAlertDialog(getActivity(),"Settings", "Settings did not save.", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
		}
	};

	/**
	 * Only the save item is handled here; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			saveSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads and trims every field, stops on the first empty required field, applies the chosen
	 * sign-in method locally, then sends the profile.
	 */
	private void saveSettings(){

		String firstName = firstNameField.getText().toString().trim();
		String lastName = lastNameField.getText().toString().trim();
		String phone = phoneField.getText().toString().trim();
		String email = emailText.getText().toString().trim();
		String altPhone = altPhoneField.getText().toString().trim();

		if(!validateInputs(firstName, lastName, phone, altPhone, email))
			return;

		// 0: e-mail and password, 1: automatic, 2/3: biometrics; other values leave the stored login settings unchanged
		int signInMethodId = (int) signInMethodText.getTag();
		// Example: with tag 2 the code stores both flags true, sets AppUtils.canLoginWithoutPin to
		// true and copies the session token to REFERENCE_NUMBER before the request is sent.
		switch (signInMethodId) {
			case 1:
				prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", true).apply();
				prefs.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", false).apply();
				AppUtils.canLoginWithoutPin = true;
				prefs.edit().putString("REFERENCE_NUMBER", sessionToken).apply();
				break;
			case 2:
			case 3:
				prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", true).apply();
				prefs.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", true).apply();
				AppUtils.canLoginWithoutPin = true;
				prefs.edit().putString("REFERENCE_NUMBER", sessionToken).apply();
				break;
			case 0:
				prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", false).apply();
				prefs.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", false).apply();
				AppUtils.canLoginWithoutPin = false;
				prefs.edit().remove("REFERENCE_NUMBER").apply();
				break;
			default:
				break;
		}

		// userInfo is the object loaded by loadCallback, so these setters change the profile kept
		// in this fragment before it is sent.
		userInfo.setFirstName(firstName);
		userInfo.setLastName(lastName);
		userInfo.setEmail(email);
		userInfo.setPhone(phone);
		userInfo.setAltPhone(altPhone);
		// Reads the static flag after the switch, so for an id outside 0 to 3 it sends whatever
		// value was set before.
		userInfo.setCanLoginWithoutPin(AppUtils.canLoginWithoutPin);
		userInfo.setShowRecentLocations(showRecentLocationsSwitch.isChecked());

		// The request carries the edited profile, this device's id and the recent-locations
		// choice, which is also set on userInfo.
		BiometricRequest saveData = new BiometricRequest();
		saveData.setApiKey("YOUR_API_KEY");
		saveData.setSessionToken(sessionToken);
		saveData.setUserInfo(userInfo);
		saveData.setDeviceId(AppUtils.getDeviceId(getActivity()));
		saveData.setShowRecentLocations(showRecentLocationsSwitch.isChecked());
		dataService.saveUserProfile(getActivity(), saveCallback, saveData, true);
	}

	/**
	 * Checks first name, last name, phone and e-mail in that order and alerts only on the first
	 * empty one; the alternate phone may be empty.
	 */
	private boolean validateInputs(String firstName, String lastName,
									String phone, String altPhone, String email){
		if(firstName.length() == 0){
			AppUtils.showAlertDialog(getActivity(),"Settings",
					getString(R.string.enter_first_name), null);
			return false;
		}

		if(lastName.length() == 0){
			AppUtils.showAlertDialog(getActivity(),"Settings",
					getString(R.string.enter_last_name), null);
			return false;
		}

		if(phone.length() == 0){
			AppUtils.showAlertDialog(getActivity(),"Settings",
					getString(R.string.enter_phone_number), null);
			return false;
		}

		if(email.length() == 0){
			AppUtils.showAlertDialog(getActivity(),"Settings",
					getString(R.string.enter_email), null);
			return false;
		}

		return true;
	}

	/**
	 * Builds a focusable popup with three options that act as one group, preselects the current
	 * tag, and writes the choice back to the tag when Done is pressed.
	 */
	public void showSignInMethodPopup(final View anchor){

		View popupView = getLayoutInflater().inflate(R.layout.signin_method_popup, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);

		TextView activationNumberText = (TextView) popupView.findViewById(R.id.tvConfirmationResNumber);
		final RadioButton emailAndPasswordRadio = (RadioButton) popupView.findViewById(R.id.rbEmailAndPassword);
		final RadioButton automaticRadio = (RadioButton) popupView.findViewById(R.id.rbAutomatic);
		Button doneButton = (Button) popupView.findViewById(R.id.btnPopupDone);
		LinearLayout biometricsIdLayout = (LinearLayout) popupView.findViewById(R.id.llBiometricsId);
		RadioButton biometricsIdRadio = (RadioButton) popupView.findViewById(R.id.rbBiometricsId);
		LinearLayout automaticLayout = (LinearLayout) popupView.findViewById(R.id.llAutomatic);
		final LinearLayout emailAddressAndPasswordLayout = (LinearLayout) popupView.findViewById(R.id.llEmailAddressAndPassword);

		// Each option row forwards its clicks to its radio button so the whole row can be tapped.
		automaticLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				automaticRadio.performClick();
			}
		});

		emailAddressAndPasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.performClick();
			}
		});

		biometricsIdLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				biometricsIdRadio.performClick();
			}
		});

		// Each radio handler checks its own button and clears the other two, so after any click
		// exactly one is checked.
		emailAndPasswordRadio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.setChecked(true);
				automaticRadio.setChecked(false);
				biometricsIdRadio.setChecked(false);
			}
		});

		automaticRadio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.setChecked(false);
				automaticRadio.setChecked(true);
				biometricsIdRadio.setChecked(false);
			}
		});

		biometricsIdRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailAndPasswordRadio.setChecked(false);
				automaticRadio.setChecked(false);
				biometricsIdRadio.setChecked(true);
			}
		});

		// Preselects from the current tag; ids 3 or higher match no case, so nothing starts
		// checked.
		int signInMethod = (int) signInMethodText.getTag();
		switch (signInMethod) {
			case 1:
				automaticRadio.performClick();
				break;
			case 2:
				biometricsIdRadio.performClick();
				break;
			case 0:
				emailAndPasswordRadio.performClick();
				break;
			default:
				break;
		}

		// The biometric option is made visible only when the device reports fingerprint or
		// biometric support.
		if(AppUtils.hasFingerprintSupport(getActivity()) ||
				AppUtils.isBiometricSupported(getActivity())) {
			biometricsIdLayout.setVisibility(View.VISIBLE);
		}

		// With no option checked the tag keeps its old value; example: a stored 3 with no choice
		// made stays 3, and the label is rebuilt from that id.
		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(automaticRadio.isChecked()) {
					signInMethodText.setTag(1);
				}else if(biometricsIdRadio.isChecked()) {
					signInMethodText.setTag(2);
				}else if(emailAndPasswordRadio.isChecked()) {
					signInMethodText.setTag(0);
				}
				int signInMethodId = (int) signInMethodText.getTag();
				signInMethodText.setText(AppUtils.signInMethods.getName(signInMethodId));
				popupWindow.dismiss();
			}
		});

		popupWindow.setFocusable(true);
		// The anchor's screen position is read, but placement below uses only Gravity.CENTER and
		// the window height.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// The y offset is half the height from the activity window's layout attributes, applied
		// relative to the centre.
		int height = getActivity().getWindow().getAttributes().height;
		popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, height / 2);

		popupWindow.setOnDismissListener(popupDismissListener);

		// Shown after the popup so the mask covers the form only while the popup is open.
		popupMask.setVisibility(View.VISIBLE);
	}
}
