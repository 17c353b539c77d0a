package app.auth;

import cloud.ixvoro.mobile.pass.PassPlugin;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;

import tasks.CompletionCallback;
import tasks.CompletionTarget;
import tasks.TaskRecord;
import tasks.TaskRunner;

import ui.PendingItem;

/*
 * Runs one deferred step, chosen by kind: 0 hands a call to a plugin,
 * any other kind reports a result and then notifies the optional callback.
 */
public final class PluginTask implements Runnable {

    /**
     * The kind decides how run() casts every other field, so target, payload and callback must
     * hold the types that kind expects.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object callback;
    public final boolean flag;

    public PluginTask(final PassPlugin plugin, final JSONObject payload,
                      final PluginCall call, final boolean optOn) {
        this.kind = 0;
        this.target = plugin;
        this.payload = payload;
        this.callback = call;
        this.flag = optOn;
    }

    /**
     * Use only with kinds other than 0, since that casts the callback to PluginCall and would fail
     * here.
     */
    public PluginTask(final Object target, final Object payload,
                      final boolean flag, final CompletionCallback callback, final int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ((PassPlugin) this.target).saveChecked(
                        (JSONObject) this.payload, (PluginCall) this.callback, this.flag);
                break;
            case 2: {
                final CompletionTarget completionTarget = (CompletionTarget) this.target;
                completionTarget.onComplete((PendingItem) this.payload, this.flag);
                // The callback is optional and runs only after onComplete returns.
                if (this.callback != null) (((CompletionCallback) this.callback)).onDone();
                break;
            }
            // Every kind from 3 upward lands here and needs a TaskRunner target and a TaskRecord
            // payload.
            default: {
                final TaskRunner runner = (TaskRunner) this.target;
                runner.listener.onResult(((TaskRecord) this.payload).id, this.flag);
                if (this.callback != null) (((CompletionCallback) this.callback)).onDone();
                break;
            }
        }
    }
}
