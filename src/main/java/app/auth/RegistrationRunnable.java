/*
 * Carries one passkey registration request from the caller check to the unlock step: the rpId, the
 * options, user and rp objects, and the client data with its hash. All of it is handed unchanged
 * to a PasskeyRegistration, which PassCredentialActivity.authenticateAndRun receives.
 */
package app.auth;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import org.json.JSONObject;

/**
 * Runs on the UI thread once the caller is allowed for the rpId: asks for the unlock prompt (a passkey
 * is made only for a user verified now, as its UV flag says), then registers the passkey.
 */
public final class RegistrationRunnable implements Runnable {

    public final PassCredentialActivity activity;
    public final String rpId;
    public final JSONObject options;
    public final JSONObject user;
    public final JSONObject rp;
    public final byte[] clientData;
    public final byte[] clientDataHash;

    public RegistrationRunnable(PassCredentialActivity activity, String rpId, JSONObject options, JSONObject user,
            JSONObject rp, byte[] clientData, byte[] clientDataHash) {
        this.activity = activity;
        this.rpId = rpId;
        this.options = options;
        this.user = user;
        this.rp = rp;
        this.clientData = clientData;
        this.clientDataHash = clientDataHash;
    }

    @Override
    public void run() {
        // A new PasskeyRegistration is built from the same fields each time run is called.
        activity.authenticateAndRun(true,
                new PasskeyRegistration(activity, rpId, options, user, rp, clientData, clientDataHash));
    }
}
