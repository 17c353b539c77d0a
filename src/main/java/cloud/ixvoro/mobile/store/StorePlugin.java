/*
 * Exposes a Capacitor plugin named IxvoroStore through which a page lists installed apps, queues
 * APK installs and uninstalls, opens store apps and controls background update checks. Install and
 * uninstall jobs live in the tasks map of the shared StoreManager instance, keyed by package name.
 * The plugin sets a PluginTaskListener on that manager and registers a PluginReceiver for package
 * broadcasts. notifyJobState and notifyPackageChange turn job and package changes into state and
 * package events for the page. Intents the manager parks in pendingPrompts are started on resume.
 * The auto-update switch lives in the ixvoro_store_updates preferences, which IxvaVex$Run also
 * reads before each background check.
 */
package cloud.ixvoro.mobile.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import trust.PluginTrust;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import receivers.PluginReceiver;
import app.ixvavex.PluginTaskListener;
import app.ixvavex.StoreManager;
import app.ixvavex.StoreTask;
import app.ixvavex.StoreUpdateHelper;

@CapacitorPlugin(name = "IxvoroStore")
public class StorePlugin extends Plugin {

    /**
     * Set in load from StoreManager.getInstance; every other method uses it without a null check,
     * so they rely on load having run.
     */
    private StoreManager installer;
    /**
     * Registered in load and unregistered in handleOnDestroy.
     */
    private BroadcastReceiver packages;

