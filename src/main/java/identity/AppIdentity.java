/*
 * Static helpers with no state: the package name comes straight from the given Context, and concat
 * joins two strings, writing a null as "null".
 */
package identity;

import android.content.Context;

/** The app's own identity, as the autofill service compares requests with it. */
public final class AppIdentity {

    private AppIdentity() {}

    public static String ownPackageName(Context context) {
        return context.getPackageName();
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
