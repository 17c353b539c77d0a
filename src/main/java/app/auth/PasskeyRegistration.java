/*
 * Creates and stores a new passkey in two phases. As a ResponseCallback it receives the vault JSON
 * and schedules a second instance on the worker, with ItemCredentialCallback mode 0 attached. As a
 * ThrowingRunnable that second instance refuses an rp id that already holds an excluded
 * credential. Otherwise it generates a P-256 key pair, adds the passkey to a matching or new vault
 * item, queues a change record, saves the vault and posts the registration response JSON through
 * ResponseRunnable mode 3. The two constructors put the same values in different fields, so each
 * method must read the fields in the layout of the constructor that built its instance.
 */
package app.auth;

import cbor.CborWriter;

import cloud.ixvoro.mobile.pass.PassCredentialActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new passkey, stores it in the vault and returns the registration response.
 *
 * The callback instance holds the request options, user and rp in {@code vault}, {@code options}
 * and {@code user}, and the client data hash in {@code extra}; the worker instance it creates
 * holds the vault, options, user and rp in {@code vault}, {@code options}, {@code user} and
 * {@code extra}.
 */
public final class PasskeyRegistration implements ResponseCallback, ThrowingRunnable {

    public final PassCredentialActivity activity;
    public final byte[] clientData;
    /**
     * Holds the client data hash byte array in the callback instance and the rp JSON in the worker
     * instance; each method casts it to match.
     */
    public final Object extra;
    public final String rpId;
    public final JSONObject vault;
    public final JSONObject options;
    public final JSONObject user;

    /**
     * The parameters land in fields with other names, for example the request options in vault and
     * the rp in user, and onResponse relies on exactly this layout.
     */
    public PasskeyRegistration(PassCredentialActivity activity, String rpId, JSONObject options, JSONObject user,
            JSONObject rp, byte[] clientData, byte[] clientDataHash) {
        this.activity = activity;
        this.rpId = rpId;
        this.vault = options;
        this.options = user;
        this.user = rp;
        this.clientData = clientData;
        this.extra = clientDataHash;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        byte[] clientDataHash = (byte[]) this.extra;
        PassCredentialActivity passCredentialActivity = this.activity;
        // The new instance gets the fresh vault JSON as vault. The request options, user and rp
        // move into options, user and extra, the layout run expects.
        passCredentialActivity.runOnWorker(new PasskeyRegistration(passCredentialActivity, jsonObject, this.rpId, this.vault,
                this.options, this.user, this.clientData, clientDataHash), new ItemCredentialCallback(passCredentialActivity, 0));
    }

