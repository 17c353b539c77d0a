package app.auth;

import cloud.ixvoro.mobile.pass.PassPlugin;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;

/*
 * Runs one deferred step, chosen by kind: 0 hands a call to a plugin.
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

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ((PassPlugin) this.target).saveChecked(
                        (JSONObject) this.payload, (PluginCall) this.callback, this.flag);
                break;
        }
    }
}
