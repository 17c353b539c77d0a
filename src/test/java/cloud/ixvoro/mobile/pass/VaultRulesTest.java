/*
 * Checks LocalVault's storage rules against the stub key store. The vault file is encrypted and
 * can be read only while TestKeyStore is unlocked. The pending-change queue is written even while
 * locked and has a key of its own. Also covers item matching by site or app, TotpCodes one-time
 * codes, and how AutofillSession.fromStructure classifies form fields. setUp only marks the device
 * secure, so each test starts locked unless it unlocks.
 */
package cloud.ixvoro.mobile.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import app.auth.LocalVault;
import app.auth.PassLockedException;

import autofill.session.AutofillSession;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.TotpCodes;

import stubs.TestKeyStore;

/** The vault's rules the jobs rest on: encryption, locking, matching, the pending queue, form classification. */
@RunWith(RobolectricTestRunner.class)
public class VaultRulesTest {
	Context context;

	@Before
	public void setUp() {
		PassPluginTest.secureDevice();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Keeps each item's "id" in list order, so the assertions check the order of matches as well
	 * as which ones.
	 */
	static List<String> ids(List<JSONObject> items) {
		var ids = new ArrayList<String>();
		for (var item : items)
			ids.add(item.optString("id"));
		return ids;
	}

	@Test
	public void vaultIsStoredEncryptedAndOnlyReadWhileUnlocked() throws Exception {
		// Nothing has been unlocked yet, so saving must throw PassLockedException; fail is reached
		// only if it doesn't.
		try {
			LocalVault.saveVault(context, PassPluginTest.vault());
			fail("stored without an unlock");
		} catch (PassLockedException expected) {
		}
		TestKeyStore.unlocked();
		LocalVault.saveVault(context, PassPluginTest.vault());
		// ISO-8859-1 maps every byte to one char, so any file content becomes a string in which a
		// plaintext "pw-a" would show.
		var onDisk = new String(Files.readAllBytes(LocalVault.dataFile(context, "pass-vault.bin").toPath()), "ISO-8859-1");
		assertFalse(onDisk.contains("pw-a"));
		assertEquals("pw-a", LocalVault.findItem("a", LocalVault.loadVault(context)).getString("password"));
		TestKeyStore.lock();
		try {
			LocalVault.loadVault(context);
			fail("read while locked");
		} catch (PassLockedException expected) {
		}
		// The queue needs no unlock: autofill adds to it while the vault is locked.
		LocalVault.savePasswordItem(context, "https://new.example", "zoe", "pw-z", "New");
		// The queued change holds the whole item under "item", and it can be read without
		// unlocking.
		assertEquals("pw-z", LocalVault.loadPending(context).getJSONObject(0).getJSONObject("item").getString("password"));
		TestKeyStore.unlocked();
		// Still two items after unlocking: the login saved while locked is only in the queue, not
		// in the vault.
		assertEquals(2, LocalVault.getItems(LocalVault.loadVault(context)).size());
		// Unlocked, the saved login is in the vault at once, under the queued change's id.
		LocalVault.savePasswordItem(context, "androidapp://com.new.app", "yan", "pw-y", "New app");
		// Index 1, because the locked save for "zoe" is still queued at index 0.
		var change = LocalVault.loadPending(context).getJSONObject(1);
		var item = LocalVault.findItem(change.getString("id"), LocalVault.loadVault(context));
		assertEquals("pw-y", item.getString("password"));
	}

	@Test
	public void itemsMatchBySiteOrApp() throws Exception {
		var vault = PassPluginTest.vault();
		// A domain matches an item's site or any subdomain of it, also when given as a full URL,
		// in any case. "myshop.example" and a bare "example" match nothing.
		assertEquals(List.of("a"), ids(LocalVault.matchItems("shop.example", null, vault)));
		assertEquals(List.of("a"), ids(LocalVault.matchItems("https://www.login.shop.example/x", null, vault)));
		// With a domain given, only "a" comes back, even though the package alone would match "b".
		assertEquals(List.of("a"), ids(LocalVault.matchItems("SHOP.example", "com.notes.app", vault)));
		assertEquals(List.of(), ids(LocalVault.matchItems("myshop.example", null, vault)));
		assertEquals(List.of(), ids(LocalVault.matchItems("example", null, vault)));
		assertEquals(List.of("b"), ids(LocalVault.matchItems(null, "com.notes.app", vault)));
		// A package must match exactly, so "com.notes" finds nothing. With neither a domain nor a
		// package, nothing matches.
		assertEquals(List.of(), ids(LocalVault.matchItems(null, "com.notes", vault)));
		assertEquals(List.of(), ids(LocalVault.matchItems(null, null, vault)));
	}

	@Test
	public void pendingChangesQueueAndClearById() throws Exception {
		assertEquals(0, LocalVault.loadPending(context).length());
		for (var id : List.of("1", "2", "3"))
			LocalVault.queueChange(context, new JSONObject().put("id", id));
		// Ids not in the queue, like "9", are ignored.
		LocalVault.removePending(context, Set.of("1", "3", "9"));
		var left = LocalVault.loadPending(context);
		assertEquals(1, left.length());
		assertEquals("2", left.getJSONObject(0).getString("id"));
		// The queue's key is gone: what is left can't be read, and reads as empty.
		TestKeyStore.KEYS.remove("ixvoro.pass-local");
		// Once the key is removed from KEYS, loadPending returns an empty queue instead of
		// throwing.
		assertEquals(0, LocalVault.loadPending(context).length());
	}

	@Test
	public void oneTimeCodesFollowRfc6238() {
		// RFC 6238's SHA-1 test secret "12345678901234567890", at 59 s and 1111111109 s.
		String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
		// Six digits by default. The eight-digit code set by the otpauth URI ends in the same six,
		// 94287082 against 287082, since both use the same time step at 59 s.
		assertEquals("287082", TotpCodes.totpCode(secret, 59_000L));
		assertEquals("94287082", TotpCodes.totpCode("otpauth://totp/x?secret=" + secret + "&digits=8", 59_000L));
		assertEquals("07081804", TotpCodes.totpCode("otpauth://totp/x?secret=" + secret + "&digits=8", 1111111109_000L));
		// A secret that isn't Base32 gives null rather than an exception.
		assertNull(TotpCodes.totpCode("not base32!", 59_000L));
		assertNull(TotpCodes.totpCode("", 59_000L));
	}

	@Test
	public void formFieldsAreClassifiedAndIgnoredFieldsNeverGetTheUsername() throws Exception {
		// Each array is passed to PassAutofillServiceTest.page as it stands. The search field and
		// the "Coupon" text field are dropped, leaving only the password.
		var login = AutofillSession.fromStructure(PassAutofillServiceTest.page("shop.example",
			new String[] {"", "type", "search", "name", "q"},
			new String[] {"", "type", "text", "placeholder", "Coupon"},
			new String[] {"", "type", "password", "name", "pass"}));
		assertEquals(List.of("password"), login.hints);
		// A plain text field before the password becomes the username, while the "captcha" field
		// is left out.
		var paired = AutofillSession.fromStructure(PassAutofillServiceTest.page("shop.example",
			new String[] {"", "type", "text", "name", "q1"},
			new String[] {"", "type", "text", "name", "captcha"},
			new String[] {"", "type", "password", "name", "pass"}));
		assertEquals(List.of("username", "password"), paired.hints);
		// "verification_code" is classed as a one-time code and the email-typed field as email,
		// with no password on the page.
		var otp = AutofillSession.fromStructure(PassAutofillServiceTest.page("bank.example",
			new String[] {"", "type", "text", "name", "verification_code"},
			new String[] {"", "type", "email", "name", "mail"}));
		assertEquals(List.of("oneTimeCode", "email"), otp.hints);
		assertEquals("shop.example", paired.domain);
		// The session's package comes from the page structure, not from the app that runs the
		// test.
		assertNotEquals(context.getPackageName(), paired.packageName);
	}
}
