package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.RideFinalFragment;

/** A ride's charges with tip, rating and comment (extras RES_NO, USER_EMAIL). */
public class RideDetailsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new RideFinalFragment());
    }
}
