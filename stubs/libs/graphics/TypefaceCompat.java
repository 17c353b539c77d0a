// Stands in for androidx.core's TypefaceCompat static implementation field (restricted), which DispatchRunnable kind 2 reads.
package graphics;

import typeface.SessionPolicy;

public final class TypefaceCompat {
    public static SessionPolicy implementation;
}
