/*
 * Shows nearby vehicles on an embedded map and lets the user start an on-demand booking from the
 * current pickup point. A repeating map timer asks the hosted MyMapActivity for the device
 * location, and mapListener stores each answer as the search point, pickup point and address. A
 * slower search timer sends a vehicle search for that point, and searchCallback passes the result
 * back to the map activity for display. Both timers are started in onCreate and restarted in
 * onResume, and every later lifecycle step cancels them. Lifecycle events are also forwarded to
 * the LocalActivityManager so the embedded map activity follows this fragment.
 */
package app.login;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.model.GeoPoint;
import app.model.Location2;
import app.model.Vehicle;
import app.model.VehicleListResponse;
import app.model.VehicleSearchRequest;

import com.google.android.gms.maps.model.LatLng;
import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.BookRideActivity;
import com.groundwidgets.gw.activity.ChangePasswordActivity;
import com.groundwidgets.gw.activity.CompanyInfoActivity;
import com.groundwidgets.gw.activity.MyMapActivity;
import com.groundwidgets.gw.activity.MyMapActivity.OnCoordinatesSelectedListener;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.ApiClient.ApiCallback;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;
import com.groundwidgets.gw.utils.AppUtils.MenuAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocateDriverFragment extends Fragment {
	
	// Shared preferences key
	private static final String PREFS_FILE = "PREFS_FILE";
	private static final String SESSION_TOKEN = "SESSION_TOKEN";
	
	/**
	 * Read once in onCreate and sent with every search request; it is empty when no token is
	 * stored.
	 */
	private String sessionToken = "";
	
	/**
	 * The map refresh runs at once and then every 30 seconds.
	 */
	private int mapDelayInMilliseconds = 0;
	private int mapPeriodInMilliseconds = 30000;
	
	/**
	 * The first search runs 1 second after scheduling and then every 60 seconds.
	 */
	private int searchPeriodInMilliseconds = 60000;
	private int searchDelayInMilliseconds = 1000;
	
	private ApiClient vehicleApi = null;
	
	/**
	 * Static, so it is shared by all instances. mapListener writes it and the Request button reads
	 * it.
	 */
	public static String pickupAddress = "";
	
	private MyMapActivity mapActivity = null;
	
	private HorizontalScrollView etaScrollView = null;
	private LinearLayout etaButtonsLayout = null;
	private RelativeLayout requestLayout = null;
	private TabHost tabHost = null;
	private LocalActivityManager activityManager = null;
	private View rootView = null;
	private Timer searchTimer = null;
	private Timer mapTimer = null;
	private TextView messageView = null;
	/**
	 * A latitude of exactly 0.0 is treated by SearchTask as "no location yet".
	 */
	private GeoPoint searchLocation = null;
	private ImageView menuLogoView = null;
	private Location2 pickupPoint = null;
	private TextView statusView = null;
	private Button requestButton = null;
	private ProgressBar progressBar = null;
	
	private DrawerLayout drawerLayout = null;
	LinearLayout menuLogoButton = null;
	ListView menuList = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   getActivity().setTitle(getString(R.string.find_a_car));
	   setHasOptionsMenu(true);
	   vehicleApi = ApiClient.getInstance();
	   
	   // Setup still continues after the password screen is launched, so this fragment is fully
	   // built behind it.
	   if (AppUtils.passwordChangeRequired) {
		   startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
	   }
	   
	   // The preferences file name is PREFS_FILE with the app name appended, so the token is
	   // stored per app name.
	   sessionToken = getActivity().getSharedPreferences(PREFS_FILE + getString(R.string.app_name), Context.MODE_PRIVATE).getString(SESSION_TOKEN, "");
	   
	   searchLocation = new GeoPoint();
	   
	   // onResume cancels this timer and schedules a new one, so the first refresh may be
	   // requested twice.
	   mapTimer = new Timer();
	   mapTimer.schedule(new MapRefreshTask(), mapDelayInMilliseconds, mapPeriodInMilliseconds);
	   
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	rootView = inflater.inflate(R.layout.find_a_car, null);
    	AppUtils.currentScreen = 5;
    	messageView = (TextView) rootView.findViewById(R.id.tvMessage);
    	statusView = (TextView) rootView.findViewById(R.id.tvBottomMessage);
    	progressBar = (ProgressBar) rootView.findViewById(R.id.bottomProgressBar);
    	requestButton = (Button) rootView.findViewById(R.id.btnRequest);
    	
    	requestButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) 
            {
            	// pickupPoint stays null until the first location callback, so an early tap sends
            	// a null pickup location.
            	Intent onDemandIntent = new Intent(getActivity(), BookRideActivity.class);
            	onDemandIntent.putExtra("addressString", LocateDriverFragment.pickupAddress);
            	onDemandIntent.putExtra("pickupLocation", pickupPoint);
            	onDemandIntent.putExtra("isRideOnDemand", true);
      		  	startActivity(onDemandIntent);
            }
     	});
    	
    	requestLayout = (RelativeLayout) rootView.findViewById(R.id.rlRequest);
    	
    	etaScrollView = (HorizontalScrollView) rootView.findViewById(R.id.etaButtonsHorizontalScrollView);
     	etaButtonsLayout = (LinearLayout) etaScrollView.findViewById(R.id.hsvLayout1);
     	// Cleared here because showVehicles fills this layout with ETA buttons on each search
     	// result.
     	etaButtonsLayout.removeAllViews();
     	
    	tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // dispatchCreate must run before tabHost.setup, which needs a manager that has already
        // been created.
        activityManager = new LocalActivityManager(getActivity(), true);
        activityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(activityManager);
 
        
        TabHost.TabSpec spec = tabHost.newTabSpec("map").setIndicator("Map", null).setContent(new Intent().setClass(getActivity(), MyMapActivity.class));
        tabHost.addTab(spec);
        // Get Maps API activity
        mapActivity = MyMapActivity.getInstance();
        mapActivity.setPickMode(false);
        
        menuLogoButton = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
   	 
	   	menuLogoButton.setOnClickListener(new OnClickListener() {
	           public void onClick(View v) 
	           {
	               startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
	     		   drawerLayout.closeDrawers();
	           }
	    	});
	   	
	   	menuLogoView = (ImageView) rootView.findViewById(R.id.ivMenuLogo);
	     	
	    // Set logo
	    AppUtils.loadMenuLogo(menuLogoView);
	      
	    drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
	    
	    menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);
	    // Menu taps are handled by AppUtils, which receives the drawer so it can close it.
	    final MenuAdapter menuAdapter = new AppUtils.MenuAdapter(getActivity(), AppUtils.drawerItems);
	    menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {
			 @Override
			   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 AppUtils.onMenuItemClick(getActivity(), position, drawerLayout);
			 }
		});
        return rootView;
    }

    @Override
    public void onResume()
    {
    	// A cancelled Timer throws if it is scheduled again, so each resume builds fresh timers.
    	if (mapTimer != null) {
    	   mapTimer.cancel();
    	 }
    	
     mapTimer = new Timer();
     mapTimer.schedule(new MapRefreshTask(), mapDelayInMilliseconds, mapPeriodInMilliseconds);
     
     if (searchTimer != null) {
      	   searchTimer.cancel();
      	 }
     	
     // The search restarts on every resume, 1 second in, using whatever searchLocation already
     // holds.
     searchTimer = new Timer();
     searchTimer.schedule(new SearchTask(), searchDelayInMilliseconds, searchPeriodInMilliseconds);
     
     // Lets the embedded map activity resume along with this fragment.
     activityManager.dispatchResume();

     super.onResume();
    }
    
    @Override
    public void onPause()
    {
      // Both timers stop while paused, so no location or search requests run until onResume.
      if (mapTimer!= null) {
    	  mapTimer.cancel();
      }
      if (searchTimer!= null) {
    	  searchTimer.cancel();
      }
      // Passing isFinishing tells the manager whether the hosted activity is going away for good.
      activityManager.dispatchPause(getActivity().isFinishing());
      super.onPause();
    }
    
    @Override
    public void onStop()
    {
      if (mapTimer!= null) {
    	  mapTimer.cancel();
      }
      if (searchTimer!= null) {
    	  searchTimer.cancel();
      }
      activityManager.dispatchStop();
      super.onStop();
    }
    
    
  @Override
   public void onDestroy()
   {
       if (mapTimer!= null) {
     	  mapTimer.cancel();
       }
       if (searchTimer!= null) {
     	  searchTimer.cancel();
       }
       activityManager.dispatchDestroy(getActivity().isFinishing());
       super.onDestroy();
     }
  
 @Override  
  public String toString() {
    return "LocateMyDriverOnMapFragment";
  } 
 
 @Override
 public boolean onOptionsItemSelected(MenuItem item) 
 {
	 int id = item.getItemId();
     
	 switch (id) {
		
    case android.R.id.home:
    	// The home button toggles the drawer: it opens it if closed and closes it if open.
    	if (!drawerLayout.isDrawerOpen(Gravity.START)) {
        	drawerLayout.openDrawer(Gravity.START); 
		} else {
		  	drawerLayout.closeDrawers();
	    }
	       
        return true;    
     default:
        return super.onOptionsItemSelected(item);
	 }
 } 
    
  // Callback on search completion
  private ApiCallback searchCallback = new ApiCallback() {
		
		@Override
		public void onResponse(ApiResponse response) {
		    // Status 999 shows the vehicles with a count message. Status -1 still passes the
		    // vehicle list but with the no-vehicles text. Any other status updates the text and hides
		    // the progress bar.
		    if (response.getCode() == ApiResponse.SUCCESS) {
		    	if (response instanceof VehicleListResponse) {
		    		VehicleListResponse res = (VehicleListResponse) response;
		    		
		    		// The ETA list is reset to empty before display.
		    		res.setEtaList(new ArrayList<>());
		    		
		    		String s1 = "vehicle";
		    		// Only counts above one use the plural: 1 gives "Found 1 vehicle near you."
		    		// and 3 gives "Found 3 vehicles near you."
		    		if (res.getVehicles().size() > 1){
		    			s1 = "vehicles";
		    		}
		    		String statusMessage = "Found " + res.getVehicles().size() + " " + s1 + " near you.\nTap a vehicle or 'Request' to book a ride.";
		    		
		    		// With zero vehicles the count text is replaced, so "Found 0 vehicle" is never
		    		// shown.
		    		if (res.getVehicles().size() == 0) {
		    			statusMessage = "No vehicles found near you currently.";
		    		}
		    		
		    		mapActivity.showVehicles(res.getVehicles(), statusView, statusMessage, progressBar, firstSearchResult, etaButtonsLayout, requestLayout);
		    	}
		    } else if(response.getCode() == -1){
		    	if (response instanceof VehicleListResponse) {
		    		VehicleListResponse res = (VehicleListResponse) response;
		    		mapActivity.showVehicles(res.getVehicles(), statusView, "No vehicles found near you currently.", progressBar, firstSearchResult, etaButtonsLayout, requestLayout);
		    	}
		    } else {
		    	statusView.setText("No vehicles found near you currently.");
		    	progressBar.setVisibility(View.GONE);
		    }
		    // This is cleared after any response code, so only the first display call receives
		    // true.
		    firstSearchResult = false;
		}
	};
    
  /**
   * This makes sure the search restart and the camera move happen only on the first location fix.
   */
  private boolean firstLocationUpdate = true;
  private boolean firstSearchResult = true;
  
 private OnCoordinatesSelectedListener mapListener = new OnCoordinatesSelectedListener() {
		
	@Override
	public void onCoordinatesSelected(Location2 cp, String curAddress, GeoPoint gp) {
			// Every fix replaces the shown address, the shared pickupAddress, the search
			// coordinates and pickupPoint. The next periodic search then uses the new point.
			messageView.setText(curAddress);
			
			pickupAddress = curAddress;
			searchLocation.setLatitude(gp.getLatitude());
			searchLocation.setLongitude(gp.getLongitude());
			pickupPoint = cp;
			
			// On the first fix the search timer is rebuilt so a search runs 1 second after a real
			// location is known, instead of waiting for the 60-second period.
			if (firstLocationUpdate) {
		    	
		    	if (searchTimer!= null) {
		      	  searchTimer.cancel();
		        }
		    	
		    	// Search for drivers in request
		    	searchTimer = new Timer();
		    	searchTimer.schedule(new SearchTask(), searchDelayInMilliseconds, searchPeriodInMilliseconds);
		    	mapActivity.moveCamera(new LatLng(cp.getCoordinate().getLatitude(), cp.getCoordinate().getLongitude()), 5002, false);
		    	firstLocationUpdate = false;
		    }
	}
};


  class MapRefreshTask extends TimerTask {	
	    @Override
	    public void run() {
	    	
	    	// Timer tasks run on the timer's own thread, so the map call is posted to the UI
	    	// thread.
	    	getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	               
	            	// Update my location in map
	            	mapActivity.requestLocation(mapListener);
	            }
	        });
	    }
	}
  
  class SearchTask extends TimerTask {	
	    @Override
	    public void run() {
	    	
	    	// Returns without searching when the fragment is no longer attached, because
	    	// getActivity is null then.
	    	if (getActivity() == null) {
		  		return;
		  	}
        
	    	getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	               
	            	// Search for drivers in request
			    	if(searchLocation.getLatitude() == 0.0d){
			    		  if(mapActivity.currentLocation != null){
		            	        searchLocation.setLatitude(mapActivity.currentLocation.getLatitude());
		    			        searchLocation.setLongitude(mapActivity.currentLocation.getLongitude());
			    		  } else {
			    			  AppUtils.showAlertDialog(getActivity(), getString(R.string.on_demand), "Your current location could not be determined.", null);
			    			  statusView.setText("Your current location could not be determined.\nNo vehicles can be found.");
			    			  return;
			    		  }
			    	}
				    	
				    	  VehicleSearchRequest req = new VehicleSearchRequest();
				    	  req.setApiKey("YOUR_API_KEY");
				    	  req.setSessionToken(sessionToken);
				    	  req.setLocation(searchLocation);
				    	  req.setVehicleIds("");
				    	  
				    	  // IDs from app settings are joined with a trailing bar. For example, ids
				    	  // 7 and 12 give "7|12|", and an empty list gives "".
				    	  String vehicleIDList = "";
						  List<Vehicle> vehicles = AppSettings.getInstance(getActivity()).getVehicles();
						  for(Vehicle v: vehicles){
					           vehicleIDList += v.getId() + "|";
					      }
						  
						  req.setVehicleIds(vehicleIDList);
				    	  
				    	  // The spinner and text are set before the call returns. searchCallback
				    	  // hides the spinner directly only in its error branch.
				    	  progressBar.setVisibility(View.VISIBLE);
			              statusView.setText("Searching for vehicles near your location...");
				    	  // The search runs with the activity as context, and the result comes
				    	  // back through searchCallback.
				    	  vehicleApi.searchVehicles(getActivity(), searchCallback, req);
            	
	            }
	        });
	    	
	    }
	}
  
}
