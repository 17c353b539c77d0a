/*
 * Bridges the unlock prompt to a credential response. A passed prompt arrives as onDismissed,
 * which reads the vault and hands it to the callback, while onError ends the request.
 */
package credentials;

import android.util.Log;

import app.auth.AuthListener;
import app.auth.LocalVault;
import app.auth.ResponseCallback;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

/**
 * A credential request waiting for the unlock prompt: once it passes, the vault is read and handed to
 * the callback; a failed or dismissed prompt, or a vault still locked, ends the request as cancelled.
 */
public final class PendingRequest implements AuthListener {

    public final PassCredentialActivity activity;
    public final ResponseCallback callback;

    public PendingRequest(PassCredentialActivity activity, ResponseCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onDismissed() {
        // Any exception from loading the vault or from the callback, not only a locked vault, is
        // logged by class name only and becomes a user cancel.
        try {
            callback.onResponse(LocalVault.loadVault(activity));
        } catch (Exception e) {
            Log.w("ExamplePass", "credential request failed: " + e.getClass().getSimpleName());
            activity.sendUserCanceled();
        }
    }

    @Override
    public void onError(String code, String message) {
        // The code and message are ignored, so every error, whether cancelled or unavailable, gets
        // the same answer.
        activity.sendUserCanceled();
    }
}
