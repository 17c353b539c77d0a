/*
 * Answers Credential Manager's begin phases for this provider. onBeginGetCredentialRequest loads
 * the vault; while the vault is locked it returns one authentication action that opens
 * PassUnlockActivity. Otherwise buildCredentialEntries turns matching passwords and passkeys into
 * entries. Their pending intents open PassCredentialActivity with an action, an item id and, for
 * passkeys, the canonical credential id. onBeginCreateCredentialRequest offers a single entry with
 * the "create" action, and clear requests succeed at once. The extra keys and flags defined here
 * are read back by PassCredentialActivity.
 */
package cloud.ixvoro.mobile.pass;

import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.provider.Action;
import androidx.credentials.provider.AuthenticationAction;
import androidx.credentials.provider.BeginCreateCredentialRequest;
import androidx.credentials.provider.BeginCreateCredentialResponse;
import androidx.credentials.provider.BeginGetCredentialOption;
import androidx.credentials.provider.BeginGetCredentialRequest;
import androidx.credentials.provider.BeginGetCredentialResponse;
import androidx.credentials.provider.BeginGetPasswordOption;
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption;
import androidx.credentials.provider.CallingAppInfo;
import androidx.credentials.provider.CreateEntry;
import androidx.credentials.provider.CredentialEntry;
import androidx.credentials.provider.CredentialProviderService;
import androidx.credentials.provider.PasswordCredentialEntry;
import androidx.credentials.provider.ProviderClearCredentialStateRequest;
import androidx.credentials.provider.PublicKeyCredentialEntry;

import com.ixvoro.pass.R;

import app.auth.LocalVault;
import app.auth.PassLockedException;
import app.auth.WebAuthn;

import app.origin.OriginInfo;

import app.passkey.PasskeyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Credential Manager provider. Builds the picker entries for the passwords and passkeys
 * of the vault; an entry carries only identifiers, and {@link PassCredentialActivity}
 * reads the chosen credential after authentication.
 */
public final class PassCredentialService extends CredentialProviderService {

    /**
     * Shared log tag, also used by PassCredentialActivity.
     */
    static final String TAG = "ExamplePass";
    /**
     * Holds "get-password", "get-passkey" or "create", which selects the branch in
     * PassCredentialActivity.onCreate.
     */
    static final String ACTION_EXTRA = "cloud.ixvoro.pass.action";
    static final String ID_EXTRA = "cloud.ixvoro.pass.item";
    /**
     * Canonical base64url credential id of the chosen passkey.
     */
    static final String CREDENTIAL_EXTRA = "cloud.ixvoro.pass.credential";
    /**
     * FLAG_MUTABLE lets the framework add its request extras, such as the create request, to the
     * launched intent. FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent that
     * has the same request code.
     */
    static final int DEFAULT_FLAGS = android.app.PendingIntent.FLAG_UPDATE_CURRENT
            | android.app.PendingIntent.FLAG_MUTABLE;

