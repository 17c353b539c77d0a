/*
 * Checks the rules passkey requests depend on: PasskeyUtils.verifyOrigin for browser and app
 * callers, and the byte and text encodings WebAuthn builds. browser and app build an OriginInfo
 * for each caller kind. For the app case, the statements AssetLinksHost serves for RP are set with
 * clear and grant before each check. The encoding tests compare WebAuthn's output with the helpers
 * from PassCredentialTest.
 */
package cloud.ixvoro.mobile.pass;

import static cloud.ixvoro.mobile.pass.PassCredentialTest.LOGIN_CREDS;
import static cloud.ixvoro.mobile.pass.PassCredentialTest.RP;
import static cloud.ixvoro.mobile.pass.PassCredentialTest.b64;
import static cloud.ixvoro.mobile.pass.PassCredentialTest.coseKey;
import static cloud.ixvoro.mobile.pass.PassCredentialTest.fingerprint;
import static cloud.ixvoro.mobile.pass.PassCredentialTest.sha256;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.auth.WebAuthn;
import app.origin.OriginInfo;
import app.passkey.PasskeyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import stubs.AssetLinksHost;

/** The rules the passkey jobs rest on: who may act for an rpId, and the WebAuthn encodings. */
@RunWith(RobolectricTestRunner.class)
public class PasskeyRulesTest {
	/**
	 * A browser caller: an https origin for the host, flagged true, with no certificates.
	 */
	static OriginInfo browser(String host) {
		return new OriginInfo("https://" + host, host, "com.browser", true, new ArrayList<>());
	}

	/**
	 * An app caller: no host, flagged false, known by the package "com.shop.app" and its single
	 * signing certificate.
	 */
	static OriginInfo app(byte[] cert) {
		return new OriginInfo("android:apk-key-hash:x", null, "com.shop.app", false, new ArrayList<>(List.of(cert)));
	}

	@Test
	public void privilegedBrowsersActForTheirHostAndItsRegistrableParents() {
		OriginInfo login = browser("login.shop.example.com");
		assertTrue(PasskeyUtils.verifyOrigin(login, "login.shop.example.com"));
		// An rpId match ignores case. A parent counts only at a label boundary: "hop.example.com"
		// is a text suffix of the host but not one of its labels. "com" and "github.io" are public
		// suffixes, not registrable domains.
		assertTrue(PasskeyUtils.verifyOrigin(login, "Shop.Example.com"));
		assertTrue(PasskeyUtils.verifyOrigin(login, "example.com"));
		assertFalse(PasskeyUtils.verifyOrigin(login, "com"));
		assertFalse(PasskeyUtils.verifyOrigin(login, "hop.example.com"));
		assertFalse(PasskeyUtils.verifyOrigin(login, "other.com"));
		assertFalse(PasskeyUtils.verifyOrigin(login, ""));
		assertFalse(PasskeyUtils.verifyOrigin(browser("a.github.io"), "github.io"));
		assertTrue(PasskeyUtils.verifyOrigin(browser("10.0.0.1"), "10.0.0.1"));
		assertFalse(PasskeyUtils.verifyOrigin(browser("10.0.0.1"), "0.0.1"));
	}

	@Test
	public void appsNeedTheSitesLoginCredsStatementForTheirCertificate() throws Exception {
		byte[] cert = "rules certificate".getBytes(StandardCharsets.UTF_8);
		AssetLinksHost.clear(RP);
		// With no statement published for RP, the app is refused.
		assertFalse(PasskeyUtils.verifyOrigin(app(cert), RP));
		AssetLinksHost.grant(RP, "com.shop.app", fingerprint(cert), "delegate_permission/common.handle_all_urls");
		// A statement with the right package and certificate but another relation is not enough;
		// only the LOGIN_CREDS relation grants.
		assertFalse(PasskeyUtils.verifyOrigin(app(cert), RP));
		AssetLinksHost.grant(RP, "com.shop.app", fingerprint(cert).toLowerCase(Locale.ROOT), LOGIN_CREDS);
		// The fingerprint is published in lowercase here and still matches.
		assertTrue(PasskeyUtils.verifyOrigin(app(cert), RP));
		assertFalse(PasskeyUtils.verifyOrigin(app("other".getBytes(StandardCharsets.UTF_8)), RP));
		// The grant is bound to RP, so the same app fails for any other rpId.
		assertFalse(PasskeyUtils.verifyOrigin(app(cert), "localhost"));
	}

