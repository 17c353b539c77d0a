/*
 * Runs the session sync end to end inside the app under Robolectric. It covers the page's
 * IxvoroSession.sync call, the WebSessionSync engine following an account app's provider, and the
 * WebSessionProvider that peer apps query. Each test gives the app's own package the SIGNED
 * certificate and installs any peers through the shadow package manager. It then sets cookies in
 * CookieManager and reads the stored record back through WebSessionSync.loadSession. The static
 * WebSessionSync.instance is cleared after every test, so no engine carries over into the next.
 */
package cloud.ixvoro.mobile.session;

import cloud.ixvoro.mobile.MainActivity;
import static cloud.ixvoro.mobile.TestApp.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.CookieManager;

import app.websession.WebSession;
import app.websession.WebSessionSync;
import cloud.ixvoro.mobile.TestApp;
import cloud.ixvoro.mobile.WebSessionProvider;
import stubs.AccountSessionProvider;
import stubs.TestKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Future;

/** IxvoroSession.sync, the session sync engine and the provider peers read, run as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class WebSessionTest {
	/**
	 * The login host's base; every cookie in these tests is set and read against it.
	 */
	static final String SSO = "https://sso.company.example/realms/company/";
	/**
	 * These are two distinct signing certificates: SIGNED is the app's own, and OTHER marks a
	 * package that must be refused.
	 */
	static final Signature SIGNED = new Signature("0a0b0c"), OTHER = new Signature("0d0e0f");
	/**
	 * A peer must hold this permission, on top of a matching signature, for the provider to
	 * answer.
	 */
	static final String PERMISSION = "com.ixvoro.permission.WEB_SESSION";
	Application app;

	@Before
	public void setUp() {
		// The key store is set up before TestApp.start builds the engine that keeps its record
		// encrypted.
		TestKeyStore.install();
		app = RuntimeEnvironment.getApplication();
		// The app's own package gets the SIGNED certificate, which the peer packages are compared
		// against.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {SIGNED};
	}

	@After
	public void tearDown() {
		// The static engine is dropped so its state cannot leak into the next test.
		WebSessionSync.instance = null;
	}

	/** Installs another app with this signature, publishing these providers. */
	void install(String packageName, Signature signature, ProviderInfo... providers) {
		// The installed package's only signature is the one given. Providers may be empty, as for
		// a peer that only calls in.
		var info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] {signature};
		info.providers = providers;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Runs sync2 on the sync's executor as MainActivity does, the main thread serving its cookie tasks. */
	static void sync(WebSessionSync sync, boolean adopt) throws Exception {
		// sync2 runs on the engine's own executor, not the test thread. TestApp.await polls rather
		// than blocking, so the main looper can serve the cookie tasks that sync2 posts; get
		// afterwards rethrows any failure from the task.
		Future<?> done = sync.executor.submit(() -> sync.sync2(adopt));
		TestApp.await(done::isDone);
		done.get();
	}

	@Test
	public void pluginSyncReportsWhetherTheWebViewIsSignedIn() throws Exception {
		var page = TestApp.start(null);
		// With no cookies yet, the WebView counts as signed out.
		assertFalse(data(page.call("IxvoroSession", "sync")).getBoolean("signedIn"));

		// The page sends the user to the login host: the bridge's WebView client keeps it in the WebView.
		assertFalse(page.bridge.launchIntent(Uri.parse(SSO + "protocol/openid-connect/auth?client_id=app")));
		// No activity was started, which confirms the login URL stayed in the WebView.
		assertNull(shadowOf(app).getNextStartedActivity());
		// The login there sets its cookies.
		long now = System.currentTimeMillis() / 1000;
		CookieManager.getInstance().setCookie(SSO, "KEYCLOAK_IDENTITY=" + AccountSessionProvider.token("sid-1", "alice", now, now + 600));
		assertTrue(data(page.call("IxvoroSession", "sync")).getBoolean("signedIn"));
		// The sync behind it captured the session.
		assertEquals("sid-1", WebSessionSync.loadSession(app).sessionId);
	}

	@Test
	public void syncCapturesTheCookiesThenFollowsTheAccountApp() throws Exception {
		// The account app's provider is registered twice: in the package manager under a package
		// with the app's signature, and as a live provider under its authority, so it can be both
		// found and called.
		var account = new ProviderInfo();
		account.authority = AccountSessionProvider.AUTHORITY;
		account.packageName = "com.company.account";
		account.name = AccountSessionProvider.class.getName();
		install("com.company.account", SIGNED, account);
		Robolectric.setupContentProvider(AccountSessionProvider.class, AccountSessionProvider.AUTHORITY);
		var cookies = CookieManager.getInstance();
		// The engine is the one MainActivity holds, so the syncs below act on the app's real
		// WebView cookies.
		var sync = ((MainActivity) TestApp.start(null).controller.get()).sessionManager;

		// The page signed in: on pause its cookies become the encrypted record.
		long now = System.currentTimeMillis() / 1000;
		// The page's session was signed in a minute ago and is valid for an hour.
		cookies.setCookie(SSO, "KEYCLOAK_IDENTITY=" + AccountSessionProvider.token("page-sid", "alice", now - 60, now + 3600));
		// The first pass, with adopt false, turns the page's cookies into the stored record.
		sync(sync, false);
		assertEquals("page-sid", WebSessionSync.loadSession(app).sessionId);

		// The account app holds a newer session of the same user: the next sync switches the cookies and record to it.
		String sid = AccountSessionProvider.signIn("alice", 3600);
		// With adopt true, the account app's newer session replaces the page's in both the cookies
		// and the stored record.
		sync(sync, true);
		// The whole cookie string is the failure message, so a mismatch shows what the WebView
		// actually holds.
		assertTrue(cookies.getCookie(SSO), cookies.getCookie(SSO).contains("KEYCLOAK_SESSION=company/alice/" + sid));
		assertFalse(cookies.getCookie(SSO).contains("page-sid"));
		WebSession saved = WebSessionSync.loadSession(app);
		assertEquals(sid, saved.sessionId);
		// isValidAt takes milliseconds, while the token's times were given in seconds.
		assertTrue(saved.isValidAt(System.currentTimeMillis()));

		// The account app reports that session ended: the cookies go and the record says signed out.
		AccountSessionProvider.signOut();
		sync(sync, true);
		// getCookie gives null once no cookie is left for the host.
		assertNull(cookies.getCookie(SSO));
		saved = WebSessionSync.loadSession(app);
		// The record is not removed: it keeps the ended session's id and carries the signed-out
		// flag.
		assertEquals(sid, saved.sessionId);
		assertTrue(saved.signedOut);
	}

	@Test
	public void providerServesTheRecordOnlyToSignedPeersHoldingThePermission() throws Exception {
		// Two peers that publish nothing are installed, one with the app's signature and one with
		// another.
		install("com.ixvoro.peer", SIGNED);
		install("com.example.other", OTHER);
		TestApp.start(null);
		long now = System.currentTimeMillis() / 1000;
		CookieManager.getInstance().setCookie(SSO, "KEYCLOAK_IDENTITY=" + AccountSessionProvider.token("sid-1", "alice", now, now + 600));
		// The provider is the app's own, reached through the resolver; its shadow decides which
		// package appears to be calling.
		var provider = Robolectric.setupContentProvider(WebSessionProvider.class, "com.ixvoro.pass.websession");
		var uri = Uri.parse("content://com.ixvoro.pass.websession");

		// A same-signature peer holding the permission gets the record, brought up to date with the cookies first.
		shadowOf(provider).setCallingPackage("com.ixvoro.peer");
		shadowOf(app).grantPermissions(PERMISSION);
		// The answer carries the record as a string under "record", parsed with the same parser
		// the engine uses for its stored record.
		var record = WebSessionSync.parseSession(app.getContentResolver().call(uri, "get", null, null).getString("record"));
		assertEquals("sid-1", record.sessionId);
		assertEquals("alice", record.subject);
		// The expiry is stored in ms: the token's now + 600 seconds, times 1000.
		assertEquals((now + 600) * 1000, record.expiresAt);

		// Another signature, or no permission: refused.
		shadowOf(provider).setCallingPackage("com.example.other");
		// A refusal reaches the caller as a SecurityException thrown out of call.
		assertThrows(SecurityException.class, () -> app.getContentResolver().call(uri, "get", null, null));
		shadowOf(provider).setCallingPackage("com.ixvoro.peer");
		// The same signed peer must also be refused once the permission is revoked.
		shadowOf(app).denyPermissions(PERMISSION);
		assertThrows(SecurityException.class, () -> app.getContentResolver().call(uri, "get", null, null));
	}
}
