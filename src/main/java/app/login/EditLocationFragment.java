/*
 * Runs the screen that adds or edits one saved location, entered either as an address or as an
 * airport, with a map hosted in a tab. Addresses come from several sources: typed text,
 * autocomplete picks, the map's current position or center, and fields passed by the activity.
 * Each of these goes through addressResolvedListener.onAddressResolved, which keeps
 * currentLocation when it is complete and otherwise starts GeocodeTask, while recent or saved
 * picks copy their fields directly. A save starts in onOptionsItemSelected, which checks the
 * fields and duplicate labels; submitLocation then sets awaitingValidation, so the next resolved
 * address or place sends the request, and saveCallback closes the activity on success. The
 * listeners share currentLocation, editMode, locationType and the busy and awaiting flags, and
 * onActivityCreated relies on the views bound in onCreateView.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.LocationAdapter;
import app.adapter.PlacesAdapter;
import app.config.ApiKeys;
import app.model.SaveLocationRequest;
import app.model.ApiResponse;
import app.model.LocationListResponse;
import app.model.AddressLookupRequest;
import app.model.RecentLocationsResponse;
import app.model.Location2;
import app.model.BiometricRequest;
import app.model.GeoPoint;
import app.model.RemoveLocationRequest;

import com.google.android.gms.maps.model.LatLng;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.AirportsAirlinesActivity;
import com.groundwidgets.gw.activity.EditLocationActivity;
import com.groundwidgets.gw.activity.MyMapActivity;
import com.groundwidgets.gw.components.DialogClickListener;
import com.groundwidgets.gw.structs.AddressFormatter;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by EditLocationActivity, because onActivityCreated casts getActivity() to it to
 * register listeners. The launching intent must carry the extras read there: TYPE_ADDRESS_ON_MAP,
 * LABEL_LOCATION_ON_MAP, locationNames, and the address or airport fields.
 */
public class EditLocationFragment extends Fragment {
	
	/**
	 * Inflated in onCreateView. onActivityCreated and the mode methods look up views through it, so it must be
	 * set before they run.
	 */
	private View rootView = null;
	
	// Client for the location API on the server
	private ApiClient locationApi = null;
	
	// Token for the current session
	private String sessionToken = "";
	
	// Class to keep track of tabs
	private TabHost tabHost = null;
	
	// Class to interact with application settings
	AppSettings userSettings = null;
	
	// The user's saved locations
	public List<Location2> savedLocations = null;
	
	// Hosts the map activity inside the tab
	private LocalActivityManager localActivityManager = null;
	
	// Instance of the map activity
	private MyMapActivity mapActivity = null; 
	
	// Buttons on the main screen
	private Button contactsButton = null, deleteButton = null;
	
	// Current location entered or selected by user
	private Location2 currentLocation = null;
	
	// Fields on the default entry panel
	private EditText labelInput = null; 
	// Fields on the airport entry panel
	private EditText airportLabelInput = null;
	
	/**
	 * Notes for each mode. saveLocation and saveWithoutLabel copy the one matching locationType
	 * into currentLocation just before sending.
	 */
	private EditText addressNotesInput = null, airportNotesInput = null;
	
	// Text box for the address
	private AutoCompleteTextView addressInput = null;
	
	// Map input mode: current position (3000), track center (3001), typed address (3002)
	private int editMode = 3000;
	
	/**
	 * Buttons that choose the map input mode or open the recent-locations popup.
	 * recentLocationsButton is made visible by locationsCallback only when the settings mode is 1.
	 */
	private Button currentPosButton = null, trackCenterButton = null, recentLocationsButton = null;
	/**
	 * hideAirportButton hides airportModeButton when the blHideAirportLocationOptions resource is
	 * true. airportYesClick clicks it to switch modes the same way a tap would.
	 */
	private ImageButton addressModeButton = null, airportModeButton = null;
	// To keep track of address (0) or airport (1) mode
	private int locationType = 0;
	
	/**
	 * Silver from resources, set by loadColors before the first highlightMode call in
	 * onActivityCreated. Until then it is 0, which as a colour int is fully transparent.
	 */
	private int highlightColor = 0;
	
	/**
	 * Only one panel is visible at a time: applyEditMode shows the address panel and
	 * showAirportMode shows the airport panel. highlightMode reads their visibility to decide
	 * which label to copy.
	 */
	private LinearLayout addressPanel = null, airportPanel = null;
	
	/**
	 * onOptionsItemSelected treats blank text here as "no airport chosen".
	 */
	private TextView airportNameView  = null;
	
	/**
	 * submitLocation sets editorBusy, and a finished geocode or place resolution clears it; while
	 * it is set, the address box consumes editor actions. updatingAddressText is raised only
	 * around map-driven onAddressResolved calls, so addressFocusListener still reacts during them
	 * even in typed-address mode.
	 */
	private boolean editorBusy = false, updatingAddressText = false;
	
	/**
	 * Passed to every moveCamera and showPlace call from this class.
	 */
	private int mapZoom = 5001;
	
	/**
	 * isNewLocation comes from the is_new_location extra and picks saveWithoutLabel over
	 * saveLocation. isHomeOrWork locks the label fields and changes the delete prompt.
	 * skipTextChange starts true, so the first text change does not reset currentLocation and
	 * showAddressMode does not raise the keyboard until then.
	 */
	private boolean isNewLocation = true, isHomeOrWork = false, skipTextChange = true;
	
	/**
	 * Label the screen was opened with. saveLocation and clearLocation send it as the request
	 * label, and the duplicate-label checks exempt it, so keeping the same name is accepted.
	 */
	private String labelLocation = "";
	
	// Delete confirmation dialog
	private AlertDialog confirmDialog = null;
	
	// Selects the crosshair and the center tracking in track center mode
	private boolean showAddressPanel = true;
	
	// Set while a save waits for the location to be resolved
	private boolean awaitingValidation = false;
	
	// Container of the map, used to center the crosshair
	private LinearLayout mapContainer = null;
	
	/**
	 * Draws a crosshair whose centre is computed from mapContainer's size, measured again on every
	 * draw, so it lines up with the map only while this view covers the same area.
	 */
	private class CrosshairView extends View {
		
		public CrosshairView(Context context, boolean isAirport){
			super(context);
	    }    

		@Override
		@SuppressLint("DrawAllocation") 
		protected void onDraw(Canvas canvas) {
			// Set the properties of the drawing area
			Paint paint = new Paint();
			// Resources are reached through getActivity() on each draw, so this view may only draw
			// while the fragment is attached.
			paint.setColor(getActivity().getResources().getColor(R.color.dark_red)); 
			paint.setStrokeWidth(getActivity().getResources().getDimension(R.dimen.crosshair_width));
			paint.setStyle(Paint.Style.STROKE);
			
			 // Before layout both sizes are 0, and the crosshair is then drawn around the top-left
			 // corner.
			 int height = mapContainer.getHeight();
	         int width = mapContainer.getWidth();
	         
	         int halfWidth = width / 2;
	         int halfHeight = height / 2;
	         
	        // Each arm runs from factor1 to factor2 pixels out from the centre, which leaves a gap
	        // around the centre dot when factor1 is smaller. With factor1 = 10 and factor2 = 30 on
	        // a 400x300 map, the left arm spans x 170 to 190 at y 150.
	        int factor1 = (int) getActivity().getResources().getDimension(R.dimen.crosshair_factor_1);
	        int factor2 = (int) getActivity().getResources().getDimension(R.dimen.crosshair_factor_2);
	         
			// Draw the crosshair at the center of the map
	        canvas.drawCircle(halfWidth, halfHeight, 1, paint);
			canvas.drawLine(halfWidth - factor1, halfHeight, halfWidth - factor2, halfHeight, paint);
			canvas.drawLine(halfWidth + factor1, halfHeight, halfWidth + factor2, halfHeight, paint);
			canvas.drawLine(halfWidth, halfHeight + factor2, halfWidth, halfHeight + factor1, paint);
			// The top arm is drawn last, in red at alpha 0x20, so it appears much fainter than the
			// other three arms.
			paint.setColor(0x20FF0000);
			canvas.drawLine(halfWidth, halfHeight - factor2, halfWidth, halfHeight - factor1, paint);
			
			super.onDraw(canvas);
	    } 
	}
	
	/**
	 * Added to tabcontent in onActivityCreated and hidden at first. The click handlers decide which one shows in
	 * track-center mode.
	 */
	CrosshairView addressCrosshair = null, airportCrosshair = null;
	
   // Handler for geocoding requests
   class GeocodeTask extends AsyncTask<String, Void, JSONObject> {
	/**
	 * Holds the query text, replaced by its URL-encoded form in doInBackground before the URL is
	 * built.
	 */
	String encodedAddress = "";
	
	@Override
	protected void onPreExecute() {
	}
	
	/**
	 * Runs off the UI thread and never throws. Each failure is swallowed, so an unreachable server
	 * or an unparsable body yields an empty JSONObject, which onPostExecute treats as no reply.
	 */
	@Override
	protected JSONObject doInBackground(String... locations) {
	   encodedAddress = locations[0];
	   
	   // Issue the HTTP request to Google Maps to geocode the address
	   try {
            // If encoding fails, the raw text is used unchanged.
            encodedAddress = URLEncoder.encode(encodedAddress, "utf-8");
        } catch (UnsupportedEncodingException e1) { }
		// The host comes from ApiClient.getServerUrl, with the geocode path, the encoded address
		// and the key appended as query parameters.
		String url = ApiClient.getServerUrl(getActivity()) + "/maps/api/geocode/json?address=" + encodedAddress + "&sensor=true&key="+ApiKeys.geocodeApiKey;
		
		// Create an HTTP client and get the response
	   HttpGet httpGet = new HttpGet(url);
	   HttpClient client = new DefaultHttpClient();
	   
	   StringBuilder stringBuilder = new StringBuilder();
	   try {
	       // Reads the body one char at a time through a UTF-8 reader, so multi-byte characters in
	       // names decode correctly.
	       InputStreamReader stream = new InputStreamReader(client.execute(httpGet).getEntity().getContent(), "UTF-8");
	       int b;
	       while ((b = stream.read()) != -1){
	           stringBuilder.append((char) b);
	       }
	       stream.close();
	   } catch (ClientProtocolException e)
	   { } 
	   catch (IOException e)
	   { }
	   // Reached on every path, including after a caught exception, because both catches fall
	   // through to this line.
	   client.getConnectionManager().shutdown();
	   
	   // Try processing the response
	   JSONObject jsonObject = new JSONObject();
	   // An empty or partial body makes the constructor throw, and the empty object created above
	   // is returned instead.
	   try {
		jsonObject = new JSONObject(stringBuilder.toString());
	   } catch (JSONException e)
	   { }

	   return jsonObject;
	}
	
