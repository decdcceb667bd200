package app.config;

import android.content.Context;

import com.groundwidgets.gateway.R;

/** The brand this build of the app carries. */
public class BrandUtils {

    public static String getBrand(Context context) {
        return context.getString(R.string.app_name);
    }
}
