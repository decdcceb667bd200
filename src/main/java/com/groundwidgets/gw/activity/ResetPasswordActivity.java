package com.groundwidgets.gw.activity;

public class ResetPasswordActivity extends androidx.fragment.app.FragmentActivity {
}
