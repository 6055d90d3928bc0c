package com.bridenix.pbe;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of one backup container: AES-256/GCM under a key derived from the
 * password with PBKDF2 (HMAC-SHA256). The output is salt (16 bytes), IV (12 bytes), then the
 * cipher text with its 16-byte tag, so a wrong password or altered data fails to decrypt.
 */
public class PBECipher {

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final int KEY_BITS = 256;
	private static final int ITERATIONS = 10000;

	private final String password_;

	public PBECipher(String password) {
		password_ = password;
	}

	public String getPassword() {
		return password_;
	}

	/**
	 * @return salt, IV and cipher text, or null if the data cannot be encrypted
	 */
	public byte[] encrypt(byte[] data) {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);

			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, salt, iv, data, 0, data.length);

			byte[] out = new byte[SALT_LENGTH + IV_LENGTH + cipherText.length];
			System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(cipherText, 0, out, SALT_LENGTH + IV_LENGTH, cipherText.length);
			return out;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * @return the plain data, or null for a wrong password, altered or truncated data
	 */
	public byte[] decrypt(byte[] data) {
		int header = SALT_LENGTH + IV_LENGTH;
		if (data == null || data.length < header + TAG_BITS / 8) {
			return null;
		}
		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
			System.arraycopy(data, SALT_LENGTH, iv, 0, IV_LENGTH);
			return cipher(Cipher.DECRYPT_MODE, salt, iv, data, header, data.length - header);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private byte[] cipher(int mode, byte[] salt, byte[] iv, byte[] data, int offset, int length)
			throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password_.toCharArray(), salt, ITERATIONS, KEY_BITS);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		spec.clearPassword();

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher.doFinal(data, offset, length);
	}
}
