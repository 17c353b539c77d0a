package app.auth;

import app.listener.JsonListener;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import org.json.JSONObject;

/**
 * Finds the requested passkey in the vault and starts the assertion on a worker.
 */
public final class PasskeyAssertionCallback implements ResponseCallback, JsonListener {

    public final Object activity;
    public final Comparable credentialId;
    public final Object authenticator;
    public final Object request;

    public PasskeyAssertionCallback(Object activity, Comparable credentialId, Object authenticator, Object request) {
        this.activity = activity;
        this.credentialId = credentialId;
        this.authenticator = authenticator;
        this.request = request;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        // The fields are held as Object and Comparable and cast here. The constructor must receive
        // a PassCredentialActivity, a String, a d2.m_2 and an m0.f, or these casts throw.
        PassCredentialActivity passCredentialActivity = (PassCredentialActivity) this.activity;
        String credentialId = (String) this.credentialId;
        d2.m_2 caller = (d2.m_2) this.authenticator;
        m0.f request = (m0.f) this.request;
        JSONObject item = CredentialParser.findItem(passCredentialActivity.getIntent().getStringExtra("cloud.ixvoro.pass.item"), jsonObject);
        // A missing item and a credential id absent from the item both end as "passkey not found".
        JSONObject passkey = item == null ? null : PassCredentialActivity.findPasskey(credentialId, item);
        if (passkey == null) {
            passCredentialActivity.finishGetWithError(new n0.c_2("passkey not found"));
            return;
        }
        // The rpId comes from the stored passkey, not from the request. The origin check in
        // PasskeyAuthTask is made against it.
        String rpId = passkey.optString("rpId");
        passCredentialActivity.runOnWorker(new PasskeyAuthTask(passCredentialActivity, caller, rpId, request, passkey, credentialId),
                new ItemCredentialCallback(passCredentialActivity, 5));
    }
}