	/**
	 * Runs on the UI thread. Turns the first result's address components and location into
	 * currentLocation and, if a save was pending, validates the entry and sends it.
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		JSONArray array;
		try {
			// Any status other than OK shows the invalid-address message and nothing is saved. A
			// missing status (no reply) ends in the return below, with a message when a save waits.
			if (!result.getString("status").equalsIgnoreCase("OK")){
				// Invalid address
				AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), "This address is invalid. Please enter a valid address.", null);
				awaitingValidation = false;
				editorBusy = false;
				return;
			}
			// Only the first result is used. An OK status with an empty results array throws here
			// and is handled like no reply.
			array = result.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
		} catch (JSONException e) {
			// No reply (for example a network failure) ends a pending save with a message.
			if (awaitingValidation) AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.no_connection), null);
			awaitingValidation = false;
			editorBusy = false;
			return;
		}

		// Attempt to extract the address components
		String buildingNumber = "", street = "", locality = "", country = "", province = "", postalCode = "";

		try {
			String tmp;
			// Each component's first type decides which field it fills, and a later component of
			// the same type overwrites an earlier one. For locality, whichever of neighborhood,
			// locality or sublocality_level_1 comes last wins: components [locality Springfield,
			// neighborhood Downtown] leave locality as Downtown.
			for (int i = 0; i < array.length(); i++) {
				try {
					tmp = ((JSONArray) ((JSONObject) array.get(i)).get("types")).getString(0);
				} catch (JSONException e) {
					tmp = ((JSONArray) ((JSONObject) array.get(++i)).get("types")).getString(0);
				}
				if(tmp.compareTo("street_number") == 0) {
					buildingNumber = ((JSONObject) array.get(i)).getString("short_name");
				}
				if(((JSONArray) ((JSONObject) array.get(i)).get("types")).getString(0).compareTo("route") == 0) {
					street = ((JSONObject) array.get(i)).getString("long_name");
				}
				tmp = ((JSONArray) ((JSONObject) array.get(i)).get("types")).getString(0);
				if(tmp.compareTo("neighborhood") == 0) {
					locality = ((JSONObject) array.get(i)).getString("long_name");
				} else if(tmp.compareTo("locality") == 0) {
					locality = ((JSONObject) array.get(i)).getString("long_name");
				} else if(tmp.compareTo("sublocality_level_1") == 0) {
					locality = ((JSONObject) array.get(i)).getString("long_name");
				}
				
				if(((JSONArray) ((JSONObject) array.get(i)).get("types")).getString(0).compareTo("administrative_area_level_1") == 0) {
					province = ((JSONObject) array.get(i)).getString("short_name");
				}
				if(((JSONArray) ((JSONObject) array.get(i)).get("types")).getString(0).compareTo("country") == 0) {
					country = ((JSONObject) array.get(i)).getString("short_name");
				}
				if(((JSONArray) ((JSONObject) array.get(i)).get("types")).getString(0).compareTo("postal_code") == 0) {
					postalCode = ((JSONObject) array.get(i)).getString("short_name");
				}
				
				// Store the geocoded position and center the map on it
				try {
					// If reading the geometry fails, only the camera move is skipped, and
					// geocodedPoint keeps its earlier value.
					double longitude = ((JSONArray) result.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
					double latitude = ((JSONArray) result.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
					if (geocodedPoint == null){
						geocodedPoint = new GeoPoint();
					}
					geocodedPoint.setLatitude(latitude);
					geocodedPoint.setLongitude(longitude);
					// The last moveCamera argument is true only in track-center mode (3001).
					if (editMode == 3001){
						mapActivity.moveCamera(
								new LatLng(geocodedPoint.getLatitude(), geocodedPoint.getLongitude()), 
								mapZoom,
								true
						);
					}else{
						mapActivity.moveCamera(
								new LatLng(geocodedPoint.getLatitude(), geocodedPoint.getLongitude()), 
								mapZoom,
								false
						);
					}
				} catch (Exception e) { }
			}
		}catch (JSONException e) {
			// A malformed component abandons the whole update. currentLocation is left untouched,
			// and editorBusy and awaitingValidation stay as they were.
			return;
		}

		// Overwrites currentLocation with the parsed fields and marks it as an address (type 0).
		// The label set here is the opening label; saveLocation and saveWithoutLabel later replace
		// it with the typed one.
		currentLocation.setLabel(labelLocation);
		currentLocation.setBuildingNumber(buildingNumber);
		currentLocation.setCity(locality);
		currentLocation.setCoordinate(geocodedPoint);
		currentLocation.setState(province);
		currentLocation.setStreet(street);
		currentLocation.setPostalCode(postalCode);
		currentLocation.setLocationType(0);
		currentLocation.setCoordinate(geocodedPoint);
		currentLocation.setCountryCode(country);
		
		// Hide the keyboard
		AppUtils.hideKeyboard(getActivity());
		editorBusy = false;
		// Only when a submit is waiting. An address near an airport first asks whether it is an
		// airport pick-up and drops the pending submit. Yes switches to airport mode, and No
		// resubmits, which is not asked again.
		if (awaitingValidation){
			// If the user is waiting for validation
			if (locationType == 0 && !airportDeclined && isNearAirport(getActivity(), currentLocation.getCoordinate())){
				airportPromptDialog = AppUtils.showConfirmDialog(
						getActivity(), 
						"Address is near an Airport.\nIs this a Pick-Up at " + nearbyAirport.getCode() + "\n(" + nearbyAirport.getName() + ")?", 
						airportYesClick, 
						airportNoClick);
				awaitingValidation = false;
				return;
			}

			// Each validator shows its own message on failure, and then nothing is sent while
			// awaitingValidation is cleared below.
			if ((locationType == 0 && validateAddress()) 
				|| (locationType == 1 && validateAirport())) {
				// If the user is entering an address location, but also selected airports
				if (currentLocation.getLocationType() == 0) {
					currentLocation.setAirportName("");
					currentLocation.setAirportCode("");
					currentLocation.setDescription("");
					currentLocation.setMapUrl("");
				} else {
					currentLocation.setStreet("");
					currentLocation.setBuildingNumber("");
				}
				// New locations go out with an empty request label, while edits send
				// labelLocation.
				if (isNewLocation) {
					saveWithoutLabel();
				} else {
					saveLocation();
				}
			}
			awaitingValidation = false;
		}
	  }
	
   }
   
   /**
    * Fetches place details for an autocomplete pick and passes them to addressResolvedListener,
    * which then keeps or geocodes them like any other address.
    */
   private class PlaceDetailsTask extends AsyncTask<JSONObject, Integer, JSONObject> {
	   
	    JSONObject placeDetails  = null;
	    String locationName = "";
	    
	    /**
	     * A fresh GeoPoint per task, so each lookup stores its own coordinate object in
	     * currentLocation.
	     */
	    GeoPoint coordinate = new GeoPoint();
	    
