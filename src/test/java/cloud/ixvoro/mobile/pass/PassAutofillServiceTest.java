/*
 * Drives PassAutofillService the way the autofill framework does, using a fake browser page whose
 * inputs report a web domain and HTML attributes. page builds an AssistStructure from an activity
 * holding WebField inputs and makes it appear to come from a browser app. fill wraps that
 * structure in a FillRequest and blocks until the service answers through its callback. The tests
 * then read the answer's datasets, presentations and save info, or check what a save request
 * queued in LocalVault.
 */
package cloud.ixvoro.mobile.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.os.IBinder;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.ViewStructure;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.LocalVault;

import cloud.ixvoro.mobile.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MailCodes;
import stubs.TestKeyStore;

/** PassAutofillService as the autofill framework drives it, on login forms of a browser page. */
@RunWith(RobolectricTestRunner.class)
public class PassAutofillServiceTest {
	/** An input of a web page, as a browser reports it to autofill: its domain and HTML attributes. */
	static final class WebField extends EditText {
		/**
		 * Reported as the structure's web domain for this input; page gives every field of one
		 * form the same domain.
		 */
		final String domain;
		/**
		 * Flat name/value pairs read two at a time, so the array must have an even length for each
		 * name to find its value.
		 */
		final String[] attributes;

		WebField(Context context, String domain, String text, String... attributes) {
			super(context);
			this.domain = domain;
			this.attributes = attributes;
			setText(text);
		}

		@Override
		public void onProvideAutofillStructure(ViewStructure structure, int flags) {
			// The superclass fills the standard view data, such as the text, first; the web domain
			// and HTML info are then added on top of it.
			super.onProvideAutofillStructure(structure, flags);
			structure.setWebDomain(domain);
			var html = structure.newHtmlInfoBuilder("input");
			for (int i = 0; i < attributes.length; i += 2)
				html.addAttribute(attributes[i], attributes[i + 1]);
			structure.setHtmlInfo(html.build());
		}
	}

