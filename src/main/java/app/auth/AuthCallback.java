package app.auth;

import com.aparajita.capacitor.biometricauth.AuthActivity;

import app.support.NotificationUtils;

// kind 0 forwards to an AuthListener, any other kind to the biometric AuthActivity.
public final class AuthCallback extends NotificationUtils {
    public final int kind;
    public final Object owner;

    public AuthCallback(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClear() {
        switch (this.kind) {
            case 0:
                ((AuthListener) owner).onDismissed();
                break;
            default:
                ((AuthActivity) owner).t(1, "", 0);
                break;
        }
    }

    @Override
    public void onHint(final int code, final CharSequence str) {
        switch (this.kind) {
            case 0: {
                // BiometricPrompt errors 5 (canceled), 10 (user canceled) and 13 (negative button)
                // count as cancelled. Every other code counts as unavailable.
                final boolean cancelled = code == 10 || code == 13 || code == 5;
                (((AuthListener) owner))
                    .onError(cancelled ? "cancelled" : "unavailable", String.valueOf(str));
                break;
            }
            default:
                ((AuthActivity) owner).t(3, (String) str, code);
                break;
        }
    }
}
