/*
 * Thin wrapper over Context.startForegroundService. The started service then has to call
 * startForeground within the platform's time limit.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;

/** Starts a service in the foreground, the platform's way (API 26+). */
public final class ServiceStarter {

	private ServiceStarter() {}

	public static void startForegroundCompat(Context context, Intent intent) {
		context.startForegroundService(intent);
	}
}
