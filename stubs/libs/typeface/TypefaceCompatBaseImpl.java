// Stands in for androidx.core's TypefaceCompatBaseImpl.createFromFontInfo (restricted), which DispatchRunnable kind 2 calls through graphics.TypefaceCompat.
package typeface;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat.FontInfo;

public class TypefaceCompatBaseImpl {
    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        // Always null; androidx builds a Typeface.
        return null;
    }
}
