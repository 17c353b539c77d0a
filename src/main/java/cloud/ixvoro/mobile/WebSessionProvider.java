/*
 * Answers only the "get" call method; query, insert, update, delete and getType are inert stubs.
 * The caller's package must be known, its signature must match this app's, and it must hold the
 * permission, or a SecurityException follows. After that the live WebSessionSync, if any,
 * reconciles, then the stored session is loaded and serialized under "record". A missing session
 * or a serialization failure returns an empty Bundle.
 */
package cloud.ixvoro.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.websession.WebSession;
import app.websession.WebSessionSync;

// Hands the current web session record to callers signed with the same key
// that hold the web session permission.
public final class WebSessionProvider extends ContentProvider {

	@Override public boolean onCreate() {
		return true;
	}

	@Override public Bundle call(String method, String arg, Bundle args) {
		Context ctx = getContext();

		if (ctx == null || !"get".equals(method))
			throw new IllegalArgumentException("Unsupported method");

		var caller = getCallingPackage();

		// checkCallingPermission denies whenever no IPC call is in progress, and getCallingPackage
		// can return null, which is also refused.
		if (caller == null ||
			ctx.getPackageManager().checkSignatures(ctx.getPackageName(), caller)
				!= PackageManager.SIGNATURE_MATCH ||
			ctx.checkCallingPermission("com.ixvoro.permission.WEB_SESSION") !=
				PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("Acme app required");

		var out = new Bundle();
		// instance is null until MainActivity.onCreate has run in this process; the sync is then
		// skipped and only the stored record is read.
		var s = WebSessionSync.instance;

		// Reconcile once more before the record is read.
		if (s != null)
			s.sync2(false);

		WebSession session = WebSessionSync.loadSession(ctx);

		if (session != null)
			try {
				out.putString("record", WebSessionSync.serializeSession(session));
			} catch (Exception ignored) {}

		return out;
	}

	@Override public Cursor query(Uri uri, String[] p, String s, String[] a,
		String o) { return null; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues v) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a)
	{ return 0; }
}
