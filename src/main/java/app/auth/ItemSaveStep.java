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
    public final String credentialId;
    public final CreatePasswordRequest item;
    public final String rpId;

    public ItemSaveStep(PassCredentialActivity activity, String credentialId, CreatePasswordRequest item, String rpId) {
        this.activity = activity;
        this.credentialId = credentialId;
        this.item = item;
        this.rpId = rpId;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        PassCredentialActivity passCredentialActivity = this.activity;
        // The vault JSON passed in is not used. The worker copy saves only the fields captured at
        // construction.
        passCredentialActivity.runOnWorker(new ItemSaveStep(passCredentialActivity, this.credentialId, this.item, this.rpId), new ItemCredentialCallback(passCredentialActivity, 2));
    }

    /**
     * A checked exception from saving propagates out of run, and no result is posted to the UI
     * thread.
     */
    @Override
    public void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CreatePasswordRequest item = this.item;
        PassCredentialActivity passCredentialActivity = this.activity;
        // Saving comes first, so the saved toast and RESULT_OK appear only after savePasswordItem
        // returns normally.
        LocalVault.savePasswordItem(passCredentialActivity, this.credentialId, item.getId(), item.getPassword(), this.rpId);
        passCredentialActivity.runOnUiThread(new SaveResultRunnable(passCredentialActivity, 0));
    }
}
