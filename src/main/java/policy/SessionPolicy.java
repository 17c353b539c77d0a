/*
 * Pure functions without state over session records. isEnded and signedOutRecord scan a list for
 * one session id, and chooseAction compares the stored record, the chosen session and the web
 * view's cookies at a given time to pick one SyncAction.
 */
package policy;

import app.websession.SyncAction;
import app.websession.WebSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The decisions WebSessionSync makes: whether a session has ended, which action brings the
 * cookies and the record in step with the chosen session, and the sign-out record for a session
 * the account app reports as ended. Record lists may hold nulls.
 */
public final class SessionPolicy {
    private SessionPolicy() {
    }

    // A session has ended once any record signs it out.
    public static boolean isEnded(String sessionId, List<WebSession> records) {
        // A null id never matches, so it never counts as ended.
        if (sessionId == null) {
            return false;
        }
        for (WebSession record : records) {
            if (record != null && record.signedOut && sessionId.equals(record.sessionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * chosen is the session the app should follow, or null when none is known; fromCookies is
     * what the web view holds, or null. Cookies of a signed-out chosen session are removed
     * (SIGN_OUT); valid cookies newer than chosen are a sign-in made here (CAPTURE); valid
     * cookies of chosen's own session only bring the record in step (ADOPT); valid cookies of an
     * older other session give way to chosen (SWITCH, or SIGN_OUT when chosen is signed out);
     * without valid cookies a valid chosen session is written into the web view (INJECT) and a
     * signed-out one only replaces the record (ADOPT). NONE when nothing differs.
     */
    public static SyncAction chooseAction(WebSession stored, WebSession chosen, WebSession fromCookies, long now) {
        // Cookie validity is computed once because both the early exit and the comparison with
        // chosen need it.
        boolean cookiesValid = fromCookies != null && fromCookies.isValidAt(now);
        // An expired chosen session is followed no more than a missing one.
        if (chosen == null || (!chosen.signedOut && !chosen.isValidAt(now))) {
            return cookiesValid ? SyncAction.CAPTURE : SyncAction.NONE;
        }
        // This check ignores cookie validity, so even expired cookies of a signed-out chosen
        // session are removed.
        if (chosen.signedOut && fromCookies != null && Objects.equals(fromCookies.sessionId, chosen.sessionId)) {
            return SyncAction.SIGN_OUT;
        }
        if (cookiesValid) {
            // Newest wins before ids are compared: chosen at authTime 100 with valid cookies at
            // 200 gives CAPTURE whether or not the session ids match, while cookies at 50 with
            // another id give SWITCH.
            if (fromCookies.authTime > chosen.authTime) {
                return SyncAction.CAPTURE;
            }
            if (!Objects.equals(fromCookies.sessionId, chosen.sessionId)) {
                return chosen.signedOut ? SyncAction.SIGN_OUT : SyncAction.SWITCH;
            }
        } else if (!chosen.signedOut) {
            return SyncAction.INJECT;
        }
        // Reached with valid cookies of chosen's own session, or with no valid cookies and a
        // signed-out chosen session; NONE only when isSameSession reports that chosen matches
        // stored.
        return chosen.isSameSession(stored) ? SyncAction.NONE : SyncAction.ADOPT;
    }

    /**
     * A signed-out record for endedSessionId, authenticated 1 ms after the newest known copy of
     * that session so that newest-wins picks it; that copy itself if it is already signed out;
     * null when no record and not the cookies hold the session.
     */
    public static WebSession signedOutRecord(String endedSessionId, List<WebSession> records, WebSession fromCookies) {
        if (endedSessionId == null) {
            return null;
        }
        // The list is copied so the caller's list is never changed and fromCookies, which may be
        // null, can join the scan.
        List<WebSession> known = new ArrayList<>(records);
        known.add(fromCookies);
        WebSession newest = null;
        for (WebSession record : known) {
            // Because authTime must be strictly greater, the first of several equal copies wins,
            // so records come ahead of the cookies.
            if (record != null && endedSessionId.equals(record.sessionId) && (newest == null || record.authTime > newest.authTime)) {
                newest = record;
            }
        }
        if (newest == null || newest.signedOut) {
            return newest;
        }
        // A newest authTime of 1000 gives 1001 here, one step ahead of every known copy.
        return new WebSession(newest.authTime + 1, endedSessionId, newest.subject, 0L, true, null);
    }
}
