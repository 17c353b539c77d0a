/*
 * Finishes a Credential Manager request picked from one of this provider's entries. onCreate reads
 * the action extra set by PassCredentialService and branches. The two get actions parse the
 * pending get request and hand an ItemCredentialCallback or a PasskeyAssertionCallback to
 * authenticateAndRun, which always shows UnlockPrompt when passed true. The create action rebuilds
 * the create request from the framework extra, checks passkey parameters, and runs a WorkerStep or
 * PasskeyAuthTask on a worker thread. Each failure path finishes either with no result or through
 * finishWithCreateError or finishWithGetError, which put the framework exception into the result
 * intent.
 */
package cloud.ixvoro.mobile.pass;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.service.credentials.CreateCredentialRequest;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.domerrors.DomError;
import androidx.credentials.exceptions.domerrors.NotSupportedError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.provider.CallingAppInfo;
import androidx.credentials.provider.ProviderCreateCredentialRequest;
import androidx.credentials.provider.ProviderGetCredentialRequest;

import app.auth.LocalVault;
import app.auth.ItemCredentialCallback;
import app.auth.PassLockedException;
import app.auth.PasskeyAssertionCallback;
import app.auth.PasskeyAuthTask;
import app.auth.ResponseCallback;
import app.auth.ThrowingRunnable;
import app.auth.WebAuthn;

import credentials.PendingRequest;

import security.UnlockPrompt;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles a Credential Manager request for an entry of this provider: it asks for
 * authentication, runs the requested operation and finishes.
 */
