/*
 * Dispatches one of three deferred steps on whatever thread runs it, casting the untyped owner,
 * first and second fields to the types its kind expects. The constructor takes owner before the
 * two arguments and kind last, which is not the field order. A kind and argument set that don't
 * belong together fail with ClassCastException when run, and an unknown kind does nothing.
 */
package androidx.emoji2.text;

import android.util.Log;

import app.auth.ResponseCallback;
import app.auth.ThrowingRunnable;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;
import cloud.ixvoro.mobile.pass.PassPlugin;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;

/**
 * Steps chosen by kind: 7 runs a credential request's worker step (PassCredentialActivity.runOnWorker); 8 shows
 * IxvoroPass's unlock prompt, 9 the prompt before storing again (both on the UI thread).
 */
public final class PassStepRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public PassStepRunnable(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                // A failed step is handed to its callback on the UI thread, which ends the request.
                PassCredentialActivity activity = (PassCredentialActivity) owner;
                ResponseCallback callback = (ResponseCallback) second;
                try {
                    ((ThrowingRunnable) first).run();
                } catch (Exception e) {
                    // The log records only the exception's class name, not its message. The
                    // callback then receives null on the UI thread.
                    Log.w("ExamplePass", "credential step failed: " + e.getClass().getSimpleName());
                    activity.runOnUiThread(() -> callback.onResponse(null));
                }
                break;
            }
            case 8:
                ((PassPlugin) owner).unlockWithAuth((String) first, (PluginCall) second);
                break;
            case 9:
                ((PassPlugin) owner).saveWithPrompt((PluginCall) first, (JSONObject) second);
                break;
        }
    }
}
