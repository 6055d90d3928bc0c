/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * the Java face of the secure session. Static methods instead of natives; results go to the
 * ReturnStructure through the setter the caller names. Status 0 = success.
 */
package com.bridenix.ssession;

import com.bridenix.utils.ReturnStructure;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.libt4m.t4m.Pki;
import org.libt4m.t4m.Session;

import java.util.Collections;

public final class SSessionJNI {

    private SSessionJNI() {
    }

    /** Opens the token: "SOFT" = the PKCS#12 keyData with the PIN; 370 = wrong PIN. */
    public static int Login(byte[] userID, int userIDLen, byte[] password, int passwordLen, byte[] keyData, int keyDataLen) {
        byte[] pin = password == null ? null : (passwordLen <= 0 ? new byte[0] : Pki.cut(password, passwordLen));
        return Session.login(Pki.cut(userID, userIDLen), pin, Pki.cut(keyData, keyDataLen));
    }

    public static int Logout() {
        Session.logout();
        return 0;
    }

    /** 1 = a session is logged in, 0 = not. */
    public static int isSessionLogged() {
        return Session.isLogged() ? 1 : 0;
    }

    /** The engine's start-up self test of its crypto: 0 = passed. */
    public static int cryptoSelfTest() {
        try {
            javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            java.security.KeyStore.getInstance("PKCS12");
            java.security.Signature.getInstance("SHA256withRSA");
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    /** The logged certificate as PEM. */
    public static int getLoggedCertificate(ReturnStructure res, byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        Session.Entry e = Session.current();
        if (e == null) {
            return Session.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, Pki.pem(Collections.singletonList(e.cert())));
    }

    /** The logged certificate's private key as PKCS#8 DER. */
    public static int getPrivateKey(ReturnStructure res, byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        Session.Entry e = Session.current();
        if (e == null) {
            return Session.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, e.key.getEncoded());
    }

    public static int getNumberOfCertificates() {
        return Session.count();
    }

    public static int getCNAt(ReturnStructure res, byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen, int index) {
        Session.Entry e = Session.at(index);
        if (e == null) {
            return Session.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, bytes(Pki.subjectAttr(e.cert(), BCStyle.CN)));
    }

    public static int getSerialAt(ReturnStructure res, byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen, int index) {
        Session.Entry e = Session.at(index);
        if (e == null) {
            return Session.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, bytes(Pki.userSerial(e.cert())));
    }

    public static int getIssuerAt(ReturnStructure res, byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen, int index) {
        Session.Entry e = Session.at(index);
        if (e == null) {
            return Session.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, bytes(Pki.issuerName(e.cert())));
    }

    public static int selectCertificate(byte[] cn, int cnLen) {
        if (cn == null || cnLen <= 0) {
            return Session.ERR_ARG;
        }
        return Session.select(new String(cn, 0, cnLen, java.nio.charset.StandardCharsets.UTF_8));
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
