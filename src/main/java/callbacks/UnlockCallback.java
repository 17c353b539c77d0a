/*
 * Listens for the end of the pass unlock prompt and settles the waiting PluginCall. On dismissal,
 * kind 12 hands the held vault to PassPlugin.save and any other kind resolves the call. On error
 * the call is rejected.
 */
package callbacks;

import app.auth.AuthListener;

import cloud.ixvoro.mobile.pass.PassPlugin;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;

/**
 * Outcome of IxvoroPass's unlock prompt. Kind 11 answers unlock(); kind 12 goes on with store() once the prompt is
 * passed. A failed prompt rejects the call with the prompt's code ("cancelled" or "unavailable").
 */
public final class UnlockCallback implements AuthListener {
    public final int kind;
    public final PluginCall call;
    public final PassPlugin plugin;
    public final JSONObject vault;

    /**
     * Leaves plugin and vault null, so it suits only kinds other than 12; with 12, onDismissed
     * would fail on the null plugin.
     */
    public UnlockCallback(int kind, PluginCall call) {
        this.kind = kind;
        this.call = call;
        this.plugin = null;
        this.vault = null;
    }

    public UnlockCallback(PassPlugin plugin, PluginCall call, JSONObject vault) {
        this.kind = 12;
        this.call = call;
        this.plugin = plugin;
        this.vault = vault;
    }

    @Override
    public void onDismissed() {
        if (kind == 12) {
            plugin.save(call, vault, false);
        } else {
            call.resolve();
        }
    }

    @Override
    public void onError(String code, String message) {
        // The prompt's message becomes the rejection message and its code becomes the error code.
        call.reject(message, code);
    }
}
