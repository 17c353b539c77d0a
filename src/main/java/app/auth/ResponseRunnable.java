/*
 * Finishes a passkey request on the UI thread from a mode and a string. Modes 0 and 2 turn the
 * string, an rp id, into a security error for get or create. Mode 1 wraps the string as a public
 * key credential in a get response. Any other mode shows a saved toast and wraps the string in a
 * create response. PasskeyAuthTask posts modes 0, 1 and 2, and PasskeyRegistration posts mode 3.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.widget.Toast;

import androidx.credentials.exceptions.domerrors.SecurityError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import com.ixvoro.pass.R;

import org.json.JSONObject;

/**
 * Runs on the UI thread and finishes the activity. Modes 0 and 2 report a caller that is not
 * allowed for the given relying party (get and create). Mode 1 returns an authentication
 * response JSON. Any other mode returns a registration response JSON.
 */
public final class ResponseRunnable implements Runnable {

    public final int mode;
    public final PassCredentialActivity activity;
    public final String value;

    public ResponseRunnable(PassCredentialActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        PassCredentialActivity activity = this.activity;
        String value = this.value;
        switch (this.mode) {
            case 0:
                // The error type string joins the get DOM exception type and the security error
                // type.
                activity.finishWithGetError(GetPublicKeyCredentialDomException.createFrom(
                        "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR",
                        "caller not allowed for " + value));
                return;
            case 1: {
                Bundle bundle = new Bundle();
                bundle.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", value);
                // The bundle is filled before the check, but an invalid value throws on the UI
                // thread before any result is set, so the activity is not finished here.
                if (!isJson(value)) {
                    throw new IllegalArgumentException("authenticationResponseJson must not be empty, and must be a valid JSON");
                }
                Intent intent = new Intent();
                intent.putExtra("android.service.credentials.extra.GET_CREDENTIAL_RESPONSE",
                        new GetCredentialResponse(
                                new Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", bundle)));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
            case 2:
                // This is the create counterpart of mode 0, with the security error passed as an
                // object.
                activity.finishWithCreateError(new CreatePublicKeyCredentialDomException(new SecurityError(),
                        "caller not allowed for " + value));
                return;
            default: {
                // The toast is shown before validation, so it still appears when the JSON check
                // below throws.
                Toast.makeText(activity, R.string.pass_passkey_saved, Toast.LENGTH_SHORT).show();
                Bundle bundle = new Bundle();
                bundle.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", value);
                if (!isJson(value)) {
                    throw new IllegalArgumentException("registrationResponseJson must not be empty, and must be a valid JSON");
                }
                Intent intent = new Intent();
                intent.putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE",
                        new CreateCredentialResponse(bundle));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
        }
    }

    /** Whether the text is not empty and parses as a JSON object. */
    private static boolean isJson(String text) {
        // An empty string fails without parsing. A null text throws NullPointerException here
        // rather than returning false.
        if (text.length() == 0) {
            return false;
        }
        try {
            // Only a JSON object passes: for example "{}" returns true, while "[]" or "abc" makes
            // the constructor throw and returns false.
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
