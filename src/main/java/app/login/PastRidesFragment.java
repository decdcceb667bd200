/*
 * Shows the signed-in user's past rides in a list, with a navigation drawer and a tap-through to
 * ride details. onCreateView inflates the layout, wires up the list, the empty text, the logo and
 * the drawer menu, and registers a refresh listener with the host activity, which must be a
 * MyPastRidesActivity for the cast to succeed. onActivityCreated then creates the adapter, reads
 * the session token, builds a 90-day date range ending today and calls loadRides, so it depends on
 * the views set in onCreateView. loadRides sends a ride list request, whose reply fills the
 * adapter, and a profile request, whose reply stores the email passed to the details screen.
 */
package app.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.groundwidgets.gw.activity.MyPastRidesActivity;
import com.groundwidgets.gw.activity.MyPastRidesActivity.RidesActivityListener;
import com.groundwidgets.gw.activity.RideDetailsActivity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.ApiClient.ApiCallback;
import com.groundwidgets.gw.utils.AppUtils;
import com.groundwidgets.gw.utils.AppUtils.MenuAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Silences the lint warning for the SimpleDateFormat that onActivityCreated builds with only a
 * pattern.
 */
@SuppressLint("SimpleDateFormat") 
public class PastRidesFragment extends Fragment  
{
	LinearLayout menuLogoButton;
	ImageView    menuLogo;
	ListView     menuList;
	/**
	 * Found in onCreateView and used by the logo click, the drawer menu and the home button.
	 */
	private DrawerLayout drawerLayout;
	private View 			rootView      = null;
	private ListView       	ridesList     = null;
	private RideAdapter    	ridesAdapter  = null;
	/**
	 * Stays empty until profileCallback succeeds, so a ride tapped before that passes an empty
	 * email.
	 */
	private String          userEmail     = "";
	private ApiClient       api           = null;
	/**
	 * Read from shared preferences in onActivityCreated; it is an empty string if none is stored.
	 */
	private String          sessionToken  = null;
	public TextView 		emptyView     = null;
	/**
	 * Built in onActivityCreated from fromDate and toDate; loadRides sends it only in the case
	 * noted there.
	 */
	public DateRange 		dateRange     = null;
	public String 			fromDate      = "";
	public String 			toDate        = "";
	SimpleDateFormat 		dateFormat    = null;
	public Calendar 		calendar      = null;
	/**
	 * Replaces the adapter's rides with the answer's, so each load shows one copy.
	 */
	private ApiCallback ridesCallback = new ApiCallback() 
	{
		@Override
		public void onResponse(ApiResponse response) 
		{
			// A reply that arrives after the fragment has left its activity is dropped instead of
			// touching its views.
			if (getActivity() == null)
				return;
			
			if (response.getCode() == ApiResponse.SUCCESS) 
			{
				if (!(response instanceof RideListResponse))
				{
					
				} 
				else 
				{
					RideListResponse rideResponse = (RideListResponse) response;

					ridesAdapter.clear();
					// With zero rides the adapter stays empty from the clear above, and only the
					// empty text is shown.
					if (rideResponse.getRides().size() != 0) 
					{
						emptyView.setVisibility(View.GONE);
						for (Ride rideDetail : rideResponse.getRides()) 
						{
							ridesAdapter.add(rideDetail);
						}

						ridesAdapter.notifyDataSetChanged();
					} 
					else 
					{
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} 
			else 
			{
				// Any non-success code shows the empty text with no message, and the list is
				// already empty because loadRides cleared it.
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private OnItemClickListener itemClickListener = new OnItemClickListener()
 	{
 		@Override
 		public void onItemClick(AdapterView<?> parent, 
                                View view, 
                                int position,
                                long id)
 		{
 			// The tapped position indexes the adapter directly and gives the ride whose
 			// reservation number is passed on.
 			Ride clickedRide = ridesAdapter.getItem(position);

			Intent rideDetailsIntent = new Intent(getActivity(), 
                                                  RideDetailsActivity.class);

			rideDetailsIntent.putExtra("RES_NO", 
                                        clickedRide.getReservationNumber());
			
			rideDetailsIntent.putExtra("USER_EMAIL", 
										userEmail);

			// Started through the activity with request code 0, so the result goes to the
			// activity's onActivityResult, not to this fragment's.
			getActivity().startActivityForResult(rideDetailsIntent, 
				                       0);
 		}
 	};
 	
 	private ApiCallback profileCallback = new ApiCallback()
	{
		@Override
		public void onResponse(ApiResponse response)
		{
			if (getActivity() == null)
				return;
			
			if( response.getCode() == ApiResponse.SUCCESS )
			{
				if (response instanceof ProfileResponse)
				{
					ProfileResponse profileResponse = (ProfileResponse)response;
					
					// Kept for later ride taps; nothing on screen changes when the profile
					// arrives.
					userEmail = profileResponse.getUserInfo().getEmail();
				}
			}
			else
			{
				// A non-blank server message is shown as it is; a null or whitespace-only one
				// falls back to a fixed text.
				if( response.getMessage() != null && 
					response.getMessage().trim().length() != 0)
				{ 
					AppUtils.showAlertDialog(getActivity(),
							                  "Past Rides", 
							                  response.getMessage(), 
							                  null);	
				}
				else
				{
					AppUtils.showAlertDialog(getActivity(), 
							                  "Past Rides", 
							                  "An error occured", 
							                  null);
				}
			}
		}
	};
	
	private RidesActivityListener activityListener = new RidesActivityListener()
	{
		@Override
		public void onRefresh() 
		{
			// A refresh from the host activity repeats both requests, not just the ride list.
			loadRides();
		}
	};

	/**
	 * Empties the list first so stale rides disappear while the new request is out, then sends the
	 * ride request followed by the profile request.
	 */
	private void loadRides()
	{
		ridesAdapter.clear();

		ridesAdapter.notifyDataSetChanged();

		RideListRequest ridesRequest = new RideListRequest();

		ridesRequest.setApiKey("YOUR_API_KEY");
		ridesRequest.setSessionToken(sessionToken);
		ridesRequest.setRideType(1);
		
		// This local variable shadows the field, so the field keeps the range from
		// onActivityCreated whichever branch runs.
		DateRange dateRange;
		
		// Only userMode 1 uses the range built in onActivityCreated; otherwise a new DateRange is
		// sent.
		if(AppUtils.userMode == 1)
		{
			dateRange = this.dateRange;
		}
		else
		{
			dateRange = new DateRange();
		}
		
		ridesRequest.setDateRange(dateRange);

		api.getRides(getActivity(), 
				                ridesCallback, 
				                ridesRequest, 
				                true);
		
		// The profile request carries the token and, when known, the last location; if reading the
		// location fails, the error is logged and the request still goes out.
		PastRidesRequest profileRequest = new PastRidesRequest();

		profileRequest.setApiKey("YOUR_API_KEY");
		profileRequest.setSessionToken(sessionToken);
		
		try 
		{
			if(AppUtils.lastLocation != null)
			{
				profileRequest.location = new GeoPoint(AppUtils.lastLocation.latitude, 
						                               AppUtils.lastLocation.longitude);
			}
		} 
		catch (Exception e) 
		{
			AppUtils.logError(e);
		}

		api.loadUserProfile(getActivity(), 
					 profileCallback, 
                      profileRequest, 
                      false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Needed so that onOptionsItemSelected receives the home button.
		this.setHasOptionsMenu(true);
		
		getActivity().setTitle(R.string.past_rides);

		ridesAdapter = new RideAdapter(getActivity());
		
		ridesList.setAdapter(ridesAdapter);
		
		api = ApiClient.getInstance();

		// The preferences file name is "PREFS_FILE" plus the app name; a missing token gives an
		// empty string.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + 
		                                         getString(R.string.app_name), 
										   Context.MODE_PRIVATE)
		.getString("SESSION_TOKEN", "");
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
        dateRange = new DateRange();
        calendar  = Calendar.getInstance();        

        
		// toDate is formatted before the add below because Calendar.add changes the calendar in
		// place. Afterwards the calendar holds the date 90 days earlier, rolled back into the
		// previous year when needed, and that date becomes fromDate. Both use yyyy-MM-dd.
		toDate = dateFormat.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, 
				     -90);
		fromDate = (dateFormat.format(calendar.getTime()));
		
		dateRange.setFromDate(fromDate);
		dateRange.setToDate(toDate);
		dateRange.setType(1);
		
		// A transparent divider 25 pixels tall leaves a gap between ride rows.
		ridesList.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.transparent)));
		ridesList.setDividerHeight(25);		
		
		// First load; later loads come from the activity's refresh.
		loadRides();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		((MyPastRidesActivity)getActivity()).setRidesListener(activityListener);
		
		rootView = inflater.inflate(R.layout.active_past_rides,
			                        null);
		AppUtils.currentScreen = 2;
		
		AppUtils.setupMenu(rootView,
			        getActivity());
		
		// Must be set here because onActivityCreated attaches the adapter to it.
		ridesList = (ListView)rootView.findViewById(R.id.lvRides);
		
		ridesList.setOnItemClickListener(itemClickListener);
		
		emptyView          = (TextView)rootView.findViewById(R.id.tvEmpty);
		menuLogoButton     = (LinearLayout)rootView.findViewById(R.id.llMenuLogo);
		menuLogoButton.setOnClickListener(new View.OnClickListener()
		{
		 @Override
		 public void onClick(View v)
		 {
		  startActivity(new Intent(getActivity(),
					  CompanyInfoActivity.class));
		  // drawerLayout is assigned later in this method, before any click can run, so it is set
		  // by then.
		  drawerLayout.closeDrawers();
		 }
		});
		menuLogo = (ImageView)rootView.findViewById(R.id.ivMenuLogo);
		AppUtils.loadMenuLogo(menuLogo);
		
		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		
		    menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);
		    
		    // Drawer entries come from AppUtils.drawerItems, and a tap is passed to
		    // AppUtils.onMenuItemClick.
		    MenuAdapter adapter = new MenuAdapter(getActivity(),
		    				                      AppUtils.drawerItems);
		    
		    menuList.setAdapter(adapter);
		    
		    menuList.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, 
                                        View view, 
                                        int position, 
                                        long id)
				{
					AppUtils.onMenuItemClick(getActivity(),
				                        position,
				                        drawerLayout);
				}
			});
		    
		return rootView;		
	}
	
	@Override 
	public String toString()
	{
		// Returns a fixed name instead of the default class name and hash.
		return "PastRidesFragment";
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        {
	        	// The home button toggles the drawer at the start edge: it opens the drawer when
	        	// closed and otherwise closes all drawers.
	        	if(drawerLayout.isDrawerOpen(Gravity.START) == false)
	        	{
	        		drawerLayout.openDrawer(Gravity.START);
	        	}
	        	else
	        	{
	        		drawerLayout.closeDrawers();
	        	}
			    
	            return true;
	        }
	    }
	    
	    // Every other item is also reported as handled, without calling the superclass.
	    return true;
	}
}
