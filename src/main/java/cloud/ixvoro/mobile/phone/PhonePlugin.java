/*
 * Bridges a Capacitor web layer to Android telephony: it checks and requests the default-dialer
 * role and runtime permissions, reads the call log, contacts and SIM list, places calls, marks
 * missed calls seen and deletes call-log rows. Methods that touch content providers hand their
 * PluginCall to the single-thread WORK executor, so those queries run one at a time off the UI
 * thread and resolve the call from there. A call-log ContentObserver and a SIM subscription
 * listener, each registered by observe() only once its permission is held, push "changed" and SIM
 * events to JavaScript. Launch intents become a small event object kept in launch until takeLaunch
 * consumes it. becomeDefault and requestAccess both end in askPermissions, whose callback re-runs
 * observe() before handing the call to the worker.
 */
package cloud.ixvoro.mobile.phone;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.SharedHolder;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import trust.PluginTrust;

// Native phone-app bridge: default-dialer role, call log, contacts, SIMs, place call,
// and an incoming event for "open the call list / dial this number" launches.
@CapacitorPlugin(
    name = "IxvoroPhone",
    permissions = {
        @Permission(alias = "calls", strings = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}),
        @Permission(alias = "contacts", strings = Manifest.permission.READ_CONTACTS),
        @Permission(alias = "phone", strings = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS}),
        @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
    }
)
public class PhonePlugin extends Plugin {

    // MIME type that an ACTION_VIEW intent must carry for launchOf to read it as a request to show
    // the call list.
    static final String MIME_CALLS = "vnd.android.cursor.dir/calls";
    // Static, so every plugin instance in the process shares one thread; call-log, contacts and
    // SIM work therefore runs strictly in submission order.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    // Observer callbacks and the debounced "changed" event both run on the main looper through
    // this handler.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Stays null until registration succeeds; null is also what lets a later observe() try again.
    private ContentObserver observer;
    // Pending launch event: set by load and handleOnNewIntent, cleared by takeLaunch; null means
    // nothing pending.
    private JSObject launch;
    // Null until registration succeeds, so observe() can retry after the phone-state permission is
    // granted.
    private SubscriptionManager.OnSubscriptionsChangedListener simsListener;

    // Kept as one instance so removeCallbacks can cancel an already-posted copy, which is what
    // makes the debounce work.
    private final Runnable changed = () -> notifyListeners("changed", new JSObject());

    @Override
    public void load() {
        // observe registers only what current permissions allow; the starting intent gives a
        // launch event, or null when it is not a recognised launch.
        observe();
        launch = launchOf(getActivity().getIntent());
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        // Only recognised intents replace launch and fire "open"; other intents leave an earlier
        // pending launch untouched. launch stays set after the event, so takeLaunch still returns
        // it once.
        JSObject e = launchOf(intent);
        if (e != null) {
            launch = e;
            notifyListeners("open", e);
        }
    }

    @Override
    public void handleOnDestroy() {
        // Unregisters only what observe actually registered; both fields are null when
        // registration was skipped or failed.
        if (observer != null) getContext().getContentResolver().unregisterContentObserver(observer);
        SubscriptionManager sm = getContext().getSystemService(SubscriptionManager.class);
        if (simsListener != null && sm != null) sm.removeOnSubscriptionsChangedListener(simsListener);
    }

