// Stand-in for the device's "AndroidKeyStore" security provider (a part of the phone; the host JVM
// and Robolectric have none): a KeyStore that keeps secret keys in memory and an AES KeyGenerator
// that takes a KeyGenParameterSpec and stores the new key under the spec's alias. The keys are
// ordinary AES keys, so Cipher.init works with them as on a device. Used only by tests and StartApp.
package app.garsanex.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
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
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreStandIn extends Provider {

	static final String NAME = "AndroidKeyStore";

	/** The keys of the store, by alias; one store for the whole JVM, as one device has one. */
	static final ConcurrentHashMap<String, SecretKey> KEYS = new ConcurrentHashMap<String, SecretKey>();

	public KeyStoreStandIn() {
		super(NAME, "1.0", "In-memory stand-in of the Android keystore");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	/**
	 * Registers the provider once per JVM. The provider list is shared by every class loader, so
	 * code in a Robolectric sandbox finds it however it was loaded.
	 */
	public static void install() {
		synchronized (Security.class) {
			if (Security.getProvider(NAME) == null)
				Security.addProvider(new KeyStoreStandIn());
		}
	}

	public static class Store extends KeyStoreSpi {

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// the keys live in memory; nothing to read
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("AndroidKeyStore cannot be written to a stream");
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("only SecretKey entries are kept");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("only SecretKey entries are kept");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}
	}

	/** AES keys; as on a device, it must be initialised with a KeyGenParameterSpec. */
	public static class AesGenerator extends KeyGeneratorSpi {
		private String alias;
		private int size;
		private SecureRandom random;

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("Use KeyGenParameterSpec to set the key size");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			// read by name: under Robolectric the spec is the sandbox's android class
			if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required, not " + params);
			try {
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
				size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
			} catch (ReflectiveOperationException e) {
				throw new InvalidAlgorithmParameterException(e);
			}
			if (size == -1)
				size = 256;
			if (size != 128 && size != 192 && size != 256)
				throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (alias == null)
				throw new IllegalStateException("Not initialized");
			byte[] bytes = new byte[size / 8];
			random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}
}
