// Stands in for androidx.core's FontsContractCompat.FontInfo as DispatchRunnable kind 2 reads its fields (result code and file URI), which are private there.
package fonts;

import android.net.Uri;

public class FontInfo {
    public int statusCode;
    public Uri path;
}
