package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.AirportAirlineFragment;

/** Picks an airport (TYPE_AIRPORTS_OR_AIRLINES 2100) or an airline and returns it as the result. */
public class AirportsAirlinesActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new AirportAirlineFragment());
    }
}
