/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * certificate, key and PEM helpers shared by the stand-in's Java face, done with the JDK and
 * BouncyCastle, plus the call of the ReturnStructure setter whose name the app hands in.
 */
package org.libt4m.t4m;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class Pki {

    /** BouncyCastle's provider, for what the JDK's providers lack (PBES2 with AES, CMS). */
    public static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    /** Status handed back when an argument is missing or cannot be read. */
    public static final int ERR_ARG = 1;

    private Pki() {
    }

    /**
     * Hands data to the ReturnStructure through the setter the caller names, as the native code
     * does with GetMethodID(name, signature). Only byte[] setters ("([B)V") exist.
     */
    public static int give(Object res, byte[] setterName, int nameLen, byte[] setterSig, int sigLen, byte[] data) {
        if (res == null || setterName == null || setterSig == null) {
            return ERR_ARG;
        }
        String sig = new String(setterSig, 0, sigLen, StandardCharsets.US_ASCII);
        if (!"([B)V".equals(sig)) {
            return ERR_ARG;
        }
        try {
            Method m = res.getClass().getMethod(new String(setterName, 0, nameLen, StandardCharsets.US_ASCII), byte[].class);
            m.invoke(res, (Object) data);
            return 0;
        } catch (Exception e) {
            return ERR_ARG;
        }
    }

    /** The first len bytes of a, or null when a is null or empty. */
    public static byte[] cut(byte[] a, int len) {
        if (a == null || len <= 0) {
            return null;
        }
        if (len >= a.length) {
            return a;
        }
        byte[] r = new byte[len];
        System.arraycopy(a, 0, r, 0, len);
        return r;
    }

    /** All certificates in DER or PEM (one or several concatenated) data; empty when unreadable. */
    public static List<X509Certificate> certs(byte[] data) {
        List<X509Certificate> out = new ArrayList<>();
        if (data == null || data.length == 0) {
            return out;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (java.security.cert.Certificate c : cf.generateCertificates(new ByteArrayInputStream(data))) {
                out.add((X509Certificate) c);
            }
        } catch (Exception e) {
            out.clear();
        }
        return out;
    }

    /** The first certificate in DER or PEM data, or null. */
    public static X509Certificate cert(byte[] data) {
        List<X509Certificate> l = certs(data);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Certificates as concatenated PEM blocks. */
    public static byte[] pem(List<X509Certificate> certs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (X509Certificate c : certs) {
                sb.append(pemBlock("CERTIFICATE", c.getEncoded()));
            }
        } catch (Exception e) {
            return null;
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    public static String pemBlock(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /**
     * A private key from PKCS#8 DER (or PEM), plain or encrypted (then password opens it); null
     * when it cannot be read.
     */
    public static PrivateKey privateKey(byte[] data, byte[] password) {
        if (data == null || data.length == 0) {
            return null;
        }
        byte[] der = data;
        String text = new String(data, StandardCharsets.US_ASCII);
        if (text.startsWith("-----BEGIN")) {
            String b64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            der = Base64.getDecoder().decode(b64);
        }
        try {
            PrivateKeyInfo info;
            try {
                info = PrivateKeyInfo.getInstance(der);
                if (info.getPrivateKeyAlgorithm() == null) {
                    throw new IllegalArgumentException();
                }
            } catch (Exception notPlain) {
                if (password == null || password.length == 0) {
                    return null;
                }
                PKCS8EncryptedPrivateKeyInfo enc = new PKCS8EncryptedPrivateKeyInfo(der);
                info = enc.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC)
                        .build(new String(password, StandardCharsets.UTF_8).toCharArray()));
            }
            return new JcaPEMKeyConverter().getPrivateKey(info);
        } catch (Exception e) {
            return null;
        }
    }

    /** The public half of an RSA private key (CRT form, as keys generated or stored here are). */
    public static PublicKey publicOf(PrivateKey key) {
        try {
            if (key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** The first value of a subject attribute (BCStyle.CN, BCStyle.SERIALNUMBER, BCStyle.E...). */
    public static String subjectAttr(X509Certificate c, ASN1ObjectIdentifier oid) {
        return attr(X500Name.getInstance(c.getSubjectX500Principal().getEncoded()), oid);
    }

    public static String attr(X500Name name, ASN1ObjectIdentifier oid) {
        RDN[] rdns = name.getRDNs(oid);
        if (rdns.length == 0) {
            return null;
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /** The user's serial: the subject's serialNumber attribute, else the certificate serial. */
    public static String userSerial(X509Certificate c) {
        String s = subjectAttr(c, BCStyle.SERIALNUMBER);
        return s != null ? s : c.getSerialNumber().toString(16).toUpperCase();
    }

    /** The issuer's CN, else the whole issuer name. */
    public static String issuerName(X509Certificate c) {
        X500Name issuer = X500Name.getInstance(c.getIssuerX500Principal().getEncoded());
        String cn = attr(issuer, BCStyle.CN);
        return cn != null ? cn : issuer.toString();
    }
}
