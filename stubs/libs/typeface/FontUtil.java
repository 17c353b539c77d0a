// Stands in for androidx.core's trace-label helper and TypefaceCompatUtil.mmap (restricted), which DispatchRunnable kind 2's font load uses.
package typeface;

import android.content.Context;
import android.net.Uri;

import java.nio.MappedByteBuffer;

public final class FontUtil {
    public static String traceName(String name) {
        return name;
    }

    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        // Always null; androidx maps the file.
        return null;
    }
}
