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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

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
}
