// Stands in for the device's AndroidKeyStore (Robolectric has none), which the web session record and the password vault keep their keys in.
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "AndroidKeyStore" provider: AES keys held by alias, and a key made with
 * setUserAuthenticationRequired refuses Cipher.init with UserNotAuthenticatedException unless {@link #unlocked} was
 * called within its validity, as the device's key store does after the lock screen or a biometric.
 */
public final class TestKeyStore extends Provider {
	public static final Map<String, TestKey> KEYS = new ConcurrentHashMap<>();
	static volatile long unlockedAt = Long.MIN_VALUE / 2;

	public TestKeyStore() {
		super("AndroidKeyStore", "1.0", "test AndroidKeyStore");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
		// Only AES key generation and AES/GCM/NoPadding ciphers exist in this stub, unlike the
		// platform's AndroidKeyStore, which also offers other AES modes and HMAC, RSA and EC keys.
		putService(new Service(this, "Cipher", "AES/GCM/NoPadding", Gcm.class.getName(), null, null));
	}

	/** Installs a fresh store, locked; first, as Cipher reports the first provider's refusal. */
	public static void install() {
		Security.removeProvider("AndroidKeyStore");
		Security.insertProviderAt(new TestKeyStore(), 1);
		KEYS.clear();
		unlockedAt = Long.MIN_VALUE / 2;
	}

	/** The unlock is over: keys that need it refuse again. */
	public static void lock() {
		unlockedAt = Long.MIN_VALUE / 2;
	}

	/** The user just passed the lock screen or a biometric. */
	public static void unlocked() {
		unlockedAt = System.currentTimeMillis();
	}

	static final class TestKey implements SecretKey {
		final byte[] raw;
		final boolean authRequired;
		final int validitySeconds;

		TestKey(byte[] raw, boolean authRequired, int validitySeconds) {
			this.raw = raw;
			this.authRequired = authRequired;
			this.validitySeconds = validitySeconds;
		}

		@Override public String getAlgorithm() { return "AES"; }
		@Override public String getFormat() { return null; }
		@Override public byte[] getEncoded() { return null; }
	}

	public static final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("spec needed"); }
		@Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("spec needed"); }

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] raw = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
			new SecureRandom().nextBytes(raw);
			// Only the size, the user-authentication flag and the validity are kept, so key
			// purposes and block modes are never checked here; the platform's key store refuses
			// Cipher.init for a purpose or mode the key was not generated with.
			var key = new TestKey(raw, spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds());
			KEYS.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}

	public static final class Gcm extends CipherSpi {
		private final Cipher inner;

		public Gcm() throws Exception {
			inner = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		}

		private static Key open(Key key) throws InvalidKeyException {
			if (!(key instanceof TestKey)) throw new InvalidKeyException("not a key store key");
			var k = (TestKey) key;
			if (k.authRequired && System.currentTimeMillis() - unlockedAt > k.validitySeconds * 1000L)
				throw new UserNotAuthenticatedException();
			return new SecretKeySpec(k.raw, "AES");
		}

		@Override protected void engineSetMode(String mode) {}
		@Override protected void engineSetPadding(String padding) {}
		@Override protected int engineGetBlockSize() { return 16; }
		@Override protected int engineGetOutputSize(int length) { return inner.getOutputSize(length); }
		@Override protected byte[] engineGetIV() { return inner.getIV(); }
		@Override protected AlgorithmParameters engineGetParameters() { return inner.getParameters(); }

		@Override
		protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
			inner.init(mode, open(key), random);
		}

		@Override
		protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
			inner.init(mode, open(key), params, random);
		}

		@Override
		protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
			inner.init(mode, open(key), params, random);
		}

		@Override protected byte[] engineUpdate(byte[] in, int offset, int length) { return inner.update(in, offset, length); }

		@Override
		protected int engineUpdate(byte[] in, int offset, int length, byte[] out, int outOffset) {
			try {
				return inner.update(in, offset, length, out, outOffset);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected byte[] engineDoFinal(byte[] in, int offset, int length) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return inner.doFinal(in, offset, length);
		}

		@Override
		protected int engineDoFinal(byte[] in, int offset, int length, byte[] out, int outOffset)
			throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return inner.doFinal(in, offset, length, out, outOffset);
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		/**
		 * The date given here is the moment of each call, not when the key was made, which is what
		 * the platform's key store reports.
		 */
		@Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
		/**
		 * Importing a key throws in this stub, while the platform's AndroidKeyStore accepts secret
		 * keys stored through setEntry with KeyProtection.
		 */
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
		@Override public void engineLoad(InputStream stream, char[] password) {}
	}
}
