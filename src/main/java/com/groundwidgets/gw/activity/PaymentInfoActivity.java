package com.groundwidgets.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.PaymentInfoFragment2;

/** The booking form's payment picker: the payment type and the card it uses. */
public class PaymentInfoActivity extends FragmentActivity {

    /** Gets the results of the screens the picker starts. */
    public interface ResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    private ResultListener resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new PaymentInfoFragment2());
    }

    public void setResultListener(ResultListener listener) {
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
