package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.RideReviewFragment;

/** The sectioned review of the ride given by the RES_NO extra. */
public class RideReviewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new RideReviewFragment());
    }
}
