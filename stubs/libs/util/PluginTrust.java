// Stands in for androidx.core's trace-label helper and TypefaceCompatUtil.mmap (restricted); unrelated to trust.PluginTrust, the page check.
package util;

import android.content.Context;
import android.net.Uri;

import java.nio.MappedByteBuffer;

public final class PluginTrust {
    public static String traceName(String name) {
        return name;
    }

    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        return null;
    }
}
