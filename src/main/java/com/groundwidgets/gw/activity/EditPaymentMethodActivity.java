package com.groundwidgets.gw.activity;

public class EditPaymentMethodActivity extends androidx.fragment.app.FragmentActivity {
}
