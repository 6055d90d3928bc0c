/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * secure messages. The app registers one Callback (incoming messages, delivery status), sends
 * through sendMessage, and protects message or file bodies for contacts with CMS (encrypt /
 * decrypt, BouncyCastle). Callbacks come on the engine thread. See stubs/engine-api.md.
 */
package com.bridenix.smessage;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.libt4m.t4m.Pki;
import org.libt4m.t4m.Session;
import org.libt4m.t4m.T4MNetwork;

import java.security.cert.X509Certificate;

public final class SMessageJNI {

    /** What the engine tells the app about messages. */
    public interface Callback {
        /** A message arrived from fromUri; contentType 0 = text, 2 = file. */
        void messageReceived(String fromUri, byte[] payload, int contentType);

        /** The SIP answer to the message sent with uid: 200 delivered, 408 peer unreachable. */
        void deliveryStatus(int uid, int sipCode);
    }

    private static volatile Callback callback;

    private SMessageJNI() {
    }

    public static int registerCallback(Callback cb) {
        callback = cb;
        return 0;
    }

    /** Stops secure messaging: the callback is dropped until registered again. */
    public static int closeSMessage() {
        callback = null;
        return 0;
    }

    /**
     * Sends payload (contentType 0 text, 2 file) to toUri. 0 = accepted, the delivery status for
     * uid follows through the callback; -1 = not sent (no registered account or no payload).
     */
    public static int sendMessage(byte[] payload, int contentType, final int uid, String toUri, long accId) {
        return T4MNetwork.send(T4MNetwork.MESSAGE, toUri, payload, contentType, uid, sipCode -> {
            Callback cb = callback;
            if (cb != null) {
                cb.deliveryStatus(uid, sipCode);
            }
        });
    }

    /** The network's side: a message for us (engine thread). */
    public static void received(String fromUri, byte[] payload, int contentType) {
        Callback cb = callback;
        if (cb != null) {
            cb.messageReceived(fromUri, payload, contentType);
        }
    }

    /**
     * CMS EnvelopedData (DER; AES-256-CBC, RSA key transport) of data for every certificate
     * given (DER or PEM) and for the logged certificate; null without a logged session or when a
     * certificate cannot be read.
     */
    public static byte[] encrypt(byte[] data, byte[][] recipientCerts) {
        Session.Entry me = Session.current();
        if (data == null || me == null) {
            return null;
        }
        try {
            CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
            gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(me.cert()).setProvider(Pki.BC));
            if (recipientCerts != null) {
                for (byte[] rc : recipientCerts) {
                    X509Certificate c = Pki.cert(rc);
                    if (c == null) {
                        return null;
                    }
                    gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c).setProvider(Pki.BC));
                }
            }
            return gen.generate(new CMSProcessableByteArray(data),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(Pki.BC).build()).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens CMS EnvelopedData made for the logged certificate; null when it cannot. */
    public static byte[] decrypt(byte[] cms) {
        Session.Entry me = Session.current();
        if (cms == null || me == null) {
            return null;
        }
        try {
            RecipientInformation ri = new CMSEnvelopedData(cms).getRecipientInfos().get(new JceKeyTransRecipientId(me.cert()));
            return ri == null ? null : ri.getContent(new JceKeyTransEnvelopedRecipient(me.key).setProvider(Pki.BC));
        } catch (Exception e) {
            return null;
        }
    }
}