    @Override
    public void load() {
        installer = StoreManager.getInstance(getContext());
        // The listener is set here and reset to null in handleOnDestroy.
        installer.listener = new PluginTaskListener(this);

        // watch for apps being installed, updated or removed
        packages = new PluginReceiver(2, this);
        IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_PACKAGE_ADDED);
        filters.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filters.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts carry package: data URIs, so without this scheme the filter would
        // match none of them.
        filters.addDataScheme("package");
        // 4: not exported
        ContextCompat.registerReceiver(getContext(), packages, filters, 4);
    }

    @Override
    public void handleOnDestroy() {
        installer.listener = null;
        // packages stays null only if load did not reach the registration.
        if (packages != null) {
            getContext().unregisterReceiver(packages);
        }
    }

    /** starts the intents the installer held back; an intent that cannot
        be started fails its job as blocked */
    @Override
    public void handleOnResume() {
        StoreManager installer = this.installer;
        ConcurrentHashMap<String, Intent> prompts = installer.pendingPrompts;
        // Loops over a copy of the keys and removes each entry before starting it, so each intent
        // is started at most once. A null from remove means another thread already took that
        // entry.
        for (String id : new ArrayList<>(prompts.keySet())) {
            Intent intent = prompts.remove(id);
            if (intent == null) continue;
            try {
                // The intent is started from the manager's context, not the activity; if no task
                // with this id exists any more, a failed start is dropped.
                installer.context.startActivity(intent);
            } catch (RuntimeException err) {
                StoreTask task = installer.tasks.get(id);
                if (task != null) {
                    installer.complete(task, "failed", "blocked");
                }
            }
        }
    }

    @Override
    public void handleOnPause() {
    }

    /** Only pages on localhost or on the home URL's host may use the plugin;
        any other page is refused. */
    private boolean trusted(PluginCall call) {
        return PluginTrust.allows(this, call);
    }

    private static String hostOf(String url) {
        if (url == null) return null;
        return Uri.parse(url).getHost();
    }

    /* ---- device state ---- */

    @PluginMethod
    public void device(PluginCall call) {
        if (!trusted(call)) return;
        JSObject out = new JSObject();
        // SUPPORTED_ABIS lists ABIs in the platform's order of preference.
        out.put("abis", new JSArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        out.put("sdk", Build.VERSION.SDK_INT);
        JSArray stores = new JSArray();
        // Each STORE_SOURCES entry is a name and a package, and several packages can share one
        // name. A name is listed once, as soon as any of its packages is installed, and contains
        // keeps it from repeating.
        for (int i = 0; i < StoreUpdateHelper.STORE_SOURCES.length; i++) {
            String[] entry = StoreUpdateHelper.STORE_SOURCES[i];
            if (installed(entry[1]) && !contains(stores, entry[0])) {
                stores.put(entry[0]);
            }
        }
        out.put("stores", stores);
        out.put("canInstall", canInstall());
        out.put("self", getContext().getPackageName());
        call.resolve(out);
    }

    @PluginMethod
    public void packages(PluginCall call) {
        if (!trusted(call)) return;
        PackageManager manager = getContext().getPackageManager();
        JSArray out = new JSArray();
        // With ids, only those packages are looked up; without ids, every installed package is
        // scanned.
        JSArray names = call.getArray("ids", null);
        try {
            if (names != null) {
                // at most 2000 ids are looked up
                for (int i = 0; i < Math.min(names.length(), 2000); i++) {
                    String id = names.optString(i);
                    // Invalid or missing ids are skipped but still count toward the 2000 limit,
                    // because the bound is on the index.
                    if (!StoreUpdateHelper.isValidPackageName(id)) continue;
                    try {
                        out.put(describe(manager,
                            manager.getPackageInfo(id, 0)));
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // not installed — absent from the result
                    }
                }
            } else {
                for (PackageInfo info : manager.getInstalledPackages(0)) {
                    // system apps are left out unless they were updated
                    if (info.applicationInfo == null) continue;
                    // A preinstalled app that received an update has both flags and is listed; an
                    // untouched preinstalled app has only FLAG_SYSTEM and is left out.
                    boolean system = (info.applicationInfo.flags
                        & ApplicationInfo.FLAG_SYSTEM) != 0;
                    boolean updated = (info.applicationInfo.flags
                        & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    if (!system || updated) out.put(describe(manager, info));
                }
            }
        } catch (RuntimeException err) {
            // A RuntimeException anywhere in either loop throws away the partial list and rejects
            // the whole call.
            call.reject("Cannot read the installed apps", "UNAVAILABLE");
            return;
        }
        JSObject result = new JSObject();
        result.put("packages", out);
        call.resolve(result);
    }

    private JSObject describe(PackageManager manager, PackageInfo info) {
        JSObject entry = new JSObject();
        entry.put("id", info.packageName);
        // Without applicationInfo the package name also serves as the label.
        entry.put("label", info.applicationInfo == null
            ? info.packageName
            : String.valueOf(manager.getApplicationLabel(info.applicationInfo)));
        entry.put("versionName", info.versionName);
        entry.put("versionCode", StoreManager.getVersionCode(info));
        String installer = null;
        try {
            // getInstallSourceInfo is used from API 30 and getInstallerPackageName below it; any
            // exception, such as an unknown package, leaves installer null.
            if (Build.VERSION.SDK_INT >= 30) {
                installer = manager.getInstallSourceInfo(info.packageName)
                    .getInstallingPackageName();
            } else {
                installer = manager.getInstallerPackageName(info.packageName);
            }
        } catch (Exception ignored) {}
        entry.put("installer", installer);
        // mine is true only when this app is recorded as the installer; a null installer gives
        // false.
        entry.put("mine", getContext().getPackageName().equals(installer));
        entry.put("launchable", manager.getLaunchIntentForPackage(
            info.packageName) != null);
        return entry;
    }

    @PluginMethod
    public void allowInstalls(PluginCall call) {
        if (!trusted(call)) return;
        // the system's per-app toggle; before Android 8 there is nothing
        // to grant
        if (canInstall()) {
            resolveCan(call);
            return;
        }
        // Opens the per-app unknown-sources screen. allowDone ignores the activity result and
        // reads canInstall again when the user returns.
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName()));
        startActivityForResult(call, intent, "allowDone");
    }

    private boolean canInstall() {
        return Build.VERSION.SDK_INT < 26
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    @ActivityCallback
    private void allowDone(PluginCall call, ActivityResult result) {
        // The null check skips resolving when no saved call is handed back.
        if (call != null) resolveCan(call);
    }

    private void resolveCan(PluginCall call) {
        JSObject result = new JSObject();
        result.put("canInstall", canInstall());
        call.resolve(result);
    }

    /* ---- installs ---- */

    @PluginMethod
    public void install(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        String url = call.getString("url", null);
        String sha256 = call.getString("sha256", null);
        // id must pass isValidPackageName, url must pass isTrustedUrl, and sha256 must be exactly
        // 64 hex digits in either letter case.
        if (!StoreUpdateHelper.isValidPackageName(id)
            || !StoreUpdateHelper.isTrustedUrl(url)
            || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) {
            call.reject("Invalid install request", "INVALID");
            return;
        }
        // any whole number is taken (org.json gives an Integer when it fits); anything else counts as 0
        long size = 0;
        Object rawSize = call.getData().opt("size");
        // For example 1024 arrives as an Integer and is kept, while the string "1024" or a
        // fractional 1024.5 leaves size at 0.
        if (rawSize instanceof Integer || rawSize instanceof Long) size = ((Number) rawSize).longValue();
        // The upper bound 2147483648 is 2^31, one more than Integer.MAX_VALUE; negative sizes are
        // refused.
        if (size < 0 || size > 2147483648L) {
            call.reject("Invalid size", "INVALID");
            return;
        }
        // A false result from enqueue is reported to the page as BUSY.
        if (!installer.enqueue(
            id, url, sha256, size, call.getString("title", null), false)) {
            call.reject("Already in progress", "BUSY");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        if (!trusted(call)) return;
        StoreTask task =
            installer.tasks.get(call.getString("id", ""));
        // only queued or downloading jobs can be cancelled
        if (task != null
            && ("queued".equals(task.status)
                || "downloading".equals(task.status))) {
            // Cancelling only sets the task's flag; the call resolves even when no task matches or
            // its state cannot be cancelled.
            task.cancelled = true;
        }
        call.resolve();
    }

    @PluginMethod
    public void jobs(PluginCall call) {
        if (!trusted(call)) return;
        JSArray list = new JSArray();
        // Works on a copy of the values taken before building the list.
        for (StoreTask task : new ArrayList<>(installer.tasks.values())) {
            list.put(json(task));
        }
        JSObject result = new JSObject();
        result.put("jobs", list);
        call.resolve(result);
    }

    /** Sends a job change to the page as a "state" event (StoreManager's listener). */
    public static void notifyJobState(StorePlugin plugin, StoreTask task) {
        plugin.notifyListeners("state", json(task));
    }

    /** Sends a package change (PluginReceiver) to the page as a "package" event {id, change}. */
    public static void notifyPackageChange(StorePlugin plugin, String id, String change) {
        JSObject out = new JSObject();
        out.put("id", id);
        out.put("change", change);
        plugin.notifyListeners("package", out);
    }

    private static JSObject json(StoreTask task) {
        JSObject out = new JSObject();
        // Fields are renamed for the page: packageName becomes id, label title, status state,
        // progress done and message error.
        out.put("id", task.packageName);
        out.put("title", task.label);
        out.put("state", task.status);
        out.put("done", task.progress);
        out.put("total", task.total);
        out.put("error", task.message);
        return out;
    }

    @PluginMethod
    public void uninstall(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        // This app itself is refused, as is any package that is not currently installed.
        if (!StoreUpdateHelper.isValidPackageName(id) || !installed(id)
            || id.equals(getContext().getPackageName())) {
            call.reject("Invalid app", "INVALID");
            return;
        }
        StoreManager installer = this.installer;
        // The placeholder task is inserted with putIfAbsent, so checking and claiming the id
        // happen as one step. A package that already has any job, install or uninstall, is refused
        // with BUSY.
        StoreTask task = new StoreTask(id, null, 0L, false);
        task.status = "uninstalling";
        if (installer.tasks.putIfAbsent(id, task) != null) {
            call.reject("Already in progress", "BUSY");
            return;
        }
        installer.notifyListeners(task);
        // The system uninstall reports back through the IntentSender from
        // installer.createResultSender for this id; the call resolves before that result arrives.
        installer.context.getPackageManager().getPackageInstaller()
            .uninstall(id, installer.createResultSender(id, "uninstall", false));
        call.resolve();
    }

    /** opens an app's page in the chosen store app */
    @PluginMethod
    public void handoff(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        String via = call.getString("via", "");
        String pkg = null;
        // The first installed entry whose name matches wins ("fdroid" is either of two packages).
        for (String[] entry : StoreUpdateHelper.STORE_SOURCES) {
            if (entry[0].equals(via) && installed(entry[1])) {
                pkg = entry[1];
                break;
            }
        }
        if (!StoreUpdateHelper.isValidPackageName(id) || pkg == null
            || !installed(pkg)) {
            call.reject("No store app to open this app", "UNAVAILABLE");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + id)).setPackage(pkg);
        try {
            getActivity().startActivity(intent);
        } catch (RuntimeException err) {
            // fall back to launching the store app itself
            Intent launcher = getContext().getPackageManager()
                .getLaunchIntentForPackage(pkg);
            if (launcher == null) {
                call.reject("Cannot open the store app", "UNAVAILABLE");
                return;
            }
            // If the store cannot show the app page, the store app itself is launched and the call
            // still resolves; it is rejected only when the store has no launcher.
            getActivity().startActivity(launcher);
        }
        call.resolve();
    }

    @PluginMethod
    public void open(PluginCall call) {
        if (!trusted(call)) return;
        String id = call.getString("id", null);
        // An invalid id and a package without a launcher activity both give a null intent and the
        // same rejection.
        Intent intent = StoreUpdateHelper.isValidPackageName(id)
            ? getContext().getPackageManager()
                .getLaunchIntentForPackage(id)
            : null;
        if (intent == null) {
            call.reject("Cannot open this app", "UNAVAILABLE");
            return;
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    /* ---- background auto-update toggle ---- */

    @PluginMethod
    public void autoUpdate(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(autoUpdateState());
    }

    @PluginMethod
    public void setAutoUpdate(PluginCall call) {
        if (!trusted(call)) return;
        // A null default makes the flag required: a missing enabled is rejected instead of taking
        // a default.
        Boolean enabled = call.getBoolean("enabled", null);
        if (enabled == null) {
            call.reject("enabled is required", "INVALID");
            return;
        }
        Context context = getContext();
        // This file and its "enabled" key are shared with IxvaVex$Run and autoUpdateState;
        // the default on both sides is true.
        context.getSharedPreferences("ixvoro_store_updates",
            Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", (boolean) enabled).apply();
        // schedule or cancel the background check; disabling also removes
        // the update notification
        if (enabled) {
            StoreUpdateHelper.schedulePeriodicUpdates(context);
            // also check right away
            StoreUpdateHelper.runUpdatesNow(context);
        } else {
            StoreUpdateHelper.cancelPeriodicUpdates(context);
            NotificationManagerCompat.from(context)
                .cancel("store_updates", 1);
        }
        call.resolve(autoUpdateState());
    }

    /** starts an update check now */
    @PluginMethod
    public void checkUpdates(PluginCall call) {
        if (!trusted(call)) return;
        // Resolves straight away; the outcome of the check is not reported through this call.
        StoreUpdateHelper.runUpdatesNow(getContext());
        call.resolve();
    }

    private JSObject autoUpdateState() {
        SharedPreferences prefs = getContext().getSharedPreferences(
            "ixvoro_store_updates", Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        out.put("enabled", prefs.getBoolean("enabled", true));
        long lastCheck = prefs.getLong("last_check", 0);
        long lastInstalledAt = prefs.getLong("last_installed_at", 0);
        // A stored 0 means never, and it is sent as null.
        out.put("lastCheck", lastCheck > 0 ? Long.valueOf(lastCheck) : null);
        out.put("lastInstalledAt", lastInstalledAt > 0
            ? Long.valueOf(lastInstalledAt) : null);
        JSArray last = new JSArray();
        try {
            // last_installed holds a JSON array string; a malformed value leaves lastInstalled
            // empty instead of failing the call.
            JSONArray stored = new JSONArray(
                prefs.getString("last_installed", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                last.put(stored.optString(i));
            }
        } catch (JSONException ignored) {}
        out.put("lastInstalled", last);
        return out;
    }

    private boolean installed(String packageName) {
        try {
            // Only NameNotFoundException counts as not installed; any other exception passes to
            // the caller.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean contains(JSArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            // Linear scan with value as the receiver of equals, so value must not be null; missing
            // array slots read as empty strings.
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }
}
