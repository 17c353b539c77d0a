/*
 * Exercises PassCredentialService and PassCredentialActivity as Credential Manager would, against
 * a vault with one login item carrying a passkey for the relying party and another login for a
 * different site. Begin calls go straight to the service and return entries whose pending intents
 * carry action, item and credential extras. entryIntent rebuilds those extras for the activity,
 * which runPassing starts, takes through the biometric prompt and reads back through its result
 * intent. Apps are vouched for through the AssetLinksHost stub and browsers through the
 * PrivilegedBrowserList stub, and passkey results are checked with small hand-written Base64url,
 * SHA-256 and CBOR readers.
 */
package cloud.ixvoro.mobile.pass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.BeginCreateCredentialResponse;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.CredentialEntry;
import android.service.credentials.CredentialProviderService;
import android.service.credentials.GetCredentialRequest;

import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.provider.PasswordCredentialEntry;
import androidx.credentials.provider.PublicKeyCredentialEntry;

import app.auth.LocalVault;

import cloud.ixvoro.mobile.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.AssetLinksHost;
import stubs.PrivilegedBrowserList;
import stubs.TestKeyStore;

/** The credential provider and its activity as Credential Manager drives them. */
@RunWith(RobolectricTestRunner.class)
public class PassCredentialTest {
	static final String RP = "shop.acme.example";
	static final String APP = "com.shop.app";
	static final String BROWSER = "com.browser";
	/**
	 * Signing certificate bytes of the calling app; its SHA-256 fingerprint feeds both the asset
	 * links grants and the apk-key-hash origin.
	 */
	static final byte[] APP_CERT = "shop app release certificate".getBytes(StandardCharsets.UTF_8);
	static final byte[] BROWSER_CERT = "browser release certificate".getBytes(StandardCharsets.UTF_8);
	/**
	 * Relation an asset links statement must grant for the site to vouch for an app's logins.
	 */
	static final String LOGIN_CREDS = "delegate_permission/common.get_login_creds";

	Context context;
	KeyPair passkeyKey;
	/**
	 * Sixteen-byte id of the stored passkey; the get tests expect it back Base64url-encoded in the
	 * entry extras and in the assertion.
	 */
	byte[] credentialId = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	@Before
	public void setUp() throws Exception {
		PassPluginTest.secureDevice();
		context = RuntimeEnvironment.getApplication();
		// Only BROWSER is privileged, identified by its certificate's fingerprint; asset links for
		// RP start empty, so no app is vouched for until a test grants it.
		PrivilegedBrowserList.serve(Map.of(BROWSER, List.of(fingerprint(BROWSER_CERT))));
		AssetLinksHost.clear(RP);
		// A fresh P-256 key pair for each run: the private half is stored in the vault as the
		// passkey, and the public half verifies signatures.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		passkeyKey = generator.generateKeyPair();
		// keyValue holds the PKCS#8 encoding that getEncoded gives for an EC private key, in
		// Base64url.
		JSONObject passkey = new JSONObject().put("credentialId", b64(credentialId)).put("rpId", RP)
			.put("keyValue", b64(passkeyKey.getPrivate().getEncoded())).put("userHandle", b64(new byte[] {7, 7}))
			.put("userName", "ann@shop").put("userDisplayName", "Ann");
		// Item i1 names both the app package and the RP site, so it matches app callers and
		// browsers on RP; item i2 belongs to another site only.
		JSONObject vault = new JSONObject().put("v", 1).put("items", new JSONArray()
			.put(new JSONObject().put("id", "i1").put("kind", "login").put("name", "Shop").put("username", "ann")
				.put("password", "pw-1").put("urls", new JSONArray().put("androidapp://" + APP).put("https://" + RP))
				.put("passkeys", new JSONArray().put(passkey)))
			.put(new JSONObject().put("id", "i2").put("kind", "login").put("name", "Other").put("username", "bob")
				.put("password", "pw-2").put("urls", new JSONArray().put("https://other.example"))));
		TestKeyStore.unlocked();
		LocalVault.saveVault(context, vault);
	}

