package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.TermsFragment;

/** The provider's terms page (extra "url"), with Accept and Decline. */
public class TermsAndConditionsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new TermsFragment());
    }
}
