/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * voice security (the RTP key exchange set-up). The caller side takes the callee's certificate
 * (setServer), the answering side needs the logged session's key (setClient). Status 0 = ok.
 */
package com.bridenix.voicesecurity;

import org.libt4m.t4m.Pki;
import org.libt4m.t4m.Session;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

public final class VoiceSecurityJNI {

    /** 0 = key exchange with the callee's certificate, 1 = "t4mtelco_" gateway calls. */
    private static int encryptionType;
    private static X509Certificate peer;
    private static String accountUri;

    private VoiceSecurityJNI() {
    }

    public static int getInstance() {
        return 0;
    }

    public static synchronized int releaseInstance() {
        peer = null;
        return 0;
    }

    public static synchronized int setEncryptionType(int type) {
        encryptionType = type;
        return 0;
    }

    /** The callee's certificate (DER or PEM); non-zero when it cannot be read or has expired. */
    public static synchronized int setServer(byte[] crt, int crtLen) {
        X509Certificate c = Pki.cert(Pki.cut(crt, crtLen));
        if (c == null) {
            return Pki.ERR_ARG;
        }
        try {
            c.checkValidity();
        } catch (Exception e) {
            return 2;
        }
        peer = c;
        return 0;
    }

    /** Non-zero when no session is logged (no key to answer the key exchange with). */
    public static int setClient() {
        return Session.isLogged() ? 0 : 2;
    }

    public static synchronized int setAccountUri(byte[] uri, int uriLen) {
        if (uri == null || uriLen <= 0) {
            return Pki.ERR_ARG;
        }
        accountUri = new String(uri, 0, uriLen, StandardCharsets.UTF_8);
        return 0;
    }
}
