package com.groundwidgets.gw.activity;

public class ChangePasswordActivity extends androidx.fragment.app.FragmentActivity {
}
