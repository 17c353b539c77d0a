/*
 * Keeps this app's web-view sign-in cookies in step with an encrypted session record on disk, with
 * records published by signed peer apps, and with a session offered by the account app's content
 * provider. syncFromCookies captures the cookies into the record, or records a sign-out when they
 * disappear. reconcile gathers peer records and the provider's offer, picks the newest usable
 * session and applies one SyncAction by saving the record and writing or clearing cookies. Cookie
 * access is posted to the main thread with a five-second wait. Record loads and saves share the
 * class monitor, while the read-decide-write steps share lock. lastSessionId carries the cookie
 * session id from one pass to the next so a later pass can notice a sign-out.
 */
package app.websession;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.activity.CallableRunnable;
import androidx.activity.DispatchRunnable;

import policy.SessionPolicy;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.pass.R;

import lookup.SessionLookup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebSessionSync {
    public static volatile WebSessionSync instance;
    /**
     * Only these two cookie names are read from the web view, the provider and peer records, and
     * only they are kept.
     */
    public static final List SESSION_COOKIE_NAMES = Arrays.asList("KEYCLOAK_IDENTITY", "KEYCLOAK_SESSION");
    /**
     * reconcile queries this authority only when its provider resolves and the account app shares
     * this app's signature.
     */
    public static final Uri SESSION_PROVIDER_URI = Uri.parse("content://com.company.account.session");
    public final Context context;
    public final ExecutorService executor;
    /**
     * Session id last seen in the web-view cookies, or null once a sign-out was recorded or no
     * session was found; it tells a vanished session from one never seen.
     */
    public String lastSessionId;
    /**
     * Guards the load, decide and save steps on the record and cookies; peer and provider queries
     * run outside it.
     */
    public final Object lock;
    public final Handler mainHandler;

    public WebSessionSync(MainActivity mainActivity) {
        this.lock = new Object();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = mainActivity.getApplicationContext();
    }

    /**
     * Reads the whole file in 4096-byte chunks, stopping at the first read of zero or less. The
     * stream is closed on both paths, and a failure on close is attached to the original error.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            fileInputStream.close();
            return byteArray;
        } catch (Throwable e) {
            try {
                fileInputStream.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /**
     * Builds a session from the identity cookie's claims, which it expects as the middle of three
     * dot-separated parts, Base64-decoded to JSON. For example, iat 1700 and exp 1760 become
     * authTime 1700000 and expiresAt 1760000 ms.
     */
    public static WebSession sessionFromCookies(LinkedHashMap cookies) {
        String identity = (String) cookies.get("KEYCLOAK_IDENTITY");
        if (identity == null || identity.isEmpty()) {
            return null;
        }
        JSONObject claims = null;
        try {
            String[] parts = identity.split("\\.");
            if (parts.length == 3) {
                claims = new JSONObject(new String(Base64.decode(parts[1], 11), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        if (claims == null) {
            return null;
        }
        String sessionId = claims.optString("sid", null);
        String subject = claims.optString("sub", null);
        long issuedAt = claims.optLong("iat");
        long expiresAt = claims.optLong("exp");
        // optLong returns 0 for an absent claim, so this also rejects a missing iat or exp.
        if (sessionId == null || issuedAt <= 0 || expiresAt <= 0) {
            return null;
        }
        return new WebSession(issuedAt * 1000, sessionId, subject, expiresAt * 1000, false, cookies);
    }

    /**
     * Encrypts the serialized record under AES-GCM with the keystore key; the cipher picks a fresh
     * IV, which is written before the ciphertext for loadSession to read back. Being static
     * synchronized, it never overlaps loadSession.
     */
    public static synchronized void saveSession(Context context, WebSession webSession) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(serializeSession(webSession).getBytes(StandardCharsets.UTF_8));
        File file = new File(context.getNoBackupFilesDir(), "web-session.bin");
        File tmpFile = new File(file.getPath() + ".tmp");
        // Written to a temporary file first, then moved over the record
        FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
        try {
            fileOutputStream.write(cipher.getIV());
            fileOutputStream.write(encrypted);
            // Forces the bytes to storage before the rename, so the renamed file holds the full
            // record.
            fileOutputStream.getFD().sync();
            fileOutputStream.close();
        } catch (Throwable e) {
            try {
                fileOutputStream.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        // A failed rename leaves the old record in place and reaches the caller as an exception.
        if (!tmpFile.renameTo(file)) {
            throw new IllegalStateException("web session not saved");
        }
    }

    /**
     * Asks the account app's provider for its web session, optionally naming a session id. A
     * sign_in_required error yields a lookup with no session but the ended session id. Any other
     * error, no reply or no cookie bundle yields null.
     */
    public final SessionLookup queryProvider(String sessionId) {
        Bundle result = this.context.getContentResolver().call(SESSION_PROVIDER_URI, "web-session", sessionId, (Bundle) null);
        if (result == null) {
            return null;
        }
        String error = result.getString("error");
        if ("sign_in_required".equals(error)) {
            return new SessionLookup(null, result.getString("ended_sid"));
        }
        Bundle bundle = result.getBundle("cookies");
        if (error != null || bundle == null) {
            return null;
        }
        LinkedHashMap cookies = new LinkedHashMap();
        for (String name : (List<String>) SESSION_COOKIE_NAMES) {
            String value = bundle.getString(name);
            // Keeps a value only if it is non-empty, has no ';' and no leading or trailing
            // whitespace, so it can go into a cookie string unchanged.
            if (value != null && !value.isEmpty() && value.indexOf(59) < 0 && value.trim().equals(value)) {
                cookies.put(name, value);
            }
        }
        WebSession session = sessionFromCookies(cookies);
        // The offer counts only if its cookies form a session valid now whose sid and subject
        // equal what the provider stated.
        if (session != null && session.isValidAt(System.currentTimeMillis()) && Objects.equals(session.sessionId, result.getString("sid")) && Objects.equals(session.subject, result.getString("subject"))) {
            return new SessionLookup(session, null);
        }
        return null;
    }

    /**
     * Runs one pass over the cookies. A cookie session that is newer than the record is saved. If
     * the cookies hold none while lastSessionId still names the stored, not signed-out record, a
     * signed-out record is saved. Every exception is swallowed.
     */
    public final void syncFromCookies(boolean offMainThread) {
        try {
            WebSession current;
            boolean onMainThread;
            synchronized (this.lock) {
                current = loadSession(this.context);
                onMainThread = !offMainThread;
                WebSession fromCookies = readCookies(onMainThread);
                if (fromCookies != null) {
                    String cookieSessionId = fromCookies.sessionId;
                    this.lastSessionId = cookieSessionId;
                    // Same id with an equal or older auth time means the record is current; stored
                    // authTime 5000 and cookie authTime 5000 skip the save.
                    if (cookieSessionId == null || (current != null && Objects.equals(current.sessionId, cookieSessionId) && fromCookies.authTime <= current.authTime)) {
                        return;
                    }
                    saveSession(this.context, fromCookies);
                    Log.i("SessionSync", "captured");
                    return;
                }
                String lastId = this.lastSessionId;
                // With no earlier id, no record, an already signed-out record or a record of
                // another session, nothing is marked as ended and the tracked id is dropped.
                if (lastId == null || current == null || current.signedOut || !lastId.equals(current.sessionId)) {
                    this.lastSessionId = null;
                    return;
                }
            }
            // The cookies of the last seen session are gone: record a sign-out newer than every known copy
            long authTime = current.authTime;
            // Peer records are fetched only when offMainThread is set; otherwise only the local
            // authTime counts.
            if (offMainThread) {
                ArrayList peerSessions = loadPeerSessions();
                Iterator it = peerSessions.iterator();
                while (it.hasNext()) {
                    WebSession webSession = (WebSession) it.next();
                    if (webSession != null && current.sessionId.equals(webSession.sessionId)) {
                        authTime = Math.max(authTime, webSession.authTime);
                    }
                }
            }
            synchronized (this.lock) {
                // Re-checks under the lock, since peers were queried without it: cookies must
                // still be absent and the record still the same session, or another pass got there
                // first.
                if (readCookies(onMainThread) == null && current.isSameSession(loadSession(this.context))) {
                    // Adding 1 outranks every copy compared: stored 4000 and a peer at 4500 give
                    // 4501. It carries expiry 0 and no cookies.
                    WebSession signedOutSession = new WebSession(authTime + 1, current.sessionId, current.subject, 0L, true, null);
                    saveSession(this.context, signedOutSession);
                    Log.i("SessionSync", "signed out");
                }
                this.lastSessionId = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs off the main thread and throws nothing. adopt (create, resume, plugin sync) records a
     * sign-out against the peers' copies, then reconciles with the peers and the account app.
     * Without it (pause, and the provider before it serves the record) it only captures the
     * cookies or records their sign-out, reading the cookies on this thread and asking no peer,
     * so a peer's provider call never leads into the peers again.
     */
    public final void sync2(boolean adopt) {
        syncFromCookies(adopt);
        if (adopt) {
            try {
                reconcile();
            } catch (Exception e) {
                Log.i("SessionSync", "sync failed: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Waits up to five seconds for a posted task to complete the future, then flushes the cookie
     * store through CookieTask 1 on the main thread. A timeout throws and skips the flush.
     */
    public final void awaitMainThread() throws InterruptedException, ExecutionException, TimeoutException {
        CompletableFuture completableFuture = new CompletableFuture();
        this.mainHandler.post(new DispatchRunnable(9, completableFuture));
        completableFuture.get(5L, TimeUnit.SECONDS);
        runOnMainThread(new CookieTask(1));
    }

    /**
     * Reads the cookie header for the sign-in realm, directly when onMainThread is set, otherwise
     * through runOnMainThread. It keeps the two session names and turns them into a session, or
     * null.
     */
    public final WebSession readCookies(boolean onMainThread) throws InterruptedException, ExecutionException, TimeoutException {
        String cookie;
        if (onMainThread) {
            cookie = CookieManager.getInstance().getCookie("https://sso.company.example/realms/company/");
        } else {
            cookie = (String) runOnMainThread(new CookieTask(0));
        }
        LinkedHashMap cookies = new LinkedHashMap();
        if (cookie != null) {
            // Splits on ';', then at the first '=', so a value may itself hold '='; a part '
            // NAME=ab= ' gives value 'ab='.
            for (String part : cookie.split(";")) {
                int indexOf = part.indexOf(61);
                if (indexOf >= 0) {
                    String name = part.substring(0, indexOf).trim();
                    if (SESSION_COOKIE_NAMES.contains(name)) {
                        cookies.put(name, part.substring(indexOf + 1).trim());
                    }
                }
            }
        }
        return sessionFromCookies(cookies);
    }

    /**
     * Blocks up to five seconds for the main looper to run the callable. Called on the main
     * thread, it would time out, because the posted task cannot run until this call returns.
     */
    public final Object runOnMainThread(Callable callable) throws InterruptedException, ExecutionException, TimeoutException {
        CompletableFuture completableFuture = new CompletableFuture();
        this.mainHandler.post(new CallableRunnable(10, completableFuture, callable));
        return completableFuture.get(5L, TimeUnit.SECONDS);
    }

    // Collects the session records published by signed peer apps.
    public final ArrayList loadPeerSessions() {
        ArrayList sessions = new ArrayList();
        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Peers come from a string-array resource. This app's own package is skipped, and each
        // peer must expose a provider named after its package plus .websession and share this
        // app's signature.
        for (String peer : context.getResources().getStringArray(R.array.ixvoro_peers)) {
            if (!peer.equals(packageName)) {
                try {
                    if (packageManager.resolveContentProvider(peer.concat(".websession"), 0) != null && packageManager.checkSignatures(packageName, peer) == 0) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Uri uri = Uri.parse("content://" + peer.concat(".websession"));
                        Bundle result = contentResolver.call(uri, "get", (String) null, (Bundle) null);
                        String record = result != null ? result.getString("record") : null;
                        if (record != null) {
                            // A record that fails to parse throws into the catch, which skips just
                            // that peer.
                            sessions.add(parseSession(record));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return sessions;
    }

    /**
     * Chooses and applies one SyncAction. Peer records and the provider offer are gathered without
     * the lock. Under the lock, the record and cookies are re-read, a session is chosen, and saves
     * and cookie writes run before lastSessionId is updated.
     */
    public final SyncAction reconcile() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        ArrayList sessions = loadPeerSessions();
        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        SessionLookup lookup;
        try {
            // Without a resolvable, same-signed provider, lookup stays null, the same as a failed
            // query.
            if (packageManager.resolveContentProvider(SESSION_PROVIDER_URI.getAuthority(), 0) != null && packageManager.checkSignatures(context.getPackageName(), "com.company.account") == 0) {
                lookup = queryProvider(null);
                if (lookup != null) {
                    WebSession offered = lookup.session;
                    if (offered != null) {
                        ArrayList known = new ArrayList(sessions);
                        known.add(loadSession(context));
                        // If the known records (peers plus local) mark the offered session as
                        // ended, the provider is asked again naming that id. A second ended or
                        // missing session drops the offer.
                        if (SessionPolicy.isEnded(offered.sessionId, known)) {
                            lookup = queryProvider(offered.sessionId);
                            if (lookup != null) {
                                WebSession retried = lookup.session;
                                if (retried == null || SessionPolicy.isEnded(retried.sessionId, known)) {
                                    lookup = null;
                                }
                            } else {
                                lookup = null;
                            }
                        }
                    }
                }
            } else {
                lookup = null;
            }
        } catch (Exception e) {
            Log.i("SessionSync", "phone account unavailable: " + e.getClass().getSimpleName());
            lookup = null;
        }
        SyncAction syncAction;
        synchronized (this.lock) {
            long currentTimeMillis = System.currentTimeMillis();
            WebSession stored = loadSession(this.context);
            WebSession fromCookies = readCookies(false);
            // The local record, possibly null, joins the list, so each later choice and isEnded
            // check sees it.
            sessions.add(stored);
            WebSession chosen;
            WebSession offered;
            // A local or peer record replaces the offer only if it is valid now, has the same
            // subject, is not ended and signed in later; offer authTime 2000 and a peer at 3000
            // pick the peer.
            if (lookup != null && (offered = lookup.session) != null) {
                chosen = offered;
                for (Object item : sessions) {
                    WebSession candidate = (WebSession) item;
                    if (candidate != null && candidate.isValidAt(currentTimeMillis) && Objects.equals(candidate.subject, offered.subject) && !SessionPolicy.isEnded(candidate.sessionId, sessions) && candidate.authTime > chosen.authTime) {
                        chosen = candidate;
                    }
                }
                // Valid cookies for another subject force SWITCH, and valid cookies of an ended
                // session force INJECT; other cases go to the policy.
                if (fromCookies != null && fromCookies.isValidAt(currentTimeMillis)) {
                    if (!Objects.equals(fromCookies.subject, chosen.subject)) {
                        syncAction = SyncAction.SWITCH;
                    } else if (SessionPolicy.isEnded(fromCookies.sessionId, sessions)) {
                        syncAction = SyncAction.INJECT;
                    } else {
                        syncAction = SessionPolicy.chooseAction(stored, chosen, fromCookies, currentTimeMillis);
                    }
                } else {
                    syncAction = SessionPolicy.chooseAction(stored, chosen, fromCookies, currentTimeMillis);
                }
            } else {
                // Without an offer, a sign_in_required reply may add a signed-out record. Then the
                // newest signed-out or still valid record wins, and on a tie the first one seen
                // stays.
                WebSession endedSession = null;
                if (lookup != null) {
                    endedSession = SessionPolicy.signedOutRecord(lookup.endedSessionId, sessions, fromCookies);
                }
                if (endedSession != null) {
                    sessions.add(endedSession);
                }
                chosen = null;
                for (Object item : sessions) {
                    WebSession candidate = (WebSession) item;
                    if (candidate != null && (candidate.signedOut || candidate.isValidAt(currentTimeMillis)) && (chosen == null || candidate.authTime > chosen.authTime)) {
                        chosen = candidate;
                    }
                }
                syncAction = SessionPolicy.chooseAction(stored, chosen, fromCookies, currentTimeMillis);
            }
            // Dispatches on the declaration order of SyncAction: 1 CAPTURE, 2 ADOPT, 3 INJECT, 4
            // SWITCH, 5 SIGN_OUT; NONE changes nothing.
            int ordinal = syncAction.ordinal();
            if (ordinal == 1) {
                saveSession(this.context, fromCookies);
            } else if (ordinal == 2) {
                saveSession(this.context, chosen);
            } else if (ordinal == 3) {
                // Cookie lifetime is the remaining time in whole seconds, never negative;
                // expiresAt 90500 at now 30000 gives 60.
                long max = Math.max(0L, (chosen.expiresAt - currentTimeMillis) / 1000);
                runOnMainThread(new CookieWriter(chosen, max));
                saveSession(this.context, chosen);
            } else if (ordinal == 4) {
                // SWITCH and SIGN_OUT first remove every web-view cookie and flush the cookie store.
                awaitMainThread();
                long max = Math.max(0L, (chosen.expiresAt - currentTimeMillis) / 1000);
                runOnMainThread(new CookieWriter(chosen, max));
                saveSession(this.context, chosen);
            } else if (ordinal == 5) {
                // SIGN_OUT writes no cookies back and only saves chosen.
                awaitMainThread();
                saveSession(this.context, chosen);
            }
            // Records what the cookies now hold: nothing after SIGN_OUT, chosen after INJECT or
            // SWITCH, otherwise what was read. This lets the next syncFromCookies spot a
            // disappearance.
            if (syncAction == SyncAction.SIGN_OUT) {
                fromCookies = null;
            } else if (syncAction == SyncAction.INJECT || syncAction == SyncAction.SWITCH) {
                fromCookies = chosen;
            }
            this.lastSessionId = fromCookies == null ? null : fromCookies.sessionId;
            // The suffix shows whether the provider answered, and whether with a session.
            Log.i("SessionSync", "sync " + syncAction + (lookup == null ? "" : lookup.session == null ? " (no phone account)" : " (phone account)"));
        }
        return syncAction;
    }

    /**
     * Parses a version 1 JSON record; any other version throws. Only the two session cookie names
     * are kept, and an empty sid becomes null. A missing exp reads as 0, while a missing at
     * throws.
     */
    public static WebSession parseSession(String record) throws JSONException {
        JSONObject json = new JSONObject(record);
        if (json.optInt("v") != 1) {
            throw new IllegalArgumentException("unknown web session version");
        }
        LinkedHashMap cookies = new LinkedHashMap();
        JSONObject cookieJson = json.optJSONObject("cookies");
        if (cookieJson != null) {
            Iterator<String> keys = cookieJson.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                if (SESSION_COOKIE_NAMES.contains(name)) {
                    cookies.put(name, cookieJson.getString(name));
                }
            }
        }
        String sessionId = json.optString("sid", null);
        return new WebSession(json.getLong("at"), Objects.equals(sessionId, "") ? null : sessionId, json.optString("sub", null), json.optLong("exp"), json.optBoolean("out"), cookies);
    }

    // The record file holds the 12-byte GCM IV followed by the ciphertext.
    public static synchronized WebSession loadSession(Context context) {
        File file = new File(context.getNoBackupFilesDir(), "web-session.bin");
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] bytes = readFileBytes(file);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses the first 12 bytes as the IV with a 128-bit tag; a file shorter than that, or
            // one that fails authentication, throws.
            cipher.init(2, getOrCreateKey(), new GCMParameterSpec(128, bytes, 0, 12));
            return parseSession(new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Any failure, including a key recreated after loss, deletes the record, so later
            // loads return null at once.
            file.delete();
            return null;
        }
    }

    /**
     * Returns the AES key stored under a fixed keystore alias, and on first use generates a
     * 256-bit key for GCM without padding.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.getKey("ixvoro.web-session", null) instanceof SecretKey) {
            return (SecretKey) keyStore.getKey("ixvoro.web-session", null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("ixvoro.web-session", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGenerator.generateKey();
    }

    /**
     * Writes the fields parseSession reads, tagged version 1. JSONObject.put drops a null sid or
     * sub, which parseSession then reads back as null.
     */
    public static String serializeSession(WebSession webSession) throws JSONException {
        JSONObject cookies = new JSONObject();
        for (Map.Entry entry : (Set<Map.Entry>) webSession.cookies.entrySet()) {
            cookies.put((String) entry.getKey(), entry.getValue());
        }
        return new JSONObject().put("v", 1).put("at", webSession.authTime).put("sid", webSession.sessionId).put("sub", webSession.subject).put("exp", webSession.expiresAt).put("out", webSession.signedOut).put("cookies", cookies).toString();
    }
}
