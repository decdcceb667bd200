/*
 * Lists a booking's vehicle types, each with its fare and, when the ETA list has an entry for that
 * vehicle id, its ETA. getView fills the shared part through bindVehicle, which VehicleAdapter
 * reuses, and adds the ETA line itself. The row whose id equals the selected id gets a light blue
 * background.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.EtaItem;
import app.model.RateRequest;
import app.model.Vehicle;

import com.groundwidgets.gateway.R;

import java.util.List;
import java.util.Locale;

/** The vehicle types of a booking with their fares and ETAs; the chosen one is highlighted. */
public class EtaListAdapter extends ArrayAdapter<Vehicle> {

    private final String selectedId;
    private final List<EtaItem> etaItems;

    public EtaListAdapter(Activity activity, String selectedId, RateRequest rateInput, List<EtaItem> etaItems) {
        super(activity, R.layout.vehicle_list_item);
        this.selectedId = selectedId;
        this.etaItems = etaItems;
    }

    public void addVehicle(Vehicle vehicle) {
        add(vehicle);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.vehicle_list_item, parent, false);
        Vehicle vehicle = getItem(position);
        bindVehicle(row, vehicle, selectedId);
        // The ETA starts blank so a recycled row never keeps another vehicle's ETA; the loop
        // checks every entry and the last match wins, so two entries for one vehicle show the
        // later one.
        String eta = "";
        if (etaItems != null) {
            for (EtaItem item : etaItems) {
                if (vehicle.getId() != null && vehicle.getId().equals(item.getVehicleId())) {
                    eta = "ETA " + item.getEta();
                }
            }
        }
        ((TextView) row.findViewById(R.id.tvVehicleEta)).setText(eta);
        return row;
    }

    /** Fills a vehicle row: type, description, fare, and the highlight of the chosen one. */
    static void bindVehicle(View row, Vehicle vehicle, String selectedId) {
        ((TextView) row.findViewById(R.id.tvVehicleType)).setText(vehicle.getType());
        ((TextView) row.findViewById(R.id.tvVehicleDescription)).setText(vehicle.getDescription());
        ((TextView) row.findViewById(R.id.tvVehicleFare)).setText(
                vehicle.getFare() > 0 ? String.format(Locale.US, "$%.2f", vehicle.getFare()) : "");
        // A fare above zero reads "$12.50" for 12.5, and any other fare shows blank; a vehicle
        // with a null id is never the selected one.
        boolean selected = vehicle.getId() != null && vehicle.getId().equals(selectedId);
        // White is set explicitly so a recycled row that was highlighted is cleared.
        row.setBackgroundColor(selected ? Color.parseColor("#CCE5FF") : Color.WHITE);
    }
}
