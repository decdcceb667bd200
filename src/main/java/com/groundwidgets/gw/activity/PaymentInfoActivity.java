package com.groundwidgets.gw.activity;

public class PaymentInfoActivity extends androidx.fragment.app.FragmentActivity {
}
