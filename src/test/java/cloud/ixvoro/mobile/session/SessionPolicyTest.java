/*
 * Pins down the pure decisions of the session sync. These are whether a list of records marks a
 * session ID as signed out, which SyncAction follows from the record, the chosen session and the
 * session read from the WebView's cookies, and what signed-out record to write for an ended
 * session. Helpers build WebSession values that are live, signed out or expired relative to NOW.
 * Each test feeds them straight to the static policy methods, with no app, storage or WebView
 * involved.
 */
package cloud.ixvoro.mobile.session;

import static app.websession.SyncAction.ADOPT;
import static app.websession.SyncAction.CAPTURE;
import static app.websession.SyncAction.INJECT;
import static app.websession.SyncAction.NONE;
import static app.websession.SyncAction.SIGN_OUT;
import static app.websession.SyncAction.SWITCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static policy.SessionPolicy.chooseAction;
import static policy.SessionPolicy.isEnded;
import static policy.SessionPolicy.signedOutRecord;

import app.websession.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** The decisions the session sync rests on. Times in ms; NOW lies between every session's auth time and expiry. */
@RunWith(RobolectricTestRunner.class)
public class SessionPolicyTest {
	/**
	 * Every live session expires 60 000 ms after NOW, and an expired one expires exactly at NOW,
	 * so the tests treat an expiry equal to the current time as already reached.
	 */
	static final long NOW = 10_000;

	/**
	 * Builds a valid session with one identity cookie whose value embeds the sid, expiring a
	 * minute past NOW and not signed out.
	 */
	static WebSession live(String sid, String subject, long authTime) {
		var cookies = new LinkedHashMap<String, String>();
		cookies.put("KEYCLOAK_IDENTITY", "token-" + sid);
		return new WebSession(authTime, sid, subject, NOW + 60_000, false, cookies);
	}

	static WebSession out(String sid, long authTime) {
		// A signed-out copy has expiry 0 and null cookies, unlike the record signedOutRecord
		// builds, whose cookie map is empty.
		return new WebSession(authTime, sid, "alice", 0, true, null);
	}

	/**
	 * Identical to live except that the expiry is NOW, so it still carries cookies but is no
	 * longer valid.
	 */
	static WebSession expired(String sid, long authTime) {
		var cookies = new LinkedHashMap<String, String>();
		cookies.put("KEYCLOAK_IDENTITY", "token-" + sid);
		return new WebSession(authTime, sid, "alice", NOW, false, cookies);
	}

	@Test
	public void aSessionEndsOnlyWhenARecordSignsItOut() {
		// The null entry must be skipped, and a live record of a sid does not end it. A sid with
		// no record at all is not ended either.
		List<WebSession> records = Arrays.asList(null, live("a", "alice", 1), out("b", 2));
		assertTrue(isEnded("b", records));
		assertFalse(isEnded("a", records));
		assertFalse(isEnded("c", records));
		// A null sid never counts as ended, even against a signed-out record whose own sid is
		// null.
		assertFalse(isEnded(null, Arrays.asList(out(null, 2))));
	}

	@Test
	public void withoutAChosenSessionValidCookiesAreCaptured() {
		// The arguments are the record, the chosen session and the cookies' session. With no
		// chosen session, valid cookies are captured, while expired or absent cookies leave
		// nothing to do.
		assertEquals(CAPTURE, chooseAction(null, null, live("a", "alice", 1), NOW));
		assertEquals(NONE, chooseAction(null, null, expired("a", 1), NOW));
		assertEquals(NONE, chooseAction(null, null, null, NOW));
		// An expired chosen session counts as none: it never replaces valid cookies.
		assertEquals(CAPTURE, chooseAction(null, expired("b", 5), live("a", "alice", 1), NOW));
		// The expired chosen session leaves nothing to inject, and there are no cookies to
		// capture, so the action is NONE.
		assertEquals(NONE, chooseAction(null, expired("b", 5), null, NOW));
	}

