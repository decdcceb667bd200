/*
 * Builds a GeneralSettingsFragment on creation and passes it to setFragment, with no further
 * logic.
 */
package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.GeneralSettingsFragment;

/** General settings: the user's profile and sign-in method. */
public class GeneralSettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new GeneralSettingsFragment());
    }
}
