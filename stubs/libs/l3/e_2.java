// Stands in for datatransport's Uploader lambda that reschedules an upload, which PluginRunnable's non-zero mode runs under the guard.
package l3;

import autofill.session.j_2;

public final class e_2 {
    public e_2(i uploader, j_2 transportContext, int attempt) {
    }
}
