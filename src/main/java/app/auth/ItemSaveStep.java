/*
 * Saves a new password item in two phases. As a ResponseCallback it receives the vault JSON and
 * schedules a copy of itself on the worker. As a ThrowingRunnable that copy writes the item
 * through LocalVault, then posts SaveResultRunnable mode 0 to the UI thread, which finishes the
 * activity with an empty create response. The origin, request and label pass unchanged from one
 * phase to the next.
 */
package app.auth;

import androidx.credentials.CreatePasswordRequest;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a password item, then reports the saved result on the UI thread.
 */
public final class ItemSaveStep implements ResponseCallback, ThrowingRunnable {

    public final PassCredentialActivity activity;
    public final String origin;
    public final CreatePasswordRequest item;
    public final String label;

    public ItemSaveStep(PassCredentialActivity activity, String origin, CreatePasswordRequest item, String label) {
        this.activity = activity;
        this.origin = origin;
        this.item = item;
        this.label = label;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        PassCredentialActivity passCredentialActivity = this.activity;
        // The vault JSON passed in is not used. The copy gets the same four fields, and it is
        // paired with ItemCredentialCallback mode 2, which ends the request as cancelled when its
        // onResponse runs.
        passCredentialActivity.runOnWorker(new ItemSaveStep(passCredentialActivity, this.origin, this.item, this.label), new ItemCredentialCallback(passCredentialActivity, 2));
    }

    @Override
    public void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CreatePasswordRequest item = this.item;
        PassCredentialActivity passCredentialActivity = this.activity;
        LocalVault.savePasswordItem(passCredentialActivity, this.origin, item.getId(), item.getPassword(), this.label);
        passCredentialActivity.runOnUiThread(new SaveResultRunnable(passCredentialActivity, 0));
    }
}
