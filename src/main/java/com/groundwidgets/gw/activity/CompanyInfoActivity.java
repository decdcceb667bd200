package com.groundwidgets.gw.activity;

public class CompanyInfoActivity extends androidx.fragment.app.FragmentActivity {
}
