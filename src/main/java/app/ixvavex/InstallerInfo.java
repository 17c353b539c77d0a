/*
 * Immutable pair of a package's installer name, which may be null, and its local version code.
 */
package app.ixvavex;

/** Local facts the resolver compares against the server's item. */
public final class InstallerInfo {
    public final long versionCode;
    public final String installer;

    public InstallerInfo(String installer, long versionCode) {
        this.versionCode = versionCode;
        this.installer = installer;
    }
}
