/*
 * Creates a ChangePasswordFragment on creation and passes it to setFragment; the activity adds no
 * other behavior.
 */
package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.ChangePasswordFragment;

/** Changes the user's password or PIN. */
public class ChangePasswordActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new ChangePasswordFragment());
    }
}
