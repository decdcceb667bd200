// Stands in for androidx.core.content.ContextCompat (androidx Core library) under a minified
// build's name b.g.d.a: a(Context, String) = checkSelfPermission.
package b.g.d;

import android.content.Context;
import android.os.Process;

public class a_2 {
    // checkSelfPermission
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
