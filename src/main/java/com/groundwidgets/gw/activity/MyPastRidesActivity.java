package com.groundwidgets.gw.activity;

public class MyPastRidesActivity extends androidx.fragment.app.FragmentActivity {
}
