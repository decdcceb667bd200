package com.groundwidgets.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.ProviderRideFieldFragment;

/** The provider's ride fields of a booking; answers prfList. */
public class ProviderRideFieldActivity extends FragmentActivity {

    /** Gets the results of the screens the fields form starts (the pick lists). */
    public interface OnResultListener {
        void onResult(int requestCode, int resultCode, Intent resultIntent);
    }

    private OnResultListener resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new ProviderRideFieldFragment());
    }

    public void setOnResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) {
            resultListener.onResult(requestCode, resultCode, data);
        }
    }
}
