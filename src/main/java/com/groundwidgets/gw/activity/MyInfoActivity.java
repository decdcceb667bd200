package com.groundwidgets.gw.activity;

public class MyInfoActivity extends androidx.fragment.app.FragmentActivity {
}
