/*
 * Runs one of two jobs, selected by mode, using generic fields. Mode 0 passes the fields to
 * PhonePlugin.runContacts. Any other mode treats them as an uploader, a transport context, an
 * attempt number and a completion runnable, then makes one upload attempt.
 */
package cloud.ixvoro.mobile.phone;

import com.getcapacitor.PluginCall;

import datatransport.TransportContext;

public final class PluginRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object extra;
	public final int index;
	public final Object callback;

	/**
	 * The mode comes last here even though it is stored first.
	 */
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
				final datatransport.Uploader uploader = (datatransport.Uploader) this.target;
				final TransportContext transportContext = (TransportContext) this.extra;
				final int attemptNumber = this.index;
				final java.lang.Runnable done = (java.lang.Runnable) this.callback;
				// The guard must be an SQLiteEventStore, because both critical sections cast it to
				// one.
				final datatransport.SynchronizationGuard guard = uploader.guard;
				try {
					final datatransport.EventStore eventStore = uploader.eventStore;
					// A null eventStore throws here, before anything is posted to the guard.
					java.util.Objects.requireNonNull(eventStore);
					// Runs inside the guard's critical section before connectivity is checked.
					final com.capacitorjs.plugins.pushnotifications.SharedCallback sync = new com.capacitorjs.plugins.pushnotifications.SharedCallback(10, eventStore);
					((datatransport.SQLiteEventStore) guard).runCriticalSection(sync);
					final android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) uploader.context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
					final android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
					// Without a connection, defer the attempt instead of running it now.
					if (network == null || !network.isConnected()) {
						// The retry keeps the same attempt number and is also run inside a
						// critical section.
						final datatransport.UploaderRescheduleLambda tryAgain = new datatransport.UploaderRescheduleLambda(uploader, transportContext, attemptNumber);
						((datatransport.SQLiteEventStore) guard).runCriticalSection(tryAgain);
					} else {
						uploader.logAndUpdateState(transportContext, attemptNumber);
					}
				} catch (final datatransport.SynchronizationException exception) {
					// On datatransport.SynchronizationException the attempt is reported with the attempt number raised by one.
					uploader.workScheduler.schedule(transportContext, attemptNumber + 1, false);
				} finally {
					// Runs on success, on deferral and on SynchronizationException, so the
					// completion always fires. Other exceptions still propagate after it runs.
					done.run();
				}
				break;
			}
		}
	}
}
