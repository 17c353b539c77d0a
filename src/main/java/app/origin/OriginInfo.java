/*
 * Plain holder for a caller's identity: five public final fields, set by the constructor with no
 * checks, so a null origin or host is stored as given.
 */
package app.origin;

import java.util.ArrayList;

/**
 * Who is calling, as PasskeyUtils.loadOriginInfo sees it: the origin to put in clientDataJSON (a
 * privileged browser's web origin, or an app's "android:apk-key-hash:" origin), the web host of a
 * browser's origin (null for apps), the caller's package, whether it is a privileged browser, and
 * its signing certificates.
 */
public final class OriginInfo {

    public final String origin;
    public final String host;
    public final String packageName;
    public final boolean privileged;
    /**
     * The list is stored by reference, not copied; each element holds one certificate's bytes.
     */
    public final ArrayList<byte[]> signatures;

    public OriginInfo(String origin, String host, String packageName, boolean privileged, ArrayList<byte[]> signatures) {
        this.origin = origin;
        this.host = host;
        this.packageName = packageName;
        this.privileged = privileged;
        this.signatures = signatures;
    }
}
