/*
 * Thin static wrappers over Typeface.CustomFallbackBuilder, FontFamily.Builder and RoleManager
 * calls, each forwarding its arguments unchanged. preloadTypefaces and preloadRoles have empty
 * bodies. SmsMmsProvider.isDefaultSmsApp calls isSmsRoleHeld only after checking for Android Q and
 * that the SMS role is available.
 */
package app.sms;

import android.app.role.RoleManager;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;

public abstract class TypefaceRoleCompat {
    public static void preloadTypefaces() {
    }

    public static Typeface.CustomFallbackBuilder createCustomFallbackBuilder(FontFamily family) {
        return new Typeface.CustomFallbackBuilder(family);
    }

    public static void addCustomFallback(Typeface.CustomFallbackBuilder builder, FontFamily style) {
        builder.addCustomFallback(style);
    }

    public static FontFamily.Builder createFontFamilyBuilder(Font font) {
        return new FontFamily.Builder(font);
    }

    public static void setSystemFallbackName(Typeface.CustomFallbackBuilder builder, String name) {
        builder.setSystemFallback(name);
    }

    public static void preloadRoles() {
    }

    /**
     * The caller must pass a non-null RoleManager; this call just asks whether the app holds the
     * SMS role.
     */
    public static boolean isSmsRoleHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_SMS);
    }
}
