/*
 * Connects a web layer to the phone's SMS and MMS store through Capacitor plugin methods. Each
 * method first checks PluginTrust.allows, then either answers at once from stored state or queues
 * the provider work on SmsReceiverBase.executor, and the call is resolved or rejected from that
 * thread. The static foreground, showing and live fields let code with no plugin instance ask
 * whether a conversation is on screen and trigger a coalesced "changed" event through the loaded
 * instance. Launch requests from notification taps or sms/mms intents are held until takeLaunch
 * hands them over once. Link settings live in a private preferences file that also starts and
 * stops SmsLinkService.
 */
package cloud.ixvoro.mobile.sms;

import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import cloud.ixvoro.mobile.phone.ProviderChangeObserver;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.sms.AttachmentException;
import app.sms.SmsReceiverBase;
import app.sms.NotDefaultSmsAppException;
import app.sms.SmsLinkService;
import app.sms.SmsMmsProvider;
import app.sms.SmsOps;

import trust.PluginTrust;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "sms" alias groups the four message permissions, but askPermissions never requests it. Only
 * contacts, phone and notifications are asked for by alias, and SMS access is checked through
 * SmsMmsProvider.hasReadSmsPermission.
 */
@CapacitorPlugin(
    name = "IxvoroSms",
    permissions = {
        @Permission(
            alias = "sms",
            strings = {
                "android.permission.READ_SMS",
                "android.permission.SEND_SMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.RECEIVE_MMS"
            }
        ),
        @Permission(alias = "contacts", strings = { "android.permission.READ_CONTACTS" }),
        @Permission(
            alias = "phone",
            strings = { "android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS" }
        ),
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class SmsPlugin extends Plugin {
    @Override
    public void load() {
        // live is set before observe() so that refreshSoon and the provider observer can reach
        // this instance. The launch request is read from the intent that started the activity.
        live = this;
        observe();
        launch = launchOf(getActivity().getIntent());
    }

    /** App is in front; carries which thread, if any, is the conversation on screen. */
    private static volatile boolean foreground;
    // Stays at -1 until setActive stores a thread id. Pausing does not reset it, so isShowing also
    // depends on foreground.
    private static volatile long showing = -1;

    /** The loaded instance, for static callers; null before load and after destroy. */
    private static volatile SmsPlugin live;

    /** Launch request not yet taken by the web layer. */
    private JSObject launch;
    // Null until registration succeeds. A non-null value makes observe() a no-op, so the observer
    // is registered at most once per instance.
    private ContentObserver observer;

    /** Main-thread handler used to debounce {@code changed} events. */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Sends an empty "changed" event. refreshSoon posts it on main with a delay, so it always runs
    // on the main thread.
    private final Runnable changed = () -> notifyListeners("changed", new JSObject());

    /** The debounce handler and event of a plugin, for its provider observer (ProviderChangeObserver kind 1). */
    public static Handler getMain(SmsPlugin plugin) {
        // Hands the handler to ProviderChangeObserver, which gets this plugin and main in
        // observe().
        return plugin.main;
    }

    public static Runnable getChanged(SmsPlugin plugin) {
        return plugin.changed;
    }

    /** Coalesced {@code changed} event, callable from code that holds no plugin instance. */
    public static void refreshSoon() {
        SmsPlugin plugin = live;
        if (plugin == null) return;
        plugin.main.removeCallbacks(plugin.changed);
        plugin.main.postDelayed(plugin.changed, 400);
    }

    /** Whether the user is looking at this conversation. */
    public static boolean isShowing(long threadId) {
        // foreground is set by handleOnResume and setActive and cleared by handleOnPause and
        // handleOnDestroy. A thread therefore counts as shown only while the app is in front.
        return foreground && showing == threadId;
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        call.resolve(status());
    }

    @PluginMethod
    public void becomeDefault(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // When the app already holds the SMS role, it skips the role prompt and goes straight to
        // the other permissions.
        if (SmsMmsProvider.isDefaultSmsApp(getContext())) {
            askPermissions(call);
            return;
        }
        Intent intent;
        // From Android Q the role is requested through RoleManager. Older versions use the
        // change-default intent that names this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roles = getContext().getSystemService(RoleManager.class);
            if (!roles.isRoleAvailable(RoleManager.ROLE_SMS)) {
                call.reject(
                    "This device has no SMS app role",
                    "UNAVAILABLE"
                );
                return;
            }
            intent = roles.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getContext().getPackageName());
        }
        // The user's answer arrives in roleDone, which receives this same call.
        startActivityForResult(call, intent, "roleDone");
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        if (!SmsMmsProvider.isDefaultSmsApp(getContext())) {
            call.reject("Not the phone's SMS app", "NOT_DEFAULT");
            return;
        }
        askPermissions(call);
    }

    @ActivityCallback
    private void roleDone(PluginCall call, ActivityResult result) {
        // With no saved call there is nobody to answer.
        if (call == null) return;
        // Declining the prompt is not an error worth rejecting; report the real state.
        if (!SmsMmsProvider.isDefaultSmsApp(getContext())) {
            call.resolve(status());
            return;
        }
        askPermissions(call);
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        // Registration can fail with SecurityException before access is granted, so it is tried
        // again here. The call resolves with the current status whether or not the user granted
        // anything.
        observe();
        call.resolve(status());
    }

    @PluginMethod
    public void thread(PluginCall call) {
        if (!PluginTrust.allows(this, call) || !readable(call)) return;
        // Blank and whitespace-only entries are already dropped, so an array of blanks counts as
        // empty.
        List<String> to = strings(call.getArray("to", null));
        if (to.isEmpty()) {
            call.reject("to is required");
            return;
        }
        // getOrCreateThreadId touches the provider, so it runs off the calling thread.
        SmsReceiverBase.executor.execute(() -> runThread(to, call));
    }

    @PluginMethod
    public void send(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        List<String> to = strings(call.getArray("to", null));
        String body = call.getString("body", "");
        List<String> attachments;
        try {
            // Attachments are parsed before the other checks, so a bad attachment is rejected with
            // the parser's own message.
            attachments = SmsOps.parseAttachments(call.getArray("attachments", new JSArray()));
        } catch (AttachmentException e) {
            call.reject(e.getMessage());
            return;
        }
        // A whitespace-only body counts as empty, so the call needs a recipient plus either text
        // or at least one attachment.
        if (to.isEmpty() || (body.trim().isEmpty() && attachments.isEmpty())) {
            call.reject("Nothing to send");
            return;
        }
        if (!SmsMmsProvider.isDefaultSmsApp(getContext())) {
            call.reject("Not the phone's SMS app", "NOT_DEFAULT");
            return;
        }
        // Defaults to -1 when the caller names no subscription.
        int subscription = call.getInt("subscription", -1);
        SmsReceiverBase.executor.execute(() -> {
            try {
                long sent = SmsOps.send(getContext(), to, body, attachments, subscription);
                JSObject result = new JSObject();
                // A negative result from SmsOps.send is reported as a null threadId. Otherwise the
                // id is returned as a string, like every thread id this plugin returns.
                result.put("threadId", sent < 0 ? JSONObject.NULL : String.valueOf(sent));
                call.resolve(result);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Not sent" : e.getMessage(), "SEND");
            }
        });
    }

    @PluginMethod
    public void linkStatus(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        call.resolve(linkStatus());
    }

    @PluginMethod
    public void setLink(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // Turning the link off clears enabled, connected and the error, then stops the service.
        // The stored homeserver, user, token and device id are kept.
        if (!call.getBoolean("enabled", Boolean.FALSE)) {
            Context context = getContext();
            context.getApplicationContext()
                .getSharedPreferences("ixvoro_sms_link", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", false)
                .putBoolean("connected", false)
                .remove("error")
                .apply();
            context.stopService(new Intent(context, SmsLinkService.class));
            call.resolve(linkStatus());
            return;
        }
        String homeserver = call.getString("homeserver", "");
        String user = call.getString("userId", "");
        String token = call.getString("accessToken", "");
        Uri url = Uri.parse(homeserver == null ? "" : homeserver);
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        boolean ours =
            "https".equals(url.getScheme()) && (host.equals("chat.example") || host.endsWith(".chat.example"));
        if (!ours || user.isEmpty() || token.isEmpty()) {
            // Same error for a plain-http homeserver, an unknown one, and an empty session:
            // the token only ever goes to a server we recognise.
            call.reject("Bad session", "BAD_REQUEST");
            return;
        }
        // The read permission is checked only after the session passes, so a bad session is
        // reported first.
        if (!SmsMmsProvider.hasReadSmsPermission(getContext())) {
            call.reject("SMS permission missing", "PERMISSION");
            return;
        }
        Context context = getContext();
        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences("ixvoro_sms_link", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs
            .edit()
            .putBoolean("enabled", true)
            .putString("homeserver", homeserver.replaceAll("/+$", ""))
            .putString("user", user)
            .putString("token", token);
        // A different token clears the last recorded error.
        if (!token.equals(prefs.getString("token", null))) edit.remove("error");
        // The device id is generated once and then kept.
        if (prefs.getString("device", null) == null) {
            // Twelve random bytes become 24 hex digits, for example "android-" followed by 24
            // characters from 0 to 9 and a to f.
            byte[] id = new byte[12];
            new SecureRandom().nextBytes(id);
            StringBuilder hex = new StringBuilder("android-");
            for (byte b : id) hex.append(String.format(Locale.ROOT, "%02x", b));
            edit.putString("device", hex.toString());
        }
        edit.apply();
        SharedPreferences state = context.getApplicationContext()
            .getSharedPreferences("ixvoro_sms_link", Context.MODE_PRIVATE);
        boolean enabled = state.getBoolean("enabled", false);
        state.getBoolean("connected", false);
        state.getString("error", null);
        // The service starts only when the link is enabled and SMS can be read. On Android O and
        // later it must be started as a foreground service. A failed start is logged, and the call
        // still resolves with the stored status.
        if (enabled && SmsMmsProvider.hasReadSmsPermission(context)) {
            try {
                Intent intent = new Intent(context, SmsLinkService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } catch (RuntimeException e) {
                Log.w("ExampleSmsLink", "link service not started: " + e);
            }
        }
        call.resolve(linkStatus());
    }

    @PluginMethod
    public void canBlock(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        SmsReceiverBase.executor.execute(() -> runCanBlock(call));
    }

    // Runs on the executor because SmsOps.canBlock is given the context and may query the system.
    private void runCanBlock(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", SmsOps.canBlock(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void block(PluginCall call) {
        // block and unblock differ only in the flag passed to the shared validation and queueing.
        blocking(call, true);
    }

    @PluginMethod
    public void unblock(PluginCall call) {
        blocking(call, false);
    }

    @PluginMethod
    public void blocked(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // The list is read on the executor, and errors are mapped in runBlocked.
        SmsReceiverBase.executor.execute(() -> runBlocked(call));
    }

    @PluginMethod
    public void setAutoReply(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        try {
            // The whole call payload is handed over as the settings. This runs on the calling
            // thread, and both parse and validation errors become BAD_REQUEST.
            SmsOps.setAutoReply(getContext(), call.getData());
            call.resolve();
        } catch (IllegalArgumentException | JSONException e) {
            call.reject(e.getMessage() == null ? "Bad settings" : e.getMessage(), "BAD_REQUEST");
        }
    }

    @PluginMethod
    public void autoReplies(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // With no "since", the window is the last seven days: 7 × 24 × 60 × 60 × 1000 =
        // 604,800,000 ms before now. A non-numeric "since" reads as 0, which keeps every entry.
        long since = call.getData().has("since")
            ? call.getData().optLong("since")
            : System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
        JSObject result = new JSObject();
        Context context = getContext();
        JSONArray history;
        // The stored history is read while holding the SmsOps class lock. Text that fails to parse
        // is treated as an empty history.
        synchronized (SmsOps.class) {
            try {
                history = new JSONArray(
                    context.getApplicationContext()
                        .getSharedPreferences("ixvoro_auto_reply", Context.MODE_PRIVATE)
                        .getString("history", "[]")
                );
            } catch (JSONException e) {
                history = new JSONArray();
            }
        }
        JSONArray recent = new JSONArray();
        // Only object entries whose "at" is at or after since are kept. An entry without "at"
        // reads as 0, so it is dropped unless since is 0 or less.
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry != null && entry.optLong("at") >= since) recent.put(entry);
        }
        result.put("replies", recent);
        call.resolve(result);
    }

    @PluginMethod
    public void setActive(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // A missing or non-numeric threadId stores -1, which matches no real thread in isShowing.
        showing = number(call.getString("threadId", null));
        foreground = true;
        call.resolve();
    }

    @PluginMethod
    public void takeLaunch(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // The pending launch is handed over once. Later calls get an empty object until another
        // launch intent arrives.
        JSObject result = launch == null ? new JSObject() : launch;
        launch = null;
        call.resolve(result);
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        // Intents that carry no launch request are ignored. Otherwise the request is both stored
        // for takeLaunch and pushed as an "open" event to a web layer that is already running.
        JSObject launched = launchOf(intent);
        if (launched == null) return;
        launch = launched;
        notifyListeners("open", launched);
    }

    /** What the user asked for, translated from a notification tap or an app-as-handler intent. */
    private static JSObject launchOf(Intent intent) {
        if (intent == null) return null;
        String thread = intent.getStringExtra("ixvoro.sms.thread");
        if ("cloud.ixvoro.mobile.sms.OPEN".equals(intent.getAction()) && thread != null) {
            JSObject result = new JSObject();
            result.put("threadId", thread);
            String body = intent.getStringExtra("ixvoro.sms.body");
            if (body != null && !body.trim().isEmpty()) result.put("body", body);
            return result;
        }
        Uri uri = intent.getData();
        String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // The whole scheme must be one of the four names, so any other URI, or none at all, gives
        // null.
        if (!scheme.matches("smsto|sms|mmsto|mms")) return null;
        JSObject result = new JSObject();
        JSONArray to = new JSArray();
        for (String recipient : recipientsOf(uri)) to.put(recipient);
        result.put("to", to);
        String body = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (body == null) body = intent.getStringExtra("sms_body");
        if (body == null) {
            String ssp = uri.getSchemeSpecificPart();
            int at = ssp == null ? -1 : ssp.indexOf("?body=");
            if (at >= 0) body = ssp.substring(at + 6);
        }
        if (body != null) result.put("body", body);
        return result;
    }

    /** Every recipient named in a handoff URI, split on commas and semicolons. */
    public static List<String> recipientsOf(Uri uri) {
        ArrayList<String> recipients = new ArrayList<>();
        String ssp = uri.getSchemeSpecificPart();
        if (ssp == null) return recipients;
        int query = ssp.indexOf('?');
        String path = query < 0 ? ssp : ssp.substring(0, query);
        for (String recipient : path.split("[,;]")) if (!recipient.trim().isEmpty()) {
            recipients.add(recipient.trim());
        }
        return recipients;
    }

    @Override
    public void handleOnResume() {
        foreground = true;
    }

    @Override
    public void handleOnPause() {
        foreground = false;
    }

    @Override
    public void handleOnDestroy() {
        // live is cleared only if it still points at this instance. A pending "changed" event is
        // dropped and the provider observer is unregistered.
        foreground = false;
        if (live == this) live = null;
        main.removeCallbacks(changed);
        if (observer != null) getContext().getContentResolver().unregisterContentObserver(observer);
    }

    @PluginMethod
    public void messages(PluginCall call) {
        if (!PluginTrust.allows(this, call) || !readable(call)) return;
        // A missing "before" reads as 0. limit defaults to 80 and is clamped to 1..500, so 1000
        // becomes 500 and 0 becomes 1.
        long threadId = number(call.getString("threadId", null));
        long before = call.getData().optLong("before");
        int limit = Math.max(1, Math.min(500, call.getInt("limit", 80)));
        if (threadId < 0) {
            call.reject("threadId is required");
            return;
        }
        SmsReceiverBase.executor.execute(() -> {
            try {
                call.resolve(SmsMmsProvider.getThreadMessages(getContext(), threadId, before, limit));
            } catch (Exception e) {
                call.reject(e.getMessage(), "PROVIDER");
            }
        });
    }

    @PluginMethod
    public void attachment(PluginCall call) {
        if (!PluginTrust.allows(this, call) || !readable(call)) return;
        // A missing or non-numeric id becomes -1, which runAttachment rejects as NOT_FOUND.
        long id = number(call.getString("id", null));
        SmsReceiverBase.executor.execute(() -> runAttachment(id, call));
    }

    @PluginMethod
    public void markRead(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        long threadId = number(call.getString("threadId", null));
        // A negative thread id makes runMarkRead resolve without changing anything.
        SmsReceiverBase.executor.execute(() -> runMarkRead(threadId, call));
    }

    @PluginMethod
    public void download(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        String id = call.getString("id", "");
        // MMS ids arrive as "m" followed by the numeric id.
        long mms = id.startsWith("m") ? number(id.substring(1)) : -1;
        SmsReceiverBase.executor.execute(() -> runDownload(mms, call));
    }

    @PluginMethod
    public void threads(PluginCall call) {
        if (!PluginTrust.allows(this, call) || !readable(call)) return;
        SmsReceiverBase.executor.execute(() -> runThreads(call));
    }

    private void observe() {
        if (observer != null) return;
        // The observer gets this plugin and the main handler, from which it reaches the same
        // debounce as refreshSoon.
        observer = new ProviderChangeObserver(this, main, 1);
        try {
            getContext()
                .getContentResolver()
                .registerContentObserver(Uri.parse("content://mms-sms/"), true, observer);
        } catch (SecurityException e) {
            // No SMS access yet; observe() runs again once the user grants it.
            observer = null;
        }
    }

    // Rejects the call itself, so callers only need to return when this gives false.
    private boolean readable(PluginCall call) {
        if (SmsMmsProvider.hasReadSmsPermission(getContext())) return true;
        call.reject("SMS permission missing", "PERMISSION");
        return false;
    }

    // Gives -1 for null or unparsable input. Callers treat any negative value as "no id".
    private static long number(String value) {
        if (value == null) return -1;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Each element is read with optString, trimmed, and kept only if non-empty. A null array gives
    // an empty list.
    private static List<String> strings(JSArray array) {
        ArrayList<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    // Reflects only what is stored. A missing error is sent as JSON null, not omitted.
    private JSObject linkStatus() {
        SharedPreferences prefs = getContext().getApplicationContext()
            .getSharedPreferences("ixvoro_sms_link", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        boolean connected = prefs.getBoolean("connected", false);
        Object error = prefs.getString("error", null);
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        result.put("connected", connected);
        result.put("error", error == null ? JSONObject.NULL : error);
        return result;
    }

    private JSObject status() {
        JSObject result = new JSObject();
        result.put("isDefault", SmsMmsProvider.isDefaultSmsApp(getContext()));
        result.put("canRead", SmsMmsProvider.hasReadSmsPermission(getContext()));
        result.put(
            "contacts",
            getPermissionState("contacts") == com.getcapacitor.PermissionState.GRANTED
        );
        // Below Tiramisu there is no runtime notification permission, so it counts as granted.
        // Likewise, below Q the role check does not apply and roleAvailable is true.
        result.put(
            "notifications",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == com.getcapacitor.PermissionState.GRANTED
        );
        result.put(
            "roleAvailable",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || getContext().getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_SMS)
        );
        return result;
    }

    // Only aliases not yet granted are requested. If none remain, permissionsDone runs directly,
    // so the call resolves the same way either way.
    private void askPermissions(PluginCall call) {
        ArrayList<String> needed = new ArrayList<>();
        if (getPermissionState("contacts") != com.getcapacitor.PermissionState.GRANTED) {
            needed.add("contacts");
        }
        if (getPermissionState("phone") != com.getcapacitor.PermissionState.GRANTED) {
            needed.add("phone");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != com.getcapacitor.PermissionState.GRANTED) {
            needed.add("notifications");
        }
        if (needed.isEmpty()) {
            permissionsDone(call);
            return;
        }
        requestPermissionForAliases(needed.toArray(new String[0]), call, "permissionsDone");
    }

    /** Shared by block and unblock: validates the number, then queues the change. */
    private void blocking(PluginCall call, boolean block) {
        if (!PluginTrust.allows(this, call)) return;
        String raw = call.getString("number", null);
        String number = null;
        if (raw != null) {
            String candidate = raw.trim();
            if (!candidate.isEmpty() && candidate.length() <= 64) {
                // Rejects control characters and requires at least one letter or digit.
                boolean control = false;
                boolean alphanumeric = false;
                for (int i = 0; i < candidate.length(); i++) {
                    char c = candidate.charAt(i);
                    if (Character.isISOControl(c)) {
                        control = true;
                        break;
                    }
                    if (Character.isLetterOrDigit(c)) alphanumeric = true;
                }
                if (!control && alphanumeric) number = candidate;
            }
        }
        if (number == null) {
            call.reject("number is required", "BAD_REQUEST");
            return;
        }
        // A final copy of the number so the lambda can capture it.
        String checked = number;
        SmsReceiverBase.executor.execute(() -> runBlocking(block, checked, call));
    }

    /** Loads an MMS part as a data URL; still images are downsampled and re-encoded as JPEG. */
    private void runAttachment(long partId, PluginCall call) {
        String dataUrl = null;
        if (partId >= 0) {
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            String type = null;
            try (
                Cursor cursor = resolver.query(
                    SmsMmsProvider.mmsPartUri,
                    new String[] { "ct" },
                    "_id=?",
                    new String[] { String.valueOf(partId) },
                    null
                )
            ) {
                if (cursor != null && cursor.moveToFirst()) type = cursor.getString(0);
            }
            byte[] bytes = type == null
                ? null
                : SmsMmsProvider.readMmsPartBytes(resolver, partId, 8 * 1024 * 1024);
            if (bytes != null) {
                String mime = type.toLowerCase(Locale.ROOT);
                boolean animated = mime.equals("image/gif");
                // GIFs are passed through unchanged so their animation survives.
                if (mime.startsWith("image/") && !animated) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    int sample = 1;
                    // The sample doubles while halving again would still leave the longer side at
                    // least 1600. For 4000×3000: 4000/2 = 2000 ≥ 1600 gives 2, then 4000/4 = 1000
                    // stops, so it decodes at 2000×1500. 3199 stays at sample 1.
                    while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= 1600) {
                        sample *= 2;
                    }
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    if (bitmap != null) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Re-encoded as JPEG at quality 85 whatever the source format. The bitmap
                        // is recycled once its bytes are written.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                        bitmap.recycle();
                        dataUrl =
                            "data:image/jpeg;base64," +
                            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                    }
                }
                // Non-images, GIFs and images that fail to decode are sent raw under their stored,
                // lowercased type.
                if (dataUrl == null) {
                    dataUrl =
                        "data:" + mime + ";base64,"
                            + Base64.encodeToString(bytes, Base64.NO_WRAP);
                }
            }
        }
        if (dataUrl == null) {
            call.reject("Attachment not found", "NOT_FOUND");
            return;
        }
        JSObject result = new JSObject();
        result.put("dataUrl", dataUrl);
        call.resolve(result);
    }

    // Not holding the SMS role is reported as UNAVAILABLE, and any other failure as PROVIDER.
    private void runBlocked(PluginCall call) {
        try {
            JSONArray numbers = new JSArray();
            for (String number : SmsOps.blockedNumbers(getContext())) numbers.put(number);
            JSObject result = new JSObject();
            result.put("numbers", numbers);
            call.resolve(result);
        } catch (NotDefaultSmsAppException e) {
            call.reject(e.getMessage(), "UNAVAILABLE");
        } catch (Exception e) {
            call.reject(e.getMessage(), "PROVIDER");
        }
    }

    /** The body of a queued {@link #blocking} call; every caller has checked the number. */
    private void runBlocking(boolean block, String number, PluginCall call) {
        try {
            if (block) {
                SmsOps.block(getContext(), number);
            } else {
                SmsOps.unblock(getContext(), number);
            }
            call.resolve();
        } catch (NotDefaultSmsAppException e) {
            call.reject(e.getMessage(), "UNAVAILABLE");
        } catch (Exception e) {
            call.reject(e.getMessage(), "PROVIDER");
        }
    }

    private void runDownload(long mmsId, PluginCall call) {
        try {
            // Only an MMS whose notification info has a location can be fetched. Other ids, and
            // missing info, end in NOT_FOUND.
            JSObject info = mmsId < 0 ? null : SmsMmsProvider.getMmsNotificationInfo(getContext(), mmsId);
            if (info != null && info.getString("location") != null) {
                Context context = getContext();
                String location = info.getString("location");
                String transaction = info.getString("transaction");
                String from = info.getString("from");
                Integer subscription = -1;
                try {
                    // getInt throws when "sub" is absent, which leaves the -1 default.
                    subscription = info.getInt("sub");
                } catch (JSONException e) {
                    // No subscription recorded; keep -1.
                }
                SmsOps.downloadMms(context, location, transaction, from, subscription, mmsId);
                call.resolve();
                return;
            }
            call.reject("Nothing to download", "NOT_FOUND");
        } catch (Exception e) {
            call.reject(e.getMessage(), "DOWNLOAD");
        }
    }

    // Both the SMS and the MMS tables are updated, touching only rows still unread or unseen. The
    // thread's notification under tag "sms" is then cancelled even if an update threw.
    private void runMarkRead(long threadId, PluginCall call) {
        if (threadId >= 0) {
            Context context = getContext();
            ContentValues values = new ContentValues();
            values.put("read", 1);
            values.put("seen", 1);
            String[] args = { String.valueOf(threadId) };
            try {
                context.getContentResolver()
                    .update(Telephony.Sms.CONTENT_URI, values, "thread_id=? AND (read=0 OR seen=0)", args);
                context.getContentResolver()
                    .update(Telephony.Mms.CONTENT_URI, values, "thread_id=? AND (read=0 OR seen=0)", args);
            } catch (Exception e) {
                // Best effort; the notification is cleared either way.
            }
            NotificationManagerCompat.from(getContext()).cancel("sms", (int) threadId);
        }
        call.resolve();
    }

    private void runThread(List<String> recipients, PluginCall call) {
        Context context = getContext();
        Long threadId = null;
        try {
            // A set removes duplicate recipients before the thread lookup. A failure is resolved
            // as a null threadId, not rejected.
            threadId = Telephony.Threads.getOrCreateThreadId(context, new HashSet<>(recipients));
        } catch (Exception e) {
            // Reported as a null thread id.
        }
        JSObject result = new JSObject();
        result.put("threadId", threadId == null ? JSONObject.NULL : String.valueOf(threadId));
        call.resolve(result);
    }

    private void runThreads(PluginCall call) {
        try {
            JSObject result = new JSObject();
            // Any provider failure becomes a PROVIDER rejection carrying the exception's message.
            result.put("threads", SmsMmsProvider.getConversations(getContext()));
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage(), "PROVIDER");
        }
    }
}
