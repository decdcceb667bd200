/*
 * Lets the user pick a vehicle from a list of rated results, and returns the choice to the calling
 * activity as a result intent. An extra Shuttle/Share row appears when the current search's
 * shuttle quote has seats. onActivityCreated reads the vehicles, the requested vehicle ID, the
 * rate input and the ETA items from the session and the starting intent, then builds and fills the
 * static AppUtils.etaListAdapter. Tapping a result finishes with its VEHICLE_ID. Tapping the
 * shuttle row opens a dialog whose Save finishes with a vehicle ID plus adult, child and bag
 * counts.
 */
package app.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.EtaListAdapter;
import app.adapter.VehicleAdapter;
import app.model.EtaItem;
import app.model.RateRequest;
import app.model.ShuttleQuote;
import app.model.Vehicle;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;

public class VehicleTypeFragment extends Fragment {
	public interface VehicleSelectionListener {
		void onOptionsSelected(String vehicleId, int adults, int children, int bags);
		void onCancelled();
	}

	private String vehicleId = null;
	private ArrayList<EtaItem> etaItems;
	private RateRequest rateInput = null;
	private AppSettings session = null;
	VehicleAdapter optionsAdapter;

	private ArrayList<Vehicle> vehicles = null;
	ListView resultsList = null;
	ListView optionsList = null;
	private View rootView = null;
	private TextView emptyView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.list_view_2_sections, null);
		resultsList = (ListView) rootView.findViewById(android.R.id.list);
		optionsList = (ListView) rootView.findViewById(R.id.lvShuttleShareOptions);
		emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
		// The list shows this view in its place whenever its adapter has no items.
		resultsList.setEmptyView(emptyView);

		AppUtils.applyFont(rootView, getActivity());
		AppUtils.applyTheme(rootView, getActivity());
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ApiClient.getInstance();
		session = AppSettings.getInstance(getActivity());

		vehicles = new ArrayList<>();
		vehicles.addAll(session.getVehicles());
		// The starting intent must carry extras, since getExtras is dereferenced directly; this
		// vehicle ID is passed to both adapters.
		vehicleId = getActivity().getIntent().getExtras().getString("VEHICLE_ID");

		// Both extras are read in guarded blocks: a missing key leaves the field null, and an
		// extra of another type is caught instead of crashing. A null rateInput later makes
		// loadShuttleOptions stop with a logged exception before the shuttle row is added.
		try {
			rateInput = (RateRequest) getActivity().getIntent().getExtras().get("GetRateInput");
		} catch (Exception ex) {
			// the rate input extra is optional
		}
		try {
			etaItems = (ArrayList<EtaItem>) getActivity().getIntent().getExtras().get("listVehicleEtaItems");
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}
		
		// For service type 1 the empty-results row becomes a retry control. Tapping it finishes
		// with the custom result code -100, so the caller receives that code instead of RESULT_OK.
		if (session.getCurrentSearch().serviceType == 1) {
			emptyView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().setResult(-100);
					getActivity().finish();
				}
			});
			
			emptyView.setText("Rate not available for this vehicle type.\n\nThe pickup or dropoff location may not be in our service area.\n\nOr, tap this row to retry the rate lookup.");
		}
        // The adapter must exist before populateResults, which adds into this static field; it is
        // attached to the list only after the shuttle row is loaded.
        AppUtils.etaListAdapter = new EtaListAdapter(getActivity(), vehicleId, rateInput, etaItems);
		this.populateResults();
		this.loadShuttleOptions();
		
        resultsList.setAdapter(AppUtils.etaListAdapter);
        resultsList.setOnItemClickListener(resultClickListener);
		resultsList.setBackgroundColor(getResources().getColor(R.color.list_lightblue_background));
		resultsList.setDivider(new ColorDrawable(getResources().getColor(R.color.list_lightblue_background)));
		resultsList.setDividerHeight(20);
		
	}
	
	private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads from the shared adapter, so the row index maps to the vehicle added at that
			// position in populateResults.
			Vehicle selectedVehicle = AppUtils.etaListAdapter.getItem(position);
			Intent i = new Intent();

			i.putExtra("VEHICLE_ID", selectedVehicle.getId());
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		}
	};
	
	/**
	 * Service type 1 lists the shuttle vehicles kept in AppUtils. Every other type lists the
	 * session's vehicles copied in onActivityCreated.
	 */
	private void populateResults() {
		if (session.getCurrentSearch().serviceType == 1) {
			for (Vehicle v : AppUtils.shuttleVehicles) {
				AppUtils.etaListAdapter.addVehicle(v);
			}
		} else {
			for (Vehicle v : vehicles) {
				AppUtils.etaListAdapter.addVehicle(v);
			}
		}
	}

	private void showShuttleOptions(final Vehicle vehicle) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_shuttleshare_options);
		dialog.setCanceledOnTouchOutside(false);

        // The spinners offer 1–10 adults, 0–9 children and 0–10 bags. Bag and child options start
        // at 0, so their counts equal their indices. Adult options are shifted by one: 3 adults
        // selects index 2.
        final Integer[] adultOptions = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        final Integer[] bagOptions = new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        final Integer[] childOptions = new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

        ArrayAdapter<Integer> adultAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_white_item, adultOptions);
        ArrayAdapter<Integer> bagAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_white_item, bagOptions);
        ArrayAdapter<Integer> childAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_white_item, childOptions);
        
		Window wind = dialog.getWindow();
		android.view.WindowManager.LayoutParams lp = wind.getAttributes();
		
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

		// The initial selections come from the rate input's passenger counts, so the dialog opens
		// with the values the rate was requested for.
		int adults = rateInput.getPassengers().getAdults(), children = rateInput.getPassengers().getChildren(), bags = rateInput.getPassengers().getBags();
		
		final Spinner spinnerAdults = (Spinner) dialog.findViewById(R.id.spinnerAdults);
		spinnerAdults.setAdapter(adultAdapter);
		spinnerAdults.setSelection(adults - 1);  // options start at one adult

		final Spinner spinnerBags = (Spinner) dialog.findViewById(R.id.spinnerBags);
		spinnerBags.setAdapter(bagAdapter);
		spinnerBags.setSelection(bags);

		final Spinner spinnerChildren = (Spinner) dialog.findViewById(R.id.spinnerChildren);
		spinnerChildren.setAdapter(childAdapter);
		spinnerChildren.setSelection(children);
		
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				dialog.dismiss();
			}  
		});  
		
		Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
		// Save returns the vehicle ID and the three spinner values as Integer extras, then
		// dismisses the dialog before finishing the activity.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();

				i.putExtra("VEHICLE_ID", vehicle.getId());
				i.putExtra("ADULTS", (Integer) spinnerAdults.getSelectedItem());
				i.putExtra("CHILDREN", (Integer) spinnerChildren.getSelectedItem());
				i.putExtra("BAGS", (Integer) spinnerBags.getSelectedItem());

				dialog.dismiss();
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
				
			}
		});

		dialog.show();
	}
	
	/**
	 * Adds the single Shuttle/Share row only when the shuttle quote reports a nonzero seat count;
	 * otherwise the options list keeps its layout visibility. Any exception, such as a missing
	 * quote or rate input, is logged, and the screen continues with the results list.
	 */
	public void loadShuttleOptions() {
		try {
			ShuttleQuote quote = session.getCurrentSearch().getShuttleQuote();
        	final Vehicle vehicle;
        	if (quote.getSeatsAvailable() != 0) {
        		optionsList.setVisibility(View.VISIBLE);
				optionsAdapter = new VehicleAdapter(getActivity(), vehicleId);
	        	vehicle = new Vehicle();
	   			vehicle.setType("Shuttle/Share");
	   			vehicle.setFare(quote.getFare());
	   			
	   			int adults = rateInput.getPassengers().getAdults(), children = rateInput.getPassengers().getChildren(), bags = rateInput.getPassengers().getBags();
	   			// Builds a summary such as "2 Adults , 1 Child " for 2 adults, 1 child and 0 bags.
	   			// Counts above 1 take the plural, zero children or bags are left out, and the
	   			// adult part is always present.
	   			String desc = "" + adults;
	   			desc += (adults > 1) ? " Adults " : " Adult ";
	   			
	   			if (children > 0) {
	   				desc += (", " + children);
	   				desc += (children > 1) ? " Children " : " Child ";
	   			}
	   			
		   		if (bags > 0) {
		   			desc += (", " + bags);
		   			desc += (bags > 1) ? " Bags " : " Bag ";
		   		}

				vehicle.setDescription(desc);
				optionsAdapter.addVehicle(vehicle);
       	        optionsList.setAdapter(optionsAdapter);
       			optionsList.setOnItemClickListener(this.optionClickListener);
       			optionsList.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
       			optionsList.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
       			optionsList.setDividerHeight(3);
        	}
        	
		} catch (Exception ex) {
			AppUtils.logError(ex);
		}
	}
	
	/**
	 * Opens the passenger dialog for the tapped row, which is the Shuttle/Share vehicle built in
	 * loadShuttleOptions.
	 */
	private AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Vehicle vehicle = optionsAdapter.getItem(position);
			VehicleTypeFragment.this.showShuttleOptions(vehicle);
		}
	};

	@Override
	public String toString() {
		return "VehicleTypeFragment";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared adapter holds this screen's activity, so it is released with the screen.
		AppUtils.etaListAdapter = null;
	}
}
