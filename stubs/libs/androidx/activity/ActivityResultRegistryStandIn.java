// Stands in for ComponentActivity's ActivityResultRegistry (its private rcToKey, launchedKeys, keyToCallback, parsedPendingResults and pendingResults), which TaskRunnable kind 0 reads.
package androidx.activity;

import java.util.Map;
import java.util.Set;

public class ActivityResultRegistryStandIn {
    public Map rcToKey;
    public Set launchedKeys;
    public Map keyToCallback;
    public Map parsedPendingResults;
    public Map pendingResults;
}
