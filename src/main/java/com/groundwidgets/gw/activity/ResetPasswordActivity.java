/*
 * Appends the URI-encoded USER_EMAIL extra to the configured reset URL and stores the result as
 * the "url" extra on the activity's own intent. It then shows the web-view fragment.
 */
package com.groundwidgets.gw.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.WebViewFragment;

import com.groundwidgets.gw.utils.AppSettings;

/** The provider's password-reset page for the e-mail in the USER_EMAIL extra. */
public class ResetPasswordActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = getIntent().getStringExtra("USER_EMAIL");
        // A missing e-mail is encoded as an empty string rather than passed as null.
        getIntent().putExtra("url", AppSettings.getInstance(this).getPasswordResetUrl() + Uri.encode(email != null ? email : ""));
        setFragment(new WebViewFragment());
    }
}
