/*
 * Lets the user set a pickup, drop-off or stop as a street address, an airport with airline and
 * flight, or "as directed", and hands the choice back to the host activity through setResult and
 * finish in returnResult. Starting values come from the host intent's extras in onActivityCreated,
 * which relies on the views bound in onCreateView, so onCreateView must run first. Typed or
 * suggested addresses are resolved by GeocodeTask or PlaceDetailsTask, and both paths end in
 * geocodeListener.onAddressResolved. That listener adopts a complete location and, when
 * saveLocation has set pendingSave, finishes the screen. Map work goes through the MyMapActivity
 * instance hosted in a TabHost tab, and flight status comes from FlightLookupTask after
 * flightWatcher debounces edits. Most methods share currentLocation, addressType, mapMode and
 * pendingSave, so the order of calls on these fields matters.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;

import app.adapter.AirportAdapter;
import app.adapter.LocationAdapter;
import app.adapter.PlacesAdapter;
import app.config.ApiKeys;
import app.model.AddressLookupRequest;
import app.model.ApiResponse;
import app.model.AutocompleteRequest;
import app.model.FlightInfo;
import app.model.GeoPoint;
import app.model.Location2;
import app.model.LocationListResponse;
import app.model.MeetPointItem;
import app.model.RecentLocationsResponse;

import com.google.android.gms.maps.model.LatLng;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.AirportsAirlinesActivity;
import com.groundwidgets.gw.activity.MyMapActivity;
import com.groundwidgets.gw.activity.PickupDropoffLocationActivity;
import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.structs.Airline;
import com.groundwidgets.gw.structs.PlaceSuggestion;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A UI component used to enter pickup, drop-off or stop information.
 * Data can be provided manually (and geocoded), picked on the map, or taken from a list of recent locations,
 * favorite locations, or nearby airports.
 * <br>
 * This class is used by the PickupDropoffLocationActivity
 */

public class PickupDropoffFragment extends Fragment {
	/**
	 * Created empty in onActivityCreated and filled later by cacheCallback. Positions passed to
	 * favoriteSelectListener index this full list, not the filtered lists shown in adapters.
	 * onDestroy clears it.
	 */
	public List<Location2> favoriteLocations = null; 
	/**
	 * Obtained in onActivityCreated, so any code that runs before that method must not read
	 * settings through it.
	 */
	private AppSettings userSettings = null;
	private View rootView = null;
	
	/**
	 * Shared ApiClient instance; it loads favorites through getLocations and recent locations
	 * through lookupAddress, and both answer through callbacks on this fragment.
	 */
	private ApiClient cacheService = null;
	
	/**
	 * Read from shared preferences under "SESSION_TOKEN" in onCreateView, empty when none is
	 * stored, and sent with the autocomplete, favorites and recent-location requests.
	 */
	private String sessionToken = "";
	private TabHost tabHost = null;
	/**
	 * Hosts the map activity inside tabHost; the fragment lifecycle methods forward resume, pause,
	 * stop and destroy to it so the embedded activity follows the fragment.
	 */
	private LocalActivityManager localActivityManager = null;
        
	// Objects used to control images and form data
	private Button favoriteButton = null;
	private Button contactsButton = null;
	private Button deleteStopButton = null;
	/**
	 * The location being edited. showCenterPickPanel, showCurrentLocationPanel, pickListener and
	 * geocodeListener replace it with a new object, so a reference saved before those calls no
	 * longer sees later edits.
	 */
	private Location2 currentLocation = null;
	
	private AutoCompleteTextView addressInput = null;
	
	// 3000 = current position, 3001 = pick on map, 3002 = typed address
	private int mapMode = 3000;
	
	private Button currentPosButton = null;
	private Button trackCenterButton = null;
	private Button recentButton = null;
	private Button saveButton = null;

	private ImageButton addressTypeButton = null;
	private ImageButton airportTypeButton = null;
	private ImageButton asDirectedButton = null;
	
	// 0 = street address, 1 = airport, 3 = as directed
	private int addressType = 0;
	
	private LinearLayout addressLayout = null;
	private LinearLayout airportLayout = null;
	private LinearLayout asDirectedLayout = null;
	private AutoCompleteTextView airportInput = null;
	private TextView airlineText = null;
	private TextView asDirectedLabel = null;
	/**
	 * Loaded by initDefaultColor before the first setAddressType call; the unselected type buttons
	 * are painted with it.
	 */
	private int defaultColor;
	
	private TextView flightInfoText = null;
	private ImageView flightInfoArrow = null;
	private LinearLayout flightInfoLayout = null;
	private EditText flightNumberInput = null;
	/**
	 * Written on a background thread by FlightLookupTask and read on the UI thread by its
	 * onPostExecute, by geocodeListener and by showFlightInfoPopup. It stays null until the first
	 * lookup finishes.
	 */
	private FlightInfo flightInfo = null;
	private ProgressBar flightProgress = null;
	// 1100 = pickup, 1101 = drop-off, 1003 = stop
	private int pickupType = 1100;
	
	/**
	 * Set by saveLocation and cleared when a geocode or place result has been applied; while it is
	 * true the editor listener swallows every IME action.
	 */
	private boolean saveRequested = false;
	private boolean addressChanged;
	/**
	 * Set around calls made from map callbacks; while true, any focus change on an input forces
	 * the address panel and typed-address mode.
	 */
	private boolean programmaticChange = false;
	boolean mapSelection;
	
	/**
	 * Read from "TYPE_SCREEN" with 4000 as default. It decides which buttons are shown, and 4001
	 * makes airline and flight number optional in every save check.
	 */
	private int screenType = 4000;
	/**
	 * Chosen from pickupType in onActivityCreated (1003 gives 5004, 1101 gives 5001, anything else
	 * 5000) and passed unchanged to moveCamera and showPlace.
	 */
	private int mapZoom = 5000;
	/**
	 * Not reassigned in this class; while it is true, pick-on-map mode shows addressCrosshair and
	 * centers the map on the device's current location.
	 */
	private boolean useCurrentLocation = true;
	
	private LinearLayout editAirportLayout = null;
	private LinearLayout editAirlineLayout = null;
	int lastTouchAction;
	
	/**
	 * Last position chosen from the favorites, recent or nearby lists; the favorites dialog
	 * receives it as "position" so it can preselect that row.
	 */
	private int selectedIndex = 0;
	/**
	 * Tells the asynchronous resolvers that a save is waiting: when they finish with a usable
	 * location they call returnResult, and on failure they clear it. saveLocation and
	 * validateAddress set it.
	 */
	private boolean pendingSave = false;
	private CrosshairView addressCrosshair = null;
	/**
	 * Both are added over the tab content in onActivityCreated and start hidden; the tab and mode
	 * listeners toggle them.
	 */
	private CrosshairView mapCrosshair = null;
	
	/**
	 * Static and set only by isNearAirport when it returns true. The near-airport dialog text and
	 * confirmAirportClickListener read it, so they are valid only right after a true result.
	 */
	private static AddressFormatter nearbyAirport;
	
	private EditText airportNotes = null;
	private EditText addressNotes = null;
	private LinearLayout meetPointLayout = null;
	private ListPopupWindow meetPointPopup = null;
	/**
	 * meetPointList and meetPointNames are parallel: the name at index i belongs to the item at
	 * index i, which meetPointItemListener relies on when it reads both with one position.
	 */
	private ArrayList<MeetPointItem> meetPointList = null;
	private ArrayList<String> meetPointNames = null;
	private TextView meetPointText = null;
	/**
	 * Taken from MyMapActivity.getInstance() in onCreateView, right after the map tab has been
	 * added to tabHost.
	 */
	private MyMapActivity mapActivity = null;
	private MenuItem saveMenuItem = null;
	/**
	 * Taken from the "PICKUP_DATE_TIME" extra for requested types 0, 1 and -1. Flight lookups, the
	 * next-day retry and the flight popup all read it.
	 */
	private GregorianCalendar pickupDateTime = null;
	private LinearLayout mapContainer = null;
	
	public GeoPoint selectedCoordinate = null;	// Coordinates of the last geocoded or selected address.
	public static ArrayList<JSONObject> recentJsonResults;
	private boolean addressSelected = false;	// Boolean to indicate if this address has already been selected (does not need geocoding)
	private boolean locationValid = false;		// Boolean to indicate that this location is valid.
	private Dialog nearAirportDialog = null;	// Confirm location is actually near airport
	/**
	 * Set by the airport tab; showAirportPanel consumes it by clicking editAirportLayout once,
	 * which opens the airport picker at once, then resets it.
	 */
	boolean airportEditOpen = false;
	/**
	 * From the "Shuttle/Share" extra; when true, airline and flight number are optional and their
	 * hints say so.
	 */
	private boolean shuttleShare = false;

	/**
	 * Clears the notes when the address text becomes empty. Any other edit drops addressSelected
	 * and locationValid, so the next save geocodes the text again. Code that sets the text itself
	 * removes this watcher first so those flags survive.
	 */
	TextWatcher addressWatcher = new TextWatcher() {
		private Timer timer = null;
		
		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().isEmpty()) {
				addressNotes.setText("");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// With locationValid false, saveLocation in typed-address mode sends the text to
			// GeocodeTask instead of reusing currentLocation.
			addressSelected = false;
			locationValid = false;
			addressChanged = false;			
		}
	};

