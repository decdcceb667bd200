// Stands in for androidx.core.app.ActivityCompat (androidx Core library).
package androidx.core.app;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
