/*
 * Collects the device's third-party and updated system packages, posts their version codes with
 * device facts to the server, and re-checks every returned install item locally. Items this app
 * may install silently are queued through StoreManager and awaited through InstallResultCollector
 * for up to eight minutes. The others, plus those needing the user, become one deduplicated
 * notification. WorkManager runs the IxvaVex$Run worker periodically or once on demand, and PREFS
 * stores the enabled flag, the check time and the notification state.
 */
package app.ixvavex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.store.IxvaVex$Run;

import com.ixvoro.pass.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

/**
 * Store update check: reports the device's installed packages to the server,
 * installs the updates it can in the background and notifies about the rest.
 */
public abstract class StoreUpdateHelper {

    /** Store ids reported to the server and the package names of the store apps. */
    public static final String[][] STORE_SOURCES = {
            {"app-lounge", "foundation.e.apps"},
            {"aurora", "com.aurora.store"},
            {"fdroid", "org.fdroid.fdroid"},
            {"fdroid", "org.fdroid.basic"},
    };

    /**
     * Private preferences file shared by scheduling and the check: enabled flag, last check time,
     * last installed names and the fingerprint of the last manual-update notification.
     */
    static final String PREFS = "ixvoro_store_updates";

    // --- periodic resolve worker --------------------------------------------

