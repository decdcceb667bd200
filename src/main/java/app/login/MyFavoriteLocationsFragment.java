/*
 * Shows the user's saved locations in two lists: the first two entries of the fetched list go to
 * the default list and the rest go to the custom list. The locations are fetched when the activity
 * is created. They are fetched again when the host MyFavoriteLocationsActivity forwards a
 * RESULT_OK result flagged "update_data". Tapping an entry or the add menu item opens
 * EditLocationActivity through the host's startActivityForResult, along with every current label.
 * If location services are off, a confirm dialog comes first. A response code of -1 fills in Home
 * and Work entries instead of server data.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.LocationAdapter;
import app.model.ApiResponse;
import app.model.LocationListResponse;
import app.model.Location2;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.EditLocationActivity;
import com.groundwidgets.gw.activity.MyFavoriteLocationsActivity;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used for managing favorite locations
 *
 */
public class MyFavoriteLocationsFragment extends Fragment
{

    // For the service call
    private ApiClient dataService = null;
    /**
     * Read from the preferences file in onActivityCreated and sent with each getLocations call.
     */
    private String sessionToken = ""; 		// sensitive property

    // For the templates
    private LocationAdapter defaultLocationsAdapter = null;
    private LocationAdapter customLocationsAdapter = null;
    /**
     * The full list in server order. Indexes 0 and 1 feed the default adapter. A new list is
     * assigned before each fetch, and the callback then fills it.
     */
    private List < Location2 > locations = null;
    /**
     * Stored in fields, together with selectedListType, because the confirm dialog opens the
     * editor after the click handler has returned.
     */
    private int selectedPosition = 0;

    // UI variables
    private View rootView = null;
    private ListView defaultLocationsList = null;
    private ListView customLocationsList = null;
    private TextView customLocationsLabel = null;

    // For service response message
    private ApiClient.ApiCallback locationsCallback = new ApiClient.ApiCallback() {
        @Override
        public void onResponse(ApiResponse response) {

            // Responses that arrive while getActivity() returns null are dropped without touching the lists.
            if (getActivity() == null)
                return;

            // On success with a LocationListResponse, the old contents are cleared before the new
            // ones are added, so repeated responses do not pile up duplicates. An empty result
            // leaves the list empty.
            if (response.getCode() == ApiResponse.SUCCESS) {

                if (response instanceof LocationListResponse) {
                    locations.clear();
                    LocationListResponse listResponse = (LocationListResponse)response;
                    if (listResponse.getLocations().size() > 0)
                        locations.addAll(listResponse.getLocations());

                }
                else {
                    // TBD: Indicate error occured
                    refreshLocationLists();
                    return;
                }

            } else if (response.getCode() == -1) {

                // This first refresh shows the list before the placeholders are added. The refresh
                // at the end then shows them.
                refreshLocationLists();

                Location2 workLocation = AppUtils.createLocation();
                workLocation.setLabel("Work");

                Location2 homeLocation = AppUtils.createLocation();
                homeLocation.setLabel("Home");

                // Both entries go in at index 0, so Home ends up in front of Work. Example: an
                // empty list becomes [Home, Work], and both land in the default list.
                locations.add(0, workLocation);
                locations.add(0, homeLocation);

            } else {

                // TBD: Indicate error occured
                refreshLocationLists();
                return;

            }

            refreshLocationLists();

        }
    };

    /**
     * Some on item click queries
     */

    private void openLocationEditor(int position, int ListItem) {

        // ListItem 0 reads from the default adapter and 1 from the custom adapter. The click
        // listener only ever sets selectedListType to those two values.
        Location2 selectedLocation = null;
        switch (ListItem)
        {
            case 0:
                selectedLocation = defaultLocationsAdapter.getItem(position);
                break;
            case 1:
                selectedLocation = customLocationsAdapter.getItem(position);
                break;

        }

        Intent intent = new Intent(getActivity(), EditLocationActivity.class);

        // A saved entry whose address fields are all empty is opened as a new location, even if it
        // has a label.
        intent.putExtra("is_new_location", isEmptyLocation(selectedLocation));
        intent.putExtra("TYPE_ADDRESS_ON_MAP", selectedLocation.getLocationType());
        intent.putExtra("LABEL_LOCATION_ON_MAP", selectedLocation.getLabel());
        intent.putExtra("LANDMARK_NAME_ON_MAP", selectedLocation.getLandmarkName());
        intent.putExtra("STREET_ON_MAP", selectedLocation.getStreet());
        intent.putExtra("BUILDING_NUMBER_ON_MAP", selectedLocation.getBuildingNumber());
        intent.putExtra("CITY_ON_MAP", selectedLocation.getCity());
        intent.putExtra("STATE_ON_MAP", selectedLocation.getState());
        intent.putExtra("POSTAL_CODE_ON_MAP", selectedLocation.getPostalCode());
        intent.putExtra("AIRPORT_CODE_ON_MAP", selectedLocation.getAirportCode());
        intent.putExtra("AIRPORT_NAME_ON_MAP", selectedLocation.getAirportName());
        intent.putExtra("NOTES", selectedLocation.getNotes());
        intent.putExtra("COUNTRY_CODE", selectedLocation.getCountryCode());
        intent.putExtra("COORDINATE", selectedLocation.getCoordinate());



        // send existing names in order to prevent duplication
        String [] locationNames = new String[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            locationNames[i] = locations.get(i).getLabel();
        }
        intent.putExtra("locationNames", locationNames);

        // Started from the host activity with request code 0. The result returns through the host,
        // which passes it to favoritesListener.
        getActivity().startActivityForResult(intent, 0);

    }