	    @Override
	    protected JSONObject doInBackground(JSONObject... urls) {
	    	try {
	    		placeDetails = fetchJson(urls[0].getString("url"));
	    		// A failed fetch leaves placeDetails null, which onPostExecute reports as "Could not
	    		// find location".
	    		locationName = urls[0].getString("locationName");
			} catch (Exception e) {}
	    	
	        return placeDetails;
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) {
	      JSONArray addressComponents = null;
	      String loc_name = "", name = "", buildingNumber = "", streetName = "", locality = "", state = "", country = "", postalCode = "";
	      String latitude = "", longitude = "";

	      if (result != null){
		      try {
		    	// The suggestion text the user picked is preferred as the display string, with
		    	// formatted_address as the fallback.
		    	loc_name = locationName != null && locationName != "" ? locationName : result.getString("formatted_address");
		    	addressComponents = result.getJSONArray("address_components");
		    	// If address_components or name is missing, the catch leaves name empty, and the
		    	// address fields keep their blanks.
		    	name = result.getString("name");
			  } catch (JSONException e) {
				name = "";
			  }
		      
		      try {
				JSONObject geometry = result.getJSONObject("geometry");
				JSONObject loc = geometry.getJSONObject("location");
				// optString returns the number as text, or an empty string when the key is
				// missing.
				latitude = loc.optString("lat");
				longitude =  loc.optString("lng");
			  } catch (JSONException e) {
				longitude = "";
			  }
		      
		      String type = "";
		      coordinate.setLatitude(Double.parseDouble(latitude));
		      coordinate.setLongitude(Double.parseDouble(longitude));
		      // Applies the same component rules as GeocodeTask, but each lookup is guarded
		      // separately, so one malformed component only leaves that field blank.
		      if (addressComponents != null){
			      for (int i = 0; i < addressComponents.length(); i++) {
					type = "";
					try {
						type = ((JSONArray) ((JSONObject) addressComponents.get(i)).get("types")).getString(0);
					} catch (JSONException e) { }
					
					if(type.compareTo("street_number") == 0) {
						try {
							buildingNumber = ((JSONObject) addressComponents.get(i)).getString("short_name");
						} catch (JSONException e) { }
					}
					type = "";
					try {
						type = ((JSONArray) ((JSONObject) addressComponents.get(i)).get("types")).getString(0);
					} catch (JSONException e) { }
					if(type.compareTo("route") == 0) {
						try {
							streetName = ((JSONObject) addressComponents.get(i)).getString("long_name");
						} catch (JSONException e) { }
					}
					type = "";
					try {
						type = ((JSONArray) ((JSONObject) addressComponents.get(i)).get("types")).getString(0);
					} catch (JSONException e) { }
					
					if(type.compareTo("neighborhood") == 0) {
						try {
							locality = ((JSONObject) addressComponents.get(i)).getString("long_name");
						} catch (JSONException e) { }
					} else if(type.compareTo("locality") == 0) {
						try {
							locality = ((JSONObject) addressComponents.get(i)).getString("long_name");
						} catch (JSONException e) { }
					} else if(type.compareTo("sublocality_level_1") == 0) {
						try {
							locality = ((JSONObject) addressComponents.get(i)).getString("long_name");
						} catch (JSONException e) { }
					}
					type = "";
					try {
						type = ((JSONArray) ((JSONObject) addressComponents.get(i)).get("types")).getString(0);
					} catch (JSONException e) { }
					if(type.compareTo("administrative_area_level_1") == 0) {
						try {
							state = ((JSONObject) addressComponents.get(i)).getString("short_name");
						} catch (JSONException e) { }
					}
					type = "";
					try {
						type = ((JSONArray) ((JSONObject) addressComponents.get(i)).get("types")).getString(0);
					} catch (JSONException e) { }
					if(type.compareTo("country") == 0) {
						try {
							country = ((JSONObject) addressComponents.get(i)).getString("short_name");
						} catch (JSONException e) { }
					}
					type = "";
					try {
						type = ((JSONArray) ((JSONObject) addressComponents.get(i)).get("types")).getString(0);
					} catch (JSONException e) { }
					if(type.compareTo("postal_code") == 0) {
						try {
							postalCode = ((JSONObject) addressComponents.get(i)).getString("short_name");
						} catch (JSONException e) { }
					}
	    	  }
		      }
		      // Writes into the existing currentLocation rather than a new object, so fields not
		      // set here, such as label, notes and type, keep their values.
		      currentLocation.setLandmarkName(name);
			  currentLocation.setBuildingNumber(buildingNumber);
			  currentLocation.setCity(locality);
			  currentLocation.setState(state);
			  currentLocation.setStreet(streetName);
			  currentLocation.setPostalCode(postalCode);
			  currentLocation.setCountryCode(country);
			  currentLocation.setCoordinate(coordinate);
			  // Marks that currentLocation holds looked-up details, so submitLocation passes it on
			  // instead of starting from a blank Location2.
			  hasAddressDetails = true;
			  // onAddressResolved keeps currentLocation when it is complete, and otherwise
			  // geocodes loc_name.
			  addressResolvedListener.onAddressResolved(loc_name, currentLocation);
	      }else{
	    	  AppUtils.showAlertDialog(getActivity(), "Could not find location", "No location information could be found for the entered address, please try another address.", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {  }	  
	    	  });
	      }
	    }
	
	}  
   
   /**
    * Appends the server's saved locations to savedLocations. A failed call adds nothing but still
    * runs the recent-locations setup below.
    */
   private ApiClient.ApiCallback locationsCallback = new ApiClient.ApiCallback() {
	   
	@Override
	public void onResponse(ApiResponse response) {
		if (response.getCode() == ApiResponse.SUCCESS && response instanceof LocationListResponse){
			LocationListResponse listResponse = (LocationListResponse) response; 
			savedLocations.addAll(listResponse.getLocations());
		}
		// Settings mode 1 enables recent locations. If AppUtils.pendingRequest is set, one
		// lookupAddress call is issued and the flag is cleared, so it runs only once; otherwise
		// the popup is built now from an empty response.
		if (userSettings.getSettings().getMode() == 1) {
			// Allow use of recent locations
			recentLocationsButton.setVisibility(View.VISIBLE);
			if (AppUtils.pendingRequest){
				AppUtils.pendingRequest = false;
				AddressLookupRequest request = new AddressLookupRequest();
				request.setApiKey("YOUR_API_KEY");
				request.setSessionToken(sessionToken);
				locationApi.lookupAddress(getActivity(), recentLocationsCallback, request);
			}else{
				// Show the current list of recent locations
				showRecentLocations(new RecentLocationsResponse());
			}
		}
	}
   };
   
   /**
    * Toggles the popup, placing it 20 px right of the address box and a quarter of the box height
    * below its bottom edge. For a box at (40, 200) with height 80, it opens at (60, 300).
    */
   private View.OnClickListener recentButtonClick = new View.OnClickListener() {
	@Override public void onClick(View v) {
		if (recentPopup != null && recentPopup.isShowing()){
			recentPopup.dismiss();
		}else{
			// Before the recent-locations fetch answers, or when it failed, the popup is built
			// from the lists already loaded.
			if (recentPopup == null) showRecentLocations(null);
			int[] p = new int[2];
			// Show the user's recent locations
			addressInput.getLocationOnScreen(p);
			recentPopup.showAtLocation(addressInput, Gravity.NO_GRAVITY, p[0] + 20, p[1] + addressInput.getHeight() + (addressInput.getHeight() / 4) );
		}
	}  
   
   };
   
   /**
    * position indexes AppUtils.recentLocations, the same list showRecentLocations gave the recent
    * adapter, so the two must stay in step.
    */
   private LocationList.ItemClickListener recentItemClick = new LocationList.ItemClickListener() {
	@Override public void onItemClick(int position) {
		final Location2 selectedLocation = AppUtils.recentLocations.get(position);
			// Location types other than 0 and 1 are ignored.
			switch (selectedLocation.getLocationType()){
				case 0:
					// Copy the corresponding address into the text box
					addressInput.setText(AppUtils.formatAddress(
							selectedLocation.getLandmarkName(), 
							selectedLocation.getBuildingNumber(), 
							selectedLocation.getStreet(), 
							selectedLocation.getCity(),
							selectedLocation.getState(), 
							selectedLocation.getPostalCode()
					)
					);
					addressNotesInput.setText(selectedLocation.getNotes());
					// editMode is set before applyEditMode, so that method runs showAddressMode.
					editMode = 3002;
					locationType = 0;
					// And center the map
					applyEditMode();
					// Stays an empty point only when the stored location has no coordinate, so
					// currentLocation never receives a null coordinate from this path.
					GeoPoint pt = new GeoPoint();
					
					try{
						if (selectedLocation.getCoordinate() != null){
							pt = selectedLocation.getCoordinate();
							mapActivity.moveCamera(
									new LatLng(pt.getLatitude(), pt.getLongitude()), 
									mapZoom,
									false
							);
						}
					}catch (Exception p){
						AppUtils.logError(p);
					}
					
					// Store that location in the current location object
					currentLocation.setLandmarkName(selectedLocation.getLandmarkName());
					currentLocation.setBuildingNumber(selectedLocation.getBuildingNumber());
					currentLocation.setStreet(selectedLocation.getStreet());
					currentLocation.setCity(selectedLocation.getCity());
					currentLocation.setState(selectedLocation.getState());
					currentLocation.setPostalCode(selectedLocation.getPostalCode());
					currentLocation.setCoordinate(pt);
					currentLocation.setNotes(selectedLocation.getNotes());
					
				break;
				// showAirportMode runs first, so its own showPlace with currentLocation's values
				// comes before this call, and the picked airport's showPlace is the last one.
				case 1:
					locationType = 1;
					// Show the current airport selection
					showAirportMode();
					airportNameView.setText(selectedLocation.getAirportCode());
					mapActivity.showPlace(
							selectedLocation.getAirportCode(),
							selectedLocation.getAirportName(),
							mapZoom,
							selectedLocation.getCoordinate()
					);
				break;	
			}
	}  
   };
   
   /**
    * Works like recentItemClick, but position indexes savedLocations. The popup's saved list maps
    * its own positions to this index by id.
    */
   private LocationList.ItemClickListener savedItemClick = new LocationList.ItemClickListener() {
	@Override public void onItemClick(int position) {
		final Location2 selectedLocation = savedLocations.get(position);
			switch (selectedLocation.getLocationType()){
				case 0:
					// Copy the corresponding address into the text box
					addressInput.setText(AppUtils.formatAddress(
							selectedLocation.getLandmarkName(), 
							selectedLocation.getBuildingNumber(), 
							selectedLocation.getStreet(), 
							selectedLocation.getCity(),
							selectedLocation.getState(), 
							selectedLocation.getPostalCode()
					)
					);
					addressNotesInput.setText(selectedLocation.getNotes());
					editMode = 3002;
					locationType = 0;
					// And center the map
					applyEditMode();
					GeoPoint pt = new GeoPoint();
					
					try{
						if (selectedLocation.getCoordinate() != null){
							pt = selectedLocation.getCoordinate();
							mapActivity.moveCamera(
									new LatLng(pt.getLatitude(), pt.getLongitude()), 
									mapZoom,
									false
							);
						}
					}catch (Exception p){
						AppUtils.logError(p);
					}
					
					// Store that location in the current location object
					currentLocation.setLandmarkName(selectedLocation.getLandmarkName());
					currentLocation.setBuildingNumber(selectedLocation.getBuildingNumber());
					currentLocation.setStreet(selectedLocation.getStreet());
					currentLocation.setCity(selectedLocation.getCity());
					currentLocation.setState(selectedLocation.getState());
					currentLocation.setPostalCode(selectedLocation.getPostalCode());
					currentLocation.setCoordinate(pt);
					currentLocation.setNotes(selectedLocation.getNotes());
					
				break;
				case 1:
					locationType = 1;
					// Show the current airport selection
					showAirportMode();
					airportNameView.setText(selectedLocation.getAirportCode());
					mapActivity.showPlace(
							selectedLocation.getAirportCode(),
							selectedLocation.getAirportName(),
							mapZoom,
							selectedLocation.getCoordinate()
					);
				break;	
			}
	}  
   };
   
