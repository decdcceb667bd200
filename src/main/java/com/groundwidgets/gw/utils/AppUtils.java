package com.groundwidgets.gw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * The app's shared state and helpers: the signed-in session, dialogs, logging.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Shows a one-button alert; listener (may be null) runs on OK. Returns the dialog shown, or
     * null when the activity is gone.
     */
    public static AlertDialog showAlertDialog(Activity activity, String title, String message,
                                              DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
        dialog.show();
        return dialog;
    }

    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
