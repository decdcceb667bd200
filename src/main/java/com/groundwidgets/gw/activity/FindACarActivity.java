package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.groundwidgets.gw.utils.AppUtils;

import app.login.LocateDriverFragment;

/** Find a car: the user's position on the map, the vehicles near it, and Request. */
public class FindACarActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new LocateDriverFragment());
        AppUtils.setupMenu(findViewById(android.R.id.content), this);
    }
}
