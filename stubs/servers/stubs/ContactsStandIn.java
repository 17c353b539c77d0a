// Stands in for the device's contacts provider (authority com.android.contacts), which Robolectric lacks: phone rows, PhoneLookup and the phone filter.
package stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * One row per phone number: contact_id, display_name, data1 (number), data2 (type), data3 (label), starred. Rows go
 * in through Phone.CONTENT_URI; reads are Phone.CONTENT_URI, Phone.CONTENT_FILTER_URI/<text> (name or number
 * contains the text) and PhoneLookup.CONTENT_FILTER_URI/<number> (same digits).
 */
public final class ContactsStandIn extends TelephonyProviders.Sql {
	/** Installs the provider for this test's application. */
	public static void install() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	String schema() {
		return "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
			+ " data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT, starred INTEGER DEFAULT 0, digits TEXT)";
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9+]", "");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		if (path.startsWith("/phone_lookup/")) {
			// Only the same digits match and at most one row returns, where the platform's
			// PhoneLookup compares numbers loosely.
			return db.query("phones", projection, "digits = ?", new String[] {digits(uri.getLastPathSegment())}, null, null, null, "1");
		}
		if (path.startsWith("/data/phones/filter/")) {
			String text = uri.getLastPathSegment();
			return db.query("phones", projection, "display_name LIKE ? OR (? <> '' AND digits LIKE ?)",
				new String[] {"%" + text + "%", digits(text), "%" + digits(text) + "%"}, null, null, order);
		}
		return db.query("phones", projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("digits", digits(values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)));
		return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Changes nothing, unlike the contacts provider.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes nothing, unlike the contacts provider.
		return 0;
	}
}