/**	Click event used to validate and save location data.
 *  After save, a finish() call is executed.
 */
	private OnClickListener saveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// A failure to hide the keyboard is ignored so that validation still runs.
			try {
				AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
			} catch (Exception e) {
			}
			
			// The checks are tried in order and only the first failing one shows a message; for
			// example with addressType 1 and an empty airport field only the airport prompt
			// appears, even if airline and flight are also empty.
			boolean canSave = true;
			
			if ((addressType == 0) && (AppUtils.isBlank(addressInput.getText().toString()))) {
				canSave = false;
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_address), null);
			} else if ((addressType == 0) && (PickupDropoffFragment.isNearAirport(PickupDropoffFragment.this.getActivity(), currentLocation.getCoordinate()))) {
				canSave = false;
				nearAirportDialog = AppUtils.showConfirmDialog(PickupDropoffFragment.this.getActivity(), "Address is near an Airport.\nIs this a Pick-Up at " + nearbyAirport.getName() + "\n(" + nearbyAirport.getCode() + ")?", confirmAirportClickListener, cancelAirportClickListener);
			} else if ((addressType == 1) && (AppUtils.isBlank(airportInput.getText().toString()))) {
				canSave = false;
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_airport_code), null);
			} else if ((addressType == 1) && (AppUtils.isBlank(airlineText.getText().toString())) && (screenType != 4001) && !shuttleShare && pickupType != 1101) {
				canSave = false;
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_airline_code), null);
			} else if ((addressType == 1) && (AppUtils.isBlank(flightNumberInput.getText().toString())) && (screenType != 4001) && !shuttleShare && pickupType != 1101) {
				canSave = false;
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_flight_number), null);
			}
			if (canSave) {
				// A location already taken from favorites, or "as directed", needs no geocoding
				// and is returned at once. Anything else goes through saveLocation, which returns
				// later from a callback. These checks duplicate the ones in onOptionsItemSelected and must be changed
				// together.
				if ((addressSelected) || (addressType == 3)) {
					returnResult();
				} else {
					saveLocation();
				}
			}
		}
	};
	
	/**
	 * onPreExecute copies airline, airport, flight number and the pickup date into fields on the
	 * UI thread. doInBackground passes them to buildFlightLookup and stores the answer in
	 * flightInfo. onPostExecute shows a summary and writes the flight time into currentLocation
	 * for returnResult.
	 */
	private class FlightLookupTask extends AsyncTask<String, Long, Void> {
		Dialog progressDialog = null;
		String airlineCode = "";
		String airlineName = "";
		String airportCode = "";
		String flightNumber = "";
		String flightDate = "";
		
		@Override
		protected Void doInBackground(String... params) {
			// Look up the flight for the entered airline, flight number, airport and pickup date.
			try {
				// A pickup (1100) looks up the arrival at the airport; every other type looks up
				// the departure. Exceptions are logged and leave flightInfo as it was.
				flightInfo = buildFlightLookup(userSettings.getSettings().getFlightUrl(), userSettings.getSettings().getFlightKeyA(), userSettings.getSettings().getFlightKeyB(), airlineCode, airlineName, flightNumber, airportCode, (pickupType == 1100), flightDate);
			} catch (Exception e) {
				AppUtils.logError(e);
			}    
			return null;
		}

	     protected void onProgressUpdate(Long... progress) {
	     }

	     /**
	      * Only resultCode "0" counts as found. The summary is built as HTML so the next-day date
	      * can be shown in red.
	      */
	     protected void onPostExecute(Void v) {
	    	 try {
	    		flightProgress.setVisibility(View.GONE);
	    		flightInfoText.setVisibility(View.VISIBLE);

	        	if (flightInfo != null && flightInfo.resultCode != null && flightInfo.resultCode.equals("0")) {
	        		flightInfoLayout.setClickable(true);
	        		flightInfoArrow.setVisibility(View.VISIBLE);
		        	String dateText = "";
		        	// The date has the form yyyy-MM-dd, so substring(5) drops the year and its
		        	// dash and leaves MM-dd.
		        	if (flightInfo.nextDay) {
		        		dateText = "<font color=#FF0000> on " + (pickupType == 1100 ? flightInfo.arrivalTimes.get(0).date.substring(5) : flightInfo.departureTimes.get(0).date.substring(5)) + "</font>";
		        	}
		        	// format reads the 24-hour date and time from the service; timeFormat shows it
		        	// in 12-hour form, so "14:05" is displayed as "02:05 PM".
		        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		        	SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
		        	Date actualTime;
		        	String html;
		        	if (pickupType == 1100) {
		        		actualTime = format.parse(flightInfo.arrivalTimes.get(0).date + " " + flightInfo.arrivalTimes.get(0).time);
		        		html = flightInfo.status + "<br />" + 
	    						"Arrival " + timeFormat.format(actualTime) + " " + flightInfo.arrivalTimes.get(0).timeZone +
	    						(dateText == null ? "" : dateText) +
	    						"<br />" + 
	    						(flightInfo.arrival.terminal.isEmpty() ? "" : "Terminal " + flightInfo.arrival.terminal) +
	    						(flightInfo.arrival.gate.isEmpty() ? "" : " - Gate " + flightInfo.arrival.gate) +
	    						(flightInfo.arrival.baggage.isEmpty() ? "" : " - Baggage " + flightInfo.arrival.baggage);
		        		// The parsed time is what returnResult later sends as "FLIGHT_TIME_LOCAL".
		        		currentLocation.setFlightTime(actualTime);
		        	} else {
		        		actualTime = format.parse(flightInfo.departureTimes.get(0).date + " " + flightInfo.departureTimes.get(0).time);
		        		html = flightInfo.status + "<br />" + 
	    						"Departure " + timeFormat.format(actualTime) + " " + flightInfo.departureTimes.get(0).timeZone +
	    						(dateText == null ? "" : dateText) +
	    						"<br />" + 
	    						(flightInfo.departure.terminal.isEmpty() ? "" : "Terminal " + flightInfo.departure.terminal) +
	    						(flightInfo.departure.gate.isEmpty() ? "" : " - Gate " + flightInfo.departure.gate);
	    	    		currentLocation.setFlightTime(actualTime);
		        	}
		        	flightInfoText.setText(Html.fromHtml(html));
	        	} else {
	        		// When nothing is found the row becomes plain text that cannot be tapped, and
	        		// any earlier flight time is cleared from currentLocation.
	        		flightInfoText.setText("Flight not found");
	        		flightInfoLayout.setClickable(false);
	        		flightInfoArrow.setVisibility(View.GONE);
	        		currentLocation.setFlightTime(null);
	        	}
	    	 } catch (Exception e) {
	    		 AppUtils.logError(e);
	    	 }
	    	 try {
	    		 // The dialog is only dismissed if it is showing; errors while dismissing are
	    		 // ignored.
	    		 if (progressDialog != null && progressDialog.isShowing()) {
	    			 progressDialog.dismiss();
	    		 }
	    	 } catch (Exception e) {
	    	 }
	     }

	     @Override
	     protected void onPreExecute() {
	    	// The flight row and spinner appear before the background work starts; onPostExecute
	    	// hides the spinner again.
	    	flightInfoLayout.setVisibility(View.VISIBLE);
	    	flightProgress.setVisibility(View.VISIBLE);
	    	try {
	    		airlineCode = currentLocation.getAirlineCode();
	    		airlineName = currentLocation.getAirlineName();
	    		airportCode = currentLocation.getAirportCode();
	    		flightNumber = flightNumberInput.getText().toString();
	    		// The date is built as year plus two-digit month plus two-digit day; month 3 and
	    		// day 7 become "03" and "07", appended to the four-digit year.
	    		Date pickupDate = pickupDateTime.getTime();
	    		Calendar cal = Calendar.getInstance();
	    		cal.setTime(pickupDate);
	    		flightDate = String.valueOf(cal.get(Calendar.YEAR));
	    		int month = cal.get(Calendar.MONTH) + 1;
	    		if (month < 10) {
	    			flightDate += "0" + month;
	    		} else {
	    			flightDate += String.valueOf(month);
	    		}
	    		int day = cal.get(Calendar.DAY_OF_MONTH);
	    		if (day < 10) {
	    			flightDate += "0" + day;
	    		} else {
	    			flightDate += String.valueOf(day);
	    		}
	    	} catch (Exception e) {
	    		AppUtils.logError(e);
	    	}
	     }
	}
	
	/**
	 * Returning true consumes the action. During a save every action is consumed; otherwise only
	 * the search action and IME_NULL (a hardware Enter) are swallowed, and other actions keep
	 * their default handling.
	 */
	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
	
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    	if (saveRequested) {
	    		return true;
	    	}
	        if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
	            actionId == EditorInfo.IME_NULL) {
	            return true;
	        }
	        return false;
	    }
	};

	/**
	 * Handles the favorites response started in onActivityCreated. A response code of -1 shows no
	 * alert. In settings mode 1 it then either asks for recent locations or opens the recent popup
	 * at once.
	 */
	private ApiClient.ApiCallback cacheCallback = new ApiClient.ApiCallback() {
		@Override
		public void onResponse(ApiResponse response) {
			LocationListResponse locationResponse;
			if (response.getCode() == ApiResponse.SUCCESS) {
				// Response received. Process location request.
				if (response instanceof LocationListResponse) {
					locationResponse = (LocationListResponse) response;
					// Favorites arrive asynchronously and are appended to the list created in onActivityCreated.
					// Only complete locations reach the adapter.
					PickupDropoffFragment.this.favoriteLocations.addAll(locationResponse.getLocations());
					List<Location2> favoriteList = new ArrayList<Location2>();
					if (favoriteLocations != null) {
						for (Location2 location: favoriteLocations) {
							if (isLocationComplete(location)) {
								favoriteList.add(location);
							}
						}
						PickupDropoffFragment.this.favoriteAdapter = new LocationAdapter(PickupDropoffFragment.this.getActivity(), favoriteList, false);
					} else {
						PickupDropoffFragment.this.favoriteAdapter = new LocationAdapter(PickupDropoffFragment.this.getActivity());
					}
					PickupDropoffFragment.this.favoriteAdapter.setName("AdapterDefaultLocations");
					PickupDropoffFragment.this.favoriteAdapter.notifyDataSetChanged();
				}
			} else if (response.getCode() != -1) {
				if ((response.getMessage() != null) && (response.getMessage().trim().length() != 0)) {
					AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), response.getMessage(), null);
				} else {
					AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), "An error occured", null);
				}
			}
			if (PickupDropoffFragment.this.userSettings.getSettings().getMode() == 1) {
				recentButton.setVisibility(View.VISIBLE);
				// The shared flag is cleared before the request so a request is made once per set
				// flag; recentCallback then builds the popup.
				if (AppUtils.pendingRequest) {
					AppUtils.pendingRequest = false;
					AddressLookupRequest request = new AddressLookupRequest();
					request.setApiKey("YOUR_API_KEY");
					request.setSessionToken(PickupDropoffFragment.this.sessionToken);
					PickupDropoffFragment.this.cacheService.lookupAddress(PickupDropoffFragment.this.getActivity(), recentCallback, request);
				} else {
					// With no pending request the popup is built from an empty response, and
					// showRecentLocations falls back to AppUtils.recentLocations.
					RecentLocationsResponse emptyResponse = new RecentLocationsResponse();
					showRecentLocations(emptyResponse);
				}
			}
		}
	};

	/**
	 * Builds a Location2 only to format the display text, writing it with the watcher removed so
	 * the address flags are kept. It then switches to typed-address mode and hands
	 * currentLocation, not the new object, to geocodeListener.
	 */
	private MyMapActivity.OnMapAddressListener pickupMapListener = new MyMapActivity.OnMapAddressListener() {
		@Override
		public void onAddressSelected(String landmarkName, String city,
				String street, String postalCode, String country, String state) {
			Location2 location = AppUtils.createLocation();
			if (landmarkName != null) {
				location.setLandmarkName(landmarkName);
			}
			if (street != null) {
				location.setStreet(street);
			}
			if (city != null) {
				location.setCity(city);
			}
			if (state != null) {
				location.setState(state);
			}
			if (postalCode != null) {
				location.setPostalCode(postalCode);
			}
			addressInput.removeTextChangedListener(addressWatcher);
			addressInput.setText(AppUtils.formatAddress(location.getLandmarkName(), location.getBuildingNumber(), location.getStreet(), location.getCity(), location.getState(), location.getPostalCode()));
			addressInput.addTextChangedListener(addressWatcher);
			mapMode = 3002;
			addressType = 0;
			resetPanels();
			geocodeListener.onAddressResolved(addressInput.getText().toString(), currentLocation);
		}
	};
	
	/**
	 * Common end point for every address source: map pick, current position, typed suggestion,
	 * prefilled extras and saveLocation. It adopts a complete location, moves the camera and, if a
	 * save is pending, returns the result; an incomplete one is sent to GeocodeTask.
	 */
	private MyMapActivity.OnAddressResolvedListener geocodeListener = new MyMapActivity.OnAddressResolvedListener() {
		@Override
		public void onAddressResolved(String address, Location2 location) {
	    	// An empty address cancels any pending save and shows an alert, but only while the
	    	// fragment is still attached.
	    	if (!address.isEmpty()) {
	    		addressInput.removeTextChangedListener(addressWatcher);
		    	addressInput.setText(address);
				addressInput.addTextChangedListener(addressWatcher);
		
		    	mapSelection = true;
		    	String addressNotesText = addressNotes.getText().toString();
		    	if (addressNotesText != "") {
		    		currentLocation.setNotes(addressNotesText);
		    		location.setNotes(addressNotesText);
		    	}
		    	// selectedCoordinate takes the location's coordinate even when the location is
		    	// incomplete; GeocodeTask then overwrites it.
		    	selectedCoordinate = location.getCoordinate();
		    	if ((location != null) && (isLocationComplete(location))) {
		    		currentLocation = location;
		    		// Copies the looked-up arrival time when a flight is known; with no flight
		    		// lookup the exception is logged and the save goes on without a time.
		    		try {
	    		    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    		        Date arrivalTime = format.parse(flightInfo.arrivalTimes.get(0).date + " " + flightInfo.arrivalTimes.get(0).time);
	    		        currentLocation.setFlightTime(arrivalTime);
		    		} catch (Exception e) {
		    			AppUtils.logError(e);
		    		}
		    		// In pick-on-map mode (3001) the camera move gets true as its third argument;
		    		// in other modes it gets false.
		    		if (mapMode == 3001) {
		    			mapActivity.moveCamera(new LatLng(selectedCoordinate.getLatitude(), selectedCoordinate.getLongitude()), mapZoom, true);
		    		} else {
		    			mapActivity.moveCamera(new LatLng(selectedCoordinate.getLatitude(), selectedCoordinate.getLongitude()), mapZoom, false);
		    		}

			    	// returnResult sets the result and finishes the activity, so the save ends
			    	// here.
			    	if (pendingSave) {
			    		returnResult();
			    		pendingSave = false;
			    	}
		    	} else {
		            // An incomplete location is geocoded from the displayed text; GeocodeTask
		            // finishes the save itself if pendingSave is still set.
		            GeocodeTask task = new GeocodeTask();
		            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);		    		
		    	}
	    	} else {
	    		try {
	    			if (getActivity() != null) {
	    				pendingSave = false;
	    				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), "Please enter a valid address.", null);
	    			}
	    		} catch (Exception e) {
	    			AppUtils.logError(e);
	    		}
	    	}
		}

		@Override
		public void onPlaceResolved(String name, String placeId, GeoPoint location) {
			currentLocation.setLocationType(1);
			currentLocation.setAirportName(name);
			currentLocation.setAirportCode(placeId);
			currentLocation.setCoordinate(location);
			AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
			saveRequested = false;
			if (pendingSave) {
				String flightNumber = flightNumberInput.getText().toString();
				if (!flightNumber.equals("")) {
					currentLocation.setFlightNumber(flightNumber);
				}
				String notesText = airportNotes.getText().toString();
				if (notesText != "") {
					currentLocation.setNotes(notesText);
				}
				String meetPointName = meetPointText.getText().toString();
				if ((meetPointName != null) && (meetPointName != "")) {
					// The meet point is matched by its displayed name to get its id.
					int meetPointId = AppUtils.findMeetPointId(meetPointList, meetPointName);
					currentLocation.setMeetPointId(meetPointId);
				}
				
				if (((addressType == 0) && (validateAddress())) ||
	    				((addressType == 1) && (validateAirport()))) {
					// Clearing the other type's fields leaves currentLocation holding only data
					// for the kind of location being returned.
					if (currentLocation.getLocationType() == 0) {
						currentLocation.setAirportCode("");
						currentLocation.setAirportName("");
						currentLocation.setAirlineCode("");
						currentLocation.setFlightNumber("");
					} else {
						currentLocation.setStreet("");
						currentLocation.setBuildingNumber("");
						currentLocation.setCity("");
						currentLocation.setState("");
						currentLocation.setPostalCode("");
					}
		    		onCancel();
			    	pendingSave = false;
				}
			}
		}

		// Despite its name this returns the location with RESULT_OK through returnResult and
		// finishes the activity.
		public void onCancel() {
			returnResult();
		}
	};
	
	/*
	 * Called from CenterSelect map panel
	 */
	private MyMapActivity.OnPlaceSelectedListener pickListener = new MyMapActivity.OnPlaceSelectedListener() {
		@Override
		public void onPlaceSelected(String name, Location2 result) {
			// A fresh Location2 stands in when the map gives no result, so geocodeListener gets a
			// non-null location. The new object then fails the completeness check and goes to
			// GeocodeTask.
			currentLocation = new Location2();
			if (result != null) {
				currentLocation = result;
			}
			programmaticChange = true;
        	mapSelection = false;
			geocodeListener.onAddressResolved(name, currentLocation);
			programmaticChange = false;
		}
	};

	/**
	 * Used at startup for new non-pickup entries: the place suggestions are biased toward the
	 * reported coordinate, then the camera moves with 5002 and animates to level 10.
	 */
	private MyMapActivity.OnCoordinatesSelectedListener airportMapListener = new MyMapActivity.OnCoordinatesSelectedListener() {
		@Override
		public void onCoordinatesSelected(Location2 location, String placeName, GeoPoint coordinate) {
			programmaticChange = true;
			if (coordinate != null) {
				placesAdapter.setCoordinate(coordinate);
			}
			mapActivity.moveCamera(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), 5002, true);
			mapActivity.animateTo(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), 10);
			programmaticChange = false;
		}
	};

	/**
	 * A current-position fix is treated like a resolved address, so it passes the same
	 * completeness and save logic.
	 */
	private MyMapActivity.OnCoordinatesSelectedListener currentMapListener = new MyMapActivity.OnCoordinatesSelectedListener() {
		@Override
		public void onCoordinatesSelected(Location2 location, String address, GeoPoint coordinate) {
			programmaticChange = true;
			geocodeListener.onAddressResolved(address, location);
			programmaticChange = false;
		}
	};

	/*
	 * Called when the "Current Location" button is clicked.
	 */
	private OnClickListener currentPosClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// If already in current-position mode it only refreshes; otherwise it first clears the
			// notes and hides both crosshairs, then sets mapMode after the panel is shown.
			if (mapMode == 3000) {
				showCurrentLocationPanel();
			} else {
				addressNotes.setText("");
				mapCrosshair.setVisibility(View.GONE);
				addressCrosshair.setVisibility(View.GONE);
				showCurrentLocationPanel();
				mapMode = 3000;
			}
		}
	};

	/**
	 * Switches to the airport form by clicking the airport tab, which also opens the airport
	 * picker, then fills in the nearby airport. The user stays on this screen to finish the
	 * airport details.
	 */
	private OnClickListener confirmAirportClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (nearAirportDialog != null && nearAirportDialog.isShowing()) {
				nearAirportDialog.dismiss();
			}
			airportTypeButton.performClick();
			airportInput.setText(nearbyAirport.getName() + " (" + nearbyAirport.getCode() + ")");
			currentLocation.setAirportName(nearbyAirport.getName());
			currentLocation.setAirportCode(nearbyAirport.getCode());
			currentLocation.setCoordinate(nearbyAirport.getLocation());
		}
	};
	/**
	 * Declining keeps the street address and returns it without further checks.
	 */
	private OnClickListener cancelAirportClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (nearAirportDialog != null && nearAirportDialog.isShowing()) {
				nearAirportDialog.dismiss();
			}
			returnResult();
		}
	};

	private OnClickListener recentClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button toggles the popup: tapping while it shows closes it.
			if ((recentPopup != null) && (recentPopup.isShowing())) {
				recentPopup.dismiss();
			} else if (recentPopup != null) {
				int[] location = new int[2];
				addressInput.getLocationOnScreen(location);
				// recentPopup is created by showRecentLocations; until then a tap does nothing. It
				// is positioned two input heights below the address field and 20 px in from its
				// left edge.
				recentPopup.showAtLocation(addressInput, Gravity.NO_GRAVITY, location[0]+20, location[1]+addressInput.getHeight() + addressInput.getHeight());		
			}
		}
	};

	/**
	 * Switches to pick-on-map mode. showCenterPickPanel replaces currentLocation and registers
	 * pickListener, so the map center becomes the address once the map reports it.
	 */
	private OnClickListener trackCenterClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addressNotes.setText("");
			if (useCurrentLocation) {
				mapCrosshair.setVisibility(View.GONE);
				addressCrosshair.setVisibility(View.VISIBLE);
			} else {
				mapCrosshair.setVisibility(View.GONE);
				mapCrosshair.setVisibility(View.VISIBLE);
			}
			showCenterPickPanel();
			mapMode = 3001;
		}
	};

	private OnClickListener addressTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the tab that is already selected does nothing.
			if (addressType == 0) {
				return;
			} else if (mapMode == 3001) {
				if (useCurrentLocation) {
					mapCrosshair.setVisibility(View.GONE);
					addressCrosshair.setVisibility(View.VISIBLE);
				} else {
					mapCrosshair.setVisibility(View.GONE);
					mapCrosshair.setVisibility(View.VISIBLE);
				}
			}
			
			// Markers of the previous type are removed, and resetPanels shows the address form
			// again using the current mapMode.
			mapActivity.clearMarkers();
			resetPanels();
			addressType = 0;
		}
	};

	private OnClickListener asDirectedTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Already in as-directed mode: nothing to change.
			if (addressType == 3) {
				return;
			}
			mapCrosshair.setVisibility(View.GONE);
			addressCrosshair.setVisibility(View.GONE);
			mapActivity.clearMarkers();
			showAsDirectedPanel();
			addressType = 3;
		}
	};
	
	private OnClickListener airportTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (addressType == 1) {
				return;
			}
			mapCrosshair.setVisibility(View.GONE);
			addressCrosshair.setVisibility(View.GONE);

			mapActivity.clearMarkers();
			// Setting this before showAirportPanel makes that method open the airport picker at
			// once.
			airportEditOpen = true;
			showAirportPanel();
			addressType = 1;
		}
	};

	private OnClickListener editAirportClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picked airport comes back to the host activity's onActivityResult with request
			// code 2102, not to this fragment, because startActivityForResult is called on the
			// activity.
			Intent intent = new Intent(PickupDropoffFragment.this.getActivity(), AirportsAirlinesActivity.class);
			intent.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2100);
			intent.putExtra("TYPE_MAP", pickupType);
			intent.putExtra("AIRPORT_CODE_ON_MAP", currentLocation.getAirportCode());
			intent.putExtra("Shuttle/Share", shuttleShare);
			PickupDropoffFragment.this.getActivity().startActivityForResult(intent, 2102);
		}
	};

	private OnClickListener editAirlineClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same picker in airline mode, with request code 2103, starting from the current
			// airline code.
			Intent intent = new Intent(PickupDropoffFragment.this.getActivity(), AirportsAirlinesActivity.class);
			intent.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2101);
			intent.putExtra("TYPE_MAP", pickupType);
			intent.putExtra("AIRLINE_CODE_ON_MAP", currentLocation.getAirlineCode());
			PickupDropoffFragment.this.getActivity().startActivityForResult(intent, 2103);
		}
	};

	private OnClickListener meetPointClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new popup is built on each tap from meetPointNames, modal, 1000 px wide, anchored
			// under the meet point row.
			meetPointPopup = new ListPopupWindow(PickupDropoffFragment.this.getActivity());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(PickupDropoffFragment.this.getActivity(), android.R.layout.simple_list_item_1, meetPointNames);
			meetPointPopup.setAdapter(adapter);
			meetPointPopup.setModal(true);
			meetPointPopup.setContentWidth(1000);
			meetPointPopup.setAnchorView(meetPointLayout);
			meetPointPopup.setOnItemClickListener(meetPointItemListener);
			meetPointPopup.show();
		}
	};

	private OnItemClickListener meetPointItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The same position selects the name and the id, which works because the two meet
			// point lists are parallel.
			meetPointText.setText(meetPointNames.get(position));
			currentLocation.setMeetPointId(meetPointList.get(position).getId());
			if ((meetPointPopup != null) && (meetPointPopup.isShowing())) {
				meetPointPopup.dismiss();
			}
		}
	};

	/**
	 * Receives the airport or airline picked in the picker activity. Changing airportInput or
	 * airlineText also fires flightWatcher when flight lookups are configured.
	 */
	private MyMapActivity.OnAirportAirlineListener airportAirlineListener = new MyMapActivity.OnAirportAirlineListener() {
		@Override
		public void onAirportSelected(String airportCode, String airportName, GeoPoint coordinate) {
			currentLocation.setAirportCode(airportCode);
			currentLocation.setAirportName(airportName);
			currentLocation.setCoordinate(coordinate);
			airportInput.setText(AppUtils.formatAirline(airportCode, airportName));
			// The map shows the airport at the zoom chosen for this entry type.
			mapActivity.showPlace(airportCode, airportName, mapZoom, coordinate);
		}

		@Override
		public void onAirlineSelected(String airlineCode, String airlineName) {
			currentLocation.setAirlineCode(airlineCode);
			currentLocation.setAirlineName(airlineName);
			airlineText.setText(AppUtils.formatAirline(airlineCode, airlineName));
		}
	};

	/**
	 * The position indexes the full favoriteLocations list. Type 1 opens the airport form; type 0
	 * fills the address and sets addressSelected so saving returns at once; any other type is
	 * ignored.
	 */
	private FavoriteLocationDialog.OnLocationSelectedListener favoriteSelectListener = new FavoriteLocationDialog.OnLocationSelectedListener() {
		@Override
		public void onLocationSelected(int position) {
			selectedIndex = position;
			Location2 location = favoriteLocations.get(position);
			int locationType = location.getLocationType();
			if (locationType != 0) {
				if (locationType == 1) {
					addressType = 1;
					showAirportPanel();
					airportInput.setText(location.getAirportCode());
					mapActivity.showPlace(location.getAirportCode(), location.getAirportName(), mapZoom, location.getCoordinate());
				}
			} else {
				addressInput.removeTextChangedListener(addressWatcher);
				addressInput.setText(AppUtils.formatAddress(location.getLandmarkName(), location.getBuildingNumber(), location.getStreet(), location.getCity(), location.getState(), location.getPostalCode()));
				addressInput.addTextChangedListener(addressWatcher);
				addressNotes.setText(location.getNotes());
				mapMode = 3002;
				addressType = 0;
				resetPanels();
				// When the favorite has no coordinate, an empty GeoPoint is stored until
				// searchAddress, running in the background, replaces it.
				GeoPoint coordinate = new GeoPoint();
				try {
					if (location.getCoordinate() != null) {
						coordinate = location.getCoordinate();
						mapActivity.moveCamera(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), mapZoom, false);
					} else {
						searchAddress(addressInput.getText().toString());
					}
				} catch (Exception e) {
					AppUtils.logError(e);
				}
				currentLocation.setLandmarkName(location.getLandmarkName());
				currentLocation.setBuildingNumber(location.getBuildingNumber());
				currentLocation.setStreet(location.getStreet());
				currentLocation.setCity(location.getCity());
				currentLocation.setState(location.getState());
				currentLocation.setPostalCode(location.getPostalCode());
				currentLocation.setCoordinate(coordinate);
				currentLocation.setNotes(location.getNotes());
				addressSelected = true;
			}
		}
	};

	/**
	 * Same as favorites but reads AppUtils.recentLocations and leaves addressSelected unset, so
	 * saving still goes through saveLocation.
	 */
	private FavoriteLocationDialog.OnLocationSelectedListener recentSelectListener = new FavoriteLocationDialog.OnLocationSelectedListener() {
		@Override
		public void onLocationSelected(int position) {
			selectedIndex = position;
			Location2 location = AppUtils.recentLocations.get(position);
			int locationType = location.getLocationType();
			if (locationType != 0) {
				if (locationType == 1) {
					addressType = 1;
					showAirportPanel();
					airportInput.setText(location.getAirportCode());
					mapActivity.showPlace(location.getAirportCode(), location.getAirportName(), mapZoom, location.getCoordinate());
				}
			} else {
				addressInput.removeTextChangedListener(addressWatcher);
				addressInput.setText(AppUtils.formatAddress(location.getLandmarkName(), location.getBuildingNumber(), location.getStreet(), location.getCity(), location.getState(), location.getPostalCode()));
				addressInput.addTextChangedListener(addressWatcher);
				addressNotes.setText(location.getNotes());
				mapMode = 3002;
				addressType = 0;
				resetPanels();
				GeoPoint coordinate = new GeoPoint();
				try {
					if (location.getCoordinate() != null) {
						coordinate = location.getCoordinate();
						mapActivity.moveCamera(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), mapZoom, false);
					} else {
						searchAddress(addressInput.getText().toString());
					}
				} catch (Exception e) {
					AppUtils.logError(e);
				}
				currentLocation.setLandmarkName(location.getLandmarkName());
				currentLocation.setBuildingNumber(location.getBuildingNumber());
				currentLocation.setStreet(location.getStreet());
				currentLocation.setCity(location.getCity());
				currentLocation.setState(location.getState());
				currentLocation.setPostalCode(location.getPostalCode());
				currentLocation.setCoordinate(coordinate);
				currentLocation.setNotes(location.getNotes());
			}
		}
	};

	/**
	 * The position indexes the airport list from the settings; the text is written as name
	 * followed by the code in parentheses, with no space between.
	 */
	private FavoriteLocationDialog.OnLocationSelectedListener nearbySelectListener = new FavoriteLocationDialog.OnLocationSelectedListener() {
		@Override
		public void onLocationSelected(int position) {
			selectedIndex = position;
			AddressFormatter airport = userSettings.getAirportData().airports.get(position);
			addressType = 1;
			showAirportPanel();
			airportInput.setText(airport.getName() + "(" + airport.getCode() + ")");
			mapActivity.showPlace(airport.getCode(), airport.getName(), mapZoom, airport.getLocation());
		}
	};
	
	/**
	 * doInBackground fetches the geocode JSON and yields an empty object on any network or parse
	 * failure. onPostExecute takes the first result, maps its address components and coordinate
	 * into currentLocation, and if a save is pending runs the near-airport check and validation
	 * before returning.
	 */
	private class GeocodeTask extends AsyncTask<String, Void, JSONObject> {

		String address = "";

        @Override
        protected JSONObject doInBackground(String... params) {
            address = params[0];
            try {
				// URL encoding replaces spaces with "+", so "a b" becomes "a+b".
				address = URLEncoder.encode(address, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				AppUtils.logError(e1);
			}
            HttpGet httpGet = new HttpGet(ApiClient.getServerUrl(PickupDropoffFragment.this.getActivity()) + "/maps/api/geocode/json?address=" + address + "&key=" + ApiKeys.geocodeApiKey + "&sensor=true");
            HttpClient client = new DefaultHttpClient();
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // The reader decodes UTF-8, and each char it returns is appended to the builder.
                InputStreamReader stream = new InputStreamReader(client.execute(httpGet).getEntity().getContent(), "UTF-8");
                int b;
                
                while ((b = stream.read()) != -1) {
                	char nextChar = (char)b;
                    stringBuilder.append(nextChar);
                }
                stream.close();
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Releases the client's connections whether or not the read succeeded.
            client.getConnectionManager().shutdown();
            // A network or parse failure yields an empty JSONObject. onPostExecute then throws
            // JSONException at "status", and its catch ends any pending save.
            JSONObject jsonObject = new JSONObject();
            try {
            	jsonObject = new JSONObject(stringBuilder.toString());
            } catch (JSONException e1) {
            	AppUtils.logError(e1);
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                //verify OK status
				String status = result.getString("status");
				// A non-OK status shows an alert, or a toast when the alert throws
				// NullPointerException while an activity is still attached, and returns without
				// changing pendingSave.
				if (!status.equalsIgnoreCase("OK")) {
	                try {
	                    AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), "Please enter a valid address.", null);
	                } catch (NullPointerException ne) {
	                    if (PickupDropoffFragment.this.getActivity() != null) {
	                        AppUtils.showToast(PickupDropoffFragment.this.getActivity(), "Please enter a valid address.");
	                    }
	                }
	                return;
				}
                // Only the first result is used when the service returns several candidates.
                JSONArray addressArray = result.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                //read JSONArray for postal code and country
                String buildingNumber = "";
                String street = "";
                String city = "";
                String state = "";
                String country = "";
                String postalCode = "";
                // Only the first type of each component is checked, so a component typed
                // ["locality", "political"] fills the city.
                for(int i = 0; i < addressArray.length(); i++) {
                	String type = "";
                	try {
                		JSONArray value = (JSONArray) ((JSONObject) addressArray.get(i)).get("types");
                		type = value.getString(0);                		
                	} catch (JSONException e) {
                		// If a component's types cannot be read, the loop moves to the next
                		// component and reads that one's types instead.
                		i++;
                		JSONArray value = (JSONArray) ((JSONObject) addressArray.get(i)).get("types");
                		type = value.getString(0);
                	}
                	if (type.compareTo("street_number") == 0) {
                		buildingNumber = ((JSONObject) addressArray.get(i)).getString("short_name");
                	}
                	if (((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0).compareTo("route") == 0) {
                		street = ((JSONObject) addressArray.get(i)).getString("long_name");
                	}
                	type = ((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0);
                	// Neighborhood, locality and sublocality_level_1 all write the city, so the
                	// last of them in array order wins.
                	if (type.compareTo("neighborhood") == 0) {
                		city = ((JSONObject) addressArray.get(i)).getString("long_name");
                	} else if (type.compareTo("locality") == 0) {
                		city = ((JSONObject) addressArray.get(i)).getString("long_name");
                	} else if (type.compareTo("sublocality_level_1") == 0) {
                		city = ((JSONObject) addressArray.get(i)).getString("long_name");
                	}
                	if (((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0).compareTo("administrative_area_level_1") == 0) {
                		state = ((JSONObject) addressArray.get(i)).getString("short_name");
                	}
                	if (((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0).compareTo("country") == 0) {
                		country = ((JSONObject) addressArray.get(i)).getString("short_name");
                	}
                	if (((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0).compareTo("postal_code") == 0) {
                		postalCode = ((JSONObject) addressArray.get(i)).getString("short_name");
                	}
                }
                
                //obtain our lat long
                double longitude = 0;
                double latitude = 0;
                try {
                    longitude = ((JSONArray)result.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                    latitude = ((JSONArray)result.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    // selectedCoordinate is reused and changed in place, so currentLocation and
                    // any holder of the same GeoPoint see the new values.
                    if (selectedCoordinate == null) {
                    	selectedCoordinate = new GeoPoint();
                    }
                    selectedCoordinate.setLatitude(latitude);
                    selectedCoordinate.setLongitude(longitude);
    		    	if (mapMode == 3001) {
    	    			mapActivity.moveCamera(new LatLng(selectedCoordinate.getLatitude(), selectedCoordinate.getLongitude()), mapZoom, true);
    	    		} else {
    	    			mapActivity.moveCamera(new LatLng(selectedCoordinate.getLatitude(), selectedCoordinate.getLongitude()), mapZoom, false);
    	    		}
                } catch (Exception e) {
                	AppUtils.logError(e);
                }
                currentLocation.setBuildingNumber(buildingNumber);
                currentLocation.setCity(city);
                currentLocation.setCoordinate(selectedCoordinate);
                currentLocation.setState(state);
                currentLocation.setCountryCode(country);
                currentLocation.setStreet(street);
                currentLocation.setPostalCode(postalCode);
                currentLocation.setLocationType(0);
                
                // Non-empty notes become the landmark name, which makes validateAddress accept the
                // location without street parts.
                if (!addressNotes.getText().toString().equals("")){
            		currentLocation.setLandmarkName(addressNotes.getText().toString());
                }

                AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
    			saveRequested = false;
    			if (pendingSave) {
    				// The near-airport question comes before validation; showing it ends the
    				// pending save and leaves the decision to the user.
    				if ((addressType == 0) && (isNearAirport(PickupDropoffFragment.this.getActivity(), currentLocation.getCoordinate()))) {
    					nearAirportDialog = AppUtils.showConfirmDialog(PickupDropoffFragment.this.getActivity(), "Address is near an Airport.\nIs this a Pick-Up at " + nearbyAirport.getName() + "\n(" + nearbyAirport.getCode() + ")?", confirmAirportClickListener, cancelAirportClickListener);
    					pendingSave = false;
    				} else if (((addressType == 0) && (validateAddress())) ||
    					   ((addressType == 1) && (validateAirport()))) {
    					if (currentLocation.getLocationType() == 0) {
    						currentLocation.setAirportCode("");
    						currentLocation.setAirportName("");
    						currentLocation.setAirlineCode("");
    						currentLocation.setFlightNumber("");
    					} else {
    						currentLocation.setStreet("");
    						currentLocation.setBuildingNumber("");
    						currentLocation.setCity("");
    						currentLocation.setState("");
    						currentLocation.setPostalCode("");
    					}
    					returnResult();
    					pendingSave = false;
    				}
    			}
            } catch (JSONException e) {
            	// No or incomplete geocoding response: nothing to apply, and a pending save ends
            	saveRequested = false;
            	pendingSave = false;
            }
        }

        @Override
        protected void onPreExecute(){
        }
    }
	
	
///////////////////////////////////////////
//
// Main interface methods
//
///////////////////////////////////////////

	private void initDefaultColor() {
		defaultColor = getResources().getColor(R.color.silver);
	}

	/**
	 * Registers the map listeners on the host, which must be a PickupDropoffLocationActivity for
	 * the cast to succeed. It then reads the intent extras, configures the form for the entry and
	 * screen type, starts loading favorites, and prefills the location given by the caller.
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		((PickupDropoffLocationActivity) PickupDropoffFragment.this.getActivity()).setMapAddressListener(pickupMapListener);
		((PickupDropoffLocationActivity) PickupDropoffFragment.this.getActivity()).setAirportAirlineListener(airportAirlineListener);
		addressCrosshair = new CrosshairView(PickupDropoffFragment.this.getActivity(), true);
		mapCrosshair = new CrosshairView(PickupDropoffFragment.this.getActivity(), false);
		FrameLayout tabContent = (FrameLayout) rootView.findViewById(android.R.id.tabcontent);
		tabContent.addView(addressCrosshair);
		tabContent.addView(mapCrosshair);
		mapCrosshair.setVisibility(View.GONE);
		addressCrosshair.setVisibility(View.GONE);
		setHasOptionsMenu(true);
		userSettings = AppSettings.getInstance(PickupDropoffFragment.this.getActivity());
		cacheService = ApiClient.getInstance();
		// The intent must carry extras, since getExtras() is used without a null check.
		pickupType = PickupDropoffFragment.this.getActivity().getIntent().getExtras().getInt("TYPE_MAP", 1100);
		// The as-directed option is offered only for drop-offs and stops, with the label from the
		// settings when one is set.
		if (pickupType == 1101 || pickupType == 1003) {
			asDirectedButton.setVisibility(View.VISIBLE);
			asDirectedButton.setOnClickListener(asDirectedTabClickListener);
			try {
				if (!userSettings.getSettings().getAsDirectedLabel().trim().isEmpty()) {
					asDirectedLabel.setText(userSettings.getSettings().getAsDirectedLabel());
				}
			} catch (Exception e) {
				AppUtils.logError(e);
			}
		}
		try {
			// Flight lookups only run when a flight service is configured
			if (!userSettings.getSettings().getFlightUrl().isEmpty()) {
				// Flight lookups only run when a flight service URL is set, so the watcher is
				// attached only then.
				airportInput.addTextChangedListener(flightWatcher);
				airlineText.addTextChangedListener(flightWatcher);
				flightNumberInput.addTextChangedListener(flightWatcher);
			}
		} catch (Exception e) {
		}
		// In meet point mode 1 the names are appended in list order, keeping the two meet point
		// lists parallel.
		if (userSettings.getMeetPointMode() == 1) {
			meetPointList = userSettings.getMeetPoints();
			for (MeetPointItem item : meetPointList) {
				meetPointNames.add(item.getName());
			}
		}
		String title;
		if (pickupType == 1003) {
			// Stops show "#" plus the stop id in the title and offer the delete button.
			title = getString(R.string.stop) + " #" + ApiKeys.stopId;
			deleteStopButton.setVisibility(View.VISIBLE);
		} else {
			title = getString(pickupType == 1100 ? R.string.pickup_location : R.string.dropoff_location);
		}
		PickupDropoffFragment.this.getActivity().setTitle(title);
		if (pickupType == 1003) {
			mapZoom = 5004;
		} else if (pickupType == 1101) {
			mapZoom = 5001;
		} else {
			mapZoom = 5000;
		}
		favoriteLocations = new ArrayList<Location2>();
		// Favorites load asynchronously and cacheCallback fills favoriteLocations, which was just
		// created.
		cacheService.getLocations(PickupDropoffFragment.this.getActivity(), cacheCallback, "YOUR_API_KEY", sessionToken);
		// currentLocation must exist before setAddressType and the prefill code below.
		currentLocation = AppUtils.createLocation();
		initDefaultColor();
		setAddressType(0);
		Bundle extras = PickupDropoffFragment.this.getActivity().getIntent().getExtras();
		// 0 prefills a street address, 1 an airport, 3 selects as-directed, and -1 starts from the
		// map instead of stored values.
		int requestedType = extras.getInt("TYPE_ADDRESS_ON_MAP", 0);
		shuttleShare = extras.getBoolean("Shuttle/Share", false);
		if (shuttleShare) {
			flightNumberInput.setHint(getString(R.string.flight_num) + " (" + getString(R.string.optional) + ")");
			airlineText.setHint(getString(R.string.airline) + " (" + getString(R.string.optional) + ")");
		}
		if (requestedType == 0) {
			String landmarkName = extras.getString("LANDMARK_NAME_ON_MAP", "");
			String street = extras.getString("STREET_ON_MAP", "");
			String buildingNumber = extras.getString("BUILDING_NUMBER_ON_MAP", "");
			String city = extras.getString("CITY_ON_MAP", "");
			String state = extras.getString("STATE_ON_MAP", "");
			String postalCode = extras.getString("POSTAL_CODE_ON_MAP", "");
			String notes = extras.getString("NOTES", "");
			String countryCode = extras.getString("COUNTRY_CODE", "");
			GeoPoint coordinate = (GeoPoint) extras.get("COORDINATE");
			pickupDateTime = (GregorianCalendar) extras.get("PICKUP_DATE_TIME");
			currentLocation.setLandmarkName(landmarkName);
			currentLocation.setStreet(street);
			currentLocation.setBuildingNumber(buildingNumber);
			currentLocation.setCity(city);
			currentLocation.setLocationType(requestedType);
			currentLocation.setState(state);
			currentLocation.setPostalCode(postalCode);
			currentLocation.setNotes(notes);
			currentLocation.setCoordinate(coordinate);
			currentLocation.setCountryCode(countryCode);
			// A complete incoming location is marked valid, so saveLocation adopts it instead of
			// geocoding the typed text.
			if (isLocationComplete(currentLocation)) {
				locationValid = true;
			}
			// Stored notes take priority over the landmark name for the notes box.
			if (notes != null && !notes.equals("")) {
				addressNotes.setText(notes);
			} else if (landmarkName != null && !landmarkName.equals("")) {
				addressNotes.setText(landmarkName);
			}
			addressInput.removeTextChangedListener(addressWatcher);
			addressInput.setText(AppUtils.formatAddress(landmarkName, buildingNumber, street, city, state, postalCode));
			addressInput.addTextChangedListener(addressWatcher);
			// The prefilled text goes through geocodeListener: a complete location moves the
			// camera, an incomplete one is geocoded.
			if (!addressInput.getText().toString().equals("")) {
				geocodeListener.onAddressResolved(addressInput.getText().toString(), currentLocation);
			}
			meetPointLayout.setVisibility(View.GONE);
			mapMode = 3002;
			resetPanels();
		}
		if (requestedType == 1) {
			String airportName = extras.getString("AIRPORT_NAME_ON_MAP");
			String airportCode = extras.getString("AIRPORT_CODE_ON_MAP");
			String airlineCode = extras.getString("AIRLINE_CODE_ON_MAP");
			String flightNumber = extras.getString("FLIGHT_NUMBER_ON_MAP");
			String airlineName = extras.getString("AIRLINE_NAME_ON_MAP");
			String notes = extras.getString("NOTES");
			int meetPointId = extras.getInt("MEET_POINT", -1);
			GeoPoint coordinate = (GeoPoint) extras.get("COORDINATE");
			pickupDateTime = (GregorianCalendar) extras.get("PICKUP_DATE_TIME");
			airportInput.setText(AppUtils.formatAirline(airportCode, airportName));
			try {
				// A missing airline name is looked up by code, from the settings airlines for
				// service type 1 and from the loaded airline list otherwise; the last match wins
				// and errors leave the name as it was.
				if (airlineName == null || airlineName.isEmpty()) {
					if (userSettings.getServiceType() == 1) {
						for (Airline airline : userSettings.getAirlines()) {
							if (airline.getCode().equals(airlineCode)) {
								airlineName = airline.getName();
							}
						}
					} else {
						for (Airline airline : AppUtils.loadAirlines(PickupDropoffFragment.this.getActivity())) {
							if (airline.getCode().equals(airlineCode)) {
								airlineName = airline.getName();
							}
						}
					}
				}
			} catch (Exception e) {
			}
			airlineText.setText(AppUtils.formatAirline(airlineCode, airlineName));
			flightNumberInput.setText(flightNumber);
			airportNotes.setText(notes);
			if (userSettings.getMeetPointMode() == 1) {
				meetPointLayout.setVisibility(View.VISIBLE);
				if (meetPointId != -1) {
					String meetPointName = AppUtils.findMeetPointName(meetPointList, meetPointId);
					meetPointText.setText(String.valueOf(meetPointName));
				}
			}
			showAirportPanel();
			addressType = 1;
			currentLocation.setLocationType(requestedType);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setAirportName(airportName);
			currentLocation.setAirlineCode(airlineCode);
			currentLocation.setAirlineName(airlineName);
			currentLocation.setNotes(notes);
			currentLocation.setCoordinate(coordinate);
			// The map shows the stored airport at this entry type's zoom.
			mapActivity.showPlace(airportCode, airportName, mapZoom, coordinate);
		}
		if (requestedType == 3) {
			showAsDirectedPanel();
		}
		if (requestedType == -1) {
			addressType = 0;
			pickupDateTime = (GregorianCalendar) extras.get("PICKUP_DATE_TIME");
			// New pickups switch to pick-on-map by clicking the track-center button one second
			// later; other new entries ask for the current location one second later and feed it
			// to airportMapListener.
			if (pickupType == 1100) {
				resetPanels();
				mapMode = 3000;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						trackCenterButton.performClick();
					}
				}, 1000L);
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mapActivity.requestLocation(airportMapListener);
					}
				}, 1000L);
			}
		}
		// Screen 4001 hides the airline and flight inputs, screen 4002 swaps the save button for
		// favorites and contacts, and screen 4000 labels the save button by entry type.
		screenType = extras.getInt("TYPE_SCREEN", 4000);
		if (screenType == 4001) {
			editAirlineLayout.setVisibility(View.GONE);
			flightNumberInput.setVisibility(View.GONE);
		}
		if (screenType == 4002) {
			saveButton.setVisibility(View.GONE);
			favoriteButton.setVisibility(View.VISIBLE);
			contactsButton.setVisibility(View.VISIBLE);
		}
		if (screenType == 4000) {
			favoriteButton.setVisibility(View.GONE);
			contactsButton.setVisibility(View.GONE);
			if (pickupType == 1100) {
				saveButton.setText(R.string.confirm_pickup_address);
			}
			if (pickupType == 1101) {
				saveButton.setText(R.string.set_dropoff);
			}
			if (pickupType == 1003) {
				saveButton.setText(R.string.save_info);
				// For a stop the save button is pinned to the right edge of its RelativeLayout
				// parent.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				saveButton.setLayoutParams(layoutParams);
			}
		}
		userSettings.refresh();
		// Drop-offs mark airline and flight number as optional, matching the save checks, which
		// skip them for 1101.
		if (pickupType == 1101) {
			flightNumberInput.setHint(getString(R.string.flight_num) + " (" + getString(R.string.optional) + ")");
			airlineText.setHint(getString(R.string.airline) + " (" + getString(R.string.optional) + ")");
		}
		// A resource flag can remove the airport option; isNearAirport reads the same flag and
		// then never reports a match.
		if (getResources().getBoolean(R.bool.blHideAirportLocationOptions)) {
			hideAirportOptions();
		}
	}

	/**
	 * Inflates the layout, sets up the TabHost with a LocalActivityManager that runs MyMapActivity
	 * as the map tab, binds every view and listener, and builds the places adapter shared by the
	 * address and airport inputs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	rootView = inflater.inflate(R.layout.pickup_dropoff_location_workflow, null);
    	AppUtils.applyStyle(rootView, getActivity());
    	AppUtils.applyTheme(rootView, getActivity());
    	mapContainer = (LinearLayout) rootView.findViewById(R.id.llTabHost);

		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		localActivityManager = new LocalActivityManager(PickupDropoffFragment.this.getActivity(), true);
		localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(localActivityManager);
    	// The preferences file name is "PREFS_FILE" followed by the app name.
    	SharedPreferences preferences = PickupDropoffFragment.this.getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
    	sessionToken = preferences.getString("SESSION_TOKEN", "");

    	PickupDropoffFragment.this.searchResults = new ArrayList<PlaceSuggestion>();
    	
    	TabHost.TabSpec mapTabSpec = tabHost.newTabSpec("map")
    			.setIndicator("Map", null)
    			.setContent(new Intent().setClass(PickupDropoffFragment.this.getActivity(), MyMapActivity.class));
    	tabHost.addTab(mapTabSpec);

    	// Assign reference to symbols
    	favoriteButton = (Button) rootView.findViewById(R.id.btnFavorite);
    	favoriteButton.setOnClickListener(actionClickListener);
    	contactsButton = (Button) rootView.findViewById(R.id.btnContacts);
    	contactsButton.setOnClickListener(actionClickListener);
    	deleteStopButton = (Button) rootView.findViewById(R.id.btnDeleteStop);
    	deleteStopButton.setOnClickListener(actionClickListener);
    	addressInput = (AutoCompleteTextView) rootView.findViewById(R.id.etAddress1);

    	// Configure AddressInput control with Google Places Adapter
    	AutocompleteRequest request = new AutocompleteRequest();
    	request.sessionToken = sessionToken;
    	request.apiKey = "YOUR_API_KEY";
    	request.countryRestriction = AppSettings.getInstance(PickupDropoffFragment.this.getActivity()).getCountryCode();
    	LatLng lastLocation = AppUtils.lastLocation;
    	if (lastLocation != null) {
    		request.location = new GeoPoint(lastLocation.latitude, lastLocation.longitude);
    	}
    	request.radius = 5000;
    	placesAdapter = new PlacesAdapter(PickupDropoffFragment.this.getActivity(), searchResults, request);
    	addressInput.setAdapter(placesAdapter);
    	addressInput.setOnEditorActionListener(editorActionListener);
    	addressInput.setOnFocusChangeListener(focusChangeListener);
    	addressInput.setOnItemClickListener(placeItemListener);
   		// Both inputs share the adapter, editor, focus and item listeners, so a suggestion picked
   		// in either one goes through placeItemListener.
   		addressInput.addTextChangedListener(addressWatcher);
   		
   		// Buttons
    	currentPosButton = (Button) rootView.findViewById(R.id.btnCurrentPos);
    	currentPosButton.setOnClickListener(currentPosClickListener);
    	trackCenterButton = (Button) rootView.findViewById(R.id.btnTrackCenterPos);
    	trackCenterButton.setOnClickListener(trackCenterClickListener);
    	recentButton = (Button) rootView.findViewById(R.id.btnRecentLocations);
    	saveButton = (Button) rootView.findViewById(R.id.btnSave);
    	saveButton.setOnClickListener(saveClickListener);
    	recentButton.setOnClickListener(recentClickListener);
    	addressTypeButton = (ImageButton) rootView.findViewById(R.id.btnAddress);
    	addressTypeButton.setOnClickListener(addressTabClickListener);
    	airportTypeButton = (ImageButton) rootView.findViewById(R.id.btnAirport);
    	airportTypeButton.setOnClickListener(airportTabClickListener);
    	asDirectedButton = (ImageButton) rootView.findViewById(R.id.btnAsDirected);
    	
    	addressLayout = (LinearLayout) rootView.findViewById(R.id.llAddress);
    	airportLayout = (LinearLayout) rootView.findViewById(R.id.llAirport);
    	asDirectedLayout = (LinearLayout) rootView.findViewById(R.id.llAsDirected);
    	editAirportLayout = (LinearLayout) rootView.findViewById(R.id.llEditAirport);
    	editAirlineLayout = (LinearLayout) rootView.findViewById(R.id.llEditAirline);
    	flightInfoLayout = (LinearLayout) rootView.findViewById(R.id.llFlightInfo);
    	flightInfoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Failures while building the flight popup are ignored so a tap never stops the
				// screen.
				try {
					showFlightInfoPopup(v);
				} catch (Exception e) {}
			}    		
    	});
    	editAirportLayout.setOnClickListener(editAirportClickListener);
    	editAirlineLayout.setOnClickListener(editAirlineClickListener);
    	
    	airportInput = (AutoCompleteTextView) rootView.findViewById(R.id.tvEditAirport);
    	airportInput.setAdapter(placesAdapter);
    	airportInput.setOnEditorActionListener(editorActionListener);
    	airportInput.setOnFocusChangeListener(focusChangeListener);
    	airportInput.setOnItemClickListener(placeItemListener);
   		airportInput.addTextChangedListener(addressWatcher);

    	// TextView
    	flightInfoArrow = (ImageView) rootView.findViewById(R.id.ivFlightInfoArrow);
    	flightInfoText = (TextView) rootView.findViewById(R.id.tvFlightInfo);
    	airlineText = (TextView) rootView.findViewById(R.id.tvEditAirline);
    	asDirectedLabel = (TextView) rootView.findViewById(R.id.tvAsDirectedLabel);
    	airportNotes = (EditText) rootView.findViewById(R.id.etAirportNotes);
    	addressNotes = (EditText) rootView.findViewById(R.id.etAddressNotes);
    	flightProgress = (ProgressBar) rootView.findViewById(R.id.pbFlightInfo);
    	flightNumberInput = (EditText) rootView.findViewById(R.id.etFlightNumber);
    	meetPointLayout = (LinearLayout) rootView.findViewById(R.id.llMeetPointMain);
    	meetPointLayout.setOnClickListener(meetPointClickListener);
    	meetPointText = (TextView) rootView.findViewById(R.id.tvMeetPoint);

    	(PickupDropoffFragment.this.getActivity()).registerForContextMenu(rootView);
    	
    	mapActivity = MyMapActivity.getInstance();
    	
    	// Created here so that onActivityCreated can append meet point names to them.
    	meetPointList = new ArrayList<MeetPointItem>();
    	meetPointNames = new ArrayList<String>();
    	
    	// The map reports geocoding results straight to geocodeListener.
    	mapActivity.setGeocodeListener(geocodeListener);
    	
    	return rootView;
    }

	@Override
	public String toString() {
		return "PickupDropoff";
	}

	@Override
	public void onResume() {
		// Each lifecycle step is forwarded to the embedded map activity; pause and destroy pass
		// whether the host is finishing.
		localActivityManager.dispatchResume();
    	super.onResume();
	}

	@Override
	public void onPause() {
        AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
		localActivityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}
	
	@Override
	public void onStop() {
		localActivityManager.dispatchStop();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Favorites are cleared before the embedded activity is destroyed.
		favoriteLocations.clear();
		localActivityManager.dispatchDestroy(PickupDropoffFragment.this.getActivity().isFinishing());
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_save);
		saveMenuItem = menuItem;
		// Screen 4000 uses the on-screen save button, so the menu save item is hidden there.
		if (screenType == 4000) {
        	saveMenuItem.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Runs the same checks as saveClickListener; it returns false when a check fails and true once
	 * a save has started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_save:
        	try {
        		AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
        	} catch (Exception e) {
        	}
			if ((addressType == 0) && (AppUtils.isBlank(addressInput.getText().toString()))) {
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_address), null);
				return false;
			} else if ((addressType == 0) && (PickupDropoffFragment.isNearAirport(PickupDropoffFragment.this.getActivity(), currentLocation.getCoordinate()))) {
				nearAirportDialog = AppUtils.showConfirmDialog(PickupDropoffFragment.this.getActivity(), "Address is near an Airport.\nIs this a Pick-Up at " + nearbyAirport.getName() + "\n(" + nearbyAirport.getCode() + ")?", confirmAirportClickListener, cancelAirportClickListener);
				return false;
			} else if ((addressType == 1) && (AppUtils.isBlank(airportInput.getText().toString()))) {
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_airport_code), null);
				return false;
			} else if ((addressType == 1) && (AppUtils.isBlank(airlineText.getText().toString())) && (screenType != 4001) && !shuttleShare && pickupType != 1101) {
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_airline_code), null);
				return false;
			} else if ((addressType == 1) && (AppUtils.isBlank(flightNumberInput.getText().toString())) && (screenType != 4001) && !shuttleShare && pickupType != 1101) {
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_flight_number), null);
				return false;
			}
			if ((addressSelected) || (addressType == 3)) {
				returnResult();
			} else {
				saveLocation();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private OnClickListener dismissPopupListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Closes the recent popup when its top panel is tapped; errors are ignored.
				if ((recentPopup != null) && (recentPopup.isShowing())) {
					recentPopup.dismiss();
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Rebuilt by each showRecentLocations call; recentClickListener does nothing until it exists.
	 */
	PopupWindow recentPopup = null;
	/**
	 * On success the response is cached in AppUtils.lastRecentResponse and the popup is shown;
	 * failed responses are ignored without a message.
	 */
	private ApiClient.ApiCallback recentCallback = new ApiClient.ApiCallback() {
		@Override
		public void onResponse(ApiResponse response) {
			if (response.getCode() == ApiResponse.SUCCESS) {
				// Response received. Process location request.
				if (response instanceof RecentLocationsResponse) {
					RecentLocationsResponse recentResponse = (RecentLocationsResponse) response;
					AppUtils.lastRecentResponse = recentResponse;
					showRecentLocations(recentResponse);
				}
			}
		}          
	};

	// Waits one second after the last edit of the airport, airline or flight number before looking up the flight
	private TextWatcher flightWatcher = new TextWatcher() {
		// A cancelled java.util.Timer cannot schedule again, so each edit cancels the old timer
		// and creates a new one. Three quick keystrokes therefore leave only the last task, which
		// runs one second after the final change.
		private Timer timer = new Timer();

		@Override
		public void afterTextChanged(Editable s) {
			timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer thread, so view access is posted back to the UI
					// thread. Once the fragment is detached getActivity() is null and the run is skipped.
					Activity activity = PickupDropoffFragment.this.getActivity();
					if (activity == null) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							flightInfoLayout.setVisibility(View.GONE);
							flightInfoText.setVisibility(View.GONE);
							// A lookup starts only when airline, airport and flight number are all
							// non-empty.
							if (airlineText.length() > 0 && airportInput.length() > 0 && flightNumberInput.length() > 0) {
								new FlightLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					});
				}
			}, 1000L);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Builds the flight service query with one flight, optional keys A (as is) and B
	 * (URL-encoded), the airline code joined to the flight number as ACID (airline XY with flight
	 * 123 gives ACID=XY123), and the airport with a yyyyMMdd date for arrival or departure. Any
	 * exception is logged and the last FlightInfo built is returned.
	 */
	private FlightInfo buildFlightLookup(String flightUrl, String keyA, String keyB, String airlineCode, String airlineName,
			String flightNumber, String airportCode, boolean isArrival, String flightDate) {
		FlightInfo result = new FlightInfo("");
		try {
			String url = flightUrl + "?NumberOfFlights=1&";
			if (keyA != null && keyA.length() > 0) {
				url = url + "A=" + keyA + "&";
			}
			if (keyB != null && keyB.length() > 0) {
				try {
					url = url + "B=" + URLEncoder.encode(keyB, "UTF-8") + "&";
				} catch (UnsupportedEncodingException e) {
					AppUtils.logError(e);
				}
			}
			url = url + "ACID=" + URLEncoder.encode(airlineCode.trim() + flightNumber.trim(), "UTF-8") + "&";
			if (isArrival) {
				url = url + "ARRAP=" + airportCode.trim() + "&" + "ARRDATE=" + flightDate.trim() + "&";
			} else {
				url = url + "DEPAP=" + airportCode.trim() + "&" + "DEPDATE=" + flightDate.trim() + "&";
			}
			result = new FlightInfo(url);
			// A missing airline name is filled from the name the caller knows before loading.
			if (result.airlineName == null || result.airlineName.trim().length() == 0) {
				result.airlineName = airlineName;
			}
			result.load(getContext());
			// Only a departure with result "-1" is retried, using the pickup date plus one day;
			// Calendar rolls the month and year over, so day 31 becomes day 1 of the next month.
			if (result.resultCode.equals("-1") && !isArrival) {
				// Departure not found on the pickup date: retry with the following day
				Date time = pickupDateTime.getTime();
				Calendar cal = Calendar.getInstance();
				cal.setTime(time);
				cal.add(Calendar.DATE, 1);
				// The retry takes the URL from the settings rather than the flightUrl argument;
				// doInBackground passes that same setting.
				String retryUrlBase = userSettings.getSettings().getFlightUrl();
				String nextDate = String.valueOf(cal.get(Calendar.YEAR));
				int month = cal.get(Calendar.MONTH) + 1;
				if (month < 10) {
					nextDate = nextDate + "0" + month;
				} else {
					nextDate = nextDate + String.valueOf(month);
				}
				int day = cal.get(Calendar.DAY_OF_MONTH);
				if (day < 10) {
					nextDate = nextDate + "0" + day;
				} else {
					nextDate = nextDate + String.valueOf(day);
				}
				String retryUrl = retryUrlBase + "?NumberOfFlights=1&";
				if (keyA != null && keyA.length() > 0) {
					retryUrl = retryUrl + "A=" + keyA + "&";
				}
				if (keyB != null && keyB.length() > 0) {
					try {
						retryUrl = retryUrl + "B=" + URLEncoder.encode(keyB, "UTF-8") + "&";
					} catch (UnsupportedEncodingException e) {
						AppUtils.logError(e);
					}
				}
				retryUrl = retryUrl + "ACID=" + URLEncoder.encode(airlineCode.trim() + flightNumber.trim(), "UTF-8") + "&";
				if (isArrival) {
					retryUrl = retryUrl + "ARRAP=" + airportCode.trim() + "&" + "ARRDATE=" + nextDate.trim() + "&";
				} else {
					retryUrl = retryUrl + "DEPAP=" + airportCode.trim() + "&" + "DEPDATE=" + nextDate.trim() + "&";
				}
				result = new FlightInfo(retryUrl);
				if (result.airlineName == null || result.airlineName.trim().length() == 0) {
					result.airlineName = airlineName;
				}
				result.load(getContext());
				// nextDay is set after the retry whatever it returns, and the summary and popup
				// then show the flight's date in red.
				result.nextDay = true;
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		return result;
	}

	/**
	 * Builds the popup with three lists (complete favorites, recent locations and nearby airports)
	 * plus a contacts entry, and shows it below the address or airport input for the current type.
	 * Errors are only logged.
	 */
	private void showRecentLocations(RecentLocationsResponse response) {
		try {
			LayoutInflater layoutInflater = PickupDropoffFragment.this.getActivity().getLayoutInflater();
    		View popupView = layoutInflater.inflate(R.layout.user_recent_locations_list, null);
    		recentPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		final ScrollView scrollView = (ScrollView) popupView.findViewById(R.id.svRecentLocationsMain);
    		// A one-element array lets the touch listener update the count from its inner class.
    		final int samples[]= new int[1]; // Use array to enable access in inner class
    		samples[0] = 0;
    		recentPopup.setTouchInterceptor(new OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				if (event.getAction()==MotionEvent.ACTION_MOVE){
    					samples[0]++;
    				}                            
    				// An UP after at most five MOVE events counts as a tap and closes the popup
    				// 100 ms later, giving the list's click handler time to run; longer gestures
    				// count as scrolls and are only logged.
    				if ((event.getAction()==MotionEvent.ACTION_UP) && (samples[0] <= 5)){
    					new Handler().postDelayed(new Runnable() {
    						@Override
    						public void run() {
    							try {
    								if ((recentPopup != null) && (recentPopup.isShowing())) {
    									recentPopup.dismiss();
    								}
    							} catch (Exception e) {}
    						}
    					}, 100);
    				}                            
    				else {
    					Log.e("ScrollView Touch", "Action Event: " + MotionEvent.actionToString(event.getAction())+ " Num Of Moves: " +samples[0]);
    				}   
    				
    				if (event.getAction() == MotionEvent.ACTION_UP) {
    					samples[0] = 0;	// Reset sample after each UP completed. 
    				}

    				lastTouchAction = event.getAction();
    				
    				// Returning false lets every touch still reach the popup's own views.
    				return false;    
    			}             
    		});
    		LinearLayout llSecond = (LinearLayout) popupView.findViewById(R.id.llSecond);
    		LinearLayout topPanel = (LinearLayout) popupView.findViewById(R.id.llRecentLocationsMain);
    		topPanel.setOnClickListener(dismissPopupListener);
    		
    		ListView favoriteList = (ListView) popupView.findViewById(R.id.listUserDefaultLocations);
    		
    		LinearLayout myContacts = (LinearLayout) popupView.findViewById(R.id.llMyContacts);
    	    myContacts.setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    		    	//First, see if the phone is connected to the internet
    		    	if (AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
    		    		AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
    		    	    Intent intent = new Intent(
    		    	            Intent.ACTION_PICK,
    		    	            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI
    		    	    );
    		    	    // The contact address picker answers the host activity with request code
    		    	    // 1000.
    		    	    PickupDropoffFragment.this.getActivity().startActivityForResult(intent, 1000); 	
    		    	} else {
    					AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_connection), null);
    		    	}
    			}
    	    });
    		
    		ListView recentList = (ListView) popupView.findViewById(R.id.listRecentLocations);
    		ListView nearbyList = (ListView) popupView.findViewById(R.id.lvNearbyAirports);

    		CheckBox autoDisplay = (CheckBox) popupView.findViewById(R.id.cbAutoShowRecentLocations);
    		autoDisplay.setVisibility(View.GONE);

    		final TextView favoriteListEmpty = (TextView) popupView.findViewById(R.id.tvDefaultLocationsListEmpty);
    		final TextView recentListEmpty = (TextView) popupView.findViewById(R.id.tvRecentLocationsListEmpty);
    		final TextView nearbyListEmpty = (TextView) popupView.findViewById(R.id.tvNearbyAirportListEmpty);

    		LocationAdapter tempAdapter = null;
    		// Only complete favorites are listed; a click maps the row back by id to its index in
    		// favoriteLocations.
    		final List<Location2> completeFavorites = new ArrayList<Location2>();
    		if (favoriteLocations != null) {
        		for (Location2 location : favoriteLocations) {
        			if (isLocationComplete(location)) {
        				completeFavorites.add(location);
        			}
        		}
    			tempAdapter = new LocationAdapter(PickupDropoffFragment.this.getActivity(), completeFavorites, false);
    		} else {
	    		tempAdapter = new LocationAdapter(PickupDropoffFragment.this.getActivity());
    		}
    		favoriteAdapter = tempAdapter;
    		favoriteAdapter.setName("AdapterDefaultLocations");

    		// A response with locations replaces AppUtils.recentLocations; otherwise the earlier
    		// list is shown, or an empty adapter when there is none.
    		if (response != null && response.getLocations() != null) {
    			AppUtils.recentLocations = response.getLocations();
	    		tempAdapter = new LocationAdapter(PickupDropoffFragment.this.getActivity(), AppUtils.recentLocations, true);
    		} else {
	    		if (AppUtils.recentLocations != null) {
	    			tempAdapter = new LocationAdapter(PickupDropoffFragment.this.getActivity(), AppUtils.recentLocations, true);
	    		} else {
		    		tempAdapter = new LocationAdapter(PickupDropoffFragment.this.getActivity());
	    		}
    		}
    		tempAdapter.setName("AdapterRecentLocations");
    		
    		final AirportAdapter airportAdapter;
    		List<AddressFormatter> airports = userSettings.getAirportData().airports;
    		if ((airports != null) && !airports.isEmpty()) {
        		airportAdapter = new AirportAdapter(PickupDropoffFragment.this.getActivity(), airports);
    		} else {
        		airportAdapter = new AirportAdapter(PickupDropoffFragment.this.getActivity());
    		}
    		airportAdapter.setName("AdapterNearbyAirports");
    		favoriteList.setAdapter(favoriteAdapter);
    		recentList.setAdapter(tempAdapter);
    		
    		nearbyList.setAdapter(airportAdapter);
    		
    		// Each list's height is set from its items so the three lists stack inside one
    		// ScrollView.
    		AppUtils.setListViewHeight(favoriteList);
    		AppUtils.setListViewHeight(recentList);
    		AppUtils.setListViewHeight(nearbyList);
    		
    		// An empty list is hidden with INVISIBLE, so it keeps its space, and its empty-text
    		// label is shown instead.
    		if (AppUtils.recentLocations == null || AppUtils.recentLocations.isEmpty()) {
    			recentList.setVisibility(View.INVISIBLE);
    			recentListEmpty.setVisibility(View.VISIBLE);
    		} else {
                recentList.setVisibility(View.VISIBLE);
                recentListEmpty.setVisibility(View.GONE);
    		}
    		if (completeFavorites.isEmpty()) {
    			favoriteList.setVisibility(View.INVISIBLE);
    			favoriteListEmpty.setVisibility(View.VISIBLE);
    		} else {
                favoriteList.setVisibility(View.VISIBLE);
                favoriteListEmpty.setVisibility(View.GONE);
    		}
    		if (userSettings.getAirportData().airports == null || userSettings.getAirportData().airports.isEmpty()) {
    			nearbyList.setVisibility(View.INVISIBLE);
    			nearbyListEmpty.setVisibility(View.VISIBLE);
    		} else {
    			nearbyList.setVisibility(View.VISIBLE);
    			nearbyListEmpty.setVisibility(View.GONE);
    		}
    		
    		favoriteList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						android.view.View view, int position, long id) {
					// Each favorite whose id matches the clicked row is selected and the popup
					// dismissed.
					String target = completeFavorites.get(position).getId();
					for (int i = 0; i < favoriteLocations.size(); i++) {
						if (target.equals(favoriteLocations.get(i).getId())) {
							favoriteSelectListener.onLocationSelected(i);
							recentPopup.dismiss();
						}
					}
				}
    		});
    		
    		recentList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						android.view.View view, int position, long id) {
					recentSelectListener.onLocationSelected(position);
					recentPopup.dismiss();
				}
    		});
    		
			nearbyList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						android.view.View view, int position, long id) {
					nearbySelectListener.onLocationSelected(position);
					recentPopup.dismiss();
				}
    		});
    		    		
    		// With a background drawable set and outside touches enabled, touching outside the
    		// popup closes it.
    		recentPopup.setFocusable(true);	
    		recentPopup.setBackgroundDrawable(new BitmapDrawable());
    		recentPopup.setOutsideTouchable(true);
    		int[] location = new int[2];
    		// Placed two input heights below the input and 20 px in from its left edge: an input
    		// at y 400 with height 60 puts the popup at y 520. For as-directed it is not shown.
    		if (addressType == 0) {
        		addressInput.getLocationOnScreen(location);
        		recentPopup.showAtLocation(addressInput, Gravity.NO_GRAVITY, location[0]+20, location[1]+addressInput.getHeight() + addressInput.getHeight());		
    		}
    		if (addressType == 1) {
        		airportInput.getLocationOnScreen(location);
        		recentPopup.showAtLocation(airportInput, Gravity.NO_GRAVITY, location[0]+20, location[1]+airportInput.getHeight() + airportInput.getHeight());		
    		}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}
	
	/**
	 * Markers are cleared before any button is handled. The delete action asks for confirmation,
	 * then clicks a static remove button on another fragment and finishes.
	 */
	private OnClickListener actionClickListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		PickupDropoffFragment.this.mapActivity.clearMarkers();
    		switch(v.getId()) {
			case R.id.btnContacts:
		    	if (AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
		    		AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
		    	    Intent intent = new Intent(
		    	            Intent.ACTION_PICK,
		    	            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI
		    	    );
		    	    PickupDropoffFragment.this.getActivity().startActivityForResult(intent, 1000); 
		    	} else {
					AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_connection), null);
		    	}
				break;
			case R.id.btnFavorite:
		    	if (AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
		            // The favorites dialog opens only when favorites were loaded, and starts at
		            // the last selected index.
		            if (favoriteLocations.size() > 0) {
				        FavoriteLocationDialog favLocDialog = new FavoriteLocationDialog(favoriteLocations, favoriteSelectListener);
				        Bundle args = new Bundle();
				        args.putInt("position", selectedIndex);
				        favLocDialog.setArguments(args);
				        favLocDialog.show(PickupDropoffFragment.this.getActivity().getSupportFragmentManager(), "dialog_favorite_location"); 

		            } else {
    					AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_favorite_locations), null);
		            }
		    	} else {
					AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_connection), null);
		    	}
				break;
			case R.id.btnDeleteStop:
                // delete stop dialog box
				if (AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
					AlertDialog.Builder deleteStopDialog = new AlertDialog.Builder(PickupDropoffFragment.this.getActivity());
					deleteStopDialog.setTitle("Do you want to delete this stop?");          
					deleteStopDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{          
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Button mDeleteStopButton;
							// Screen 4002 uses StopDetailFragment's button, 4000 uses
							// StopListFragment's, and any other value uses RateLookupFragment's.
							if (screenType == 4002) {
								mDeleteStopButton = StopDetailFragment.deleteStopButton;
							} else if (screenType == 4000) {
								mDeleteStopButton = StopListFragment.deleteStopButton;
							} else {
								mDeleteStopButton = RateLookupFragment.removeStopButton;
							}
							mDeleteStopButton.performClick();
							PickupDropoffFragment.this.getActivity().finish();
				        }          
					});
					deleteStopDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{          
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// nothing
						}          
					});
					deleteStopDialog.show();
		    	}
				break;
			}
    	}
	};
	
	/**
	 * A suggestion that carries an airport fills the airport form directly. Any other suggestion
	 * starts PlaceDetailsTask with a details URL and its description, and the task resolves it to
	 * an address.
	 */
	private OnItemClickListener placeItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PlaceSuggestion place = (PlaceSuggestion) parent.getItemAtPosition(position);
			AddressFormatter address = place.address;	// set when the suggestion is an airport
			if (address == null) {
				String placeId = "";
	            String description = "";
	            String addressValue = "";
	            try {
	                placeId = place.placeId;
	                description = place.description;
	                addressValue = place.description;
	            } catch (Exception e) {
	                AppUtils.logError(e);
	            }
	            // A suggestion with no description shows an alert and starts no lookup.
	            if ((addressValue == null) || (addressValue.equals(""))) {
	                AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), "No location is entered", null);
	            } else {
	                String googleAPIKey = ApiKeys.placesKey;
	                String url =
	                                    ApiClient.getServerUrl(PickupDropoffFragment.this.getActivity()) + "/maps/api/place/details/json?placeid=" +
	                                    placeId + "&fields=address_component,formatted_address,geometry,name,types" + "&key=" + googleAPIKey;
	                JSONObject param = new JSONObject();
	                try {
	                    param.put("url", url);
	                    param.put("description", description);
	                    param.put("locationName", addressValue);
	                } catch (JSONException e) {
	                    AppUtils.logError(e);
	                }
	                PlaceDetailsTask task = new PlaceDetailsTask();
	                
	        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
				}
			} else {
				airportInput.setText(AppUtils.formatAirline(address.getCode(), address.getName()));
				showAirportPanel();
				addressType = 1;
				currentLocation.setLocationType(1);
				currentLocation.setAirportCode(address.getCode());
				currentLocation.setAirportName(address.getName());
				currentLocation.setCoordinate(address.getLocation());
				mapActivity.showPlace(address.getCode(), address.getName(), mapZoom, address.getLocation());
			}
		}
	};
	
	LocationAdapter favoriteAdapter = null;
	ArrayList<PlaceSuggestion> searchResults;
	PlacesAdapter placesAdapter;
	
	/**
	 * Fires on gaining and on losing focus. Outside typed-address mode, or during a change made by
	 * code, it shows the address panel and sets mapMode to 3002.
	 */
	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if ((mapMode != 3002) || (programmaticChange)) {
				showAddressPanel();
				mapMode = 3002;
			}
		}
	};

	private void hideAirportOptions() {
		airportTypeButton.setVisibility(View.GONE);
	}

