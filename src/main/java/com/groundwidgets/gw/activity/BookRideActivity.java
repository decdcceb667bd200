package com.groundwidgets.gw.activity;

public class BookRideActivity extends androidx.fragment.app.FragmentActivity {
}
