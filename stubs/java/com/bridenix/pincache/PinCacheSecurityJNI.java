/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * the PIN cache cipher. AES-256-GCM with a key derived by PBKDF2-HMAC-SHA256 from the two
 * values the caller passes (second argument = key material, third = salt); output is a random
 * 12-byte nonce followed by the ciphertext and tag. The same two values, in the same places,
 * decrypt what they encrypted; anything else fails (non-zero status).
 */
package com.bridenix.pincache;

import com.bridenix.utils.ReturnStructure;

import org.libt4m.t4m.Pki;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PinCacheSecurityJNI {

    private static final int NONCE = 12;

    private PinCacheSecurityJNI() {
    }

    public static int encryptCachePin(ReturnStructure res, byte[] pin, int pinLen, byte[] iv, int ivLen, byte[] salt, int saltLen,
                                      byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        try {
            byte[] nonce = new byte[NONCE];
            new SecureRandom().nextBytes(nonce);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, Pki.cut(iv, ivLen), Pki.cut(salt, saltLen), nonce);
            byte[] ct = c.doFinal(Pki.cut(pin, pinLen));
            byte[] out = Arrays.copyOf(nonce, NONCE + ct.length);
            System.arraycopy(ct, 0, out, NONCE, ct.length);
            return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, out);
        } catch (Exception e) {
            return Pki.ERR_ARG;
        }
    }

    public static int decryptCachePin(ReturnStructure res, byte[] data, int dataLen, byte[] iv, int ivLen, byte[] salt, int saltLen,
                                      byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        if (data == null || dataLen <= NONCE) {
            return Pki.ERR_ARG;
        }
        try {
            Cipher c = cipher(Cipher.DECRYPT_MODE, Pki.cut(iv, ivLen), Pki.cut(salt, saltLen), Arrays.copyOf(data, NONCE));
            return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, c.doFinal(data, NONCE, dataLen - NONCE));
        } catch (Exception e) {
            return Pki.ERR_ARG;
        }
    }

    private static Cipher cipher(int mode, byte[] keyMaterial, byte[] salt, byte[] nonce) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(HexFormat.of().formatHex(keyMaterial).toCharArray(), salt, 10000, 256))
                .getEncoded();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return c;
    }
}
