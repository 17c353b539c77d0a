// Stands in for datatransport's Uploader (context a, event store c, work scheduler d, guard f, upload a(...)), whose retry lambda is PluginRunnable's non-zero mode; datatransport is not on the class path.
package l3;

import android.content.Context;

import autofill.session.j_2;

public class i {
    public Context a;
    public m3.d_2 c;
    public Scheduler d;
    public n3.c_2 f;

    public void a(j_2 transportContext, int attempt) {
    }

    public interface Scheduler {
        void C(j_2 transportContext, int attempt, boolean force);
    }
}
