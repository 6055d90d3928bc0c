/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * the secure session's token. A "SOFT" token is the PKCS#12 the app hands to Login, opened
 * with the PIN (JDK KeyStore); a "HARD" token is the smart card, which is absent here.
 */
package org.libt4m.t4m;

import org.bouncycastle.asn1.x500.style.BCStyle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class Session {

    public static final int OK = 0;
    public static final int ERR_ARG = 1;
    public static final int ERR_PKCS12 = 2;
    public static final int ERR_NO_KEY = 3;
    public static final int ERR_NO_CARD = 5;
    public static final int ERR_TOKEN_TYPE = 6;
    /** Wrong PIN: the caller keeps its cached PIN for this one. */
    public static final int ERR_PIN = 370;

    /** One certificate with its private key and chain (end entity first). */
    public static final class Entry {
        public final PrivateKey key;
        public final List<X509Certificate> chain;

        Entry(PrivateKey key, List<X509Certificate> chain) {
            this.key = key;
            this.chain = chain;
        }

        public X509Certificate cert() {
            return chain.get(0);
        }
    }

    private static List<Entry> entries = Collections.emptyList();
    private static int selected = -1;

    private Session() {
    }

    public static synchronized int login(byte[] type, byte[] pin, byte[] token) {
        logout();
        String t = type == null ? "" : new String(type, StandardCharsets.US_ASCII);
        if ("HARD".equalsIgnoreCase(t)) {
            return ERR_NO_CARD;
        }
        if (!"SOFT".equalsIgnoreCase(t)) {
            return ERR_TOKEN_TYPE;
        }
        if (pin == null || token == null || token.length == 0) {
            return ERR_ARG;
        }
        char[] password = new String(pin, StandardCharsets.UTF_8).toCharArray();
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(token), password);
        } catch (IOException e) {
            return e.getCause() instanceof UnrecoverableKeyException ? ERR_PIN : ERR_PKCS12;
        } catch (Exception e) {
            return ERR_PKCS12;
        }
        List<Entry> found = new ArrayList<>();
        try {
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!ks.isKeyEntry(alias)) {
                    continue;
                }
                PrivateKey key = (PrivateKey) ks.getKey(alias, password);
                List<X509Certificate> chain = new ArrayList<>();
                for (Certificate c : ks.getCertificateChain(alias)) {
                    chain.add((X509Certificate) c);
                }
                found.add(new Entry(key, chain));
            }
        } catch (UnrecoverableKeyException e) {
            return ERR_PIN;
        } catch (Exception e) {
            return ERR_PKCS12;
        }
        if (found.isEmpty()) {
            return ERR_NO_KEY;
        }
        entries = found;
        selected = 0;
        return OK;
    }

    public static synchronized void logout() {
        entries = Collections.emptyList();
        selected = -1;
    }

    public static synchronized boolean isLogged() {
        return selected >= 0;
    }

    /** The selected certificate with its key, or null when no session is open. */
    public static synchronized Entry current() {
        return selected >= 0 ? entries.get(selected) : null;
    }

    public static synchronized int count() {
        return entries.size();
    }

    public static synchronized Entry at(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /** Selects the certificate whose CN is cn; 0 on success. */
    public static synchronized int select(String cn) {
        for (int i = 0; i < entries.size(); i++) {
            if (cn.equals(Pki.subjectAttr(entries.get(i).cert(), BCStyle.CN))) {
                selected = i;
                return OK;
            }
        }
        return ERR_ARG;
    }
}
