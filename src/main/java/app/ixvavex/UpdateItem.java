/*
 * Immutable holder for one parsed server item. Every field is kept exactly as given, except the
 * title.
 */
package app.ixvavex;

/** One update item from the server's response. */
public final class UpdateItem {
    public final String packageName;
    public final String title;
    public final boolean updateAvailable;
    public final String action;
    public final String url;
    public final String sha256;
    public final long size;
    public final long versionCode;

    public UpdateItem(String packageName, String title, boolean updateAvailable, String action,
                      String url, String sha256, long size, long versionCode) {
        this.packageName = packageName;
        // A null or empty title falls back to the package name, so notification lists always have
        // a label.
        this.title = title == null || title.isEmpty() ? packageName : title;
        this.updateAvailable = updateAvailable;
        this.action = action;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.versionCode = versionCode;
    }
}
