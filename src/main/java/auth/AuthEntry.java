/*
 * Immutable pair built by CodeFetchTask for each backend result whose code is not empty.
 */
package auth;

/** A one-time code found in a recent mail: the code and the mail's subject. */
public final class AuthEntry {
    public final String value;
    public final String label;

    public AuthEntry(String value, String label) {
        this.value = value;
        this.label = label;
    }
}
