/*
 * Stores the vault and a queue of pending changes as AES-GCM files in the no-backup directory,
 * each sealed with its own AndroidKeyStore key made on first use. Saving goes through key, seal
 * and writeFile; loading goes through existingKey and open. savePasswordItem queues a change first
 * and then patches the vault when it can be read. The static JSON helpers below the file methods
 * work on vault objects in memory and touch no files. A vault key that waits for the device lock
 * shows up as PassLockedException from seal or open.
 */
package app.auth;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Log;

import androidx.credentials.provider.PendingIntentHandler;
import androidx.credentials.provider.ProviderGetCredentialRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local vault: the web app's vault JSON ({v:1, items:[...]}) encrypted with an AndroidKeyStore key that needs
 * the device lock (ixvoro.pass-vault), its status beside it, and the queue of local changes waiting for the web app
 * (pass-pending.bin), encrypted with a key that needs no authentication (ixvoro.pass-local), so autofill can queue a
 * login while the vault is locked. Every file operation holds the class lock.
 */
public final class LocalVault {

    private static final String TAG = "IxvoroPass";
    private static final String VAULT_KEY = "ixvoro.pass-vault";
    private static final String LOCAL_KEY = "ixvoro.pass-local";
    /**
     * The status file is plain JSON beside the sealed vault, so the item count and time of the
     * last save can be read without unlocking.
     */
    private static final String VAULT_FILE = "pass-vault.bin";
    private static final String STATUS_FILE = "pass-vault.json";
    private static final String PENDING_FILE = "pass-pending.bin";
    /** How long one unlock (device credential or strong biometric) keeps the vault key usable. */
    public static final int UNLOCK_SECONDS = 300;

    private LocalVault() {}

    /** The app's files that are never backed up: the keys stay on the device, so would the data. */
    public static File dataFile(Context context, String name) {
        return new File(context.getNoBackupFilesDir(), name);
    }

    /** A secure lock screen (PIN, pattern, password) is set: only then can the vault key exist. */
    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public static synchronized boolean isStored(Context context) {
        // Only the sealed file's existence is checked; this says nothing about whether the key
        // still exists or can open it.
        return dataFile(context, VAULT_FILE).exists();
    }

