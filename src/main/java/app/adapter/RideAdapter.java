/*
 * Turns each Ride into a row of the item_ride layout, showing reservation number, pickup date,
 * status, vehicle type, and pickup and drop-off addresses as the ride's getters return them. The
 * layout is inflated only when there is no row to reuse. Every field is set on each bind, so a
 * reused row shows nothing of its previous ride.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Ride;

import com.groundwidgets.gateway.R;

/** The rows of the active and past ride lists. */
public class RideAdapter extends ArrayAdapter<Ride> {

    public RideAdapter(Context context) {
        super(context, R.layout.item_ride);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_ride, parent, false);
        Ride ride = getItem(position);
        ((TextView) row.findViewById(R.id.tvResNo)).setText(ride.getReservationNumber());
        ((TextView) row.findViewById(R.id.tvPickupDate)).setText(ride.getPickupDate());
        ((TextView) row.findViewById(R.id.tvStatus)).setText(ride.getStatus());
        ((TextView) row.findViewById(R.id.tvVehicleType)).setText(ride.getVehicleType());
        ((TextView) row.findViewById(R.id.tvPickupAddress)).setText(ride.getPickupAddress());
        ((TextView) row.findViewById(R.id.tvDropoffAddress)).setText(ride.getDropoffAddress());
        return row;
    }
}
