/*
 * Carries out SMS and MMS work against the Android Telephony providers: outgoing messages are
 * written to the outbox first, then handed to SmsManager with a broadcast PendingIntent naming
 * their row, so SmsResultReceiver can later move them to sent or failed through sent. MMS goes out
 * as a hand-built M-Send.req PDU written to a cache file shared through FileProvider. Incoming MMS
 * arrives as a notification PDU that readPdu parses, is stored as a pending row, and is filled in
 * by storeDownloaded once downloadMms has fetched it. Every arrival runs through received, which
 * notifies, tries the auto-reply and refreshes the page. Auto-reply settings and history share one
 * preferences file guarded by a lock on the class.
 */
package app.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import cloud.ixvoro.mobile.sms.SmsPlugin;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.SharedHolder;
import com.ixvoro.pass.R;

import content.ContentTypeInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mms.pdu.PduParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's SMS and MMS work as the default SMS app: sending, storing what arrives, MMS download,
 * blocked numbers and the auto-reply.
 */
public final class SmsOps {
    /**
     * Only static members; no instance is ever made.
     */
    private SmsOps() {
    }

    /** WSP well-known content types (WAP-230 table 40), indexed by their assigned number. */
    public static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vcalendar",
        "text/x-vcard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event", "multipart/*",
        "multipart/mixed", "multipart/form-data", "multipart/byteranges", "multipart/alternative",
        "application/*", "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
        "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
        "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
        "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
        "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff", "image/png",
        "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
        "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
        "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
        "application/vnd.wap.wbxml", "application/x-x968-cross-cert", "application/x-x968-ca-cert",
        "application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic", "text/vnd.wap.sl",
        "application/vnd.wap.slc", "text/vnd.wap.co", "application/vnd.wap.coc",
        "application/vnd.wap.multipart.related", "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
        "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
        "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
        "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml", "text/css",
        "application/vnd.wap.mms-message"
    };

    static final String TAG = "IxvoroSms";
    /** Broadcasts of the app's own pending intents, handled by SmsResultReceiver. */
    static final String ACTION_SENT = "cloud.ixvoro.mobile.sms.SENT";
    /**
     * Broadcast action for a finished MMS download; its data uri is the pending MMS row to fill
     * in.
     */
    static final String ACTION_DOWNLOADED = "cloud.ixvoro.mobile.sms.DOWNLOADED";
    /**
     * Extra holding the absolute path of the PDU file that goes with a send or download result.
     */
    static final String EXTRA_FILE = "ixvoro.sms.file";

    /** At most this many attachments, of at most this many bytes together, go in one MMS. */
    static final int MAX_ATTACHMENTS = 10;
    /**
     * The limit counts decoded bytes, not the length of the base64 text.
     */
    static final int MAX_ATTACHMENT_BYTES = 1024 * 1024;
    /**
     * Group 1 is the media type and group 3 the base64 payload; any ";key=value" parameters in
     * between are matched but dropped. Matching is case-insensitive, so the type is lowercased
     * after matching.
     */
    private static final Pattern DATA_URL =
        Pattern.compile("data:([a-z0-9.+-]+/[a-z0-9.+-]+)(;[^,;]+=[^,;]*)*;base64,([A-Za-z0-9+/=\\s]*)",
            Pattern.CASE_INSENSITIVE);

    /** At most this many auto-replies are kept in the history. */
    static final int HISTORY_SIZE = 200;
    /**
     * Longest accepted auto-reply message, counted in chars after trimming.
     */
    static final int MAX_REPLY_LENGTH = 480;

    /** The charset of a MIBenum; UTF-8 for one the app does not know (or 0, "any"). */
    public static Charset charsetFor(int mibEnum) {
        // Any failure to name or load the charset, including an unknown id, falls back to UTF-8
        // instead of failing the part.
        try {
            return Charset.forName(MmsCharsets.nameForId(mibEnum));
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** Checks the page's attachments: base64 data URLs, at most 10, 1 MiB together. */
    public static List<String> parseAttachments(JSArray list) throws AttachmentException {
        // A null list is the same as no attachments: an empty result, not an error.
        ArrayList<String> result = new ArrayList<>();
        if (list == null) return result;
        // The count is checked before any decoding, so eleven items fail at once whatever their
        // size.
        if (list.length() > MAX_ATTACHMENTS) throw new AttachmentException("Too many attachments");
        long total = 0;
        for (int i = 0; i < list.length(); i++) {
            Object item = list.opt(i);
            // Each item must be a String whose every char passes AsciiCharPredicate; anything
            // else, such as a number or JSON object, is rejected.
            if (!(item instanceof String) || !((String) item).chars().allMatch(new AsciiCharPredicate())) {
                throw new AttachmentException("Bad attachment");
            }
            // Each item is fully decoded here to learn its real size, and the running total is
            // checked after every item, so the error names the first attachment that pushes past 1
            // MiB. The strings are returned undecoded; send decodes them again.
            total += attachment((String) item, i).data.length;
            if (total > MAX_ATTACHMENT_BYTES) throw new AttachmentException("Attachments too large");
            result.add((String) item);
        }
        return result;
    }

    /** The part a data URL holds, named by its place in the message. */
    static MmsAttachment attachment(String dataUrl, int index) throws AttachmentException {
        // The whole string must match; a data URL with text around it is rejected.
        Matcher match = DATA_URL.matcher(dataUrl);
        byte[] data;
        try {
            // An invalid base64 payload makes Base64.decode throw IllegalArgumentException,
            // treated the same as no match.
            data = match.matches() ? Base64.decode(match.group(3), Base64.DEFAULT) : null;
        } catch (IllegalArgumentException e) {
            data = null;
        }
        // Empty payloads are rejected too, so every returned part has at least one byte.
        if (data == null || data.length == 0) throw new AttachmentException("Bad attachment");
        String type = match.group(1).toLowerCase(Locale.ROOT);
        // The extension is the subtype with everything but a-z and 0-9 removed:
        // "data:image/png;base64,..." at index 0 gives "attachment1.png", and "image/svg+xml"
        // gives extension "svgxml".
        String extension = type.substring(type.indexOf('/') + 1).replaceAll("[^a-z0-9]", "");
        return new MmsAttachment(data, type, "attachment" + (index + 1) + "." + extension);
    }

    /**
     * Sends an SMS (multipart when long), or an MMS for attachments or several recipients, and
     * stores it in its thread. Returns the thread id, or -1 when unknown.
     */
    public static long send(Context context, List<String> to, String body, List<String> attachments, int subId)
            throws Exception {
        // Only the default SMS app may write to the providers, so sending stops here before
        // anything is stored.
        if (!SmsMmsProvider.isDefaultSmsApp(context)) throw new NotDefaultSmsAppException();
        // The thread is looked up from the set of recipients, so a repeated address counts once;
        // -1 means the lookup failed and the provider picks the thread later.
        long threadId = threadOf(context, new HashSet<>(to));
        // One recipient and no attachments is the plain SMS path; several recipients or any
        // attachment turns it into an MMS.
        if (attachments.isEmpty() && to.size() == 1) return sendSms(context, threadId, to.get(0), body, subId);
        ArrayList<MmsAttachment> parts = new ArrayList<>();
        // A blank body adds no text part, so an MMS of attachments alone carries only those parts;
        // a non-blank body is always the first part, as UTF-8 text.
        if (!body.trim().isEmpty()) {
            MmsAttachment text = new MmsAttachment(body.getBytes(StandardCharsets.UTF_8), "text/plain", "text.txt");
            text.text = body;
            parts.add(text);
        }
        // Attachments are decoded again here, named in order: attachment1, attachment2, and so on.
        for (int i = 0; i < attachments.size(); i++) parts.add(attachment(attachments.get(i), i));
        sendMms(context, threadId, to, parts, subId);
        return threadId;
    }

    static SmsManager manager(int subId) {
        // A negative subId selects the default subscription instead of a specific SIM.
        return subId >= 0 ? SmsManager.getSmsManagerForSubscriptionId(subId) : SmsManager.getDefault();
    }

    private static long sendSms(Context context, long threadId, String to, String body, int subId) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, to);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        // The row starts in the outbox and is moved to sent or failed once the radio reports back.
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
        values.put(Telephony.Sms.SUBSCRIPTION_ID, subId);
        // Without a thread id the column is left out and the provider files the message itself;
        // the thread is read back below.
        if (threadId >= 0) values.put(Telephony.Sms.THREAD_ID, threadId);
        // A null row means nothing was stored; the message is still sent, but with no
        // PendingIntent, so no result is recorded.
        Uri row = resolver.insert(Telephony.Sms.CONTENT_URI, values);
        SmsManager sms = manager(subId);
        try {
            ArrayList<String> parts = sms.divideMessage(body);
            // The last part reports the outcome of the message.
            PendingIntent sent = row == null ? null : result(context, ACTION_SENT, row, null);
            if (parts.size() > 1) {
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                // Only the final entry carries the PendingIntent, so a three-part message reports
                // once, through its third part.
                for (int i = 0; i < parts.size(); i++) sentIntents.add(i == parts.size() - 1 ? sent : null);
                sms.sendMultipartTextMessage(to, null, parts, sentIntents, null);
            } else {
                sms.sendTextMessage(to, null, body, sent, null);
            }
        } catch (RuntimeException e) {
            // Not handed to the radio: the message leaves the outbox as failed.
            if (row != null) sent(context, row, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            // Rethrown after marking the row failed, so the caller sees the error and the stored
            // message does not stay in the outbox.
            throw e;
        }
        if (threadId < 0 && row != null) {
            // The provider filed the message in a thread of its choosing.
            try (Cursor cursor = resolver.query(row, new String[]{Telephony.Sms.THREAD_ID}, null, null, null)) {
                // On an empty or null cursor the thread id stays -1.
                if (cursor != null && cursor.moveToFirst()) threadId = cursor.getLong(0);
            }
        }
        return threadId;
    }

    private static void sendMms(Context context, long threadId, List<String> to, List<MmsAttachment> parts, int subId)
            throws IOException {
        // Eight random bytes become "T" plus sixteen lowercase hex digits, a 17-character
        // transaction id that also names the PDU file.
        byte[] id = new byte[8];
        new SecureRandom().nextBytes(id);
        StringBuilder transaction = new StringBuilder("T");
        for (byte b : id) transaction.append(String.format(Locale.ROOT, "%02x", b));
        byte[] pdu = sendRequest(transaction.toString(), to, parts);
        File file = pduFile(context, transaction + ".pdu");
        // The PDU must be on disk before the send, since SmsManager reads it through the content
        // uri given below.
        Files.write(file.toPath(), pdu);
        ContentValues values = new ContentValues();
        // Stored as a send request, matching the message type written into the PDU.
        values.put(Telephony.Mms.MESSAGE_TYPE, 128); // m-send-req
        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_OUTBOX);
        values.put(Telephony.Mms.READ, 1);
        values.put(Telephony.Mms.SEEN, 1);
        values.put(Telephony.Mms.TRANSACTION_ID, transaction.toString());
        values.put(Telephony.Mms.MESSAGE_SIZE, pdu.length);
        // The row and its parts are stored before sending; storeMms throws if the row cannot be
        // inserted, so nothing is sent without a stored message.
        Uri row = storeMms(context, threadId, values, null, to, subId, parts);
        // The result broadcast carries both the row and the PDU file, so the receiver can update
        // the row and handle the file.
        manager(subId).sendMultimediaMessage(context, pduUri(context, file), null, null,
            result(context, ACTION_SENT, row, file));
    }

    /**
     * Queues the download of a pending MMS from the carrier's MMSC; SmsResultReceiver stores what
     * arrives in the row of the notification, which already holds the sender.
     */
    public static void downloadMms(Context context, String location, String transactionId, String from,
            Integer subId, long mmsId) throws IOException {
        // The file is named by the MMS row id, so a retry of the same message reuses the name; the
        // old file is deleted first so stale bytes from an earlier attempt are never read as the
        // new download.
        File file = pduFile(context, "download-" + mmsId + ".pdu");
        Files.deleteIfExists(file.toPath());
        Log.i(TAG, "downloading MMS " + transactionId);
        Uri row = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsId);
        // A null subscription falls back to the default SmsManager through manager(-1).
        manager(subId == null ? -1 : subId).downloadMultimediaMessage(context, location, pduUri(context, file), null,
            result(context, ACTION_DOWNLOADED, row, file));
    }

    private static PendingIntent result(Context context, String action, Uri row, File file) {
        // The row uri is the intent's data, so intents for different rows are distinct
        // PendingIntents even though all use request code 0.
        Intent intent = new Intent(action, row, context, SmsResultReceiver.class);
        if (file != null) intent.putExtra(EXTRA_FILE, file.getPath());
        // With FLAG_UPDATE_CURRENT a second intent for the same row and action replaces the extras
        // of the first, such as a new file path.
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static File pduFile(Context context, String name) {
        // PDUs live in an "mms" folder of the cache dir; mkdirs does nothing when it already
        // exists.
        File dir = new File(context.getCacheDir(), "mms");
        dir.mkdirs();
        return new File(dir, name);
    }

    private static Uri pduUri(Context context, File file) {
        // The authority is the package name plus ".sms"; FileProvider.getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".sms", file);
    }

    /** Records the outcome of a send: the message moves to sent or failed. */
    static void sent(Context context, Uri row, int resultCode) {
        ContentValues values = new ContentValues();
        // Any result code but RESULT_OK counts as failure, including the generic failure that
        // sendSms sets itself.
        boolean ok = resultCode == Activity.RESULT_OK;
        // MMS and SMS rows are told apart by the uri prefix, because each provider keeps its box
        // in a different column.
        if (row.toString().startsWith(Telephony.Mms.CONTENT_URI.toString())) {
            values.put(Telephony.Mms.MESSAGE_BOX, ok ? Telephony.Mms.MESSAGE_BOX_SENT : Telephony.Mms.MESSAGE_BOX_FAILED);
        } else {
            values.put(Telephony.Sms.TYPE, ok ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_FAILED);
        }
        context.getContentResolver().update(row, values, null, null);
    }

    // ---- MMS PDUs (OMA MMS encapsulation over WSP)

    /** An MMS PDU as read: its headers and, for a message with a body, its parts. */
    static final class Pdu {
        /**
         * Message type byte from the 0x8C header; compared with the notification and retrieve
         * types by callers.
         */
        int type;
        String transactionId;
        String from;
        String subject;
        String location;
        String contentType;
        /**
         * Date, size and expiry keep 0 when their header is absent.
         */
        long date;
        long size;
        /**
         * Always absolute seconds since the epoch: a relative expiry is converted when read.
         */
        long expiry;
        /**
         * Filled only once the Content-Type header is reached.
         */
        final List<MmsAttachment> parts = new ArrayList<>();
    }

    /** Reads the headers of an MMS PDU, then its body: the parts of a multipart, else one part. */
    static Pdu readPdu(byte[] bytes) {
        // The parser starts at offset 0 and its position is read and moved directly by the code
        // below.
        PduParser parser = new PduParser(bytes, 0);
        Pdu pdu = new Pdu();
        // Headers are read until the data runs out or Content-Type is met; a PDU without a body,
        // such as a notification, ends here with no parts.
        while (parser.peek() >= 0) {
            int field = parser.readByte();
            switch (field) {
                case 0x84: { // Content-Type: the last header, the body follows
                    ContentTypeInfo type = parser.parseContentType();
                    pdu.contentType = type.contentType;
                    // Any WAP multipart type is split into parts; any other type makes the
                    // remaining bytes a single part.
                    if (type.contentType.startsWith("application/vnd.wap.multipart.")) {
                        readParts(parser, pdu.parts);
                    } else {
                        // Everything after the Content-Type value is the body, so its length is
                        // the total minus the current position.
                        byte[] data = parser.readBytes(bytes.length - parser.position);
                        pdu.parts.add(part(data, type, null));
                    }
                    // Content-Type is taken as the last header, so nothing after the body is read.
                    return pdu;
                }
                case 0x8C: pdu.type = parser.readByte(); break;
                case 0x98: pdu.transactionId = parser.readString(StandardCharsets.UTF_8); break;
                case 0x83: pdu.location = parser.readString(StandardCharsets.UTF_8); break;
                case 0x96: pdu.subject = parser.readText(); break;
                case 0x85: pdu.date = parser.readLongInteger(); break;
                case 0x8E: pdu.size = parser.readLongInteger(); break;
                case 0x89: { // From: value-length, then address-present-token 0x80 and the address
                    int length = parser.readValueLength();
                    int end = parser.position + length;
                    // Only the address-present form yields a sender; any other token leaves from
                    // null.
                    if (parser.readByte() == 0x80) pdu.from = address(parser.readText());
                    // The position jumps to the end the length announced, whatever was read, so an
                    // odd encoding inside the value cannot shift the headers that follow.
                    parser.position = end;
                    break;
                }
                case 0x88: { // Expiry: value-length, absolute (0x80) or relative (0x81) seconds
                    int length = parser.readValueLength();
                    int end = parser.position + length;
                    boolean absolute = parser.readByte() == 0x80;
                    long seconds = parser.readLongInteger();
                    // A relative expiry of 86400 seconds read now becomes the current epoch second
                    // plus one day.
                    pdu.expiry = absolute ? seconds : System.currentTimeMillis() / 1000 + seconds;
                    // As with From, the announced length decides where the next header starts.
                    parser.position = end;
                    break;
                }
                default:
                    // Other well-known headers are skipped without being read.
                    if (field >= 0x80) {
                        parser.skipField();
                    } else {
                        // An application header: its name, then its text value.
                        parser.position--;
                        parser.skipString();
                        parser.skipString();
                    }
            }
        }
        return pdu;
    }

    private static void readParts(PduParser parser, List<MmsAttachment> parts) {
        // The multipart body opens with the number of parts; each part then gives its headers
        // length and its data length before the headers.
        long count = parser.readUintvar();
        for (long i = 0; i < count; i++) {
            int headersLength = (int) parser.readUintvar();
            int dataLength = (int) parser.readUintvar();
            // The headers length counts the content type and every header after it, so their end
            // is known before reading them.
            int headersEnd = parser.position + headersLength;
            ContentTypeInfo type = parser.parseContentType();
            String location = null;
            while (parser.position < headersEnd) {
                int header = parser.peek();
                // Content-Location is the only part header kept; it later becomes the part's
                // filename.
                if (header == 0x8E) { // Content-Location
                    parser.position++;
                    location = parser.readString(StandardCharsets.UTF_8);
                } else if (header >= 0x80) {
                    parser.position++;
                    parser.skipValue();
                } else {
                    parser.skipString();
                    parser.skipString();
                }
            }
            // Resetting to the announced end keeps the following data aligned even when skipping
            // headers stopped short or ran past it.
            parser.position = headersEnd;
            parts.add(part(parser.readBytes(dataLength), type, location));
        }
    }

    private static MmsAttachment part(byte[] data, ContentTypeInfo type, String location) {
        // The part is named by its content-type name parameter, else by its location; a part with
        // neither has a null name.
        MmsAttachment part = new MmsAttachment(data, type.contentType, type.name != null ? type.name : location);
        // The filename prefers the opposite order: location first, then the name.
        part.filename = location != null ? location : type.name;
        // Only text/plain parts, with or without parameters, get decoded text, using the part's
        // charset or UTF-8 when that is unknown.
        if (type.contentType.startsWith("text/plain")) part.text = new String(data, charsetFor(type.charset));
        return part;
    }

    /** An address as it stands in a PDU ("+15551234/TYPE=PLMN"), without its type suffix. */
    private static String address(String value) {
        int type = value.indexOf("/TYPE=");
        // Text after "/TYPE=" is cut off; a value without that suffix is returned whole.
        return type < 0 ? value : value.substring(0, type);
    }

    /** An M-Send.req: from this device to the recipients, the parts as multipart/mixed. */
    static byte[] sendRequest(String transactionId, List<String> to, List<MmsAttachment> parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header order is fixed: message type, transaction id, version, From, the To list,
        // then Content-Type last, since everything after Content-Type is read as the body.
        out.write(new byte[]{(byte) 0x8C, (byte) 0x80}); // X-Mms-Message-Type: m-send-req
        out.write(0x98); // X-Mms-Transaction-ID
        text(out, transactionId);
        out.write(new byte[]{(byte) 0x8D, (byte) 0x92}); // X-Mms-MMS-Version: 1.2
        // From holds a value length of 1 and the insert-address-token, leaving the sender address
        // to be filled in later.
        out.write(new byte[]{(byte) 0x89, 0x01, (byte) 0x81}); // From: insert-address-token
        for (String recipient : to) {
            out.write(0x97); // To
            // E-mail addresses go as they are; numbers keep only +, digits, * and #, so "+1 (555)
            // 123-4567" is written as "+15551234567/TYPE=PLMN".
            text(out, recipient.contains("@") ? recipient : recipient.replaceAll("[^+0-9*#]", "") + "/TYPE=PLMN");
        }
        out.write(new byte[]{(byte) 0x84, (byte) (0x80 | 0x23)}); // Content-Type: multipart.mixed
        // The part count comes first, then each part as headers length, data length, headers and
        // data.
        uintvar(out, parts.size());
        for (MmsAttachment part : parts) {
            // The content type is built in its own buffer first because its byte length must be
            // written before it.
            ByteArrayOutputStream type = new ByteArrayOutputStream();
            text(type, part.contentType);
            // Parts with text are declared UTF-8, which matches how send encodes the body.
            if (part.text != null) type.write(new byte[]{(byte) 0x81, (byte) (0x80 | 106)}); // charset UTF-8
            if (part.name != null) {
                type.write(0x85); // name
                text(type, part.name);
            }
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            // The content type's length prefix; for a 40-byte type this writes 31 then 0x28.
            valueLength(headers, type.size());
            type.writeTo(headers);
            if (part.filename != null) {
                headers.write(0x8E); // Content-Location
                text(headers, part.filename);
            }
            // The headers length counts the value-length prefix, the content type and
            // Content-Location, but not the data.
            uintvar(out, headers.size());
            uintvar(out, part.data.length);
            headers.writeTo(out);
            out.write(part.data);
        }
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // A text starting with a byte of 0x80 or more is quoted, so it is not read as a code.
        if (bytes.length > 0 && (bytes[0] & 0xFF) >= 0x80) out.write(0x7F);
        out.write(bytes);
        // Every text ends with a zero byte, which also ends it for the reader.
        out.write(0);
    }

    private static void valueLength(ByteArrayOutputStream out, int length) {
        // Lengths up to 30 fit in one byte; longer ones get the marker 31 followed by a uintvar,
        // so 20 is written as a single byte 20.
        if (length <= 30) {
            out.write(length);
        } else {
            out.write(31);
            uintvar(out, length);
        }
    }

    private static void uintvar(ByteArrayOutputStream out, long value) {
        // Seven bits per byte, most significant group first, with the top bit set on every byte
        // but the last; the loop starts at the highest group that is not zero.
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0) shift -= 7;
        // For 300 the shift stops at 7, writing 0x82, then the last line writes 0x2C; 0 writes a
        // single 0x00 byte.
        for (; shift > 0; shift -= 7) out.write((int) (0x80 | ((value >> shift) & 0x7F)));
        out.write((int) (value & 0x7F));
    }

    // ---- the Telephony providers

    /** Writes an MMS row with its addresses and parts; returns its uri. */
    static Uri storeMms(Context context, long threadId, ContentValues values, String from, List<String> to,
            int subId, List<MmsAttachment> parts) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // MMS dates are stored in seconds, unlike the millisecond dates of SMS rows.
        values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
        values.put(Telephony.Mms.SUBSCRIPTION_ID, subId);
        // Every row stored here is marked multipart/mixed; storeDownloaded later replaces it with
        // the downloaded PDU's type.
        values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.mixed");
        if (threadId >= 0) values.put(Telephony.Mms.THREAD_ID, threadId);
        Uri row = resolver.insert(Telephony.Mms.CONTENT_URI, values);
        // Without a row nothing else can be stored, so this fails before addresses or parts.
        if (row == null) throw new IOException("MMS not stored");
        Uri addresses = Uri.withAppendedPath(row, "addr");
        // Address types: 137 From, 151 To.
        SmsMmsProvider.insertCanonicalAddress(resolver, addresses, from == null ? "insert-address-token" : from, 137);
        for (String recipient : to) SmsMmsProvider.insertCanonicalAddress(resolver, addresses, recipient, 151);
        storeParts(resolver, row, parts);
        return row;
    }

    /**
     * Parts are numbered by their place in the list, starting at 0.
     */
    static void storeParts(ContentResolver resolver, Uri row, List<MmsAttachment> parts) throws IOException {
        for (int i = 0; i < parts.size(); i++) {
            MmsAttachment part = parts.get(i);
            ContentValues values = new ContentValues();
            values.put(Telephony.Mms.Part.SEQ, i);
            values.put(Telephony.Mms.Part.CONTENT_TYPE, part.contentType);
            values.put(Telephony.Mms.Part.NAME, part.name);
            values.put(Telephony.Mms.Part.CONTENT_LOCATION, part.filename);
            // Text parts keep their content in the TEXT column with charset 106; other parts have
            // their bytes written to the part's own uri below.
            if (part.text != null) {
                values.put(Telephony.Mms.Part.CHARSET, 106);
                values.put(Telephony.Mms.Part.TEXT, part.text);
            }
            Uri stored = resolver.insert(Uri.withAppendedPath(row, "part"), values);
            // A failure stops at that part; parts already stored stay in the row.
            if (stored == null) throw new IOException("MMS part not stored");
            if (part.text == null) {
                try (OutputStream out = resolver.openOutputStream(stored)) {
                    if (out == null) throw new IOException("MMS part not stored");
                    out.write(part.data);
                }
            }
        }
    }

    /** Stores an arrived SMS (its PDUs joined) and answers it; returns its thread id. */
    static long receiveSms(Context context, String from, String body, long sentAt, int subId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, from);
        values.put(Telephony.Sms.BODY, body);
        // DATE is arrival time on this device in milliseconds, and DATE_SENT is the time the
        // sender's side gave.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.DATE_SENT, sentAt);
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put(Telephony.Sms.SUBSCRIPTION_ID, subId);
        // The thread is looked up for the single sender; on failure the column is left out and the
        // provider picks one.
        long threadId = threadOf(context, Collections.singleton(from));
        if (threadId >= 0) values.put(Telephony.Sms.THREAD_ID, threadId);
        context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        // The message is stored before received runs, so the notification, the auto-reply and the
        // refresh all see it.
        received(context, threadId, from, body, subId);
        return threadId;
    }

    /** Stores an MMS notification (m-notification-ind) as a pending MMS and answers it. */
    static void receiveMmsNotification(Context context, byte[] bytes, int subId) throws IOException {
        Pdu pdu = readPdu(bytes);
        // WAP pushes that are not MMS notifications, or lack a download location, are logged and
        // dropped without storing anything.
        if (pdu.type != SmsMmsProvider.MESSAGE_TYPE_NOTIFICATION_IND || pdu.location == null) {
            Log.w(TAG, "WAP push is no MMS notification: " + pdu.type);
            return;
        }
        // A missing sender becomes an empty address, so the thread lookup and the address row
        // still have a value.
        String from = pdu.from == null ? "" : pdu.from;
        long threadId = threadOf(context, Collections.singleton(from));
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_TYPE, SmsMmsProvider.MESSAGE_TYPE_NOTIFICATION_IND);
        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
        values.put(Telephony.Mms.READ, 0);
        values.put(Telephony.Mms.SEEN, 0);
        values.put(Telephony.Mms.CONTENT_LOCATION, pdu.location);
        values.put(Telephony.Mms.TRANSACTION_ID, pdu.transactionId);
        values.put(Telephony.Mms.MESSAGE_SIZE, pdu.size);
        values.put(Telephony.Mms.EXPIRY, pdu.expiry);
        if (pdu.subject != null) values.put(Telephony.Mms.SUBJECT, pdu.subject);
        // Stored with the sender only: no recipients and no parts, until the download fills them
        // in.
        storeMms(context, threadId, values, from, List.of(), subId, List.of());
        // With no subject, the notification and auto-reply use the app's generic MMS text.
        received(context, threadId, from, pdu.subject != null ? pdu.subject : context.getString(R.string.sms_mms), subId);
    }

    /** Stores a downloaded MMS (m-retrieve-conf) in the row of its notification. */
    static void storeDownloaded(Context context, Uri row, byte[] bytes) throws IOException {
        Pdu pdu = readPdu(bytes);
        // Anything but a retrieved message is rejected, so a stray PDU never overwrites the
        // pending row.
        if (pdu.type != 132) throw new IOException("not an MMS message: " + pdu.type);
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_TYPE, 132);
        values.put(Telephony.Mms.CONTENT_TYPE, pdu.contentType);
        // A missing date (0) keeps the date the notification was stored with.
        if (pdu.date > 0) values.put(Telephony.Mms.DATE, pdu.date);
        if (pdu.subject != null) {
            values.put(Telephony.Mms.SUBJECT, pdu.subject);
            values.put(Telephony.Mms.SUBJECT_CHARSET, 106);
        }
        ArrayList<MmsAttachment> parts = new ArrayList<>();
        // SMIL parts are dropped, so only the content parts are stored.
        for (MmsAttachment part : pdu.parts) if (!part.contentType.equals("application/smil")) parts.add(part);
        ContentResolver resolver = context.getContentResolver();
        // Parts are stored before the row is updated, so a part failure leaves the row still
        // marked as a notification.
        storeParts(resolver, row, parts);
        resolver.update(row, values, null, null);
    }

    private static long threadOf(Context context, Set<String> addresses) {
        try {
            // Failures become -1, which every caller treats as "let the provider choose the
            // thread".
            return Telephony.Threads.getOrCreateThreadId(context, addresses);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- what follows an arrival

    /** A message arrived: notify unless its thread is on screen, auto-reply, refresh the page. */
    static void received(Context context, long threadId, String from, String text, int subId) {
        // No notification when SmsPlugin.isShowing reports the thread is on screen.
        if (!SmsPlugin.isShowing(threadId)) notifyMessage(context, threadId, from, text);
        try {
            // A failed auto-reply is only logged, so the page refresh below still runs.
            autoReply(context, threadId, from, subId);
        } catch (Exception e) {
            Log.w(TAG, "auto-reply not sent", e);
        }
        SmsPlugin.refreshSoon();
    }

    private static void notifyMessage(Context context, long threadId, String from, String text) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The channel is created on every notification; creating one that exists does not add
        // another.
        manager.createNotificationChannel(
            new NotificationChannelCompat.Builder("sms", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.sms_channel))
                .build());
        // The title is the contact name when SharedHolder finds one, else the raw address.
        String name = new SharedHolder(context).lookupContactName(from);
        // A tap opens the thread in the app (SmsPlugin reads this action).
        Intent open = new Intent("cloud.ixvoro.mobile.sms.OPEN")
            .setClassName(context, "cloud.ixvoro.mobile.MainActivity")
            .putExtra("ixvoro.sms.thread", String.valueOf(threadId))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The thread id is both the request code and the notification id, so each thread has one
        // notification and tap intent, and a newer message replaces them.
        PendingIntent tap = PendingIntent.getActivity(context, (int) threadId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "sms")
            .setSmallIcon(R.drawable.ic_stat_ixvoro)
            .setContentTitle(name != null ? name : from)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(tap);
        try {
            // A SecurityException from notify is ignored, so storing and auto-reply go on without
            // a notification.
            manager.notify("sms", (int) threadId, notification.build());
        } catch (SecurityException e) {
            // Notifications are not allowed.
        }
    }

    // ---- auto-reply

    private static SharedPreferences autoReplyPrefs(Context context) {
        // Settings and history share this one preferences file, always read and written under the
        // class lock.
        return context.getApplicationContext().getSharedPreferences("ixvoro_auto_reply", Context.MODE_PRIVATE);
    }

    /**
     * Stores the auto-reply settings: {enabled, message}. An enabled auto-reply needs a message of
     * at most 480 characters; it answers each sender once from the time the settings are saved.
     */
    public static void setAutoReply(Context context, JSObject data) throws JSONException {
        // getBoolean throws JSONException when "enabled" is missing; a disabled reply may have an
        // empty message.
        boolean enabled = data.getBoolean("enabled");
        String message = data.optString("message", "").trim();
        if (enabled && message.isEmpty()) throw new IllegalArgumentException("message is required");
        // The length is checked after trimming, so 480 chars plus surrounding spaces is accepted.
        if (message.length() > MAX_REPLY_LENGTH) throw new IllegalArgumentException("message is too long");
        JSONObject settings = new JSONObject()
            .put("enabled", enabled)
            .put("message", message)
            .put("since", System.currentTimeMillis());
        // The same lock as autoReply, so saving cannot interleave with a reply reading and
        // rewriting the history.
        synchronized (SmsOps.class) {
            // commit writes synchronously, so the next reply sees the new settings.
            autoReplyPrefs(context).edit().putString("settings", settings.toString()).commit();
        }
    }

    /**
     * Answers a sender with the auto-reply when it is on, the sender is a phone number (seven
     * digits or more: no short code or name) and has not had one since the settings were saved.
     */
    static void autoReply(Context context, long threadId, String from, int subId) throws Exception {
        synchronized (SmsOps.class) {
            SharedPreferences prefs = autoReplyPrefs(context);
            // With no settings saved yet, the empty object reads as disabled.
            JSONObject settings = new JSONObject(prefs.getString("settings", "{}"));
            String message = settings.optString("message", "");
            if (!settings.optBoolean("enabled") || message.isEmpty() || !repliable(from)) return;
            JSONArray history = new JSONArray(prefs.getString("history", "[]"));
            for (int i = 0; i < history.length(); i++) {
                JSONObject entry = history.optJSONObject(i);
                // A sender is skipped when an entry since the last save matches by
                // PhoneNumberUtils.compare, so different spellings of the same number count as the
                // same sender.
                if (entry != null && entry.optLong("at") >= settings.optLong("since")
                        && PhoneNumberUtils.compare(from, entry.optString("to"))) return;
            }
            // The reply goes through send, so it needs the default SMS app role and is stored like
            // any sent message; if send throws, no history entry is written and the next message
            // tries again.
            send(context, List.of(from), message, List.of(), subId);
            history.put(new JSONObject()
                .put("at", System.currentTimeMillis())
                .put("to", from)
                .put("threadId", String.valueOf(threadId))
                .put("body", message));
            JSONArray kept = new JSONArray();
            // Only the newest 200 entries are kept: with 201 entries the copy starts at index 1.
            for (int i = Math.max(0, history.length() - HISTORY_SIZE); i < history.length(); i++) kept.put(history.get(i));
            prefs.edit().putString("history", kept.toString()).commit();
        }
    }

    static boolean repliable(String from) {
        // Only digits, an optional leading +, spaces and ( ) . / - are allowed, with at least
        // seven digits: "+1 (555) 123-4567" qualifies, "12345" and "Bank" do not.
        return from != null && from.matches("[+]?[0-9 ()./-]+") && from.replaceAll("[^0-9]", "").length() >= 7;
    }

    // ---- blocked numbers

    public static boolean canBlock(Context context) {
        try {
            // Any exception while asking is treated as "cannot block".
            return BlockedNumberContract.canCurrentUserBlockNumbers(context);
        } catch (Exception e) {
            return false;
        }
    }

    /** Blocked numbers are open to the default SMS app and the default phone app only. */
    private static void requireRole(Context context) throws NotDefaultSmsAppException {
        if (SmsMmsProvider.isDefaultSmsApp(context)) return;
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        // The dialer role is accepted as an alternative to the SMS role.
        if (telecom != null && context.getPackageName().equals(telecom.getDefaultDialerPackage())) return;
        throw new NotDefaultSmsAppException();
    }

    /**
     * The role is checked first, so without it the provider is never queried.
     */
    public static Iterable<String> blockedNumbers(Context context) throws NotDefaultSmsAppException {
        requireRole(context);
        ArrayList<String> numbers = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                new String[]{BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER},
                null,
                null,
                null)) {
            while (cursor != null && cursor.moveToNext()) numbers.add(cursor.getString(0));
        }
        return numbers;
    }

    public static void block(Context context, String number) throws NotDefaultSmsAppException {
        requireRole(context);
        ContentValues values = new ContentValues();
        values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
        // The number is stored exactly as given.
        context.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
    }

    public static void unblock(Context context, String number) throws NotDefaultSmsAppException {
        requireRole(context);
        // Only rows whose original number equals the given text exactly are removed, so
        // "+15551234567" does not remove a number stored as "555-123-4567".
        context.getContentResolver().delete(
            BlockedNumberContract.BlockedNumbers.CONTENT_URI,
            BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER + "=?",
            new String[]{number});
    }
}