    private void observe() {
        // The null check means repeated calls from load and permissionsDone register at most one
        // observer.
        if (observer == null && PhoneHelper.hasCallLogPermission(getContext())) {
            observer = new ContentObserver(main) {
                @Override
                public void onChange(boolean selfChange) {
                    // Debounce: each change cancels the pending event and reposts it, so changes
                    // at 0, 50 and 100 ms yield one "changed" event at about 220 ms.
                    main.removeCallbacks(changed);
                    main.postDelayed(changed, 120);
                }
            };
            // Registration with notifyForDescendants true also reports changes on individual call
            // rows; a SecurityException resets observer to null so a later observe() retries.
            try { getContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer); }
            catch (SecurityException e) { observer = null; }
        }
        // SIM roster changes.
        if (simsListener == null && PhoneHelper.hasPhoneStatePermission(getContext())) {
            SubscriptionManager sm = getContext().getSystemService(SubscriptionManager.class);
            if (sm != null) {
                simsListener = new SimsChangedListener(this);
                // Any failure leaves simsListener null, so the next observe() call tries again.
                try { sm.addOnSubscriptionsChangedListener(simsListener); }
                catch (Exception e) { simsListener = null; }
            }
        }
    }

    // Maps an intent to a launch event or null. Examples: SHOW_CALLS or VIEW with the calls MIME
    // gives {"calls":true}; VIEW with tel:+15550100 gives {"dial":"+15550100"}; ACTION_DIAL
    // without data gives {"dial":""}; anything else gives null.
    public static JSObject launchOf(Intent intent) {
        if (intent == null || intent.getAction() == null) return null;
        String action = intent.getAction();
        Uri data = intent.getData();
        JSObject e = new JSObject();
        // The call-list check runs first, so a VIEW intent with the calls MIME is never treated as
        // a dial request.
        if ("cloud.ixvoro.mobile.phone.SHOW_CALLS".equals(action)
                || (Intent.ACTION_VIEW.equals(action) && MIME_CALLS.equals(intent.getType()))) {
            e.put("calls", true);
            return e;
        }
        // The scheme is lowercased so "TEL:" also matches; it is "" when there is no data, so data
        // is only dereferenced below when the scheme is tel, which implies data is non-null.
        String scheme = data != null && data.getScheme() != null ? data.getScheme().toLowerCase(Locale.ROOT) : "";
        if (Intent.ACTION_DIAL.equals(action) || (Intent.ACTION_VIEW.equals(action) && scheme.equals("tel"))) {
            e.put("dial", scheme.equals("tel") && data.getSchemeSpecificPart() != null ? data.getSchemeSpecificPart() : "");
            return e;
        }
        return null;
    }

    private boolean isDefault() { return PhoneHelper.isDefaultDialer(getContext()); }

    // The worker bodies PluginActionRunnable and PluginRunnable run.
    static void runStatus(PhonePlugin plugin, PluginCall call) { call.resolve(plugin.status()); }
    static void runSims(PhonePlugin plugin, PluginCall call) { plugin.querySims(call); }
    static void runPermissionsDone(PhonePlugin plugin, PluginCall call) { plugin.donePermissions(call); }
    static void runRoleDone(PhonePlugin plugin, PluginCall call) { call.resolve(plugin.status()); }
    static void runMarkCallsSeen(PhonePlugin plugin, PluginCall call) { plugin.markSeen(call); }
    // Receives query and limit already clamped by contacts(), so queryContacts does no range
    // checks of its own.
    static void runContacts(PhonePlugin plugin, String query, int limit, PluginCall call) { plugin.queryContacts(query, limit, call); }

    // Opens the event to this package: SimsChangedListener fires "sims" through the plugin.
    @Override
    protected void notifyListeners(String eventName, JSObject data) { super.notifyListeners(eventName, data); }

    @PluginMethod
    public void status(PluginCall call) {
        // Returns early when PluginTrust.allows refuses the call; the check runs on the calling
        // thread before any work is queued, as in every plugin method here.
        if (!PluginTrust.allows(this, call)) return;
        // Выполняется вне главного потока.
        WORK.execute(new PluginActionRunnable(0, this, call));
    }

    // Builds the state snapshot the UI uses to decide which setup steps remain; it runs a call-log
    // query, so it is only called from worker bodies.
    private JSObject status() {
        JSObject r = new JSObject();
        r.put("isDefault", isDefault());
        // Below API 29 only the telephony feature counts; from 29 the dialer role must also be
        // available.
        r.put("roleAvailable", (Build.VERSION.SDK_INT < 29
            || getContext().getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_DIALER)) && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        r.put("canCall", ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
        r.put("callLog", PhoneHelper.hasCallLogPermission(getContext()));
        r.put("contacts", getPermissionState("contacts") == PermissionState.GRANTED);
        r.put("simAccess", PhoneHelper.hasPhoneStatePermission(getContext()));
        // Before API 33 notifications need no runtime permission, so they are reported as granted.
        r.put("notifications", Build.VERSION.SDK_INT < 33 || getPermissionState("notifications") == PermissionState.GRANTED);
        int missed = 0;
        Context ctx = getContext();
        // Counts rows that are both new and missed; a missing permission, null cursor or query
        // failure leaves missed at 0.
        if (PhoneHelper.hasCallLogPermission(ctx)) {
            try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls._ID},
                CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE, null, null)
            ) {
                missed = c == null ? 0 : c.getCount();
            } catch (Exception ignored) {}
        }
        r.put("missed", missed);
        return r;
    }

    @PluginMethod
    public void takeLaunch(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // Consume-once: a second takeLaunch without a new launch resolves an empty object.
        JSObject e = launch != null ? launch : new JSObject();
        launch = null;
        call.resolve(e);
    }

    @PluginMethod
    public void becomeDefault(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // Already the default dialer: the role prompt is skipped and the flow goes straight to
        // permissions.
        if (isDefault()) {
            askPermissions(call);
            return;
        }
        Intent intent;
        // API 29 and later ask through RoleManager; older versions use the TelecomManager
        // change-default intent naming this package.
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager rm = getContext().getSystemService(RoleManager.class);
            if (!rm.isRoleAvailable(RoleManager.ROLE_DIALER)) {
                call.reject("This device has no phone app role", "UNAVAILABLE");
                return;
            }
            intent = rm.createRequestRoleIntent(RoleManager.ROLE_DIALER);
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getContext().getPackageName());
        }
        // The result is routed to the callback by the name "roleDone", which must match the method
        // below.
        startActivityForResult(call, intent, "roleDone");
    }

    @ActivityCallback
    private void roleDone(PluginCall call, ActivityResult result) {
        // The saved call can be null when it was lost while the system dialog was shown; there is
        // then nothing to resolve.
        if (call == null) return;
        // Role declined: permissions are not requested and the call goes to the worker instead.
        if (!isDefault()) {
            WORK.execute(new PluginActionRunnable(3, this, call));
            return;
        }
        askPermissions(call);
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // Permissions are only requested once the app holds the role; otherwise the call is
        // rejected with NOT_DEFAULT.
        if (!isDefault()) {
            call.reject("Not the phone app", "NOT_DEFAULT");
            return;
        }
        askPermissions(call);
    }

    private void askPermissions(PluginCall call) {
        ArrayList<String> missing = new ArrayList<>();
        // The aliases name the permission groups in the plugin annotation; a group that is not
        // fully granted is requested again.
        for (String a : new String[] {"calls", "contacts", "phone"}) {
            if (getPermissionState(a) != PermissionState.GRANTED) missing.add(a);
        }
        // The notifications group only exists as a runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            missing.add("notifications");
        }
        // With nothing missing, permissionsDone is called directly, so both paths finish the same
        // way.
        if (missing.isEmpty()) {
            permissionsDone(call);
            return;
        }
        // "permissionsDone" must match the callback method name for the result to arrive.
        requestPermissionForAliases(missing.toArray(new String[0]), call, "permissionsDone");
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        // Newly granted permissions may now allow the observer or SIM listener that load could not
        // register.
        observe();
        WORK.execute(new PluginActionRunnable(2, this, call));
    }

    private void donePermissions(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void calls(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // Checked here to reject with PERMISSION; queryCalls checks again on the worker and
        // resolves an empty list if access was revoked in between.
        if (!PhoneHelper.hasCallLogPermission(getContext())) {
            call.reject("Call log permission missing", "PERMISSION");
            return;
        }
        // Clamped to 1..1000 with a default of 300; for example 0 becomes 1 and 5000 becomes 1000.
        int limit = Math.max(1, Math.min(1000, call.getInt("limit", 300)));
        WORK.execute(() -> queryCalls(limit, call));
    }

    private void queryCalls(int limit, PluginCall call) {
        JSObject r = new JSObject();
        Context ctx = getContext();
        JSONArray out = new JSArray();
        if (!PhoneHelper.hasCallLogPermission(ctx)) {
            r.put("calls", out);
            call.resolve(r);
            return;
        }
        // Created per query and used only for contact-name lookups of each number.
        SharedHolder meta = new SharedHolder(ctx);
        // Caches the subscription id per phone-account id, so each distinct account is resolved
        // once; a null account id is keyed as "".
        Map<String, Integer> subCache = new HashMap<>();
        try (Cursor c = ctx.getContentResolver().query(
            CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build(),
            new String[] {
                CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.NEW, CallLog.Calls.FEATURES,
                CallLog.Calls.NUMBER_PRESENTATION
            }, null, null, CallLog.Calls.DEFAULT_SORT_ORDER)
        ) {
            // A null cursor skips the loop, so an empty list is resolved.
            while (c != null && c.moveToNext()) {
                String number = c.getString(1) == null ? "" : c.getString(1);
                String accountId = c.getString(6);
                String accountKey = accountId == null ? "" : accountId;
                Integer subId = subCache.get(accountKey);
                if (subId == null) {
                    subId = PhoneHelper.getSubscriptionIdFor(ctx, accountId);
                    subCache.put(accountKey, subId);
                }
                // A name from the contacts lookup wins over the cached call-log name. Null or empty
                // names become JSON null.
                String enriched = meta.lookupContactName(number);
                String name = enriched != null ? enriched : c.getString(2);
                JSObject o = new JSObject();
                // Row ids are sent as strings; deleteCalls accepts them back only as digit
                // strings.
                o.put("id", String.valueOf(c.getLong(0)));
                // Скрытые номера (presentation не "allowed") отдаются пустыми.
                o.put("number", c.getInt(9) == CallLog.Calls.PRESENTATION_ALLOWED ? number : "");
                o.put("name", name == null || name.isEmpty() ? JSONObject.NULL : name);
                o.put("date", c.getLong(3));
                o.put("duration", c.getLong(4));
                // Unknown type codes fall through to "incoming", as does the incoming type itself.
                o.put("type", typeName(c.getInt(5)));
                o.put("sub", subId);
                o.put("isNew", c.getInt(7) != 0);
                // The features column is a bit mask; only the video bit is reported.
                o.put("video", (c.getInt(8) & CallLog.Calls.FEATURES_VIDEO) != 0);
                out.put(o);
            }
        } catch (Exception ignored) {
            // Query failure: the list holds what was read so far.
        }
        r.put("calls", out);
        call.resolve(r);
    }

    private static String typeName(int type) {
        return switch (type) {
            case CallLog.Calls.OUTGOING_TYPE -> "outgoing";
            case CallLog.Calls.MISSED_TYPE -> "missed";
            case CallLog.Calls.REJECTED_TYPE -> "rejected";
            case CallLog.Calls.BLOCKED_TYPE -> "blocked";
            case CallLog.Calls.VOICEMAIL_TYPE -> "voicemail";
            default -> "incoming";
        };
    }

    @PluginMethod
    public void contacts(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        String query = call.getString("query", "");
        // Clamped to 1..2000 with a default of 500 contacts.
        int limit = Math.max(1, Math.min(2000, call.getInt("limit", 500)));
        WORK.execute(new PluginRunnable(this, query, limit, call, 0));
    }

    private void queryContacts(String query, int limit, PluginCall call) {
        JSObject r = new JSObject();
        Context ctx = getContext();
        JSONArray out = new JSArray();
        // Without the permission an empty list is resolved rather than a rejection, unlike
        // calls().
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            r.put("contacts", out);
            call.resolve(r);
            return;
        }
        // Empty query = the whole book; both paths are cursor-walked and capped at `limit` contacts.
        String q = query == null ? "" : query.trim();
        // A non-empty query uses the provider's filter URI with the query encoded as one path
        // segment.
        Uri uri = q.isEmpty()
            ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            : Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(q));
        // Keyed by contact id in first-seen order, which keeps the name sort and merges the
        // several phone rows of one contact into one entry.
        Map<Long, JSObject> contactsMap = new LinkedHashMap<>();
        try (Cursor c = ctx.getContentResolver().query(
            uri,
            new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.STARRED
            }, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC")
        ) {
            while (c != null && c.moveToNext()) {
                long contactId = c.getLong(0);
                JSObject entry = contactsMap.get(contactId);
                if (entry == null) {
                    // The limit counts contacts, not rows: after the cap, new contacts are skipped
                    // but rows of contacts already included still add phones.
                    if (contactsMap.size() >= limit) continue; // skip extra contacts after limit
                    entry = new JSObject();
                    entry.put("id", String.valueOf(contactId));
                    entry.put("name", c.getString(1) == null ? "" : c.getString(1));
                    entry.put("starred", c.getInt(5) != 0);
                    entry.put("phones", new JSArray());
                    contactsMap.put(contactId, entry);
                }
                String number = c.getString(2);
                // The entry already exists at this point, so a contact whose rows all lack a
                // number keeps an empty phones array.
                if (number == null) continue;
                JSONArray phonesArray = (JSONArray) entry.opt("phones");
                boolean duplicate = false;
                for (int i = 0; i < phonesArray.length(); i++) {
                    JSONObject existingPhone = (JSObject) phonesArray.opt(i);
                    if (existingPhone == null) continue;
                    String existingNum = existingPhone.optString("number");
                    if (existingNum == null) existingNum = "";
                    // Numbers are compared on digits and '+' only; "+1 (555) 010-2000" and
                    // "+15550102000" both reduce to "+15550102000", so the second is dropped.
                    if (existingNum.replaceAll("[^0-9+]", "").equals(number.replaceAll("[^0-9+]", ""))) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    JSObject ph = new JSObject();
                    ph.put("number", number);
                    // The label is the platform's localized type name, or the row's own label text
                    // for a custom type.
                    ph.put("label", ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        ctx.getResources(), c.getInt(3), c.getString(4)).toString());
                    phonesArray.put(ph);
                }
            }
        } catch (Exception ignored) {
            // Contacts read so far are still returned.
        }
        for (JSObject entry : contactsMap.values()) {
            out.put(entry);
        }
        r.put("contacts", out);
        call.resolve(r);
    }

    @PluginMethod
    public void sims(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        WORK.execute(new PluginActionRunnable(1, this, call));
    }

    private void querySims(PluginCall call) {
        JSObject r = new JSObject();
        Context ctx = getContext();
        JSONArray out = new JSArray();
        ArrayList<SimInfo> subs = PhoneHelper.getSubscriptions(ctx);
        for (int i = 0; i < subs.size(); i++) {
            SimInfo sim = subs.get(i);
            JSObject o = new JSObject();
            o.put("id", sim.id);
            o.put("slot", sim.slot);
            // Only the low 24 bits are kept and alpha is dropped; 0xFF1E88E5 becomes "#1E88E5".
            o.put("color", String.format("#%06X", sim.color & 0xFFFFFF));
            o.put("carrier", sim.carrier == null ? "" : sim.carrier);
            // A missing number and a missing custom name become JSON null, while a missing carrier
            // becomes "".
            o.put("number", sim.number == null ? JSONObject.NULL : sim.number);
            o.put("name", sim.name);
            o.put("custom", sim.custom == null ? JSONObject.NULL : sim.custom);
            out.put(o);
        }
        r.put("sims", out);
        call.resolve(r);
    }

    @PluginMethod
    public void renameSim(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // A null default lets a missing id be told apart from a real 0.
        Integer id = call.getInt("id", null);
        if (id == null) {
            call.reject("id is required");
            return;
        }
        int subId = id;
        // Пустое имя сбрасывает пользовательское; длина не больше 24 символов.
        String name = call.getString("name", "");
        name = name == null ? "" : name.trim();
        // Names are stored per subscription id under "sim.<id>.name", for example "sim.3.name" for
        // id 3.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("ixvoro_phone", Context.MODE_PRIVATE).edit();
        if (name.isEmpty()) {
            editor.remove("sim." + subId + ".name");
        } else {
            // Longer names keep their first 24 characters after trimming.
            editor.putString("sim." + subId + ".name", name.length() > 24 ? name.substring(0, 24) : name);
        }
        // apply() writes asynchronously; the "sims" event that follows tells listeners to query
        // the SIM list again.
        editor.apply();
        notifyListeners("sims", new JSObject());
        call.resolve();
    }

    @PluginMethod
    public void placeCall(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // Leading and trailing spaces are trimmed, so an all-space number is rejected as empty.
        String number = call.getString("number", "").trim();
        if (number.isEmpty()) {
            call.reject("number is required");
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Phone permission missing", "PERMISSION");
            return;
        }
        // -1 is passed to CallDialer.dial unchanged when no SIM is chosen.
        int subId = call.getInt("sim", -1);
        try {
            CallDialer.dial(subId, getContext(), number);
            call.resolve();
        } catch (Exception e) {
            // Exceptions with no message are reported as "Call failed"; all of them use the CALL
            // code.
            call.reject(e.getMessage() == null ? "Call failed" : e.getMessage(), "CALL");
        }
    }

    @PluginMethod
    public void markCallsSeen(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // Запись в журнал звонков идёт через ContentResolver, поэтому только в фоновом потоке.
        // cancelMissedCallsNotification() скрывает штатную нотификацию о пропусках,
        // не удаляя пропуск из журнала.
        WORK.execute(new PluginActionRunnable(4, this, call));
    }

    private void markSeen(PluginCall call) {
        Context ctx = getContext();
        try {
            ContentValues values = new ContentValues();
            // Only rows that are currently new and missed are updated, to NEW=0 and IS_READ=1;
            // other rows are untouched.
            values.put(CallLog.Calls.NEW, 0);
            values.put(CallLog.Calls.IS_READ, 1);
            ctx.getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                CallLog.Calls.NEW + "=1 AND " + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE, null);
        } catch (Exception ignored) {}
        // Each step has its own try, so a failed update does not stop the notification steps, and
        // the call always resolves.
        try {
            TelecomManager tm = ctx.getSystemService(TelecomManager.class);
            if (tm != null) tm.cancelMissedCallsNotification();
        } catch (Exception ignored) {}
        // Also removes this app's own notification posted under tag "missed" with id 2.
        NotificationManagerCompat.from(ctx).cancel("missed", 2);
        call.resolve();
    }

    @PluginMethod
    public void deleteCalls(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        ArrayList<String> ids = new ArrayList<>();
        // Only ids made entirely of digits are kept; ["12","abc","7"] becomes ["12","7"].
        JSONArray arr = call.getArray("ids", new JSArray());
        for (int i = 0; i < arr.length(); i++) {
            if (arr.optString(i, "").matches("[0-9]+")) ids.add(arr.optString(i));
        }
        WORK.execute(() -> removeCalls(ids, call));
    }

    private void removeCalls(List<String> ids, PluginCall call) {
        JSObject r = new JSObject();
        Context ctx = getContext();
        int deleted = 0;
        if (!ids.isEmpty()) {
            // One placeholder per id, with the ids bound as selection arguments; three ids give
            // "_id IN (?,?,?)". An empty list skips the delete and reports 0.
            StringBuilder where = new StringBuilder(CallLog.Calls._ID + " IN (");
            for (int i = 0; i < ids.size(); i++) where.append(i == 0 ? "?" : ",?");
            where.append(')');
            // The count comes from the provider; a failure leaves deleted at 0.
            try { deleted = ctx.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where.toString(), ids.toArray(new String[0])); }
            catch (Exception ignored) {}
        }
        r.put("deleted", deleted);
        call.resolve(r);
    }
}