    /**
     * Walks the requested options in order. Entries from all options go into one list and share
     * one request-code counter, so every pending intent in a response gets its own code, starting
     * at 100. The actions and authentication lists stay empty here.
     */
    public static BeginGetCredentialResponse buildCredentialEntries(
            ContextWrapper context,
            BeginGetCredentialRequest request,
            JSONObject vault
    ) {
        ArrayList<CredentialEntry> entries = new ArrayList<>();
        ArrayList<AuthenticationAction> authenticationEntries = new ArrayList<>();
        ArrayList<Action> actions = new ArrayList<>();
        CallingAppInfo caller = request.getCallingAppInfo();
        // With no caller info, both package and origin are null, and matchItems receives (null,
        // null).
        String appPackageName = caller == null ? null : caller.getPackageName();
        OriginInfo callerInfo = caller == null
                ? null
                : PasskeyUtils.loadOriginInfo(context, caller, false);
        // Only a privileged caller such as a browser supplies an origin; for any other app,
        // matching falls back to its package name. For example, a privileged browser gives origin
        // set and package null, while an ordinary app gives origin null and its package name.
        String origin = callerInfo != null && callerInfo.privileged ? callerInfo.origin : null;
        int requestSerial = 0;
        for (Object element : (List<?>) request.getBeginGetCredentialOptions()) {
            BeginGetCredentialOption option = (BeginGetCredentialOption) element;
            if (option instanceof BeginGetPasswordOption) {
                BeginGetPasswordOption passwordOption = (BeginGetPasswordOption) option;
                // An empty allowed-user set means no username filter is applied.
                Set<String> username = passwordOption.getAllowedUserIds();
                ArrayList<JSONObject> items =
                        LocalVault.matchItems(origin, origin == null ? appPackageName : null, vault);
                for (JSONObject item : items) {
                    String itemName = item.optString("username");
                    // Items without a password get no password entry.
                    if (item.optString("password").isEmpty()) continue;
                    if (!username.isEmpty() && !username.contains(itemName)) continue;
                    // The entry carries only the item id; the activity reads the
                    // password after authentication.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context,
                            100 + requestSerial++,
                            new Intent(context, PassCredentialActivity.class)
                                    .putExtra(ACTION_EXTRA, "get-password")
                                    .putExtra(ID_EXTRA, item.optString("id")),
                            DEFAULT_FLAGS);
                    Icon icon = Icon.createWithResource(context, R.drawable.ic_password);
                    // The first text is the username, or the item name when the username is empty;
                    // the item name is also passed as the second text.
                    entries.add(new PasswordCredentialEntry(
                            context,
                            itemName.isEmpty() ? item.optString("name") : itemName,
                            pendingIntent,
                            passwordOption,
                            item.optString("name"),
                            null,
                            icon,
                            false,
                            null,
                            false));
                }
            } else if (option instanceof BeginGetPublicKeyCredentialOption) {
                BeginGetPublicKeyCredentialOption publicKeyOption = (BeginGetPublicKeyCredentialOption) option;
                String rpId;
                JSONObject publicKey;
                try {
                    publicKey = new JSONObject(publicKeyOption.getRequestJson());
                    // rpId defaults to the verified origin's host, or to "" when there is none. With
                    // "", only passkeys whose stored rpId is empty or missing match. JSON that does
                    // not parse skips this option only.
                    rpId = publicKey.optString("rpId", origin == null ? "" : callerInfo.host);
                } catch (Exception ignored) {
                    continue;
                }
                // A browser's rpId must be its verified origin's host or a suffix of it.
                if (origin != null && !PasskeyUtils.verifyOrigin(callerInfo, rpId)) continue;
                // Canonical ids from allowCredentials. When the set is empty, every passkey with a
                // matching rpId is offered.
                HashSet<String> allowed = new HashSet<>();
                JSONArray allowedIds = publicKey.optJSONArray("allowCredentials");
                if (allowedIds != null) {
                    for (int i = 0; i < allowedIds.length(); i++) {
                        JSONObject descriptor = allowedIds.optJSONObject(i);
                        if (descriptor != null) {
                            String allowedId = descriptor.optString("id");
                            try {
                                // Compare ids in one canonical encoding.
                                allowedId = WebAuthn.encodeBase64Url(WebAuthn.decodeBase64Url(allowedId));
                            } catch (Exception ignored) {
                                // Keep the requested form.
                            }
                            allowed.add(allowedId);
                        }
                    }
                }
                ArrayList<JSONObject> items = LocalVault.getItems(vault);
                for (JSONObject item : items) {
                    JSONArray passkeys = item.optJSONArray("passkeys");
                    if (passkeys == null) continue;
                    for (int i = 0; i < passkeys.length(); i++) {
                        JSONObject passkey = passkeys.optJSONObject(i);
                        if (passkey == null) continue;
                        // rpIds are compared case-insensitively. A stored passkey with no rpId
                        // reads as "".
                        if (!rpId.equalsIgnoreCase(passkey.optString("rpId"))) continue;
                        String credentialId = passkey.optString("credentialId");
                        try {
                            credentialId = WebAuthn.encodeBase64Url(WebAuthn.decodeBase64Url(credentialId));
                        } catch (Exception ignored) {
                            // Keep the stored form.
                        }
                        // When allowCredentials is given, only passkeys listed in it are offered.
                        if (!allowed.isEmpty() && !allowed.contains(credentialId)) continue;
                        // The entry carries only identifiers; the activity reads the
                        // passkey after authentication.
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                context,
                                100 + requestSerial++,
                                new Intent(context, PassCredentialActivity.class)
                                        .putExtra(ACTION_EXTRA, "get-passkey")
                                        .putExtra(ID_EXTRA, item.optString("id"))
                                        .putExtra(CREDENTIAL_EXTRA, credentialId),
                                DEFAULT_FLAGS);
                        // Falls back from the passkey's userName to the item username, then to the
                        // item name if the result is empty. For example, a passkey with no
                        // userName in an item whose username is "" shows the item name.
                        String userName = passkey.optString("userName", item.optString("username"));
                        if (userName.isEmpty()) {
                            userName = item.optString("name");
                        }
                        Icon icon = Icon.createWithResource(context, R.drawable.ic_passkey);
                        entries.add(new PublicKeyCredentialEntry(
                                context,
                                userName,
                                pendingIntent,
                                publicKeyOption,
                                passkey.optString("userDisplayName", item.optString("name")),
                                null,
                                icon,
                                false,
                                false));
                    }
                }
            }
        }
        // An empty entry list is still a valid answer, for example when nothing matched the
        // caller.
        return new BeginGetCredentialResponse(
                CollectionsKt.toList(entries),
                CollectionsKt.toList(actions),
                CollectionsKt.toList(authenticationEntries),
                null);
    }

    /**
     * Answers with the entries of the vault, or, while the vault is locked, with one authentication
     * action: PassUnlockActivity ("credentials" mode) asks for the unlock and returns the entries.
     */
    @Override
    public void onBeginGetCredentialRequest(BeginGetCredentialRequest request, CancellationSignal cancellationSignal,
            OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException> callback) {
        JSONObject vault;
        try {
            vault = LocalVault.loadVault(this);
        } catch (PassLockedException e) {
            // Request code 1 is kept apart from the create entry's code 2 and from the 100-based
            // entry codes.
            PendingIntent unlock = PendingIntent.getActivity(this, 1,
                    new Intent(this, PassUnlockActivity.class).putExtra("cloud.ixvoro.pass.mode", "credentials"),
                    DEFAULT_FLAGS);
            // The response has no credential entries, only the unlock action, which takes the
            // place of the entries until the vault is opened.
            callback.onResult(new BeginGetCredentialResponse(Collections.emptyList(), Collections.emptyList(),
                    Collections.singletonList(new AuthenticationAction(getString(R.string.pass_unlock_title), unlock)), null));
            return;
        }
        callback.onResult(buildCredentialEntries(this, request, vault));
    }

    /** Offers one entry that saves the password or makes the passkey in PassCredentialActivity. */
    @Override
    public void onBeginCreateCredentialRequest(BeginCreateCredentialRequest request,
            CancellationSignal cancellationSignal,
            OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException> callback) {
        // A fixed request code is used, and the activity rebuilds the actual request from the
        // framework extra.
        PendingIntent create = PendingIntent.getActivity(this, 2,
                new Intent(this, PassCredentialActivity.class).putExtra(ACTION_EXTRA, "create"), DEFAULT_FLAGS);
        callback.onResult(new BeginCreateCredentialResponse(
                Collections.singletonList(new CreateEntry.Builder(getString(R.string.app_name), create).build()), null));
    }

    /** The provider keeps no sign-in state of its own, so there is nothing to clear. */
    @Override
    public void onClearCredentialStateRequest(ProviderClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, OutcomeReceiver<Void, ClearCredentialException> callback) {
        // Completes the clear request with no result value.
        callback.onResult(null);
    }

}
