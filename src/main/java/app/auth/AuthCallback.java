/*
 * Relays BiometricPrompt outcomes by kind. For kind 0, both handlers cast owner to AuthListener,
 * so the owner must implement it. Any other kind ignores both events.
 */
package app.auth;

import androidx.biometric.BiometricPrompt;

// kind 0 forwards the prompt's outcome to an AuthListener.
public final class AuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final int kind;
    public final Object owner;

    public AuthCallback(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
        switch (this.kind) {
            case 0:
                ((AuthListener) owner).onDismissed();
                break;
        }
    }

    @Override
    public void onAuthenticationError(final int code, final CharSequence errString) {
        switch (this.kind) {
            case 0: {
                // Codes 10, 13 and 5 are reported as "cancelled" and any other code as
                // "unavailable", with the prompt's message text passed along.
                final boolean cancelled = code == 10 || code == 13 || code == 5;
                (((AuthListener) owner))
                    .onError(cancelled ? "cancelled" : "unavailable", String.valueOf(errString));
                break;
            }
        }
    }
}
