/*
 * Exercises the IxvoroSms plugin and the SMS/MMS machinery behind it the way the running app uses
 * them. The page calls plugin methods by name through TestApp and reads their answers and events.
 * Stub telephony, contacts, MMSC and chat servers answer in place of the platform. setUp gives the
 * app the SMS role and every permission, and clears what SIM 1's SmsManager shadow last sent, so a
 * later null read means nothing was sent. Messages arrive as broadcasts to the app's receivers,
 * whose work continues on the main looper and on SmsReceiverBase.executor, which is why deliveries
 * and platform reports are followed by drain. The last tests check the PDU reader and the charset
 * tables directly.
 */
package cloud.ixvoro.mobile.sms;

import static cloud.ixvoro.mobile.TestApp.data;
import static cloud.ixvoro.mobile.TestApp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import app.sms.MmsCharsets;
import app.sms.MmsPushReceiver;
import app.sms.SmsDeliverReceiver;
import app.sms.SmsLinkService;
import app.sms.SmsMmsProvider;
import app.sms.SmsOps;
import app.sms.SmsReceiverBase;

import cloud.ixvoro.mobile.TestApp;

import content.ContentTypeInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import mms.pdu.PduParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.ChatHomeserver;
import stubs.ContactsStandIn;
import stubs.Mmsc;
import stubs.PlatformMms;
import stubs.TelephonyProviders;

