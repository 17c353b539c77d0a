/*
 * Shows a BiometricPrompt that allows a biometric or the device credential and forwards the
 * outcome to the listener through AuthCallback. The prompt's callbacks arrive on the main
 * executor.
 */
package security;

import android.app.Activity;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.auth.AuthCallback;
import app.auth.AuthListener;

import com.ixvoro.pass.R;

/**
 * The unlock prompt: a strong biometric or the device's PIN, pattern or password. Passing it opens the vault key for
 * LocalVault.UNLOCK_SECONDS; the listener hears onDismissed on success and onError("cancelled" | "unavailable")
 * otherwise. Runs on the UI thread, over an AppCompat activity.
 */
public final class UnlockPrompt {

    private UnlockPrompt() {}

    public static void requireAuth(Activity activity, String title, AuthListener listener) {
        // Below API 30, BiometricPrompt does not support BIOMETRIC_STRONG combined with
        // DEVICE_CREDENTIAL, so the weak class is used there.
        int authenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL
                | (Build.VERSION.SDK_INT >= 30 ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                        : BiometricManager.Authenticators.BIOMETRIC_WEAK);
        // With DEVICE_CREDENTIAL allowed, no negative button text may be set; a null or empty
        // title falls back to the app's default string.
        BiometricPrompt.PromptInfo prompt = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title != null && !title.isEmpty() ? title : activity.getString(R.string.pass_unlock_title))
                .setAllowedAuthenticators(authenticators)
                .build();
        // The activity must be a FragmentActivity; otherwise the cast throws before anything is
        // shown.
        new BiometricPrompt((FragmentActivity) activity, ContextCompat.getMainExecutor(activity),
                new AuthCallback(0, listener)).authenticate(prompt);
    }
}