   /**
    * On failure the popup stays unbuilt, and recentButtonClick later builds it from the lists
    * already loaded.
    */
   private ApiClient.ApiCallback recentLocationsCallback = new ApiClient.ApiCallback(){
	@Override
	public void onResponse(ApiResponse response) {
		if (response.getCode() == ApiResponse.SUCCESS && response instanceof RecentLocationsResponse){
			// Only update the application state after we've got the server response
			showRecentLocations((RecentLocationsResponse) response);
		}
	}
   };
   
   /**
    * Built by showRecentLocations. recentButtonClick checks for null to decide whether to build it
    * first.
    */
   PopupWindow recentPopup = null;
   
   /**
    * Builds a fresh popup with two lists: saved locations that pass isCompleteLocation, and recent
    * locations from the response or else from AppUtils.recentLocations. A response with locations
    * also replaces AppUtils.recentLocations, so recentItemClick indexes the same list the adapter
    * shows.
    */
   private void showRecentLocations(RecentLocationsResponse response){
	   ListView ro = null, auto = null;
	   CheckBox cb = null;
	   
	   // Stored in a preferences file named after the app_name string, the same file that holds
	   // SESSION_TOKEN.
	   final boolean autoPopup = getActivity().getSharedPreferences(
				"PREFS_FILE" + getString(R.string.app_name), 
				Context.MODE_PRIVATE
		).getBoolean("SHOW_RECENT_LOCATIONS",false);
	   
	   final View pp = getActivity().getLayoutInflater().inflate(R.layout.user_recent_locations_list, null);
	   recentPopup = new PopupWindow(
				pp,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
	   );
	   
	   ro = (ListView) pp.findViewById(R.id.listUserDefaultLocations);
	   
	   auto = (ListView) pp.findViewById(R.id.listRecentLocations);
	   
	   cb = (CheckBox) pp.findViewById(R.id.cbAutoShowRecentLocations);
	   
	   // favs is the filtered list shown in the saved column, so its positions differ from
	   // savedLocations; the click handler below maps back by id.
	   final List<Location2> favs = new ArrayList<Location2>(); 
	   
	   LocationAdapter ra = null;
	   
	   if (savedLocations != null){
		   for (Location2 loc: savedLocations){
			   if (isCompleteLocation(loc))
				   favs.add(loc);
		   }
		   
		   ra = new LocationAdapter(getActivity(), favs, false);
	   }else{
		   ra = new LocationAdapter(getActivity());
	   }
	   
	   ra.setName("AdapterDefaultLocations");
	   
	   LocationAdapter rc =null;
	   if (response != null && response.getLocations() != null) { /* We'll work on the response if possible */
		   AppUtils.recentLocations = response.getLocations();
		   rc = new LocationAdapter(getActivity(), AppUtils.recentLocations, true);
	   }else if (AppUtils.recentLocations != null){ /* fall back to the recent locations already loaded */
		   rc = new LocationAdapter(getActivity(), AppUtils.recentLocations, true);
	   }else
		   rc = new LocationAdapter(getActivity());
	   
	   rc.setName("AdapterRecentLocations");
	   
	   ro.setAdapter(ra); auto.setAdapter(rc);
	   
	   // Set an onclick listener for each list
	   ro.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Find this item in the saved locations
			Location2 selectedLocation = null; 
			String fromSavedLocationId = favs.get(position).getId();
			// Try and select the equivalent location
			int i = 0;
			for (;i < savedLocations.size(); i++){
				selectedLocation = savedLocations.get(i);
				if (fromSavedLocationId.equals(selectedLocation.getId())){
					savedItemClick.onItemClick(i);
					recentPopup.dismiss();
				}
			}
		}});

	   auto.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			recentItemClick.onItemClick(position);
			recentPopup.dismiss();
		}});
	   
	   // Show the former selection
	   cb.setChecked(autoPopup);
	   
	   // Stores the choice in three places: the in-memory preferences, the local SharedPreferences
	   // key read above, and the server profile through saveUserProfile, whose reply is ignored.
	   cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			userSettings.getPreferences().setShowRecentOnStart(isChecked);
			
			// We also need to save the state on the server
			SharedPreferences.Editor e = getActivity().getSharedPreferences(
					"PREFS_FILE" + getString(R.string.app_name), 
					Context.MODE_PRIVATE
			).edit(); 
			
			// commit writes synchronously, so the next showRecentLocations call reads the new
			// value.
			e.putBoolean("SHOW_RECENT_LOCATIONS",isChecked).commit(); 
			
			BiometricRequest br = new BiometricRequest();
			br.setApiKey("YOUR_API_KEY");
			br.setSessionToken(sessionToken);
			br.setPreferences(userSettings.getPreferences());
			br.setDeviceId(AppUtils.getDeviceId(getActivity()));
			br.setShowRecentLocations(isChecked);
			locationApi.saveUserProfile(getActivity(), noOpCallback, br, false);
		}});
	   
	   // Being focusable and outside-touchable with a background drawable lets a touch outside the
	   // popup or the back key close it.
	   recentPopup.setFocusable(true);
	   recentPopup.setBackgroundDrawable(new BitmapDrawable());
	   recentPopup.setOutsideTouchable(true);
	   
	   // Force display the popup, based on what is saved in the settings
	   if (autoPopup && this.showRecentOnStart){
		  int[] p = new int[2];
		  addressInput.getLocationOnScreen(p);
		  recentPopup.showAtLocation(
				  addressInput, 
				  Gravity.NO_GRAVITY, 
				  p[0] + 20, 
				  p[1] + addressInput.getHeight() + (addressInput.getHeight() / 4) 
		  );
	   }
   
   }
   
   private boolean showRecentOnStart = false; // by default don't show the recent locations at first
   
   // Save the current location under the label it was opened with
   public void saveLocation(){
	   // Sends currentLocation with the typed label and the notes of the active mode. The request
	   // label is labelLocation, the name the entry had when the screen opened, and saveCallback
	   // handles the reply.
	   SaveLocationRequest request = new SaveLocationRequest();
	   request.setApiKey("YOUR_API_KEY");
	   request.setSessionToken(sessionToken);
	   request.setLabel(labelLocation);
 	   
 	   Location2 location = null;
 	   if (locationType == 0){
		   currentLocation.setLabel(labelInput.getText().toString()); 
		   currentLocation.setNotes(addressNotesInput.getText().toString());
	   }else{
		   currentLocation.setLabel(airportLabelInput.getText().toString());
		   currentLocation.setNotes(airportNotesInput.getText().toString());
	   }
	   location = currentLocation;
 	   request.setLocation(location);
 	   locationApi.saveLocation(getActivity(), saveCallback, request, "YOUR_API_KEY", sessionToken);
   }
   
	/**
	 * Complete means city, state and postal code are non-blank and a coordinate is present; street
	 * and building number are not required. A null location or null field throws inside the try
	 * and counts as incomplete.
	 */
	protected boolean isCompleteLocation(Location2 location){
		boolean complete = false; 
		try{
			if (!location.getCity().trim().equals("") && !location.getState().trim().equals("") && !location.getPostalCode().trim().equals("") && location.getCoordinate() != null){
				complete = true;
			}
		}catch (Exception e){}
		return complete;
	}
	
	// The most recent geocode of an address...
	private GeoPoint geocodedPoint = null;
	
	// Used to track if there are address details present in the map address response
	private boolean hasAddressDetails = false;
	
	// Main submit button
	public void submitLocation()
	{
			// Set first because onAddressResolved and onPlaceResolved send a save only while it is
			// set, and onAddressResolved may run synchronously within this method.
			awaitingValidation = true;
			// If we are in address or airport mode, we must first resolve the location
			if (locationType == 0){
				// A typed address without looked-up details is resolved from a new Location2
				// instead of currentLocation, which discards any partial fields.
				if (editMode == 3002 && !hasAddressDetails){
					addressResolvedListener.onAddressResolved(addressInput.getText().toString(), new Location2());
				}else{
					// Otherwise currentLocation is passed as it is. If it is complete, the save is
					// sent inside onAddressResolved before this method returns.
					showAddressMode();
					addressResolvedListener.onAddressResolved(addressInput.getText().toString(), currentLocation);
					currentLocation.setNotes(addressNotesInput.getText().toString());
				}
			}else{
				// Airport saves are not sent here. onPlaceResolved sends them when
				// awaitingValidation is set.
				showAirportMode();
				currentLocation.setNotes(airportNotesInput.getText().toString());
			}
			editorBusy = true;
	}
	
	/**
	 * Kept so the Yes and No handlers can dismiss the near-airport prompt.
	 */
	private Dialog airportPromptDialog = null;
	
	// Set when the user answers No to the airport prompt, for the save that answer resubmits
	private boolean airportDeclined = false;
	
	/**
	 * Runs after onCreateView, whose views it uses. It loads the token and saved locations, then
	 * fills the screen from the intent: placeType 0 restores an address, 1 restores an airport,
	 * and -1 (missing, or a blank Home or Work) starts fresh on the current position.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		airportCrosshair = new CrosshairView(getActivity(), true);
		addressCrosshair = new CrosshairView(getActivity(), false);
		// Both crosshairs sit in the tab content over the map and start hidden; only the
		// track-center handlers show one.
		FrameLayout fr = (FrameLayout) rootView.findViewById(android.R.id.tabcontent);
		fr.addView(airportCrosshair); 
		fr.addView(addressCrosshair, 2);
		
		addressCrosshair.setVisibility(View.GONE);
		airportCrosshair.setVisibility(View.GONE);
		
		setHasOptionsMenu(true);
		// Update the global vars
		autocompleteResults = new ArrayList<JSONObject>();
        getActivity().setTitle(getString(R.string.edit_location));
        ((EditLocationActivity) getActivity()).setOnMapAddressListener(mapAddressListener);
        ((EditLocationActivity) getActivity()).setOnAirportSelectedListener(airportSelectedListener);
        locationApi = ApiClient.getInstance();
        userSettings = AppSettings.getInstance(getContext());
        // An empty string when no token is saved, and every request then carries that empty token.
        sessionToken = getActivity().getSharedPreferences(
		       "PREFS_FILE" + getString(R.string.app_name), 
		       Context.MODE_PRIVATE
		).getString("SESSION_TOKEN","");
        
        // The list must exist before getLocations is issued, because locationsCallback appends to
        // it with addAll.
        savedLocations = new ArrayList<Location2>();
        
        // Always attempt to load the user's saved locations
        locationApi.getLocations(getActivity(), locationsCallback, "YOUR_API_KEY", sessionToken);
	    // The mode methods and listeners later replace this object, so code must read the field
	    // again rather than keep a reference to it.
	    currentLocation = AppUtils.createLocation();
	    loadColors();
	    // Needs highlightColor, so it runs after loadColors.
	    highlightMode(0);
	    
		isNewLocation = getActivity().getIntent().getBooleanExtra("is_new_location", true);
		if (isNewLocation){
			 getActivity().setTitle(R.string.add_location);
		}else{
			 getActivity().setTitle(R.string.edit_location);
		}
		
		// getExtras() must not be null here. A value of -1 means no stored location.
		int placeType = getActivity().getIntent().getExtras().getInt("TYPE_ADDRESS_ON_MAP", -1);
        labelLocation = getActivity().getIntent().getExtras().getString("LABEL_LOCATION_ON_MAP");
		if (labelLocation == null) labelLocation = "";
		// Home and Work keep fixed labels and cannot be deleted, only cleared through
		// clearLocation. If STREET_ON_MAP or CITY_ON_MAP is empty, the entry is edited as new;
		// both extras must be present, or equals throws.
		if (labelLocation.equals("Home") || labelLocation.equals("Work")){
			labelInput.setEnabled(false);
			airportLabelInput.setEnabled(false);
			isHomeOrWork = true;
			deleteButton.setVisibility(View.INVISIBLE);
			
			if (getActivity().getIntent().getExtras().getString("STREET_ON_MAP").equals("") || getActivity().getIntent().getExtras().getString("CITY_ON_MAP").equals("")){
				// We will allow re-editing of the location
				placeType = -1;
			}
		}
		currentLocation.setLabel(labelLocation);
		labelInput.setText(labelLocation);
		airportLabelInput.setText(labelLocation);
		
		// Rebuilds currentLocation from the extras, shows it as text and resolves it. A complete
		// stored address is kept and moves the map, while an incomplete one is geocoded from its
		// formatted text.
		if (placeType == 0){ /* If the last saved location is an address do this..*/
			String landMarkName = getActivity().getIntent().getExtras().getString("LANDMARK_NAME_ON_MAP");
			String streetOnMap = getActivity().getIntent().getExtras().getString("STREET_ON_MAP");
			String buildingNumberOnMap = getActivity().getIntent().getExtras().getString("BUILDING_NUMBER_ON_MAP");
			
			String cityOnMap = getActivity().getIntent().getExtras().getString("CITY_ON_MAP");
			String stateOnMap = getActivity().getIntent().getExtras().getString("STATE_ON_MAP");
			String postalCodeOnMap = getActivity().getIntent().getExtras().getString("POSTAL_CODE_ON_MAP");
			String notes = getActivity().getIntent().getExtras().getString("NOTES");
			String countryCode = getActivity().getIntent().getExtras().getString("COUNTRY_CODE");
			
			GeoPoint geopoint = (GeoPoint) getActivity().getIntent().getExtras().get("COORDINATE");
			
			currentLocation.setLandmarkName(landMarkName); currentLocation.setStreet(streetOnMap); currentLocation.setBuildingNumber(buildingNumberOnMap);
			currentLocation.setCity(cityOnMap); currentLocation.setLocationType(placeType); currentLocation.setState(stateOnMap); currentLocation.setPostalCode(postalCodeOnMap);			
			currentLocation.setNotes(notes);
			currentLocation.setCoordinate(geopoint);
			currentLocation.setCountryCode(countryCode);
			// A complete location needs no further lookup
			if (isCompleteLocation(currentLocation)){
				hasAddressDetails = true;
			}
			
			addressInput.setText(AppUtils.formatAddress(landMarkName, buildingNumberOnMap, streetOnMap, cityOnMap, stateOnMap, postalCodeOnMap));
			addressNotesInput.setText(notes);
			editMode = 3002;
			applyEditMode();
			
			addressResolvedListener.onAddressResolved(addressInput.getText().toString(), currentLocation);
		}

		if (placeType == 1) /* If the last saved location is an Airport*/{
			String airportName = getActivity().getIntent().getExtras().getString("AIRPORT_NAME_ON_MAP");
			String airportCode = getActivity().getIntent().getExtras().getString("AIRPORT_CODE_ON_MAP");
			String notes = getActivity().getIntent().getExtras().getString("NOTES", "");
			GeoPoint geopoint = (GeoPoint) getActivity().getIntent().getExtras().get("COORDINATE");
			airportNameView.setText(AppUtils.formatAirline(airportCode, airportName));
			airportNotesInput.setText(notes);
			currentLocation.setLocationType(placeType);
			currentLocation.setAirportName(airportName);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setCoordinate(geopoint);
			// showAirportMode reads currentLocation, which is already filled above, and not
			// locationType, which is set only afterwards.
			showAirportMode(); // the location
			locationType = 1;
		}
		
		/** New location, focus on address section and track user position **/
		if (placeType == -1){
			// Only a fresh entry opts in to the automatic recent-locations popup.
			showRecentOnStart = true;
			editMode = 3000;
			locationType = 0;
			applyEditMode();
		}
		
		// Hides only the button. isNearAirport checks the same flag, so no airport prompt appears
		// either.
		if (getResources().getBoolean(R.bool.blHideAirportLocationOptions)){
			hideAirportButton();
		}
	}
	
	/**
	 * The inflated menu supplies menu_save, which onOptionsItemSelected handles.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Apply the location menu
		inflater.inflate(R.menu.edit_location_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Inflates the layout, hosts MyMapActivity in a single tab through a LocalActivityManager, and
	 * binds every view and listener used later. The manager's lifecycle is forwarded from onPause,
	 * onResume, onStop and onDestroy.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootView = inflater.inflate(R.layout.favorite_location, null);
		AppUtils.applyStyle(rootView, getActivity());
		
		AppUtils.applyTheme(rootView, getActivity());
		
		mapContainer = (LinearLayout) rootView.findViewById(R.id.llTabHost);
		// Setup the tabview
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		
		// dispatchCreate has to precede tabHost.setup(manager) so the hosted map activity can be
		// created when the tab is added.
		localActivityManager = new LocalActivityManager(getActivity(), true);
		localActivityManager.dispatchCreate(savedInstanceState);
		
		tabHost.setup(localActivityManager);
		
		// Add the map activity to the tab
		tabHost.addTab(tabHost.newTabSpec("map")
						.setIndicator("Map", null)
						.setContent(
								new Intent()
									.setClass(getActivity(), MyMapActivity.class)
						)
		);
		
		LinearLayout llAdd = (LinearLayout) rootView.findViewById(R.id.llAddressPanel);
		
		airportPanel = (LinearLayout) rootView.findViewById(R.id.llFavoriteAirport);
		
		contactsButton = (Button) rootView.findViewById(R.id.btnContacts);
		contactsButton.setOnClickListener(buttonClick);
		
		deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(buttonClick);
		
		labelInput = (EditText) rootView.findViewById(R.id.etLabelLocation);
		
		airportLabelInput = (EditText) rootView.findViewById(R.id.etAirportLabelLocation);
		
		addressNotesInput = (EditText) rootView.findViewById(R.id.etAddressNotes);
		airportNotesInput = (EditText) rootView.findViewById(R.id.etAirportNotes);
		
		addressInput = (AutoCompleteTextView) rootView.findViewById(R.id.etAddress1);
		// Suggestions come from PlacesAdapter, and picking one is handled by addressItemClick.
		addressInput.setAdapter(new PlacesAdapter(getActivity(), new ArrayList<com.groundwidgets.gw.structs.PlaceSuggestion>(), new app.model.AutocompleteRequest()));
		addressInput.setOnEditorActionListener(editorActionListener);
		addressInput.setOnFocusChangeListener(addressFocusListener);
		addressInput.setOnItemClickListener(addressItemClick);

		currentPosButton = (Button) rootView.findViewById(R.id.btnCurrentPos);
		currentPosButton.setOnClickListener(currentPosClick);
		
		trackCenterButton = (Button) rootView.findViewById(R.id.btnTrackCenterPos);
		trackCenterButton.setOnClickListener(trackCenterClick);
		
		recentLocationsButton =  (Button) rootView.findViewById(R.id.btnRecentLocations);
		recentLocationsButton.setOnClickListener(recentButtonClick);
		
		addressModeButton = (ImageButton) rootView.findViewById(R.id.btnAddress);
		addressModeButton.setOnClickListener(addressModeClick);
		
		airportModeButton = (ImageButton) rootView.findViewById(R.id.btnAirport);
		airportModeButton.setOnClickListener(airportModeClick );
		
		addressPanel = (LinearLayout) rootView.findViewById(R.id.llAddress);
		airportNameView = (TextView) rootView.findViewById(R.id.tvAirport);
		airportPanel.setOnClickListener(airportPickClick);
		
		// Register for map callbacks
		mapActivity = MyMapActivity.getInstance();
		mapActivity.setCenterListener(placeSelectedListener);
		mapActivity.setGeocodeListener(addressResolvedListener);
				
		addressInput.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Skips the first change. After that each edit replaces currentLocation with a
                // fresh one unless allowGeocode is false, which placeSelectedListener sets so the
                // address it writes keeps its location.
                if (!skipTextChange)
				if (allowGeocode) currentLocation = AppUtils.createLocation();
                skipTextChange = false;
			}
		});
		
		return rootView;
	}
	
	// Save the current location as a new one, without an original label
	public void saveWithoutLabel() {
		   // Same as saveLocation except the request label is empty; it is used for new locations
		   // that have no earlier label.
		   SaveLocationRequest request = new SaveLocationRequest();
		   request.setApiKey("YOUR_API_KEY");
		   request.setSessionToken(sessionToken);
		   request.setLabel("");
	 	   
	 	   Location2 location = null;
	 	   if (locationType == 0){
			   currentLocation.setLabel(labelInput.getText().toString()); 
			   currentLocation.setNotes(addressNotesInput.getText().toString());
		   }else{
			   currentLocation.setLabel(airportLabelInput.getText().toString());
			   currentLocation.setNotes(airportNotesInput.getText().toString());
		   }
		   location = currentLocation;
	 	   request.setLocation(location);
	 	   locationApi.saveLocation(getActivity(), saveCallback, request, "YOUR_API_KEY", sessionToken);
	}
	
	@Override
	public String toString() {
		// Returns a fixed tag that does not depend on any state.
		return "EditLocation";
	}

	/**
	 * Static. isNearAirport sets it on a match, and the prompt text and airportYesClick read it; a
	 * later call that finds nothing does not clear it.
	 */
	private static AddressFormatter nearbyAirport = null;
	
	/**
	 * Shows at most one message, for the first failing check: label, then address text, then the
	 * parsed fields. A landmark name alone makes the address valid. Otherwise building number,
	 * street and city are required in turn, then city and state together. Only a valid result sets
	 * awaitingValidation.
	 */
	public boolean validateAddress(){
		boolean valid = false;
		String editAddress = addressInput.getText().toString();
			if (labelInput.getText().toString().trim().equals("")){
				AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_label_location), null);
			}else if (AppUtils.isBlank(editAddress)){
				AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_address), null);
			}else{
				// Determine and select the best candidate
				if (!AppUtils.isBlank(currentLocation.getLandmarkName())){
					valid = true;
					awaitingValidation = true;
				}else{
					if (currentLocation.getBuildingNumber().equals("")){
						AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_building_number), null);
					}else if (currentLocation.getStreet().equals("")){
						AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_street_name), null);
					}else if (currentLocation.getCity().equals("")){
						AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_city), null);
					}else if (
							currentLocation.getBuildingNumber().equals("") && 
							currentLocation.getStreet().equals("") &&
							currentLocation.getCity().equals("") &&
							currentLocation.getStreet().equals("") &&
							currentLocation.getPostalCode().equals("")){
						AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_valid_address) + " or " + getString(R.string.enter_valid_city_state_zip), null);
					}else{
						if (currentLocation.getCity().equals("") || currentLocation.getState().equals("")){
							AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_valid_address) + " or " + getString(R.string.enter_valid_city_state_zip), null);
						}else{
							valid = true;
							awaitingValidation = true;
						}
					}
				}
			}
		return valid;
	}
	
	/**
	 * Requires a non-empty airport label and an airport code on currentLocation; a null code
	 * throws.
	 */
	public boolean validateAirport(){
		boolean valid = false;
		if (airportLabelInput.getText().toString().equals("")){
			AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_label_location), null);
		}else if (currentLocation.getAirportCode().equals("")){
			AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_airport_code), null);
		}else{
			valid = true;
		}
		return valid;
	}
	
	/**
	 * 0 selects address mode and 1 selects airport mode. The label is copied across from the panel
	 * being left, so switching modes keeps it. The selected button turns red and the other takes
	 * highlightColor.
	 */
	public void highlightMode(int t){
		switch (t){
			case 0:
				// Callers run this before switching panels, so the panel still visible is the one
				// being left and its label is the one copied.
				if (airportPanel.getVisibility() == View.VISIBLE && !airportLabelInput.getText().toString().equals("")){
					labelInput.setText(airportLabelInput.getText().toString());	
				}
				addressModeButton.setBackgroundColor(getResources().getColor(R.color.red));
				airportModeButton.setBackgroundColor(highlightColor);
			break;	
			case 1:
				if (addressPanel.getVisibility() == View.VISIBLE && !labelInput.getText().toString().equals("")){
					airportLabelInput.setText(labelInput.getText().toString());	
				}
				airportModeButton.setBackgroundColor(getResources().getColor(R.color.red));
				addressModeButton.setBackgroundColor(highlightColor);
			break;
		}
	}
	
	private void loadColors(){
		// Loaded once, when the activity is created.
		highlightColor = getResources().getColor(R.color.silver);
	}
	
	/**
	 * Only menu_save is handled. Checks run in order and stop at the first failure: address text,
	 * label of the active mode, airport name, near-airport prompt, then duplicate labels.
	 * airportDeclined is reset so each save may prompt again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_save) {
				airportDeclined = false;
				// First hide the keyboard
				try {
					AppUtils.hideKeyboard(getActivity());
				} catch (Exception p){}
				
				if (this.locationType == 0 && AppUtils.isBlank(addressInput.getText().toString())){
					AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_address), null);
				}else if ((this.locationType == 0 && this.labelInput.getText().toString().trim().equals("")) || (this.locationType == 1 && this.airportLabelInput.getText().toString().trim().equals(""))){
					AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_label_location), null);
				}else if (this.locationType == 1 && this.airportNameView.getText().toString().trim().equals("")){
					AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.enter_airport_code), null);
				}else if (locationType == 0 && isNearAirport(getActivity(), currentLocation.getCoordinate() )){
					airportPromptDialog = AppUtils.showConfirmDialog(getActivity(), "Address is near an Airport.\nIs this a Pick-Up at " + nearbyAirport.getCode() + "\n(" + nearbyAirport.getName() + ")?", airportYesClick, airportNoClick);
					return false;
				} else{
					// Validate the name
					boolean locationNameOk = true;
					// locationNames lists the existing labels and must be present in the intent.
					// The comparison ignores case and exempts the opening label, so renaming "Gym"
					// to "gym" passes, but taking another entry's name fails.
					String[] locationNames = getActivity().getIntent().getStringArrayExtra("locationNames");
					String inputLabel = locationType == 0 ? labelInput.getText().toString() : airportLabelInput.getText().toString();
					for (int i = 0; i < locationNames.length; i++){
						if (inputLabel.equalsIgnoreCase(locationNames[i]) && !inputLabel.equalsIgnoreCase(labelLocation)){
							AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.location_name_already_in_use), null);
							locationNameOk = false;
						}
					}
					if (locationNameOk) submitLocation();
				}	
		}
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Switches to airport mode through the mode button, so panels, crosshairs and markers change
	 * as for a tap, then fills the view and currentLocation from nearbyAirport. Nothing is sent;
	 * the user saves again.
	 */
	private View.OnClickListener airportYesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (airportPromptDialog != null && airportPromptDialog.isShowing()){
				airportPromptDialog.dismiss();
			}
			airportModeButton.performClick();
			airportNameView.setText(nearbyAirport.getCode() + " (" + nearbyAirport.getName() + ")");
			currentLocation.setAirportCode(nearbyAirport.getCode());
			currentLocation.setAirportName(nearbyAirport.getName());
			currentLocation.setCoordinate(nearbyAirport.getLocation());
		}};
	
	/**
	 * Repeats the duplicate-label check, because the prompt branch in onOptionsItemSelected
	 * returned before reaching it. It then resubmits with airportDeclined set, so GeocodeTask
	 * skips the prompt.
	 */
	private View.OnClickListener airportNoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (airportPromptDialog != null && airportPromptDialog.isShowing()){
				airportPromptDialog.dismiss();
			}
			// Check the label for duplication
			String[] labels = getActivity().getIntent().getStringArrayExtra("locationNames");
			String inputLabel = labelInput.getText().toString();
			boolean labelOk = true;
			for (int i = 0; i < labels.length; i++){
				if (inputLabel.equalsIgnoreCase(labels[i]) && !inputLabel.equalsIgnoreCase(labelLocation)){
					AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.location_name_already_in_use), null);
					labelOk = false;
				}
			}
			
			if (labelOk){
				airportDeclined = true;
				submitLocation();
			}
		}};

	/**
	 * Home and Work get the clear message, other entries the delete message. The buttons are
	 * styled after show(), because getButton returns them only once the dialog is shown.
	 */
	@SuppressLint("InlinedApi")
	public void confirmDelete(){
		String ok = getString(R.string.dialog_ok);
		String ca = getString(R.string.dialog_cancel); 
		Spannable spok = SpannableString.valueOf("" + ok);
		Spannable spca = SpannableString.valueOf("" + ca);
		spok.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ok.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spca.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ca.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setPositiveButton(spok, new DialogClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearLocation();
				dialog.cancel();
			}});
				
		ad.setNegativeButton(spca, new DialogClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}});

		ad.setMessage(getString(isHomeOrWork ? R.string.confirm_clear_location : R.string.confirm_delete_location));
		confirmDialog = ad.create();
		confirmDialog.show();
		confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
		confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
		// The framework's message view exists because setMessage was called on the builder.
		TextView message = (TextView) confirmDialog.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
	}

	@Override
	public void onDestroy() {
		// Tells the manager whether the host is finishing, so the hosted map activity is destroyed
		// accordingly.
		localActivityManager.dispatchDestroy(getActivity().isFinishing());
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The hosted map activity has no lifecycle of its own, so each fragment event is forwarded
		// through the manager, as in onResume, onStop and onDestroy.
		AppUtils.hideKeyboard(getActivity());
		localActivityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}
	
	@Override
	public void onResume() {
		localActivityManager.dispatchResume();
		super.onResume();
	}

	@Override
	public void onStop() {
		localActivityManager.dispatchStop();
		super.onStop();
	}

	/**
	 * Always switches to the address panel, then starts the map mode that editMode holds. A value
	 * outside 3000 to 3002 only switches panels.
	 */
	public void applyEditMode(){
		highlightMode(0);
		addressPanel.setVisibility(View.VISIBLE);
		airportPanel.setVisibility(View.GONE);
		switch (editMode){
			case 3000:
				showCurrentPosMode();
			break;
			case 3001:
				showTrackCenterMode();
			break;
			case 3002:
				showAddressMode();
			break;	
		}
	}
	
	/**
	 * When it is entered from the mode button (airportModeSwitched), it first clicks the airport
	 * panel, which opens the airport picker. The flag is then cleared so other callers do not open
	 * it, and the airport on currentLocation is shown on the map when online.
	 */
	public void showAirportMode(){
		if (airportModeSwitched) airportPanel.performClick();
		airportModeSwitched = false;
		mapActivity.setPickMode(false);
		highlightMode(1);
		addressPanel.setVisibility(View.GONE);
		airportPanel.setVisibility(View.VISIBLE);
		if (AppUtils.isNetworkAvailable(getActivity()))
			mapActivity.showPlace(currentLocation.getAirportCode(), currentLocation.getAirportName(), mapZoom, currentLocation.getCoordinate());
		else
			AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
	}
	
	/**
	 * Replaces currentLocation with a blank one and turns on pick mode, so the map center supplies
	 * the address through the center listener registered in onCreateView.
	 */
	public void showTrackCenterMode(){
		rootView.requestFocus();
		currentLocation = new Location2();
		mapActivity.setPickMode(true);
		AppUtils.hideKeyboard(getActivity());
		if (AppUtils.isNetworkAvailable(getActivity())){
			if (showAddressPanel){
				mapActivity.centerOnCurrentLocation();
			}
		}else{
			AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
		}
	}
	
	/**
	 * Replaces currentLocation and asks the map for the device position, which comes back through
	 * coordinatesSelectedListener.
	 */
	public void showCurrentPosMode(){
		rootView.requestFocus();
		currentLocation = new Location2();
		mapActivity.setPickMode(false);
		AppUtils.hideKeyboard(getActivity());
		// Ask the map for the current location
		if (AppUtils.isNetworkAvailable(getActivity())){
			mapActivity.requestLocation(coordinatesSelectedListener);
		}else{
			AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
		}
	}
	
	/**
	 * Keeps the current location and only prepares the text box. Without a network it shows a
	 * warning but still focuses the box.
	 */
	public void showAddressMode(){
		mapActivity.setPickMode(false);
		if (!skipTextChange){
			AppUtils.showKeyboard(getActivity());
		}
		if (!addressInput.isFocused()) addressInput.requestFocus();
		if (!AppUtils.isNetworkAvailable(getActivity())){
			AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
		}
	}
	
	/** Checks whether the point lies within two miles of a known airport and remembers that airport **/
	public static boolean isNearAirport(Context c, GeoPoint p){
		// Returns true for the first airport in AppUtils.airports that is in range, in list order,
		// which is not necessarily the nearest. Any exception, such as a null point, list or
		// airport location, yields false, and nothing is checked while airport options are hidden.
		try{
			if (!c.getResources().getBoolean(R.bool.blHideAirportLocationOptions)){
				Location pointLocation = new Location("");
				pointLocation.setLatitude(p.getLatitude());
				pointLocation.setLongitude(p.getLongitude());
				for(AddressFormatter airport: AppUtils.airports){
					Location airportLocation = new Location("");
					airportLocation.setLatitude(airport.getLocation().getLatitude());
					airportLocation.setLongitude(airport.getLocation().getLongitude());
					// distanceTo returns metres, so the bound is strictly below 3218.68 m.
					if (pointLocation.distanceTo(airportLocation) < 3218.68){
						nearbyAirport = airport;
						return true;
					}
				}
			}
		}catch (Exception e){
			
		}
		return false;
	}
	
	/**
	 * Home and Work stay as records and are overwritten by an empty location carrying only the
	 * label. Any other entry is removed on the server. Both paths reply to saveCallback, which
	 * closes the screen on success.
	 */
	public void clearLocation(){
		if (labelLocation.equals("Home")){
			currentLocation = new Location2();
			currentLocation.setLabel("Home");
			saveLocation();
		}else if (labelLocation.equals("Work")){
			currentLocation = new Location2();
			currentLocation.setLabel("Work");
			saveLocation();
		}else{ /* just as any other location */
			RemoveLocationRequest request = new RemoveLocationRequest();
			request.setApiKey("YOUR_API_KEY");
			request.setSessionToken(sessionToken);
			request.setLabel(labelLocation);
			locationApi.removeLocation(getActivity(), saveCallback, request, "YOUR_API_KEY", sessionToken);
		}
	}
	
	/**
	 * Clears the pending flag on every reply. SUCCESS and code -1 both return RESULT_OK with
	 * update_data to the caller; other codes show the server message, or a generic one when it is
	 * blank.
	 */
	private ApiClient.ApiCallback saveCallback = new ApiClient.ApiCallback() {
		@Override
		public void onResponse(ApiResponse response) {
			awaitingValidation = false;
			if (response.getCode() == ApiResponse.SUCCESS){
				Intent i = new Intent();
				i.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}else if (response.getCode() == -1){
				Intent i = new Intent();
				i.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}else{
				if (response.getMessage() != null && response.getMessage().trim().length() != 0){
					AppUtils.showAlertDialog(getActivity(), "Edit Location", response.getMessage(), null);
				}else{
					AppUtils.showAlertDialog(getActivity(), "Edit Location", "An error occured", null);
				}
			}
		}
	};
	
	/**
	 * Markers are cleared for either button before the network check. Delete on a new location
	 * just closes, and otherwise asks first. Contacts opens the system postal-address picker with
	 * request code 1000, and the activity starts it, so the result goes to the activity.
	 */
	private View.OnClickListener buttonClick = new View.OnClickListener(){ 
		@Override
		public void onClick(View v) {
			mapActivity.clearMarkers();
			switch ( v.getId()){
			case R.id.btnDelete:
				if (AppUtils.isNetworkAvailable(getActivity())){
					if (!isNewLocation){
						confirmDelete();
					}else{
						getActivity().finish();
					}
				}else{
					AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
				}
			break;
			case R.id.btnContacts:
				if (AppUtils.isNetworkAvailable(getActivity())){
				    AppUtils.hideKeyboard(getActivity());

					Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
					getActivity().startActivityForResult(contactPickerIntent, 1000);
				} else {
					AppUtils.showAlertDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
				}
			break;
			}
		}
	};  
	
	/// Hide the airport option
	private void hideAirportButton(){
		airportModeButton.setVisibility(View.GONE);
	}
	
	/**
	 * Consumes search and unspecified actions, such as the keyboard's enter, without further work,
	 * and consumes every action while editorBusy is set. Other actions fall through to the default
	 * handling.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			if (editorBusy) return true;
			boolean handled = true;
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            	actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            }else{
            	handled = false;
            }
            return handled;
	}};
	
	/** Address fields delivered by the activity **/
	private MyMapActivity.OnMapAddressListener mapAddressListener = new MyMapActivity.OnMapAddressListener(){
		// Only non-null parts overwrite createLocation's defaults. The text is set, address mode
		// is entered, and the same text and location are resolved, which sends the save if one is
		// pending.
		@Override public void onAddressSelected(String name, String city, String street, String postalCode, String country, String state) {
			/** Update the address text inputs with the selected address **/
			Location2 l = AppUtils.createLocation(); 
			if (name != null)
				l.setLandmarkName(name);
			if (street != null)
				l.setStreet(street);
			if (city != null)
				l.setCity(city);
			if (state != null)
				l.setState(state);
			if (postalCode != null)
				l.setPostalCode(postalCode);
			
			addressInput.setText(
					AppUtils.formatAddress(
							l.getLandmarkName(), 
							l.getBuildingNumber(), 
							l.getStreet(), 
							l.getCity(), 
							l.getState(), 
							l.getPostalCode()
					)
			);
			editMode = 3002;
			locationType = 0;
			applyEditMode();
			// Resolve the location
			addressResolvedListener.onAddressResolved(addressInput.getText().toString(), l);
		}
	};
	
	/** Post-geocode listener **/
	private MyMapActivity.OnAddressResolvedListener addressResolvedListener = new MyMapActivity.OnAddressResolvedListener() {
		@Override
		public void onAddressResolved(String query, Location2 location){
			// The query replaces the box content. geocodedPoint comes from the incoming location.
			// A complete location becomes currentLocation, moves the map and sends a pending save,
			// while an incomplete one starts GeocodeTask with the query text.
			if (query != ""){
				// setText fires the TextWatcher, which resets currentLocation unless allowGeocode
				// is false. allowGeocode is then set back to true for later typing.
				addressInput.setText(query);
				allowGeocode = true;
				// Add the notes if they are entered
				String notes = addressNotesInput.getText().toString();
				if (notes != ""){
					currentLocation.setNotes(notes);
					location.setNotes(notes);
				}
				
				// Taken before the completeness check because moveCamera below reads it.
				geocodedPoint = location.getCoordinate();
				
				// Callers must pass a non-null location, because getCoordinate is already called
				// on it above.
				if (location != null && isCompleteLocation(location)){
					currentLocation = location;
					currentLocation.setLocationType(0);
					if (editMode == 3001){
						mapActivity.moveCamera(
								new LatLng(geocodedPoint.getLatitude(), geocodedPoint.getLongitude()), 
								mapZoom,
								true
					);
					}else{
						mapActivity.moveCamera(
								new LatLng(geocodedPoint.getLatitude(), geocodedPoint.getLongitude()), 
								mapZoom,
								false
					);
					}
					
					if (awaitingValidation){
						if (isNewLocation)
							saveWithoutLabel();
						else saveLocation();
						awaitingValidation = false;
					}
				}else{
					// THREAD_POOL_EXECUTOR lets several lookups run at once. Results arrive in
					// completion order, and the last to finish writes currentLocation.
					new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
				}
			}else{
				AppUtils.showAlertDialog(getActivity(), getActivity().getTitle().toString(), "This address is invalid. Please enter a valid address.", null);
			}
		}
		
		@Override
		public void onPlaceResolved(String airportName, String airportCode, GeoPoint coordinate) {
			currentLocation.setLabel(labelLocation);
			
			currentLocation.setLocationType(1);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setAirportName(airportName);
			currentLocation.setCoordinate(coordinate);
			
			AppUtils.hideKeyboard(getActivity());
			editorBusy = false;
			if (awaitingValidation){
				if (
						(locationType == 0 && validateAddress()) ||
						(locationType == 1 && validateAirport())
					){
					
					// If the user is entering an address location, but also selected airports
					if (currentLocation.getLocationType() == 0){
						currentLocation.setAirportName("");
						currentLocation.setAirportCode("");
						currentLocation.setDescription("");
						currentLocation.setMapUrl("");
					}else{
						currentLocation.setStreet("");
						currentLocation.setBuildingNumber("");
					}
					
					if (isNewLocation)
						saveWithoutLabel();
					else saveLocation();
					awaitingValidation = false;
				}
			}
		}
	 };
	 
	 // Whether typing in the address box replaces the current location
	 boolean allowGeocode = true;
	 /**
	  * Delivers the map center's address. allowGeocode is lowered so the text update does not wipe
	  * the location passed in; onAddressResolved sets it back after setText when the address is
	  * not empty.
	  */
	 private MyMapActivity.OnPlaceSelectedListener placeSelectedListener = new MyMapActivity.OnPlaceSelectedListener() {
		@Override
		public void onPlaceSelected(String address, 
				Location2 location) {
			// Because we received an address from the maps we don't need to geocode
			currentLocation = new Location2();
			if (location != null){
				currentLocation = location;
			}
			// Lets addressFocusListener react even in typed-address mode while the map is setting
			// the text.
			updatingAddressText = true;
			allowGeocode = false;
			addressResolvedListener.onAddressResolved(address, currentLocation);
			updatingAddressText = false;
		}
	};
	
	/** Receives the address of the current position **/
	private MyMapActivity.OnCoordinatesSelectedListener coordinatesSelectedListener = new MyMapActivity.OnCoordinatesSelectedListener() {
		@Override
		public void onCoordinatesSelected(Location2 l, String address, GeoPoint c) {
			// Resolves the device position's address like any other, and sends the save if one is
			// pending.
			updatingAddressText = true;
			addressResolvedListener.onAddressResolved(address, l);
			updatingAddressText = false;
		}
	};
	
	private View.OnClickListener currentPosClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Does nothing when already in this mode. editMode is set after showCurrentPosMode,
			// which does not read it.
			if (editMode == 3000) return;
			addressCrosshair.setVisibility(View.GONE);
			airportCrosshair.setVisibility(View.GONE);
			showCurrentPosMode();
			editMode = 3000;
		}
	};
	
	private View.OnClickListener trackCenterClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Does nothing when already tracking the center. Otherwise it shows one crosshair
			// according to showAddressPanel and starts pick mode.
			if (editMode == 3001) return;
			
			// Show or hide the correct crosshair
			if (showAddressPanel){
				addressCrosshair.setVisibility(View.GONE);
				airportCrosshair.setVisibility(View.VISIBLE);
			}else{
				addressCrosshair.setVisibility(View.GONE);
				addressCrosshair.setVisibility(View.VISIBLE);
			}
			
			showTrackCenterMode();
			editMode = 3001;
		}
	};
	
	private View.OnClickListener addressModeClick = new View.OnClickListener(){
		@Override public void onClick(View v) {
			// Ignored in address mode. applyEditMode restarts whatever map mode editMode holds, so
			// leaving airport mode resumes the earlier address input mode; locationType is set
			// afterwards.
			if (locationType == 0) return;
			if (editMode == 3001){
				if (showAddressPanel){
					addressCrosshair.setVisibility(View.GONE);
					airportCrosshair.setVisibility(View.VISIBLE);
				}else{
					addressCrosshair.setVisibility(View.GONE);
					addressCrosshair.setVisibility(View.VISIBLE);
				}
			}
			mapActivity.clearMarkers();
			applyEditMode();
			locationType = 0;
		}
	};
	
	/**
	 * Set only by airportModeClick, so showAirportMode opens the airport picker once for a user
	 * tap but not for calls made from code.
	 */
	private boolean airportModeSwitched = false;
	
	private View.OnClickListener airportModeClick = new View.OnClickListener(){
		@Override public void onClick(View v) {
			if (locationType == 1) return;
			// Make sure to hide both crosshairs
			addressCrosshair.setVisibility(View.GONE);
			airportCrosshair.setVisibility(View.GONE);
			// remove current markers
			mapActivity.clearMarkers();
			airportModeSwitched = true;  
			showAirportMode();
			locationType = 1;
		}
	};
	
	
	private View.OnClickListener airportPickClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens the airport list with the current code passed along. The activity starts the
			// request with code 2102, so the result is delivered to the activity.
			Intent in = new Intent(getActivity(), AirportsAirlinesActivity.class);
			in.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2100);
			in.putExtra("TYPE_MAP", 1102);
			in.putExtra("AIRPORT_CODE_ON_MAP", currentLocation.getAirportCode());
			getActivity().startActivityForResult(in, 2102);
		}
	};
	
	private MyMapActivity.OnAirportAirlineListener airportSelectedListener = new MyMapActivity.OnAirportAirlineListener(){
		@Override
		public void onAirportSelected(String airportName, String airportCode, GeoPoint coordinate) {
			// Writes the picked airport into currentLocation, the label view and the map without
			// changing the location type.
			currentLocation.setAirportName(airportName);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setCoordinate(coordinate);
			airportNameView.setText(AppUtils.formatAirline( airportCode, airportName));
			mapActivity.showPlace(
					airportCode,
					airportName,
					mapZoom,
					coordinate
			);
		}

		@Override
		public void onAirlineSelected(String first, String second) {
		}
	};
	
	private View.OnFocusChangeListener addressFocusListener = new View.OnFocusChangeListener() {
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Ignores focus changes in typed-address mode unless the map is setting the text. It runs
		// on both gaining and losing focus, and an exception from showAddressMode leaves editMode
		// unchanged.
		if (editMode == 3002 && !updatingAddressText){
			return;
		}
		try{
			showAddressMode();
		}catch (Exception e){
			return;
		}
		editMode = 3002;
	}
	
	};
	
	/**
	 * The picked suggestion carries the place id. A missing place_id leaves an empty id in the URL. The fields parameter
	 * limits the details reply to what PlaceDetailsTask reads.
	 */
	private AdapterView.OnItemClickListener addressItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The item must be a PlaceSuggestion for its id to be read. Otherwise the runtime
			// exception leaves both the id and the name empty, and the details request carries no
			// place id.
			String place = parent.getItemAtPosition(position).toString();
			if (place == null || place.equals("")){
				// Ignore this case
				AppUtils.showAlertDialog(getActivity(), "Edit Location", "No location is entered", null);
				return;
			}else{
				String placeId = "";
				String placeName = "";
				try {
					placeId = ((com.groundwidgets.gw.structs.PlaceSuggestion) parent.getItemAtPosition(position)).placeId;
					placeName = place;
				} catch (RuntimeException e) {}
				
				String urlPart = ApiClient.getServerUrl(getActivity()) + "/maps/api/place/details/json?placeid=" + placeId + "&fields=address_component,formatted_address,geometry,name,types&key=" + ApiKeys.placesKey;
				JSONObject j = new JSONObject();
				try{
					j.put("url", urlPart);
					j.put("locationName", placeName);
				}catch (JSONException e) { }
				
				try {
					URLEncoder.encode(place, "utf-8");
				} catch (UnsupportedEncodingException e1) { }
				
				// Fire the place details lookup
				new PlaceDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,j);
			}
		}
	};
	
	/**
	 * Returns the reply's result object, or null after a connection error, a non-JSON body or a
	 * missing result key, all of which end in the catch. Only closing the stream can throw
	 * IOException out of this method.
	 */
	private JSONObject fetchJson(String urlPart) throws IOException {
		JSONObject result = null;
		InputStream in = null; HttpURLConnection httpCon = null;
	       try {
	    	// NB: The URL must already be formed with the correct encoded address
	        URL url = new URL(urlPart);

	        httpCon = 
	                (HttpURLConnection) url.openConnection(); //open the connection

	        httpCon.connect(); 

	        in = httpCon.getInputStream();
	        // The reader uses the platform default charset, which on Android is UTF-8.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
         	String read;
         	StringBuffer buff = new StringBuffer();

         	while ((read = reader.readLine()) != null) {
         		buff.append(read);
         	}
         	// Parse the response string to a JSONObject
         	String output = buff.toString();
         	JSONObject json = new JSONObject(output);
         	// The result member is converted to a string and parsed again into a new JSONObject.
         	result = new JSONObject(json.getString("result"));
         	result.names().toString();
         	reader.close();

	       } catch (Exception ex) {
	    	   
	       } finally {
           //close the stream
        	if (in != null) in.close();
        	// Runs in finally, so the connection is released whether or not parsing succeeded.
        	if (httpCon != null) httpCon.disconnect();
       }
	      
		return result;
	}
	
	/**
	 * Static, and reset in onActivityCreated. addressItemClick reads it by position.
	 */
	public static ArrayList<JSONObject> autocompleteResults = null;
	
	/**
	 * Discards the reply. It serves the profile save made from the recent-locations checkbox.
	 */
	private ApiClient.ApiCallback noOpCallback = new ApiClient.ApiCallback(){
		@Override public void onResponse(ApiResponse response) { }
	};
}
