/*
 * Shows a full-screen list of choices for one field and returns the tapped one to the caller.
 * onActivityCreated reads the field's tag, caption and display type from the intent, sets the
 * title and requests the pick list. loadCallback adds the received items and calls populateList,
 * which fills the sorted ListView. A tap returns the chosen text with the field's tag, plus the
 * pick items and one FieldValue per item, and finishes the activity with RESULT_OK.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.model.FieldValue;
import app.model.PickItem;
import app.model.RideListResponse2;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.utils.ApiClient;

import java.util.ArrayList;
import java.util.Collections;

public class ProviderRideFieldListFragment extends Fragment {

	private View rootView = null;
	private ApiClient rideService = null;
	private String sessionToken = null;
	private ArrayAdapter<String> adapter = null;
	private ArrayList<PickItem> pickItems = null;
	private ArrayList<FieldValue> fieldValues = null;

	/**
	 * From the display_type extra; 0 calls populateList directly, other values go through
	 * refreshList.
	 */
	private int displayType=0;	
	/**
	 * Selects which pick list is fetched and is returned with the choice so the caller can find
	 * the matching row.
	 */
	private String tagName = "";	
	private String caption = "";

	private ArrayList<String> labels = null;
	private ListView listView = null;
	private TextView emptyView = null;
	
	
	private ApiClient.ApiCallback loadCallback = new ApiClient.ApiCallback() {
		@Override
		public void onResponse(ApiResponse result) {
			// A response that arrives after the fragment is detached is dropped.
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

			// refreshList only calls populateList, so both paths build the same list.
			if (displayType == 0)
				populateList();
			else
				refreshList();
		}

	};

	
	/**
	 * Each call appends to the adapter and fieldValues, so a second call would list every item
	 * twice. Labels are sorted but fieldValues keep the items' order, so a list position does not
	 * index fieldValues.
	 */
	private void populateList() {
		labels = new ArrayList<String>();
		for (PickItem item : pickItems){
			FieldValue fieldValue = new FieldValue();
			labels.add(item.getName());
			fieldValue.setId(item.getId());
			fieldValue.setValue(item.getName());
			fieldValue.setTag(tagName);
			fieldValues.add(fieldValue);
		}
		Collections.sort(labels);

		adapter.addAll(labels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// The empty view shows when no items came back.
		listView.setEmptyView(emptyView);	

	}
	
	protected void refreshList() {
		populateList();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {			
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The returned value is the row's displayed text, not an item id.
			TextView selectedItem = ((TextView) v);
			Bundle args = new Bundle();
			args.putSerializable("prfPickList", pickItems);
			Bundle argsFV = new Bundle();
			// These FieldValues describe the available items, not the caller's form values.
			argsFV.putSerializable("prfList", fieldValues);
			Intent data = new Intent();
			data.putExtra("value", selectedItem.getText());
			data.putExtra("tag_name", tagName);
			data.putExtras(args);
			data.putExtras(argsFV);
			getActivity().setResult(getActivity().RESULT_OK, data);
			getActivity().finish();			
		}
	};

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rideService = ApiClient.getInstance();
		
		try{
			tagName = (String) getActivity().getIntent().getExtras().get("tag_name");
			caption = (String) getActivity().getIntent().getExtras().get("caption");
			displayType = (Integer) getActivity().getIntent().getExtras().get("display_type");	
		}catch (NullPointerException npe){
			displayType = 0;
			tagName = "";
		}
		
		getActivity().setTitle("Select "+caption);

		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE"+getString(R.string.app_name), Context.MODE_PRIVATE);
		sessionToken = prefs.getString("SESSION_TOKEN", "");

		pickItems = new ArrayList<PickItem>();
		
		rideService.getPickList(getActivity(), loadCallback, "YOUR_PROVIDER_APP_ID", sessionToken, tagName);
		
		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1);	

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.list_view, null);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
		fieldValues = new ArrayList<FieldValue>();
		return rootView;
	}

	@Override
	public String toString() {
		return "ProviderRideFieldListFragment";
	}

}
