package com.groundwidgets.gw.activity;

public class FindACarActivity extends androidx.fragment.app.FragmentActivity {
}
