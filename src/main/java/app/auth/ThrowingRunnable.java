/*
 * Lets worker tasks throw the checked exceptions of key store, cipher, signature and JSON work
 * without wrapping them. ItemSaveStep, PasskeyAuthTask and PasskeyRegistration implement it, and
 * each declares only the subset it needs.
 */
package app.auth;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/** A background task that may throw, used for credential and passkey operations. */
public interface ThrowingRunnable {
    /**
     * Implementations may narrow this throws list but cannot add checked exceptions outside it.
     */
    void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException;
}
