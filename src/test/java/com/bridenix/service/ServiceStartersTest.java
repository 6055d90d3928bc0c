package com.bridenix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bridenix.api.ISipService;
import com.bridenix.pjsip.T4MSipService;
import com.bridenix.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowApplication shadowApp;

    @Before
    public void forgetAppStart() {
        shadowApp = shadowOf(app);
        shadowApp.clearStartedServices();
    }

    private String startedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootAndNetworkBroadcastsStartTheServiceUnlessTheUserQuit() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SipService.class.getName(), startedService());
        shadowApp.clearStartedServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(SipService.class.getName(), startedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_been_quit", true).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(startedService());
    }

    @Test
    public void microphoneMutedByTheRemoteControlIsUnmutedWhenTheCallEnds() {
        ShadowMediaPlayer.setMediaInfoProvider(tune -> new ShadowMediaPlayer.MediaInfo(100, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        RemoteControlCallReceiver remote = new RemoteControlCallReceiver(app);
        app.sendBroadcast(new Intent(RemoteControlCallReceiver.CALL_STATUS_ACTION).putExtra(RemoteControlCallReceiver.CALL_STATE_ACTIVE, true));
        shadowOf(Looper.getMainLooper()).idle();
        remote.toggleMute();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertTrue(audio.isMicrophoneMute());

        app.sendBroadcast(new Intent(RemoteControlCallReceiver.CALL_STATUS_ACTION).putExtra(RemoteControlCallReceiver.CALL_STATE_ACTIVE, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void supervisorSeesTheExecutorAnswer() throws Exception {
        SipService service = Robolectric.buildService(SipService.class).create().get();
        SupervisorThread supervisor = service.mSupervisorThread;
        assertNotNull(supervisor);

        supervisor.scheduleServiceVerification();
        assertNotNull("watchdog armed", supervisor.timer);
        AppStartTest.waitFor(() -> supervisor.timer == null);
        assertNull("executor answered, watchdog disarmed", supervisor.timer);
    }

    @Test
    public void callRequestsWhileTheStackIsNotLoadedAnswerAtOnce() throws Exception {
        T4MSipService loaded = SipService.pjService;
        SipService.pjService = null;
        try {
            ISipService binder = Robolectric.buildService(SipService.class).create().get().binder;
            binder.makeCall("sips:t4mtelco_0B1C2D3E@voice-server.example", 1);
            assertFalse(binder.isCallInProgress());
            assertEquals(-1, (int) CompletableFuture.supplyAsync(() -> {
                try {
                    return binder.hold(1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).get(5, TimeUnit.SECONDS));
        } finally {
            SipService.pjService = loaded;
        }
    }

    @Test
    public void aDestroyedServiceLeavesNoFilesLifetimeTimerRunning() throws Exception {
        SettingsManager.setFileEncryptionLifetime("forever", app);
        ServiceController<SipService> controller = Robolectric.buildService(SipService.class).create();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SettingsManager.setFileEncryptionLifetime("5 minutes", app);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
            timers.removeIf(t -> before.contains(t) || !t.getClass().getName().equals("java.util.TimerThread"));
            assertEquals("the sweep's timer", 1, timers.size());

            controller.destroy();
            timers.get(0).join(5000);
            assertFalse(timers.get(0).isAlive());
        } finally {
            SettingsManager.setFileEncryptionLifetime(SettingsManager.DEFAULT_FILE_ENCRYPTION_LIFETIME, app);
        }
    }
}