///////////////////////////////////////////
//
//Action and processing methods
//
///////////////////////////////////////////

	public static boolean isNearAirport(Context context, GeoPoint coordinate) {
		// Returns true for the first airport in AppUtils.airports closer than 3218.68 metres, as
		// measured by Location.distanceTo, and stores it in nearbyAirport. An airport 2000 m away
		// matches; one 4000 m away does not. The resource flag, a null coordinate (exception
		// logged) or no airport in range gives false.
		try {
			if (context.getResources().getBoolean(R.bool.blHideAirportLocationOptions)) {
				return false;
			}
			Location thisLocation = new Location("");
			thisLocation.setLatitude(coordinate.getLatitude());
			thisLocation.setLongitude(coordinate.getLongitude());
			for (AddressFormatter airport : AppUtils.airports) {
				Location airportLocation = new Location("");
				airportLocation.setLatitude(airport.getLocation().getLatitude());
				airportLocation.setLongitude(airport.getLocation().getLongitude());
				if (thisLocation.distanceTo(airportLocation) < 3218.68) {
					nearbyAirport = airport;
					return true;
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e);
		}
		return false;
	}
	
	/**
	 * Reads the whole response line by line, joined without line breaks, and returns its "result"
	 * object, or null on any failure. Only closing the stream can throw IOException out of this
	 * method.
	 */
	private JSONObject fetchJsonResult(String targetUrl) throws IOException {
		URL url;
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		JSONObject result = null;
		try {
			url = new URL(targetUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			
		    is = urlConnection.getInputStream();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuffer buffer = new StringBuffer();
		    String line = "";
		    while ((line = reader.readLine()) != null) {
		    	buffer.append(line);
		    }
		    // We got the entire JSON Object
		    JSONObject object = new JSONObject(buffer.toString());
		    result = new JSONObject(object.getString("result"));
		    reader.close();
		} catch (Exception e) {
			AppUtils.logError(e);
		} finally {
			if (is != null) is.close();
			if (urlConnection != null) urlConnection.disconnect();
		}
		return result;
	}

	/**
	 * doInBackground fetches the details "result" object. onPostExecute copies name, address parts
	 * and coordinate into currentLocation, switches an airport entry back to the address type,
	 * marks the location valid and passes it to geocodeListener, which returns the result if a
	 * save is pending.
	 */
	private class PlaceDetailsTask extends AsyncTask<JSONObject, Integer, JSONObject> {
		JSONObject result = null;
		String description = "";
		GeoPoint coordinate = new GeoPoint();

        @Override
        protected JSONObject doInBackground(JSONObject... param) {
    	    try {
    			result = fetchJsonResult(param[0].getString("url"));
    			description = param[0].getString("locationName");
    	    } catch (Exception e) {
    	    	AppUtils.logError(e);
    	    }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
    		String latitude = "";
    		String longitude = "";
        	String formattedAddress = "";
        	String name = "";
        	JSONArray addressComponents = null;
            if (result != null) {
                try {
                	// The suggestion's text is shown when present; the service's formatted_address
                	// is used only when it is empty.
                	if ((description != null) && !description.equals("")) {
                		formattedAddress = description;
                	} else {
                		formattedAddress = result.getString("formatted_address");
                	}
                	addressComponents = result.getJSONArray("address_components");
                	// The place name fills the notes box and becomes the landmark name.
                	addressNotes.setText(result.getString("name"));
                	name = result.getString("name");
                } catch (JSONException e) {
                	AppUtils.logError(e);
                }
                
                // Get latitude and longitude from JSON
                try {
                    JSONObject geometry = result.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    longitude = location.optString("lng");
                    latitude = location.optString("lat");
                } catch (JSONException e) {
                	AppUtils.logError(e);
                }
                coordinate.setLatitude(Double.parseDouble(latitude));
                coordinate.setLongitude(Double.parseDouble(longitude));
                
                // Parse address components
                String buildingNumber = "";
                String street = "";
                String city = "";
                String state = "";
                String country = "";
                String postalCode = "";
                if (addressComponents != null) {
	                for (int i = 0; i < addressComponents.length(); i++) {
	                	String type = "";
	                	try {
	                		type = ((JSONArray) ((JSONObject) addressComponents.get(i)).get("types")).getString(0);
	                	} catch (JSONException e) {
	                		AppUtils.logError(e);
	                	}
	    				// Each component is matched on its first type; unlike GeocodeTask,
	    				// administrative_area_level_3 also counts as the city here.
	    				switch(type) {
	    					case "street_number":
	    						try {
	    							buildingNumber = ((JSONObject) addressComponents.get(i)).getString("short_name");
	    						} catch (JSONException e) {
	    						}
	    						break;
	    					case "route":
	    						try {
	    							street = ((JSONObject) addressComponents.get(i)).getString("long_name");
	    						} catch (JSONException e) {
	    						}
	    						break;
	    					case "neighborhood":
	    					case "locality":
	    					case "sublocality_level_1":
	    					case "administrative_area_level_3":
	    						try {
	    							city = ((JSONObject) addressComponents.get(i)).getString("long_name");
	    						} catch (JSONException e) {
	    						}
	    						break;
	    					case "administrative_area_level_1":
	    						try {
	    							state = ((JSONObject) addressComponents.get(i)).getString("short_name");
	    						} catch (JSONException e) {
	    						}
	    						break;
	    					case "country":
	    						try {
	    							country = ((JSONObject) addressComponents.get(i)).getString("short_name");
	    						} catch (JSONException e) {
	    						}
	    						break;
	    					case "postal_code":
	    						try {
	    							postalCode = ((JSONObject) addressComponents.get(i)).getString("short_name");
	    						} catch (JSONException e) {
	    						}
	    						break;
	    					default:
	    						break;
	    				}
	                }
                }

                currentLocation.setLandmarkName(name);
                currentLocation.setBuildingNumber(buildingNumber);
                currentLocation.setCity(city);
                currentLocation.setStreet(street);
                currentLocation.setPostalCode(postalCode);
                currentLocation.setState(state);
                currentLocation.setCountryCode(country);
                currentLocation.setCoordinate(coordinate);
                
                if (addressType == 1) {
                	resetPanels();
                	addressType = 0;
                }
                // Marking the location valid lets a later save skip geocoding as long as the text
                // is not edited again.
                locationValid = true;
                geocodeListener.onAddressResolved(formattedAddress, currentLocation);
            } else {
            	AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), "Could not find location", "No location information could be found for the entered address, please try another address.", null);
            }
        }
	}
	
	
	/**
	 * Clears pendingSave, then tests the typed text and currentLocation's fields in order, showing
	 * the first problem found. A non-empty landmark name passes without street parts; with
	 * building number, street and city present, an empty state still fails. Returning true sets
	 * pendingSave again.
	 */
	public boolean validateAddress() {
		String address = addressInput.getText().toString();
		pendingSave = false;
		if (AppUtils.isBlank(address)) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_address), null);
			return false;
		} else if (!currentLocation.getLandmarkName().equals("")) {
			// This is some location name, not necessarily part of the address
			pendingSave = true;
			return true;
		} else if (currentLocation.getBuildingNumber().equals("")) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_building_number), null);
			return false;
		} else if (currentLocation.getStreet().equals("")) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_street_name), null);
			return false;
		} else if (currentLocation.getCity().equals("")) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_city), null);
			return false;
		} else if ((currentLocation.getBuildingNumber().equals("")) &&
				(currentLocation.getStreet().equals("")) &&
				(currentLocation.getCity().equals("")) &&
				(currentLocation.getStreet().equals("")) &&
				(currentLocation.getPostalCode().equals(""))) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_valid_address) + " or " + getString(R.string.enter_valid_city_state_zip), null);
			return false;
		} else if ((currentLocation.getCity().equals("")) ||
				(currentLocation.getState().equals(""))) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_valid_address) + " or " + getString(R.string.enter_valid_city_state_zip), null);
			return false;
		} else {
			pendingSave = true;
			return true;
		}
	}
	
	/**
	 * The airport code is always required and screen 4001 needs nothing more. Airline and flight
	 * number are required except for drop-offs and shuttle/share, and a meet point is required in
	 * meet point mode 1.
	 */
	public boolean validateAirport() {
		if (currentLocation.getAirportCode().equals("")) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_airport_code), null);
			return false;
		} else if (screenType == 4001) {
			return true;
		}
		if ((pickupType != 1101) && !shuttleShare) {
			if (currentLocation.getAirlineCode().equals("")) {
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_airline_code), null);
				return false;
			}
			if (currentLocation.getFlightNumber().equals("")) {
				AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_flight_number), null);
				return false;
			}
		}
		if ((userSettings.getMeetPointMode() == 1) &&
				(meetPointText.getText().toString().equals(""))) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.enter_meet_point), null);
			return false;
		}
		return true;
	}
	
	/**
	 * The chosen type's button turns red and the other two use defaultColor; values other than 0,
	 * 1 and 3 only set the field.
	 */
	public void setAddressType(int addrType) {
		addressType = addrType;
		switch (addrType) {
		case 0:
			addressTypeButton.setBackgroundColor(getResources().getColor(R.color.red));
			airportTypeButton.setBackgroundColor(defaultColor);
			asDirectedButton.setBackgroundColor(defaultColor);
			break;
		case 1:
			airportTypeButton.setBackgroundColor(getResources().getColor(R.color.red));
			addressTypeButton.setBackgroundColor(defaultColor);
			asDirectedButton.setBackgroundColor(defaultColor);
			break;
		case 3:
			asDirectedButton.setBackgroundColor(getResources().getColor(R.color.red));
			airportTypeButton.setBackgroundColor(defaultColor);
			addressTypeButton.setBackgroundColor(defaultColor);
			break;
		}
	}

    /**
     * Complete means non-blank city, state and postal code plus a coordinate; street is not
     * required. A null field throws inside the try and gives false.
     */
    protected boolean isLocationComplete(Location2 location) {
    	try {
    		boolean result;
    		result = !location.getCity().trim().isEmpty() && !location.getState().trim().isEmpty() && !location.getPostalCode().trim().isEmpty() && (location.getCoordinate() != null);
    		return result;
    	} catch (Exception e) {
    		AppUtils.logError(e);
    	}
		return false;
    }

	/**
	 * Fills the result extras by type and finishes the host with RESULT_OK. Fields of other types
	 * are sent as empty strings, and as-directed sends "As Directed" as both landmark name and
	 * notes.
	 */
	private void returnResult() {
		Intent intent = new Intent();
		// The local copy keeps the type fixed while the extras are written.
		int addressType = this.addressType;
		intent.putExtra("TYPE_ADDRESS_ON_MAP", addressType);
		
        if (addressType == 0) {
			intent.putExtra("LANDMARK_NAME_ON_MAP", currentLocation.getLandmarkName());
			intent.putExtra("STREET_ON_MAP", currentLocation.getStreet());
			intent.putExtra("BUILDING_NUMBER_ON_MAP", currentLocation.getBuildingNumber());
			intent.putExtra("CITY_ON_MAP", currentLocation.getCity());
			intent.putExtra("STATE_ON_MAP", currentLocation.getState());
			intent.putExtra("POSTAL_CODE_ON_MAP", currentLocation.getPostalCode());
			intent.putExtra("AIRPORT_NAME_ON_MAP", "");
			intent.putExtra("AIRPORT_CODE_ON_MAP", "");
			intent.putExtra("AIRLINE_CODE_ON_MAP", "");
			intent.putExtra("AIRLINE_NAME_ON_MAP", "");
			intent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			intent.putExtra("NOTES", currentLocation.getNotes());
			intent.putExtra("STOP_ID", ApiKeys.stopId);
			intent.putExtra("MEET_POINT", "");
			intent.putExtra("COUNTRY_CODE", currentLocation.getCountryCode());
            intent.putExtra("COORDINATE", currentLocation.getCoordinate());
        } else if (addressType == 1) {
			intent.putExtra("STREET_ON_MAP", "");
			intent.putExtra("BUILDING_NUMBER_ON_MAP", "");
			intent.putExtra("CITY_ON_MAP", "");
			intent.putExtra("STATE_ON_MAP", "");
			intent.putExtra("POSTAL_CODE_ON_MAP", "");
			intent.putExtra("AIRPORT_NAME_ON_MAP", currentLocation.getAirportName());
			intent.putExtra("AIRPORT_CODE_ON_MAP", currentLocation.getAirportCode());
			intent.putExtra("AIRLINE_CODE_ON_MAP", currentLocation.getAirlineCode());
			intent.putExtra("AIRLINE_NAME_ON_MAP", currentLocation.getAirlineName());
			intent.putExtra("FLIGHT_NUMBER_ON_MAP", currentLocation.getFlightNumber());
			intent.putExtra("NOTES", currentLocation.getNotes());
			intent.putExtra("STOP_ID", ApiKeys.stopId);
			intent.putExtra("MEET_POINT", currentLocation.getMeetPointId());
			intent.putExtra("COUNTRY_CODE", currentLocation.getCountryCode());
            intent.putExtra("COORDINATE", currentLocation.getCoordinate());
			intent.putExtra("FLIGHT_TIME_LOCAL", currentLocation.getFlightTime());
        } else {
			intent.putExtra("LANDMARK_NAME_ON_MAP", "As Directed");
			intent.putExtra("STREET_ON_MAP", "");
			intent.putExtra("BUILDING_NUMBER_ON_MAP", "");
			intent.putExtra("CITY_ON_MAP", "");
			intent.putExtra("STATE_ON_MAP", "");
			intent.putExtra("POSTAL_CODE_ON_MAP", "");
			intent.putExtra("AIRPORT_NAME_ON_MAP", "");
			intent.putExtra("AIRPORT_CODE_ON_MAP", "");
			intent.putExtra("AIRLINE_CODE_ON_MAP", "");
			intent.putExtra("AIRLINE_NAME_ON_MAP", "");
			intent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			intent.putExtra("NOTES", "As Directed");
			intent.putExtra("STOP_ID", ApiKeys.stopId);
			intent.putExtra("MEET_POINT", "");
			intent.putExtra("COUNTRY_CODE", "");
            intent.putExtra("COORDINATE", currentLocation.getCoordinate());
        }
		PickupDropoffFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
		PickupDropoffFragment.this.getActivity().finish();
	}
	
	/**
	 * Geocodes in the background through the map activity and applies the coordinate only when
	 * both latitude and longitude are non-zero, so a point with latitude 0 is treated as not
	 * found.
	 */
	public void searchAddress(String address) {
		new AsyncTask<String, Void, GeoPoint>() {

			@Override
			protected GeoPoint doInBackground(String... params) {
		        return mapActivity.geocode(address);
			}
			@Override
		    public void onPostExecute(GeoPoint coordinate) {
				if ((coordinate != null) && (coordinate.getLatitude() != 0) && (coordinate.getLongitude() != 0)) {
					currentLocation.setCoordinate(coordinate);
					mapActivity.moveCamera(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), mapZoom, false);
				}
			}

			@Override
		    public void onPreExecute() {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	
	/**
	 * pendingSave is set first so the resolvers started here know to finish the save. A street
	 * address is geocoded or resolved. In the airport branch only the panel and notes are updated,
	 * so no result is returned from here.
	 */
	public void saveLocation() {
		pendingSave = true;
		if (addressType == 0) {
			// In typed-address mode without a validated location, the typed text is geocoded.
			// Otherwise the raw text from addressInput is resolved.
			if ((mapMode == 3002) && (!locationValid)) {
				new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressInput.getText().toString());
			} else {
				showAddressPanel();
				geocodeListener.onAddressResolved(addressInput.getText().toString(), currentLocation);
			}
			currentLocation.setNotes(addressNotes.getText().toString());
		} else if (addressType == 1) {
			showAirportPanel();
			currentLocation.setNotes(airportNotes.getText().toString());
		}
		saveRequested = true;
	}
	
	/**
	 * Returns to the street address form and reruns the panel setup for the current mapMode.
	 */
	public void resetPanels() {
		setAddressType(0);
		meetPointLayout.setVisibility(View.GONE);
		addressLayout.setVisibility(View.VISIBLE);
		airportLayout.setVisibility(View.GONE);
		asDirectedLayout.setVisibility(View.GONE);
		switch (mapMode) {
		case 3000:
			showCurrentLocationPanel();
			break;
		case 3001:
			showCenterPickPanel();
			break;
		case 3002:
			showAddressPanel();
			break;
		}
		
	}
	
	/**
	 * Consumes airportEditOpen, leaves pick mode, shows meet points in mode 1, and puts the saved
	 * airport on the map when online.
	 */
	public void showAirportPanel() {
		if (airportEditOpen) {
			editAirportLayout.performClick();
		}
		airportEditOpen = false;
		mapActivity.setPickMode(false);
		setAddressType(1);
		if (userSettings.getMeetPointMode() == 1) {
			meetPointLayout.setVisibility(View.VISIBLE);
		}
		addressLayout.setVisibility(View.GONE);
		asDirectedLayout.setVisibility(View.GONE);
		airportLayout.setVisibility(View.VISIBLE);
		if (AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
			if (!currentLocation.getAirportCode().equals("")) {
				mapActivity.showPlace(currentLocation.getAirportCode(), currentLocation.getAirportName(), mapZoom, currentLocation.getCoordinate());
			}
		} else {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_connection), null);
		}
	}
	
	/**
	 * Selects as-directed and hides every form section.
	 */
	public void showAsDirectedPanel() {
		setAddressType(3);
		addressType = 3;
		meetPointLayout.setVisibility(View.GONE);
		asDirectedLayout.setVisibility(View.VISIBLE);
		addressLayout.setVisibility(View.GONE);
		airportLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Starts a new empty currentLocation and registers pickListener so the map center becomes the
	 * address. The camera centers on the device only when online and useCurrentLocation is true.
	 */
	public void showCenterPickPanel() {
		rootView.requestFocus();
		currentLocation = new Location2();
       	mapActivity.setCenterListener(pickListener);
	    addressLayout.setVisibility(View.VISIBLE);
    	airportLayout.setVisibility(View.GONE);
    	asDirectedLayout.setVisibility(View.GONE);

    	if (AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
    		if (useCurrentLocation) {
    			mapActivity.centerOnCurrentLocation();
    		}
    	} else {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_connection), null);
    	}
        mapActivity.setPickMode(true);
		AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
	}
	
	/**
	 * Starts a new empty currentLocation and asks the map for the device position, which arrives
	 * through currentMapListener; offline it only shows an alert.
	 */
	public void showCurrentLocationPanel() {
		setAddressType(0);
		rootView.requestFocus();
		currentLocation = new Location2();
        mapActivity.setPickMode(false);
        mapActivity.setCenterListener(null);
    	addressLayout.setVisibility(View.VISIBLE);
    	airportLayout.setVisibility(View.GONE);
    	asDirectedLayout.setVisibility(View.GONE);
    	
        AppUtils.hideKeyboard(PickupDropoffFragment.this.getActivity());
    	if (AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
    		mapActivity.requestLocation(currentMapListener);
    	} else {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_connection), null);
    	}
	}
	
	/**
	 * Leaves pick mode, focuses the address input and warns when offline.
	 */
	public void showAddressPanel() {
        mapActivity.setPickMode(false);
        mapActivity.setCenterListener(null);
        if (!addressInput.isFocused()) {
            addressInput.requestFocus();        	
        }
    	if (!AppUtils.isNetworkAvailable(PickupDropoffFragment.this.getActivity())) {
			AppUtils.showAlertDialog(PickupDropoffFragment.this.getActivity(), PickupDropoffFragment.this.getActivity().getTitle().toString(), getString(R.string.no_connection), null);
    	}
	}
	
	/**
	 * Shows full details of the last successful lookup; the flight row is clickable only after a
	 * success, so flightInfo is set. A next-day flight shows its date in red in place of the time
	 * zone.
	 */
	public void showFlightInfoPopup(View anchorView) {
		LayoutInflater inflater = getLayoutInflater();
		View popupLayout = inflater.inflate(R.layout.flight_info_popup, null);
		final PopupWindow popupWindow = new PopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		Button buttonPopup = (Button) popupLayout.findViewById(R.id.btnPopupDone);
		LinearLayout baggageLayout = (LinearLayout) popupLayout.findViewById(R.id.llBaggage);
		TextView mapType = (TextView) popupLayout.findViewById(R.id.tvMapType);
		TextView date = (TextView) popupLayout.findViewById(R.id.tvDate);
		TextView airport = (TextView) popupLayout.findViewById(R.id.tvAirport);
		TextView airline = (TextView) popupLayout.findViewById(R.id.tvAirline);
		TextView flightNumber = (TextView) popupLayout.findViewById(R.id.tvFlightNo);
		TextView status = (TextView) popupLayout.findViewById(R.id.tvStatus);
		TextView arrivalDepartureTitle = (TextView) popupLayout.findViewById(R.id.tvArrivalDepartureTitle);
		TextView arrivalDepartureTime = (TextView) popupLayout.findViewById(R.id.tvArrivalDepartureTime);
		TextView terminal = (TextView) popupLayout.findViewById(R.id.tvTerminal);
		TextView gate = (TextView) popupLayout.findViewById(R.id.tvGate);
		TextView baggage = (TextView) popupLayout.findViewById(R.id.tvBaggage);

		SimpleDateFormat timeParse = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
		Date actualTime;
		String dateText = "";
        if (flightInfo.nextDay) {
        	dateText = " on " + (pickupType == 1100 ? flightInfo.arrivalTimes.get(0).date.substring(5) : flightInfo.departureTimes.get(0).date.substring(5));
        }
        if (pickupType == 1100) {
			mapType.setText("Pickup");
			try {
				actualTime = timeParse.parse(flightInfo.arrivalTimes.get(0).date + " " + flightInfo.arrivalTimes.get(0).time);
			} catch (ParseException e) {
				e.printStackTrace();
				actualTime = null;
			}
			airport.setText(flightInfo.arrival.code + " - " + flightInfo.arrival.name);
	    	arrivalDepartureTitle.setText("Arrival");
	    	arrivalDepartureTime.setText(Html.fromHtml(timeFormat.format(actualTime) + " <font color=#FF0000>" + (dateText.isEmpty() ? " " + flightInfo.arrivalTimes.get(0).timeZone : dateText) + "</font>"));
	    	terminal.setText(flightInfo.arrival.terminal);
	    	gate.setText(flightInfo.arrival.gate);
	    	String baggageText = flightInfo.arrival.baggage;
	    	if (baggageText != null && !baggageText.isEmpty()) {
	    		baggageLayout.setVisibility(View.VISIBLE);
	    		baggage.setText(flightInfo.arrival.baggage);
	    	}
        } else {
			mapType.setText("Dropoff");
			try {
				actualTime = timeParse.parse(flightInfo.departureTimes.get(0).date + " " + flightInfo.departureTimes.get(0).time);
			} catch (ParseException e) {
				e.printStackTrace();
				actualTime = null;
			}
			airport.setText(flightInfo.departure.code + " - " + flightInfo.departure.name);
	    	arrivalDepartureTitle.setText("Departure");
	    	arrivalDepartureTime.setText(Html.fromHtml(timeFormat.format(actualTime) + " <font color=#FF0000>" + (dateText.isEmpty() ? " " + flightInfo.departureTimes.get(0).timeZone : dateText) + "</font>"));
	    	terminal.setText(flightInfo.departure.terminal);
	    	gate.setText(flightInfo.departure.gate);
        }
    	date.setText(pickupDateTime.getTime().toLocaleString());
    	airline.setText(flightInfo.airlineCode + " - " + flightInfo.airlineName);
    	flightNumber.setText(flightInfo.flightNumber);
    	status.setText(flightInfo.status);
    	
		buttonPopup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

		popupWindow.setFocusable(true);	
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		// The popup is centered on the root view and shifted down by one sixth of the window
		// height attribute; if that attribute is a layout constant such as MATCH_PARENT (-1),
		// integer division gives 0.
		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, getActivity().getWindow().getAttributes().height / 6);
	}
	
	/**
	 * Draws a crosshair at the center of mapContainer rather than of its own bounds, so it stays
	 * aligned with the map; the isFullScreen argument is not stored.
	 */
	private class CrosshairView extends View {
		public CrosshairView(Context context, boolean isFullScreen) {
			super(context);
		}

		@SuppressLint("DrawAllocation")
	    @Override
	    protected void onDraw(Canvas canvas) {
	        Paint paint = new Paint();
	        paint.setColor(PickupDropoffFragment.this.getActivity().getResources().getColor(R.color.dark_red));
	        paint.setStrokeWidth(PickupDropoffFragment.this.getActivity().getResources().getDimension(R.dimen.crosshair_width));
	        paint.setStyle(Paint.Style.STROKE);
			// Sizes come from mapContainer: a 1080 by 1600 container puts the center at (540,
			// 800).
			int height = mapContainer.getHeight();
			int centerX = mapContainer.getWidth() / 2;
			int centerY = height / 2;

	        int startFactor = (int) PickupDropoffFragment.this.getActivity().getResources().getDimension(R.dimen.crosshair_factor_1);
			int endFactor   = (int) PickupDropoffFragment.this.getActivity().getResources().getDimension(R.dimen.crosshair_factor_2);
	        // A circle of radius 1 marks the center, and each line runs from startFactor to
	        // endFactor away from it.
	        canvas.drawCircle(centerX, centerY, 1, paint);
	
			canvas.drawLine(centerX - startFactor, centerY, centerX - endFactor, centerY, paint);
			canvas.drawLine(centerX + startFactor, centerY, centerX + endFactor, centerY, paint);
			canvas.drawLine(centerX, centerY + endFactor, centerX, centerY + startFactor, paint);
			// The upward segment is drawn in translucent red, with alpha 0x20, after the other
			// three.
			paint.setColor(0x20FF0000);
			canvas.drawLine(centerX, centerY - endFactor, centerX, centerY - startFactor, paint);
	        super.onDraw(canvas);
	    }
	}

}
