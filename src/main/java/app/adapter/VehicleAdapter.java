/*
 * Lists vehicle types using the same row filling as EtaListAdapter.bindVehicle: type, description,
 * fare, and the highlight of the vehicle whose id matches selectedId, but without any ETA. Rows
 * are added one by one through addVehicle and inflated from vehicle_list_item when none can be
 * reused.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.model.Vehicle;

import com.groundwidgets.gateway.R;

/** The Shuttle/Share row of the vehicle type screen: its fare and passengers. */
public class VehicleAdapter extends ArrayAdapter<Vehicle> {

    private final String selectedId;

    public VehicleAdapter(Activity activity, String selectedId) {
        super(activity, R.layout.vehicle_list_item);
        this.selectedId = selectedId;
    }

    public void addVehicle(Vehicle vehicle) {
        add(vehicle);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.vehicle_list_item, parent, false);
        EtaListAdapter.bindVehicle(row, getItem(position), selectedId);
        return row;
    }
}
