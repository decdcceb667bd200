package com.groundwidgets.gw.activity;

public class RideReviewActivity extends androidx.fragment.app.FragmentActivity {
}
