/*
 * Runs on a worker to check that the calling app may act for a relying party id, then either
 * prepares a passkey registration or signs a passkey assertion, depending on which constructor
 * built it. Both paths load OriginInfo for the caller and stop with a ResponseRunnable error (mode
 * 2 for create, 0 for get) when verifyOrigin rejects the rp id. Registration builds
 * webauthn.create client data and hands it to RegistrationRunnable on the UI thread.
 * Authentication builds webauthn.get client data, signs with the stored EC key and posts the
 * response JSON through ResponseRunnable mode 1. The mode field, fixed by the constructor, selects
 * the path and decides how the Object fields are cast.
 */
package app.auth;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.provider.CallingAppInfo;

import app.origin.OriginInfo;
import app.passkey.PasskeyUtils;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the caller's origin, then either builds the client data for a registration or
 * signs and returns an assertion response.
 */
public final class PasskeyAuthTask implements ThrowingRunnable {

    public final PassCredentialActivity activity;
    public final CallingAppInfo authenticator;
    /**
     * The three Object fields hold different types per mode. In mode 0, primary, secondary and
     * tertiary hold the request options, the creation JSON and the create request. In mode 1 they
     * hold the rp id, the get option and the credential id.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final int mode;
    /**
     * Holds the rp JSON in mode 0 and the stored passkey JSON in mode 1.
     */
    public final JSONObject options;

    // Constructor A: register passkey
    public PasskeyAuthTask(PassCredentialActivity activity, CallingAppInfo caller,
                           JSONObject rp, CreatePublicKeyCredentialRequest createRequest,
                           JSONObject requestOptions, JSONObject creation) {
        this.mode = 0;
        this.activity = activity;
        this.authenticator = caller;
        this.options = rp;
        this.tertiary = createRequest;
        this.primary = requestOptions;
        this.secondary = creation;
    }

    // Constructor B: authenticate with passkey
    public PasskeyAuthTask(PassCredentialActivity activity, CallingAppInfo caller,
                           String rpId, GetPublicKeyCredentialOption getRequest,
                           JSONObject passkey, String credentialId) {
        this.mode = 1;
        this.activity = activity;
        this.authenticator = caller;
        this.primary = rpId;
        this.secondary = getRequest;
        this.options = passkey;
        this.tertiary = credentialId;
    }

