package ring;

import android.content.Context;

/** The per-user state the ring service keeps (its sync position on the homeserver), in prefs "ixvoro_ring_session". */
public final class RingSession {

	private RingSession() {}

	static android.content.SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("ixvoro_ring_session", Context.MODE_PRIVATE);
	}

	/** Forgets the kept state: the user changed, the registration was forgotten or ringing turned off. */
	public static void clear(Context context) {
		prefs(context).edit().clear().apply();
	}
}
