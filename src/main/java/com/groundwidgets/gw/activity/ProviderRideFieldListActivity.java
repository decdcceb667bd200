package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.ProviderRideFieldListFragment;

/** Picks one value of a provider field's pick list. */
public class ProviderRideFieldListActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new ProviderRideFieldListFragment());
    }
}
