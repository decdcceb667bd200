/*
 * Shows the user's active rides in a list inside a drawer layout, reloads them from the server on
 * demand, and opens a detail screen when a ride is tapped. onCreateView inflates the layout, wires
 * up the drawer menu and registers a refresh listener with the hosting MyActiveRidesActivity. The
 * fragment lifecycle then calls onActivityCreated, which creates the adapter, reads the session
 * token, builds a 90-day date range and makes the first load. loadActiveRides sends two requests:
 * ridesCallback fills the adapter and puts the ride count in the drawer, and userCallback stores
 * the email that ride clicks pass on.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.adapter.RideAdapter;
import app.model.ApiResponse;
import app.model.DateRange;
import app.model.GeoPoint;
import app.model.PastRidesRequest;
import app.model.ProfileResponse;
import app.model.Ride;
import app.model.RideListRequest;
import app.model.RideListResponse;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.CompanyInfoActivity;
import com.groundwidgets.gw.activity.MyActiveRidesActivity;
import com.groundwidgets.gw.activity.RideDetailsActivity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/*** ride list screen ****/
public class ActiveRidesFragment extends Fragment {	
	ImageView menuLogo;
	LinearLayout menuLogoLayout;
		
	private View rootView = null;
	private ListView ridesList = null;
	private RideAdapter ridesAdapter = null;
    private String userEmail = "";
	private ApiClient apiClient = null;
	private String sessionToken = null;
	/**
	 * The item click sets this flag just before it launches the ride details. onResume then
	 * reloads once and clears the flag.
	 */
	public boolean reloadOnResume = false;
	public TextView emptyView = null;
	
	/**
	 * onActivityCreated fills this with today through 90 days ahead. loadActiveRides sends it only
	 * when AppUtils.userMode is 1.
	 */
	public DateRange dateRangeRequest = null;
    public String startDate = "";
    public String endDate = "";
    SimpleDateFormat dateFormat = null;
    /**
     * Calendar.add mutates this instance, so after onActivityCreated it holds the end date rather
     * than the current time.
     */
    public Calendar calendar = null;
    
    private DrawerLayout drawerLayout;
    ListView menuList;
    
	@Override
	public String toString(){
		return "ActiveRidesFragment";
	}
	
	/***
	 * fetches the active rides and the user's profile
	 * **/
	private void loadActiveRides(){
		// Emptying the list before the requests go out removes the previous rides while the new
		// ones load. notifyDataSetChanged redraws the empty list.
		ridesAdapter.clear();
		ridesAdapter.notifyDataSetChanged();
		RideListRequest request = new RideListRequest();
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setOffset(0);		
		// For example, userMode 1 sends the stored range (today to today plus 90 days). Any other
		// mode sends a new DateRange with nothing set here.
		DateRange range = AppUtils.userMode == 1 ? this.dateRangeRequest : new DateRange();
		request.setDateRange(range);
		// The result arrives in ridesCallback, which replaces the adapter contents and updates the
		// drawer count.
		apiClient.getRides(getActivity(), ridesCallback, request, true);
		
		/** get profile to extract email**/
		  PastRidesRequest profileRequest = new PastRidesRequest();
	        profileRequest.setApiKey("YOUR_API_KEY");
	        
	        /** send user's current location**/
	        profileRequest.setSessionToken(sessionToken);
	        // Location is optional: when AppUtils.lastLocation is null, the profile request goes
	        // without one. Any exception while reading it is logged, and the profile is still
	        // requested.
	        try{
	            if(AppUtils.lastLocation != null)
	                profileRequest.location =
	                    new GeoPoint(AppUtils.lastLocation.latitude, AppUtils.lastLocation.longitude);
	        }catch(Exception e){
	            /** location error**/
	            AppUtils.logError(e);
	        }	       
	        // userCallback stores the returned email for later ride clicks. Rides and profile load
	        // independently of each other.
	        apiClient.loadUserProfile(getActivity(), userCallback, profileRequest, false);
	        
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A reload happens only after a ride's details were opened from this list. Clearing the
		// flag stops later resumes from fetching again.
		if(this.reloadOnResume){
			loadActiveRides();	
			this.reloadOnResume = false;
		}		
	}
	
