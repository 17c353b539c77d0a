/*
 * Reads the Android SMS and MMS content providers and turns threads and messages into Capacitor
 * JSObject and JSArray values. getConversations first caches canonical addresses, counts unread
 * inbox rows per thread, and gathers the SIM ids seen per thread, then walks the conversation list
 * to build one object per thread that has messages. getThreadMessages pages one thread by querying
 * the SMS and MMS stores separately, newest first, and then merging and trimming them to one page.
 * MMS bodies are built from the subject and the text parts, and other parts become attachment
 * entries. Helpers decode MMS charsets, read part bytes under a size cap, and fetch an MMS address
 * row; contact names come from SharedHolder lookups.
 */
package app.sms;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import androidx.core.content.ContextCompat;

import cloud.ixvoro.mobile.phone.SortComparator;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.SharedHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SmsMmsProvider {
    /**
     * Maps the numeric ids listed in a thread's recipient ids to address strings; getConversations
     * loads the whole table into a cache.
     */
    public static final Uri canonicalAddressesUri =
            Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * Holds the parts of all MMS messages; getThreadMessages filters it by message id and reads
     * the parts in sequence order.
     */
    public static final Uri mmsPartUri = Uri.parse("content://mms/part");

    // True only when this app is the default SMS app and holds READ_SMS
    public static boolean hasReadSmsPermission(Context context) {
        return isDefaultSmsApp(context) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scans every row of uri that has a SIM id of 0 or more. For each thread it records the set of
     * SIM ids seen and the [date in ms, simId] of the newest row. dateScale turns stored dates
     * into milliseconds: getConversations passes 1 for SMS and 1000 for MMS. Any exception ends
     * the scan silently and leaves the maps as filled so far.
     */
    public static void collectThreadSims(
            ContentResolver contentResolver,
            Uri uri,
            int dateScale,
            HashMap<Long, Set<Integer>> threadSims,
            HashMap<Long, long[]> latestThreadSim
    ) {
        try (Cursor cursor = contentResolver.query(
                uri,
                new String[]{
                        Telephony.TextBasedSmsColumns.THREAD_ID,
                        Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID,
                        Telephony.TextBasedSmsColumns.DATE
                },
                Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID + ">=0",
                null,
                null)) {
            while (cursor != null && cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                int simId = cursor.getInt(1);
                // Example: an MMS date of 5 seconds with scale 1000 becomes 5000, which compares
                // directly with SMS millisecond dates.
                long date = cursor.getLong(2) * dateScale;
                Set<Integer> sims = threadSims.get(threadId);
                if (sims == null) {
                    // LinkedHashSet keeps first-seen order, so the per-thread SIM list later
                    // follows cursor order.
                    sims = new LinkedHashSet<>();
                    threadSims.put(threadId, sims);
                }
                sims.add(simId);
                long[] latest = latestThreadSim.get(threadId);
                // The comparison is strictly greater, so on a tie the row seen first stays.
                // getConversations scans SMS before MMS, so an SMS wins a tie with an MMS.
                if (latest == null || date > latest[0]) {
                    latestThreadSim.put(threadId, new long[]{date, simId});
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds one to a thread's count for each row matching the caller's where filter, and adds to
     * counts already in the map. Unlike collectThreadSims, query exceptions propagate to the
     * caller.
     */
    public static void countUnreadByThread(
            ContentResolver contentResolver,
            Uri uri,
            String where,
            HashMap<Long, Integer> unreadCounts
    ) {
        try (Cursor cursor = contentResolver.query(
                uri,
                new String[]{Telephony.BaseMmsColumns.THREAD_ID},
                where,
                null,
                null)) {
            while (cursor != null && cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                Integer count = unreadCounts.get(threadId);
                // Example: a thread id that appears in three rows ends with a count of 3, or with
                // 3 more if the map already held it.
                unreadCounts.put(threadId, (count == null ? 0 : count) + 1);
            }
        }
    }

    /**
     * Writes one address row with its type and a charset of 106, which decodeCharset treats as
     * UTF-8, into the given canonical addresses table.
     */
    public static void insertCanonicalAddress(
            ContentResolver contentResolver,
            Uri canonicalAddressesUri,
            String address,
            int type
    ) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Addr.ADDRESS, address);
        values.put(Telephony.Mms.Addr.TYPE, type);
        values.put(Telephony.Mms.Addr.CHARSET, 106);
        contentResolver.insert(canonicalAddressesUri, values);
    }

    /**
     * On Android Q and later, when the SMS role exists, the answer comes only from RoleManager. On
     * older versions, or when the role is unavailable, the app's package name is compared with the
     * default SMS package; a null default package gives false.
     */
    public static boolean isDefaultSmsApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return TypefaceRoleCompat.isSmsRoleHeld(roleManager);
            }
        }
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        return context.getPackageName().equals(defaultSmsPackage);
    }

    /**
     * Returns {messages, more} for one thread. Each store (SMS and MMS) is read newest first,
     * holding at most maxResults rows and older than beforeDate in ms when that is positive. The
     * two lists are merged, sorted, and cut to maxResults. more is true when either store had rows
     * left or the merge was cut. Contact names are added only for received messages that have an
     * address.
     */
    public static JSObject getThreadMessages(
            Context context,
            long threadId,
            long beforeDate,
            int maxResults
    ) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<JSObject> all = new ArrayList<>();
        String tidStr = String.valueOf(threadId);

        // Read up to maxResults from each store by date, then merge and trim
        // the combined page.
        String tail = (beforeDate > 0 ? " AND " + Telephony.TextBasedSmsColumns.DATE + "<?" : "");
        // The argument order matches the placeholders: the thread id first, then the date bound.
        String[] smsArgs = beforeDate > 0
                ? new String[]{tidStr, String.valueOf(beforeDate)}
                : new String[]{tidStr};
        int smsFetched = 0;
        boolean smsMore = false;
        try (Cursor smsCursor = contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                new String[]{
                        Telephony.Sms._ID,
                        Telephony.TextBasedSmsColumns.ADDRESS,
                        Telephony.TextBasedSmsColumns.BODY,
                        Telephony.TextBasedSmsColumns.DATE,
                        Telephony.TextBasedSmsColumns.TYPE,
                        Telephony.TextBasedSmsColumns.READ,
                        Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID,
                        Telephony.TextBasedSmsColumns.STATUS
                },
                Telephony.TextBasedSmsColumns.THREAD_ID + "=? AND " +
                        Telephony.TextBasedSmsColumns.TYPE + "<>" + Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT + tail,
                smsArgs,
                Telephony.TextBasedSmsColumns.DATE + " DESC")) {
            while (smsCursor != null && smsCursor.moveToNext()) {
                // The post-increment lets exactly maxResults rows through, and the next row is
                // only a probe that sets the more flag. Example: with maxResults 20, rows 1 to 20
                // are added and row 21 stops the loop; with maxResults 0 nothing is added.
                if (smsFetched++ >= maxResults) {
                    smsMore = true;
                    break;
                }
                JSObject message = new JSObject();
                // SMS and MMS ids come from separate tables and can collide, so the "s" and "m"
                // prefixes keep them distinct after the merge.
                message.put("id",
                        "s" + smsCursor.getLong(0));
                int type = smsCursor.getInt(4);
                // Every type except inbox counts as own, including failed and queued messages.
                message.put("own", type != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
                int status = smsCursor.isNull(7) ? -1 : smsCursor.getInt(7);
                message.put("status", switch (type) {
                    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX -> "received";
                    // A sent SMS reads as delivered only when its status lies from STATUS_COMPLETE
                    // up to, but not including, STATUS_PENDING. A NULL status (-1 here) or any
                    // higher status stays "sent".
                    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT ->
                            status < Telephony.TextBasedSmsColumns.STATUS_PENDING && status >= Telephony.TextBasedSmsColumns.STATUS_COMPLETE
                                    ? "delivered"
                                    : "sent";
                    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED -> "failed";
                    // Outbox, queued and any other type not listed fall through to "sending".
                    default -> "sending";
                });
                message.put("address",
                        smsCursor.getString(1));
                message.put("body",
                        smsCursor.getString(2) == null ? "" : smsCursor.getString(2));
                message.put("date",
                        smsCursor.getLong(3));
                message.put("read",
                        smsCursor.getInt(5) != 0);
                message.put("sim",
                        smsCursor.isNull(6) ? -1 : smsCursor.getInt(6));
                // SMS entries get an empty attachments array so that both kinds share one shape
                // after the merge.
                message.put("attachments", new JSArray());
                all.add(message);
            }
        }

        tail = (beforeDate > 0 ? " AND " + Telephony.BaseMmsColumns.DATE + "<?" : "");
        // MMS dates are stored in seconds, so the bound is scaled down. For example, 5000 ms
        // becomes 5.
        // It rounds up, so that an MMS earlier in the bound's own second still counts: 5500 ms becomes 6.
        String[] mmsArgs = beforeDate > 0
                ? new String[]{tidStr, String.valueOf((beforeDate + 999) / 1000)}
                : new String[]{tidStr};
        int mmsFetched = 0;
        boolean mmsMore = false;
        try (Cursor mmsCursor = contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                new String[]{
                        Telephony.Mms._ID,
                        Telephony.BaseMmsColumns.DATE,
                        Telephony.BaseMmsColumns.MESSAGE_BOX,
                        Telephony.BaseMmsColumns.READ,
                        Telephony.BaseMmsColumns.MESSAGE_TYPE,
                        Telephony.BaseMmsColumns.SUBJECT,
                        Telephony.BaseMmsColumns.SUBJECT_CHARSET,
                        Telephony.BaseMmsColumns.SUBSCRIPTION_ID
                },
                Telephony.BaseMmsColumns.THREAD_ID + "=? AND " +
                        Telephony.BaseMmsColumns.MESSAGE_BOX + "<>" + Telephony.BaseMmsColumns.MESSAGE_BOX_DRAFTS + tail,
                mmsArgs,
                Telephony.BaseMmsColumns.DATE + " DESC")) {
            while (mmsCursor != null && mmsCursor.moveToNext()) {
                // This is the same single-row probe as the SMS loop, and it sets mmsMore.
                if (mmsFetched++ >= maxResults) {
                    mmsMore = true;
                    break;
                }
                long id = mmsCursor.getLong(0);
                int box = mmsCursor.getInt(2);

                JSObject message = new JSObject();
                message.put("id", "m" + id);
                message.put("own", box != Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX);
                int messageType = mmsCursor.getInt(4);
                // A notification-type row reports "pending" whatever its box is; otherwise the box
                // picks the status, and unknown boxes read as "sending".
                message.put("status", messageType == MESSAGE_TYPE_NOTIFICATION_IND
                        ? "pending"
                        : box == Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX
                        ? "received"
                        : box == Telephony.BaseMmsColumns.MESSAGE_BOX_SENT
                        ? "sent"
                        : box == Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED ? "failed" : "sending");
                // The address row is looked up only for inbox messages; own MMS get a null
                // address, so the contact-name pass later skips them.
                message.put("address", box == Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX
                        ? readMmsFromAddress(contentResolver, id)
                        : null);
                message.put("date",
                        mmsCursor.getLong(1) * 1000);
                message.put("read",
                        mmsCursor.getInt(3) != 0);
                message.put("sim",
                        mmsCursor.isNull(7) ? -1 : mmsCursor.getInt(7));

                StringBuilder bodyBuilder = new StringBuilder();
                // The subject is decoded by its charset id and, when not empty, becomes the first
                // line of the body.
                String subject = decodeCharset(mmsCursor.getString(5), mmsCursor.getInt(6));
                if (!subject.isEmpty()) bodyBuilder.append(subject);
                JSONArray attachments = new JSArray();
                try (Cursor partCursor = contentResolver.query(
                        mmsPartUri,
                        new String[]{
                                Telephony.Mms.Part._ID,
                                Telephony.Mms.Part.CONTENT_TYPE,
                                Telephony.Mms.Part.TEXT,
                                Telephony.Mms.Part.NAME,
                                Telephony.Mms.Part.CONTENT_LOCATION
                        },
                        Telephony.Mms.Part.MSG_ID + "=?",
                        new String[]{String.valueOf(id)},
                        Telephony.Mms.Part.SEQ)) {
                    while (partCursor != null && partCursor.moveToNext()) {
                        // Lowercasing with Locale.ROOT makes the type checks case-insensitive; a
                        // NULL type becomes "" and ends up as an attachment.
                        String type = partCursor.getString(1) == null ? "" : partCursor.getString(1).toLowerCase(Locale.ROOT);
                        // The SMIL layout part is neither text nor attachment and is dropped.
                        if (type.equals(SmsMmsProvider.MMS_MIME_SMIL)) continue;
                        // A prefix match also accepts types with parameters, such as "text/plain;
                        // charset=utf-8".
                        if (type.startsWith(SmsMmsProvider.MMS_MIME_TEXT_PLAIN)) {
                            String text;
                            if (partCursor.getString(2) != null) {
                                text = partCursor.getString(2);
                            } else {
                                // Text stored as part data is read only up to 1 MiB
                                byte[] bytes = SmsMmsProvider.readMmsPartBytes(
                                        contentResolver, partCursor.getLong(0), 1048576);
                                text = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                            }
                            if (text != null && !text.isEmpty()) {
                                // A newline is added only when something is already in the body.
                                // Example: subject "Hi" and text "there" give "Hi\nthere".
                                bodyBuilder.append(bodyBuilder.length() > 0 ? "\n" : "").append(text);
                            }
                            // Text parts are never listed as attachments.
                            continue;
                        }
                        JSObject attachment = new JSObject();
                        attachment.put("id",
                                String.valueOf(partCursor.getLong(0)));
                        attachment.put("type", type);
                        // The part name is used when present, otherwise the content location,
                        // which may also be null.
                        attachment.put("name", partCursor.getString(3) != null
                                ? partCursor.getString(3) : partCursor.getString(4));
                        attachments.put(attachment);
                    }
                }
                message.put("body", bodyBuilder.toString());
                message.put("attachments", attachments);
                all.add(message);
            }
        }

        // Each store adds up to maxResults entries, so the merged list can hold twice that before
        // the trim below keeps the first maxResults in SortComparator order.
        all.sort(new SortComparator(2));
        boolean more = smsMore || mmsMore;
        List<JSObject> messages = all;
        // Example: with maxResults 20, 15 SMS and 12 MMS give 27 entries; 20 are kept and more
        // becomes true even though neither store set its flag.
        if (messages.size() > maxResults) {
            messages = messages.subList(0, maxResults);
            more = true;
        }

        JSONArray messageArray = new JSArray();
        for (JSObject message : messages) messageArray.put(message);
        SharedHolder contactNames = new SharedHolder(context);
        for (int i = 0; i < messageArray.length(); i++) {
            JSObject message = (JSObject) messageArray.opt(i);
            String address = message.optString("address", null);
            // Only messages that are not own and have an address get a name key.
            if (address != null && !message.optBoolean("own")) {
                Object name = contactNames.lookupContactName(address);
                // JSONObject.NULL keeps the "name" key present with a JSON null when no contact
                // matches.
                message.put("name", name != null ? name : JSONObject.NULL);
            }
        }

        JSObject response = new JSObject();
        response.put("messages", messageArray);
        response.put("more", more);
        return response;
    }

    /**
     * Returns the first address of the filtered type from the message's addr rows, or null when
     * the cursor is null or empty.
     */
    public static String readMmsFromAddress(ContentResolver contentResolver, long messageId) {
        try (Cursor addrCursor = contentResolver.query(
                Uri.parse("content://mms/" + messageId + "/addr"),
                new String[]{Telephony.Mms.Addr.ADDRESS},
                Telephony.Mms.Addr.TYPE + "=137",
                null,
                null)) {
            return addrCursor != null && addrCursor.moveToFirst() ? addrCursor.getString(0) : null;
        }
    }

    /**
     * Reads the content location, transaction id and subscription id (-1 when NULL) of one MMS
     * row, together with its address from readMmsFromAddress. It returns null when the row is
     * missing or the cursor is null.
     */
    public static JSObject getMmsNotificationInfo(Context context, long messageId) {
        try (Cursor pending = context.getContentResolver().query(
                Uri.parse("content://mms/" + messageId),
                new String[]{
                        Telephony.Mms.CONTENT_LOCATION,
                        Telephony.Mms.TRANSACTION_ID,
                        Telephony.BaseMmsColumns.SUBSCRIPTION_ID
                },
                null,
                null,
                null)) {
            if (pending != null && pending.moveToFirst()) {
                JSObject details = new JSObject();
                details.put("location", pending.getString(0));
                details.put("transaction", pending.getString(1));
                details.put("sub",
                        pending.isNull(2) ? -1 : pending.getInt(2));
                details.put("from",
                        readMmsFromAddress(context.getContentResolver(), messageId));
                return details;
            }
        }
        return null;
    }

    /**
     * Copies a part's stream in 16 KiB chunks. It returns null when the stream is null, when the
     * total goes over maxBytes, or on any exception, and exactly maxBytes is still accepted.
     * Example: with a cap of 1048576, a 1048577-byte part gives null.
     */
    public static byte[] readMmsPartBytes(ContentResolver contentResolver, long partId, int maxBytes) {
        try (InputStream input = contentResolver.openInputStream(
                Uri.parse("content://mms/part/" + partId))) {
            if (input == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            // The loop stops when read returns -1 at end of stream, or returns 0.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                if (output.size() > maxBytes) return null;
            }
            return output.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns "" for null text. Charset ids 0, 106 and 3 return the text unchanged. For other ids,
     * the text is re-encoded and decoded with the charset name from MmsCharsets; any failure
     * returns the original text.
     */
    public static String decodeCharset(String text, int charsetId) {
        if (text == null) return "";
        // 0: unset, 106: UTF-8, 3: US-ASCII
        if (charsetId == 0 || charsetId == 106
                || charsetId == 3) {
            return text;
        }
        try {
            // ISO-8859-1 turns each char up to 255 into the byte of the same value, and
            // String.getBytes writes '?' for higher chars, before the named charset decodes those
            // bytes.
            return new String(text.getBytes("ISO-8859-1"), MmsCharsets.nameForId(charsetId));
        } catch (Exception ignored) {
            return text;
        }
    }

    public static final Uri conversationsUri =
            Uri.parse("content://mms-sms/conversations?simple=true");

    // MMS mime constants
    static final String MMS_MIME_SMIL = "application/smil";
    static final String MMS_MIME_TEXT_PLAIN = "text/plain";
    /**
     * getThreadMessages compares MESSAGE_TYPE against this value, and a match reports "pending".
     */
    static final int MESSAGE_TYPE_NOTIFICATION_IND = 130; // 0x82

    /**
     * Builds one entry per conversation with messages, newest thread first. Each entry has
     * parallel address and name arrays, the decoded snippet, the date, the unread count, an
     * attachment flag, and the SIM ids. Lookup data is gathered once before the thread loop so
     * that no per-thread queries are needed.
     */
    public static JSArray getConversations(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        HashMap<Long, String> addressCache = new HashMap<>();
        try (Cursor addressCursor = contentResolver.query(
                canonicalAddressesUri, null, null, null, null)) {
            // A null cursor leaves both indexes at -1 and the loop never runs; a missing column
            // throws instead.
            int idColumnIndex = addressCursor == null ? -1
                    : addressCursor.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns._ID);
            int addressColumnIndex = addressCursor == null ? -1
                    : addressCursor.getColumnIndexOrThrow(Telephony.CanonicalAddressesColumns.ADDRESS);
            while (addressCursor != null && addressCursor.moveToNext()) {
                addressCache.put(addressCursor.getLong(idColumnIndex), addressCursor.getString(addressColumnIndex));
            }
        }

        // Unread counts per thread, across SMS and MMS
        HashMap<Long, Integer> unreadCounts = new HashMap<>();
        // SMS unread counts cover only inbox rows with read=0, so unread own messages never count.
        countUnreadByThread(contentResolver, Telephony.Sms.CONTENT_URI,
                "read=0 AND type=" + Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX, unreadCounts);
        // MMS unread counts use the same rule through the inbox message box.
        countUnreadByThread(contentResolver, Telephony.Mms.CONTENT_URI,
                "read=0 AND " + Telephony.Mms.MESSAGE_BOX + "=" + Telephony.Mms.MESSAGE_BOX_INBOX, unreadCounts);

        // SIMs that have messages in each thread, scanned once up front.
        // MMS rows store dates in seconds, so scale them to match stored milliseconds.
        HashMap<Long, Set<Integer>> threadSims = new HashMap<>();
        // threadId -> [epochMillis, simId] of the most recent message
        HashMap<Long, long[]> latestThreadSim = new HashMap<>();
        collectThreadSims(contentResolver, Telephony.Sms.CONTENT_URI, 1,
                threadSims, latestThreadSim);
        // A scale of 1000 turns MMS seconds into milliseconds for the newest-SIM comparison with
        // SMS rows.
        collectThreadSims(contentResolver, Telephony.Mms.CONTENT_URI, 1000,
                threadSims, latestThreadSim);

        SharedHolder contactNames = new SharedHolder(context);
        JSArray result = new JSArray();
        String[] projection = {
                Telephony.ThreadsColumns._ID,
                Telephony.ThreadsColumns.DATE,
                Telephony.ThreadsColumns.RECIPIENT_IDS,
                Telephony.ThreadsColumns.SNIPPET,
                Telephony.ThreadsColumns.SNIPPET_CHARSET,
                Telephony.ThreadsColumns.HAS_ATTACHMENT,
                Telephony.ThreadsColumns.MESSAGE_COUNT
        };
        try (Cursor conversationsCursor = contentResolver.query(conversationsUri, projection,
                null, null, Telephony.ThreadsColumns.DATE + " DESC")) {
            while (conversationsCursor != null && conversationsCursor.moveToNext()) {
                // The check reads MESSAGE_COUNT, so threads that hold no messages produce no
                // entry.
                if (conversationsCursor.getInt(6) == 0) continue; // skip threads without messages

                long threadId = conversationsCursor.getLong(0);

                // Build address list — addresses and names parallel (null for unresolvable)
                JSONArray addresses = new JSArray();
                JSONArray names = new JSArray();
                String recipientIds = conversationsCursor.getString(2);
                if (recipientIds != null) {
                    // Runs of spaces split the ids after trimming; for example "3  5" gives "3"
                    // and "5". Blank input gives one empty element, which maps to null.
                    for (String recipientId : recipientIds.trim().split(" +")) {
                        String address;
                        if (recipientId.isEmpty()) {
                            address = null;
                        } else {
                            long canonicalId;
                            try {
                                canonicalId = Long.parseLong(recipientId);
                            } catch (NumberFormatException e) {
                                // A non-numeric id is looked up as -1, which finds nothing unless
                                // the cache holds that key.
                                canonicalId = -1L;
                            }
                            address = addressCache.get(canonicalId);
                        }
                        // Unresolved ids are dropped before either array is written, so addresses
                        // and names stay the same length and index-aligned.
                        if (address == null) continue;
                        addresses.put(address);
                        Object name = contactNames.lookupContactName(address);
                        names.put(name != null ? name : JSONObject.NULL);
                    }
                }

                JSObject conv = new JSObject();
                conv.put("id", String.valueOf(threadId));
                conv.put("addresses", addresses);
                conv.put("names", names);
                // The snippet goes through decodeCharset, so a NULL snippet becomes "".
                conv.put("snippet", decodeCharset(
                        conversationsCursor.getString(3),
                        conversationsCursor.getInt(4)));
                conv.put("date", conversationsCursor.getLong(1));
                conv.put("unread",
                        unreadCounts.containsKey(threadId) ? unreadCounts.get(threadId) : 0);
                conv.put("attachment",
                        conversationsCursor.getInt(5) != 0);
                // The SIM list puts the SIM of the newest message first, then the other SIMs in
                // first-seen order without repeats. Example: newest on SIM 2 with the set {1, 2}
                // gives [2, 1].
                JSONArray simIds = new JSArray();
                long[] latest = latestThreadSim.get(threadId);
                if (latest != null) simIds.put((int) latest[1]);
                Set<Integer> sims = threadSims.get(threadId);
                if (sims != null) {
                    for (Integer simId : sims) {
                        // The boxed SIM id is unboxed and widened to long for the comparison, so
                        // the newest SIM is not added twice.
                        if (latest != null && simId == latest[1]) continue;
                        simIds.put(simId);
                    }
                }
                conv.put("sims", simIds);

                result.put(conv);
            }
        }
        return result;
    }

}