    public static void schedulePeriodicUpdates(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing flag counts as enabled. Disabling also cancels work already queued, so calling
        // this after toggling the setting is enough to stop checks.
        if (!prefs.getBoolean("enabled", true)) {
            cancelPeriodicUpdates(context);
            return;
        }
        TimeUnit hours = TimeUnit.HOURS;
        // Periodic request: every 6 hours with a 1 hour flex window.
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(IxvaVex$Run.class,
                6L, hours, 1L, hours);
        // Constraints: network required, battery and storage not low.
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true).setRequiresStorageNotLow(true).build());
        // Backoff of 30 minutes, clamped to the allowed range.
        TimeUnit minutes = TimeUnit.MINUTES;
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, minutes);
        PeriodicWorkRequest request = builder.build();
        // KEEP leaves an already enqueued periodic request untouched, so repeated calls neither
        // reset its timer nor apply changed constraints.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("ixvoro-store-updates",
                ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancelPeriodicUpdates(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // Only the periodic unique work is cancelled; a pending one-off run under its own name is
        // left alone.
        workManager.cancelUniqueWork("ixvoro-store-updates");
    }

    public static void runUpdatesNow(Context context) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(IxvaVex$Run.class);
        builder.setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build());
        OneTimeWorkRequest request = builder.build();
        // With its own unique name and KEEP, a second request while one is still pending is
        // dropped. This run skips the battery and storage constraints of the periodic one.
        WorkManager.getInstance(context).enqueueUniqueWork("ixvoro-store-updates-now",
                ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Resolves available updates with the server, installs what can be installed
     * in the background and notifies about the rest.
     */
    public static void checkForUpdates(Context context) throws IOException, JSONException {
        PackageManager pm = context.getPackageManager();
        // Maps package name to installer and version code. It is both the report sent to the
        // server and the local baseline each returned item is checked against.
        HashMap<String, InstallerInfo> installed = new HashMap<>();
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            // Without application info the system flags can't be read, so such packages are
            // skipped.
            if (pi.applicationInfo == null) continue;
            boolean system = (pi.applicationInfo.flags
                    & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean updatedSystem = (pi.applicationInfo.flags
                    & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            // Third-party packages always count; system packages only when they
            // were updated.
            if (system && !updatedSystem) continue;
            // The installer stays null when the lookup throws, and such a package then never
            // counts as installed by this app below.
            String installer = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    installer = pm.getInstallSourceInfo(pi.packageName)
                            .getInstallingPackageName();
                } else {
                    installer = pm.getInstallerPackageName(pi.packageName);
                }
            } catch (Exception ignored) {
            }
            installed.put(pi.packageName, new InstallerInfo(
                    installer, StoreManager.getVersionCode(pi)));
            // Caps the report at 2000 packages; which ones remain depends on the order the package
            // manager returns them in.
            if (installed.size() >= 2000) break;
        }

        JSONObject body = new JSONObject();
        body.put("platform", "android");
        List<String> abiList = Arrays.asList(Build.SUPPORTED_ABIS);
        // Only the first eight ABIs, in the system's preference order, are sent as one
        // comma-separated string.
        List<String> abis = abiList.subList(0, Math.min(abiList.size(), 8));
        body.put("abis", TextUtils.join(",", abis));
        body.put("sdk", Build.VERSION.SDK_INT);
        ArrayList<String> stores = new ArrayList<>();
        for (String[] source : STORE_SOURCES) {
            // Two package names share one store id, so the contains check sends each id once even
            // when both are installed.
            if (installed.containsKey(source[1]) && !stores.contains(source[0])) {
                stores.add(source[0]);
            }
        }
        body.put("stores", TextUtils.join(",", stores));
        JSONArray packages = new JSONArray();
        for (Map.Entry<String, InstallerInfo> entry : installed.entrySet()) {
            packages.put(new JSONObject()
                    .put("id", entry.getKey())
                    .put("version_code", entry.getValue().versionCode));
        }
        body.put("packages", packages);

        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                getHomeUrl(context) + "api/store/updates").openConnection();
        // The timeouts, 20 s to connect and 30 s per read, bound a hung server so the worker
        // doesn't block forever.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent",
                "VendorStore/1 (+https://marketplace.vendor.example)");
        String response;
        try {
            // Closing the output stream finishes the request body before the status is read. Any
            // non-200 answer aborts the whole check with an IOException carrying the code.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http-" + connection.getResponseCode());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[16384];
                int read;
                // Reads until end of stream and fails once more than 8 MiB is buffered, so an
                // oversized response can't exhaust memory.
                while ((read = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                    if (buffer.size() > 8 * 1024 * 1024) throw new IOException("too-large");
                }
            }
            response = buffer.toString("UTF-8");
        } finally {
            // Runs on success and on every thrown error, so the connection is released either way.
            connection.disconnect();
        }

        // A missing items array gives null and so an empty update list rather than an error.
        // Entries without a method object are skipped.
        JSONArray items = new JSONObject(response).optJSONArray("items");
        ArrayList<UpdateItem> updates = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject method = item == null ? null : item.optJSONObject("method");
            if (method == null) continue;
            // JSON nulls for url and sha256 become Java null, not the text optString would return,
            // so the checks below reject them. A missing size or version code defaults to 0.
            updates.add(new UpdateItem(
                    item.optString("package"),
                    item.optString("title"),
                    item.optBoolean("update"),
                    method.optString("action"),
                    method.isNull("url") ? null : method.optString("url"),
                    method.isNull("sha256") ? null : method.optString("sha256"),
                    method.optLong("size", 0),
                    method.optLong("version_code", 0)));
        }

        // Classify the installable items. Everything the server sends is
        // re-validated locally before anything is queued.
        String myPackage = context.getPackageName();
        int sdk = Build.VERSION.SDK_INT;
        ArrayList<UpdateItem> unattended = new ArrayList<>();
        ArrayList<UpdateItem> assisted = new ArrayList<>();
        UpdateItem selfItem = null;

        for (UpdateItem item : updates) {
            InstallerInfo base = installed.get(item.packageName);
            // An item must match a reported package, be flagged as an update with the install
            // action, and name a valid package. It also needs an accepted HTTPS URL, a
            // 64-hex-digit hash, a size from 0 to 2 GiB and a version newer than the local one.
            if (base == null || !item.updateAvailable
                    || !"install".equals(item.action)
                    || !isValidPackageName(item.packageName)
                    || !isTrustedUrl(item.url)
                    || item.sha256 == null || !item.sha256.matches("[0-9a-fA-F]{64}")
                    || item.size < 0 || item.size > 2_147_483_648L
                    // A version code of 0 or less always counts as an update.
                    || (item.versionCode > 0 && item.versionCode <= base.versionCode)) {
                continue;
            }
            // The background path needs Android 12 or later. Below it, or for packages another
            // installer owns, the item goes to the user.
            if (sdk >= Build.VERSION_CODES.S && (item.packageName.equals(myPackage)
                    || myPackage.equals(base.installer))) {
                // Background install is possible for this app itself and for apps it
                // installed; the self-update is kept aside and queued last.
                if (item.packageName.equals(myPackage)) {
                    selfItem = item;
                } else {
                    unattended.add(item);
                }
            } else {
                assisted.add(item);
            }
        }

        // Appending after the loop keeps the self-update at the end whatever its place in the
        // response.
        if (selfItem != null) {
            unattended.add(selfItem);
        }
        // The check time is stored once the response is classified, whether or not anything is
        // installed afterwards.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong("last_check", System.currentTimeMillis()).apply();

        // Synchronous background install pass: queue through the manager and collect
        // per-package outcomes before the notification decisions.
        ArrayList<UpdateItem> toInstall = new ArrayList<>(assisted);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !pm.canRequestPackageInstalls()) {
            // Without the permission to install packages everything becomes a
            // manual update.
            toInstall.addAll(unattended);
            unattended.clear();
        }
        ArrayList<String> installedNames = new ArrayList<>();
        ArrayList<StoreTask> installResults = new ArrayList<>();
        // The self-update leaves the batch; it is dropped when the batch became manual.
        if (!unattended.remove(selfItem)) {
            selfItem = null;
        }
        if (!unattended.isEmpty()) {
            StoreManager manager = StoreManager.getInstance(context);
            HashSet<String> waiting = new HashSet<>();
            Object lock = new Object();
            InstallResultCollector collector =
                    new InstallResultCollector(lock, installResults, waiting);
            // The collector is registered before any enqueue, so a quick terminal status can't be
            // missed.
            manager.listeners.add(collector);
            try {
                for (UpdateItem item : unattended) {
                    // Enqueue and marking as waiting share one lock, so a callback on another
                    // thread can't look for the package before it is in the set. A false return
                    // from enqueue means the package is not awaited.
                    synchronized (lock) {
                        if (manager.enqueue(item.packageName, item.url,
                                item.sha256.toLowerCase(Locale.ROOT), item.size,
                                item.title, true)) {
                            waiting.add(item.packageName);
                        }
                    }
                }
                // One eight-minute budget covers the whole batch, not each package. Packages still
                // pending when it runs out simply get no result.
                long deadline = System.currentTimeMillis() + 8 * 60 * 1000L;
                synchronized (lock) {
                    while (!waiting.isEmpty()) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) break;
                        // wait releases the lock so the collector can record results. Each
                        // wake-up, spurious or from notifyAll, re-checks the set and the time
                        // left.
                        lock.wait(remaining);
                    }
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller; the results gathered so far are
                // still used.
                Thread.currentThread().interrupt();
            } finally {
                // Unregistering stops new results. The copy made under the lock then detaches the
                // list from a callback that may still be running.
                manager.listeners.remove(collector);
                synchronized (lock) {
                    installResults = new ArrayList<>(installResults);
                }
            }
        }
        // Installed items are announced; items that need the user become manual
        // updates.
        for (StoreTask result : installResults) {
            // The label is preferred, with the package name as fallback.
            if ("installed".equals(result.status)) {
                installedNames.add(result.label != null ? result.label
                        : result.packageName);
            } else if ("needs-user".equals(result.message)) {
                for (UpdateItem item : unattended) {
                    if (item.packageName.equals(result.packageName)) {
                        toInstall.add(item);
                    }
                }
            }
        }
        // Saves the names as a JSON array with a timestamp and shows notification 2. For example,
        // six names show four plus the summary for two more.
        if (!installedNames.isEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("last_installed", new JSONArray(installedNames).toString())
                    .putLong("last_installed_at", System.currentTimeMillis()).apply();
            showNotification(context, 2,
                    context.getString(R.string.store_updates_installed),
                    joinNames(context.getString(R.string.store_updates_more), installedNames));
        }

        // The manual updates are notified once per distinct set of package versions.
        ArrayList<String> fingerprintParts = new ArrayList<>();
        // Parts are package:versionCode, sorted so server order doesn't matter; b.app:5 and
        // a.app:3 give a.app:3,b.app:5.
        for (UpdateItem item : toInstall) {
            fingerprintParts.add(item.packageName + ":" + item.versionCode);
        }
        Collections.sort(fingerprintParts);
        String fingerprint = TextUtils.join(",", fingerprintParts);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With no manual updates the old notification is withdrawn and the fingerprint cleared, so
        // the same set appearing later is notified again.
        if (toInstall.isEmpty()) {
            NotificationManagerCompat.from(context).cancel("store_updates", 1);
            prefs.edit().remove("notified_manual").apply();
        } else if (!fingerprint.equals(prefs.getString("notified_manual", null))) {
            ArrayList<String> titles = new ArrayList<>();
            for (UpdateItem item : toInstall) titles.add(item.title);
            // The fingerprint is stored only after the notification was posted, so a run with
            // notifications blocked tries again next check.
            if (showNotification(context, 1,
                    context.getString(R.string.store_updates_waiting),
                    joinNames(context.getString(R.string.store_updates_more), titles))) {
                prefs.edit().putString("notified_manual", fingerprint).apply();
            }
        }
        // The self-update goes last.
        if (selfItem != null) {
            // Queued only after the batch and the notification decisions. Its outcome is not
            // awaited.
            StoreManager.getInstance(context).enqueue(selfItem.packageName,
                    selfItem.url, selfItem.sha256.toLowerCase(Locale.ROOT),
                    selfItem.size, selfItem.title, true);
        }
    }

    /**
     * Keeps only the scheme and authority of the configured home URL and adds a slash, giving the
     * base for the API and page paths.
     */
    public static String getHomeUrl(Context context) {
        Uri home = Uri.parse(context.getString(R.string.home_url));
        return home.getScheme() + "://" + home.getAuthority() + "/";
    }

    /** Accepts only HTTPS URLs on the default port, without user info, on known hosts. */
    public static boolean isTrustedUrl(String url) {
        // Null and over-long URLs are rejected before parsing; a parse failure also returns false.
        if (url == null || url.length() > 2000) return false;
        try {
            URI parsed = new URI(url);
            String host = parsed.getHost();
            // getPort is -1 when no port is written, so only an absent port or an explicit 443
            // passes.
            if (!"https".equals(parsed.getScheme()) || host == null
                    || parsed.getUserInfo() != null
                    || parsed.getPort() != -1 && parsed.getPort() != 443) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            // Hosts are compared in lower case. The suffix needs its leading dot, so a host merely
            // ending in the same letters fails.
            return host.equals("f-droid.org") || host.endsWith(".vendor.example");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidPackageName(String name) {
        // Needs at least two dot-separated segments, each starting with a letter followed by
        // letters, digits or underscores; a.b passes, while a, a..b and 1a.b fail.
        return name != null && name.length() <= 200
                && name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    /** Joins up to four names; the rest is summed up with the given format. */
    public static String joinNames(String template, ArrayList<String> names) {
        if (names.size() <= 4) {
            return TextUtils.join(", ", names);
        }
        // The template gets the number of names left out, so it needs one integer placeholder; six
        // names show four names and then the template formatted with 2.
        return TextUtils.join(", ", names.subList(0, 4))
                + " " + String.format(template, names.size() - 4);
    }

    /**
     * Returns true only after notify succeeded, so the caller can save the fingerprint just then.
     * Disabled notifications, or from API 33 a missing POST_NOTIFICATIONS grant, return false
     * before anything is built.
     */
    public static boolean showNotification(Context context, int id, String title, String text) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()
                || Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager systemService = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel("store_updates",
                    context.getString(R.string.store_updates_channel), NotificationManager.IMPORTANCE_LOW);
            systemService.createNotificationChannel(channel);
        }
        String url = getHomeUrl(context) + "store/mine";
        // Request code 7100 plus the id keeps the two notifications' PendingIntents apart, so
        // FLAG_UPDATE_CURRENT on one doesn't overwrite the other.
        PendingIntent intent = PendingIntent.getActivity(context, 7100 + id,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity.class)
                        .putExtra("cloud.ixvoro.mobile.OPEN_URL", url)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "store_updates");
        builder.setSmallIcon(R.drawable.ic_stat_ixvoro);
        builder.setColor(context.getColor(R.color.accent));
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Alert only once, cancel on tap.
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setContentIntent(intent);
        try {
            manager.notify("store_updates", id, builder.build());
            return true;
        } catch (SecurityException denied) {
            return false;
        }
    }
}
