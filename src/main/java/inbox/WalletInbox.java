/*
 * Reads shared files into memory and hands them to the page through ImportQueue. ingest reads and
 * encodes each URI, then appends the whole batch and its skip count under the ImportQueue lock,
 * and runs the listener only after that. Running ingest on executor keeps batches in arrival
 * order.
 */
package inbox;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Takes files shared or opened into the app and queues them for the wallet page. */
public final class WalletInbox {
    /** Files larger than this are skipped. */
    static final int MAX_BYTES = 5 * 1024 * 1024;

    /** Reads off the UI thread, one batch after another. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WalletInbox() {}

    /**
     * Reads each URI through the resolver; readable files up to MAX_BYTES are queued, the others
     * counted as skipped. The intent's type stands in where the provider names none.
     */
    public static void ingest(List<Uri> uris, ContentResolver resolver, String type) {
        // Entries are gathered locally so the queue is touched once per batch and a listener never
        // sees part of a batch.
        ArrayList<ImportEntry> accepted = new ArrayList<>();
        int rejected = 0;
        for (Uri uri : uris) {
            try {
                byte[] bytes = read(resolver, uri);
                if (bytes == null) {
                    rejected++;
                    continue;
                }
                String mime = resolver.getType(uri);
                if (mime == null) {
                    mime = type == null || type.contains("*") ? "application/octet-stream" : type;
                }
                accepted.add(new ImportEntry(nameOf(resolver, uri), mime, Base64.encodeToString(bytes, Base64.NO_WRAP)));
            } catch (Exception exception) {
                rejected++;
            }
        }
        Runnable listener;
        synchronized (ImportQueue.class) {
            ImportQueue.pending.addAll(accepted);
            ImportQueue.skipped += rejected;
            // The listener is read under the lock but run after the lock is released, so its work
            // never holds up other batches being queued.
            listener = ImportQueue.listener;
        }
        if (listener != null) {
            listener.run();
        }
    }

    /** The content, or null when it is larger than MAX_BYTES. */
    private static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                // A provider that opens no stream throws here, and ingest counts the file as
                // skipped, just as it counts the null returned for an oversized file.
                throw new IOException("no stream");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The size check after each chunk stops as soon as the total passes 5,242,880 bytes,
            // so an oversized file is never fully buffered; a file of exactly MAX_BYTES is kept.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                if (output.size() > MAX_BYTES) {
                    return null;
                }
            }
            return output.toByteArray();
        }
    }

    /** The provider's display name, else the URI's last segment. */
    private static String nameOf(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        // Query failures such as a SecurityException are ignored so that the file still gets a
        // name from its URI; the last segment can itself be null.
        return uri.getLastPathSegment();
    }
}
