/*
 * An immutable holder for the answer to one session query; SessionPolicy.signedOutRecord can turn
 * the ended id into a signed-out record.
 */
package lookup;

import app.websession.WebSession;

/**
 * The account app's answer to a session query: the session it offers, or only the id of a
 * session it reports as ended.
 */
public final class SessionLookup {
    public final WebSession session;
    public final String endedSessionId;

    public SessionLookup(WebSession session, String endedSessionId) {
        this.session = session;
        this.endedSessionId = endedSessionId;
    }
}
