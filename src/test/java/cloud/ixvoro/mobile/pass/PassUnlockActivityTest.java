/*
 * Drives PassUnlockActivity the way an autofill entry launches it and checks the Dataset it hands
 * back. entry builds the launch intent, filled reads the Dataset out of the activity's result, and
 * find walks a dialog's views. setUp leaves an encrypted vault on disk with the key store locked,
 * so every test starts from a locked vault.
 */
package cloud.ixvoro.mobile.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.auth.LocalVault;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.TestKeyStore;

/** PassUnlockActivity started by an autofill entry: unlock then fill, or the picker with search. */
@RunWith(RobolectricTestRunner.class)
public class PassUnlockActivityTest {
	/**
	 * Two autofill ids, 11 and 12, are paired by position with the kinds "username" and
	 * "password"; mode picks between the unlock-and-fill flow and the search picker.
	 */
	static Intent entry(String mode) {
		return new Intent(RuntimeEnvironment.getApplication(), PassUnlockActivity.class)
			.putExtra("cloud.ixvoro.pass.mode", mode)
			.putParcelableArrayListExtra("cloud.ixvoro.pass.ids", new ArrayList<>(List.of(new AutofillId(11), new AutofillId(12))))
			.putStringArrayListExtra("cloud.ixvoro.pass.kinds", new ArrayList<>(List.of("username", "password")))
			.putExtra("cloud.ixvoro.pass.domain", "shop.example");
	}

	static List<String> filled(Activity activity) {
		// The activity returns its Dataset under EXTRA_AUTHENTICATION_RESULT, so this is only
		// meaningful once the activity has set its result.
		Dataset dataset = shadowOf(activity).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
		return PassAutofillServiceTest.texts(dataset);
	}

	/**
	 * Depth-first search with children in order: returns the first view of the type, the root
	 * included, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			var found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Before
	public void setUp() throws Exception {
		PassPluginTest.secureDevice();
		// Saving needs the key store unlocked, and locking it right after means the activity
		// itself must unlock before it can read the vault.
		TestKeyStore.unlocked();
		LocalVault.saveVault(RuntimeEnvironment.getApplication(), PassPluginTest.vault());
		TestKeyStore.lock();
	}

	@Test
	public void unlocksThenFillsTheSitesLogin() throws Exception {
		var activity = PassCredentialTest.runPassing(PassUnlockActivity.class, entry("autofill"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(List.of("ann", "pw-a"), filled(activity));
	}

	@Test
	public void pickerFiltersByTheTypedQuery() throws Exception {
		TestKeyStore.unlocked();
		// With the key store already unlocked, the test expects the picker dialog to be showing
		// right after setup.
		var activity = Robolectric.buildActivity(PassUnlockActivity.class, entry("search")).setup().get();
		var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		var search = find(dialog.getWindow().getDecorView(), EditText.class);
		var list = find(dialog.getWindow().getDecorView(), ListView.class);
		// The site's login, the header row, the other login.
		assertEquals(3, list.getAdapter().getCount());
		search.setText("NOTES");
		// The text change filters asynchronously, so the main looper is run until idle before the
		// count is read; "NOTES" in capitals still leaves one row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// Clicking row 0 of the filtered list picks that login, fills it and finishes the
		// activity.
		list.performItemClick(null, 0, 0);
		assertTrue(activity.isFinishing());
		assertEquals(List.of("bob", "pw-b"), filled(activity));
	}
}
