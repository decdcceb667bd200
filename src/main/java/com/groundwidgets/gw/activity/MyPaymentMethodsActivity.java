/*
 * Hosts the payment-methods fragment and passes each activity result on to one registered
 * listener, with the request code, result code and data unchanged. Only the listener last passed
 * to setPaymentMethodsListener gets results.
 */
package com.groundwidgets.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.PaymentMethodsFragment;

/** My Payment Methods: the user's payment methods (list, add, edit, default, delete). */
public class MyPaymentMethodsActivity extends FragmentActivity {

    /** Gets the results of the screens the list starts. */
    public interface PaymentMethodsActivityListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private PaymentMethodsActivityListener paymentMethodsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new PaymentMethodsFragment());
    }

    public void setPaymentMethodsListener(PaymentMethodsActivityListener listener) {
        paymentMethodsListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles the result first. The listener is called afterwards with the same
        // arguments, and is skipped while none is set.
        super.onActivityResult(requestCode, resultCode, data);
        if (paymentMethodsListener != null) {
            paymentMethodsListener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
