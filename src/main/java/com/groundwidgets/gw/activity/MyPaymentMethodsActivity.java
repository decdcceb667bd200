package com.groundwidgets.gw.activity;

public class MyPaymentMethodsActivity extends androidx.fragment.app.FragmentActivity {
}
