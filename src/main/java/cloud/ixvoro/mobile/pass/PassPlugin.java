/*
 * Plugin methods called from the web app. store checks the vault payload and requires a screen
 * lock, then saves on a background thread through PluginTask. saveChecked writes the vault; on a
 * locked key it either rejects or posts a step to the UI thread, and saveWithPrompt pairs
 * UnlockPrompt with an UnlockCallback that holds the call and vault. status gathers vault,
 * biometric, autofill and passkey-provider state into one object, and openSettings opens the
 * provider or autofill settings. pending and clearPending expose the queued changes, and clear
 * deletes the stored files and both keystore keys.
 */
package cloud.ixvoro.mobile.pass;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.credentials.CredentialManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.autofill.AutofillManager;

import androidx.biometric.BiometricManager;

import app.auth.LocalVault;
import app.auth.PassLockedException;
import app.auth.PluginTask;

import callbacks.UnlockCallback;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import security.UnlockPrompt;

import java.security.KeyStore;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin giving the web app access to the local vault, its pending changes, the
 * device's authentication state and the autofill and passkey provider settings.
 */
@CapacitorPlugin(name = "IxvoroPass")
public class PassPlugin extends Plugin {

    private static final String TAG = "ExamplePass";

    /**
     * The UnlockCallback carries the call and the vault so the save can go on after authentication.
     */
    public void saveWithPrompt(final PluginCall call, final JSONObject vault) {
        UnlockPrompt.requireAuth(getActivity(), null,
                new UnlockCallback(this, call, vault));
    }

    /**
     * Resolves with the item count, so a vault with 3 items gives {items: 3}. promptAfterLock
     * chooses between rejecting a locked write with "locked" and handing the call to the UI
     * thread. Any other failure rejects with "unavailable" and logs only the exception class name,
     * keeping vault content out of the log.
     */
    public void saveChecked(JSONObject vault, PluginCall call, boolean promptAfterLock) {
        try {
            LocalVault.saveVault(getContext(), vault);
            JSObject ok = new JSObject();
            ok.put("items", LocalVault.getItems(vault).size());
            call.resolve(ok);
        } catch (PassLockedException locked) {
            if (!promptAfterLock) {
                call.reject("locked", "cancelled");
                return;
            }
            getActivity().runOnUiThread(
                new androidx.emoji2.text.PassStepRunnable(this, call, vault, 9)
            );
        } catch (Exception error) {
            Log.w(TAG, "vault not stored: " + error.getClass().getSimpleName());
            call.reject("vault not stored", "unavailable");
        }
    }

    // Shows the authentication prompt with the given reason.
    public void unlockWithAuth(String title, final PluginCall call) {
        UnlockPrompt.requireAuth(getActivity(), title, new UnlockCallback(11, call));
    }