	// Begin-get gives the app's password and passkey entries; a locked vault gives the unlock action, whose
	// screen answers with the same entries once the prompt passes.
	@Test
	public void beginGetListsEntriesOrAsksToUnlock() throws Exception {
		// Entries come in a fixed order, the password first and then the passkey; rpId and
		// challenge reach the service as the passkey option's candidate query data.
		BeginGetCredentialResponse response = beginGet(caller(APP, APP_CERT, null),
			new JSONObject().put("rpId", RP).put("challenge", "Y2g"), null);
		List<CredentialEntry> entries = response.getCredentialEntries();
		assertEquals(2, entries.size());
		PasswordCredentialEntry password = PasswordCredentialEntry.fromSlice(entries.get(0).getSlice());
		assertEquals("ann", password.getUsername().toString());
		Intent passwordIntent = shadowOf(password.getPendingIntent()).getSavedIntent();
		assertEquals("get-password", passwordIntent.getStringExtra(PassCredentialService.ACTION_EXTRA));
		assertEquals("i1", passwordIntent.getStringExtra(PassCredentialService.ID_EXTRA));
		PublicKeyCredentialEntry passkey = PublicKeyCredentialEntry.fromSlice(entries.get(1).getSlice());
		assertEquals("ann@shop", passkey.getUsername().toString());
		Intent passkeyIntent = shadowOf(passkey.getPendingIntent()).getSavedIntent();
		assertEquals("get-passkey", passkeyIntent.getStringExtra(PassCredentialService.ACTION_EXTRA));
		assertEquals(b64(credentialId), passkeyIntent.getStringExtra(PassCredentialService.CREDENTIAL_EXTRA));

		// With the key store locked the service lists nothing and offers only an authentication
		// action. The begin request is captured so it can be handed to the unlock screen the way
		// the framework would, and that screen then answers with the same two entries.
		TestKeyStore.lock();
		BeginGetCredentialRequest[] request = new BeginGetCredentialRequest[1];
		response = beginGet(caller(APP, APP_CERT, null), new JSONObject().put("rpId", RP).put("challenge", "Y2g"), request);
		assertTrue(response.getCredentialEntries().isEmpty());
		PendingIntent unlock = androidx.credentials.provider.AuthenticationAction.fromAction(
			response.getAuthenticationActions().get(0)).getPendingIntent();
		Intent unlockIntent = shadowOf(unlock).getSavedIntent();
		assertEquals(PassUnlockActivity.class.getName(), unlockIntent.getComponent().getClassName());
		Activity unlocked = runPassing(PassUnlockActivity.class,
			unlockIntent.putExtra(CredentialProviderService.EXTRA_BEGIN_GET_CREDENTIAL_REQUEST, request[0]));
		assertEquals(2, shadowOf(unlocked).getResultIntent().getParcelableExtra(CredentialProviderService.EXTRA_BEGIN_GET_CREDENTIAL_RESPONSE,
			BeginGetCredentialResponse.class).getCredentialEntries().size());
	}

	// Begin-create offers one entry, which opens the activity's create branch.
	@Test
	public void beginCreateOffersTheCreateEntry() throws Exception {
		// A password create request from the app yields exactly one create entry, whose intent
		// carries the create action the activity branches on.
		PassCredentialService service = Robolectric.setupService(PassCredentialService.class);
		AtomicReference<BeginCreateCredentialResponse> result = new AtomicReference<>();
		service.onBeginCreateCredential(new BeginCreateCredentialRequest("android.credentials.TYPE_PASSWORD_CREDENTIAL",
				new CreatePasswordRequest("ann", "pw").getCandidateQueryData(), caller(APP, APP_CERT, null)),
			new CancellationSignal(), receiver(result));
		var entries = result.get().getCreateEntries();
		assertEquals(1, entries.size());
		var entry = androidx.credentials.provider.CreateEntry.fromSlice(entries.get(0).getSlice());
		assertEquals("create", shadowOf(entry.getPendingIntent()).getSavedIntent()
			.getStringExtra(PassCredentialService.ACTION_EXTRA));
	}

