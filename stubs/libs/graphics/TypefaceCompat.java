// Stands in for androidx.core's TypefaceCompat static implementation field (restricted), which DispatchRunnable kind 2 reads.
package graphics;

import typeface.TypefaceCompatBaseImpl;

public final class TypefaceCompat {
    public static TypefaceCompatBaseImpl implementation;
}
