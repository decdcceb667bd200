/*
 * Builds a form of ride fields at run time and returns the entered values to the calling activity.
 * onCreateView creates the empty lists and registers resultListener with the host
 * ProviderRideFieldActivity. onActivityCreated then loads the field definitions and field mode
 * from AppSettings, takes saved values, pick items and the view-only and book-ride flags from the
 * intent, sorts the fields by order and calls buildFieldViews. Each field becomes either a typed
 * EditText row or a tappable TextView row, whose value comes from a list picker activity or from a
 * pick list shown in the spinner. On save, collectFieldValues reads every row back into
 * fieldValues and validateFields checks required fields and patterns; on success the list is
 * returned as "prfList" with RESULT_OK.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.model.FieldMode;
import app.model.FieldValue;
import app.model.PickItem;
import app.model.RideField;
import app.model.RideListResponse2;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.ProviderRideFieldActivity;
import com.groundwidgets.gw.activity.ProviderRideFieldListActivity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProviderRideFieldFragment extends Fragment {

	/**
	 * Shared API client, used here only to fetch pick lists for spinner rows.
	 */
	private ApiClient rideService = null;
	/**
	 * Read from shared preferences under SESSION_TOKEN, empty when none is stored, and sent with
	 * each pick-list request.
	 */
	private String sessionToken = null;
	private View rootView = null;

	private AppSettings helper = null;
	/**
	 * Field definitions from AppSettings, sorted by order in onActivityCreated; the click listener
	 * maps a row back to its field by that order.
	 */
	private ArrayList<RideField> fieldList = null;

	private LinearLayout fieldContainer = null;
	private Spinner spinner=null;
	private ArrayAdapter<String> dataAdapter = null;
	/**
	 * Value rows that are not typed into, one per field whose field type is not 0; filled from
	 * saved values, picker results or the spinner.
	 */
	private ArrayList<TextView> textViews = null;
	/**
	 * Typed value rows, one per field whose field type is 0.
	 */
	private ArrayList<EditText> editTexts = null;
	/**
	 * Holds saved values from the intent while the rows are built, and is rebuilt from the rows by
	 * collectFieldValues on save.
	 */
	private ArrayList<FieldValue> fieldValues = null;
	private ArrayList<View> allViews = null;
	/**
	 * Items of the last pick list fetched for the spinner.
	 */
	private ArrayList<PickItem> pickItems = null;
	/**
	 * Row last tapped for a spinner pick; its tag decides which rows receive the chosen value.
	 */
	private View pendingView = null;
	/**
	 * From the isOnlyViewRide extra; leaves out the arrow and clear icons and, unless
	 * fromBookRide, disables typed rows.
	 */
	private boolean viewOnly=false;
	/**
	 * From the isFromBookRide extra; when true, typed rows stay enabled whatever viewOnly and the
	 * mode say.
	 */
	private boolean fromBookRide=false;
	/**
	 * Mode 0 puts the arrow and clear icons in the rows; mode 1 disables typed rows unless
	 * fromBookRide. Replaced in onActivityCreated by the mode from AppSettings.
	 */
	private FieldMode mode=null;
	
	/**
	 * Attached only to TextView rows; EditText rows never get this handler.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {			
		@Override
		public void onClick(final View v) {
			// row ids are the fields' 1-based positions in the sorted list
			RideField field = fieldList.get(v.getId()-1); 
			String tagName = field.getTagName();
			int displayType = field.getDisplayType();
			Intent intent;

			// Display types 0 and 1 open the list picker with request code 1357, passing the
			// caption. Type 2 loads the pick list into the spinner. Any other type
			// does nothing when tapped.
			switch(displayType){
			case 0:
				intent = new Intent(getActivity(), ProviderRideFieldListActivity.class);
				intent.putExtra("display_type", field.getDisplayType());
				intent.putExtra("tag_name", field.getTagName());
				intent.putExtra("caption", field.getCaption());
				// The picker is started on the activity, so its result reaches the activity;
				// resultListener then writes the chosen value into the TextView with the returned
				// tag.
				getActivity().startActivityForResult(intent, 1357);
			break;
			case 1:
				intent = new Intent(getActivity(), ProviderRideFieldListActivity.class);
				intent.putExtra("display_type", field.getDisplayType());
				intent.putExtra("tag_name", field.getTagName());
				intent.putExtra("caption", field.getCaption());
				getActivity().startActivityForResult(intent, 1357);				
			break;
			case 2: // Spinner
				// pickerCallback fills and opens the spinner when the response arrives; the tapped
				// row is kept so the chosen name can be written to the rows sharing its tag.
				rideService.getPickList(getActivity(), pickerCallback, "YOUR_PROVIDER_APP_ID", sessionToken, tagName);
				pendingView = v;
			break;
			default:
			}
		}	
	};

	/**
	 * Return code 999 is the only success case. A success whose result is not a RideListResponse2
	 * yields one empty PickItem. pickItems is cleared before the getActivity() check, so even an ignored
	 * response empties it.
	 */
	private ApiClient.ApiCallback pickerCallback = new ApiClient.ApiCallback() {
		@Override
		public void onResponse(ApiResponse result) {

			ArrayList<String> spinnerArray = new ArrayList<String>();
			if(pickItems != null)
				pickItems.clear();
			if (getActivity() == null) return;

			if (pickItems == null)
				pickItems = new ArrayList<PickItem>();
			if (result.getCode() == ApiResponse.SUCCESS) {
				if (result instanceof RideListResponse2) {
					RideListResponse2 jsonResp = (RideListResponse2) result;
					
					if (jsonResp.getItems().size() > 0)
						pickItems.addAll(jsonResp.getItems());
				} else {
					PickItem item = new PickItem();
					pickItems.add(item);
				}
			}
			
			for (PickItem pItem : pickItems)
				spinnerArray.add(pItem.getName());
			
			// Names are sorted alphabetically, so spinner positions do not follow pickItems order;
			// only the selected text is used, never a position.
			Collections.sort(spinnerArray);
			dataAdapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_dropdown_item, spinnerArray);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			spinner.setAdapter(dataAdapter);      
			// On a selection, EditTexts sharing the pending row's tag get the text "here" and
			// TextViews sharing it get the selected name.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
					if (pendingView != null) {
						for (EditText et : editTexts){
							if (et.getTag().equals(pendingView.getTag())){
								et.setText("here");
							}
						}
						
						for (TextView tv : textViews){
							if (tv.getTag().equals(pendingView.getTag())){
								tv.setText((String) spinner.getSelectedItem());
							}
						}							
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});			
			
			// Opens the spinner's drop-down at once, so the tap on the row leads straight to the
			// choice.
			spinner.performClick();
		}
	};

	/**
	 * Stops at the first failure, shows a single alert and returns false. Every required field is
	 * checked for an empty value before any pattern is checked; an empty value is not matched
	 * against a pattern.
	 */
	private boolean validateFields() {
		boolean isValid = true;
		
		for (RideField rf : fieldList)
			if (rf.isRequired())
				for (FieldValue fv : fieldValues){
					if (fv.getTag() == rf.getTagName())
						if (fv.getValue().equals("")){
							// The alert uses the activity title as its heading and names the field
							// by its caption.
							AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), "Please fill in a value for "+rf.getCaption(),null);
							isValid = false;
							return isValid;
						}
				}	
		
		for (RideField rf : fieldList)
			if (rf.getPattern() != null)
				if (!rf.getPattern().equals(""))
					for (FieldValue fv : fieldValues){
						if (fv.getTag() == rf.getTagName())
							if (!fv.getValue().equals("") && !fv.getValue().matches(rf.getPattern())){
								// If showing the field's own error message throws a
								// NullPointerException, a generic message naming the caption is
								// shown instead.
								try{
									AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), rf.getErrorMessage(),null);
								}catch (NullPointerException npe){
									AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), "Format of "+rf.getCaption()+" is not valid",null);
								}
								isValid = false;
								return isValid;
							}
					}	

		return isValid;
	}

	/**
	 * Adds one row per field to fieldContainer in sorted order. Fields whose field type is not 0
	 * get a clickable TextView row handled by listener; type 0 gets an EditText row. Each value
	 * view is tagged with the field's tag name, and that tag is how saving, picker results and
	 * spinner picks find it again.
	 */
	private void buildFieldViews() {
		for(int i = 0; i < fieldList.size(); i++){
			RideField field = fieldList.get(i);
			final String pattern = field.getPattern();
			if(field.getFieldType() != 0){
				LinearLayout.LayoutParams llpMainLayout =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	

			    llpMainLayout.setMargins(0,1,0,0);
				LinearLayout mainContainer = new LinearLayout(getActivity());
				mainContainer.setLayoutParams(llpMainLayout);
				mainContainer.setBackgroundResource(R.drawable.white_background);
				mainContainer.setOrientation(LinearLayout.HORIZONTAL);
				mainContainer.setBaselineAligned(true);
				mainContainer.setTag(field.getTagName());
				// listener maps the id back with getId()-1, so orders must run 1, 2, 3 with no
				// gaps; e.g. orders 1, 2, 3 make the row with id 2 resolve to index 1, the second
				// field.
				mainContainer.setId(field.getOrder());
				mainContainer.setOnClickListener(listener);			

				LinearLayout.LayoutParams llpIAmA =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);		
				llpIAmA.weight = 1.0f;
				llpIAmA.topMargin = 1;
				LinearLayout iamALayout = new LinearLayout(getActivity());
				iamALayout.setLayoutParams(llpIAmA);	
				iamALayout.setBackgroundResource(R.drawable.white_background);
				iamALayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams llpCaption =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	
				llpCaption.setMargins(16, 4, 16, 2);
				TextView tvCaption = new TextView(getActivity());
				// Captions of required fields are drawn in red.
				if (field.isRequired())
					tvCaption.setTextColor(getResources().getColor(R.color.red));
				tvCaption.setLayoutParams(llpCaption);
				tvCaption.setGravity(Gravity.CENTER_VERTICAL);		
				tvCaption.setText(field.getCaption());	
				tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));

				tvCaption.setPadding(0, 0, 0, 15);
				tvCaption.setTypeface(null, Typeface.BOLD);
				iamALayout.addView(tvCaption);

				LinearLayout.LayoutParams llpTextView =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	
				llpTextView.setMargins(16, 4, 16, 2);
				TextView periodName = new TextView(getActivity());
				periodName.setLayoutParams(llpTextView);
				periodName.setGravity(Gravity.CENTER_VERTICAL);
				periodName.setTextColor(Color.parseColor("#003366"));	
				periodName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
				periodName.setPadding(20, 0, 0, 12);
				periodName.setTypeface(null, Typeface.BOLD);
				periodName.setHint("optional");
				// The tag links this view to saved FieldValues, picker results and spinner picks.
				periodName.setTag(field.getTagName());
				if (field.isRequired()){
					periodName.setHint("required");
				}
				
				// A default value is shown first; a saved value with the same tag then replaces
				// it.
				if(field.getDefaultValue()!="" && field.getDefaultValue()!=null){
					periodName.setText(field.getDefaultValue());
				}
				
				// If several saved values share the tag, the last one wins; a value with a null
				// tag throws inside the try and is skipped.
				for( FieldValue fv : fieldValues )
					try{
						if (fv.getTag().equals(field.getTagName()) && fv.getValue()!=null)
							periodName.setText(fv.getValue());
					}catch (NullPointerException npe){}	
				allViews.add(periodName);
				textViews.add(periodName);
				iamALayout.addView(periodName);
				mainContainer.addView(iamALayout);


				LinearLayout.LayoutParams llpClickImage =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	
				llpClickImage.gravity = Gravity.CENTER_VERTICAL;
				llpClickImage.weight = 0.0f;
				llpClickImage.rightMargin = 23;

				ImageView imageNext = new ImageView(getActivity());
				imageNext.setLayoutParams(llpClickImage);
				imageNext.setImageResource(R.drawable.arrow);
				imageNext.setBaselineAlignBottom(true);
				
				// The arrow is added when editable in mode 0. If mode.getMode() throws, for example on
				// a null mode, the arrow is added anyway.
				try{
					if (!viewOnly && mode.getMode() == 0)
						mainContainer.addView(imageNext);
				}catch (Exception nfe){
					mainContainer.addView(imageNext);
				}	
				fieldContainer.addView(mainContainer);
			}else{
				LinearLayout.LayoutParams llpMainLayout =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	

			    llpMainLayout.setMargins(0,1,0,0);
				LinearLayout mainContainer = new LinearLayout(getActivity());
				mainContainer.setLayoutParams(llpMainLayout);
				mainContainer.setBackgroundResource(R.drawable.white_background);
				mainContainer.setOrientation(LinearLayout.HORIZONTAL);
				mainContainer.setBaselineAligned(true);
				mainContainer.setTag(field.getTagName());
				mainContainer.setId(field.getOrder());

				LinearLayout.LayoutParams llpIAmA =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);		
				llpIAmA.weight = 1.0f;
				llpIAmA.topMargin = 1;
				LinearLayout iamALayout = new LinearLayout(getActivity());
				iamALayout.setLayoutParams(llpIAmA);	
				iamALayout.setBackgroundResource(R.drawable.white_background);
				iamALayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams llpCaption =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	
				llpCaption.setMargins(16, 4, 16, 2);
				TextView tvCaption = new TextView(getActivity());
				if (field.isRequired())
					tvCaption.setTextColor(getResources().getColor(R.color.red));
				tvCaption.setLayoutParams(llpCaption);
				tvCaption.setGravity(Gravity.CENTER_VERTICAL);		
				tvCaption.setText(field.getCaption());	
				tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));

				tvCaption.setTypeface(null, Typeface.BOLD);
				iamALayout.addView(tvCaption);

				LinearLayout.LayoutParams llpTextView =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	
				llpTextView.setMargins(16, 4, 16, 2);
				final EditText periodName = new EditText(getActivity());
				periodName.setLayoutParams(llpTextView);
				periodName.setGravity(Gravity.CENTER_VERTICAL);
				periodName.setTextColor(Color.parseColor("#003366"));	
				periodName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
				periodName.setTypeface(null, Typeface.BOLD);
				periodName.setHint("optional");
				periodName.setTag(field.getTagName());
				periodName.setBackgroundColor(android.graphics.Color.TRANSPARENT);	
				
				// Without the book-ride flag, a typed row is locked when view-only or in mode 1;
				// with it, the row stays editable.
				if (!fromBookRide){
					if (viewOnly){
						periodName.setEnabled(false);
						periodName.setFocusable(false);
					}
					if (mode.getMode() == 1){
						periodName.setEnabled(false);
						periodName.setFocusable(false);
					}
				}

				// The watcher is attached before the default and saved values are set, so a
				// prefilled value that fails the pattern also shows in red.
				if(pattern != null && !pattern.equals("")){
					// shows the text in red while it does not match the field's pattern
					periodName.addTextChangedListener(new TextWatcher(){
						@Override
						public void afterTextChanged(Editable s){
								// An empty value keeps the normal color, matching validateFields,
								// which never checks an empty value against a pattern.
								if (!periodName.getText().toString().matches(pattern) && !periodName.getText().toString().equals(""))
									periodName.setTextColor(getResources().getColor(R.color.red));
								else
									periodName.setTextColor(Color.parseColor("#003366"));
						}

						@Override
						public void beforeTextChanged(CharSequence s,int start,int count,int after){
						}

						@Override
						public void onTextChanged(CharSequence s,int start,int before,int count){
						}});
				}

				if (field.isRequired()){
					periodName.setHint("required");
				}
				
				if(field.getDefaultValue()!="" && field.getDefaultValue()!=null){
					periodName.setText(field.getDefaultValue());
				}

				for( FieldValue fv : fieldValues )
					try{
					if (fv.getTag().equals(field.getTagName()) && fv.getValue()!=null)
							periodName.setText(fv.getValue());
				}catch (NullPointerException npe){
				}
				allViews.add(periodName);
				editTexts.add(periodName);
				iamALayout.addView(periodName);
				mainContainer.addView(iamALayout);

				LinearLayout.LayoutParams llpClickImage =  new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);	
				llpClickImage.gravity = Gravity.CENTER_VERTICAL;
				llpClickImage.weight = 0.0f;
				llpClickImage.rightMargin = 23;

				final ImageView imageNext = new ImageView(getActivity());
				imageNext.setLayoutParams(llpClickImage);
				imageNext.setImageResource(R.drawable.x_icon);
				imageNext.setVisibility(View.GONE);
				// The visibility watcher below is attached after the prefilled text, so this check
				// sets the icon's starting state; e.g. a saved value "12" makes it visible, an
				// empty field keeps it gone.
				if (periodName.getText().length() != 0)
					imageNext.setVisibility(View.VISIBLE);
				imageNext.setBaselineAlignBottom(true);
				// Tapping the clear icon empties the field; the visibility watcher then hides the
				// icon.
				imageNext.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View clicked){
						periodName.setText("");

					}});
				// The clear icon is put in the row only when editable and in mode 0; otherwise it
				// is created but never shown.
				if (!viewOnly)
					if (mode.getMode() == 0)
						mainContainer.addView(imageNext);
				
				// the clear icon is only visible while the field has text
				periodName.addTextChangedListener(new TextWatcher(){
					@Override
					public void afterTextChanged(Editable s){
					}

					@Override
					public void beforeTextChanged(CharSequence s,int start,int count,int after){
					}

					@Override
					public void onTextChanged(CharSequence s,int start,int before,int count){
						imageNext.setVisibility(View.VISIBLE);
						if (periodName.getText().length() == 0)
							imageNext.setVisibility(View.GONE);
					}});
				fieldContainer.addView(mainContainer);
			}
		}

	}

	/**
	 * Rebuilds fieldValues from the rows: first every EditText, then every TextView, each paired
	 * with its view's tag, so the list order follows row kind rather than field order. An empty
	 * row gives an empty string, which validateFields reads as missing. pickItems is emptied as
	 * well.
	 */
	private void collectFieldValues() {
		fieldValues.clear();
		pickItems.clear();
		for (EditText et : editTexts){
			FieldValue fieldValue = new FieldValue();
			fieldValue.setTag(et.getTag().toString());
			fieldValue.setValue(et.getText().toString());
			fieldValues.add(fieldValue);
		}
		
		for (TextView tv : textViews){
			FieldValue fieldValue = new FieldValue();
			fieldValue.setTag(tv.getTag().toString());
			fieldValue.setValue(tv.getText().toString());
			fieldValues.add(fieldValue);
		}
			
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The preferences file name is "PREFS_FILE" followed by the app name.
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE"+getString(R.string.app_name), Context.MODE_PRIVATE);
		    
		rideService = ApiClient.getInstance();
		helper = AppSettings.getInstance(getActivity());
		mode = helper.getFieldMode();
		
		sessionToken = prefs.getString("SESSION_TOKEN", "");

		setHasOptionsMenu(true);
		fieldList =  helper.getRideFields();

		// Without a title extra the activity title is left as it is.
		try{
			String title = getActivity().getIntent().getExtras().get("title").toString();
			getActivity().setTitle(title);
		}catch (NullPointerException npe){}
		
		Bundle extras = getActivity().getIntent().getExtras();
		// Saved values replace the empty list made in onCreateView, so buildFieldViews can prefill
		// the rows.
		if (getActivity().getIntent().hasExtra("prfList"))
			fieldValues = (ArrayList<FieldValue>) extras.getSerializable("prfList");
		
		if (getActivity().getIntent().hasExtra("prfPickList"))
			pickItems = (ArrayList<PickItem>) extras.getSerializable("prfPickList");

		if (getActivity().getIntent().hasExtra("isOnlyViewRide"))
			viewOnly = (Boolean) extras.getSerializable("isOnlyViewRide");
		
		if (getActivity().getIntent().hasExtra("isFromBookRide"))
			fromBookRide = (Boolean) extras.getSerializable("isFromBookRide");
		
		// Rows are built in this order and listener relies on it; e.g. orders 3, 1, 2 become 1, 2,
		// 3, and the row with id 3 maps to index 2.
		Collections.sort(fieldList, new Comparator<RideField>() {
			@Override
			public int compare(final RideField object1, final RideField object2) {
				return Double.compare(object1.getOrder(), object2.getOrder());
			}
		} );
		buildFieldViews();
		
	}

	/**
	 * Only passes the call on; picker results are handled by resultListener instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((ProviderRideFieldActivity) getActivity()).setOnResultListener(resultListener);
		((ProviderRideFieldActivity) getActivity()).setOnResultListener(resultListener);
		
		rootView = inflater.inflate(R.layout.provider_fields_layout, null);

		fieldContainer = (LinearLayout) rootView.findViewById(R.id.llPFMain);
		spinner = (Spinner) rootView.findViewById(R.id.spinner1);
		fieldValues = new ArrayList<FieldValue>();
		allViews = new ArrayList<View>();
		pickItems = new ArrayList<PickItem>();
		textViews = new ArrayList<TextView>();
		editTexts = new ArrayList<EditText>();
		// A blank view without a tag, used until a spinner row is tapped.
		pendingView = new View(getActivity());
		// Placeholder mode, replaced in onActivityCreated.
		mode = new FieldMode();
		return rootView;
	}

	@Override
	public String toString() {
		return "ProviderRideFieldFragment";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The result is set and the activity finished only when validation passes; on failure an
		// alert is shown and the form stays open.
		if (itemId == R.id.menu_save) {
			collectFieldValues();
			if (validateFields()){
				Bundle args = new Bundle();
				args.putSerializable("prfList", fieldValues);
				Intent intent = new Intent();
				intent.putExtras(args);
				getActivity().setResult(getActivity().RESULT_OK, intent);
				getActivity().finish();
			}						
		} 

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles picker results passed on by the host activity. On RESULT_OK it sets the returned
	 * "value" on every TextView whose tag equals "tag_name" and resets its color. requestCode is
	 * not checked, and a missing tag_name leaves the rows untouched.
	 */
	private ProviderRideFieldActivity.OnResultListener resultListener = new ProviderRideFieldActivity.OnResultListener() {
		@Override
		public void onResult(int requestCode, int resultCode, Intent resultIntent) {
			if (resultCode == getActivity().RESULT_OK){
				String tag = resultIntent.getStringExtra("tag_name");
				if (tag != null){
				// populate the TextView that has a matching tag
					for (TextView tv : textViews){
						try{
							if (tv.getTag().equals(tag)){
								tv.setText(resultIntent.getStringExtra("value"));
								tv.setTextColor(Color.parseColor("#003366"));	
							}
						}catch (NullPointerException npe){
							// Reached when a TextView has no tag; the alert is shown once for each
							// such row.
							AppUtils.showAlertDialog(getActivity(),getActivity().getTitle().toString(), "Value was not saved",null);
						}						
					}
				}
			}   
		}
	};

}
