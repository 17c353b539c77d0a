/*
 * Exposes a Capacitor plugin named IxvoroRing that lets the page read and change a ring
 * registration kept in the SharedPreferences from PasskeyUtils.getPrefs. register checks and
 * writes the homeserver, key and user, forget removes them, and setEnabled flips the enabled flag.
 * Each then either calls PasskeyUtils.startRingService or stops RingService and clears
 * RingSession. Every public method first asks PluginTrust.allows and returns at once when refused.
 * Every successful path answers with the same status snapshot, built from those preferences plus
 * the notification and full-screen permission state.
 */
package cloud.ixvoro.mobile.ring;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

import org.json.JSONObject;

import app.passkey.PasskeyUtils;
import ring.RingService;
import ring.RingSession;
import trust.PluginTrust;

/**
 * The notifications alias stands for POST_NOTIFICATIONS; status and setEnabled query and request
 * the permission through this alias.
 */
@CapacitorPlugin(
    name = "IxvoroRing",
    permissions = @Permission(
        alias = "notifications",
        strings = {Manifest.permission.POST_NOTIFICATIONS})
)
public class RingPlugin extends Plugin {

    @Override
    public void load() {
        // load reads no preferences before calling startRingService, so the call is made on every
        // plugin load.
        PasskeyUtils.startRingService(getContext());
    }

    /** current registration and service state */
    @PluginMethod
    public void status(PluginCall call) {
        // When PluginTrust.allows refuses, this method neither resolves nor rejects the call.
        if (!PluginTrust.allows(this, call)) return;
        call.resolve(status());
    }

    private JSObject status() {
        SharedPreferences p = PasskeyUtils.getPrefs(getContext());
        // enabled defaults to true until setEnabled stores false; registered only means a key
        // string is stored; registeredAt is 0 when nothing was ever registered.
        boolean enabled = p.getBoolean("enabled", true);
        boolean registered = p.getString("key", null) != null;
        boolean connected = p.getBoolean("connected", false);
        String error = p.getString("error", null);
        String userId = p.getString("user", null);
        long registeredAt = p.getLong("registeredAt", 0);

        JSObject out = new JSObject();
        out.put("enabled", enabled);
        out.put("registered", registered);
        out.put("connected", connected);
        // A missing error or userId is sent as JSON null rather than left out of the object.
        out.put("error", error != null ? error : JSONObject.NULL);
        out.put("device", PasskeyUtils.getDeviceId(getContext()));
        out.put("userId", userId != null ? userId : JSONObject.NULL);
        out.put("registeredAt", registeredAt);
        // Below API 33 posting notifications needs no runtime grant, so true is reported there.
        out.put("notifications", Build.VERSION.SDK_INT < 33
            || getPermissionState("notifications") == PermissionState.GRANTED);
        boolean fullScreen = true;
        // canUseFullScreenIntent exists only from API 34, so older versions report true; from 34
        // on, a missing NotificationManager counts as false.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager manager = getContext().getSystemService(NotificationManager.class);
            fullScreen = manager != null && manager.canUseFullScreenIntent();
        }
        out.put("fullScreen", fullScreen);
        return out;
    }

    /** stores the registration and (re)starts the service */
    @PluginMethod
    public void register(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        String homeserver = call.getString("homeserver", "");
        String userId = call.getString("userId", "");
        String key = call.getString("key", "");

        // only https homeserver hosts are accepted
        Uri uri = Uri.parse(homeserver == null ? "" : homeserver);
        String host = uri.getHost();
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        boolean ok = "https".equals(uri.getScheme())
            && (host.equals("homeserver.example") || host.endsWith(".homeserver.example"))
            && userId.startsWith("@") && key.startsWith("ring1.")
            && key.length() <= 512;
        if (!ok) {
            call.reject("Bad registration", "BAD_REQUEST");
            return;
        }

        Context c = getContext();
        SharedPreferences p = PasskeyUtils.getPrefs(c);
        SharedPreferences.Editor edit = p.edit()
            .putString("homeserver", homeserver.replaceAll("/+$", ""))
            .putString("key", key)
            .putLong("registeredAt", System.currentTimeMillis())
            .remove("error");
        // The stored user is replaced and RingSession cleared only when the user changes;
        // registering the same user again keeps the session.
        if (!userId.equals(p.getString("user", null))) {
            edit.putString("user", userId);
            RingSession.clear(c);
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // startRingService and status() below already see the new values.
        edit.apply();
        PasskeyUtils.startRingService(c);
        call.resolve(status());
    }

    /** clears the registration and stops the service */
    @PluginMethod
    public void forget(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        Context c = getContext();
        // connected is set to false rather than removed, and enabled is left untouched.
        SharedPreferences.Editor edit = PasskeyUtils.getPrefs(c).edit()
            .remove("key").remove("user").remove("homeserver")
            .remove("registeredAt").putBoolean("connected", false)
            .remove("error");
        edit.apply();
        c.stopService(new Intent(c, RingService.class));
        RingSession.clear(c);
        call.resolve(status());
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // A missing enabled value counts as true.
        boolean enabled = call.getBoolean("enabled", true);
        Context c = getContext();
        PasskeyUtils.getPrefs(c).edit().putBoolean("enabled", enabled).apply();
        if (enabled) {
            PasskeyUtils.startRingService(c);
        } else {
            c.stopService(new Intent(c, RingService.class));
            // Disabling stops the service and clears RingSession but keeps the registration,
            // unlike forget.
            RingSession.clear(c);
        }

        // Preferences and the service are already changed by this point. When enabling on API 33+
        // without the grant, the reply waits for the permission prompt, and permissionDone then
        // resolves with status whatever the user chose.
        if (enabled && Build.VERSION.SDK_INT >= 33
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionDone");
            return;
        }
        call.resolve(status());
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) {
        // The notifications field of status shows the prompt's outcome; the call is resolved
        // either way.
        call.resolve(status());
    }

    /** the full-screen intent (incoming-call screen over the lock screen) is
        granted in a system settings screen, not a runtime prompt */
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        Intent intent;
        // From API 34 the dedicated full-screen intent page opens, from API 26 the app's
        // notification settings, and otherwise the app details page.
        if (Build.VERSION.SDK_INT >= 34) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getContext().getPackageName()));
        } else if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        }
        // If no activity handles the intent, startActivity throws and the call is rejected.
        // Otherwise the call resolves at once with the current status, before the user comes back
        // from settings.
        try {
            getActivity().startActivity(intent);
        } catch (RuntimeException err) {
            call.reject("No settings screen", "UNAVAILABLE");
            return;
        }
        call.resolve(status());
    }
}