	@Test
	public void authenticatorDataCarriesFlagsCounterAndTheCoseKey() throws Exception {
		byte[] assertion = WebAuthn.buildAuthenticatorData(RP, new byte[] {1}, null);
		// 32-byte hash of the rpId, one flags byte, four counter bytes: 32 + 1 + 4 = 37. The
		// counter is all zeros.
		assertEquals(37, assertion.length);
		assertArrayEquals(sha256(RP.getBytes(StandardCharsets.UTF_8)), Arrays.copyOf(assertion, 32));
		assertEquals(0x1d, assertion[32]);
		assertArrayEquals(new byte[4], Arrays.copyOfRange(assertion, 33, 37));

		// A key whose x coordinate has a leading zero byte still gives a 32-byte, right-aligned coordinate.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		ECPublicKey key;
		do {
			key = (ECPublicKey) generator.generateKeyPair().getPublic();
		} while (key.getW().getAffineX().bitLength() > 248);
		byte[] id = new byte[300];
		byte[] registration = WebAuthn.buildAuthenticatorData(RP, id, key);
		// 0x5d is 0x1d plus 0x40, the WebAuthn flag for attested credential data, which is present
		// when a key is passed.
		assertEquals(0x5d, registration[32]);
		assertEquals(16, WebAuthn.AAGUID.length);
		// After the 37 fixed bytes comes the 16-byte AAGUID, ending at 53. Then a big-endian
		// two-byte id length at 53, the 300-byte id from 55, and the COSE key at 55 + 300.
		assertEquals(300, ByteBuffer.wrap(registration, 53, 2).getShort());
		assertEquals(key, coseKey(registration, 55 + 300));
	}

	@Test
	public void clientDataJsonAndBase64url() {
		assertEquals("{\"type\":\"webauthn.get\",\"challenge\":\"Y2g\",\"origin\":\"https://a.example/x\",\"crossOrigin\":false}",
			WebAuthn.buildClientDataJson("webauthn.get", "Y2g", "https://a.example/x", null));
		// The quote in the challenge is escaped as \" inside the JSON. androidPackageName is added
		// only when a package name is passed; with null it is left out.
		assertEquals("{\"type\":\"webauthn.create\",\"challenge\":\"a\\\"b\",\"origin\":\"android:apk-key-hash:Zg\","
				+ "\"crossOrigin\":false,\"androidPackageName\":\"com.shop.app\"}",
			WebAuthn.buildClientDataJson("webauthn.create", "a\"b", "android:apk-key-hash:Zg", "com.shop.app"));

		// The fixed seed 7 makes the random inputs repeatable. Lengths 0 to 39 hit every remainder
		// modulo 3 many times, so each padding case is compared with the b64 helper.
		Random random = new Random(7);
		for (int length = 0; length < 40; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			assertEquals(b64(data), WebAuthn.encodeBase64Url(data));
			assertArrayEquals(data, WebAuthn.decodeBase64Url(b64(data)));
		}
		// Decoding also accepts the standard alphabet's "+" and "/" and "=" padding.
		assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, WebAuthn.decodeBase64Url("+/8="));
		// Five characters can't be valid Base64, since an encoding's length never leaves a
		// remainder of 1 modulo 4. "*" belongs to neither alphabet.
		assertThrows(IllegalArgumentException.class, () -> WebAuthn.decodeBase64Url("QUJDR"));
		assertThrows(IllegalArgumentException.class, () -> WebAuthn.decodeBase64Url("QU*D"));
	}
}
