/*
 * Calls the IxvoroPass plugin through TestApp's bridge, as the web app would, and checks the JSON
 * answers. call returns its answer directly, while post returns an id whose answer is read later,
 * so a test can answer the biometric prompt in between. vault and secureDevice are shared with the
 * autofill and credential tests: the first gives a two-item vault, the second a device with a
 * screen lock and a fresh key store.
 */
package cloud.ixvoro.mobile.pass;

import static cloud.ixvoro.mobile.TestApp.data;
import static cloud.ixvoro.mobile.TestApp.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import app.auth.LocalVault;

import cloud.ixvoro.mobile.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stubs.TestKeyStore;

/** IxvoroPass through the bridge, as the web app calls it. */
@RunWith(RobolectricTestRunner.class)
public class PassPluginTest {
	/**
	 * Item a is a web login for shop.example and item b an app login for com.notes.app, so there
	 * is one web match and one app match.
	 */
	static JSONObject vault() throws Exception {
		return new JSONObject().put("v", 1).put("items", new JSONArray()
			.put(new JSONObject().put("id", "a").put("kind", "login").put("name", "Shop").put("username", "ann")
				.put("password", "pw-a").put("urls", new JSONArray().put("https://shop.example")))
			.put(new JSONObject().put("id", "b").put("kind", "login").put("name", "Notes").put("username", "bob")
				.put("password", "pw-b").put("urls", new JSONArray().put("androidapp://com.notes.app"))));
	}

	/** Device with a screen lock, a fresh key store, no prompt open. */
	static void secureDevice() {
		// store refuses with unavailable on a device without a lock, so each test starts from a
		// secure device.
		TestKeyStore.install();
		ShadowBiometricPrompt.reset();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
	}

	/** Answers the unlock prompt of a posted call once it shows: passed or refused. */
	static void answerPrompt(boolean pass) {
		// Blocks until a prompt shows, so the caller must already have posted a call that needs
		// one.
		TestApp.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
		if (pass) {
			// The key store is unlocked before the success callback so the key can be used when
			// the call resumes.
			TestKeyStore.unlocked();
			ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		} else {
			// A refused prompt is expected to reject the posted call with the cancelled code.
			ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user");
		}
	}

	@Before
	public void setUp() {
		secureDevice();
	}

	@Test
	public void storeStatusPendingAndClear() throws Exception {
		var app = TestApp.start(null);
		var context = app.bridge.getContext();
		// A locked vault key: store asks for the unlock prompt, then stores.
		String store = app.post("IxvoroPass", "store", new JSONObject().put("vault", vault()));
		answerPrompt(true);
		assertEquals(2, data(app.answer(store)).getInt("items"));

		// One queued change, so status reports one pending change alongside the two stored items.
		LocalVault.queueChange(context, new JSONObject().put("id", "c1").put("type", "login"));
		var status = data(app.call("IxvoroPass", "status"));
		assertTrue(status.getBoolean("stored"));
		assertTrue(status.getBoolean("deviceSecure"));
		assertEquals(2, status.getInt("items"));
		assertEquals(1, status.getInt("pending"));
		assertFalse(status.isNull("syncedAt"));

		var changes = data(app.call("IxvoroPass", "pending")).getJSONArray("changes");
		assertEquals("c1", changes.getJSONObject(0).getString("id"));
		// clearPending removes changes by their ids.
		app.call("IxvoroPass", "clearPending", new JSONObject().put("ids", new JSONArray().put("c1")));
		assertEquals(0, data(app.call("IxvoroPass", "pending")).getJSONArray("changes").length());

		// clear removes the stored vault and also its key from the key store.
		data(app.call("IxvoroPass", "clear"));
		status = data(app.call("IxvoroPass", "status"));
		assertFalse(status.getBoolean("stored"));
		assertEquals(0, status.getInt("items"));
		assertTrue(TestKeyStore.KEYS.isEmpty());
	}

	@Test
	public void storeRefusesBadInputAndDevicesWithoutLock() throws Exception {
		var app = TestApp.start(null);
		// Version 2 is rejected as invalid while the device is still secure; only then is the lock
		// removed, to get unavailable.
		var bad = app.call("IxvoroPass", "store", new JSONObject().put("vault", new JSONObject().put("v", 2)));
		assertEquals("invalid", error(bad).getString("code"));
		shadowOf(app.bridge.getContext().getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
		var open = app.call("IxvoroPass", "store", new JSONObject().put("vault", vault()));
		assertEquals("unavailable", error(open).getString("code"));
	}

	@Test
	public void unlockResolvesAfterThePromptAndRejectsWhenCancelled() throws Exception {
		var app = TestApp.start(null);
		String unlock = app.post("IxvoroPass", "unlock", new JSONObject().put("reason", "Open your vault"));
		answerPrompt(true);
		data(app.answer(unlock));

		// Clears the passed prompt so answerPrompt waits for the new one instead of seeing the old
		// one.
		ShadowBiometricPrompt.reset();
		String cancel = app.post("IxvoroPass", "unlock", new JSONObject());
		answerPrompt(false);
		assertEquals("cancelled", error(app.answer(cancel)).getString("code"));
	}

	@Test
	public void openSettingsOpensTheProviderSettings() throws Exception {
		var app = TestApp.start(null);
		assertTrue(data(app.call("IxvoroPass", "openSettings")).getBoolean("opened"));
		Intent started = shadowOf(app.controller.get()).getNextStartedActivity();
		// The provider settings screen opens for this app's own package.
		assertEquals("android.settings.CREDENTIAL_PROVIDER", started.getAction());
		assertEquals("package:" + app.bridge.getContext().getPackageName(), started.getDataString());
	}
}