    @Override
    public final void run() throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        CallingAppInfo caller = this.authenticator;
        switch (this.mode) {
            case 0: {
                // Registration
                CreatePublicKeyCredentialRequest createRequest = (CreatePublicKeyCredentialRequest) this.tertiary;
                JSONObject requestOptions = (JSONObject) this.primary;
                JSONObject creation = (JSONObject) this.secondary;
                PassCredentialActivity activity = this.activity;
                OriginInfo originInfo = PasskeyUtils.loadOriginInfo(activity, caller, true);
                boolean privileged = originInfo.privileged;
                JSONObject rp = this.options;
                String rpId;
                // The rp id is the rp JSON's id when that is present and not empty. Otherwise a
                // privileged caller falls back to its own host, and any other caller gets an empty
                // id, which verifyOrigin then has to judge.
                if (rp != null && !rp.optString("id").isEmpty()) {
                    rpId = rp.optString("id");
                } else if (privileged) {
                    rpId = originInfo.host;
                } else {
                    rpId = "";
                }
                if (!PasskeyUtils.verifyOrigin(originInfo, rpId)) {
                    activity.runOnUiThread(new ResponseRunnable(activity, rpId, 2));
                } else {
                    // A privileged caller supplies its own client data hash in the request, so
                    // that hash is kept. For other callers it is null, and RegistrationRunnable
                    // receives the client data built here together with a null hash.
                    byte[] clientDataHash = privileged ? createRequest.getClientDataHash() : null;
                    // The package name goes into the client data only for callers that are not
                    // privileged.
                    byte[] clientData = WebAuthn.buildClientDataJson("webauthn.create", requestOptions.optString("challenge"),
                            originInfo.origin, !privileged ? originInfo.packageName : null)
                            .getBytes(StandardCharsets.UTF_8);
                    activity.runOnUiThread(new RegistrationRunnable(activity, rpId, requestOptions, creation, rp, clientData,
                            clientDataHash));
                }
                return;
            }
            // Any mode other than 0 takes this branch, and only constructor B sets one up, so the
            // casts below assume its argument types.
            default: {
                // Authentication
                String rpId = (String) this.primary;
                GetPublicKeyCredentialOption getRequest = (GetPublicKeyCredentialOption) this.secondary;
                String credentialId = (String) this.tertiary;
                PassCredentialActivity activity = this.activity;
                OriginInfo originInfo = PasskeyUtils.loadOriginInfo(activity, caller, true);
                boolean privileged = originInfo.privileged;
                if (!PasskeyUtils.verifyOrigin(originInfo, rpId)) {
                    activity.runOnUiThread(new ResponseRunnable(activity, rpId, 0));
                } else {
                    JSONObject requestJson = new JSONObject(getRequest.getRequestJson());
                    byte[] clientDataHash;
                    // Only a privileged caller's own hash is used. For other callers the hash is
                    // computed below from the client data built here.
                    if (privileged) {
                        clientDataHash = getRequest.getClientDataHash();
                    } else {
                        clientDataHash = null;
                    }
                    byte[] clientData = WebAuthn.buildClientDataJson("webauthn.get", requestJson.optString("challenge"),
                            originInfo.origin, privileged ? null : originInfo.packageName)
                            .getBytes(StandardCharsets.UTF_8);
                    JSONObject passkey = this.options;
                    String userHandle = passkey.optString("userHandle");
                    byte[] credentialIdBytes = WebAuthn.decodeBase64Url(credentialId);
                    byte[] privateKeyBytes = WebAuthn.decodeBase64Url(passkey.optString("keyValue"));
                    byte[] userHandleBytes;
                    // An empty stored userHandle means the response gets no userHandle field.
                    if (userHandle.isEmpty()) {
                        userHandleBytes = null;
                    } else {
                        userHandleBytes = WebAuthn.decodeBase64Url(userHandle);
                    }
                    // Unlike the registration path, no public key is passed here; only the rp id
                    // and the decoded credential id go in.
                    byte[] authenticatorData = WebAuthn.buildAuthenticatorData(rpId, credentialIdBytes, null);
                    // The signed message is authenticatorData followed by this client data hash,
                    // the order WebAuthn assertion signatures use.
                    byte[] digest = clientDataHash == null ? MessageDigest.getInstance("SHA-256").digest(clientData) : clientDataHash;
                    JSONObject response = new JSONObject()
                            .put("clientDataJSON", WebAuthn.encodeBase64Url(clientData == null ? new byte[0] : clientData))
                            .put("authenticatorData", WebAuthn.encodeBase64Url(authenticatorData));
                    // The private key is stored as base64url PKCS#8 bytes, so it is decoded and
                    // rebuilt through an EC KeyFactory. A malformed value throws
                    // InvalidKeySpecException out of run.
                    PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    signature.update(authenticatorData);
                    signature.update(digest);
                    response.put("signature", WebAuthn.encodeBase64Url(signature.sign()));
                    if (userHandleBytes != null) {
                        response.put("userHandle", WebAuthn.encodeBase64Url(userHandleBytes));
                    }
                    String responseJson = WebAuthn.buildCredentialJson(credentialIdBytes, response)
                            .put("clientExtensionResults", new JSONObject()).toString();
                    // The result is posted to the UI thread because ResponseRunnable sets the
                    // activity result and finishes the activity.
                    activity.runOnUiThread(new ResponseRunnable(activity, responseJson, 1));
                }
                return;
            }
        }
    }
}