    /**
     * Checks seven address fields with equals(""). The label, landmark name, notes, country code
     * and coordinate do not affect the result.
     */
    private boolean isEmptyLocation(Location2 location){
        return location.getStreet().equals("") &&
                location.getBuildingNumber().equals("") &&
                location.getCity().equals("") &&
                location.getState().equals("") &&
                location.getPostalCode().equals("") &&
                location.getAirportCode().equals("") &&
                location.getAirportName().equals("");
    }

    /**
     * Opens the editor as a new location with an empty label. Apart from the existing labels, no
     * address extras are sent.
     */
    public void openNewLocationEditor() {

        Intent intent = new Intent(getActivity(), EditLocationActivity.class);

        intent.putExtra("is_new_location", true);
        intent.putExtra("LABEL_LOCATION_ON_MAP", "");

        // send existing names in order to prevent duplication
        String [] locationNames = new String[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            locationNames[i] = locations.get(i).getLabel();
        }
        intent.putExtra("locationNames", locationNames);

        getActivity().startActivityForResult(intent, 0);

    }

    /**
     * Reloads the saved locations when the editor reports updated data
     */
    private MyFavoriteLocationsActivity.FavoritesCallback favoritesListener = new MyFavoriteLocationsActivity.FavoritesCallback() {
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {
            // The request code is ignored. Any RESULT_OK result that carries update_data=true
            // starts a fresh fetch into a new list.
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("update_data", false)) {
                locations = new ArrayList <Location2> ();
                dataService.getLocations(getActivity(), locationsCallback,
                        "YOUR_API_KEY_HASH", sessionToken);
            }
        }
    };
    /**
     * 0 stands for the default list and 1 for the custom list. A click from a view with any other
     * id keeps the previous value.
     */
    private int selectedListType;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            switch (adapterView.getId())
            {
                case R.id.defaultLocations:
                    selectedListType = 0;
                    break;
                case R.id.customLocations:
                    selectedListType = 1;
                    break;
            }

            selectedPosition = position;
            // When location services are off, the first listener opens the system location
            // settings and the second opens the editor anyway.
            if(AppUtils.isLocationDisabled(getActivity())){
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLocationEditor(selectedPosition, selectedListType);
                            }
                        });
            } else{
                openLocationEditor(selectedPosition, selectedListType);

            }

        }

    };

    /**
     * Both adapters are rebuilt from locations on each call. Example: with five locations, indexes
     * 0 and 1 go to the default list and 2 to 4 go to the custom list. The custom label is hidden
     * when the custom adapter is empty.
     */
    protected void refreshLocationLists()
    {

        defaultLocationsAdapter.clearItems();
        customLocationsAdapter.clearItems();

        for (int i = 0; i < locations.size(); i++) {

            if (i <= 1)
                defaultLocationsAdapter.addItem(locations.get(i));
            else
                customLocationsAdapter.addItem(locations.get(i));

        }

        if (customLocationsAdapter.isEmpty())
            customLocationsLabel.setVisibility(View.GONE);
        else
            customLocationsLabel.setVisibility(View.VISIBLE);

    }

    /**
     * The cast requires the host to be a MyFavoriteLocationsActivity. The list views used below
     * come from onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The list views and label are assigned in onCreateView, so onCreateView must have run before this.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        getActivity().setTitle(getString(R.string.favorite_locations));

        // receive the results forwarded by the host activity
        ((MyFavoriteLocationsActivity)getActivity()).setResultListener(favoritesListener);

        // populate the default location adapter
        defaultLocationsAdapter = new LocationAdapter(getActivity());
        defaultLocationsAdapter.setName("AdapterDefaultLocations");

        // populate the custom location adapter
        customLocationsAdapter = new LocationAdapter(getActivity());
        customLocationsAdapter.setName("AdapterCustomLocations");

        // set adapters
        defaultLocationsList.setAdapter(defaultLocationsAdapter);
        customLocationsList.setAdapter(customLocationsAdapter);

        // set on item click listener
        defaultLocationsList.setOnItemClickListener(itemClickListener);
        customLocationsList.setOnItemClickListener(itemClickListener);

        // create data service
        dataService = ApiClient.getInstance();
        // Same preferences file and key that the login screen writes the session token to.
        String prefsID = "PREFS_FILE" + getString(R.string.app_name);
        SharedPreferences settings = getActivity().getSharedPreferences(prefsID,Context.MODE_PRIVATE);
        sessionToken = settings.getString("SESSION_TOKEN", "");

        // fetch user saved locations
        locations = new ArrayList <Location2> ();
        dataService.getLocations(getActivity(), locationsCallback,
                "YOUR_API_KEY_HASH", sessionToken);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        inflater.inflate(R.menu.favorite_location_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()){
            // The add action uses the same location-services check as an item tap, and then opens
            // a blank editor.
            case R.id.menu_add_favorite_location:
                if(AppUtils.isLocationDisabled(getActivity())){
                    AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openNewLocationEditor();

                                }
                            });
                } else{
                    openNewLocationEditor();

                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Inflated without a parent. The lists and the label are looked up inside this view.
        rootView = inflater.inflate(R.layout.my_favorite_locations_list, null);

        defaultLocationsList = (ListView) rootView.findViewById(R.id.defaultLocations);
        customLocationsList = (ListView) rootView.findViewById(R.id.customLocations);

        customLocationsLabel = (TextView) rootView.findViewById(R.id.tvCustomLocations);
        // Hidden until refreshLocationLists finds at least one custom entry.
        customLocationsLabel.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The list is cleared before the fragment is torn down.
        locations.clear();
        super.onDestroy();
    }

    @Override
    public String toString() {
        return "MyFavoriteLocationsFragment";
    }
}
