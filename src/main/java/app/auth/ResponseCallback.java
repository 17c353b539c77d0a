package app.auth;

import org.json.JSONObject;

/**
 * Callback invoked with the vault JSON.
 */
public interface ResponseCallback {
    /**
     * Implementations search this JSON for items or passkeys, or use it as the vault.
     */
    void onResponse(JSONObject vaultJson);
}
