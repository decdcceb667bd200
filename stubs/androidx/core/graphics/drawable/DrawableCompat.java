// Stands in for androidx.core.graphics.drawable.DrawableCompat (androidx Core library); n is the
// minified setTint.
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    // setTint
    public static void n(Drawable drawable, int tint) {
        setTint(drawable, tint);
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
