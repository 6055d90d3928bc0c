package com.bridenix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridenix.api.ISipService;
import com.bridenix.application_state.Trust4MobileApplication;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final String USER_URI = "sips:0A1B2C3D@voice-server.example";
    private static final String PIN = "1234";

    @Test
    public void appStartsTheServiceWhichRegistersTheLoggedInAccount() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Trust4MobileApplication);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());

        // The user's certificate, stored as enrolment stores it
        byte[] p12 = TestCertificate.pkcs12("Alice Test", "0A1B2C3D", PIN);
        SettingsManager.setEncryptionType(SettingsManager.ENCRYPTION_SOFT, app);
        SettingsManager.setEncryptionCertificateFileData(p12, app);
        SettingsManager.setUserUri(USER_URI, app);

        SipService service = Robolectric.buildService(SipService.class, started).create().startCommand(0, 1).get();
        ISipService binder = service.binder;
        assertEquals(1, binder.isServiceAlive());
        waitFor(binder::isSipStackStarted);
        assertTrue(binder.isSipStackStarted());

        assertEquals(0, binder.getUserAccountService().Login("SOFT".getBytes(), PIN.getBytes(), p12));

        // The first screen comes up: the application signs the account in
        AccountConnectivity connectivity = AccountConnectivity.getInstance(app);
        assertEquals(2, connectivity.getProfileState());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> connectivity.getProfileState() == 1);
        assertEquals(1, connectivity.getProfileState());

        // A second screen of the same class opens over the first, then the first goes: still signed in
        Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop().destroy();
        waitFor(() -> connectivity.getProfileState() != 1);
        assertEquals(1, connectivity.getProfileState());

        connectivity.signOutProfileWithUri(USER_URI, true);
        waitFor(() -> connectivity.getProfileState() == 2);
        assertEquals(2, connectivity.getProfileState());

        connectivity.signInProfileWithUri(USER_URI);
        waitFor(() -> connectivity.getProfileState() == 1);
        assertEquals(1, connectivity.getProfileState());
    }

    static void waitFor(ThrowingCondition done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    interface ThrowingCondition {
        boolean get() throws Exception;
    }
}
