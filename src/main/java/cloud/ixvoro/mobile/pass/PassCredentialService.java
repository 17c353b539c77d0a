package cloud.ixvoro.mobile.pass;

import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Icon;

import com.ixvoro.pass.R;

import app.auth.CredentialParser;
import app.auth.WebAuthn;

import collections.Lists;

import credentials.CallerInfo;
import credentials.ProviderRequest;

import app.passkey.PasskeyUtils;

import provider.CredentialOption;
import provider.PasswordEntry;
import provider.PasswordOption;
import provider.ProviderResponse;
import provider.ProviderService;
import provider.PublicKeyEntry;
import provider.PublicKeyOption;

import trust.OriginInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Credential Manager provider. Builds the picker entries for the passwords and passkeys
 * of the vault; an entry carries only identifiers, and {@link PassCredentialActivity}
 * reads the chosen credential after authentication.
 */
public final class PassCredentialService extends ProviderService {

    static final String TAG = "ExamplePass";
    /**
     * These extra names are read back by PassCredentialActivity and must match on both sides.
     */
    static final String ACTION_EXTRA = "cloud.ixvoro.pass.action";
    static final String ID_EXTRA = "cloud.ixvoro.pass.item";
    static final String CREDENTIAL_EXTRA = "cloud.ixvoro.pass.credential";
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. FLAG_MUTABLE
     * lets the system add the request to the intent when the entry is chosen, where the activity
     * later reads it.
     */
    static final int DEFAULT_FLAGS = android.app.PendingIntent.FLAG_UPDATE_CURRENT
            | android.app.PendingIntent.FLAG_MUTABLE;

    /**
     * Builds one entry per matching password item and one per matching passkey. Authentication
     * entries and actions are always empty.
     */
    public static ProviderResponse buildCredentialEntries(
            ContextWrapper context,
            ProviderRequest request,
            JSONObject vault
    ) {
        ArrayList<Object> entries = new ArrayList<>();
        ArrayList<Object> authenticationEntries = new ArrayList<>();
        ArrayList<Object> actions = new ArrayList<>();
        CallerInfo caller = (CallerInfo) request.caller;
        String appPackageName = caller == null ? null : (String) caller.packageName;
        OriginInfo callerInfo = caller == null
                ? null
                : PasskeyUtils.loadOriginInfo(context, caller, false);
        String origin = callerInfo != null && callerInfo.verified ? (String) callerInfo.origin : null;
        // Gives each PendingIntent its own request code (100, 101, ...). Intents that differ only
        // in extras and share a code would collapse into one PendingIntent, and
        // FLAG_UPDATE_CURRENT would leave every entry holding the last extras.
        int requestSerial = 0;
        for (Object element : (ArrayList<?>) request.options) {
            CredentialOption option = (CredentialOption) element;
            if (option instanceof PasswordOption) {
                PasswordOption passwordOption = (PasswordOption) option;
                // An empty set accepts every username.
                Set<String> username = passwordOption.usernames;
                ArrayList<JSONObject> items =
                        CredentialParser.matchItems(origin, origin == null ? appPackageName : null, vault);
                for (JSONObject item : items) {
                    String itemName = item.optString("username");
                    // Items without a password are not offered.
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
                    String typeLabel = context.getString(R.string.android_credentials_TYPE_PASSWORD_CREDENTIAL);
                    // The title falls back to the item name when the username is empty.
                    entries.add(new PasswordEntry(
                            itemName.isEmpty() ? item.optString("name") : itemName,
                            item.optString("name"),
                            typeLabel,
                            pendingIntent,
                            icon,
                            passwordOption));
                }
            } else if (option instanceof PublicKeyOption) {
                PublicKeyOption publicKeyOption = (PublicKeyOption) option;
                String rpId;
                JSONObject publicKey;
                try {
                    publicKey = new JSONObject(publicKeyOption.requestJson);
                    // rpId defaults to the verified origin, or to "" when there is none. With "",
                    // only passkeys whose stored rpId is empty or missing match. JSON that does
                    // not parse skips this option only.
                    rpId = publicKey.optString("rpId", origin == null ? "" : origin);
                } catch (Exception ignored) {
                    continue;
                }
                // An empty allowCredentials list accepts every passkey for rpId. Otherwise ids are
                // compared in canonical form on both sides.
                HashSet<String> allowed = new HashSet<>();
                JSONArray allowedIds = publicKey.optJSONArray("allowCredentials");
                if (allowedIds != null) {
                    for (int i = 0; i < allowedIds.length(); i++) {
                        JSONObject descriptor = allowedIds.optJSONObject(i);
                        if (descriptor != null) {
                            String allowedId = descriptor.optString("id");
                            try {
                                // Compare ids in one canonical encoding.
                                allowedId = WebAuthn.encode(WebAuthn.decode(allowedId));
                            } catch (Exception ignored) {
                                // Keep the requested form.
                            }
                            allowed.add(allowedId);
                        }
                    }
                }
                ArrayList<JSONObject> items = CredentialParser.getItems(vault);
                for (JSONObject item : items) {
                    JSONArray passkeys = item.optJSONArray("passkeys");
                    if (passkeys == null) continue;
                    for (int i = 0; i < passkeys.length(); i++) {
                        JSONObject passkey = passkeys.optJSONObject(i);
                        if (passkey == null) continue;
                        // rpId is compared without regard to case.
                        if (!rpId.equalsIgnoreCase(passkey.optString("rpId"))) continue;
                        String credentialId = passkey.optString("credentialId");
                        try {
                            // This canonical id is what the activity receives and what findPasskey
                            // compares against.
                            credentialId = WebAuthn.encode(WebAuthn.decode(credentialId));
                        } catch (Exception ignored) {
                            // Keep the stored form.
                        }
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
                        // optString falls back only when the key is missing. A present but empty
                        // userName gives "", which then falls back to the item name.
                        String userName = passkey.optString("userName", item.optString("username"));
                        if (userName.isEmpty()) {
                            userName = item.optString("name");
                        }
                        Icon icon = Icon.createWithResource(context, R.drawable.ic_passkey);
                        String typeLabel = context.getString(R.string.androidx_credentials_TYPE_PUBLIC_KEY_CREDENTIAL);
                        entries.add(new PublicKeyEntry(
                                userName,
                                passkey.optString("userDisplayName", item.optString("name")),
                                typeLabel,
                                pendingIntent,
                                icon,
                                publicKeyOption));
                    }
                }
            }
        }
        return new ProviderResponse(
                Lists.toList(entries),
                Lists.toList(authenticationEntries),
                Lists.toList(actions));
    }

}
