package cloud.ixvoro.mobile.phone;

import com.getcapacitor.PluginCall;

import autofill.session.j_2;

/**
 * Mode 0 runs the contacts task and any other mode the retry task. Fields are cast per mode, so
 * the constructor arguments must have the matching types.
 */
public final class PluginRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object extra;
	public final int index;
	public final Object callback;

	public PluginRunnable(final Object target, final Object extra, final int index, final Object callback, final int mode) {
		this.mode = mode;
		this.target = target;
		this.extra = extra;
		this.index = index;
		this.callback = callback;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				PhonePlugin.runContacts((PhonePlugin) this.target, (String) this.extra, this.index, (PluginCall) this.callback);
				break;
			}
			default: {
				final l3.i owner = (l3.i) this.target;
				final j_2 session = (j_2) this.extra;
				final int retry = this.index;
				final java.lang.Runnable done = (java.lang.Runnable) this.callback;
				final n3.c_2 handler = owner.f;
				try {
					final m3.d_2 mailer = owner.c;
					// A null mailer throws here, before anything is posted to the handler.
					java.util.Objects.requireNonNull(mailer);
					final com.capacitorjs.plugins.pushnotifications.SharedCallback sync = new com.capacitorjs.plugins.pushnotifications.SharedCallback(10, mailer);
					((m3.h_2) handler).i(sync);
					final android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) owner.a.getSystemService("connectivity");
					final android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
					// Without a connection, defer the attempt instead of running it now.
					if (network == null || !network.isConnected()) {
						final l3.e_2 tryAgain = new l3.e_2(owner, session, retry);
						((m3.h_2) handler).i(tryAgain);
					} else {
						owner.a(session, retry);
					}
				} catch (final n3.a_2 exception) {
					// On n3.a_2 the attempt is reported with the retry count raised by one.
					owner.d.C(session, retry + 1, false);
				} finally {
					// done runs exactly once, whether the attempt ran, was deferred or failed.
					done.run();
				}
				break;
			}
		}
	}
}