    /** {at, items} of the last stored vault; empty when none is stored. */
    public static synchronized JSONObject vaultStatus(Context context) {
        try {
            // Any failure, a missing file or bad JSON alike, gives an empty object, so callers can
            // read it with the opt methods.
            return new JSONObject(new String(Files.readAllBytes(dataFile(context, STATUS_FILE).toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /** Encrypts and stores the vault; throws PassLockedException while the device lock was not confirmed lately. */
    public static synchronized void saveVault(Context context, JSONObject vault) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Sealing comes first: when the key needs a fresh unlock, seal throws before either file
        // is written, so a locked save changes nothing on disk.
        byte[] sealed = seal(key(VAULT_KEY, true), vault.toString().getBytes(StandardCharsets.UTF_8));
        writeFile(dataFile(context, VAULT_FILE), sealed);
        // The status is written after the vault, so a crash between the two writes leaves the new
        // vault with the previous status. getItems counts objects only, so three objects and one
        // stray string report 3 items.
        JSONObject status = new JSONObject().put("at", now()).put("items", getItems(vault).size());
        writeFile(dataFile(context, STATUS_FILE), status.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The decrypted vault, or null when none is stored or it can't be read. Throws PassLockedException when the
     * vault key waits for the device lock.
     */
    public static synchronized JSONObject loadVault(Context context) throws PassLockedException {
        File file = dataFile(context, VAULT_FILE);
        if (!file.exists()) return null;
        try {
            // existingKey only looks the alias up, so a vault file whose key is gone reads as null
            // instead of getting a fresh key that could never open it.
            SecretKey key = existingKey(VAULT_KEY);
            if (key == null) return null;
            return new JSONObject(new String(open(key, Files.readAllBytes(file.toPath())), StandardCharsets.UTF_8));
        } catch (PassLockedException locked) {
            throw locked;
        } catch (Exception error) {
            Log.w(TAG, "vault not readable: " + error.getClass().getSimpleName());
            return null;
        }
    }

    public static synchronized void deleteVault(Context context) {
        // Only the vault and its status are deleted; the pending queue and both keys stay, so
        // queued changes outlive a deleted vault.
        dataFile(context, VAULT_FILE).delete();
        dataFile(context, STATUS_FILE).delete();
    }

    /** The queued local changes; empty when there are none or they can't be read. */
    public static synchronized JSONArray loadPending(Context context) {
        File file = dataFile(context, PENDING_FILE);
        try {
            SecretKey key = existingKey(LOCAL_KEY);
            // Without the file or the key there is nothing to read; both give an empty queue,
            // which is also what the first queueChange starts from.
            if (!file.exists() || key == null) return new JSONArray();
            return new JSONArray(new String(open(key, Files.readAllBytes(file.toPath())), StandardCharsets.UTF_8));
        } catch (Exception error) {
            Log.w(TAG, "pending changes not readable: " + error.getClass().getSimpleName());
            return new JSONArray();
        }
    }

    /** Adds a change ({id, at, type, ...}) to the queue the web app reads with pending(). */
    public static synchronized void queueChange(Context context, JSONObject change) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Read, append and write all happen under the class lock, so changes queued from two
        // threads both end up in the file. The first queued change also creates the local key,
        // through savePending.
        JSONArray pending = loadPending(context);
        pending.put(change);
        savePending(context, pending);
    }

    /** Drops the changes with these ids, once the web app has taken them. */
    public static synchronized void removePending(Context context, Set<String> ids) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONArray pending = loadPending(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject change = pending.optJSONObject(i);
            // Entries that are not objects are kept. optString gives "" for a missing id, so such
            // a change is dropped only when ids contains the empty string.
            if (change == null || !ids.contains(change.optString("id"))) kept.put(pending.get(i));
        }
        savePending(context, kept);
    }

    /**
     * Stores a login given by the user (autofill save, credential-provider create): queued for the web app, and put
     * in the vault at once when the vault is readable. The queued change and the new item share one id.
     */
    public static synchronized void savePasswordItem(Context context, String origin, String username,
            String password, String name) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        JSONObject vault = null;
        try {
            vault = loadVault(context);
        } catch (PassLockedException ignored) {
            // Queued only; the web app brings it back with the next stored vault.
        }
        // space stays null when the vault is locked, absent or has no defaultSpace; the queued
        // change then carries JSON null.
        String space = vault == null ? null : defaultSpace(vault);
        // The UUID is both the change's id, which removePending later drops it by, and the id of
        // the new item in the vault.
        String id = UUID.randomUUID().toString();
        // A null name becomes "". Username and password go in as given, and org.json's put with a
        // null value removes the key, so a null username is left out.
        JSONObject entry = new JSONObject().put("name", name == null ? "" : name).put("username", username)
                .put("password", password).put("urls", new JSONArray().put(origin));
        // The change is queued before the vault is touched, so if the later save fails with some
        // other exception, the login is already on disk in the queue.
        queueChange(context, new JSONObject().put("id", id).put("at", now()).put("type", "login")
                .put("space", space == null ? JSONObject.NULL : space).put("itemId", JSONObject.NULL)
                .put("item", entry));
        // A vault without an items array is left alone, so only the queued change carries the
        // login.
        if (vault != null && vault.optJSONArray("items") != null) {
            // newItem copies the entry, so the item in the vault and the queued change's item are
            // separate objects.
            vault.getJSONArray("items").put(newItem(id, space, entry));
            try {
                saveVault(context, vault);
            } catch (PassLockedException ignored) {
                // Locked in between: the queued change carries it.
            }
        }
    }

    /** The vault's items (objects only). */
    public static ArrayList<JSONObject> getItems(JSONObject vault) {
        // A null vault, or one without items, gives an empty list; strings, numbers and nulls in
        // the array are skipped.
        ArrayList<JSONObject> items = new ArrayList<>();
        JSONArray array = vault == null ? null : vault.optJSONArray("items");
        if (array == null) return items;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) items.add(item);
        }
        return items;
    }

    /**
     * The logins for a site or an app. {@code site} is a host, an rpId or an origin URL: an item matches when one of
     * its URLs has that host or a parent of it ("www." ignored). Without a site, {@code packageName} matches items
     * holding "androidapp://<package>".
     */
    public static ArrayList<JSONObject> matchItems(String site, String packageName, JSONObject vault) {
        ArrayList<JSONObject> matches = new ArrayList<>();
        String host = site == null ? null : hostOf(site);
        for (JSONObject item : getItems(vault)) {
            // An item without a kind counts as a login; items of any other kind never match.
            if (!"login".equals(item.optString("kind", "login"))) continue;
            for (String url : extractValues(item)) {
                String itemHost = hostOf(url);
                // App URLs are recognised without regard to case. A host-based search never
                // matches them, and a package search matches nothing else.
                boolean app = url.toLowerCase(Locale.ROOT).startsWith("androidapp://");
                if (host != null ? !app && itemHost != null
                        && (host.equals(itemHost) || host.endsWith("." + itemHost))
                        : packageName != null && app && packageName.equalsIgnoreCase(url.substring(13))) {
                    matches.add(item);
                    // Stops at the first matching URL, so each item appears at most once.
                    break;
                }
            }
        }
        return matches;
    }

    public static JSONObject findItem(String id, JSONObject vault) {
        // Linear search over getItems; a null id finds nothing, and among duplicate ids the first
        // wins.
        if (id == null) return null;
        for (JSONObject item : getItems(vault)) {
            if (id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /** A login item made from a locally created entry (name, username, urls, ...). */
    public static JSONObject newItem(String id, String space, JSONObject entry) throws JSONException {
        // The entry is copied through its JSON text, so later changes to the entry don't reach the
        // item. id and kind are set after the copy and replace any the entry had.
        JSONObject item = new JSONObject(entry.toString()).put("id", id).put("kind", "login");
        item.put("space", space == null ? JSONObject.NULL : space);
        return item;
    }

    /** The space new items go to: the vault's defaultSpace, or null. */
    public static String defaultSpace(JSONObject vault) {
        // An absent key also gives null, since isNull is true for names with no mapping; a value
        // that is not a string comes back as its text.
        return vault == null || vault.isNull("defaultSpace") ? null : vault.optString("defaultSpace");
    }

    /** An item's URLs. */
    public static ArrayList<String> extractValues(JSONObject item) {
        ArrayList<String> urls = new ArrayList<>();
        JSONArray array = item.optJSONArray("urls");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Empty entries are dropped, so hostOf never receives an empty string from here.
                if (!array.optString(i).isEmpty()) urls.add(array.optString(i));
            }
        }
        return urls;
    }

    /** The current time, ISO 8601 in UTC, as the web app writes it. */
    public static String now() {
        // SimpleDateFormat is not thread-safe, so each call builds its own. The literal 'Z' is
        // correct only because the zone is set to UTC below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The credential-provider get request a PendingIntent delivered, or null. */
    public static ProviderGetCredentialRequest parseRequest(Intent intent) {
        if (Build.VERSION.SDK_INT < 34) return null;
        return PendingIntentHandler.retrieveProviderGetCredentialRequest(intent);
    }

    private static String hostOf(String site) {
        String host = site.contains("://") ? Uri.parse(site).getHost() : site;
        if (host == null || host.isEmpty()) return null;
        host = host.toLowerCase(Locale.ROOT);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static void savePending(Context context, JSONArray pending) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        writeFile(dataFile(context, PENDING_FILE),
                seal(key(LOCAL_KEY, false), pending.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static SecretKey existingKey(String alias) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has to be loaded with null before lookups; getKey gives null for an
        // alias that does not exist.
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(alias, null);
    }

    /** The AES-256 key under this alias, made on first use; the vault key works only after a recent unlock. */
    private static SecretKey key(String alias, boolean unlockRequired) throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // An existing key is returned as it is, whatever unlockRequired says; the flag shapes only
        // a key made here.
        SecretKey key = existingKey(alias);
        if (key != null) return key;
        // The key is limited to GCM without padding, the same transformation that seal and open
        // request.
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        if (unlockRequired) {
            spec.setUserAuthenticationRequired(true);
            // setUserAuthenticationParameters, from API 30, names both strong biometrics and the
            // device credential; older versions take only the validity period.
            if (Build.VERSION.SDK_INT >= 30) {
                spec.setUserAuthenticationParameters(UNLOCK_SECONDS,
                        KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
            } else {
                spec.setUserAuthenticationValidityDurationSeconds(UNLOCK_SECONDS);
            }
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    /** AES-GCM with the key store's own random IV: [IV length][IV][cipher text]. */
    private static byte[] seal(SecretKey key, byte[] plain) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            // No IV is passed, so the key store picks a random one. An expired unlock window
            // surfaces here as UserNotAuthenticatedException and becomes PassLockedException.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (UserNotAuthenticatedException locked) {
            throw new PassLockedException();
        }
        byte[] iv = cipher.getIV();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For a 12-byte IV, a 100-byte plain text seals to 1 + 12 + 100 + 16 = 129 bytes: the
        // length byte, the IV, the cipher text and its 128-bit tag.
        out.writeByte(iv.length);
        out.write(iv);
        out.write(cipher.doFinal(plain));
        return bytes.toByteArray();
    }

    private static byte[] open(SecretKey key, byte[] sealed) throws IOException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(sealed));
        byte[] iv = new byte[in.readUnsignedByte()];
        in.readFully(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            // The 128-bit tag length has to match the one the key store used when sealing.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        } catch (UserNotAuthenticatedException locked) {
            throw new PassLockedException();
        }
        // Skips the length byte and the IV: from 129 sealed bytes with a 12-byte IV, it decrypts
        // the 116 bytes from offset 13, checks the tag, and returns 100 bytes.
        return cipher.doFinal(sealed, 1 + iv.length, sealed.length - 1 - iv.length);
    }

    /** Written beside the file first, then renamed over it, so a crash leaves the old or the new content. */
    private static void writeFile(File file, byte[] data) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            // The bytes reach the storage device before the rename, so the renamed file is never
            // half-written.
            out.getFD().sync();
        }
        // A failed rename leaves the old file untouched, with the new content still in the .tmp
        // file beside it.
        if (!temp.renameTo(file)) throw new IOException("rename failed");
    }
}
