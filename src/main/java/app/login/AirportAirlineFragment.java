/*
 * Shows a picker that lets the user choose either an airport or an airline and hands the choice
 * back to the calling activity as its result. onCreateView inflates the layout and looks up the
 * views, and onActivityCreated, which relies on those views, reads the intent extras, builds the
 * matching adapter and fills it. Airports come from two shared cached lists, one ordered by
 * distance and one by city, switched with two tab buttons; in shuttle mode they come from the
 * current shuttle quote instead. Airlines come from app settings or a helper loader and are
 * sorted. Tapping a row, or typing a code and pressing Done, puts the code and name into an
 * intent, sets RESULT_OK and finishes the activity.
 */
package app.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.structs.Airline;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import app.adapter.AirlineAdapter;
import app.adapter.AirportAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AirportAirlineFragment extends Fragment {

	private View rootView = null;
	private ListView listView = null;
	private EditText searchEditText = null;
	private ArrayList<Airline> items = null;
	private AirportAdapter airportAdapter = null;
	private AirlineAdapter airlineAdapter = null;
	/**
	 * 2100 selects airport mode, and any other value read from the intent selects airline mode.
	 */
	private int pickerType = 2100;
	private String airportCode = null;
	private String airlineCode = null;
	/**
	 * 1100, 1101 and 1102 each pick a window title string; any other value leaves the title empty.
	 */
	private int mapType = 1100;
	private Button doneButton = null;
	private Button byCityButton = null, byDistanceButton = null;
    AppSettings appData = null;
    private LinearLayout chooseLocationControls = null;
    private TextView captionView = null;
    /**
     * Set from the "Shuttle/Share" extra; when true, airports come from the current shuttle quote
     * and the tab chosen does not change the source.
     */
    private boolean isShuttleShare = false;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row position indexes whichever adapter onActivityCreated built, because only the
			// adapter for the current mode is ever created.
			if (pickerType == 2100)
				returnAirport(airportAdapter.getItem(position));
			else
				returnAirline(airlineAdapter.getItem(position));
		}
	};

	private void returnAirline(Airline airline) {
		Intent i = new Intent();
		// The caller reads these extras back; unlike the airport result, no coordinate is sent.
		i.putExtra("AIRLINE_CODE_ON_MAP", airline.getCode());
		i.putExtra("AIRLINE_NAME_ON_MAP", airline.getName());
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	private void returnAirport(AddressFormatter airport) {
		Intent i = new Intent();
		i.putExtra("AIRPORT_NAME_ON_MAP", airport.getName());
		i.putExtra("AIRPORT_CODE_ON_MAP", airport.getCode());
		// COORDINATE is added only when the airport has a location, so the caller has to cope with
		// it being absent.
		if (airport.getLocation() != null)
            i.putExtra("COORDINATE", airport.getLocation());
        getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	private View.OnClickListener doneClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if (!validateInput())
				return;
			// Once validateInput passes, the text is non-empty and, through the input filters, at
			// most three upper-case characters; the adapter then looks the entry up by this text.
			String code = searchEditText.getText().toString();
			if (pickerType == 2100)
				returnAirport(airportAdapter.findByCode(code));
			else
				returnAirline(airlineAdapter.findByCode(code));
		}
	};

	// Airports; when the cached list is empty, starts loading it and retries shortly after
	public void loadItems(AirportAdapter adapter, boolean byDistance)
	{
        List<AddressFormatter> listAirports;
		// Outside shuttle mode the airports come from the shared AppUtils lists, and the
		// byDistance flag chooses which list.
		if (!isShuttleShare)
        {
            if (byDistance) {
                listAirports = AppUtils.airportsByDistance;
                // A missing or empty cache starts a background load on the thread pool and clicks
                // the same tab again 500 ms later. That click clears the adapter and re-enters
                // this method, so the method keeps polling every 500 ms, starting a new load task
                // each time, until the list holds items.
                if (listAirports == null || listAirports.isEmpty()) {
                    ApiClient.getInstance().new LoadAirportsByDistanceTask(getActivity()).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.getLocationParams(getActivity()));
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byDistanceButton.performClick();
                        }
                    }, 500);
                }
                else
                for (AddressFormatter place : AppUtils.airportsByDistance) {
                    airportAdapter.addItem(place);
                }
            }
            else {
                listAirports = AppUtils.airportsByCity;
                if (listAirports == null || listAirports.isEmpty()) {
                    ApiClient.getInstance().new LoadAirportsByCityTask(getActivity()).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.getLocationParams(getActivity()));
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byCityButton.performClick();
                        }
                    }, 500);
                }
                else
                for (AddressFormatter place : AppUtils.airportsByCity) {
                    airportAdapter.addItem(place);
                }
            }
        }else {

            // In shuttle mode both tabs show the airports of the current search's shuttle quote.
            for (AddressFormatter place : appData.getCurrentSearch().getShuttleQuote().getAirports()) {
                airportAdapter.addItem(place);
            }
        }
		// Runs on every path, so while a load is pending the cleared adapter still refreshes and
		// the list shows empty.
		airportAdapter.notifyDataSetChanged();
	}

	public boolean validateInput()
	{
		String searchString = searchEditText.getText().toString();
		String title;
		String message;
		// An empty field shows a dialog titled for the current mode and blocks the Done action;
		// any non-empty code passes, whether or not it matches a list entry.
		if (searchString.equals("")) {
			if (pickerType == 2100) {
				message = getString(R.string.enter_airport_code);
				title = "Choose Airport";
			} else {
				message = getString(R.string.enter_airline_code);
				title = "Choose Airline";
			}

			AppUtils.showAlertDialog(getActivity(), title, message, null);
			return false;
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Uses the buttons, list and text views that onCreateView assigned; every read below goes
        // through getExtras(), so the starting intent must carry extras.
        appData = AppSettings.getInstance(getActivity());
        pickerType = getActivity().getIntent().getExtras().getInt("TYPE_AIRPORTS_OR_AIRLINES", 2100);
		isShuttleShare = getActivity().getIntent().getExtras().getBoolean("Shuttle/Share", false);

        mapType = getActivity().getIntent().getExtras().getInt("TYPE_MAP", 1100);
		String windowTitle = "";

		if (pickerType == 2100)
        {
			airportCode = getActivity().getIntent().getExtras().getString("AIRPORT_CODE_ON_MAP");
			airportAdapter = new AirportAdapter(getActivity(), airportCode);
            // Each tab styles itself as selected (white background, grey text) and the other tab
            // as unselected. It then empties the adapter before reloading, so entries from the
            // other ordering are not mixed in.
            byDistanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byDistanceButton.setBackgroundColor(getResources().getColor(R.color.white));
                    byDistanceButton.setTextColor(Color.parseColor("#787878"));
                    byCityButton.setBackgroundResource(R.drawable.tabs_location_type_background);
                    byCityButton.setTextColor(Color.parseColor("#ffffff"));
                    airportAdapter.clearItems();
                    loadItems(airportAdapter, true);
                }
            });
            byCityButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    byCityButton.setBackgroundColor(getResources().getColor(R.color.white));
                    byCityButton.setTextColor(Color.parseColor("#787878"));
                    byDistanceButton.setBackgroundResource(R.drawable.tabs_location_type_background);
                    byDistanceButton.setTextColor(Color.parseColor("#ffffff"));
                    airportAdapter.clearItems();
                    loadItems(airportAdapter, false);
                }
            });
            // Selecting the by-distance tab on start fills the adapter, or starts the polling
            // load, before the adapter is attached to the list.
            byDistanceButton.performClick();
            listView.setAdapter(airportAdapter);
			switch (mapType)
			{
				case 1100: windowTitle = getString(R.string.pickup_airport);
					break;
				case 1101: windowTitle = getString(R.string.dropoff_airport);
					break;
                case 1102: windowTitle = getString(R.string.favorite_location_pickup);
                    break;
			}
			// Pre-fills the field with the code passed in, so pressing Done right away looks up
			// that code.
			searchEditText.setText(airportCode);
		} else {

			airlineCode = getActivity().getIntent().getExtras().getString("AIRLINE_CODE_ON_MAP");
            // Airline mode hides the distance/city tab row and shows the airline caption instead.
            chooseLocationControls.setVisibility(View.GONE);
            captionView.setText(getResources().getString(R.string.select_from_airline_list));
            airlineAdapter = new AirlineAdapter(getActivity(), airlineCode);
            populateAdapter(airlineAdapter);
			listView.setAdapter(airlineAdapter);
			switch (mapType) {
				case 1100:
                    windowTitle = getString(R.string.pickup_airline);
					break;
				case 1101:
                    windowTitle = getString(R.string.dropoff_airline);
					break;
                case 1102:
                    windowTitle = getString(R.string.favorite_location_dropoff);
                    break;
			}
			searchEditText.setText(airlineCode);
		}
		getActivity().setTitle(windowTitle);
	}

	private void populateAdapter(AirlineAdapter adapter)
    {
        // Service type 1 takes the airline list held in app settings; any other type loads the
        // list through AppUtils.
        if (appData.getServiceType() == 1)
        {
            items = appData.getAirlines();
        }
        else
            items = AppUtils.loadAirlines(getActivity());
        // The list is sorted in place before its items are added, so the adapter shows airlines in
        // AirlineComparator order.
        Collections.sort(items, new AirlineComparator());
        for (Airline airline : items) {
            adapter.addItem(airline);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.airports_airlines_list, null);

		listView = (ListView) rootView.findViewById(R.id.lvAirportAirlines);
		listView.setOnItemClickListener(itemClickListener);
		searchEditText = (EditText) rootView.findViewById(R.id.etSearch);
		// Upper-cases input and caps it at three characters before the Done lookup uses it.
		searchEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(3)});
        doneButton = (Button) rootView.findViewById(R.id.btnDone);
		doneButton.setOnClickListener(doneClickListener);

        byCityButton = (Button)rootView.findViewById(R.id.btnByCity);
        byDistanceButton = (Button)rootView.findViewById(R.id.btnByDistance);
        chooseLocationControls = (LinearLayout) rootView.findViewById(R.id.llControlChooseLocation);
        captionView = (TextView) rootView.findViewById(R.id.tvCaption);
		return rootView;
	}

	@Override
	public String toString() {
		// A fixed label is returned wherever the fragment is converted to a string.
		return "AirportsAirlinesFragment";
	}
}
