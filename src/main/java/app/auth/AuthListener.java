package app.auth;

/** Receives the outcome of a biometric prompt. */
public interface AuthListener {
    /**
     * In this package the code is only "cancelled" or "unavailable".
     */
    void onError(String code, String message);

    /** The prompt was passed: the vault key is usable for a while. */
    void onDismissed();
}
