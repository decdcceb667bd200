package com.groundwidgets.gw.activity;

public class MyMapActivity extends android.app.Activity {
}
