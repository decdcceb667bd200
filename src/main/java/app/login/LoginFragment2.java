package app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.config.ApiKeys;
import app.config.BrandUtils;
import app.model.AccountRequest;
import app.model.ApiResponse;
import app.model.AuthResponse;
import app.model.BiometricRequest;
import app.model.CancelRequest;
import app.model.GuestRegisterRequest;
import app.model.LoginRequest;
import app.model.PaymentMethod;
import app.model.PinLoginRequest;
import app.model.ProfileRequest;
import app.model.ProfileUpdateRequest;
import app.model.RegisterRequest;
import app.model.UserProfile;

import com.google.gson.Gson;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.BookRideActivity;
import com.groundwidgets.gw.activity.CompanyInfoActivity;
import com.groundwidgets.gw.activity.FindACarActivity;
import com.groundwidgets.gw.activity.ResetPasswordActivity;
import com.groundwidgets.gw.activity.TermsAndConditionsActivity;
import com.groundwidgets.gw.components.ClearableEditText;
import com.groundwidgets.gw.structs.AccountEntity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps view references plus the state that the callbacks share, so each response handler can read
 * fields set by an earlier step rather than receiving them as arguments.
 */
public class LoginFragment2 extends Fragment
{
    /**
     * Created by postLoginCallback once the preference save succeeds, and dismissed in onStop when
     * the host activity leaves the screen.
     */
    private ProgressDialog progressDialog;

	private RelativeLayout rootView = null;
	private ApiClient apiClient = null;
    /**
     * Read from AppUtils in onActivityCreated and sent with every login, PIN and registration
     * request built in this class.
     */
    private String deviceId = null;
    private EditText emailField = null;
    private EditText passwordField = null;
    private TextView forgotLink = null;
    /**
     * Filled by loadSelectedAccount through AppUtils.loadMenuLogo each time the fragment starts.
     */
    ImageView providerLogo;

    private Button aboutButton = null;
    private Button newUserAboutButton = null;
    private Button registerNewUserButton = null;
    private Button alreadyRegisteredButton = null;

    private Button signInButton = null;
    private LinearLayout emailLoginLayout = null;

    AppSettings appSettings = null;
    /**
     * Holds the account options dialog most recently built by showAccountOptionsDialog; the
     * cancel, PIN, email, register and guest listeners dismiss it only when it exists and is
     * showing.
     */
    private Dialog dialog = null;

    /**
     * Last successful AuthResponse from sign-in or registration. proceedAfterSignIn, finishSignIn,
     * postLoginCallback and the biometric Yes button all read its token or ids, so it must be
     * assigned before any of them runs.
     */
    AuthResponse signInResponse;

    private LinearLayout newUserLayout = null;
    private Button registerButton = null;
    private EditText firstNameField = null;
    private EditText lastNameField = null;
    private EditText registerEmailField = null;

    private EditText registerPasswordField = null;
    private EditText phoneField = null;
    private LinearLayout accountNumberLayout = null;
    private EditText accountNumberField = null;

    private ImageView accountHelpIcon = null;
    private CheckBox autoLoginCheckbox = null;

    private RelativeLayout termsLayout = null;
    private TextView termsText = null;

    /**
     * Stays empty until loginCallback receives a profile with a non-null terms URL; both terms
     * launches pass it as the "url" extra.
     */
    String termsUrl = "";
    /**
     * Copied from the profile by loginCallback; when true, onRegisterClick blocks registration
     * until AppUtils.termsAccepted is set.
     */
    boolean termsRequired = false;

    UserProfile userProfile;
    int profileCode;

	/**
	 * Built once in onActivityCreated with empty card data and attached to each RegisterRequest,
	 * both direct and from the verification dialog.
	 */
	private PaymentMethod deviceInfo = null;

	/**
	 * Checklist views for the registration password, used only when the profile sets password rule
	 * 1; the layout is shown while that field has focus.
	 */
	LinearLayout passwordValidationLayout = null;
	TextView specialCharIcon = null;
	TextView uppercaseIcon = null;
	TextView digitIcon = null;
	TextView lengthIcon = null;
	/**
	 * Recomputed by the registration password watcher on each text change; validateRegistration
	 * consults it instead of the password string when AppUtils.passwordRule is 1.
	 */
	boolean passwordValid = false;

	/**
	 * One listener shared by the forgot link, both about buttons, sign-in and the two buttons that
	 * switch forms; it dispatches on the clicked view's id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.tvForgot:

                    String email = "";

                    // A failure reading the email field leaves email empty, so the reset screen
                    // still opens, just without a prefilled address.
                    try
                    {
                        email = emailField.getText().toString();
                    }
                    catch (Exception e)
                    {
                    }

                    Intent intent =  new Intent(getActivity(), ResetPasswordActivity.class);
                    intent.putExtra("USER_EMAIL", email);
                    getActivity().startActivity(intent);

                    break;

                case R.id.btnAbout:

                    getActivity().startActivity(new Intent(getActivity(), CompanyInfoActivity.class));

                    break;

                case R.id.btnNewUserAbout:

                    getActivity().startActivity(new Intent(getActivity(), CompanyInfoActivity.class));

                    break;

                case R.id.btnSignIn:

                    // Values are trimmed before validation and sending; validateLogin only checks
                    // fields that are currently shown.
                    String em = LoginFragment2.this.emailField.getText().toString().trim();
                    String pwd = LoginFragment2.this.passwordField.getText().toString().trim();

                    boolean valid = validateLogin(em, pwd);

                    if (!valid)
                        return;

                    // Client type 4 and the password rule go with the credentials; the rule is the
                    // static value loginCallback copied from the profile, so it depends on that
                    // response having arrived first.
                    LoginRequest request = new LoginRequest();

                    request.setApiKey("YOUR_API_KEY");
                    request.setEmail(em);
                    request.setPassword(pwd);
                    request.setClientType(4);
                    request.setDeviceId(deviceId);
                    request.setVersion(AppUtils.getAppVersion(getActivity()));
                    request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
                    request.setPasswordRule(AppUtils.passwordRule);

                    // The entered password is written under "PIN" before the response arrives, so
                    // it is stored whether or not sign-in then succeeds.
                    getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE).edit().putString("PIN", pwd).apply();

                    // Every outcome of this request, including verification and account option
                    // prompts, is handled in signInCallback.
                    apiClient.signIn(getActivity(), signInCallback, request);

                    break;

                case R.id.btnRegisterNewUser:

                    // The two forms are toggled together so exactly one of them is visible after
                    // either button.
                    LoginFragment2.this.newUserLayout.setVisibility(View.VISIBLE);
                    LoginFragment2.this.emailLoginLayout.setVisibility(View.GONE);

                    firstNameField.requestFocus();

                    break;

                case R.id.btnAlreadyRegistered:

                    LoginFragment2.this.newUserLayout.setVisibility(View.GONE);
                    LoginFragment2.this.emailLoginLayout.setVisibility(View.VISIBLE);

                    emailField.requestFocus();

                    break;

                default:

                    break;
            }
        }
    };

	/**
	 * Passed to apiClient.init in onActivityCreated. Only a successful UserProfile response does
	 * anything: it fills the email, stores the identifier and company name in AppSettings, and
	 * adapts the registration form to the profile. Any other code or type is ignored silently.
	 */
	private ApiClient.ApiCallback loginCallback = new ApiClient.ApiCallback()
	{
		@Override
		public void onResponse(final ApiResponse response)
		{
			if(response.getCode() == ApiResponse.SUCCESS && response instanceof UserProfile)
			{
                // Kept in a field because validateRegistration and the help icon listener read the
                // profile later.
                userProfile = (UserProfile)response;

				// Each setter has its own try so a failure in one is logged without skipping the
				// steps after it.
				try
                {
                    emailField.setText(((UserProfile) response).getEmail());
                }
                catch (Exception e)
                {
                    AppUtils.logError(e);
                }

				try
                {
                    appSettings.setUserIdentifier(((UserProfile)response).getIdentifier());
                }
                catch (Exception e)
                {
                    AppUtils.logError(e);
                }

				try
                {
                    appSettings.getSettings().setProfileName(((UserProfile) response).getCompanyName());
                }
                catch (Exception e)
                {
                    AppUtils.logError(e);
                }

                profileCode = userProfile.getProfileCode();

                termsRequired = userProfile.isTermsRequired();

                // This only ever shows the terms row; nothing here hides it when terms are not
                // required.
                if(termsRequired)
                {
                    termsLayout.setVisibility(View.VISIBLE);
                }

                if(userProfile.getTermsUrl() != null)
                    termsUrl = userProfile.getTermsUrl();

                // Field type 0 hides the account number row, 1 shows it with an "(optional)" hint,
                // and any other non-zero value shows the bare title; validateRegistration treats
                // type 2 as required. Example: title "Account" with type 1 gives the hint "Account
                // (optional)".
                if(userProfile.getFieldType() != 0)
                {
                    accountNumberLayout.setVisibility(View.VISIBLE);

                    if(userProfile.getFieldType() == 1)
                        accountNumberField.setHint(userProfile.getTitle() + " (optional)");
                    else
                        accountNumberField.setHint(userProfile.getTitle());
                }
                else
                    accountNumberLayout.setVisibility(View.GONE);

                // Help text is used directly, so the profile must supply a non-null string; when
                // it is non-empty, the icon opens an alert with the profile title and that text.
                if(!userProfile.getHelpText().isEmpty())
                {
                    accountHelpIcon.setVisibility(View.VISIBLE);
                    accountHelpIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            AppUtils.showAlertDialog(getActivity(), userProfile.getTitle(), userProfile.getHelpText(), null);
                        }
                    });
                }

