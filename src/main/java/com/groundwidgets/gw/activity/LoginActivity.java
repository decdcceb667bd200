/*
 * Builds a LoginFragment2 on creation and passes it to setFragment; nothing else runs here.
 */
package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.LoginFragment2;

/** Sign-in and registration. */
public class LoginActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new LoginFragment2());
    }
}
