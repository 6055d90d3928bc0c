/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * the Java face of the account / certificate functions (certificate fields, CSR, PKCS#12,
 * chain, signing), done with the JDK and BouncyCastle. Static methods instead of natives;
 * results go to the ReturnStructure through the setter the caller names. Status 0 = success.
 */
package com.bridenix.account;

import com.bridenix.utils.ReturnStructure;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.libt4m.t4m.Pki;
import org.libt4m.t4m.Session;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public final class AccountJNI {

    /** The pending key pair of a certificate request, kept until destroyCSRKey. */
    private static KeyPair csrKey;
    private static int hw;

    private AccountJNI() {
    }

    /** 0 = software token, 1 = smart card (absent here). */
    public static int useHW(int useHW) {
        hw = useHW;
        return 0;
    }

    public static int releaseInstance() {
        destroyCSRKey();
        return 0;
    }

    /**
     * PKCS#10 request (PEM). subject: an X.509 certificate (DER/PEM) whose subject is reused, or a
     * DN text ("SERIALNUMBER=...,E=..."); commonName replaces/sets its CN. privKeyDER: PKCS#8 DER
     * of the key to certify (it signs the request); when it is an encrypted PKCS#8 (as
     * getEncryptedCSRKey returns) csrKeyData is its password.
     */
    public static int getRequest(ReturnStructure res, byte[] subject, int subjectLen, byte[] privKeyDER, int privKeyLen,
                                 byte[] csrKeyData, int csrKeyDataLen, byte[] commonName, int commonNameLen,
                                 byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        byte[] subj = Pki.cut(subject, subjectLen);
        PrivateKey key = Pki.privateKey(Pki.cut(privKeyDER, privKeyLen), Pki.cut(csrKeyData, csrKeyDataLen));
        PublicKey pub = Pki.publicOf(key);
        if (subj == null || pub == null || commonName == null || commonNameLen <= 0 || hw != 0) {
            return Pki.ERR_ARG;
        }
        try {
            X509Certificate tmpl = Pki.cert(subj);
            X500Name base = tmpl != null ? X500Name.getInstance(tmpl.getSubjectX500Principal().getEncoded())
                    : new X500Name(BCStyle.INSTANCE, new String(subj, StandardCharsets.UTF_8));
            X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
            b.addRDN(BCStyle.CN, new String(commonName, 0, commonNameLen, StandardCharsets.UTF_8));
            for (RDN rdn : base.getRDNs()) {
                if (!rdn.getFirst().getType().equals(BCStyle.CN)) {
                    b.addRDN(rdn.getFirst());
                }
            }
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(b.build(), pub)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key));
            byte[] pem = Pki.pemBlock("CERTIFICATE REQUEST", csr.getEncoded()).getBytes(StandardCharsets.US_ASCII);
            return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, pem);
        } catch (Exception e) {
            return Pki.ERR_ARG;
        }
    }

    /**
     * Makes (once, until destroyCSRKey) the RSA-2048 key pair for a certificate request and hands
     * back its private key as an encrypted PKCS#8 (PBES2, AES-256), buffer being the password.
     */
    public static int getEncryptedCSRKey(ReturnStructure res, byte[] buffer, int bufferLen,
                                         byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        if (buffer == null || bufferLen <= 0) {
            return Pki.ERR_ARG;
        }
        try {
            synchronized (AccountJNI.class) {
                if (csrKey == null) {
                    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                    g.initialize(2048);
                    csrKey = g.generateKeyPair();
                }
            }
            char[] pass = new String(buffer, 0, bufferLen, StandardCharsets.UTF_8).toCharArray();
            byte[] enc = new JcaPKCS8Generator(csrKey.getPrivate(),
                    new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(Pki.BC).setPassword(pass).build())
                    .generate().getContent();
            return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, enc);
        } catch (Exception e) {
            return Pki.ERR_ARG;
        }
    }

    public static synchronized int destroyCSRKey() {
        csrKey = null;
        return 0;
    }

    /**
     * Signs data2sign with the logged private key. cert must be the logged certificate (else 3);
     * bInSuite is the JCA signature name, e.g. "SHA256withRSA" (unknown: 4). Data = signature.
     */
    public static int getEmployedCertificate(ReturnStructure res, byte[] cert, int certLen, byte[] data2sign, int data2signLen,
                                             byte[] bInSuite, int bInSuiteLen,
                                             byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        Session.Entry e = Session.current();
        X509Certificate c = Pki.cert(Pki.cut(cert, certLen));
        if (e == null || c == null || data2sign == null || bInSuite == null) {
            return Pki.ERR_ARG;
        }
        if (!c.equals(e.cert())) {
            return 3;
        }
        try {
            Signature s = Signature.getInstance(new String(bInSuite, 0, bInSuiteLen, StandardCharsets.US_ASCII));
            s.initSign(e.key);
            s.update(data2sign, 0, data2signLen);
            return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, s.sign());
        } catch (java.security.NoSuchAlgorithmException ex) {
            return 4;
        } catch (Exception ex) {
            return Pki.ERR_ARG;
        }
    }

    /** The certificate's serial number, upper-case hex. */
    public static int getSerialFromCertificate(ReturnStructure res, byte[] cert, int certLen,
                                               byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        X509Certificate c = Pki.cert(Pki.cut(cert, certLen));
        if (c == null) {
            return Pki.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen,
                c.getSerialNumber().toString(16).toUpperCase().getBytes(StandardCharsets.US_ASCII));
    }

    /** The user's serial: the subject DN's serialNumber attribute. */
    public static int getSerialFromDN(ReturnStructure res, byte[] cert, int certLen,
                                      byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        return field(res, cert, certLen, BCStyle.SERIALNUMBER, setterName, setterNameLen, setterSig, setterSigLen);
    }

    public static int getCNFromCertificate(ReturnStructure res, byte[] cert, int certLen,
                                           byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        return field(res, cert, certLen, BCStyle.CN, setterName, setterNameLen, setterSig, setterSigLen);
    }

    /** The subject's e-mail address attribute. */
    public static int getMailFromCertificate(ReturnStructure res, byte[] cert, int certLen,
                                             byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        return field(res, cert, certLen, BCStyle.E, setterName, setterNameLen, setterSig, setterSigLen);
    }

    /**
     * PKCS#12 (alias "t4m") of the certificate (DER/PEM; further PEM certificates become its
     * chain) and its private key (PKCS#8 DER, plain or encrypted with pass), protected by pass.
     */
    public static int createP12FromCertAndKey(ReturnStructure res, byte[] cert, int certLen, byte[] key, int keyLen,
                                              byte[] pass, int passLen,
                                              byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        byte[] pw = Pki.cut(pass, passLen);
        List<X509Certificate> chain = Pki.certs(Pki.cut(cert, certLen));
        PrivateKey k = Pki.privateKey(Pki.cut(key, keyLen), pw);
        if (chain.isEmpty() || k == null || pw == null) {
            return Pki.ERR_ARG;
        }
        PublicKey pub = Pki.publicOf(k);
        if (pub == null || !Arrays.equals(pub.getEncoded(), chain.get(0).getPublicKey().getEncoded())) {
            return 3;
        }
        try {
            char[] p = new String(pw, StandardCharsets.UTF_8).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("t4m", k, p, chain.toArray(new Certificate[0]));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, p);
            return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, out.toByteArray());
        } catch (Exception e) {
            return Pki.ERR_ARG;
        }
    }

    /** The logged certificate's chain above it (its issuers), as concatenated PEM. */
    public static int getChain(ReturnStructure res, byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        Session.Entry e = Session.current();
        if (e == null || e.chain.size() < 2) {
            return Pki.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, Pki.pem(e.chain.subList(1, e.chain.size())));
    }

    private static int field(ReturnStructure res, byte[] cert, int certLen, org.bouncycastle.asn1.ASN1ObjectIdentifier oid,
                             byte[] setterName, int setterNameLen, byte[] setterSig, int setterSigLen) {
        X509Certificate c = Pki.cert(Pki.cut(cert, certLen));
        String v = c == null ? null : Pki.subjectAttr(c, oid);
        if (v == null) {
            return Pki.ERR_ARG;
        }
        return Pki.give(res, setterName, setterNameLen, setterSig, setterSigLen, v.getBytes(StandardCharsets.UTF_8));
    }
}
