package com.groundwidgets.gw.activity;

public class MyActiveRidesActivity extends androidx.fragment.app.FragmentActivity {
}
