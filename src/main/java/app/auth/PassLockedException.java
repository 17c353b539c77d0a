package app.auth;

import java.security.InvalidKeyException;

/** Thrown when the pass is locked: the vault key waits for the device lock, as the key store's own refusal. */
public final class PassLockedException extends InvalidKeyException {
    /**
     * The message is fixed and no cause is attached.
     */
    public PassLockedException() {
        super("Example Vault is locked");
    }
}
