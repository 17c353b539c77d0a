/*
 * Saves a base64 file through the IxvoroFiles bridge plugin and follows it to the share chooser
 * and the content provider. It also checks that a later save with malformed data under the same
 * name fails and leaves the first file intact.
 */
package cloud.ixvoro.mobile;

import static cloud.ixvoro.mobile.TestApp.data;
import static cloud.ixvoro.mobile.TestApp.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FilesPluginTest {
	@Test
	public void savedFileIsSharedThroughTheFileProvider() throws Exception {
		var app = TestApp.start(null);
		// The nine UTF-8 bytes encoded here are the SIZE the provider reports later.
		var data = Base64.encodeToString("ticket 42".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		// The name carries a parent-directory prefix; the provider later reports it without one.
		data(app.call("IxvoroFiles", "save", new JSONObject().put("name", "../ticket.txt").put("data", data)));

		Intent chooser = shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.ixvoro.pass.fileprovider", uri.getAuthority());
		// The same name with bad data is refused and leaves the saved file as it was.
		var broken = app.call("IxvoroFiles", "save", new JSONObject().put("name", "ticket.txt").put("data", "QQ=Q"));
		assertEquals("UNAVAILABLE", error(broken).getString("code"));
		// The provider answers for the file: its name and size.
		try (Cursor cursor = app.controller.get().getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// Only the last path segment survives as the display name.
			assertEquals("ticket.txt", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			// Nine bytes, the first save's content, so the failed second save wrote nothing.
			assertEquals(9, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
	}
}
