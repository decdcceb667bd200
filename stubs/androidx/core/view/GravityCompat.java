// Stands in for androidx.core.view.GravityCompat (androidx Core library).
package androidx.core.view;

import android.view.Gravity;

public final class GravityCompat {
    public static final int START = Gravity.START;
}