	@Test
	public void validCookiesAreComparedWithTheChosenSession() {
		// The chosen session a has auth time 5; cookie auth times of 6, 5 and 4 below place the
		// cookies after, equal to or before it.
		WebSession chosen = live("a", "alice", 5);
		// Newer cookies are a sign-in made here, even of another session.
		assertEquals(CAPTURE, chooseAction(chosen, chosen, live("b", "alice", 6), NOW));
		// Even against a signed-out chosen session, a newer cookie of a different sid (6 > 5) is
		// captured rather than signed out.
		assertEquals(CAPTURE, chooseAction(chosen, out("a", 5), live("c", "alice", 6), NOW));
		// The chosen session's own cookies: only the record follows, if it differs.
		assertEquals(NONE, chooseAction(chosen, chosen, live("a", "alice", 5), NOW));
		// Cookies of sid a count as the chosen session's own even at auth time 4 against 5. The
		// record at 4 differs from the chosen session at 5, so only the record is replaced.
		assertEquals(ADOPT, chooseAction(live("a", "alice", 4), chosen, live("a", "alice", 4), NOW));
		assertEquals(ADOPT, chooseAction(null, chosen, live("a", "alice", 5), NOW));
		// Older cookies of another session give way.
		assertEquals(SWITCH, chooseAction(null, chosen, live("b", "bob", 4), NOW));
		// The same older cookies against a signed-out chosen session give SIGN_OUT instead of
		// SWITCH.
		assertEquals(SIGN_OUT, chooseAction(null, out("a", 5), live("b", "alice", 4), NOW));
		// Cookies of a signed-out session are removed, whatever their age or validity.
		assertEquals(SIGN_OUT, chooseAction(null, out("a", 5), live("a", "alice", 9), NOW));
		assertEquals(SIGN_OUT, chooseAction(null, out("a", 5), expired("a", 4), NOW));
	}

	@Test
	public void withoutValidCookiesTheChosenSessionIsInjectedOrRecorded() {
		WebSession chosen = live("a", "alice", 5);
		// There are no cookies, so the live chosen session is written into the WebView.
		assertEquals(INJECT, chooseAction(chosen, chosen, null, NOW));
		// Expired cookies count as none, even newer ones (6 > 5) of another sid.
		assertEquals(INJECT, chooseAction(null, chosen, expired("b", 6), NOW));
		// A signed-out chosen session is never injected; the record takes it over when the two
		// differ.
		assertEquals(ADOPT, chooseAction(chosen, out("a", 6), null, NOW));
		assertEquals(ADOPT, chooseAction(null, out("a", 6), expired("b", 4), NOW));
		// The record already equals the signed-out chosen session, so nothing is left to do.
		assertEquals(NONE, chooseAction(out("a", 6), out("a", 6), null, NOW));
	}

	@Test
	public void anEndedSessionGetsASignedOutRecordNewerThanEveryCopy() {
		// Copies of a at auth times 5 and 7 (the last argument) give a signed-out record at 8, one
		// past the newest. The copy of b at 9 is ignored and the null entry skipped.
		WebSession record = signedOutRecord("a", Arrays.asList(null, live("a", "alice", 5), live("b", "bob", 9)), live("a", "alice", 7));
		assertTrue(record.signedOut);
		assertEquals("a", record.sessionId);
		assertEquals("alice", record.subject);
		assertEquals(8, record.authTime);
		assertTrue(record.cookies.isEmpty());
		// A copy already signed out is the record; an unknown or missing sid gives none.
		WebSession ended = out("a", 9);
		// An existing signed-out copy is returned as the very same instance, not rebuilt.
		assertSame(ended, signedOutRecord("a", Arrays.asList(live("a", "alice", 5), ended), null));
		assertNull(signedOutRecord("c", Arrays.asList(live("a", "alice", 5)), live("b", "bob", 6)));
		assertNull(signedOutRecord(null, Arrays.asList(live("a", "alice", 5)), null));
	}
}
