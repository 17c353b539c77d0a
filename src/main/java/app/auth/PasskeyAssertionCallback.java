package app.auth;

import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.provider.CallingAppInfo;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import org.json.JSONObject;

/**
 * Finds the requested passkey in the vault and starts the assertion on a worker.
 */
public final class PasskeyAssertionCallback implements ResponseCallback {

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
        // a PassCredentialActivity, a String, a CallingAppInfo and a GetPublicKeyCredentialOption,
        // or these casts throw.
        PassCredentialActivity passCredentialActivity = (PassCredentialActivity) this.activity;
        String credentialId = (String) this.credentialId;
        CallingAppInfo caller = (CallingAppInfo) this.authenticator;
        GetPublicKeyCredentialOption request = (GetPublicKeyCredentialOption) this.request;
        JSONObject item = LocalVault.findItem(passCredentialActivity.getIntent().getStringExtra("cloud.ixvoro.pass.item"), jsonObject);
        // A missing item and a credential id absent from the item both end as "passkey not found".
        JSONObject passkey = item == null ? null : PassCredentialActivity.findPasskey(credentialId, item);
        if (passkey == null) {
            passCredentialActivity.finishWithGetError(new NoCredentialException("passkey not found"));
            return;
        }
        // The rpId comes from the stored passkey, not from the request. The origin check in
        // PasskeyAuthTask is made against it.
        String rpId = passkey.optString("rpId");
        passCredentialActivity.runOnWorker(new PasskeyAuthTask(passCredentialActivity, caller, rpId, request, passkey, credentialId),
                new ItemCredentialCallback(passCredentialActivity, 5));
    }
}
