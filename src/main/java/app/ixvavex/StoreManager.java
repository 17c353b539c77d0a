/*
 * Downloads an app archive, checks it against an expected SHA-256 and against the installed
 * package, and installs it through a PackageInstaller session, reporting each state change to
 * listeners. enqueue registers one StoreTask per package in tasks and hands it to a single worker
 * thread. download, validateUpdate and installPackage take the task from downloading to a
 * committed session. The outcome of that session arrives later at InstallResultReceiver through
 * the IntentSender from createResultSender. complete sets the final state and removes the task, so
 * tasks holds only jobs still in progress.
 */
package app.ixvavex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.getcapacitor.ActionRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared instance comes from getInstance. Its maps and listener list are concurrent because
 * the worker thread and InstallResultReceiver both read and change them.
 */
public final class StoreManager {

    /**
     * InstallResultReceiver reads these same extra keys as string literals, so a change here must
     * be matched there.
     */
    private static final String ACTION = "cloud.ixvoro.mobile.store.RESULT";
    private static final String EXTRA_PACKAGE = "ixvoro.store.id";
    private static final String EXTRA_ACTION = "ixvoro.store.action";
    private static final String EXTRA_BACKGROUND = "ixvoro.store.background";

    /**
     * Set once by getInstance and reused for the life of the process.
     */
    public static StoreManager instance;

    public final Context context;
    /**
     * A single thread means queued jobs run one at a time, in the order enqueue submits them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new StoreThreadFactory());
    /**
     * Keyed by package name, with at most one job per package; enqueue enforces this with
     * putIfAbsent.
     */
    public final ConcurrentHashMap<String, StoreTask> tasks = new ConcurrentHashMap<>();
    /**
     * Holds the confirmation intents that InstallResultReceiver could not start while the app was
     * in the background, keyed by package name.
     */
    public final ConcurrentHashMap<String, Intent> pendingPrompts = new ConcurrentHashMap<>();
    /**
     * Gives each result PendingIntent its own request code, so a new one never replaces the extras
     * of an earlier one still waiting for its session.
     */
    public final AtomicInteger requestCode = new AtomicInteger();
    public final CopyOnWriteArrayList<InstallStatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Notified before the entries of listeners; it is null while no plugin is attached.
     */
    public volatile PluginTaskListener listener;

    public StoreManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The instance keeps the
     * application context, so the Context passed by any later call is ignored.
     */
    public static synchronized StoreManager getInstance(Context context) {
        if (instance == null) instance = new StoreManager(context.getApplicationContext());
        return instance;
    }

