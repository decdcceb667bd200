/*
 * Dialog button handler: it reaches the LoginFragment through three outer links from its
 * BiometricLoginHandlerPrimary owner, opens LoginActivity and finishes the current activity.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.LoginActivity;

class LoginRedirectClickListenerPrimary implements DialogInterface.OnClickListener {
    final BiometricLoginHandlerPrimary outer;

    LoginRedirectClickListenerPrimary(BiometricLoginHandlerPrimary outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences settings = outer.outer.outer.fragment.getActivity().getSharedPreferences("PREFS_FILE" + outer.outer.outer.fragment.getString(R.string.app_name), Context.MODE_PRIVATE);
        outer.outer.outer.fragment.getActivity().startActivity(new Intent(outer.outer.outer.fragment.getActivity(), LoginActivity.class));
        // Finishing after the start means this screen is not left beneath LoginActivity.
        outer.outer.outer.fragment.getActivity().finish();
    }
}