	/** The page's form in a browser window; each field is {text, attribute name, value, ...}. */
	static AssistStructure page(String domain, String[]... fields) throws Exception {
		// A real activity window is needed because AssistStructure is captured from a live view
		// hierarchy.
		Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
		var form = new LinearLayout(browser);
		for (var field : fields) {
			var attributes = new String[field.length - 1];
			// Drops the field's first element, its text, and keeps the attribute pairs; for
			// example PASSWORD becomes {type, password, name, pass}.
			System.arraycopy(field, 1, attributes, 0, attributes.length);
			form.addView(new WebField(browser, domain, field[0], attributes));
		}
		browser.setContentView(form);
		// Idling the main looper lets the content view settle so the new fields are in the
		// hierarchy before it is captured.
		shadowOf(Looper.getMainLooper()).idle();
		var structure = new AssistStructure(browser, true, 0);
		// The structure records the test activity as its source; this private field is overwritten
		// by reflection so the request names a browser package and component instead, as a page
		// shown in a browser would.
		var component = AssistStructure.class.getDeclaredField("mActivityComponent");
		component.setAccessible(true);
		component.set(structure, new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));
		return structure;
	}

	/**
	 * Both fields start blank, so the service has only their type and name attributes to tell the
	 * username field from the password field.
	 */
	static final String[] USER = {"", "type", "text", "name", "login"};
	static final String[] PASSWORD = {"", "type", "password", "name", "pass"};

	/** The framework's fill call; the answer, once the service gave it. */
	static FillResponse fill(PassAutofillService service, AssistStructure structure) {
		// answers stays empty when the service reports failure, so fill then returns null; the
		// one-element array lets the anonymous callback set a flag the method can still read.
		var answers = new ArrayList<FillResponse>();
		var answered = new boolean[1];
		IFillCallback framework = new IFillCallback() {
			@Override public void onCancellable(ICancellationSignal signal) {}
			@Override public void onSuccess(FillResponse response) { answers.add(response); answered[0] = true; }
			@Override public void onFailure(int requestId, CharSequence message) { answered[0] = true; }
			@Override public IBinder asBinder() { return null; }
		};
		// The request and the FillCallback below both use id 1, so the answer belongs to this
		// request; the one fill context holds the page's structure.
		var request = new FillRequest(1, new ArrayList<>(List.of(new FillContext(1, structure, new android.view.autofill.AutofillId(1)))), new ArrayList<>(), null, 0, null, null);
		service.onFillRequest(request, new CancellationSignal(), new FillCallback(framework, 1));
		// Blocks until either callback method has run, since the service may answer after
		// onFillRequest returns.
		TestApp.await(() -> answered[0]);
		return answers.isEmpty() ? null : answers.get(0);
	}

	/**
	 * Field values in dataset order; a null value stays null so each position still lines up with
	 * the page's fields.
	 */
	static List<String> texts(Dataset dataset) {
		var texts = new ArrayList<String>();
		for (var value : dataset.getFieldValues())
			texts.add(value == null ? null : value.getTextValue().toString());
		return texts;
	}

	PassAutofillService service;

	@Before
	public void setUp() throws Exception {
		PassPluginTest.secureDevice();
		service = Robolectric.setupService(PassAutofillService.class);
	}

	/**
	 * Walks four states in order: with no vault the single entry needs authentication and leads to
	 * setup; an unlocked vault on login.shop.example matches item a, whose URL is the parent
	 * domain, and puts the search entry after it; an unmatched domain gets only the search entry;
	 * a locked key store gets only the unlock entry.
	 */
	@Test
	public void fillOffersTheSitesLoginsOrTheSearchOrUnlockEntry() throws Exception {
		// Not set up: the one entry leads to the setup.
		var setup = fill(service, page("shop.example", USER, PASSWORD));
		assertEquals(1, setup.getDatasets().size());
		assertNotNull(setup.getDatasets().get(0).getAuthentication());

		TestKeyStore.unlocked();
		LocalVault.saveVault(service, PassPluginTest.vault());
		var known = fill(service, page("login.shop.example", USER, PASSWORD));
		assertEquals(List.of("ann", "pw-a"), texts(known.getDatasets().get(0)));
		assertEquals(2, known.getDatasets().size());
		assertNotNull("search entry last", known.getDatasets().get(1).getAuthentication());
		assertNotNull("save offered for the password field", known.getSaveInfo());

		var unknown = fill(service, page("other.example", USER, PASSWORD));
		assertEquals(1, unknown.getDatasets().size());
		assertNotNull(unknown.getDatasets().get(0).getAuthentication());

		TestKeyStore.lock();
		var locked = fill(service, page("shop.example", USER, PASSWORD));
		assertEquals(1, locked.getDatasets().size());
		assertNotNull(locked.getDatasets().get(0).getAuthentication());
	}

	@Test
	public void oneTimeCodeFieldGetsTheCodeFromMail() throws Exception {
		// The mail stub expects the session cookie set for the app's home URL. Of the two
		// delivered mails, only the one whose sender domain matches the page's bank domain should
		// be used, so 482913 is filled rather than 111111.
		var home = service.getString(com.ixvoro.pass.R.string.home_url);
		CookieManager.getInstance().setCookie(home, "session=s3cret");
		var mail = MailCodes.serve("app.acme.example", "session=s3cret");
		mail.deliver("no-reply@bank.example", "Your sign-in code is 482913", "Use it within 10 minutes.");
		mail.deliver("news@elsewhere.example", "Code 111111", "");
		var response = fill(service, page("login.bank.example", new String[] {"", "type", "text", "autocomplete", "one-time-code"}));
		assertEquals(List.of("482913"), texts(response.getDatasets().get(0)));
		// Inflates the dataset's presentation to check the label the user would see.
		var entry = response.getDatasets().get(0).getFieldPresentation(0).apply(service, new LinearLayout(service));
		assertEquals("Code from mail: 482913", ((TextView) entry.findViewById(com.ixvoro.pass.R.id.pass_entry_title)).getText().toString());
	}

	@Test
	public void saveStoresTheNewLogin() throws Exception {
		// An email-type field holding zoe and a password field holding hunter2; the save is
		// expected to take the email field as the username.
		var structure = page("new.example", new String[] {"zoe", "type", "email", "name", "email"},
			new String[] {"hunter2", "type", "password", "name", "pass"});
		var saved = new boolean[1];
		ISaveCallback framework = new ISaveCallback() {
			@Override public void onSuccess(android.content.IntentSender sender) { saved[0] = true; }
			@Override public void onFailure(CharSequence message) {}
			@Override public IBinder asBinder() { return null; }
		};
		// SaveCallback's constructor is not public, so it is reached by reflection to wrap the
		// fake framework callback.
		var callback = SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
		callback.setAccessible(true);
		service.onSaveRequest(new SaveRequest(new ArrayList<>(List.of(new FillContext(1, structure, new android.view.autofill.AutofillId(1)))), null, null),
			callback.newInstance(framework));
		assertTrue(saved[0]);
		// The login is queued for the web app.
		TestApp.await(() -> LocalVault.loadPending(service).length() > 0);
		JSONObject change = LocalVault.loadPending(service).getJSONObject(0);
		var item = change.getJSONObject("item");
		assertEquals("login", change.getString("type"));
		assertEquals("zoe", item.getString("username"));
		assertEquals("hunter2", item.getString("password"));
		assertEquals("https://new.example", item.getJSONArray("urls").getString(0));
		// The item name is derived from the domain: new.example gives New. No vault was ever saved
		// in this test, and a save only queues the change, so none exists afterwards.
		assertEquals("New", item.getString("name"));
		assertNull(LocalVault.loadVault(service));
	}
}
