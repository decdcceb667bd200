/*
 * Hosts the pickup/drop-off fragment and routes three pickers' results to the two listeners
 * registered here. Only a successful result that carries an intent is routed. Request 1000 brings
 * a contact URI whose postal address MyMapActivity.deliverContactAddress reads. Request 2102
 * brings an airport's code, name and coordinate as extras, and 2103 an airline's code and name. An
 * unknown request code or an unset listener drops the result.
 */
package com.groundwidgets.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.PickupDropoffFragment;
import app.model.GeoPoint;

/**
 * The pickup, drop-off or stop screen (TYPE_MAP 1100/1101/1003). Hands the contact picker's postal
 * address (request 1000), the airport picker's airport (2102) and the airline picker's airline
 * (2103) to the fragment's listeners.
 */
public class PickupDropoffLocationActivity extends FragmentActivity {

    private MyMapActivity.OnMapAddressListener mapAddressListener;
    private MyMapActivity.OnAirportAirlineListener airportAirlineListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new PickupDropoffFragment());
    }

    public void setMapAddressListener(MyMapActivity.OnMapAddressListener listener) {
        mapAddressListener = listener;
    }

    public void setAirportAirlineListener(MyMapActivity.OnAirportAirlineListener listener) {
        airportAirlineListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one returning no intent, ends here, so no listener sees a partial
        // selection.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 1000 && mapAddressListener != null && data.getData() != null) {
            MyMapActivity.deliverContactAddress(this, data.getData(), mapAddressListener);
        } else if (requestCode == 2102 && airportAirlineListener != null) {
            // When the COORDINATE extra is absent, getSerializableExtra gives null and the
            // listener receives a null coordinate.
            airportAirlineListener.onAirportSelected(data.getStringExtra("AIRPORT_CODE_ON_MAP"),
                    data.getStringExtra("AIRPORT_NAME_ON_MAP"), (GeoPoint) data.getSerializableExtra("COORDINATE"));
        } else if (requestCode == 2103 && airportAirlineListener != null) {
            airportAirlineListener.onAirlineSelected(data.getStringExtra("AIRLINE_CODE_ON_MAP"),
                    data.getStringExtra("AIRLINE_NAME_ON_MAP"));
        }
    }
}