@RunWith(RobolectricTestRunner.class)
public class SmsPluginTest {
	/**
	 * Every call and every event listener names the plugin by this string.
	 */
	static final String SMS = "IxvoroSms";
	Application context;
	ContentResolver resolver;
	/**
	 * The role shadow is kept so a test can take the SMS role away before it starts the app.
	 */
	ShadowRoleManager roles;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// The providers are installed before any test inserts rows or starts the app.
		TelephonyProviders.install();
		ContactsStandIn.install();
		// FileProvider keeps its roots for the process, but each test has its own data directory.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// Everything the plugin checks is granted up front. notTheDefaultSmsApp shows that without
		// the role, reading threads is still refused as a missing permission.
		shadowOf(context).grantPermissions("android.permission.READ_SMS", "android.permission.SEND_SMS",
			"android.permission.RECEIVE_SMS", "android.permission.RECEIVE_MMS", "android.permission.READ_CONTACTS",
			"android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
			"android.permission.POST_NOTIFICATIONS");
		roles = Shadow.extract(context.getSystemService(RoleManager.class));
		// The role must be both available and held for status to report isDefault.
		roles.addAvailableRole(RoleManager.ROLE_SMS);
		roles.addHeldRole(RoleManager.ROLE_SMS);
		// Clearing the last sent text, multipart and MMS parameters makes a null read later mean
		// that nothing went out in the current test.
		var sms = shadowOf(sim());
		sms.clearLastSentTextMessageParams();
		sms.clearLastSentMultipartTextMessageParams();
		sms.clearLastSentMultimediaMessageParams();
	}

	/** The SmsManager of SIM subscription 1, which the tests send and receive on. */
	static SmsManager sim() {
		// Subscription 1 matches the sub_id written by sms and the subscription index put on
		// delivered broadcasts.
		return SmsManager.getSmsManagerForSubscriptionId(1);
	}

	static String error(JSONObject answer) throws Exception {
		// Flattens an error answer to "code: message". A missing code leaves an empty one, which
		// is why some asserts start with a colon.
		var error = TestApp.error(answer);
		return error.optString("code") + ": " + error.optString("message");
	}

	/** Lets receivers and the shared executor finish what is queued. */
	static void drain() throws Exception {
		// Three alternating rounds let work passed back and forth between receivers on the main
		// looper and the executor settle. Each empty task's get returns only once the executor
		// reaches it.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SmsReceiverBase.executor.submit(() -> {}).get();
		}
	}

	/**
	 * Inserts an SMS on SIM 1 and returns the thread_id the provider assigned, which is how tests
	 * learn a conversation's thread. Type follows Telephony.Sms: 1 is inbox and 2 sent, and the
	 * asserts below also read 4 (outbox) and 5 (failed).
	 */
	long sms(String address, String body, long date, int type, int read) {
		var values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("type", type);
		values.put("read", read);
		values.put("sub_id", 1);
		var row = resolver.insert(Telephony.Sms.CONTENT_URI, values);
		try (Cursor cursor = resolver.query(row, new String[] {"thread_id"}, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getLong(0);
		}
	}

	long[] column(Uri uri, String column, String where) {
		// Rows are ordered by _id, so values follow insertion order.
		try (Cursor cursor = resolver.query(uri, new String[] {column}, where, null, "_id")) {
			long[] values = new long[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) values[i] = cursor.getLong(0);
			return values;
		}
	}

	/** PDU bytes: Integer a byte, String a NUL-terminated text, byte[] as is. */
	static byte[] pdu(Object... items) {
		// Integers are written as a single byte each (their low 8 bits), so header codes, lengths,
		// strings and raw parts can be mixed in one call.
		var out = new ByteArrayOutputStream();
		for (var item : items) {
			if (item instanceof Integer) out.write((Integer) item);
			else if (item instanceof String) out.writeBytes(((String) item + "\0").getBytes(StandardCharsets.UTF_8));
			else out.writeBytes((byte[]) item);
		}
		return out.toByteArray();
	}

	/**
	 * A tiny image used as attachment and MMS part content; tests compare its exact bytes after
	 * every round trip.
	 */
	static final byte[] PNG = Base64.getDecoder().decode(
		"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/** An SMS-DELIVER PDU from an international number, the text in UCS-2. */
	static byte[] deliverPdu(String from, String text) {
		// The sign before the number is dropped, and the remaining digits are packed two per byte,
		// low nibble first, with 0xF padding an odd count. For example, "+15550404" gives 0x51
		// 0x55 0x40 0x40, and "+72345" ends in 0xF5.
		var out = new ByteArrayOutputStream();
		String digits = from.substring(1);
		// The length written here counts digits, not packed bytes.
		out.writeBytes(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) 0x91});
		for (int i = 0; i < digits.length(); i += 2)
			out.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
		out.writeBytes(new byte[] {0x00, 0x08, 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00});
		// The text is UTF-16BE, two bytes per character, and its single length byte counts bytes,
		// so "are you there?" writes 28.
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(ud.length);
		out.writeBytes(ud);
		return out.toByteArray();
	}

	void deliver(String from, String text) throws Exception {
		deliver(deliverPdu(from, text));
	}

	void deliver(byte[] pdu) throws Exception {
		// The PDU is sent to SmsDeliverReceiver by class, as one 3gpp PDU on subscription 1. drain
		// runs afterwards so the message is stored before the caller asserts.
		context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(context, SmsDeliverReceiver.class)
			.putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp")
			.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 1));
		drain();
	}

	@Test
	public void roleStatusAndLaunchHandoff() throws Exception {
		// The app starts from a SENDTO intent holding two semicolon-separated recipients and a
		// body query, which takeLaunch must split apart.
		var app = TestApp.start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550101;+15550102?body=hi")));
		var status = data(app.call(SMS, "status"));
		assertTrue(status.toString(), status.getBoolean("isDefault") && status.getBoolean("canRead") && status.getBoolean("roleAvailable"));
		var launch = data(app.call(SMS, "takeLaunch"));
		assertEquals("[\"+15550101\",\"+15550102\"]", launch.getJSONArray("to").toString());
		assertEquals("hi", launch.getString("body"));
		// takeLaunch hands the launch over only once; the second call answers an empty object.
		assertEquals(0, data(app.call(SMS, "takeLaunch")).length());
		// A notification tap while running: the "open" event, and the launch kept for takeLaunch.
		String open = app.listen(SMS, "open");
		app.call(SMS, "status");
		// newIntent delivers to the running activity instead of starting it, and the thread id
		// travels as a string extra.
		app.controller.newIntent(new Intent("cloud.ixvoro.mobile.sms.OPEN").putExtra("ixvoro.sms.thread", "7"));
		assertEquals("7", app.events(open).get(0).getString("threadId"));
		assertEquals("7", data(app.call(SMS, "takeLaunch")).getString("threadId"));
	}

	@Test
	public void becomeDefaultAsksForTheRole() throws Exception {
		// The role is available but not held, so becomeDefault must show the system prompt.
		roles.removeHeldRole(RoleManager.ROLE_SMS);
		roles.addAvailableRole(RoleManager.ROLE_SMS);
		var app = TestApp.start(null);
		// The answer stays pending while the prompt is open, so post returns a handle that answer
		// reads once the result is delivered.
		String asked = app.post(SMS, "becomeDefault", new JSONObject());
		// The user accepts the system's role prompt as soon as it shows.
		Intent prompt = app.startedForResult();
		// The role is held before the result arrives, so the plugin's check after RESULT_OK sees
		// it.
		roles.addHeldRole(RoleManager.ROLE_SMS);
		shadowOf(app.controller.get()).receiveResult(prompt, Activity.RESULT_OK, null);
		assertTrue(data(app.answer(asked)).getBoolean("isDefault"));
		assertEquals(RoleManager.ROLE_SMS, prompt.getStringExtra(Intent.EXTRA_ROLE_NAME));
	}

	@Test
	public void threadsMessagesAttachmentsAndRead() throws Exception {
		// A contact whose number matches the first thread; the names and name fields below come
		// from it.
		var ann = new ContentValues();
		ann.put("display_name", "Ann");
		ann.put("data1", "+15550101");
		resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ann);
		// Inbox at 1000, sent at 2000 and unread inbox at 3000 leave exactly one unread message in
		// this thread.
		long annThread = sms("+15550101", "hello", 1000, 1, 1);
		sms("+15550101", "hi back", 2000, 2, 1);
		sms("+15550101", "third", 3000, 1, 0);
		// The second thread's id comes from the platform helper, and an inbox MMS (msg_box 1)
		// dated 4 is then inserted into it.
		long bob = Telephony.Threads.getOrCreateThreadId(context, "+15550202");
		var values = new ContentValues();
		values.put("thread_id", bob);
		values.put("date", 4);
		values.put("msg_box", 1);
		values.put("m_type", 132);
		var mms = resolver.insert(Telephony.Mms.CONTENT_URI, values);
		// The MMS gets an address row, so its sender resolves to the thread's number.
		SmsMmsProvider.insertCanonicalAddress(resolver, Uri.withAppendedPath(mms, "addr"), "+15550202", 137);
		values = new ContentValues();
		values.put("ct", "text/plain");
		values.put("text", "look");
		resolver.insert(Uri.withAppendedPath(mms, "part"), values);
		values = new ContentValues();
		values.put("ct", "image/gif");
		values.put("name", "pic.gif");
		// The image part's row is created first; its content is then written through the part URI
		// it returned.
		var image = resolver.insert(Uri.withAppendedPath(mms, "part"), values);
		try (var out = resolver.openOutputStream(image)) {
			out.write(PNG);
		}

		var app = TestApp.start(null);
		var threads = data(app.call(SMS, "threads")).getJSONArray("threads");
		assertEquals(2, threads.length());
		// MMS dates are seconds: 4 s is 4000 ms, later than the SMS at 3000 ms, so the MMS thread
		// sorts first.
		assertEquals(String.valueOf(bob), threads.getJSONObject(0).getString("id"));
		assertTrue(threads.getJSONObject(0).getBoolean("attachment"));
		assertEquals("[\"Ann\"]", threads.getJSONObject(1).getJSONArray("names").toString());
		// Only the SMS inserted with read 0 counts as unread.
		assertEquals(1, threads.getJSONObject(1).getInt("unread"));

		// A limit of 2 out of three messages gives the newest first, and more tells the page an
		// older page exists.
		var page = data(app.call(SMS, "messages", json("threadId", String.valueOf(annThread), "limit", 2)));
		assertTrue(page.getBoolean("more"));
		assertEquals("third", page.getJSONArray("messages").getJSONObject(0).getString("body"));
		assertEquals("Ann", page.getJSONArray("messages").getJSONObject(0).getString("name"));
		var mmsPage = data(app.call(SMS, "messages", json("threadId", String.valueOf(bob)))).getJSONArray("messages");
		var message = mmsPage.getJSONObject(0);
		assertEquals("look", message.getString("body"));
		String part = message.getJSONArray("attachments").getJSONObject(0).getString("id");
		// The attachment comes back as a data URL carrying the stored type and the base64 of the
		// bytes as written.
		assertEquals("data:image/gif;base64," + Base64.getEncoder().encodeToString(PNG),
			data(app.call(SMS, "attachment", json("id", part))).getString("dataUrl"));
		// An id naming no part is refused with NOT_FOUND rather than an empty answer.
		assertEquals("NOT_FOUND: Attachment not found", error(app.call(SMS, "attachment", json("id", "999"))));

		data(app.call(SMS, "markRead", json("threadId", String.valueOf(annThread))));
		// No unread SMS is left anywhere, since the marked thread held the only one.
		assertEquals(0, column(Telephony.Sms.CONTENT_URI, "_id", "read=0").length);
		// The spaced form of the same number resolves to the existing thread instead of creating a
		// new one.
		assertEquals(String.valueOf(annThread), data(app.call(SMS, "thread", json("to", new JSONArray().put("+1 555 0101")))).getString("threadId"));

		// A change in the provider reaches the page as one "changed" event.
		String changed = app.listen(SMS, "changed");
		app.call(SMS, "status");
		sms("+15550101", "fourth", 5000, 1, 0);
		sms("+15550101", "fifth", 6000, 1, 0);
		// Two inserts within 500 ms of looper time must give a single changed event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, app.events(changed).size());
	}

	@Test
	public void sendsSmsLongSmsAndMms() throws Exception {
		var app = TestApp.start(null);
		ShadowSmsManager manager = shadowOf(sim());
		// A short body goes out as one text, and until the sent report arrives its row has type 4.
		String thread = data(app.call(SMS, "send", json("to", new JSONArray().put("+15550101"), "body", "short", "subscription", 1))).getString("threadId");
		assertEquals("short", manager.getLastSentTextMessageParams().getText());
		assertEquals(Long.parseLong(thread), column(Telephony.Sms.CONTENT_URI, "thread_id", "body='short' AND type=4")[0]);
		// Reporting RESULT_OK on the sent intent moves the row to type 2 once drained.
		PlatformMms.report(context, manager.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
		drain();
		assertEquals(1, column(Telephony.Sms.CONTENT_URI, "_id", "body='short' AND type=2").length);

		// 200 characters exceed a single SMS, so the body is split into two parts.
		data(app.call(SMS, "send", json("to", new JSONArray().put("+15550101"), "body", "x".repeat(200), "subscription", 1)));
		assertEquals(2, manager.getLastSentMultipartTextMessageParams().getParts().size());

		var to = new JSONArray().put("+15550101").put("+15550102");
		var attachment = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);
		// Two recipients and an attachment turn the message into an MMS.
		data(app.call(SMS, "send", json("to", to, "body", "both", "attachments", new JSONArray().put(attachment), "subscription", 1)));
		// The PDU handed to the platform is read back from its content URI.
		byte[] sent = PlatformMms.read(context, manager.getLastSentMultimediaMessageParams().getContentUri());
		assertEquals(0x8C, sent[0] & 0xFF);
		assertEquals(0x80, sent[1] & 0xFF);
		// ISO-8859-1 maps each byte to one char, so the recipient string can be searched inside
		// the binary PDU.
		assertTrue(new String(sent, StandardCharsets.ISO_8859_1).contains("+15550102/TYPE=PLMN"));
		// The body and the attachment are both stored as parts.
		assertEquals(2, column(Uri.parse("content://mms/part"), "_id", "ct IN ('text/plain', 'image/png')").length);
		assertEquals("the user's own MMS is read", 1, column(Telephony.Mms.CONTENT_URI, "_id", "msg_box=4 AND read=1 AND seen=1").length);
	}

	/** The radio refusing a message, as without service. */
	@Implements(SmsManager.class)
	public static class RefusingRadio extends ShadowSmsManager {
		@Implementation
		@Override
		protected void sendTextMessage(String to, String center, String text, PendingIntent sent, PendingIntent delivered) {
			// The throw makes send fail right away with this message.
			throw new IllegalStateException("No service");
		}
	}

	@Test
	@Config(shadows = RefusingRadio.class)
	public void anSmsTheRadioRefusesIsMarkedFailed() throws Exception {
		var app = TestApp.start(null);
		assertEquals("SEND: No service", error(app.call(SMS, "send", json("to", new JSONArray().put("+15550101"), "body", "hi", "subscription", 1))));
		// The failed SMS is not deleted: its row remains with type 5.
		assertEquals(1, column(Telephony.Sms.CONTENT_URI, "_id", "body='hi' AND type=5").length);
	}

	@Test
	public void wapPushThenDownloadFromTheMmsc() throws Exception {
		var app = TestApp.start(null);
		// The full message the MMSC will hand out on download, with a subject, a text part and an
		// image part.
		byte[] message = pdu(0x8C, 0x84, 0x98, "T1", 0x8D, 0x92, 0x89, 21, 0x80, "+15550303/TYPE=PLMN", 0x96, "Photo",
			0x84, 0xA3, 2,
			4, 4, 3, 0x83, 0x81, 0xEA, "look".getBytes(StandardCharsets.UTF_8),
			18, PNG.length, 10, "image/png", 0x8E, "p.png", PNG);
		// Mmsc.hold keeps the message and returns the location the notification must point to.
		String location = Mmsc.hold(message);
		byte[] notification = pdu(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, 0x89, 21, 0x80, "+15550303/TYPE=PLMN",
			0x8E, 2, 0x10, 0x00, 0x88, 5, 0x81, 3, 0x01, 0x51, 0x80, 0x83, location);
		// The platform delivers to the default SMS app's receiver by name.
		context.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setClass(context, MmsPushReceiver.class)
			.setType("application/vnd.wap.mms-message").putExtra("data", notification)
			.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 1));
		// Only the notification has been processed at this point.
		drain();
		long thread = Telephony.Threads.getOrCreateThreadId(context, "+15550303");
		var pending = data(app.call(SMS, "messages", json("threadId", String.valueOf(thread)))).getJSONArray("messages").getJSONObject(0);
		// Until the download, the message shows as pending.
		assertEquals("pending", pending.getString("status"));

		data(app.call(SMS, "download", json("id", pending.getString("id"))));
		// The platform download is completed by hand from the parameters the plugin passed to
		// SmsManager, then drained.
		PlatformMms.download(context, shadowOf(sim()).getLastDownloadedMultimediaMessageParams());
		drain();
		var got = data(app.call(SMS, "messages", json("threadId", String.valueOf(thread)))).getJSONArray("messages").getJSONObject(0);
		assertEquals("received", got.getString("status"));
		// The body joins the message's two texts with a newline.
		assertEquals("Photo\nlook", got.getString("body"));
		var image = got.getJSONArray("attachments").getJSONObject(0);
		assertEquals("image/png", image.getString("type"));
		assertTrue(data(app.call(SMS, "attachment", json("id", image.getString("id")))).getString("dataUrl").startsWith("data:image/"));
		// An id that names no pending MMS is refused with NOT_FOUND.
		assertEquals("NOT_FOUND: Nothing to download", error(app.call(SMS, "download", json("id", "s1"))));
	}

	@Test
	public void blocksAndUnblocksNumbers() throws Exception {
		var app = TestApp.start(null);
		assertTrue(data(app.call(SMS, "canBlock")).getBoolean("available"));
		// Surrounding spaces are trimmed, inner spaces are kept.
		data(app.call(SMS, "block", json("number", " +1 555 0100 ")));
		assertEquals("[\"+1 555 0100\"]", data(app.call(SMS, "blocked")).getJSONArray("numbers").toString());
		data(app.call(SMS, "unblock", json("number", "+1 555 0100")));
		assertEquals(0, data(app.call(SMS, "blocked")).getJSONArray("numbers").length());
		// Signs only, a newline, 65 digits and an empty string are each refused with the same
		// message.
		for (var bad : new String[] {"+-", "12\n3", "1".repeat(65), ""})
			assertEquals("BAD_REQUEST: number is required", error(app.call(SMS, "block", json("number", bad))));
	}

	@Test
	public void autoReplySettings() throws Exception {
		var app = TestApp.start(null);
		data(app.call(SMS, "setAutoReply", json("enabled", true, "message", "Driving")));
		// An enabled auto-reply needs a message.
		assertEquals("BAD_REQUEST: message is required", error(app.call(SMS, "setAutoReply", json("enabled", true))));
		// 481 characters is refused as too long.
		assertEquals("BAD_REQUEST: message is too long", error(app.call(SMS, "setAutoReply", json("enabled", true, "message", "x".repeat(481)))));
		// Without enabled the request fails whatever the message.
		assertTrue(error(app.call(SMS, "setAutoReply", json("message", "x"))).startsWith("BAD_REQUEST"));
		data(app.call(SMS, "setAutoReply", json("enabled", false)));
		// Once it is turned off, the reply log since 0 holds nothing.
		assertEquals(0, data(app.call(SMS, "autoReplies", json("since", 0))).getJSONArray("replies").length());
	}

	@Test
	public void receivedSmsIsStoredNotifiedAnsweredOnce() throws Exception {
		var app = TestApp.start(null);
		data(app.call(SMS, "setAutoReply", json("enabled", true, "message", "Driving")));
		String changed = app.listen(SMS, "changed");
		app.call(SMS, "status");
		deliver("+15550404", "are you there?");
		// The looper is advanced 500 ms so the changed event is sent, as in
		// threadsMessagesAttachmentsAndRead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		long thread = Telephony.Threads.getOrCreateThreadId(context, "+15550404");
		assertEquals(1, column(Telephony.Sms.CONTENT_URI, "_id", "type=1 AND body='are you there?' AND thread_id=" + thread).length);
		// Notifications are tagged "sms" with the thread id as their int id, one per thread.
		var shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("sms", (int) thread);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("cloud.ixvoro.mobile.sms.OPEN", tap.getAction());
		assertEquals(String.valueOf(thread), tap.getStringExtra("ixvoro.sms.thread"));
		var reply = shadowOf(sim()).getLastSentTextMessageParams();
		assertEquals("+15550404", reply.getDestinationAddress());
		assertEquals("Driving", reply.getText());
		assertFalse(app.events(changed).isEmpty());

		// The same sender again, while the thread is on screen: stored, no notification, no second reply.
		shadowOf(sim()).clearLastSentTextMessageParams();
		context.getSystemService(NotificationManager.class).cancelAll();
		// setActive marks the thread as on screen, which suppresses its notification.
		data(app.call(SMS, "setActive", json("threadId", String.valueOf(thread))));
		deliver("+15550404", "hello?");
		assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification("sms", (int) thread));
		assertNull(shadowOf(sim()).getLastSentTextMessageParams());
		// The log still holds only the first reply.
		var replies = data(app.call(SMS, "autoReplies", json("since", 0))).getJSONArray("replies");
		assertEquals(1, replies.length());
		assertEquals("+15550404", replies.getJSONObject(0).getString("to"));
	}

	@Test
	public void autoReplyAnswersPhoneNumbersOnly() throws Exception {
		var app = TestApp.start(null);
		data(app.call(SMS, "setAutoReply", json("enabled", true, "message", "Away")));
		// Neither the short code nor the alphanumeric sender is answered.
		deliver("+72345", "short code");
		deliver(alphanumericPdu());
		assertNull(shadowOf(sim()).getLastSentTextMessageParams());
		deliver("+15550505", "one");
		deliver("+15550606", "two");
		// Two distinct numbers are each answered once.
		assertEquals(2, data(app.call(SMS, "autoReplies", json("since", 0))).getJSONArray("replies").length());
		// Saving the settings again starts a new round: each sender is answered once more.
		data(app.call(SMS, "setAutoReply", json("enabled", true, "message", "Away")));
		deliver("+15550505", "three");
		assertEquals(3, data(app.call(SMS, "autoReplies", json("since", 0))).getJSONArray("replies").length());
		// Without since, the same three replies are returned.
		assertEquals(3, data(app.call(SMS, "autoReplies")).getJSONArray("replies").length());
	}

	/** From "ACME" (alphanumeric sender, GSM 7-bit), text "hi". */
	static byte[] alphanumericPdu() {
		return new byte[] {0x00, 0x04, 0x07, (byte) 0xD0, (byte) 0xC1, 0x61, (byte) 0xB3, 0x08, 0x00, 0x00,
			0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00, 0x02, (byte) 0xE8, 0x34};
	}

	@Test
	public void linkServiceConnectsAndReportsRefusal() throws Exception {
		var app = TestApp.start(null);
		// Registers the access token the chat server accepts for this user.
		ChatHomeserver.session("@ann:chat.example", "good-token");
		var session = json("enabled", true, "homeserver", "https://chat.example/", "userId", "@ann:chat.example", "accessToken", "good-token");
		data(app.call(SMS, "setLink", session));
		// setLink starts SmsLinkService. Robolectric does not run started services, so the test
		// builds the service from that intent itself.
		Intent start = shadowOf(context).getNextStartedService();
		assertEquals(SmsLinkService.class.getName(), start.getComponent().getClassName());
		var service = Robolectric.buildService(SmsLinkService.class, start).create().startCommand(0, 1);
		waitForLink(app, true);
		// The device registered with the server is named android- followed by 24 hex digits.
		assertTrue(ChatHomeserver.devices.get("@ann:chat.example").matches("android-[0-9a-f]{24}"));

		// The server doesn't know this token, so the next start command must report a refusal.
		data(app.call(SMS, "setLink", session.put("accessToken", "stolen")));
		service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
		var refused = waitForLink(app, false);
		assertEquals("M_UNKNOWN_TOKEN: Unknown access token", refused.getString("error"));
		// A homeserver over plain http is rejected as a bad session.
		assertEquals("BAD_REQUEST: Bad session", error(app.call(SMS, "setLink", session.put("homeserver", "http://chat.example"))));

		var off = data(app.call(SMS, "setLink", json("enabled", false)));
		assertFalse(off.getBoolean("enabled") || off.getBoolean("connected"));
		// Turning the link off stops the service.
		assertEquals(SmsLinkService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}

	JSONObject waitForLink(TestApp app, boolean connected) throws Exception {
		// A one-element array lets the lambda hand back the last status it read.
		var status = new JSONObject[1];
		TestApp.await(() -> {
			status[0] = data(app.call(SMS, "linkStatus"));
			// Waiting for a refusal needs an error reported, not only a disconnected state.
			return status[0].getBoolean("connected") == connected && (connected || !status[0].isNull("error"));
		});
		return status[0];
	}

	@Test
	public void notTheDefaultSmsApp() throws Exception {
		// The role is removed before the app starts.
		roles.removeHeldRole(RoleManager.ROLE_SMS);
		var app = TestApp.start(null);
		// Sending and requesting access need the role.
		assertEquals("NOT_DEFAULT: Not the phone's SMS app", error(app.call(SMS, "send", json("to", new JSONArray().put("+15550101"), "body", "x"))));
		assertEquals("NOT_DEFAULT: Not the phone's SMS app", error(app.call(SMS, "requestAccess")));
		// Without the role, reading threads reports a missing permission.
		assertEquals("PERMISSION: SMS permission missing", error(app.call(SMS, "threads")));
		// Blocking is refused unless the app holds the SMS or phone role.
		assertEquals("UNAVAILABLE: Not the phone's SMS or phone app", error(app.call(SMS, "block", json("number", "+15550101"))));
		assertFalse(data(app.call(SMS, "status")).getBoolean("isDefault"));
	}

	@Test
	public void attachmentChecks() throws Exception {
		var app = TestApp.start(null);
		var to = new JSONArray().put("+15550101");
		var png = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);
		var eleven = new JSONArray();
		for (int i = 0; i < 11; i++) eleven.put(png);
		// Eleven attachments are refused. These errors carry no code, so error renders them with a
		// leading colon.
		assertEquals(": Too many attachments", error(app.call(SMS, "send", json("to", to, "attachments", eleven))));
		// A non-data URL, empty base64, a number and a non-base64 character each count as a bad
		// attachment.
		for (var bad : new Object[] {"https://example.com/a.png", "data:image/png;base64,", 5, "data:image/png;base64,\u00e9"})
			assertEquals(": Bad attachment", error(app.call(SMS, "send", json("to", to, "attachments", new JSONArray().put(bad)))));
		var big = "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(new byte[600 * 1024]);
		// Two 600 KiB attachments together are refused as too large.
		assertEquals(": Attachments too large", error(app.call(SMS, "send", json("to", to, "attachments", new JSONArray().put(big).put(big)))));
		// A body of only spaces, with no attachments, leaves nothing to send.
		assertEquals(": Nothing to send", error(app.call(SMS, "send", json("to", to, "body", "  "))));
	}

	@Test
	public void mmsPagesAcrossTheSecondOfTheirBound() throws Exception {
		// The SMS is dated 5500 ms, and the MMS below 5 s, that is 5000 ms, so both fall in second
		// 5.
		long thread = sms("+15550101", "sms", 5500, 1, 1);
		var values = new ContentValues();
		values.put("thread_id", thread);
		values.put("date", 5);
		values.put("msg_box", 1);
		values.put("m_type", 132);
		// The MMS subject becomes its body in the answers below.
		values.put("sub", "mms");
		resolver.insert(Telephony.Mms.CONTENT_URI, values);
		var app = TestApp.start(null);
		// A page of one holds the SMS, the newer of the two.
		var first = data(app.call(SMS, "messages", json("threadId", String.valueOf(thread), "limit", 1)));
		assertEquals("sms", first.getJSONArray("messages").getJSONObject(0).getString("body"));
		// Paging before 5500 ms must still return the MMS at 5000 ms, though it shares the bound's
		// second.
		var next = data(app.call(SMS, "messages", json("threadId", String.valueOf(thread), "before", 5500, "limit", 5)));
		assertEquals("mms", next.getJSONArray("messages").getJSONObject(0).getString("body"));
	}

	@Test
	public void pduReaderRules() {
		// Well-known short form, and a code past the table.
		assertEquals("text/plain", new PduParser(new byte[] {(byte) 0x83}, 0).parseContentType().contentType);
		assertEquals("application/octet-stream", new PduParser(new byte[] {(byte) 0xFF}, 0).parseContentType().contentType);
		// General form: typed charset and name, then an untyped text charset; the field ends where its length says.
		byte[] general = pdu(24, 0x9E, 0x81, 0x83, 0x85, "a.jpg", "charset", "utf-8", 0x42);
		var parser = new PduParser(general, 0);
		ContentTypeInfo info = parser.parseContentType();
		assertEquals("image/jpeg", info.contentType);
		assertEquals("a.jpg", info.name);
		// 106 is the id charsetTable maps to UTF-8.
		assertEquals(106, info.charset);
		assertEquals(0x42, parser.readByte());
		// A long integer is a count byte followed by that many big-endian bytes: 0x01 0x2C is 300.
		assertEquals(300, new PduParser(new byte[] {0x02, 0x01, 0x2C}, 0).readLongInteger());
		// A uintvar carries 7 bits per byte, with the top bit meaning more bytes follow: (1 << 7)
		// | 1 = 0x81.
		assertEquals(0x81, new PduParser(new byte[] {(byte) 0x81, 0x01}, 0).readUintvar());
		// A value length of 5 with only one byte left is reported as truncated.
		var truncated = assertThrows(IllegalArgumentException.class, () -> new PduParser(new byte[] {0x05, 0x01}, 0).readValueLength());
		assertEquals("truncated MMS PDU", truncated.getMessage());
		// Six bytes, the first five with the continue bit set, are refused as too long.
		assertThrows(IllegalArgumentException.class, () -> new PduParser(new byte[] {(byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x01}, 0).readUintvar());
		// Encoded text with its charset: value-length, Shift_JIS (17), the text.
		byte[] sjis = "\u65e5\u672c".getBytes(Charset.forName("Shift_JIS"));
		// The value length covers the charset byte, the text and its NUL, hence sjis.length + 2.
		assertEquals("\u65e5\u672c", new PduParser(pdu(sjis.length + 2, 0x91, sjis, 0), 0).readText());
	}

	@Test
	public void charsetTable() throws Exception {
		assertEquals("UTF-8", MmsCharsets.nameForId(106));
		assertEquals("UTF-16BE", MmsCharsets.nameForId(1000));
		// An unknown id throws rather than falling back.
		assertThrows(Exception.class, () -> MmsCharsets.nameForId(9999));
		// Names match loosely: UTF8 without its hyphen, and the alias latin1, both resolve.
		assertEquals(106, MmsCharsets.idForName("UTF8"));
		assertEquals(4, MmsCharsets.idForName("latin1"));
		// An unknown name gives 0, and charsetFor maps 0 to UTF-8.
		assertEquals(0, MmsCharsets.idForName("x-no-such"));
		assertEquals(StandardCharsets.UTF_8, SmsOps.charsetFor(0));
		// The table holds 63 content types indexed by their code.
		assertEquals(63, SmsOps.CONTENT_TYPES.length);
		assertEquals("application/vnd.wap.multipart.related", SmsOps.CONTENT_TYPES[0x33]);
		// Stored text keeps raw bytes one per char, as ISO-8859-1 does. decodeCharset turns them
		// into proper text using the charset id, 4 being Latin-1 as idForName shows and 17
		// Shift_JIS.
		String stored = new String("\u00e9t\u00e9".getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
		assertEquals("\u00e9t\u00e9", SmsMmsProvider.decodeCharset(stored, 4));
		String sjis = new String("\u65e5".getBytes(Charset.forName("Shift_JIS")), StandardCharsets.ISO_8859_1);
		assertEquals("\u65e5", SmsMmsProvider.decodeCharset(sjis, 17));
	}
}