    @Override
    public void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject rp = (JSONObject) this.extra;
        // excludeCredentials comes from the request options; when it is absent, the duplicate
        // check is skipped entirely.
        JSONArray excluded = this.options.optJSONArray("excludeCredentials");
        PassCredentialActivity passCredentialActivity = this.activity;
        JSONObject vault = this.vault;
        String rpId = this.rpId;
        if (excluded != null) {
            for (int i = 0; i < excluded.length(); i++) {
                JSONObject descriptor = excluded.optJSONObject(i);
                if (descriptor != null) {
                    String excludedId = descriptor.optString("id");
                    try {
                        // Decoding and re-encoding puts the id in the same base64url form this
                        // class writes for stored credential ids, so copies of the same bytes
                        // written differently still match.
                        excludedId = WebAuthn.encodeBase64Url(WebAuthn.decodeBase64Url(excludedId));
                    } catch (Exception e) {
                        // keep the id as given when it is not valid base64url
                    }
                    // Each excluded id is looked up in every vault item, and a hit counts only
                    // when that passkey's rpId equals this rp id, ignoring case.
                    ArrayList<?> items = LocalVault.getItems(vault);
                    for (int j = 0; j < items.size(); j++) {
                        JSONObject existing = PassCredentialActivity.findPasskey(excludedId, (JSONObject) items.get(j));
                        if (existing != null && rpId.equalsIgnoreCase(existing.optString("rpId"))) {
                            // An existing passkey stops registration before any key is generated,
                            // and SaveResultRunnable mode 1 finishes the request with an already
                            // registered error.
                            passCredentialActivity.runOnUiThread(new SaveResultRunnable(passCredentialActivity, 1));
                            return;
                        }
                    }
                }
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        // The credential id is 16 random bytes, independent of the key pair. It is stored
        // base64url encoded and also used raw in the authenticator data and the response.
        byte[] credentialId = new byte[16];
        new SecureRandom().nextBytes(credentialId);
        byte[] privateKey = pair.getPrivate().getEncoded();
        byte[] publicKey = pair.getPublic().getEncoded();
        ECPublicKey ecPublicKey = (ECPublicKey) pair.getPublic();
        JSONObject user = this.user;
        String userName = user.optString("name");
        String rpName;
        // rpName falls back to rpId when rp is null, has no name or an empty one.
        if (rp == null) {
            rpName = rpId;
        } else {
            rpName = rp.optString("name", rpId);
        }
        if (rpName.isEmpty()) {
            rpName = rpId;
        }
        // The private key is kept as its PKCS#8 encoding in keyValue, the form PasskeyAuthTask
        // later rebuilds with a KeyFactory.
        JSONObject passkey = new JSONObject().put("credentialId", WebAuthn.encodeBase64Url(credentialId)).put("keyType", "public-key")
                .put("keyAlgorithm", "ECDSA").put("keyCurve", "P-256").put("keyValue", WebAuthn.encodeBase64Url(privateKey))
                .put("rpId", rpId).put("rpName", rpName);
        String userHandle = user.optString("id");
        try {
            userHandle = WebAuthn.encodeBase64Url(WebAuthn.decodeBase64Url(userHandle));
        } catch (Exception e) {
            // keep the handle as given when it is not valid base64url
        }
        // userDisplayName falls back to the user name only when displayName is absent, and counter
        // starts at 0.
        passkey.put("userHandle", userHandle).put("userName", userName)
                .put("userDisplayName", user.optString("displayName", userName)).put("counter", 0).put("discoverable", true)
                .put("createdAt", LocalVault.now());

        // first item of the rp whose username is empty or matches the user name
        ArrayList<?> candidates = LocalVault.matchItems(rpId, null, vault);
        JSONObject match = null;
        for (int i = 0; i < candidates.size(); i++) {
            JSONObject candidate = (JSONObject) candidates.get(i);
            String username = candidate.optString("username");
            if (username.isEmpty() || username.equalsIgnoreCase(userName)) {
                match = candidate;
                break;
            }
        }
        Object itemId;
        // A matched item whose id starts with local: gets a null itemId in the queued change, so
        // only items with other ids are referenced by id.
        if (match != null && !match.optString("id").startsWith("local:")) {
            itemId = match.optString("id");
        } else {
            itemId = null;
        }
        String space;
        // The match's space is used when it is present and not JSON null. Otherwise, and in every
        // case without a match, the vault's default space is used.
        if (match != null && !match.isNull("space")) {
            space = match.optString("space");
        } else {
            space = LocalVault.defaultSpace(vault);
        }
        JSONObject entry = new JSONObject().put("name", rpName).put("username", userName)
                .put("urls", new JSONArray().put("https://" + rpId));
        if (match != null) {
            JSONArray passkeys = match.optJSONArray("passkeys");
            if (passkeys == null) {
                passkeys = new JSONArray();
                match.put("passkeys", passkeys);
            }
            passkeys.put(passkey);
            // The change record is queued first, and then the in-memory vault, which already holds
            // the new passkey in the matched item, is saved.
            LocalVault.queueChange(passCredentialActivity, new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("at", LocalVault.now()).put("type", "passkey")
                    .put("space", space == null ? JSONObject.NULL : space).put("itemId", itemId == null ? JSONObject.NULL : itemId)
                    .put("item", entry).put("passkey", passkey));
            LocalVault.saveVault(passCredentialActivity, vault);
        } else {
            String newId = UUID.randomUUID().toString();
            // The same random UUID serves as the change id and as the new item's id, and the
            // change carries a null itemId.
            LocalVault.queueChange(passCredentialActivity, new JSONObject().put("id", newId)
                    .put("at", LocalVault.now()).put("type", "passkey")
                    .put("space", space == null ? JSONObject.NULL : space).put("itemId", JSONObject.NULL).put("item", entry)
                    .put("passkey", passkey));
            JSONObject newItem = LocalVault.newItem(newId, space, entry);
            // The new item is appended to the vault's items array, which must exist or
            // getJSONArray throws JSONException.
            vault.getJSONArray("items").put(newItem);
            JSONArray passkeys = newItem.optJSONArray("passkeys");
            if (passkeys == null) {
                passkeys = new JSONArray();
                newItem.put("passkeys", passkeys);
            }
            passkeys.put(passkey);
            LocalVault.saveVault(passCredentialActivity, vault);
        }
        // Unlike the assertion path, the EC public key is passed in, alongside the raw credential
        // id bytes.
        byte[] authenticatorData = WebAuthn.buildAuthenticatorData(rpId, credentialId, ecPublicKey);
        byte[] clientData = this.clientData;
        JSONObject response = new JSONObject().put("clientDataJSON",
                WebAuthn.encodeBase64Url(clientData == null ? new byte[0] : clientData));
        // attestation object: CBOR map {"fmt": "none", "attStmt": {}, "authData": <bytes>}
        CborWriter writer = new CborWriter(12);
        ByteArrayOutputStream output = writer.out;
        // Major type 5 with count 3 opens a three-entry CBOR map; the nested header with count 0
        // is the empty attStmt map.
        writer.writeHeader(5, 3);
        writer.writeText("fmt");
        writer.writeText("none");
        writer.writeText("attStmt");
        writer.writeHeader(5, 0);
        writer.writeText("authData");
        // Major type 2 is a CBOR byte string header carrying the data length. The raw
        // authenticator data is then written straight to the writer's stream.
        writer.writeHeader(2, authenticatorData.length);
        output.write(authenticatorData, 0, authenticatorData.length);
        // publicKey holds the X.509 encoding of the public key, and -7 is the COSE identifier for
        // ECDSA with SHA-256. credProps.rk true reports the passkey as discoverable.
        String responseJson = WebAuthn.buildCredentialJson(credentialId,
                response.put("attestationObject", WebAuthn.encodeBase64Url(output.toByteArray()))
                        .put("authenticatorData", WebAuthn.encodeBase64Url(authenticatorData))
                        .put("transports", new JSONArray().put("internal").put("hybrid"))
                        .put("publicKey", WebAuthn.encodeBase64Url(publicKey))
                        .put("publicKeyAlgorithm", -7))
                .put("clientExtensionResults", new JSONObject().put("credProps", new JSONObject().put("rk", true)))
                .toString();
        passCredentialActivity.runOnUiThread(new ResponseRunnable(passCredentialActivity, responseJson, 3));
    }

    /**
     * Worker-phase constructor: the rp JSON goes into extra, which run casts back to JSONObject.
     */
    public PasskeyRegistration(PassCredentialActivity activity, JSONObject vault, String rpId, JSONObject options,
            JSONObject user, JSONObject rp, byte[] clientData, byte[] clientDataHash) {
        this.activity = activity;
        this.vault = vault;
        this.rpId = rpId;
        this.options = options;
        this.user = user;
        this.extra = rp;
        this.clientData = clientData;
    }
}
