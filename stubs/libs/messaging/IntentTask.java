// Stands in for firebase-messaging's WithinAppServiceConnection.BindRequest (intent and completion source), which DispatchRunnable kind 11 times out; Firebase is not on the class path.
package messaging;

import android.content.Intent;

import java.util.concurrent.CompletableFuture;

public class IntentTask {
    public Intent intent;
    public CompletableFuture<Object> source;
}