    /**
     * Returns false below API 34, where this CredentialManager API is not available. Any exception
     * also counts as disabled.
     */
    private static boolean providerEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 34) return false;
        try {
            CredentialManager credentialManager = context.getSystemService(CredentialManager.class);
            return credentialManager != null &&
                    credentialManager.isEnabledCredentialProviderService(
                            new ComponentName(context, PassCredentialService.class));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each save starts its own thread, keeping file and keystore work off the caller's thread.
     */
    public void save(PluginCall call, JSONObject vault, boolean promptAfterLock) {
        new Thread(new PluginTask(this, vault, call, promptAfterLock), "example-pass-store").start();
    }

    @PluginMethod
    public void store(PluginCall call) {
        JSONObject vault = call.getObject("vault", null);
        // Only version 1 vaults with an items array are accepted. For example, {v:2, items:[]} and
        // {v:1} are rejected before anything is written.
        if (vault == null || vault.optInt("v") != 1 || vault.optJSONArray("items") == null) {
            call.reject("invalid vault", "invalid");
            return;
        }
        // A device without a screen lock is refused before any write.
        if (!LocalVault.isScreenLocked(getContext())) {
            call.reject("no screen lock on this phone", "unavailable");
            return;
        }
        // Passing true means a locked key leads to a prompt rather than a rejection.
        save(call, vault, true);
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        // The reason may be null and is passed to unlockWithAuth as the prompt title.
        final String title = call.getString("reason", null);
        getActivity().runOnUiThread(
            new androidx.emoji2.text.PassStepRunnable(this, title, call, 8)
        );
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context context = getContext();
        JSONObject sync = LocalVault.vaultStatus(context);
        boolean stored = LocalVault.isStored(context);

        JSObject result = new JSObject();
        result.put("platform", "android");
        // 15 = strong biometrics
        int canAuthenticate =
            BiometricManager.from(context).canAuthenticate(15);
        String biometry = "";
        // 0 = authentication available
        if (canAuthenticate == 0) {
            PackageManager packageManager = context.getPackageManager();
            boolean fingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
            boolean face = Build.VERSION.SDK_INT >= 29
                    && packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
            // Fingerprint only gives "fingerprint" and face only gives "face"; when both features
            // or neither are present, the result is "biometrics".
            biometry = fingerprint && !face ? "fingerprint" : face && !fingerprint ? "face" : "biometrics";
        }
        result.put("biometry", biometry);
        result.put("deviceSecure", LocalVault.isScreenLocked(context));
        result.put("stored", stored);
        // syncedAt is JSON null when nothing is stored or the status has no "at" value.
        result.put("syncedAt", stored && sync.has("at") ? sync.optString("at") : JSONObject.NULL);
        result.put("items", stored ? sync.optInt("items") : 0);
        // This count includes every queued entry, even non-object ones, whereas pending() returns
        // only the object entries.
        result.put("pending", LocalVault.loadPending(context).length());
        JSObject autofill = new JSObject();
        boolean autofillSupported = false;
        boolean autofillEnabled = false;
        if (Build.VERSION.SDK_INT >= 26) {
            AutofillManager autofillManager = context.getSystemService(AutofillManager.class);
            autofillSupported = autofillManager != null && autofillManager.isAutofillSupported();
            // hasEnabledAutofillServices reports whether the enabled autofill service belongs to
            // this app, and it is only queried when autofill is supported.
            autofillEnabled = autofillSupported && autofillManager.hasEnabledAutofillServices();
        }
        autofill.put("supported", autofillSupported);
        autofill.put("enabled", autofillEnabled);
        result.put("autofill", autofill);
        JSObject passkeys = new JSObject();
        boolean passkeySupported = Build.VERSION.SDK_INT >= 34;
        passkeys.put("supported", passkeySupported);
        passkeys.put("enabled", passkeySupported && providerEnabled(context));
        result.put("passkeys", passkeys);
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Context context = getContext();
        try {
            // API 34 and up opens the credential provider settings, API 26 to 33 opens the
            // autofill service picker, and older versions are rejected.
            if (Build.VERSION.SDK_INT >= 34) {
                // Credential Manager provider settings.
                try {
                    getActivity().startActivity(new Intent(
                            "android.settings.CREDENTIAL_PROVIDER",
                            Uri.parse("package:" + context.getPackageName())
                    ));
                } catch (Exception directError) {
                    // Fall back to starting the settings through a PendingIntent.
                    Intent providerSettings = new Intent("android.settings.CREDENTIAL_PROVIDER");
                    providerSettings.setData(Uri.parse("package:" + context.getPackageName()));
                    // send() can throw, and the outer catch then rejects the call.
                    PendingIntent.getActivity(
                            context,
                            0,
                            providerSettings,
                            PendingIntent.FLAG_IMMUTABLE
                    ).send();
                }
            } else if (Build.VERSION.SDK_INT >= 26) {
                getActivity().startActivity(new Intent(
                        Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
                        Uri.parse("package:" + context.getPackageName())
                ));
            } else {
                call.reject("autofill needs Android 8", "unavailable");
                return;
            }
            // "opened" only means the settings screen was started, not that the user enabled
            // anything.
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception ignored) {
            call.reject("settings unavailable", "unavailable");
        }
    }

    @PluginMethod
    public void pending(PluginCall call) {
        JSArray clean = new JSArray();
        JSONArray loadPending = LocalVault.loadPending(getContext());
        for (int i = 0; i < loadPending.length(); i++) {
            // Entries that are not JSON objects are dropped from the answer.
            if (loadPending.optJSONObject(i) != null) clean.put(loadPending.optJSONObject(i));
        }
        JSObject result = new JSObject();
        result.put("changes", clean);
        call.resolve(result);
    }

    @PluginMethod
    public void clearPending(PluginCall call) {
        // A missing ids array passes an empty set to removePending. Each id goes through
        // optString, so a numeric id is matched by its string form.
        JSONArray jsonArray = call.getArray("ids", null);
        HashSet<String> set = new HashSet<String>();
        if (jsonArray != null) for (int i = 0; i < jsonArray.length(); i++) set.add(jsonArray.optString(i));
        try {
            LocalVault.removePending(getContext(), set);
            call.resolve();
        } catch (Exception ignored) {
            call.reject("pending changes not cleared", "unavailable");
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        Context context = getContext();
        // Deletion runs under the LocalVault class lock, so it cannot interleave with other
        // code that holds the same lock.
        synchronized (LocalVault.class) {
            LocalVault.deleteVault(context);
            // The queued-changes file is deleted along with the vault.
            LocalVault.dataFile(context, "pass-pending.bin").delete();
            try {
                // Each key is removed in its own try, so a missing first key does not keep the
                // second from being deleted.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry("ixvoro.pass-vault");
            } catch (Exception ignored) {
                // No key to remove.
            }
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry("ixvoro.pass-local");
            } catch (Exception ignored) {
                // No key to remove.
            }
        }
        // The call resolves even when key removal failed.
        call.resolve();
    }
}