	@Override	
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.active_rides);
			
		// The adapter must exist before loadActiveRides runs, because that method clears it.
		// ridesList was found in onCreateView, which runs earlier.
		this.ridesAdapter = new RideAdapter(getActivity()); 
		ridesList.setAdapter(this.ridesAdapter);
		
		apiClient = ApiClient.getInstance();				
		
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SharedPreferences preferences = getActivity()
				.getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);		
		// A missing token falls back to an empty string. The prefs file name includes app_name.
		sessionToken = preferences.getString("SESSION_TOKEN", "");
		
		ridesList.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.transparent)));
		ridesList.setDividerHeight(25);
				
		this.dateRangeRequest = new DateRange();
		this.calendar = Calendar.getInstance();
    	// The start date must be formatted before the calendar is moved. For example, a start on
    	// day 10 of the year gives an end on day 100.
    	this.startDate = this.dateFormat.format(this.calendar.getTime());
  		this.calendar.add(Calendar.DAY_OF_YEAR, 90);		// 90 days ahead
        this.endDate = this.dateFormat.format(this.calendar.getTime());		
  		dateRangeRequest.setFromDate(this.startDate);
        dateRangeRequest.setToDate(this.endDate);		
		dateRangeRequest.setType(1);		
		
		// The first load comes last because the request reads both the session token and the date
		// range set above.
		loadActiveRides();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		/** update refresh listener**/
		((MyActiveRidesActivity)getActivity()).setRefreshListener(refreshListener);
		
		// Marks this screen as 1 in AppUtils.currentScreen. SettingsFragment sets it to 6.
		AppUtils.currentScreen = 1; 
		this.rootView = inflater.inflate(R.layout.active_past_rides, null);
		this.ridesList = (ListView) rootView.findViewById(R.id.lvRides);
		this.ridesList.setOnItemClickListener(itemClickListener);
		this.emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		
		AppUtils.setupMenu(rootView, getActivity());
				
		/*** drawer menu**/		
		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        menuLogoLayout = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
        // Tapping the menu logo opens the company info screen and closes the drawer.
        menuLogoLayout.setOnClickListener(new OnClickListener(){
      	   public void onClick(View v){
      		 startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
             drawerLayout.closeDrawers(); 
      	   } 
         });
         
         menuLogo = (ImageView) rootView.findViewById(R.id.ivMenuLogo); 
         AppUtils.loadMenuLogo(menuLogo);
         
		/*** drawer menu**/		
		this.drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		this.menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);
		// The drawer rows come from the shared AppUtils.drawerItems. ridesCallback rewrites the
		// type-1 row's title and then refreshes this adapter.
		AppUtils.MenuAdapter adapter = new AppUtils.MenuAdapter(getActivity(), AppUtils.drawerItems);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
				AppUtils.onMenuItemClick(getActivity(), position, drawerLayout);
			}
		});     
		
		return this.rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button toggles the drawer: it opens it if closed, otherwise closes it.
			if (!this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
				this.drawerLayout.openDrawer(GravityCompat.START);
			}
			else {
				this.drawerLayout.closeDrawers();
			}
			return true;
		default:
			return true;
		}
	}
	
	private MyActiveRidesActivity.RefreshListener refreshListener = new MyActiveRidesActivity.RefreshListener(){
		@Override
		public void onRefresh() {
			loadActiveRides();			
		}		
	};
	
	private ApiClient.ApiCallback ridesCallback = new ApiClient.ApiCallback(){
		@Override
		public void onResponse(ApiResponse response) {
			// The response can arrive after the fragment has detached. With no activity there is
			// no context for a dialog or resources, so the callback stops.
			if(getActivity() == null)
				return;
			
			// Any non-success code shows the empty text and an alert. The list stays empty because
			// loadActiveRides already cleared it.
			if(response.getCode() != ApiResponse.SUCCESS){
				emptyView.setVisibility(View.VISIBLE);
				AppUtils.showAlertDialog(getActivity(), "Active Rides",
						getString(R.string.no_active_rides_found), null);				
				
			}else if(response instanceof RideListResponse){
				RideListResponse rideResponse = (RideListResponse)response;
				
				ridesAdapter.clear();
				// With no rides, the type-1 drawer row goes back to the plain label, so a count
				// from an earlier load does not remain.
				if(rideResponse.getRides().size() == 0){					
					emptyView.setVisibility(View.VISIBLE);
					
					for(AppUtils.DrawerMenuItem item : AppUtils.drawerItems){
						if(item.type == 1)
							item.title = getResources().getString(R.string.active_rides);
					}
				
				}else{					
					emptyView.setVisibility(View.GONE);
					for(Ride ride : rideResponse.getRides()){
						ridesAdapter.add(ride);
					}
					ridesAdapter.notifyDataSetChanged();
					
					// For example, three rides make the type-1 drawer row read the active-rides
					// label followed by (3).
					for(AppUtils.DrawerMenuItem item : AppUtils.drawerItems){
						if(item.type == 1)
							item.title = getResources().getString(R.string.active_rides) + " " 
									+ "(" + rideResponse.getRides().size() + ")";
					}
					
										
				}			
				((AppUtils.MenuAdapter) menuList.getAdapter()).notifyDataSetChanged();				
			}
			
		}
	};
	
	
	private ApiClient.ApiCallback userCallback = new ApiClient.ApiCallback(){
        @Override
        public void onResponse(ApiResponse response) {
            if(getActivity() == null)
                return;

            // A non-blank server message is shown as is. A null or whitespace-only message falls
            // back to the generic text.
            if(response.getCode() != ApiResponse.SUCCESS){
                if(response.getMessage() != null && response.getMessage().trim().length() != 0)
                    AppUtils.showAlertDialog(getActivity(), "Active Rides",
                            response.getMessage(), null);
                else
                    AppUtils.showAlertDialog(getActivity(), "Active Rides",
                            "An error occured", null);

            }else if(response instanceof ProfileResponse){
                ProfileResponse profileResponse = (ProfileResponse)response;

                // Until this succeeds, userEmail keeps its initial value, and ride clicks pass
                // that on as is.
                userEmail = profileResponse.getUserInfo().getEmail();
            }
        }
    };

	private OnItemClickListener itemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the adapter, which ridesCallback filled in response order.
			Ride ride = ridesAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
			intent.putExtra("RES_NO", ride.getReservationNumber());
			intent.putExtra("USER_EMAIL", userEmail);
			// Setting the flag before launching makes onResume reload the list when the user
			// returns.
			reloadOnResume = true;
			// The request goes through the activity, so any result is delivered to the activity's
			// onActivityResult, not to this fragment.
			getActivity().startActivityForResult(intent, 0);
		}			
	};
}
