/*
 * The fragment registers two listeners through the setters, and onActivityResult routes each OK
 * result that has data to one of them by request code.
 */
package com.groundwidgets.gw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.EditLocationFragment;
import app.model.GeoPoint;

/**
 * Adds or edits one saved location. Hands the contact picker's postal address (request 1000) and
 * the airport picker's airport (request 2102) to the fragment's listeners.
 */
public class EditLocationActivity extends FragmentActivity {

    /**
     * Both listeners start null; a result that arrives before its listener is set is dropped.
     */
    private MyMapActivity.OnMapAddressListener mapAddressListener;
    private MyMapActivity.OnAirportAirlineListener airportSelectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new EditLocationFragment());
    }

    public void setOnMapAddressListener(MyMapActivity.OnMapAddressListener listener) {
        mapAddressListener = listener;
    }

    public void setOnAirportSelectedListener(MyMapActivity.OnAirportAirlineListener listener) {
        airportSelectedListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data reach no listener.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The contact result also needs a data URI, which deliverContactAddress resolves and hands
        // to the address listener.
        if (requestCode == 1000 && mapAddressListener != null && data.getData() != null) {
            MyMapActivity.deliverContactAddress(this, data.getData(), mapAddressListener);
        } else if (requestCode == 2102 && airportSelectedListener != null) {
            // The name, code and coordinate come straight from the extras; any that is missing
            // arrives as null.
            airportSelectedListener.onAirportSelected(data.getStringExtra("AIRPORT_NAME_ON_MAP"),
                    data.getStringExtra("AIRPORT_CODE_ON_MAP"), (GeoPoint) data.getSerializableExtra("COORDINATE"));
        }
    }
}
