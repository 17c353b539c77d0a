/*
 * Exercises the phone plugin through TestApp by calling methods on the "IxvoroPhone" channel and
 * reading the events it emits. Each test first sets up the Robolectric world, then starts the app
 * and checks the JSON answers: granted permissions, the dialer role, call log and contact rows,
 * and active SIMs. The call log and contact tests install CallLogStandIn and ContactsStandIn
 * before inserting rows, so the helpers' inserts land where the plugin reads. A role request is
 * answered by delivering an activity result, after which the answer to a posted call can be read.
 */
package cloud.ixvoro.mobile.phone;

import static cloud.ixvoro.mobile.TestApp.data;
import static cloud.ixvoro.mobile.TestApp.error;
import static cloud.ixvoro.mobile.TestApp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cloud.ixvoro.mobile.TestApp;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import stubs.CallLogStandIn;
import stubs.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class PhonePluginTest {
	private static final String P = "IxvoroPhone";
	private final Application ctx = RuntimeEnvironment.getApplication();

	private void grant(String... permissions) {
		shadowOf(ctx).grantPermissions(permissions);
	}

	/**
	 * The role is always made available, and held decides whether the app already has it. A test
	 * that never calls this leaves the role unavailable.
	 */
	private void dialerRole(boolean held) {
		var roles = shadowOf(ctx.getSystemService(RoleManager.class));
		roles.addAvailableRole(RoleManager.ROLE_DIALER);
		if (held) roles.addHeldRole(RoleManager.ROLE_DIALER);
	}

	/**
	 * One call log row; isNew 1 marks a missed call as not yet seen.
	 */
	private void call(String number, String name, long date, int type, int isNew) {
		var v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.NEW, isNew);
		ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/**
	 * One phone row. Several rows with the same contact id make one contact with several numbers.
	 */
	private void contact(long id, String name, String number, int starred) {
		var v = new ContentValues();
		v.put(Phone.CONTACT_ID, id);
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		v.put(Phone.STARRED, starred);
		ctx.getContentResolver().insert(Phone.CONTENT_URI, v);
	}

	/**
	 * Arguments come in pairs of subscription id and slot index, so sims(7, 1, 3, 0) gives id 7 in
	 * slot 1 and id 3 in slot 0. An odd final value is dropped by the integer division, and each
	 * call replaces the whole active list.
	 */
	private void sims(int... idAndSlot) {
		var list = new android.telephony.SubscriptionInfo[idAndSlot.length / 2];
		for (int i = 0; i < list.length; i++)
			list[i] = SubscriptionInfoBuilder.newBuilder().setId(idAndSlot[2 * i]).setSimSlotIndex(idAndSlot[2 * i + 1])
				.setCarrierName("Carrier " + i).setIconTint(0).buildSubscriptionInfo();
		shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(list);
	}

	// A DIAL launch waits for takeLaunch, a later launch fires "open", the dialer role is asked for.
	@Test
	public void launchesAndDialerRole() throws Exception {
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
			Manifest.permission.POST_NOTIFICATIONS);
		dialerRole(false);
		var app = TestApp.start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100")));
		// The listener is registered before any launch is taken or delivered, so later "open"
		// events are recorded.
		String open = app.listen(P, "open");
		// takeLaunch hands out a launch only once: the first call gives its number, the second an
		// empty object.
		assertEquals("+15550100", data(app.call(P, "takeLaunch")).getString("dial"));
		assertEquals(0, data(app.call(P, "takeLaunch")).length());
		// A launch that arrives while the app runs is pushed as an "open" event instead of waiting
		// for takeLaunch.
		app.controller.newIntent(new Intent("cloud.ixvoro.mobile.phone.SHOW_CALLS"));
		assertTrue(app.events(open).get(0).getBoolean("calls"));
		assertFalse(data(app.call(P, "status")).getBoolean("isDefault"));
		// requestAccess refuses with NOT_DEFAULT while the app lacks the dialer role.
		assertEquals("NOT_DEFAULT", error(app.call(P, "requestAccess")).optString("code"));

		// post sends the call without waiting, because its answer comes only after the role
		// request's result.
		String asked = app.post(P, "becomeDefault", new JSONObject());
		Intent request = app.startedForResult();
		assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());
		// The role is held before the result is delivered, so the status built for the answer
		// already sees it.
		dialerRole(true);
		shadowOf(app.controller.get()).receiveResult(request, android.app.Activity.RESULT_OK, null);
		var status = data(app.answer(asked));
		assertTrue(status.getBoolean("isDefault"));
		assertTrue(status.getBoolean("callLog"));
		assertTrue(status.getBoolean("canCall"));
		assertTrue(data(app.call(P, "requestAccess")).getBoolean("contacts"));
	}

	// The call log, newest first with contact names; missed calls marked seen; calls deleted; "changed".
	@Test
	public void callLog() throws Exception {
		grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS);
		dialerRole(true);
		CallLogStandIn.install();
		ContactsStandIn.install();
		contact(1, "Ada", "+1 555 0103", 0);
		call("+15550101", null, 1000, CallLog.Calls.MISSED_TYPE, 1);
		call("+15550102", "Bob", 2000, CallLog.Calls.INCOMING_TYPE, 0);
		call("+15550103", null, 3000, CallLog.Calls.OUTGOING_TYPE, 0);
		var app = TestApp.start(null);
		String changed = app.listen(P, "changed");

		// limit 2 keeps the two newest rows, dates 3000 and 2000, newest first. The 3000 row has
		// no cached name, but its number is Ada's "+1 555 0103" without the spaces, so her name
		// fills in. The 2000 row keeps its cached "Bob".
		JSONArray calls = data(app.call(P, "calls", json("limit", 2))).getJSONArray("calls");
		assertEquals(2, calls.length());
		assertEquals("Ada", calls.getJSONObject(0).getString("name"));
		assertEquals("outgoing", calls.getJSONObject(0).getString("type"));
		assertEquals("Bob", calls.getJSONObject(1).getString("name"));

		// Only the row with isNew 1 counts as missed.
		assertEquals(1, data(app.call(P, "status")).getInt("missed"));
		data(app.call(P, "markCallsSeen"));
		assertEquals(0, data(app.call(P, "status")).getInt("missed"));
		// After markCallsSeen, advancing the main looper by 200 ms gives exactly one "changed"
		// event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, app.events(changed).size());

		// Two real ids plus a string that is no id: only the two rows go, so the count is 2.
		var ids = new JSONArray().put(calls.getJSONObject(0).getString("id")).put(calls.getJSONObject(1).getString("id")).put("1 OR 1=1");
		assertEquals(2, data(app.call(P, "deleteCalls", json("ids", ids))).getInt("deleted"));
		JSONArray left = data(app.call(P, "calls")).getJSONArray("calls");
		assertEquals(1, left.length());
		// The row left is the missed call at 1000, and markCallsSeen has made it no longer new.
		assertEquals("missed", left.getJSONObject(0).getString("type"));
		assertFalse(left.getJSONObject(0).getBoolean("isNew"));
	}

	// Contacts filtered by a query, the SIMs, a SIM renamed, "sims" on renames and roster changes.
	@Test
	public void contactsAndSims() throws Exception {
		grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		ContactsStandIn.install();
		// Ada's first two rows hold the same number with and without spaces, so her three rows
		// give two phones. She is starred on every row.
		contact(1, "Ada", "+1 555 0103", 1);
		contact(1, "Ada", "+15550103", 1);
		contact(1, "Ada", "+15550104", 1);
		contact(2, "Bob", "+15550102", 0);
		sims(7, 1, 3, 0);
		var app = TestApp.start(null);
		String simsEvent = app.listen(P, "sims");

		// "ad" matches "Ada" regardless of case and leaves Bob out; without a query both contacts
		// come back.
		JSONArray found = data(app.call(P, "contacts", json("query", "ad"))).getJSONArray("contacts");
		assertEquals(1, found.length());
		assertEquals("Ada", found.getJSONObject(0).getString("name"));
		assertTrue(found.getJSONObject(0).getBoolean("starred"));
		assertEquals(2, found.getJSONObject(0).getJSONArray("phones").length());
		assertEquals(2, data(app.call(P, "contacts")).getJSONArray("contacts").length());

		// SIMs come back ordered by slot, so id 3 in slot 0 is first and named "SIM 1", and id 7
		// is second.
		JSONArray sims = data(app.call(P, "sims")).getJSONArray("sims");
		assertEquals(3, sims.getJSONObject(0).getInt("id"));
		assertEquals("SIM 1", sims.getJSONObject(0).getString("name"));
		assertEquals("#2F7CF6", sims.getJSONObject(1).getString("color"));
		// The count is taken before the rename, so the check counts only new "sims" events.
		int before = app.events(simsEvent).size();
		data(app.call(P, "renameSim", json("id", 7, "name", "Work")));
		assertEquals(before + 1, app.events(simsEvent).size());
		var renamed = data(app.call(P, "sims")).getJSONArray("sims").getJSONObject(1);
		assertEquals("Work", renamed.getString("name"));
		// A custom name shows as "name" and also under "custom".
		assertEquals("Work", renamed.getString("custom"));

		// A change to the active SIM list, with no call, also fires "sims", and only one SIM is
		// left.
		sims(3, 0);
		assertEquals(before + 2, app.events(simsEvent).size());
		assertEquals(1, data(app.call(P, "sims")).getJSONArray("sims").length());
	}

	// A number placed through Telecom; a secret code sent as one.
	@Test
	public void placeCall() throws Exception {
		grant(Manifest.permission.CALL_PHONE);
		var app = TestApp.start(null);
		var telecom = shadowOf(ctx.getSystemService(TelecomManager.class));
		// Surrounding spaces are trimmed, while the inner spaces stay in the tel: address.
		data(app.call(P, "placeCall", json("number", " +1 555 0100 ")));
		assertEquals(Uri.fromParts("tel", "+1 555 0100", null), telecom.getLastOutgoingCall().address);
		// A *#*#…#*#* code goes to TelephonyManager as a dialer special code holding only the
		// digits inside. No call is placed, so the outgoing count stays 1.
		data(app.call(P, "placeCall", json("number", "*#*#4636#*#*")));
		assertEquals(List.of("4636"), shadowOf(ctx.getSystemService(TelephonyManager.class)).getSentDialerSpecialCodes());
		assertEquals(1, telecom.getAllOutgoingCalls().size());
	}

	// The dialer's branches: input and permission rules, MMI strings Telecom handles or not, voicemail, the chosen SIM.
	@Test
	public void dialerBranches() throws Exception {
		var app = TestApp.start(null);
		var telecom = shadowOf(ctx.getSystemService(TelecomManager.class));
		// Without CALL_PHONE, the call is refused with PERMISSION.
		assertEquals("PERMISSION", error(app.call(P, "placeCall", json("number", "+15550100"))).optString("code"));
		grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		// A blank number fails with an error that carries no code.
		assertEquals("", error(app.call(P, "placeCall", json("number", "  "))).optString("code"));

		// When Telecom reports that it handled the MMI string, nothing is placed. Otherwise the
		// string goes out as a tel: call.
		telecom.setHandleMmiValue(true);
		data(app.call(P, "placeCall", json("number", "*#06#")));
		assertEquals(0, telecom.getAllOutgoingCalls().size());
		telecom.setHandleMmiValue(false);
		data(app.call(P, "placeCall", json("number", "*#06#")));
		assertEquals(Uri.fromParts("tel", "*#06#", null), telecom.getLastOutgoingCall().address);
		// The "voicemail:" prefix becomes a voicemail: address with the rest as its
		// scheme-specific part.
		data(app.call(P, "placeCall", json("number", "voicemail:123")));
		assertEquals(Uri.fromParts("voicemail", "123", null), telecom.getLastOutgoingCall().address);

		// A SIM phone account tied to subscription 7 through TelephonyManager, so "sim": 7
		// resolves to this handle.
		var sim = new android.telecom.PhoneAccountHandle(new android.content.ComponentName("com.android.phone", "Sim"), "89001");
		ctx.getSystemService(TelecomManager.class).registerPhoneAccount(android.telecom.PhoneAccount.builder(sim, "SIM")
			.setCapabilities(android.telecom.PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION | android.telecom.PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
		telecom.enablePhoneAccount(sim, true);
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(sim, 7);
		data(app.call(P, "placeCall", json("number", "+15550100", "sim", 7)));
		assertEquals(sim, telecom.getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
		// Subscription 8 has no account, so the call is placed without the phone account extra.
		data(app.call(P, "placeCall", json("number", "+15550100", "sim", 8)));
		assertFalse(telecom.getLastOutgoingCall().extras.containsKey(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
	}

	// Rules the jobs rest on: the call log needs the role, a missing or declined role, SIM names, contacts permission,
	// launches that count.
	@Test
	public void phoneRules() throws Exception {
		grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
		sims(7, 0);
		var app = TestApp.start(new Intent(Intent.ACTION_VIEW).setType(PhonePlugin.MIME_CALLS));
		// READ_CALL_LOG is granted, but without the dialer role the call log is refused.
		assertEquals("PERMISSION", error(app.call(P, "calls")).optString("code"));
		// While the role is not even available, becomeDefault fails with UNAVAILABLE.
		assertEquals("UNAVAILABLE", error(app.call(P, "becomeDefault")).optString("code"));
		dialerRole(false);
		String asked = app.post(P, "becomeDefault", new JSONObject());
		// A cancelled role request still gets an answer, with isDefault false.
		shadowOf(app.controller.get()).receiveResult(app.startedForResult(), android.app.Activity.RESULT_CANCELED, null);
		assertFalse(data(app.answer(asked)).getBoolean("isDefault"));

		// renameSim without an id fails with an error that has no code.
		assertEquals("", error(app.call(P, "renameSim", json("name", "x"))).optString("code"));
		data(app.call(P, "renameSim", json("id", 7, "name", "  A very long name for one SIM  ")));
		// The spaces around the name go, and it comes back as its first 24 characters.
		assertEquals("A very long name for one", data(app.call(P, "sims")).getJSONArray("sims").getJSONObject(0).getString("name"));
		// An empty name clears the custom name: the default "SIM 1" returns and custom is null.
		data(app.call(P, "renameSim", json("id", 7, "name", "")));
		var reset = data(app.call(P, "sims")).getJSONArray("sims").getJSONObject(0);
		assertEquals("SIM 1", reset.getString("name"));
		assertTrue(reset.isNull("custom"));
		// Without READ_CONTACTS the contact list is empty rather than an error.
		assertEquals(0, data(app.call(P, "contacts")).getJSONArray("contacts").length());

		String open = app.listen(P, "open");
		// The MIME_CALLS view intent the app started with reads as calls true.
		assertTrue(data(app.call(P, "takeLaunch")).getBoolean("calls"));
		// The "TEL" scheme in capitals still counts as a dial launch. The ACTION_SEND intent is no
		// launch and fires no "open" event.
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("TEL:123")));
		app.controller.newIntent(new Intent(Intent.ACTION_SEND));
		assertEquals(1, app.events(open).size());
		assertEquals("123", data(app.call(P, "takeLaunch")).getString("dial"));
	}
}
