/*
 * Lets a signed-in user change their password and sends the change through the shared ApiClient.
 * onCreateView inflates the form and binds its fields, and in every mode but 0 it wires a live
 * checklist that keeps passwordValid current. onActivityCreated then adapts the form to the mode
 * and loads the session token, so it relies on those fields being bound first. The Done menu item
 * runs one of two submit paths. Each path validates its inputs, builds a PasswordChangeRequest and
 * hands the outcome to resultCallback, which closes the activity on success.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.model.PasswordChangeRequest;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppUtils;

/**
 * Two flows, chosen by AppUtils.passwordRule. Mode 0 sends only the new password. Any other
 * mode also sends the current password and the mode, and shows live strength checks.
 */
public class ChangePasswordFragment extends Fragment {
	private View rootView = null;
	private EditText newPassword = null;
	private EditText reEnterPassword = null;
	private TextView newPasscodeLabel = null;
	private TextView reNewPasscodeLabel = null;
	private LinearLayout currentPasswordLayout = null;
	private EditText currentPassword = null;
	LinearLayout validationLayout = null;
	TextView specialCharIcon = null;
	TextView upperCaseIcon;
	TextView digitIcon;
	TextView lengthIcon;
	private ApiClient passwordService = null;
	/**
	 * Read from the app's private preferences in onActivityCreated. It is an empty string when no
	 * token is stored, and it is sent as is with each request.
	 */
	private String sessionToken = null;
	/**
	 * Written only by the new-password text watcher and read by validateCurrentPassword, so it
	 * reflects the text at the last keystroke; it stays false until the user types.
	 */
	boolean passwordValid = false;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.change_password);
		setHasOptionsMenu(true);
		passwordService = ApiClient.getInstance();
		
		// Runs after onCreateView has bound these views. A one-element filter array holding an
		// Integer.MAX_VALUE length filter replaces any filters set by the layout, so both fields
		// accept passwords of any length, and the input type switches them to masked text.
		if (AppUtils.passwordRule != 0) {
			currentPasswordLayout.setVisibility(View.VISIBLE);
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
			newPassword.setFilters(fArray);
			reEnterPassword.setFilters(fArray);
			newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			reEnterPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			newPassword.setHint(getString(R.string.required));
			reEnterPassword.setHint(getString(R.string.re_required));
			newPasscodeLabel.setText(getString(R.string.new_password));
			reNewPasscodeLabel.setText(getString(R.string.re_new_password));
		}
		
		// The preferences file name is a fixed prefix followed by the app name string; both submit
		// methods build the same name again.
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
		sessionToken = prefs.getString("SESSION_TOKEN", "");
		
		// The notice works as a one-shot flag: it is cleared right after the dialog is shown, so
		// coming back to this screen later does not repeat it.
		if (AppUtils.showPasswordResetNotice) {
			AppUtils.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.force_reset_password_message), null);
			AppUtils.showPasswordResetNotice = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.change_password, null);
		AppUtils.applyFont(rootView, getActivity());
		AppUtils.applyTheme(rootView, getActivity());
		newPassword = (EditText) rootView.findViewById(R.id.etNewPassword);
		
		// The live checklist and the passwordValid flag exist in every mode but 0, the modes that
		// submit through validateCurrentPassword.
		if(AppUtils.passwordRule != 0){
			// The checklist views used here are looked up further down. These handlers run only on
			// focus or typing, after onCreateView has bound them. The checklist is visible only
			// while the new-password field has focus.
			newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						validationLayout.setVisibility(View.VISIBLE);
					} else {
						validationLayout.setVisibility(View.GONE);
					}
				}
			});
			newPassword.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
				}

				@Override
				public void beforeTextChanged(CharSequence text, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence text, int start, int before,
						int count) {
					// Each keystroke re-runs all four checks. Only the length check can set
					// passwordValid to true, and each later failed check sets it to false, so it
					// ends true only when all four pass. For example, "Abcdef1!" passes, while
					// "abcdef1!" fails on the uppercase check.
					String newPassword = text.toString();
					// Changing the UI
					if (newPassword.length() > 6) {
						lengthIcon.setText(getString(R.string.validation_checkmark));
						lengthIcon.setTextColor(Color.WHITE);
						passwordValid = true;
					} else {
						lengthIcon.setText(getString(R.string.validation_x));
						lengthIcon.setTextColor(Color.RED);
						passwordValid = false;
					}

					if (newPassword.matches(".*\\d+.*")) {
						digitIcon.setText(getString(R.string.validation_checkmark));
						digitIcon.setTextColor(Color.WHITE);
					} else {
						digitIcon.setText(getString(R.string.validation_x));
						digitIcon.setTextColor(Color.RED);
						passwordValid = false;
					}

					// Text that differs from its lower-case form holds at least one character with
					// a lower-case mapping, so non-ASCII capitals also count.
					if (!newPassword.equals(newPassword.toLowerCase())) {
						upperCaseIcon.setText(getString(R.string.validation_checkmark));
						upperCaseIcon.setTextColor(Color.WHITE);
					} else {
						upperCaseIcon.setText(getString(R.string.validation_x));
						upperCaseIcon.setTextColor(Color.RED);
						passwordValid = false;
					}

					// Text made only of ASCII letters, digits and spaces counts as having no
					// special character, and empty text counts the same way; anything else, such
					// as "_" or "é", passes.
					if (newPassword.matches("[A-Za-z0-9 ]*")) {
						specialCharIcon.setText(getString(R.string.validation_x));
						specialCharIcon.setTextColor(Color.RED);
						passwordValid = false;
					} else {
						specialCharIcon.setText(getString(R.string.validation_checkmark));
						specialCharIcon.setTextColor(Color.WHITE);
					}
				}
			});
		}

		reEnterPassword = (EditText) rootView.findViewById(R.id.etReEnterPswd);
		this.currentPasswordLayout = (LinearLayout) rootView.findViewById(R.id.llCurrentPassword);
		this.currentPassword = (EditText) rootView.findViewById(R.id.etCurrentPassword);
		reNewPasscodeLabel = (TextView) rootView.findViewById(R.id.tvReNewPasscode);
		newPasscodeLabel = (TextView) rootView.findViewById(R.id.tvNewPasscode);
		validationLayout = (LinearLayout) rootView.findViewById(R.id.llPasswordValidationView);
		specialCharIcon = (TextView) rootView.findViewById(R.id.tvValidationSpecialCharacterIcon);
		upperCaseIcon = (TextView) rootView.findViewById(R.id.tvValidationUppercaseIcon);
		digitIcon = (TextView) rootView.findViewById(R.id.tvValidationDigitIcon);
		lengthIcon = (TextView) rootView.findViewById(R.id.tvValidationLengthIcon);
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reset_password_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Done item is handled here. The rule mode picks the submit path: 0 for the
		// new-password-only flow, and every other value for the flow that also sends the current
		// password.
		switch (item.getItemId()) {
			case R.id.menu_done:
				switch (AppUtils.passwordRule) {
				case 0:
					submitNewPassword();
					break;
				default:
					submitCurrentPassword();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order, and the first failure shows its own dialog and returns false. The order
	 * is: either field shorter than 4 characters, then a mismatch, then AppUtils.isStrongPassword.
	 * This path ignores passwordValid and the checklist.
	 */
	private boolean validateNewPassword(String newPass, String reEnterNewPass) {
		if ((newPass.length() >= 0) && (newPass.length() < 4)) {
			AppUtils.showAlertDialog(getActivity(), "Change Password",
                getString(R.string.enter_new_password), null);
			return false;
		}

		if ((reEnterNewPass.length() >= 0) && (reEnterNewPass.length() < 4)) {
			AppUtils.showAlertDialog(getActivity(), "Change Password",
                getString(R.string.enter_re_new_password), null);
			return false;
		}

		if (!newPass.equals(reEnterNewPass)) {
			AppUtils.showAlertDialog(getActivity(), "Change Password",
                getString(R.string.equals_password), null);
			return false;
		}

		if (!AppUtils.isStrongPassword(newPass)) {
			AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_stronger_password), null);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The two new entries must match, the current-password field must not be empty, and
	 * passwordValid must be true. The first failure picks the message, which is shown in a single
	 * dialog before returning false.
	 */
	private boolean validateCurrentPassword(String newPass, String reEnterNewPass) {
		String msg;
		if (!newPass.equals(reEnterNewPass)) {
			msg = getString(R.string.equals_password);
		} else if(currentPassword.length() == 0){
			msg = getString(R.string.enter_current_password);
		} else if(passwordValid){
			return true;
		} else {
			msg = getString(R.string.new_pass_does_not_meet_requirements);
		}
		
		AppUtils.showAlertDialog(getActivity(), "Change Password", msg, null);
		return false;
	}
	
	/**
	 * Used when the rule mode is 0. On valid input it sends only the app key, the session token
	 * and the new password; the result arrives in resultCallback.
	 */
	public void submitNewPassword() {
		String newPass = newPassword.getText().toString();
		String reEnterNewPass = reEnterPassword.getText().toString();

		if (!validateNewPassword(newPass, reEnterNewPass)) {
			return;
		}
		
		getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
		PasswordChangeRequest pcr = new PasswordChangeRequest();
		pcr.setAppKey("YOUR_APP_KEY");
		pcr.setSessionToken(sessionToken);
		pcr.setPassword(newPass);
		
		passwordService.changePassword(getActivity(), resultCallback, pcr);
	}
	
	/**
	 * Used for every nonzero rule mode. The request also carries the mode and the current
	 * password, and it is sent only after validateCurrentPassword accepts the input.
	 */
	public void submitCurrentPassword() {
		String newPass = newPassword.getText().toString();
		String reEnterNewPass = reEnterPassword.getText().toString();
		String currentPass = currentPassword.getText().toString();

		if (!validateCurrentPassword(newPass, reEnterNewPass)) {
			return;
		}
		
		getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
		PasswordChangeRequest pcr = new PasswordChangeRequest();
		pcr.setAppKey("YOUR_APP_KEY");
		pcr.setSessionToken(sessionToken);
		pcr.setPassword(newPass);
		pcr.setMode(AppUtils.passwordRule);
		pcr.setCurrentPassword(currentPass);
		
		passwordService.changePassword(getActivity(), resultCallback, pcr);
	}

	/**
	 * Shared by both submit paths. On success, the dialog's button finishes the hosting activity.
	 * On any other response code a failure dialog shows, and the form stays open for another try.
	 */
	private ApiClient.ApiCallback resultCallback = new ApiClient.ApiCallback() {
		@Override
		public void onResponse(ApiResponse response) {
			if (response.getCode() == ApiResponse.SUCCESS) {
				AppUtils.showAlertDialog(getActivity(), "Change Password",
						getString(R.string.password_change), new DialogInterface.OnClickListener() {
		        	   @Override
		        	   public void onClick(DialogInterface dialog, int whichButton) {
		        		   getActivity().finish();
		           }});
			} else {
				AppUtils.showAlertDialog(getActivity(), "Change Password", 
					getString(R.string.password_not_change), null);
			}
		}
	};

	@Override
	public String toString() {
		return "ChangePasswordFragment";
	}
}
