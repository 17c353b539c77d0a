package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.compat.CredentialCompat;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import org.json.JSONObject;

/**
 * Finds the requested item in the vault and finishes the activity with its password credential.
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
        // The item is looked up by the id in the intent extra. A missing id or an unknown id
        // finishes with "item not found" and no RESULT_OK.
        JSONObject item = CredentialParser.findItem(activity.getIntent().getStringExtra("cloud.ixvoro.pass.item"), jsonObject);
        if (item == null) {
            activity.finishGetWithError(new n0.c_2("item not found"));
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
        CredentialCompat.prepareGet();
        CredentialCompat.prepareCredential();
        intent.putExtra("android.service.credentials.extra.GET_CREDENTIAL_RESPONSE",
                CredentialCompat.newGetResponse(CredentialCompat.newCredential("android.credentials.TYPE_PASSWORD_CREDENTIAL", bundle)));
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
