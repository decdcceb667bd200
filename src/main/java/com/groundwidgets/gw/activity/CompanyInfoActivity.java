package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.CompanyInfoFragment;

/** The provider's company page, with Contact us in its menu. */
public class CompanyInfoActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new CompanyInfoFragment());
    }
}
