/*
 * Test helper that brings up a signed-in user. It starts the voice server, resets the network
 * layer, clears cached singletons, stores a soft PKCS#12 credential in settings, starts
 * SipService, logs in and waits until the profile reports signed in. waitFor is the shared polling
 * loop that pumps the network queue and the main looper; tests call it wherever asynchronous work
 * must finish. certificate and acceptance build what another user would send.
 */
package com.bridenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.service.SipService;
import com.bridenix.service.TestCertificate;
import com.bridenix.settings.SettingsManager;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.utils.Sanitizer;

import org.json.JSONObject;
import org.libt4m.t4m.T4MNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * A user signed in on a running service (its account registered with the engine stand-in), the
 * server stand-in running; and certificates of other users, as their invitations carry them.
 */
public final class SignedInUser {

    /**
     * The same PIN protects the built keystore, serialises it and is sent at login, so all three
     * uses must agree.
     */
    public static final String PIN = "1234";

    public final String serial;
    public final String uri;
    public final SipService service;

    private SignedInUser(String serial, SipService service) {
        this.serial = serial;
        // Derived once from the serial; it is then saved as the user URI and used to sign the
        // profile in.
        this.uri = Sanitizer.getUriFromSerial(serial, null);
        this.service = service;
    }

    public static SignedInUser start(String name, String serial) throws Exception {
        VoiceServer.start();
        T4MNetwork.reset();
        // Singletons made for an earlier test's application would listen to that one.
        forget("com.bridenix.buddies.BuddyPresenceEngine", "com.bridenix.connectivitymanager.AccountConnectivity",
                "com.bridenix.ui.DiallerService", "com.bridenix.certstore.CertStore");
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager.syncSettings(app);
        KeyStore p12 = pkcs12(name, serial);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // These bytes go both into settings and into the Login call, so the stored credential and
        // the login credential are the same.
        p12.store(out, PIN.toCharArray());
        SettingsManager.setEncryptionType(SettingsManager.ENCRYPTION_SOFT, app);
        SettingsManager.setEncryptionCertificateFileData(out.toByteArray(), app);
        // Creates the service and runs its start command with flags 0 and start id 1 before taking
        // the instance.
        SignedInUser user = new SignedInUser(serial, Robolectric.buildService(SipService.class).create().startCommand(0, 1).get());
        SettingsManager.setUserUri(user.uri, app);
        // Login is only attempted once the SIP stack reports it has started.
        waitFor(() -> user.service.binder.isSipStackStarted());
        // Any non-zero result from Login aborts setup rather than returning a half-signed-in user.
        if (user.service.binder.getUserAccountService().Login("SOFT".getBytes(), PIN.getBytes(), out.toByteArray()) != 0) {
            throw new IllegalStateException("login failed");
        }
        AccountConnectivity connectivity = AccountConnectivity.getInstance(app);
        connectivity.signInProfileWithUri(user.uri);
        // If the state is not reached within waitFor's limit, the user is still returned and later
        // assertions fail.
        waitFor(() -> connectivity.getProfileState() == AccountConnectivity.PROFILE_STATE_SIGNED_IN);
        return user;
    }

    /** The DER certificate of another user, as its invitation or answer carries it. */
    public static byte[] certificate(String name, String serial) throws Exception {
        // A freshly built keystore for that name and serial; the certificate under alias "user" is
        // returned DER-encoded.
        return pkcs12(name, serial).getCertificate("user").getEncoded();
    }

    /** Another user's acceptance of our invitation, with its name and certificate. */
    public static byte[] acceptance(String invitationId, String name, byte[] certificate) throws Exception {
        // JSON with the invitation id, status 0, the name and the certificate as unwrapped Base64,
        // turned into bytes in the platform default charset.
        return new JSONObject().put("id", invitationId).put("status", 0).put("name", name)
                .put("certificate", Base64.encodeToString(certificate, Base64.NO_WRAP)).toString().getBytes();
    }

    private static KeyStore pkcs12(String name, String serial) throws Exception {
        return TestCertificate.keyStore(name, serial, PIN);
    }

    private static void forget(String... singletons) throws Exception {
        for (String className : singletons) {
            // Each listed class must declare a static field named "instance", or this throws;
            // nulling it drops the object bound to an earlier application.
            Field instance = Class.forName(className).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Lets the engine, the service's executor and the main looper work until done (10 s at most). */
    public static void waitFor(Condition done) throws Exception {
        // The deadline is wall-clock time, so time spent in drain and idle counts toward the 10 s.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each round, so one that is already true skips the loop
        // entirely.
        while (!done.get() && System.currentTimeMillis() < end) {
            T4MNetwork.drain();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs main-looper tasks posted by the last drain, whether the condition was
        // met or time ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike a Supplier, get may throw checked exceptions, so conditions can call database or
     * service methods directly.
     */
    public interface Condition {
        boolean get() throws Exception;
    }
}