	// Get password after the unlock prompt.
	@Test
	public void getPasswordReturnsTheItemsLoginAfterUnlock() throws Exception {
		// Builds the intent the password entry would fire for item i1 and adds the request the
		// framework attaches once the user picks it.
		Intent intent = entryIntent("get-password", "i1", null).putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
			new GetCredentialRequest(caller(APP, APP_CERT, null), List.of(option(new GetPasswordOption()))));
		Activity activity = runPassing(intent);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		android.credentials.GetCredentialResponse response = shadowOf(activity).getResultIntent()
			.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, android.credentials.GetCredentialResponse.class);
		// The credential data uses the androidx bundle keys, so the app side reads it as a
		// password credential for user ann.
		assertEquals("android.credentials.TYPE_PASSWORD_CREDENTIAL", response.getCredential().getType());
		assertEquals("ann", response.getCredential().getData().getString("androidx.credentials.BUNDLE_KEY_ID"));
		assertEquals("pw-1", response.getCredential().getData().getString("androidx.credentials.BUNDLE_KEY_PASSWORD"));
	}

	// Get passkey from an app the rp's assetlinks.json names: an ES256 assertion over the stored key.
	@Test
	public void getPasskeySignsAnAssertionForAnAppTheSiteVouchesFor() throws Exception {
		// Grants RP's statement to APP with APP_CERT's fingerprint, the pairing the activity is
		// expected to check before it signs.
		AssetLinksHost.grant(RP, APP, fingerprint(APP_CERT), LOGIN_CREDS);
		JSONObject request = new JSONObject().put("rpId", RP).put("challenge", "Y2hhbGxlbmdl");
		Activity activity = runPassing(passkeyGet(request));
		JSONObject assertion = new JSONObject(shadowOf(activity).getResultIntent()
			.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, android.credentials.GetCredentialResponse.class)
			.getCredential().getData().getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"));
		assertEquals(b64(credentialId), assertion.getString("id"));
		JSONObject response = assertion.getJSONObject("response");
		byte[] clientData = unb64(response.getString("clientDataJSON"));
		JSONObject client = new JSONObject(new String(clientData, StandardCharsets.UTF_8));
		assertEquals("webauthn.get", client.getString("type"));
		assertEquals("Y2hhbGxlbmdl", client.getString("challenge"));
		// An app caller's origin is derived from its signing certificate: android:apk-key-hash:
		// followed by the Base64url SHA-256 of the certificate bytes.
		assertEquals("android:apk-key-hash:" + b64(sha256(APP_CERT)), client.getString("origin"));
		assertEquals(APP, client.getString("androidPackageName"));
		byte[] authData = unb64(response.getString("authenticatorData"));
		// WebAuthn puts the SHA-256 of the rpId in the first 32 bytes of authenticator data.
		assertArrayEquals(sha256(RP.getBytes(StandardCharsets.UTF_8)), java.util.Arrays.copyOf(authData, 32));
		java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(passkeyKey.getPublic());
		// A WebAuthn assertion signs authenticatorData followed by the SHA-256 of clientDataJSON;
		// verifying with the public half shows the stored private key was used.
		verifier.update(authData);
		verifier.update(sha256(clientData));
		assertTrue(verifier.verify(unb64(response.getString("signature"))));
		assertEquals(b64(new byte[] {7, 7}), response.getString("userHandle"));

		// The same app without the site's statement is refused with a security error.
		AssetLinksHost.clear(RP);
		// The statement now names another package with the same certificate, so the package check
		// alone has to refuse APP.
		AssetLinksHost.grant(RP, "com.other.app", fingerprint(APP_CERT), LOGIN_CREDS);
		activity = runPassing(passkeyGet(request));
		android.credentials.GetCredentialException error = shadowOf(activity).getResultIntent()
			.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, android.credentials.GetCredentialException.class);
		// The refusal surfaces as a public-key DOM exception whose name is the security error.
		assertEquals("androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR",
			error.getType());
	}

	// Create password stores a login for the calling app.
	@Test
	public void createPasswordSavesALoginForTheApp() throws Exception {
		// No prompt is answered here; the key store is still unlocked from setUp, and the activity
		// is expected to finish on its own.
		Intent intent = entryIntent("create", null, null).putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
			new CreateCredentialRequest(caller(APP, APP_CERT, null), "android.credentials.TYPE_PASSWORD_CREDENTIAL",
				new CreatePasswordRequest("carol", "pw-3").getCredentialData()));
		Activity activity = Robolectric.buildActivity(PassCredentialActivity.class, intent).setup().get();
		TestApp.await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNotNull(shadowOf(activity).getResultIntent().getParcelableExtra(
			CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, android.credentials.CreateCredentialResponse.class));
		// matchItems for the app returns i1 first because it already names the package; the new
		// login is the second match.
		JSONObject saved = LocalVault.matchItems(null, APP, LocalVault.loadVault(context)).get(1);
		assertEquals("carol", saved.getString("username"));
		assertEquals("pw-3", saved.getString("password"));
		assertEquals("login", LocalVault.loadPending(context).getJSONObject(0).getString("type"));
	}

	// Create passkey from a privileged browser: "none" attestation, stored, found by a later get.
	@Test
	public void createPasskeyRegistersForAPrivilegedBrowser() throws Exception {
		// alg -7 is ES256, the only algorithm offered. The rp name is empty, and the stored rpName
		// is expected to fall back to the rp id.
		JSONObject options = new JSONObject().put("challenge", "bmV3").put("rp", new JSONObject().put("id", RP).put("name", ""))
			.put("user", new JSONObject().put("id", b64(new byte[] {9, 9, 9})).put("name", "ann").put("displayName", "Ann"))
			.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)));
		// A browser supplies its own client data hash; the response still carries a
		// clientDataJSON, whose origin must be the browser's origin.
		byte[] clientDataHash = sha256("browser client data".getBytes(StandardCharsets.UTF_8));
		Activity activity = runPassing(passkeyCreate(caller(BROWSER, BROWSER_CERT, "https://" + RP), options, clientDataHash));
		JSONObject registration = new JSONObject(shadowOf(activity).getResultIntent()
			.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, android.credentials.CreateCredentialResponse.class)
			.getData().getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"));
		JSONObject response = registration.getJSONObject("response");
		JSONObject client = new JSONObject(new String(unb64(response.getString("clientDataJSON")), StandardCharsets.UTF_8));
		assertEquals("webauthn.create", client.getString("type"));
		assertEquals("https://" + RP, client.getString("origin"));
		ByteBuffer attestation = ByteBuffer.wrap(unb64(response.getString("attestationObject")));
		// The attestation object is a CBOR map of three entries, read in order: fmt with value
		// none, attStmt as an empty map, then authData as a byte string.
		assertEquals(0xa3, attestation.get() & 0xff);
		assertEquals("fmt", text(attestation));
		assertEquals("none", text(attestation));
		assertEquals("attStmt", text(attestation));
		assertEquals(0xa0, attestation.get() & 0xff);
		assertEquals("authData", text(attestation));
		// authData holds a public key and is longer than 23 bytes, so bytes reads its length from
		// the following one or two bytes.
		byte[] authData = bytes(attestation);
		assertArrayEquals(unb64(response.getString("authenticatorData")), authData);
		byte[] id = unb64(registration.getString("rawId"));
		assertEquals(16, id.length);
		// In attested authData the rpIdHash (32), flags (1), counter (4), AAGUID (16) and a 2-byte
		// id length put the 16-byte credential id at 55 to 71, followed by the COSE public key.
		assertArrayEquals(id, java.util.Arrays.copyOfRange(authData, 55, 71));
		// The COSE key decoded by hand must equal the SPKI-encoded publicKey given in the JSON
		// response.
		assertEquals(coseKey(authData, 71), KeyFactory.getInstance("EC").generatePublic(
			new X509EncodedKeySpec(unb64(response.getString("publicKey")))));

		// The new passkey lands in item i1, the item whose URLs name RP.
		JSONObject stored = PassCredentialActivity.findPasskey(registration.getString("id"),
			LocalVault.findItem("i1", LocalVault.loadVault(context)));
		assertEquals(RP, stored.getString("rpId"));
		assertEquals(RP, stored.getString("rpName"));
		assertEquals("passkey", LocalVault.loadPending(context).getJSONObject(0).getString("type"));
		// A later get from the browser lists the item's login and both passkeys (rpId taken from the origin).
		BeginGetCredentialResponse later = beginGet(caller(BROWSER, BROWSER_CERT, "https://" + RP),
			new JSONObject().put("challenge", "Y2g"), null);
		// Three entries: i1's password, the passkey from setUp, and the new passkey last, whose
		// extra carries the new credential id.
		assertEquals(3, later.getCredentialEntries().size());
		assertEquals(registration.getString("id"), shadowOf(PublicKeyCredentialEntry.fromSlice(
			later.getCredentialEntries().get(2).getSlice()).getPendingIntent()).getSavedIntent()
			.getStringExtra(PassCredentialService.CREDENTIAL_EXTRA));
		// A browser on another site that names this rp gets only its own site's password.
		List<CredentialEntry> other = beginGet(caller(BROWSER, BROWSER_CERT, "https://other.example"),
			new JSONObject().put("rpId", RP), null).getCredentialEntries();
		// The origin is other.example, so RP's passkeys are withheld even though the request names
		// RP, and the only password comes from i2, the item for that origin.
		assertEquals(1, other.size());
		assertEquals("bob", PasswordCredentialEntry.fromSlice(other.get(0).getSlice()).getUsername().toString());
	}

	// An app the rp's assetlinks.json does not name gets a security error and nothing is stored.
	@Test
	public void createPasskeyRefusesAnAppTheSiteDoesNotName() throws Exception {
		// The statement names APP but with BROWSER_CERT's fingerprint, so APP's own certificate
		// does not match.
		AssetLinksHost.grant(RP, APP, fingerprint(BROWSER_CERT), LOGIN_CREDS);
		JSONObject options = new JSONObject().put("challenge", "bmV3").put("rp", new JSONObject().put("id", RP))
			.put("user", new JSONObject().put("id", "dXNlcg").put("name", "dan"));
		// Built and awaited without answering any prompt, so the refusal has to come before the
		// unlock step.
		Activity activity = Robolectric.buildActivity(PassCredentialActivity.class,
			passkeyCreate(caller(APP, APP_CERT, null), options, null)).setup().get();
		TestApp.await(activity::isFinishing);
		android.credentials.CreateCredentialException error = shadowOf(activity).getResultIntent()
			.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION, android.credentials.CreateCredentialException.class);
		assertEquals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR",
			error.getType());
		// A refused create leaves no pending change queued.
		assertEquals(0, LocalVault.loadPending(context).length());
	}

	// --- the request as the framework hands it over ---

	static CallingAppInfo caller(String packageName, byte[] cert, String origin) {
		// One signature made from the given bytes; a null origin builds the app form of
		// CallingAppInfo, a non-null one the form a privileged browser sends.
		SigningInfo signing = new SigningInfo();
		shadowOf(signing).setSignatures(new Signature[] {new Signature(cert)});
		return origin == null ? new CallingAppInfo(packageName, signing) : new CallingAppInfo(packageName, signing, origin);
	}

	/**
	 * Converts an androidx option into the platform CredentialOption that GetCredentialRequest
	 * carries, keeping its type and both bundles.
	 */
	static android.credentials.CredentialOption option(androidx.credentials.CredentialOption option) {
		return new android.credentials.CredentialOption.Builder(option.getType(), option.getRequestData(),
			option.getCandidateQueryData()).build();
	}

	/**
	 * The same extras the service puts on entry pending intents; a null item or credential is put
	 * as a null extra.
	 */
	Intent entryIntent(String action, String item, String credential) {
		return new Intent(context, PassCredentialActivity.class).putExtra(PassCredentialService.ACTION_EXTRA, action)
			.putExtra(PassCredentialService.ID_EXTRA, item).putExtra(PassCredentialService.CREDENTIAL_EXTRA, credential);
	}

	/**
	 * Always the app caller and item i1's passkey from setUp; the JSON becomes the option's
	 * request.
	 */
	Intent passkeyGet(JSONObject request) {
		return entryIntent("get-passkey", "i1", b64(credentialId)).putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
			new GetCredentialRequest(caller(APP, APP_CERT, null), List.of(option(new GetPublicKeyCredentialOption(request.toString())))));
	}

	/**
	 * Wraps WebAuthn creation options and an optional client data hash as a public-key create
	 * request from the given caller.
	 */
	Intent passkeyCreate(CallingAppInfo caller, JSONObject options, byte[] clientDataHash) {
		return entryIntent("create", null, null).putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
			new CreateCredentialRequest(caller, "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL",
				new CreatePublicKeyCredentialRequest(options.toString(), clientDataHash).getCredentialData()));
	}

	/** Asks the service as the framework does; the request it sent is kept in sent[0] when given. */
	BeginGetCredentialResponse beginGet(CallingAppInfo caller, JSONObject passkeyRequest, BeginGetCredentialRequest[] sent) {
		// A new service for each call. The result is read as soon as onBeginGetCredential returns,
		// so the service has to answer before returning or this yields null.
		PassCredentialService service = Robolectric.setupService(PassCredentialService.class);
		AtomicReference<BeginGetCredentialResponse> result = new AtomicReference<>();
		GetPasswordOption password = new GetPasswordOption();
		GetPublicKeyCredentialOption passkey = new GetPublicKeyCredentialOption(passkeyRequest.toString());
		BeginGetCredentialRequest request = new BeginGetCredentialRequest.Builder().setCallingAppInfo(caller)
			.setBeginGetCredentialOptions(List.of(
				new BeginGetCredentialOption("password", password.getType(), password.getCandidateQueryData()),
				new BeginGetCredentialOption("passkey", passkey.getType(), passkey.getCandidateQueryData()))).build();
		if (sent != null) sent[0] = request;
		service.onBeginGetCredential(request, new CancellationSignal(), receiver(result));
		return result.get();
	}

	/**
	 * Any error fails the test at once by throwing from the callback.
	 */
	static <R, E extends Throwable> OutcomeReceiver<R, E> receiver(AtomicReference<R> result) {
		return new OutcomeReceiver<>() {
			@Override public void onResult(R r) { result.set(r); }
			@Override public void onError(E e) { throw new AssertionError(e); }
		};
	}

	/** Starts the activity, passes the unlock prompt, and waits for its result. */
	static Activity runPassing(Intent intent) throws Exception {
		return runPassing(PassCredentialActivity.class, intent);
	}

	/**
	 * Waits for either a prompt or an early finish. Only if a prompt showed is the key store
	 * unlocked and the prompt passed; unlocking comes first so the key works when the success
	 * callback runs. The reset then clears the shadow so the next run waits for a fresh prompt.
	 */
	static Activity runPassing(Class<? extends Activity> screen, Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		TestApp.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null || activity.isFinishing());
		if (!activity.isFinishing()) {
			TestKeyStore.unlocked();
			ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
			ShadowBiometricPrompt.reset();
		}
		// The main looper runs until the activity finished (worker threads post back to it).
		TestApp.await(activity::isFinishing);
		return activity;
	}

	// --- encodings, written here independently of WebAuthn ---

	static String b64(byte[] bytes) {
		// Base64url without padding, the encoding WebAuthn JSON uses for binary fields.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	static byte[] unb64(String text) {
		return Base64.getUrlDecoder().decode(text);
	}

	static byte[] sha256(byte[] bytes) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(bytes);
	}

	/**
	 * Upper-case hex bytes of the certificate's SHA-256 joined by colons: bytes 0xAB then 0x01
	 * give AB:01. This is the form passed to both the asset links and browser list stubs.
	 */
	static String fingerprint(byte[] cert) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : sha256(cert)) hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
		return hex.toString();
	}

	/** A CBOR text string (major type 3, length below 24). */
	static String text(ByteBuffer cbor) {
		// The top three bits of the head are the major type and the low five the length; for
		// example head 0x63 is a three-byte text string. Longer strings are not handled.
		int head = cbor.get() & 0xff;
		assertEquals(3, head >> 5);
		byte[] text = new byte[head & 31];
		cbor.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	/** A CBOR byte string (major type 2, length in one or two bytes). */
	static byte[] bytes(ByteBuffer cbor) {
		int head = cbor.get() & 0xff;
		assertEquals(2, head >> 5);
		// Additional info 24 means one length byte follows and 25 means two; for example 0x58 then
		// 0x94 gives 148 bytes.
		int length = (head & 31) == 24 ? cbor.get() & 0xff : (head & 31) == 25 ? cbor.getShort() & 0xffff : head & 31;
		byte[] bytes = new byte[length];
		cbor.get(bytes);
		return bytes;
	}

	/** The COSE_Key at offset: {1: 2, 3: -7, -1: 1, -2: x, -3: y} as an EC public key on P-256. */
	static PublicKey coseKey(byte[] authData, int offset) throws Exception {
		// The wrapped buffer starts at offset, so reads begin at the COSE key.
		ByteBuffer cbor = ByteBuffer.wrap(authData, offset, authData.length - offset);
		// The fixed header up to the x coordinate, in the order the doc comment lists.
		assertArrayEquals(new byte[] {(byte) 0xa5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21}, take(cbor, 8));
		byte[] x = bytes(cbor);
		assertEquals(0x22, cbor.get());
		byte[] y = bytes(cbor);
		// The key must end authData, with no extension data after it.
		assertFalse(cbor.hasRemaining());
		// Curve parameters are borrowed from a freshly generated EC key rather than named.
		var params = ((ECPublicKey) KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic()).getParams();
		// x and y are unsigned big-endian values, hence signum 1.
		return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
			new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), params));
	}

	/**
	 * Reads exactly n bytes and throws if fewer remain.
	 */
	static byte[] take(ByteBuffer buffer, int n) {
		byte[] bytes = new byte[n];
		buffer.get(bytes);
		return bytes;
	}
}
