package app.auth;

/** Thrown when the pass is locked. */
public final class PassLockedException extends Exception {
    /**
     * The message is fixed and no cause is attached.
     */
    public PassLockedException() {
        super("Example Vault is locked");
    }
}
