package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;

import androidx.credentials.exceptions.NoCredentialException;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import org.json.JSONObject;

/**
 * Mode 3 finds the requested item in the vault and finishes the activity with its password
 * credential. The other modes hear that a worker step failed (0 passkey registration, 1 password
 * create, 2 password save, 4 passkey create, 5 passkey assertion) and end the request as cancelled.
 */
public final class ItemCredentialCallback implements ResponseCallback {

    public final int mode;
    public final PassCredentialActivity activity;

    public ItemCredentialCallback(PassCredentialActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        PassCredentialActivity activity = this.activity;
        if (this.mode != 3) {
            activity.sendUserCanceled();
            return;
        }
        // The item is looked up by the id in the intent extra. A missing id or an unknown id
        // finishes with "item not found" and no RESULT_OK.
        JSONObject item = LocalVault.findItem(activity.getIntent().getStringExtra("cloud.ixvoro.pass.item"), jsonObject);
        if (item == null) {
            activity.finishWithGetError(new NoCredentialException("item not found"));
            return;
        }
        String username = item.optString("username");
        String password = item.optString("password");
        Bundle bundle = new Bundle();
        bundle.putString("androidx.credentials.BUNDLE_KEY_ID", username);
        bundle.putString("androidx.credentials.BUNDLE_KEY_PASSWORD", password);
        // An empty password throws before any result is set, but an empty username is accepted.
        // The bundle is filled before this check and is discarded when it throws.
        if (password.length() <= 0) {
            throw new IllegalArgumentException("password should not be empty");
        }
        Intent intent = new Intent();
        intent.putExtra("android.service.credentials.extra.GET_CREDENTIAL_RESPONSE",
                new GetCredentialResponse(new Credential("android.credentials.TYPE_PASSWORD_CREDENTIAL", bundle)));
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