    /**
     * On P and later this reads signingInfo: the current APK signers when there are several,
     * otherwise the whole certificate history, so a rotated key still matches an older one.
     * Earlier releases use the legacy signatures field. The result is an empty set when neither
     * source is available.
     */
    public static HashSet<String> getSignatures(PackageInfo packageInfo) {
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            signatures = signingInfo.hasMultipleSigners() ?
                    signingInfo.getApkContentsSigners() :
                    signingInfo.getSigningCertificateHistory();
        } else if (packageInfo.signatures != null) {
            signatures = packageInfo.signatures;
        }
        HashSet<String> result = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) result.add(signature.toCharsString());
        }
        return result;
    }

    /**
     * On P and later, getLongVersionCode includes the major version bits; earlier releases offer
     * only the int versionCode.
     */
    public static long getVersionCode(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    // Returns an error code, or null when the archive may be installed over the current package.
    public String validateUpdate(String expectedPackage, File file) {
        PackageManager packageManager = context.getPackageManager();
        // The flag must match the field getSignatures reads for the same SDK level: signingInfo on
        // P and later, signatures before that.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = packageManager.getPackageArchiveInfo(file.getPath(), flags);
        if (update == null) return "invalid";
        if (!expectedPackage.equals(update.packageName)) return "package";
        PackageInfo installed;
        try {
            installed = packageManager.getPackageInfo(expectedPackage, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // Equal version codes pass, so reinstalling the same version is allowed; only a downgrade
        // is refused.
        if (getVersionCode(update) < getVersionCode(installed)) return "older";
        HashSet<String> installedSignatures = getSignatures(installed);
        HashSet<String> updateSignatures = getSignatures(update);
        // The sets are compared only when both are non-empty, and one shared signature string is
        // enough to pass. For example, installed {A, B} and update {B} passes, while installed {A}
        // and update {C} returns conflict.
        if (!installedSignatures.isEmpty() && !updateSignatures.isEmpty() &&
                Collections.disjoint(installedSignatures, updateSignatures)) return "conflict";
        return null;
    }

    /**
     * Streams the archive into a new session as base.apk and commits it. The result is delivered
     * asynchronously to InstallResultReceiver, so a normal return only means the commit was handed
     * to the platform.
     */
    public void installPackage(StoreTask task, File file) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to the task's package name; the platform fails the install if the
        // archive declares a different one.
        params.setAppPackageName(task.packageName);
        params.setSize(file.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        // Asks to skip the confirmation prompt where the platform allows it. When the platform
        // still requires one, the receiver gets STATUS_PENDING_USER_ACTION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE);
        }
        int sessionId = packageInstaller.createSession(params);
        try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(file);
                    OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                // Flushes the written bytes to storage before commit hands the session over.
                session.fsync(output);
            }
            session.commit(createResultSender(task.packageName, "install", task.background));
        } catch (IOException | RuntimeException e) {
            packageInstaller.abandonSession(sessionId);
            throw e;
        }
    }

    /**
     * Fetches the URL into file while hashing it. On failure it throws an IOException whose
     * message is a short code: http-NNN, insecure, too-large or checksum. A cancelled task makes
     * it return normally, so callers must check task.cancelled afterwards.
     */
    public void download(StoreTask task, String url, String expectedSha256, File file)
            throws IOException, NoSuchAlgorithmException {
        file.getParentFile().mkdirs();
        task.status = "downloading";
        notifyListeners(task);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", "CorvaneStore/1 (+https://marketplace.corvane.example)");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("http-" + connection.getResponseCode());
            // Checked after the response, so getURL reflects the final address after any redirect;
            // a final http address fails even with a 200.
            if (!"https".equals(connection.getURL().getProtocol())) throw new IOException("insecure");
            long length = connection.getContentLengthLong();
            // An unknown length (-1) passes this check; the running byte count enforces the same 2
            // GiB limit as data arrives.
            if (length > 2L * 1024 * 1024 * 1024) throw new IOException("too-large");
            // Replaces the size passed to enqueue only when the server reports a length.
            if (length > 0) task.total = length;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                long lastNotified = 0;
                while ((read = input.read(buffer)) > 0) {
                    if (task.cancelled) return;
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    task.progress += read;
                    if (task.progress > 2L * 1024 * 1024 * 1024) throw new IOException("too-large");
                    long now = System.currentTimeMillis();
                    // The first chunk always notifies because lastNotified starts at 0. With
                    // chunks arriving at 0, 100 and 300 ms, updates are sent at 0 and 300 ms.
                    if (now - lastNotified > 250) {
                        lastNotified = now;
                        notifyListeners(task);
                    }
                }
            }
            StringBuilder actual = new StringBuilder(64);
            // Produces lowercase hex, 64 characters for the 32-byte digest. The comparison is
            // exact, so expectedSha256 must also be lowercase hex.
            for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item));
            if (!actual.toString().equals(expectedSha256)) throw new IOException("checksum");
        } finally {
            // Runs on every exit, including cancellation and thrown errors.
            connection.disconnect();
        }
    }

    public void notifyListeners(StoreTask task) {
        // Reads the volatile field once, so it cannot change to null between the check and the
        // call. Listeners run on the caller's thread: the worker thread during a download, the
        // receiver's thread on completion.
        PluginTaskListener pluginListener = listener;
        if (pluginListener != null) pluginListener.onTaskUpdated(task);
        for (InstallStatusListener taskListener : listeners) taskListener.onTaskUpdated(task);
    }

    public void complete(StoreTask task, String status, String message) {
        task.status = status;
        task.message = message;
        // The two-argument remove deletes the entry only if it still maps to this task, so a newer
        // job for the same package is left in place.
        tasks.remove(task.packageName, task);
        // The task is removed before listeners run, so a listener that enqueues the same package
        // again is not refused by putIfAbsent.
        notifyListeners(task);
    }

    /**
     * Returns false without starting anything when the package already has a job in tasks.
     * Otherwise the new task is announced as queued and then runs on the worker thread.
     */
    public boolean enqueue(String packageName, String url, String sha256, long sizeBytes,
                           String versionName, boolean background) {
        StoreTask task = new StoreTask(packageName, versionName, sizeBytes, background);
        if (tasks.putIfAbsent(packageName, task) != null) return false;
        notifyListeners(task);
        executor.execute(new ActionRunnable(this, task, url, sha256, 4));
        return true;
    }

    // Status callback for a committed session, delivered to InstallResultReceiver.
    public IntentSender createResultSender(String packageName, String action, boolean background) {
        Intent intent = new Intent(context, InstallResultReceiver.class).setAction(ACTION)
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_BACKGROUND, background);
        // On S and later, FLAG_MUTABLE is required because the installer adds EXTRA_STATUS and
        // other extras to this intent when it sends the result.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(context, requestCode.incrementAndGet(), intent, flags)
                .getIntentSender();
    }
}
