/*
 * Runs a started service that takes media button events through a MediaSession and turns a remote
 * Play press into a microphone mute toggle on a RemoteControlCallReceiver. Each start command
 * keeps the one receiver but replaces the session, releasing any earlier one first, so repeated
 * starts do not stack sessions. The session advertises only the play action in a stopped state,
 * and onPlay forwards to toggleMute, which ignores presses while no call is active. Destroying the
 * service releases the session and unregisters the receiver.
 */
package com.bridenix.service;

import android.app.Service;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;

import com.bridenix.utils.Log;

/**
 * This class is responsible for handling remote control
 * media button events to toggle the microphone mute.
 *
 */
public class RemoteControlService extends Service {

    private MediaSession mediaSession;
    private RemoteControlCallReceiver callReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getClass().getName(), "Remote control Service started");
        // The receiver registers itself for call status broadcasts in its constructor, so it is
        // built once and kept across start commands.
        if (callReceiver == null) {
            callReceiver = new RemoteControlCallReceiver(getApplicationContext());
        }

        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSession(RemoteControlService.this, "TAG");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPlay() {
                Log.e(RemoteControlService.class.getName(), "Play button pressed");
                callReceiver.toggleMute();
            }
        });

        // Offering only ACTION_PLAY while stopped lets a button press arrive as onPlay.
        PlaybackState state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY)
                .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();

        mediaSession.setPlaybackState(state);
        mediaSession.setActive(true);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (callReceiver != null) {
            callReceiver.release(getApplicationContext());
        }
        super.onDestroy();
    }
}
