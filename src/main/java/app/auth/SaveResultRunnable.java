/*
 * Ends a create request on the UI thread. Mode 0, posted by ItemSaveStep after a password save,
 * shows a toast and returns RESULT_OK with an empty create response. Any other mode, posted as 1
 * by PasskeyRegistration when an excluded credential already exists, fails with an
 * InvalidStateError.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import android.credentials.CreateCredentialResponse;

import androidx.credentials.exceptions.domerrors.InvalidStateError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import com.ixvoro.pass.R;

/**
 * Runs on the UI thread: mode 0 reports a saved item, any other mode reports an already
 * registered passkey.
 */
public final class SaveResultRunnable implements Runnable {

    public final int mode;
    public final PassCredentialActivity activity;

    public SaveResultRunnable(PassCredentialActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PassCredentialActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                Toast.makeText(activity, R.string.pass_saved, Toast.LENGTH_SHORT).show();
                // The create response carries an empty bundle, and the saved item itself is not
                // sent back.
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                intent.putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE",
                        new CreateCredentialResponse(bundle));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
            default:
                // InvalidStateError is the DOM error WebAuthn uses when an excluded credential is
                // already present.
                activity.finishWithCreateError(new CreatePublicKeyCredentialDomException(new InvalidStateError(), "already registered"));
                return;
        }
    }
}
