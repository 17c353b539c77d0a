package app.auth;

import org.json.JSONObject;

/** A list row; a null payload shows the row disabled. */
public final class CredentialEntry {
    /**
     * A null payload means the row can't be picked.
     */
    public final JSONObject payload;
    public final String title;
    public final String subtitle;

    public CredentialEntry(final String title, final String subtitle, final JSONObject payload) {
        this.payload = payload;
        this.title = title;
        this.subtitle = subtitle;
    }
}
