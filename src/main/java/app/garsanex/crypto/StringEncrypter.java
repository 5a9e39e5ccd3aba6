package app.garsanex.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Encrypts short strings (the passcode and the secret question and answer) with a key made from
 * the vector. The same text always gives the same result, so a typed password can be compared with
 * the stored one. The result is Base64 of the AES cipher text followed by an 8-byte HMAC of it;
 * decrypt returns null for anything this class did not make with the same vector.
 */
public class StringEncrypter {

	private static final int TAG_LENGTH = 8;

	private final byte[] aesKey;
	private final byte[] macKey;

	public StringEncrypter(String vector) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(vector.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		aesKey = Arrays.copyOfRange(hash, 0, 16);
		macKey = Arrays.copyOfRange(hash, 16, 32);
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
		byte[] ct = cipher.doFinal(plain.getBytes("UTF-8"));
		byte[] tag = tag(ct);
		byte[] out = new byte[ct.length + TAG_LENGTH];
		System.arraycopy(ct, 0, out, 0, ct.length);
		System.arraycopy(tag, 0, out, ct.length, TAG_LENGTH);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/** The plain text, or null when text is not a cipher text of this encrypter. */
	public String decrypt(String text) {
		try {
			byte[] in = Base64.decode(text.trim(), Base64.NO_WRAP);
			int ctLength = in.length - TAG_LENGTH;
			if (ctLength <= 0 || ctLength % 16 != 0) return null;
			byte[] ct = Arrays.copyOfRange(in, 0, ctLength);
			byte[] tag = Arrays.copyOfRange(tag(ct), 0, TAG_LENGTH);
			if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(in, ctLength, in.length))) return null;
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
			return new String(cipher.doFinal(ct), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] tag(byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
		return mac.doFinal(data);
	}
}
