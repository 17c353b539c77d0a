/*
 * Exercises the wallet plugin's import inbox and its code-presenting call under Robolectric.
 * Shared files come from SharedFiles, a provider registered as "sender.files" that names and types
 * them, while their bytes are registered on the shadow resolver. Files enter ImportQueue through
 * the launch intent or WalletInbox.ingest and leave through the "takeImports" call, which empties
 * the queue. ImportQueue's static state outlives a test, so it is cleared before each one.
 */
package cloud.ixvoro.mobile.wallet;

import static cloud.ixvoro.mobile.TestApp.data;
import static cloud.ixvoro.mobile.TestApp.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import cloud.ixvoro.mobile.TestApp;

import inbox.ImportQueue;
import inbox.WalletInbox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WalletPluginTest {
	/** A sharing app's provider: names and types its files (their content is registered on the resolver). */
	public static class SharedFiles extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Whatever projection is asked for, the cursor returns one DISPLAY_NAME row: "shared-"
		 * plus the last path segment, so boarding.pdf is named shared-boarding.pdf.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			var cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "shared-" + uri.getLastPathSegment() });
			return cursor;
		}
		/**
		 * Only a .pdf gets a type. The others answer null, which the plugin reports as
		 * application/octet-stream.
		 */
		@Override public String getType(Uri uri) { return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void emptyQueue() {
		// Both the pending list and the skipped count are reset, so taken and skipped counts start
		// from zero.
		synchronized (ImportQueue.class) {
			ImportQueue.pending.clear();
			ImportQueue.skipped = 0;
		}
	}

	private static List<Uri> share() {
		Robolectric.setupContentProvider(SharedFiles.class, "sender.files");
		var resolver = RuntimeEnvironment.getApplication().getContentResolver();
		var pass = Uri.parse("content://sender.files/boarding.pdf");
		var ticket = Uri.parse("content://sender.files/ticket.pkpass");
		var huge = Uri.parse("content://sender.files/huge.bin");
		shadowOf(resolver).registerInputStream(pass, new ByteArrayInputStream("%PDF".getBytes(StandardCharsets.UTF_8)));
		shadowOf(resolver).registerInputStream(ticket, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// This file is 5 * 1024 * 1024 + 1 = 5242881 bytes, one byte over 5 MiB.
		shadowOf(resolver).registerInputStream(huge, new ByteArrayInputStream(new byte[5 * 1024 * 1024 + 1]));
		// The last one has no provider at all: unreadable.
		return List.of(pass, ticket, huge, Uri.parse("content://gone.files/x.pdf"));
	}

	@Test
	public void sharedFilesAreQueuedSignalledAndTakenOnce() throws Exception {
		// Shared into the app: MainActivity hands the launch intent's files to the inbox once. A file: URI into the
		// app's own storage is not taken, nor counted.
		var shared = new ArrayList<>(share());
		var own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.pdf");
		Files.write(own.toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
		// A file: URI into the app's own files directory joins the shared list.
		shared.add(Uri.fromFile(own));
		var send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
		var app = TestApp.start(send);
		// An empty task on WalletInbox.executor is awaited, so the ingest started by the launch
		// intent is done before takeImports runs.
		WalletInbox.executor.submit(() -> {}).get();
		String listener = app.listen("IxvoroWallet", "imports");
		var taken = data(app.call("IxvoroWallet", "takeImports"));
		// Two files arrive, but the listener gets a single "imports" event.
		assertEquals(1, app.events(listener).size());
		// The oversized file and the provider-less URI are counted as skipped; the app's own file
		// is neither taken nor counted.
		assertEquals(2, taken.getInt("skipped"));
		JSONArray files = taken.getJSONArray("files");
		assertEquals(2, files.length());
		assertEquals("shared-boarding.pdf", files.getJSONObject(0).getString("name"));
		assertEquals("application/pdf", files.getJSONObject(0).getString("type"));
		assertEquals("%PDF", new String(Base64.decode(files.getJSONObject(0).getString("data"), 0), StandardCharsets.UTF_8));
		assertEquals("application/octet-stream", files.getJSONObject(1).getString("type"));
		// The bytes 1, 2, 3 encode to "AQID" in Base64.
		assertEquals("AQID", files.getJSONObject(1).getString("data"));

		var again = data(app.call("IxvoroWallet", "takeImports"));
		assertEquals(0, again.getJSONArray("files").length());
		// Taking also resets the skipped count, not just the files.
		assertEquals(0, again.getInt("skipped"));
	}

	@Test
	public void importsQueuedBeforeThePluginLoadsReachTheFirstListener() throws Exception {
		// Ingest runs before the app starts, with only the PDF in the list.
		WalletInbox.ingest(share().subList(0, 1), RuntimeEnvironment.getApplication().getContentResolver(), "application/pdf");
		var app = TestApp.start(null);
		String listener = app.listen("IxvoroWallet", "imports");
		// Calls run in order on the plugin thread, so the listener is in place once this answers.
		var taken = data(app.call("IxvoroWallet", "takeImports"));
		assertEquals(1, taken.getJSONArray("files").length());
		// The import queued before the plugin loaded still signals the first listener to attach.
		assertEquals(1, app.events(listener).size());
	}

	@Test
	public void onlyTheHomeHostAndLocalhostMayTakeImports() throws Exception {
		WalletInbox.ingest(share().subList(0, 1), RuntimeEnvironment.getApplication().getContentResolver(), "application/pdf");
		var app = TestApp.start(null);
		// Both hosts are refused with FORBIDDEN, while plain-http localhost below takes the queued
		// file.
		for (String page : new String[] { "https://evil.example/", "https://pay.app.acme.example/" }) {
			app.bridge.getWebView().loadUrl(page);
			assertEquals(page, "FORBIDDEN", error(app.call("IxvoroWallet", "takeImports")).getString("code"));
		}
		app.bridge.getWebView().loadUrl("http://localhost/wallet");
		assertEquals(1, data(app.call("IxvoroWallet", "takeImports")).getJSONArray("files").length());
	}

	@Test
	public void presentCodeRaisesBrightnessAndKeepsTheScreenOnUntilTurnedOff() throws Exception {
		var app = TestApp.start(null);
		var window = app.controller.get().getWindow();
		data(app.call("IxvoroWallet", "presentCode", new JSONObject().put("on", true)));
		// Turning on sets the full brightness override and the keep-screen-on flag. Turning off
		// restores BRIGHTNESS_OVERRIDE_NONE and clears the flag; a delta of 0f demands exact
		// values.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, window.getAttributes().screenBrightness, 0f);
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		data(app.call("IxvoroWallet", "presentCode", new JSONObject().put("on", false)));
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.getAttributes().screenBrightness, 0f);
		assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