public final class PassCredentialActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep the window out of screenshots and the recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A touch outside the window does not finish the activity, so the request stays open until
        // a result is set or the flow ends.
        setFinishOnTouchOutside(false);
        // On recreation, onCreate already dispatched the request when state was null, so handling
        // it again would start a second prompt or worker.
        if (state != null) {
            // The request is only handled on first creation.
            return;
        }
        String action = getIntent().getStringExtra(PassCredentialService.ACTION_EXTRA);
        // "get-password" entries are built by PassCredentialService.buildCredentialEntries, which
        // puts the item id in ID_EXTRA.
        if ("get-password".equals(action)) {
            ProviderGetCredentialRequest pending = LocalVault.parseRequest(getIntent());
            // Null means the intent holds no readable get request, and the activity finishes
            // without setting a result.
            if (pending == null) {
                finish();
                return;
            }
            // Authenticate before reading or decrypting the vault.
            authenticateAndRun(true, new ItemCredentialCallback(this, 3));
        } else if ("get-passkey".equals(action)) {
            ProviderGetCredentialRequest pending = LocalVault.parseRequest(getIntent());
            GetPublicKeyCredentialOption itemRequest = null;
            if (pending != null) {
                // If several public-key options are present, the last one in the list is kept.
                for (CredentialOption req : pending.getCredentialOptions()) {
                    if (req instanceof GetPublicKeyCredentialOption) itemRequest = (GetPublicKeyCredentialOption) req;
                }
            }
            // This covers both an unreadable request and a request with no public-key option.
            if (itemRequest == null) {
                finish();
                return;
            }
            GetPublicKeyCredentialOption request = itemRequest;
            // pending is non-null here, because itemRequest is only assigned inside the pending !=
            // null branch.
            CallingAppInfo caller = pending.getCallingAppInfo();
            // This is the credential id that buildCredentialEntries put in the intent, already in
            // canonical base64url form.
            String credentialId = getIntent().getStringExtra(PassCredentialService.CREDENTIAL_EXTRA);
            authenticateAndRun(true, new PasskeyAssertionCallback(this, credentialId, caller, request));
        } else if ("create".equals(action)) {
            Intent intent = getIntent();
            ProviderCreateCredentialRequest result = null;
            // The framework fills in this extra on the mutable pending intent. The class-typed
            // getParcelableExtra overload needs API level 33.
            CreateCredentialRequest frameworkReq = intent.getParcelableExtra("android.service.credentials.extra.CREATE_CREDENTIAL_REQUEST", CreateCredentialRequest.class);
            if (frameworkReq == null) {
                Log.i("PendingIntentHandler", "Request not found in pendingIntent");
                result = null;
            } else {
                try {
                    String type = frameworkReq.getType();
                    Bundle data = frameworkReq.getData();
                    Bundle callingAppInfoBundle = frameworkReq.getData();
                    String origin = frameworkReq.getCallingAppInfo().getOrigin();
                    // Converts the framework type and data bundle into a Jetpack request object,
                    // which the instanceof checks below dispatch on.
                    androidx.credentials.CreateCredentialRequest credential = androidx.credentials.CreateCredentialRequest.createFrom(type, data, callingAppInfoBundle, false, origin);
                    String packageName = frameworkReq.getCallingAppInfo().getPackageName();
                    SigningInfo signingInfo = frameworkReq.getCallingAppInfo().getSigningInfo();
                    String origin1 = frameworkReq.getCallingAppInfo().getOrigin();
                    // Rebuilds the caller description from the framework's package name, signing
                    // info and origin.
                    CallingAppInfo caller1 = new CallingAppInfo(packageName, signingInfo, origin1);
                    result = new ProviderCreateCredentialRequest(credential, caller1);
                } catch (IllegalArgumentException e) {
                    // The request could not be read; finish below.
                }
            }
            // Result is null when the extra is missing or when createFrom threw
            // IllegalArgumentException.
            if (result == null) {
                finish();
                return;
            }
            androidx.credentials.CreateCredentialRequest credential = result.getCallingRequest();
            CallingAppInfo caller1 = result.getCallingAppInfo();
            if (credential instanceof CreatePasswordRequest) {
                CreatePasswordRequest pwCredential = (CreatePasswordRequest) credential;
                // Saving a password runs off the UI thread through runOnWorker.
                runOnWorker(new com.getcapacitor.WorkerStep(this, caller1, pwCredential, 2), new ItemCredentialCallback(this, 1));
            } else if (credential instanceof CreatePublicKeyCredentialRequest) {
                CreatePublicKeyCredentialRequest pkCredential = (CreatePublicKeyCredentialRequest) credential;
                JSONObject publicKey;
                try {
                    // Request JSON that does not parse is reported as an unknown create error.
                    publicKey = new JSONObject(pkCredential.getRequestJson());
                } catch (Exception e) {
                    finishWithCreateError(new CreateCredentialUnknownException("invalid request"));
                    return;
                }
                JSONArray params = publicKey.optJSONArray("pubKeyCredParams");
                // A missing or empty pubKeyCredParams list skips the algorithm check. Otherwise at
                // least one entry must name alg -7. For example, [{alg:-257},{alg:-7}] passes on
                // the second entry, while [{alg:-257}] ends with NotSupportedError.
                if (params != null && params.length() != 0) {
                    boolean supported = false;
                    for (int i = 0; i < params.length(); i++) {
                        JSONObject param = params.optJSONObject(i);
                        // -7 is the COSE identifier of ES256
                        if (param != null && param.optInt("alg") == -7) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        DomError unsupportedAlg = new NotSupportedError();
                        finishWithCreateError(new CreatePublicKeyCredentialDomException(unsupportedAlg, "only ES256 passkeys"));
                        return;
                    }
                }
                // rp may be null here; it is passed on unchecked.
                JSONObject rpi = publicKey.optJSONObject("rp");
                JSONObject user = publicKey.optJSONObject("user");
                // A missing user object or an empty user.id ends the request before any key is
                // made.
                if (user == null || user.optString("id").isEmpty()) {
                    finishWithCreateError(new CreateCredentialUnknownException("no user"));
                    return;
                }
                // Passkey creation also runs on a worker thread.
                runOnWorker(
                        new PasskeyAuthTask(this, caller1, rpi, pkCredential, publicKey, user),
                        new ItemCredentialCallback(this, 4)
                );
            } else {
                // Any create type other than password or public key is refused.
                finishWithCreateError(new CreateCredentialUnknownException("unsupported credential type"));
            }
        } else {
            // An unknown or missing action finishes without a result.
            finish();
        }
    }

    /**
     * Each call starts a new thread that runs PassStepRunnable, which is given this activity, the
     * task and the callback.
     */
    public final void runOnWorker(ThrowingRunnable task, ItemCredentialCallback callback) {
        new Thread(new androidx.emoji2.text.PassStepRunnable(this, task, callback, 7), "example-pass-credential").start();
    }

    /**
     * Create requests get a CreateCredentialCancellationException. Every other action, including a
     * missing one, gets a GetCredentialCancellationException.
     */
    public final void sendUserCanceled() {
        String action = getIntent().getStringExtra(PassCredentialService.ACTION_EXTRA);
        if (!"create".equals(action)) {
            finishWithGetError(new GetCredentialCancellationException(null));
            return;
        }
        finishWithCreateError(new CreateCredentialCancellationException(null));
    }

    /**
     * Searches the object's passkeys array linearly and returns the first passkey whose
     * credentialId, re-encoded to canonical base64url, equals watchedCredentialId. The argument
     * must already be canonical to match. Returns null when the array is missing or nothing
     * matches.
     */
    public static JSONObject findPasskey(String watchedCredentialId, JSONObject watchedVault) {
        JSONArray passkeys = watchedVault.optJSONArray("passkeys");
        if (passkeys == null) return null;
        for (int i = 0; i < passkeys.length(); i++) {
            JSONObject passkey = passkeys.optJSONObject(i);
            if (passkey == null) continue;
            String credentialId = passkey.optString("credentialId");
            try {
                // Compare ids in one canonical encoding.
                credentialId = WebAuthn.encodeBase64Url(WebAuthn.decodeBase64Url(credentialId));
            } catch (Exception ignored) {
                // Keep the stored form.
            }
            // Ids that fail to decode are compared in their stored form.
            if (credentialId.equals(watchedCredentialId)) return passkey;
        }
        return null;
    }

    /**
     * The result code is RESULT_OK even for an error, because the failure travels in the exception
     * extra.
     */
    public final void finishWithCreateError(CreateCredentialException exception) {
        Intent data = new Intent();
        data.putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_EXCEPTION",
                new android.credentials.CreateCredentialException(exception.getType(), exception.getMessage()));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public final void finishWithGetError(GetCredentialException exception) {
        Intent data = new Intent();
        data.putExtra("android.service.credentials.extra.GET_CREDENTIAL_EXCEPTION",
                new android.credentials.GetCredentialException(exception.getType(), exception.getMessage()));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * With freshAvailable false, an unlocked vault goes straight to the callback, and any
     * exception from the callback becomes a cancellation. A locked or null vault, or
     * freshAvailable true, leads to UnlockPrompt, with a PendingRequest built from this activity
     * and the callback.
     */
    public final void authenticateAndRun(boolean freshAvailable, ResponseCallback callback) {
        if (!freshAvailable) {
            JSONObject vault = null;
            try {
                vault = LocalVault.loadVault(this);
            } catch (PassLockedException ignored) {
                // Locked: ask for authentication below.
            }
            if (vault != null) {
                try {
                    callback.onResponse(vault);
                } catch (Exception e) {
                    Log.w(PassCredentialService.TAG,
                            "credential request failed: " + e.getClass().getSimpleName());
                    sendUserCanceled();
                }
                return;
            }
        }
        UnlockPrompt.requireAuth(this, null, new PendingRequest(this, callback));
    }
}
