package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.VehicleTypeFragment;

/** Picks the vehicle type of a booking; answers VEHICLE_ID (and passengers for the shuttle). */
public class VehicleTypeActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new VehicleTypeFragment());
    }
}
