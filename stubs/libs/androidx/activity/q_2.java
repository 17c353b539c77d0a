// Stands in for ComponentActivity's ActivityResultRegistry (its private rcToKey, launchedKeys, keyToCallback, parsedPendingResults and pendingResults), which TaskRunnable kind 0 reads.
package androidx.activity;

import java.util.Map;
import java.util.Set;

public class q_2 {
    public Map a;
    public Set d;
    public Map e;
    public Map f;
    public Map g;
}
