/*
 * Checks PasskeyUtils' rules for notification feeds. sanitizeUrl keeps only the app's own HTTPS
 * URLs, and parseNotifications turns a raw feed page into validated items, cleared ids, a cursor
 * and a "more" flag.
 */
package cloud.ixvoro.mobile.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.passkey.PasskeyUtils;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.pass.R;

import feed.NotificationPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
	@Test
	public void eventUrlsOpenOnlyOnTheAppsOwnHttpsHosts() {
		String home = RuntimeEnvironment.getApplication().getString(R.string.home_url) + "/inbox/7";
		assertEquals(home, PasskeyUtils.sanitizeUrl(home));
		// Whatever sanitizeUrl keeps must also pass MainActivity's own URL check, so a kept URL
		// can always be opened.
		assertTrue("what the feed keeps, the tap opens", MainActivity.isIxvoroUrl(PasskeyUtils.sanitizeUrl(home)));
		// Rejected: plain HTTP, another port, user info, a foreign host, a host that only starts
		// like the app's, the literal "null", an overlong path, and text that is not a URL.
		for (String url : new String[] { "http://app.acme.example/x", "https://app.acme.example:8443/x",
				"https://me@app.acme.example/x", "https://evil.example/x", "https://app.acme.example.evil.example/x",
				"null", "https://app.acme.example/" + "x".repeat(480), "not a url" })
			assertNull(url, PasskeyUtils.sanitizeUrl(url));
	}

	@Test
	public void feedItemsAreFilteredTrimmedAndTimed() throws Exception {
		NotificationPage page = PasskeyUtils.parseNotifications("{\"items\":["
			+ "{\"id\":0,\"title\":\"no id\"},{\"id\":4,\"title\":\"   \"},"
			+ "{\"id\":5,\"kind\":\"approval-request-long\",\"title\":\"  " + "t".repeat(250) + "\",\"level\":\"urgent\","
			+ "\"at\":\"2026-03-01 12:00:00+02:00\",\"url\":\"https://evil.example/\"}],"
			+ "\"cleared\":[3,-1,0,9],\"cursor\":-4,\"more\":true}");
		// Item 0 and the blank-titled item 4 are dropped, so only item 5 is left.
		assertEquals(1, page.notifications.size());
		var item = page.notifications.get(0);
		assertEquals(5, item.id);
		// A 250-character title, padded with spaces, comes back trimmed and cut to 200.
		assertEquals(200, item.title.length());
		assertEquals("approval-request", item.type);
		// An unrecognised level such as "urgent" falls back to "normal".
		assertEquals("normal", item.priority);
		// A URL on a foreign host is dropped, but the item is kept.
		assertNull(item.url);
		// The timestamp with its offset becomes epoch milliseconds, so the offset is applied.
		assertEquals(1772359200000L, item.time);
		// Only positive cleared ids survive, in their order: -1 and 0 are dropped.
		assertEquals(java.util.List.of(3L, 9L), page.readIds);
		// A negative cursor is raised to 0.
		assertEquals(0, page.cursor);
		assertTrue(page.hasMore);
		// A page without "more" reports no further pages.
		assertFalse(PasskeyUtils.parseNotifications("{}").hasMore);
	}
}