                // These statics outlive the fragment: passwordRule is later sent with sign-in and
                // registration requests and decides which password check validateRegistration
                // applies.
                AppUtils.profileRequired = userProfile.getProfileFlag() == 1;
                AppUtils.passwordRule = userProfile.getPasswordRule();

                // Rule 1 replaces any existing input filters with an unlimited length filter,
                // forces text password input on both password fields, and installs the live
                // checklist on the registration field. Any exception in this setup is swallowed,
                // leaving the fields as they were.
                if(AppUtils.passwordRule == 1)
                {
                    try
                    {
                        passwordField.setHint(getString(R.string.password));
                        // The same filter array is given to both fields, so both lose whatever
                        // length limit the layout set.
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
                        passwordField.setFilters(filterArray);
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                        registerPasswordField.setHint(getString(R.string.password));
                        registerPasswordField.setFilters(filterArray);
						registerPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

						registerPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
						{
							@Override
							public void onFocusChange(View v, boolean hasFocus)
							{
								// The checklist appears only while the registration password has
								// focus and disappears when focus moves away.
								passwordValidationLayout.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
							}
						});

						registerPasswordField.addTextChangedListener(new TextWatcher()
						{
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after)
							{

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count)
							{
								// The length check runs first and is the only one that can set
								// passwordValid to true; each later failing check clears it, so
								// the flag ends true only after all four pass. Example: "Abcdef1!"
								// (8 characters, digit, capital, symbol) passes all four, while
								// "abcdefg1" fails the uppercase and special checks.
								String pwd = s.toString();

								/* The password is valid only if every rule below passes */
								if(pwd.length() > 6)
								{
									// Length must exceed 6, so at least 7 characters are needed
									// for the check mark.
									lengthIcon.setText(getString(R.string.validation_checkmark));
									lengthIcon.setTextColor(Color.WHITE);
									passwordValid = true;
								}
								else
								{
									lengthIcon.setText(getString(R.string.validation_x));
									lengthIcon.setTextColor(Color.RED);
									passwordValid = false;
								}

								// Passes when at least one digit appears anywhere in the string.
								if(pwd.matches(".*\\d+.*"))
								{
									digitIcon.setText(getString(R.string.validation_checkmark));
									digitIcon.setTextColor(Color.WHITE);
								}
								else
								{
									digitIcon.setText(getString(R.string.validation_x));
									digitIcon.setTextColor(Color.RED);
									passwordValid = false;
								}

								// Counts as uppercase whenever lowercasing changes the string, so
								// any character with a lowercase form qualifies, not only A to Z.
								if(!pwd.equals(pwd.toLowerCase()))
								{
									uppercaseIcon.setText(getString(R.string.validation_checkmark));
									uppercaseIcon.setTextColor(Color.WHITE);
								}
								else
								{
									uppercaseIcon.setText(getString(R.string.validation_x));
									uppercaseIcon.setTextColor(Color.RED);
									passwordValid = false;
								}

								// Passes when any character falls outside ASCII letters, digits
								// and space; "abc def1" therefore has no special character.
								if(!pwd.matches("[A-Za-z0-9 ]*"))
								{
									specialCharIcon.setText(getString(R.string.validation_checkmark));
									specialCharIcon.setTextColor(Color.WHITE);
								}
								else
								{
									specialCharIcon.setText(getString(R.string.validation_x));
									specialCharIcon.setTextColor(Color.RED);
									passwordValid = false;
								}
							}

							@Override
							public void afterTextChanged(Editable s)
							{

							}
						});
                    }
                    catch (Exception e)
                    {

                    }
                }
			}
		}
	};

	/**
	 * Handles the result of every sign-in path: the sign-in button, both PIN and email option
	 * listeners, and the verification code dialog. Success stores the session and moves on to the
	 * biometric question or proceedAfterSignIn; each error code picks its own dialog. Branches
	 * that return early keep the password field, while the others fall through to clearing it at
	 * the end.
	 */
	private ApiClient.ApiCallback signInCallback = new ApiClient.ApiCallback()
	{
		@Override
		public void onResponse(final ApiResponse response)
		{
			if (response.getCode() == ApiResponse.SUCCESS)
			{
			    // A success that is not an AuthResponse, or arrives when AppUtils.isReady is
			    // false, is dropped without any message, and the return below also keeps the
			    // password.
			    if(response instanceof AuthResponse && AppUtils.isReady(getActivity()))
                {
                    signInResponse = (AuthResponse)response;

                    // The token saved as SESSION_TOKEN is what fetchAccountDetails and
                    // showPermissionsError read back later.
                    SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE);
                    preferences.edit().putString("SESSION_TOKEN", signInResponse.getSessionToken()).apply();

                    AppUtils.canLoginWithoutPin = autoLoginCheckbox.isChecked();
                    SharedPreferences.Editor editor;

                    // A checked box upgrades a stored method of 0 or 1 to 1 and keeps any higher
                    // stored value; an unchecked box resets it to 0. Example: stored 2 with the
                    // box checked stays 2, stored 0 with the box checked becomes 1.
                    if(autoLoginCheckbox.isChecked() && preferences.getInt("SIGN_IN_METHOD", 0) < 2)
                    {
                        editor = preferences.edit().putInt("SIGN_IN_METHOD", 1);
                    }
                    else if(autoLoginCheckbox.isChecked())
                    {
                        // A biometric method (2 or 3) stays as it is.
                        editor = preferences.edit();
                    }
                    else
                    {
                        autoLoginCheckbox.setChecked(false);
                        editor = preferences.edit().putInt("SIGN_IN_METHOD", 0);
                    }

                    editor.apply();

                    // CAN_LOGIN_WIHOUT_PIN mirrors the checkbox, and REFERENCE_NUMBER holds the
                    // session token only while that flag is true; otherwise the key is removed.
                    preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", AppUtils.canLoginWithoutPin).apply();
                    editor =  AppUtils.canLoginWithoutPin ? preferences.edit().putString("REFERENCE_NUMBER", signInResponse.getSessionToken()) : preferences.edit().remove("REFERENCE_NUMBER");
					editor.apply();

					/* If user just logged out and logged back in, do not ask the question again */
                    boolean userAsked = !preferences.contains("USER_ASKED_BIOMETRY_QUESTION") ? false : preferences.getBoolean("USER_ASKED_BIOMETRY_QUESTION", false);

                    // askBiometricSignIn sets USER_ASKED_BIOMETRY_QUESTION as soon as its dialog
                    // appears, so this branch skips the question on every later successful
                    // sign-in.
                    if(userAsked)
					{
						proceedAfterSignIn();
					}
					else
					{
						/* Ask user if he wants to activate Biometric Sign In from now on */
						askBiometricSignIn(preferences);
					}
                }

                // Returning here skips the password clearing at the end of the method.
                return;
			}
			else if (response.getCode() == -1100)
			{
				// Code -1100 offers the account options dialog wired to the PIN and email
				// re-sign-in listeners; the password is kept because those listeners read it back
				// from the field.
				showAccountOptionsDialog(getActivity(),
						getResources().getString(R.string.no_profile_with_company), cancelListener, pinSignInListener, emailSignInListener);

				return;
			}
			else if (response.getCode() == -1200 || response.getCode() == -1210)
			{
				// Codes -1200 and -1210 open the verification code prompt with the server message;
				// its OK button resends the current email and password with the code, so the field
				// must not be cleared.
				showPinDialog(1, response.getMessage());

				return;
			}
			else if (response.getCode() == -1)
			{
				AppUtils.showAlertDialog(getActivity(), "Login", "This Email Address is already registered.", null);
			}
			else
			if (response.getCode() == -500)
			{
				AppUtils.showAlertDialog(getActivity(), "Login", "Server internal error.", null);
			}
			else
			if (response.getCode() == -600)
			{
				AppUtils.showAlertDialog(getActivity(), "Login", "Email Address and/or Passcode are invalid. If you are not registered yet, please go to 'New User'.", null);
			}
			else
			if (response.getCode() == -602)
			{
				AppUtils.showAlertDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
			}
			else
			if (response.getCode() == -603)
			{
				AppUtils.showAlertDialog(getActivity(), "Login", "One or more required fields are blank.", null);
			}
			else
			if (response.getCode() == -604)
			{
				AppUtils.showAlertDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
			}
			else
			if (response.getCode() == -607 || response.getCode() == -608)
			{
				// Codes -607 and -608 show the server's own message, and pressing OK recreates the
				// host activity.
				AppUtils.showAlertDialog(getActivity(), "Login", response.getMessage(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						getActivity().recreate();
					}
				});

				return;
			}
			else
			if(response.getCode() == -700)
            {
                AppUtils.showAlertDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
            }
			else
				if(response.getCode() == -801)
				{
					// Code -801 offers an update; OK is handled by marketClickListener.
					AppUtils.showUpdateDialog(getActivity(), "Client version " + AppUtils.getAppVersion(getActivity())  + " is not supported.\nPress OK to update.", marketClickListener, null);
				}
				else if(response.getCode() == -1102)
				{
					try
					{
						// Code -1102 picks a dialog by phone type: a device reporting no telephony
						// gets Forgot Password and Cancel with the support contact in the message,
						// others get a three-button dialog whose second button sends a support
						// email. The return then keeps the password; if anything throws, a generic
						// alert shows and the password is cleared below.
						TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

						if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
						{
							AppUtils.showChoiceDialog(getActivity(), "Sign In",
									"Sorry, sign in could not be done.\nPlease choose an option below.\nYou can also contact us at " + appSettings.getSupportContact(),
									"Forgot Password", "Cancel",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Clicking the forgot link runs the tvForgot case of
											// buttonClickListener, which passes the current email
											// to the reset screen.
											forgotLink.performClick();
										}
									},
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									});
						}
						else
						{

							showSignInChoiceDialog(getActivity(), "Sign In",
									"Sorry, sign in could not be done.\nPlease choose an option below.",
									"Forgot Password", "Contact us at " + appSettings.getSupportContact(),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											forgotLink.performClick();
										}
									},
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											AppUtils.sendSupportEmail(getActivity(), appSettings.getSupportEmail(), appSettings.getSupportContact());
										}
									});
						}

						return;
					}
					catch(Exception e)
					{
						AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login could not be done. Please contact the provider.", null);
					}
				}
				else
				if(response.getMessage() != null && !(response.getMessage().trim().length() == 0))
				{
					AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(), null);
				}
				else
				{
					AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login failed (" + response.getCode() + ")", null);
				}

			// clear the password
            passwordField.getText().clear();
		}
	};

    /**
     * Receives the result of saveUserProfile from submitLogin. On failure it only shows an alert.
     * On success it shows a progress dialog, syncs REFERENCE_NUMBER with the checkbox, records the
     * session timeout, starts the optional follow-up requests chosen by AppSettings modes, then
     * opens the next activity and finishes the host.
     */
    private ApiClient.ApiCallback postLoginCallback = new ApiClient.ApiCallback()
    {
        @Override
        public void onResponse(ApiResponse response)
        {
            if (response.getCode() != ApiResponse.SUCCESS)
            {
                AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(), null);
                return;
            }

            progressDialog = AppUtils.showProgressDialog(getContext());

            SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE);
            // The checkbox is read again here; the biometric Yes button checks it, so that choice
            // keeps the token in REFERENCE_NUMBER.
            boolean canLoginWithoutPin = autoLoginCheckbox.isChecked();
            AppUtils.canLoginWithoutPin = canLoginWithoutPin;

            SharedPreferences.Editor editor = prefs.edit();

            if (canLoginWithoutPin)
			{
				editor.putString("REFERENCE_NUMBER", signInResponse.getSessionToken()).apply();
			}
            else
            {
                editor.remove("REFERENCE_NUMBER").apply();
            }

            // If the expiry cannot be read, the error is ignored and AppUtils.sessionTimeout keeps
            // its previous value.
            try
            {
                AppUtils.sessionTimeout = signInResponse.getExpiry();
            }
            catch(Exception e)
            {

            }

            // Profile mode 1 posts a ProfileRequest; sync mode 1 sends a cancel request, and sync
            // mode 0 starts the account and payment sync tasks on the thread pool, each given the
            // saved items list; update mode 1 sends a profile update. Each helper skips its
            // request when the token is empty.
            if (appSettings.getProfileMode() == 1)
            {
                sendVerificationCode(getActivity(), "YOUR_API_KEY", signInResponse.getSessionToken());
            }

            if (appSettings.getSyncMode() == 1)
            {
                sendPinReminder(getActivity(), "YOUR_API_KEY", signInResponse.getSessionToken());
            }
            else
            if (appSettings.getSyncMode() == 0)
            {
                (apiClient.new AccountSyncTask(getActivity())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.getSavedItems(getActivity())});
                (apiClient.new PaymentSyncTask(getContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{AppUtils.getSavedItems(getActivity())});
            }

            if (appSettings.getUpdateMode() == 1)
            {
                sendAccountRequest(getActivity(), "YOUR_API_KEY", signInResponse.getSessionToken());
            }

            // A boolean resource decides whether the car finder or the booking screen opens first.
            if(getResources().getBoolean(R.bool.FindACar_OnLaunch))
            {
                getActivity().startActivity(new Intent(getActivity(), FindACarActivity.class));
            }
            else
            {
                getActivity().startActivity(new Intent(getActivity(), BookRideActivity.class));
            }

            // Finishing the host activity removes the login screen from the back stack once the
            // next screen is started.
            getActivity().finish();
        }
    };

    /**
     * Opens the store listing for this app's package through the market scheme; if no activity
     * handles that scheme, ActivityNotFoundException is caught and the web listing for the same
     * package opens instead.
     */
    private DialogInterface.OnClickListener marketClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            String appPackageName = getActivity().getPackageName();
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            }
            catch (ActivityNotFoundException anfe)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    };

    /**
     * Closes the shared options dialog only if one was created and is still showing; it sends no
     * request.
     */
    private View.OnClickListener cancelListener =  new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(dialog != null)
            {
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
        }
    };

    /**
     * Resends the sign-in form's email and password, untrimmed unlike the sign-in button, as a
     * PinLoginRequest with mode 0. The password is written under "PIN" with commit, so the write
     * finishes before the request goes out. The result goes to signInCallback, so a -1100 answer
     * can reopen the options dialog.
     */
    private View.OnClickListener pinSignInListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			String userId = emailField.getText().toString();
			String pass = passwordField.getText().toString();

            PinLoginRequest req = new PinLoginRequest();

            req.setMode(0);
            req.setApiKey("YOUR_API_KEY");
            req.setClientType(4);
            req.setDeviceId(deviceId);
            req.setEmail(userId);
            req.setPassword(pass);
            req.setVersion(AppUtils.getAppVersion(getActivity()));
            req.setProviderId(getResources().getString(R.string.PROVIDER_ID));

            getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE).edit().putString("PIN", pass).commit();

			apiClient.pinSignIn(getActivity(), signInCallback, req);

			if(dialog != null)
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
        }
    };

    /**
     * Same as pinSignInListener except the request mode is 1; both share signInCallback and
     * dismiss the options dialog after sending.
     */
    private View.OnClickListener emailSignInListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			String userId = emailField.getText().toString();
			String pass = passwordField.getText().toString();

			PinLoginRequest req = new PinLoginRequest();

			req.setMode(1);
			req.setApiKey("YOUR_API_KEY");
			req.setClientType(4);
			req.setDeviceId(deviceId);
			req.setEmail(userId);
			req.setPassword(pass);
			req.setVersion(AppUtils.getAppVersion(getActivity()));
			req.setProviderId(getResources().getString(R.string.PROVIDER_ID));

			getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE).edit().putString("PIN", pass).commit();

			apiClient.pinSignIn(getActivity(), signInCallback, req);

			if(dialog != null)
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
        }
    };

    /**
     * Handles the results of full registration, guest registration and the verification dialog. On
     * success it saves the token, fills REFERENCE_NUMBER only when none is stored, records the
     * checkbox state and calls askBiometricSignIn without consulting USER_ASKED_BIOMETRY_QUESTION.
     * Unlike signInCallback, it skips the AppUtils.isReady check and leaves SIGN_IN_METHOD
     * unchanged.
     */
    private ApiClient.ApiCallback registerCallback = new ApiClient.ApiCallback()
    {
        @Override
        public void onResponse(final ApiResponse response)
        {
            if (response.getCode() == ApiResponse.SUCCESS)
            {
                if (response instanceof AuthResponse)
                {
                    signInResponse = (AuthResponse) response;

                    SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE);
                    prefs.edit().putString("SESSION_TOKEN", signInResponse.getSessionToken()).apply();

                    String reference = prefs.getString("REFERENCE_NUMBER", "");

					// An existing REFERENCE_NUMBER, such as one stored by an earlier auto-login,
					// is kept; only an empty or missing value is replaced with the new token.
					if(reference.isEmpty())
					{
						prefs.edit().putString("REFERENCE_NUMBER", signInResponse.getSessionToken()).apply();
					}

                    AppUtils.canLoginWithoutPin = autoLoginCheckbox.isChecked();

                    prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", AppUtils.canLoginWithoutPin).apply();

                    askBiometricSignIn(prefs);
                }
            }
            else if (response.getCode() == -1100)
            {
                // Each error branch below makes its call in a try and repeats the same call once
                // in the catch.
                try
                {
                    // Code -1100 offers full registration (mode 0) or guest registration (mode 1)
                    // through registerListener and guestRegisterListener.
                    showAccountOptionsDialog(getActivity(),
                            "You do not currently have a profile with our company. Would you like to:", cancelListener, registerListener, guestRegisterListener);
                }
                catch (Exception e)
                {
                    showAccountOptionsDialog(getActivity(),
                            "You do not currently have a profile with our company. Would you like to:", cancelListener, registerListener, guestRegisterListener);
                }
            }
            else if (response.getCode() == -1200 || response.getCode() == -1210)
            {
                // Codes -1200 and -1210 open the registration verification dialog, which resends
                // the whole form with the entered code.
                showVerificationDialog();
            }
            else if (response.getCode() == -1)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "This Email Address is already registered.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "This Email Address is already registered.", null);
                }
            }
            else if (response.getCode() == -500)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Server internal error.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Server internal error.", null);
                }
            }
            else if (response.getCode() == -600)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Invalid login credentials.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Invalid login credentials.", null);
                }
            }
            else if (response.getCode() == -602)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
                }
            }
            else if (response.getCode() == -603)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "One or more required fields are blank.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "One or more required fields are blank.", null);
                }
            }
            else if (response.getCode() == -604)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
                }
            }
            else if(response.getCode() == -700)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
                }
            }
            else if(response.getCode() == -801)
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersion(getActivity())  + " is not supported.", null);
                }
                catch (Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersion(getActivity())  + " is not supported.", null);
                }
            }
            else if(response.getCode() == -1100)
            {
                AppUtils.showAlertDialog(getActivity(), "Login", "You do not currently have a profile with our company. Please sign up as a new user", null);
            }
            else if(response.getCode() == -1102)
            {
                // Same choice of dialogs as signInCallback's -1102 case; here the password is
                // cleared only when building the dialog throws.
                try
                {
                    TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

                    if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                    {
						AppUtils.showChoiceDialog(getActivity(), "Sign In",
							"Sorry, sign in could not be done.\nPlease choose an option below.\nYou can also contact us at " + appSettings.getSupportContact(),
							"Forgot Password", "Cancel",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									forgotLink.performClick();
								}
							},
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
                    }
                    else
                    {
						showSignInChoiceDialog(getActivity(), "Sign In",
							"Sorry, sign in could not be done.\nPlease choose an option below.",
							"Forgot Password", "Contact us at " + appSettings.getSupportContact(),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									forgotLink.performClick();
								}
							},
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									AppUtils.sendSupportEmail(getActivity(), appSettings.getSupportEmail(), appSettings.getSupportContact());
								}
							});
                    }
                }
                catch(Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login could not be done. Please contact the provider.", null);
                    passwordField.getText().clear();
                }
            }
            else
            if(response.getMessage() != null && !(response.getMessage().trim().length() == 0))
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(), null);
                }
                catch(Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(), null);
                }
            }
            else
            {
                try
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login failed (" + response.getCode() + ")", null);
                }
                catch(Exception e)
                {
                    AppUtils.showAlertDialog(getActivity(), "Login", "Sorry, login failed (" + response.getCode() + ")", null);
                }
            }
        }
    };

	/**
	 * Builds an alert with bold positive and negative labels and a neutral Cancel that dismisses
	 * it. Button text size and message centring are set after show(), because the button and
	 * message views only exist once the dialog is shown.
	 */
	public static void showSignInChoiceDialog(Context context, String title, String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		// Both button texts must be non-null, since their length() sets the span range; the span
		// covers the whole label.
		Spannable spanPassword = SpannableString.valueOf("" + positiveButtonText);
		Spannable spanEmail = SpannableString.valueOf("" + negativeButtonText);

		spanPassword.setSpan(new StyleSpan(Typeface.BOLD), 0, positiveButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanEmail.setSpan(new StyleSpan(Typeface.BOLD), 0, negativeButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setPositiveButton(spanPassword, positiveListener)
				.setNegativeButton(spanEmail, negativeListener)
				.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							dialog.dismiss();
						}
						catch (Exception e)
						{
							AppUtils.logError(e);
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();

		// The dialog's button views can only be fetched here, after show() has created them.
		Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_larger));
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_larger));

		TextView msgTxt = (TextView)dialog.findViewById(android.R.id.message);

		msgTxt.setGravity(Gravity.CENTER);
		msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.default_text_size));
	}

    /**
     * Sends a GuestRegisterRequest with mode 0 built from the untrimmed registration fields, with
     * no validateRegistration check, then dismisses the options dialog; registerCallback handles
     * the result.
     */
    private View.OnClickListener registerListener =  new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String firstName = LoginFragment2.this.firstNameField.getText().toString();
            String lastName = LoginFragment2.this.lastNameField.getText().toString();
            String userId = LoginFragment2.this.registerEmailField.getText().toString();
            String pwd = LoginFragment2.this.registerPasswordField.getText().toString();
            String phone = LoginFragment2.this.phoneField.getText().toString();


            GuestRegisterRequest req = new GuestRegisterRequest();

            req.setMode(0);
            req.setApiKey("YOUR_API_KEY");
            req.setEmail(userId);
            req.setFirstName(firstName);
            req.setLastName(lastName);
            req.setPhone(phone);
            req.setProviderId(getResources().getString(R.string.PROVIDER_ID));
            req.setPassword(pwd);
            req.setClientType(4);
            req.setDeviceId(deviceId);
            req.setVersion(AppUtils.getAppVersion(getActivity()));

            apiClient.registerGuest(getActivity(), registerCallback, req);

            if(dialog != null)
            {
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
        }
    };

    /**
     * Identical to registerListener except for mode 1; both requests go through registerGuest to
     * registerCallback.
     */
    private View.OnClickListener guestRegisterListener =  new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			String firstName = LoginFragment2.this.firstNameField.getText().toString();
			String lastName = LoginFragment2.this.lastNameField.getText().toString();
			String userId = LoginFragment2.this.registerEmailField.getText().toString();
			String pwd = LoginFragment2.this.registerPasswordField.getText().toString();
			String phone = LoginFragment2.this.phoneField.getText().toString();

			GuestRegisterRequest req = new GuestRegisterRequest();

			req.setMode(1);
			req.setApiKey("YOUR_API_KEY");
			req.setEmail(userId);
			req.setFirstName(firstName);
			req.setLastName(lastName);
			req.setPhone(phone);
			req.setProviderId(getResources().getString(R.string.PROVIDER_ID));
			req.setPassword(pwd);
			req.setClientType(4);
			req.setDeviceId(deviceId);
			req.setVersion(AppUtils.getAppVersion(getActivity()));

			apiClient.registerGuest(getActivity(), registerCallback, req);

			if(dialog != null)
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
        }
    };

    /**
     * Any denied permission shows the settings error and stops sign-in; otherwise finishSignIn
     * continues. The request code is not checked, and an empty results array leaves the flag true,
     * so finishSignIn runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean allPermissionsGranted = true;

        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                allPermissionsGranted = false;
                break;
            }
        }

        if (allPermissionsGranted)
        {
            /* Permissions granted.. Proceed */
            finishSignIn();
        }
        else
        {
            /* Permission not granted */
            showPermissionsError();
        }
    }

    /**
     * Obtains the shared client and device id, and registers loginCallback so the profile response
     * can configure the form. The fragment lifecycle runs onCreateView before this method, so the
     * views that loginCallback touches already exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        apiClient = ApiClient.getInstance();
        deviceId = AppUtils.getDeviceId(getActivity());

        apiClient.init(getActivity(), "YOUR_API_KEY", getResources().getString(R.string.PROVIDER_ID), loginCallback);

        AppUtils.packageName = getActivity().getPackageName();

        // Payment method type 0, marked saved, with empty card number, expiry and holder; only the
        // brand name from BrandUtils goes into the card type name.
        deviceInfo = new PaymentMethod();
	    deviceInfo.setPaymentMethodType(0);
	    deviceInfo.setSaved(true);
	    deviceInfo.setCardType(AppUtils.getCardTypeId("AmericanExpress"));
	    deviceInfo.setCardNumber("");
	    deviceInfo.setCardExpiry("");
	    deviceInfo.setExpMonth(0);
	    deviceInfo.setExpYear(0);
        deviceInfo.setHolderName("");
	    deviceInfo.setCardTypeName(BrandUtils.getBrand(getActivity()));
    }

    /**
     * Inflates the login layout, applies layout and theme helpers, looks up every view the
     * callbacks use, wires the click listeners, and restores the checkbox from
     * CAN_LOGIN_WIHOUT_PIN.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
		// With a null parent, the root layout's layout_ attributes are not resolved against the
		// container.
		rootView = (RelativeLayout) inflater.inflate(R.layout.login, null);

        AppUtils.initLayout(rootView, getActivity());
        AppUtils.applyTheme(rootView, getActivity());

        // AppSettings must be assigned here because every callback and submitLogin read it.
        appSettings = AppSettings.getInstance(getActivity());

		emailField = (EditText) rootView.findViewById(R.id.etEmailUser);
        passwordField = (EditText) rootView.findViewById(R.id.etPasswordUser);
        providerLogo = (ImageView) rootView.findViewById(R.id.ivProviderLogo);

		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rlMain);

		forgotLink = (TextView) rootView.findViewById(R.id.tvForgot);

		aboutButton = (Button)rootView.findViewById(R.id.btnAbout);
        newUserAboutButton = (Button)rootView.findViewById(R.id.btnNewUserAbout);
        signInButton = (Button)rootView.findViewById(R.id.btnSignIn);

        forgotLink.setOnClickListener(buttonClickListener);
        aboutButton.setOnClickListener(buttonClickListener);
        newUserAboutButton.setOnClickListener(buttonClickListener);
        signInButton.setOnClickListener(buttonClickListener);

        emailLoginLayout = rootView.findViewById(R.id.llEmailLogin);
        newUserLayout = rootView.findViewById(R.id.llNewUser);

        registerNewUserButton = (Button)rootView.findViewById(R.id.btnRegisterNewUser);
        registerNewUserButton.setOnClickListener(buttonClickListener);

        registerButton = (Button)rootView.findViewById(R.id.btnRegister);
        // Registration goes through onRegisterClick so the terms check runs before validation.
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onRegisterClick();
            }
        });

        alreadyRegisteredButton = (Button)rootView.findViewById(R.id.btnAlreadyRegistered);
        alreadyRegisteredButton.setOnClickListener(buttonClickListener);

        termsLayout = rootView.findViewById(R.id.llTermsAndConditions);
        LinearLayout autoLoginLayout = rootView.findViewById(R.id.llAutoLoginOption);

        autoLoginCheckbox = rootView.findViewById(R.id.cbAutoLoginCheckbox);

        accountNumberLayout = rootView.findViewById(R.id.llAccountNumber);
        accountNumberField = rootView.findViewById(R.id.etAccountNumber);
        accountHelpIcon = rootView.findViewById(R.id.ivAccountNumberHelpView);

		SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getActivity().getString(R.string.app_name), Activity.MODE_PRIVATE);
        boolean canLoginWithoutPin = preferences.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);

        autoLoginCheckbox.setChecked(canLoginWithoutPin);

        firstNameField = rootView.findViewById(R.id.etFirstNameReg);
        lastNameField = rootView.findViewById(R.id.etLastNameReg);
        registerEmailField = rootView.findViewById(R.id.etEmailUserReg);
        registerPasswordField = rootView.findViewById(R.id.etPasswordUserReg);
        phoneField = rootView.findViewById(R.id.etPhoneReg);
        termsText = rootView.findViewById(R.id.tvTermsAndConditions);

        // Opens the terms page for viewing only (showDialog false), whereas onRegisterClick opens
        // it with showDialog true when acceptance is still needed.
        termsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent =  new Intent(getActivity(), TermsAndConditionsActivity.class);
                intent.putExtra("url", termsUrl);
                intent.putExtra("showDialog", false);
                getActivity().startActivity(intent);
            }
        });

        passwordValidationLayout = rootView.findViewById(R.id.llPasswordValidationView);
        specialCharIcon = rootView.findViewById(R.id.tvValidationSpecialCharacterIcon);
        uppercaseIcon = rootView.findViewById(R.id.tvValidationUppercaseIcon);
        digitIcon = rootView.findViewById(R.id.tvValidationDigitIcon);
        lengthIcon = rootView.findViewById(R.id.tvValidationLengthIcon);

        return rootView;
    }

    /**
     * When terms are required and not yet accepted, this opens the terms screen and returns; the
     * user must tap Register again after accepting, and onResume updates the terms label.
     * Otherwise it moves straight to validation and submission.
     */
    public void onRegisterClick()
    {
        if(termsRequired)
        {
            if(!AppUtils.termsAccepted)
            {
                Intent intent =  new Intent(getActivity(), TermsAndConditionsActivity.class);
                intent.putExtra("url", termsUrl);
                intent.putExtra("showDialog", true);
                getActivity().startActivity(intent);

                return;
            }
        }

        submitRegistration();
    }

    /**
     * Runs again when the terms screen closes, so the label reflects the current
     * AppUtils.termsAccepted value.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(AppUtils.termsAccepted)
        {
            termsText.setTextColor(getResources().getColor(R.color.green));
            termsText.setText("Terms & Conditions accepted");
        }
        else
        {
            termsText.setTextColor(getResources().getColor(R.color.red));
            termsText.setText("Please accept the Terms & Conditions...");
        }
    }

    /**
     * The stored account and provider logo are reloaded on every start.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        loadSelectedAccount();

    }

    /**
     * Reads the stored account only when the static selectedAccount is null; an empty stored
     * string leaves it null. The logo is then loaded, and any exception is logged rather than
     * thrown.
     */
    private void loadSelectedAccount()
    {
        try
        {
            if(AppUtils.selectedAccount == null)
            {
                String prefsFile = "PREFS_FILE" + getActivity().getResources().getString(R.string.app_name);
                SharedPreferences prefs = getActivity().getSharedPreferences(prefsFile, Activity.MODE_PRIVATE);

                Gson gson = new Gson();
                AppUtils.selectedAccount = gson.fromJson(prefs.getString("SELECTED_ACCOUNT_ENTIITY", ""), AccountEntity.class);
            }

            AppUtils.loadMenuLogo(providerLogo);
        }
        catch (Exception e)
        {
            AppUtils.logError(e);
        }
    }

    /**
     * If biometrics are unsupported or not enrolled, sign-in proceeds directly and the question
     * flag stays unset. Otherwise Yes enables biometric sign-in (method 2, both flags true, token
     * in REFERENCE_NUMBER), while No sets method 1 or 0 from the checkbox and clears both flags
     * and REFERENCE_NUMBER. Both answers then call proceedAfterSignIn.
     */
    private void askBiometricSignIn(final SharedPreferences preferences)
    {
        if(!AppUtils.isBiometricSupported(getActivity()) || !AppUtils.isBiometricEnrolled(getActivity()))
        {
            proceedAfterSignIn();
        }
        else
        {
            AppUtils.showChoiceDialog(getActivity(), getResources().getString(R.string.sign_in_method),
                    "Do you want to use Biometric Authentication to sign in from now on?\n\nYou can turn this on or off later by going into Settings > General > Sign In Method.",
                    "Yes", "No",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            autoLoginCheckbox.setChecked(true);
                            preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", true).apply();
                            preferences.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", true).apply();
                            preferences.edit().putInt("SIGN_IN_METHOD", 2).apply();

                            // The same preferences file is opened again by name to store the
                            // current session token.
                            getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE).edit().putString("REFERENCE_NUMBER", signInResponse.getSessionToken()).apply();

                            proceedAfterSignIn();
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SharedPreferences.Editor editor;

                            if(autoLoginCheckbox.isChecked())
                            {
                                editor = preferences.edit().putInt("SIGN_IN_METHOD", 1);
                            }
                            else
                            {
                                autoLoginCheckbox.setChecked(false);
                                editor = preferences.edit().putInt("SIGN_IN_METHOD", 0);
                            }

                            editor.apply();

                            // No clears CAN_LOGIN_WIHOUT_PIN even when the checkbox kept
                            // SIGN_IN_METHOD at 1.
                            preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", false).apply();
                            preferences.edit().putBoolean("CAN_LOGIN_WITH_BIOMETRY", false).apply();
                            preferences.edit().remove("REFERENCE_NUMBER").apply();

                            proceedAfterSignIn();
                        }
                    });

            // The flag is written right after the dialog is shown, before any answer, so closing
            // it without choosing still counts as asked.
            preferences.edit().putBoolean("USER_ASKED_BIOMETRY_QUESTION", true).apply();
        }
    }

    /**
     * Dismisses a progress dialog left by postLoginCallback; failures while dismissing are
     * ignored.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        try
        {
            if(progressDialog != null)
                progressDialog.dismiss();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Missing permissions trigger a request with code 1 whose answer arrives in
     * onRequestPermissionsResult; when all are already granted, sign-in finishes immediately.
     */
    void checkPermissions()
    {
        if(!hasPermissions(getActivity(), ApiKeys.permissions))
        {
            requestPermissions(ApiKeys.permissions, 1);
        }
        else
        {
            finishSignIn();
        }
    }

    /**
     * Copies the user id, company id and accounts from signInResponse into AppUtils statics,
     * replacing a null accounts list with an empty one so later readers can iterate it. It then
     * saves the session and continues with the permission check.
     */
    protected void proceedAfterSignIn()
    {
        AppUtils.userId = signInResponse.getUserId();
        AppUtils.authCompanyId = signInResponse.getCompanyId();
        AppUtils.authAccounts = signInResponse.getAccounts();

        if(AppUtils.authAccounts == null)
        {
            AppUtils.authAccounts = new ArrayList<>();
        }

        AppUtils.saveSession(getActivity());

        checkPermissions();
    }

    /**
     * Sends the preference save first, then reconciles the stored account; a failure in the second
     * step is logged and does not undo the request already sent.
     */
    void finishSignIn()
    {
        submitLogin(signInResponse.getSessionToken());

        try
        {
            loadAccountFromPrefs();
        }
        catch (Exception e)
        {
            AppUtils.logError(e);
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    /**
     * Clears the cached session on every pause, including when another activity covers this one,
     * before the superclass handles the pause.
     */
    @Override
	public void onPause()
	{
		AppUtils.clearCachedSession(getActivity());
		super.onPause();
	}

    /**
     * Checks only shown fields, in order: the email must be non-empty and pass
     * AppUtils.isValidEmail, and the password only needs to be non-empty. The first failure shows
     * an alert and returns false.
     */
    private boolean validateLogin(String en, String pw)
    {
        if (emailField.isShown() && (en.isEmpty() || !AppUtils.isValidEmail(en)))
        {
            AppUtils.showAlertDialog(getActivity(), "Login", getString(R.string.enter_email), null);
            return false;
        }

        if (passwordField.isShown() && (pw.isEmpty()))
        {
            AppUtils.showAlertDialog(getActivity(), "Login", getString(R.string.enter_password), null);
            return false;
        }

        return true;
    }

    /**
     * Checks in order and stops at the first failure: a required account number (field type 2,
     * using the profile's title and help text), first name, last name and email, then the
     * password, then the phone. Rule 1 relies on the watcher's passwordValid; other rules reject
     * fewer than 4 characters and then anything AppUtils.isStrongPassword refuses. Example: with
     * rule 0, "abc" gets the enter_password alert.
     */
    private boolean validateRegistration(String firstName, String lastName, String en, String pw, String phone, String accNumber)
    {
        if(userProfile != null && userProfile.getFieldType() == 2 && accNumber.isEmpty())
        {
            AppUtils.showAlertDialog(getActivity(), userProfile.getTitle(), userProfile.getHelpText(), null);
            return false;
        }
        else if (firstName.length() == 0)
        {
            AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);
            return false;
        }
        else if (lastName.length() == 0)
        {
            AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);
            return false;
        }
        else if(en.length() == 0 || !AppUtils.isValidEmail(en))
        {
            AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_email), null);
            return false;
        }

        if(AppUtils.passwordRule == 1)
		{
			if(!passwordValid)
			{
				AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.new_pass_does_not_meet_requirements), null);
				return false;
			}
		}
        else if (pw.length() >= 0 && pw.length() < 4)
        {
            AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_password), null);
            return false;
        }
        else if(!AppUtils.isStrongPassword(pw))
        {
            AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_stronger_password), null);
            return false;
        }

        if(phone.length() == 0)
        {
            AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_phone_number), null);
            return false;
        }

        return true;
    }

    /**
     * Trims every registration field, validates them, and only then sends a RegisterRequest
     * carrying deviceInfo and the static password rule; the response goes to registerCallback.
     */
    private void submitRegistration()
    {
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String en = registerEmailField.getText().toString().trim();
        String pw = registerPasswordField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        String accNumber = accountNumberField.getText().toString().trim();

        boolean valid = validateRegistration(firstName, lastName, en, pw, phone, accNumber);

        if(valid)
        {
            RegisterRequest req = new RegisterRequest();

	        req.setApiKey("YOUR_API_KEY");
            req.setEmail(en);
            req.setFirstName(firstName);
            req.setLastName(lastName);
            req.setPhone(phone);
	        req.setProviderId(getResources().getString(R.string.PROVIDER_ID));
	        req.setPaymentMethod(deviceInfo);
	        req.setPasswordRule(AppUtils.passwordRule);
            req.setAccountNumber(accNumber);
            req.setPassword(pw);
            req.setClientType(4);
            req.setDeviceId(deviceId);
            req.setVersion(AppUtils.getAppVersion(getActivity()));

            apiClient.register(getActivity(), registerCallback, req);
        }
    }

    /**
     * Copies the checkbox into AppSettings' auto-login preference and sends all preferences with
     * the session token; postLoginCallback receives the result.
     */
    private void submitLogin(String sessionToken)
    {
        BiometricRequest req = new BiometricRequest();

        req.setApiKey("YOUR_API_KEY");
        req.setSessionToken(sessionToken);

        appSettings.getPreferences().setAutoLogin(autoLoginCheckbox.isChecked());
        req.setPreferences(appSettings.getPreferences());

        req.setVersion(AppUtils.getAppVersion(getActivity()));

        apiClient.saveUserProfile(getActivity(), postLoginCallback, req, true);
    }

    /**
     * AppUtils.selectedAccount must be non-null, since its account id is read before the token
     * check. An empty token sends nothing; otherwise any response, success or not, just calls
     * loadSelectedAccount.
     */
    public void fetchAccountDetails(final Context context, final String reference)
    {
        AccountRequest req = new AccountRequest();

        req.setApiKey("YOUR_API_KEY");
        req.setSessionToken(reference);
        req.setAccountId(AppUtils.selectedAccount.accountId);

        if(!reference.equals(""))
        {
            ApiClient apiClient = ApiClient.getInstance();
            apiClient.fetchAccount(context, req,
                    new ApiClient.ApiCallback()
                    {
                        @Override
                        public void onResponse(final ApiResponse response)
                        {
                            loadSelectedAccount();
                        }
                    });
        }
    }

    /**
     * The apiKey argument is passed on to updateProfile while the request body uses the fixed key;
     * nothing is sent for an empty token.
     */
    public void sendAccountRequest(final Context context, final String apiKey, final String reference)
    {
        ProfileUpdateRequest req = new ProfileUpdateRequest();

        req.setApiKey("YOUR_API_KEY");
        req.setSessionToken(reference);

        if(!reference.equals(""))
        {
            apiClient.updateProfile(getActivity(), apiKey, reference, req);
        }
    }

    /**
     * Returns true when context or the array is null or the array is empty; otherwise it returns
     * false at the first permission not granted.
     */
    boolean hasPermissions(Context context, String... permissions)
    {
        if (context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reconciles the stored account with the in-memory one. If the stored account is missing or
     * tokenless, a tokenless in-memory account is fetched with SESSION_TOKEN, while one with a
     * token is written to storage. A stored account older than an in-memory one that has a token
     * is overwritten; otherwise the stored account replaces the in-memory one. Example: stored
     * lastUpdated earlier and the memory copy has a token, so the memory copy is saved.
     */
    public void loadAccountFromPrefs()
    {
        String prefsFile = "PREFS_FILE" + getActivity().getResources().getString(R.string.app_name);
        SharedPreferences prefs = getActivity().getSharedPreferences(prefsFile, Activity.MODE_PRIVATE);

        Gson gson = new Gson();
        AccountEntity account = gson.fromJson(prefs.getString("SELECTED_ACCOUNT_ENTIITY", ""), AccountEntity.class);

        // Serialized before branching so both save branches write the same JSON of the in-memory
        // account.
        String json = gson.toJson(AppUtils.selectedAccount);

        if((account == null || account.token == null))
        {
            if(AppUtils.selectedAccount.token == null)
            {
                fetchAccountDetails(getActivity(), prefs.getString("SESSION_TOKEN", ""));
            }
            else
            {
                prefs.edit().putString("SELECTED_ACCOUNT_ENTIITY", json).apply();
            }

        }
        else if(account.lastUpdated.before(AppUtils.selectedAccount.lastUpdated) && AppUtils.selectedAccount.token != null)
        {
            prefs.edit().putString("SELECTED_ACCOUNT_ENTIITY", json).apply();
        }
        else
        {
            AppUtils.selectedAccount = account;
        }

        loadSelectedAccount();
    }

    /**
     * Posts a ProfileRequest holding the token through postProfile; nothing is sent for an empty
     * token.
     */
    public void sendVerificationCode(final Context context, final String apiKey, final String reference)
    {
        ProfileRequest req = new ProfileRequest();

        req.setApiKey("YOUR_API_KEY");
        req.setSessionToken(reference);

        if(!reference.equals(""))
        {
            apiClient.postProfile(getActivity(), apiKey, reference, req);
        }
    }

    /**
     * Sends a CancelRequest holding the token with no callback, so its result is not handled here;
     * nothing is sent for an empty token.
     */
    public void sendPinReminder(final Context context, final String apiKey, final String reference)
    {
        CancelRequest req = new CancelRequest();

        req.setApiKey("YOUR_API_KEY");
        req.setSessionToken(reference);

        if(!reference.equals(""))
        {
            apiClient.postCancel(getActivity(), req, null);
        }
    }

    @Override
    public String toString()
    {
        return "LoginFragment";
    }

    /**
     * Builds a title-less custom dialog anchored bottom-centre and stores it in the dialog field
     * so the listeners can dismiss it. Cancel, create and guest buttons take the supplied
     * listeners, and the message view shows the text. The previous dialog reference is replaced
     * without being dismissed.
     */
    public void showAccountOptionsDialog(Context context, String message, View.OnClickListener cancelOnClickListener, View.OnClickListener createOnClickListener, View.OnClickListener guestCreateOnClickListener)
	{
		dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);

		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wmlp.x = 0;   //x position
		wmlp.y = 0;   //y position

		Button cancelButton = (Button)dialog.findViewById(R.id.dialog_btn_cancel);
		cancelButton.setOnClickListener(cancelOnClickListener);

		Button createButton = (Button) dialog.findViewById(R.id.dialog_btn_create);
		createButton.setOnClickListener(createOnClickListener);

        Button guestCreateButton = (Button) dialog.findViewById(R.id.dialog_btn_guest);
        guestCreateButton.setOnClickListener(guestCreateOnClickListener);

		TextView msgView = dialog.findViewById(R.id.dialog_msg);
		msgView.setText(message);

		dialog.show();
	}

    /**
     * Sign-in does not continue from here; the alert tells the user to grant permissions in
     * Settings and log in again, and its OK button only closes it.
     */
    public void showPermissionsError()
    {
        ApiClient apiClient = ApiClient.getInstance();

        SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE);
        String reference = preferences.getString("SESSION_TOKEN", "");

        AppUtils.showAlertDialog(getActivity(), "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Registration counterpart of the PIN prompt: OK rebuilds a RegisterRequest from the untrimmed
     * form fields plus the typed code, without running validateRegistration, and sends it to
     * registerCallback. Cancel only closes the dialog. The message names the trimmed registration
     * email.
     */
    protected void showVerificationDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText codeInput = new EditText(getActivity());
        builder.setView(codeInput);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
				String verificationCode = codeInput.getText().toString();

				String firstName = LoginFragment2.this.firstNameField.getText().toString();
				String lastName = LoginFragment2.this.lastNameField.getText().toString();
				String userId = LoginFragment2.this.registerEmailField.getText().toString();
				String pwd = LoginFragment2.this.registerPasswordField.getText().toString();
				String phone = LoginFragment2.this.phoneField.getText().toString();
				String accNumber = LoginFragment2.this.accountNumberField.getText().toString();

				RegisterRequest req = new RegisterRequest();
				req.setApiKey("YOUR_API_KEY");
                req.setEmail(userId);
				req.setFirstName(firstName);
				req.setLastName(lastName);
				req.setPhone(phone);
                req.setProviderId(getResources().getString(R.string.PROVIDER_ID));
                req.setPaymentMethod(deviceInfo);
                req.setPasswordRule(AppUtils.passwordRule);
				req.setAccountNumber(accNumber);
				req.setPassword(pwd);
				req.setClientType(4);
				req.setDeviceId(deviceId);
				req.setVersion(AppUtils.getAppVersion(getActivity()));
				req.setVerificationCode(verificationCode);

				apiClient.register(getActivity(), registerCallback, req);
            }
        });

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		AlertDialog dialog = builder.create();

		dialog.setView(codeInput);
		dialog.setMessage("Your identity has not been verified with this device. A verification code has been emailed to you.\n\nDidn't get an email? Please check:\n - Email Address ("
					+ registerEmailField.getText().toString().trim() + ")\n- Your spam folder\n");
		dialog.show();

		// The message view exists only after show(), so it is centred here.
		TextView msgTxt = (TextView)dialog.findViewById(android.R.id.message);

		msgTxt.setGravity(Gravity.CENTER);
	}

	/**
	 * Sign-in counterpart: OK resends the sign-in form's email and password with the typed code as
	 * the PIN, committing the password under "PIN" first. A non-blank server message shows both
	 * buttons; a blank message with a shown, non-empty email uses the default verification text;
	 * otherwise the input is hidden and a single OK closes the dialog.
	 */
	protected void showPinDialog(int attempt, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LinearLayout.LayoutParams parms;

		parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parms.setMargins(5, 10, 5, 10);

		final ClearableEditText codeInput = new ClearableEditText(getActivity());
		codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

		codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
		codeInput.setBackground(getActivity().getResources().getDrawable(R.drawable.state_edit_text));

		codeInput.setLayoutParams(parms);
		codeInput.requestFocus();
		codeInput.setHint("Enter Verification Code");

		builder.setView(codeInput);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String verificationCode = codeInput.getText().toString();

				LoginRequest req = new LoginRequest();

				req.setApiKey("YOUR_API_KEY");
				req.setEmail(emailField.getText().toString());
				req.setPassword(passwordField.getText().toString());
				req.setClientType(4);
				req.setDeviceId(deviceId);
				req.setVersion(AppUtils.getAppVersion(getActivity()));
				req.setProviderId(getResources().getString(R.string.PROVIDER_ID));
				req.setPin(verificationCode);
				req.setPasswordRule(AppUtils.passwordRule);

                getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Activity.MODE_PRIVATE).edit().putString("PIN", passwordField.getText().toString()).commit();

				apiClient.signIn(getActivity(), signInCallback, req);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		AlertDialog dialog = builder.create();

		dialog.setView(codeInput);

		// Starts true and stays true only in the "Device not registered" case; both other cases
		// clear it.
		boolean okOnly = true;

		if(message != null && !(message.trim().length() == 0))
		{
			// The email troubleshooting hint is appended only when the server message mentions an
			// emailed code.
			if(message.contains("A verification code has been emailed"))
				message += "\n\nNot getting an email? Please check:\n - Email Address \n- Your spam folder\n";

			dialog.setMessage(message);
			okOnly = false;
		}
		else
		{
            if(emailField.isShown() && emailField.getText().toString().trim().length() > 0)
            {
                message = "Your identity has not been verified with this device. A verification code has been emailed to you.\n\nDidn't get an email? Please check:\n - Email Address \n- Your spam folder\n";
                okOnly = false;
                dialog.setMessage(message);
            }
            else
            {
                message = "Device not registered.\nUse 'With Email' instead.";
                dialog.setMessage(message);
			    codeInput.setVisibility(View.GONE);
            }
		}

		dialog.show();

		// button1 and button2 are the platform ids of the positive and negative buttons, available
		// only after show().
		Button positiveButton = (Button)dialog.findViewById(android.R.id.button1);
		Button negativeButton = (Button)dialog.findViewById(android.R.id.button2);

		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

		// In OK-only mode the positive button is hidden and the negative one is relabelled, so
		// pressing it just closes the dialog without sending anything.
		if(okOnly)
		{
			positiveButton.setVisibility(View.GONE);
			negativeButton.setText(getResources().getString(R.string.dialog_ok));
		}

		TextView msgTxt = (TextView)dialog.findViewById(android.R.id.message);

		msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
		msgTxt.setGravity(Gravity.CENTER);
	}
}
