// Stand-in for datatransport's Logging (tag prefix, error and debug logs).
package datatransport;

import android.util.Log;

public final class Logging {
	private Logging() {}

	public static String tagOf(String tag) {
		return "TRuntime." + tag;
	}

	public static void logError(String tag, String message, Throwable error) {
		if (Log.isLoggable(tagOf(tag), Log.ERROR))
			Log.e(tagOf(tag), message, error);
	}

	public static void logDebug(String tag, String message, Object argument) {
		if (Log.isLoggable(tagOf(tag), Log.DEBUG))
			Log.d(tagOf(tag), String.format(message, argument));
	}
}
