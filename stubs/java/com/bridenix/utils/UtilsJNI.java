/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * engine utilities. isPKCS12Valid checks, without the PIN, that the data is a PKCS#12 (PFX)
 * structure (BouncyCastle): 0 = valid, 1 = not a PKCS#12.
 */
package com.bridenix.utils;

import org.bouncycastle.pkcs.PKCS12PfxPdu;

public final class UtilsJNI {

    private UtilsJNI() {
    }

    public static int isPKCS12Valid(byte[] data, int len) {
        if (data == null || len <= 0 || len > data.length) {
            return 1;
        }
        try {
            byte[] d = len == data.length ? data : java.util.Arrays.copyOf(data, len);
            new PKCS12PfxPdu(d);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
