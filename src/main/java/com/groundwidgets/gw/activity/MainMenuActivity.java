package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.AutoLoginFragment;

/** The main menu: the provider's logo, Logout, and the login mask once signed out. */
public class MainMenuActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new AutoLoginFragment());
    }
}
