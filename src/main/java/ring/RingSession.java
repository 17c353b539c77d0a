/*
 * Stores one sync position together with the user it belongs to in a private prefs file. since
 * returns the position only when the user matches, so switching user restarts the sync from the
 * beginning.
 */
package ring;

import android.content.Context;
import android.content.SharedPreferences;

/** The per-user state the ring service keeps: its sync position on the homeserver, in prefs "ixvoro_ring_session". */
public final class RingSession {

	private RingSession() {}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("ixvoro_ring_session", Context.MODE_PRIVATE);
	}

	/** The sync position kept for this user, or null (none yet, or kept for another user). */
	static String since(Context context, String user) {
		SharedPreferences p = prefs(context);
		// user must not be null, since equals is called on it.
		return user.equals(p.getString("user", null)) ? p.getString("since", null) : null;
	}

	static void keep(Context context, String user, String since) {
		// User and position are written in one edit so that they always belong together.
		prefs(context).edit().putString("user", user).putString("since", since).apply();
	}

	/** Forgets the kept state: the user changed, the registration was forgotten or ringing turned off. */
	public static void clear(Context context) {
		prefs(context).edit().clear().apply();
	}
}
