// Stands in for the device's call-log provider (authority call_log), which Robolectric lacks: CallLog.Calls's columns, holding what a run inserts.
package stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

public final class CallLogStandIn extends TelephonyProviders.Sql {
	/** Installs the provider for this test's application. */
	public static void install() {
		Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
	}

	@Override
	String schema() {
		return "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER,"
			+ " duration INTEGER DEFAULT 0, type INTEGER, subscription_id TEXT, new INTEGER DEFAULT 0, is_read INTEGER DEFAULT 0,"
			+ " features INTEGER DEFAULT 0, presentation INTEGER DEFAULT " + CallLog.Calls.PRESENTATION_ALLOWED + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// The uri's path is ignored, so a single call's uri reads every matching row; the platform
		// provider limits it to that id.
		Cursor c = db.query("calls", projection, selection, args, null, null, sortOrder, uri.getQueryParameter("limit"));
		c.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("calls", null, values);
		changed();
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update("calls", values, selection, args);
		if (n > 0) changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = db.delete("calls", selection, args);
		if (n > 0) changed();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Same type for every uri; the platform gives CONTENT_ITEM_TYPE for one call.
		return CallLog.Calls.CONTENT_TYPE;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
	}
}
