package com.groundwidgets.gw.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.groundwidgets.gateway.R;

import app.login.LoginFragment;

/** Sign in again with the stored reference number: the screen's message is tapped to sign in. */
public class AutoLoginActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new LoginFragment());
        findViewById(R.id.rlLoginMask).setVisibility(View.VISIBLE);
    }
}
