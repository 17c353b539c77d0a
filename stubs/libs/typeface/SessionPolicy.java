// Stands in for androidx.core's TypefaceCompatBaseImpl.createFromFontInfo (restricted); unrelated to policy.SessionPolicy and security.SessionPolicy.
package typeface;

import android.content.Context;
import android.graphics.Typeface;

import fonts.FontInfo;

public class SessionPolicy {
    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        return null;
    }
}
