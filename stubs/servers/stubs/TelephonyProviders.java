// Stands in for the device's Telephony providers (content://sms, mms, mms-sms) and its blocked-number provider, which Robolectric does not have.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.TreeSet;

/**
 * The providers over SQLite, holding what a run inserts: the tables and columns of the platform's
 * messaging store (threads kept up to date from their messages, MMS part data in files) and blocked
 * numbers.
 */
public final class TelephonyProviders {
	private TelephonyProviders() {}

	/** Registers fresh, empty providers for this test. */
	public static void install() {
		Robolectric.buildContentProvider(Messages.class).create("mms-sms;sms;mms");
		Robolectric.buildContentProvider(Blocked.class).create("com.android.blockednumber");
	}

	/** A provider over an in-memory SQLite database made from its schema; the call-log and contacts stand-ins are ones too. */
	abstract static class Sql extends ContentProvider {
		SQLiteDatabase db;

		abstract String schema();

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			for (var statement : schema().split(";"))
				db.execSQL(statement);
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// getType gives null for every uri in this stub, unlike the platform's SMS, MMS and
			// blocked-number providers, which give a MIME type for the content URIs they serve.
			return null;
		}

		static String where(String selection, String extra) {
			return selection == null || selection.isEmpty() ? extra : extra == null ? selection : "(" + selection + ") AND " + extra;
		}
	}

	public static final class Messages extends Sql {
		@Override
		String schema() {
			return "CREATE TABLE threads(_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
				+ " snippet_cs INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, read INTEGER DEFAULT 1);"
				+ "CREATE TABLE canonical_addresses(_id INTEGER PRIMARY KEY, address TEXT);"
				+ "CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0,"
				+ " type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1);"
				+ "CREATE TABLE pdu(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0,"
				+ " seen INTEGER DEFAULT 0, m_type INTEGER, sub TEXT, sub_cs INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, ct_t TEXT, ct_l TEXT,"
				+ " tr_id TEXT, m_size INTEGER, exp INTEGER);"
				+ "CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER);"
				+ "CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cl TEXT,"
				+ " text TEXT, _data TEXT)";
		}

		/** Table and row filter of a uri: sms[/id], mms[/id], mms/id/addr, mms/id/part, mms/part[/id]. */
		private String[] route(Uri uri) {
			List<String> path = uri.getPathSegments();
			String authority = uri.getAuthority();
			if ("sms".equals(authority))
				return new String[] {"sms", path.isEmpty() ? null : "_id=" + Long.parseLong(path.get(0))};
			if ("mms".equals(authority)) {
				if (path.isEmpty()) return new String[] {"pdu", null};
				if (path.get(0).equals("part"))
					return new String[] {"part", path.size() > 1 ? "_id=" + Long.parseLong(path.get(1)) : null};
				long id = Long.parseLong(path.get(0));
				if (path.size() == 1) return new String[] {"pdu", "_id=" + id};
				return new String[] {path.get(1), (path.get(1).equals("addr") ? "msg_id=" : "mid=") + id};
			}
			String table = path.get(0).equals("conversations") ? "threads" : path.get(0).replace('-', '_');
			return new String[] {table, null};
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPathSegments().size() > 0 && uri.getPathSegments().get(0).equals("threadID")) {
				var cursor = new MatrixCursor(new String[] {"_id"});
				cursor.addRow(new Object[] {thread(uri.getQueryParameters("recipient"))});
				return cursor;
			}
			String[] route = route(uri);
			return db.query(route[0], projection, where(selection, route[1]), args, null, null, sort);
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			String[] route = route(uri);
			values = new ContentValues(values);
			if (route[0].equals("sms") && !values.containsKey("thread_id"))
				values.put("thread_id", thread(List.of(values.getAsString("address"))));
			if (route[0].equals("addr") || route[0].equals("part"))
				values.put(route[0].equals("addr") ? "msg_id" : "mid", Long.parseLong(uri.getPathSegments().get(0)));
			long id = db.insert(route[0], null, values);
			if (route[0].equals("part")) data(id);
			changed(uri);
			return ContentUris.withAppendedId(Uri.parse(route[0].equals("part") ? "content://mms/part" : "content://" + uri.getAuthority()), id);
		}

		@Override
		public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
			String[] route = route(uri);
			int count = db.update(route[0], values, where(selection, route[1]), args);
			changed(uri);
			return count;
		}

		@Override
		public synchronized int delete(Uri uri, String selection, String[] args) {
			String[] route = route(uri);
			int count = db.delete(route[0], where(selection, route[1]), args);
			changed(uri);
			return count;
		}

		/** The data of part id goes in a file, its _data, which openFile opens for content://mms/part/id. */
		private void data(long id) {
			var file = new File(getContext().getCacheDir(), "telephony-parts/" + id);
			file.getParentFile().mkdirs();
			var values = new ContentValues();
			values.put("_data", file.getPath());
			db.update("part", values, "_id=" + id, null);
		}

		/** A part's data, opened as the platform's provider opens it: the file its _data names. */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return openFileHelper(uri, mode);
		}

		/** The thread of these recipients (canonical addresses compared as phone numbers), made when new. */
		private long thread(List<String> recipients) {
			var ids = new TreeSet<Long>();
			for (var recipient : recipients) {
				Long id = null;
				try (var cursor = db.query("canonical_addresses", null, null, null, null, null, null)) {
					while (id == null && cursor.moveToNext())
						if (PhoneNumberUtils.compare(cursor.getString(1), recipient)) id = cursor.getLong(0);
				}
				if (id == null) {
					var values = new ContentValues();
					values.put("address", recipient);
					id = db.insert("canonical_addresses", null, values);
				}
				ids.add(id);
			}
			var key = String.join(" ", ids.stream().map(String::valueOf).toList());
			try (var cursor = db.query("threads", new String[] {"_id"}, "recipient_ids=?", new String[] {key}, null, null, null)) {
				if (cursor.moveToFirst()) return cursor.getLong(0);
			}
			var values = new ContentValues();
			values.put("recipient_ids", key);
			return db.insert("threads", null, values);
		}

		/** Threads follow their messages: count, newest date and text, attachments, read state. */
		private void changed(Uri uri) {
			try (var threads = db.query("threads", new String[] {"_id"}, null, null, null, null, null)) {
				while (threads.moveToNext()) {
					String id = threads.getString(0);
					var values = new ContentValues();
					values.put("message_count", count("SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=?1) + (SELECT COUNT(*) FROM pdu WHERE thread_id=?1)", id));
					values.put("read", count("SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=?1 AND read=0) + (SELECT COUNT(*) FROM pdu WHERE thread_id=?1 AND read=0)", id) == 0 ? 1 : 0);
					values.put("has_attachment", count("SELECT COUNT(*) FROM part JOIN pdu ON part.mid=pdu._id WHERE pdu.thread_id=?1 AND part.ct NOT LIKE 'text/%' AND part.ct<>'application/smil'", id) > 0 ? 1 : 0);
					try (var last = db.rawQuery("SELECT date, body FROM (SELECT date, body FROM sms WHERE thread_id=?1 UNION ALL"
						+ " SELECT date * 1000, sub FROM pdu WHERE thread_id=?1) ORDER BY date DESC LIMIT 1", new String[] {id})) {
						if (last.moveToFirst()) {
							values.put("date", last.getLong(0));
							values.put("snippet", last.getString(1));
						}
					}
					db.update("threads", values, "_id=?", new String[] {id});
				}
			}
			var resolver = getContext().getContentResolver();
			resolver.notifyChange(uri, null);
			resolver.notifyChange(Uri.parse("content://mms-sms/"), null);
		}

		private long count(String sql, String id) {
			try (var cursor = db.rawQuery(sql, new String[] {id})) {
				return cursor.moveToFirst() ? cursor.getLong(0) : 0;
			}
		}
	}

	public static final class Blocked extends Sql {
		@Override
		String schema() {
			return "CREATE TABLE blocked(_id INTEGER PRIMARY KEY, original_number TEXT UNIQUE ON CONFLICT REPLACE, e164_number TEXT)";
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query("blocked", projection, selection, args, null, null, sort);
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			var row = new ContentValues(values);
			// The E.164 form is always made for the "US" region in this stub, while the platform's
			// provider formats it for the device's current country.
			row.put("e164_number", PhoneNumberUtils.formatNumberToE164(values.getAsString("original_number"), "US"));
			return ContentUris.withAppendedId(uri, db.insert("blocked", null, row));
		}

		@Override
		public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("blocked", values, selection, args);
		}

		@Override
		public synchronized int delete(Uri uri, String selection, String[] args) {
			return db.delete("blocked", selection, args);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			var result = new Bundle();
			// can_block is always true here for any caller, while the platform's provider answers
			// from whether the current user is allowed to block numbers.
			if (method.equals("can_current_user_block_numbers")) result.putBoolean("can_block", true);
			return result;
		}
	}
}
