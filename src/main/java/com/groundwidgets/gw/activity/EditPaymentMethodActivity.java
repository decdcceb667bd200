/*
 * Creates a PaymentInfoFragment on creation and passes it to setFragment; nothing else happens
 * here.
 */
package com.groundwidgets.gw.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.PaymentInfoFragment;

/** Adds or edits one payment method. */
public class EditPaymentMethodActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new PaymentInfoFragment());
    }
}
