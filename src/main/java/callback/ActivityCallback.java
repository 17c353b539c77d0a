/*
 * Listens for the end of PassUnlockActivity's unlock prompt. On dismissal it tries to load the
 * local vault and hands it to the activity's request handling. If no vault is available, or the
 * prompt reports an error, the activity cancels instead.
 */
package callback;

import app.auth.AuthListener;
import app.auth.LocalVault;
import app.auth.PassLockedException;

import cloud.ixvoro.mobile.pass.PassUnlockActivity;

import org.json.JSONObject;

/** Kind 16: after PassUnlockActivity's prompt, reads the vault and answers the request; otherwise cancels. */
public final class ActivityCallback implements AuthListener {
    public final int kind;
    public final PassUnlockActivity activity;

    public ActivityCallback(int kind, PassUnlockActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onDismissed() {
        // A PassLockedException and a null result both leave vault null, so each ends in cancel
        // rather than handleRequest.
        JSONObject vault = null;
        try {
            vault = LocalVault.loadVault(activity);
        } catch (PassLockedException ignored) {
            // Still locked: nothing to answer with.
        }
        if (vault == null) {
            activity.cancel();
            return;
        }
        activity.handleRequest(vault);
    }

    @Override
    public void onError(String code, String message) {
        // Every error code ends the same way, without looking at code or message.
        activity.cancel();
    }
}
