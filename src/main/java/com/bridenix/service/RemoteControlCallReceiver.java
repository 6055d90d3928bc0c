package com.bridenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.bridenix.R;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

/**
 * This class is responsible for handling call status and toggling the
 * microphone mute from a remote control.
 *
 */
public class RemoteControlCallReceiver extends BroadcastReceiver {

    /**
     * Broadcast intent action to notify that status of the
     * call has been changed.
     */
    public static final String CALL_STATUS_ACTION = "RemoteControllCallReceiver.CALL_STATUS_ACTION";
    /**
     * Broadcast intent extra parameter to indicate call status.
     */
    public static final String CALL_STATE_ACTIVE = "RemoteControllCallReceiver.CALL_STATE_ACTIVE";
    //Chunks to play on microphone mute or unmute
    private MediaPlayer startTune, stopTune;
    private AudioManager audioManager;

    private boolean isMicrophoneMute = false;
    private boolean isCallActive = false;
    private boolean isMediaPlayerActive = false;

    /**
     * Each instance registers itself for CALL_STATUS_ACTION on the given context.
     */
    public RemoteControlCallReceiver(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (stopTune == null) {
            stopTune = MediaPlayer.create(context, R.raw.stop);
        }
        // The microphone is muted only when the stop tune has finished, so the tone plays before
        // the state flips. The start tune likewise unmutes on completion.
        stopTune.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                isMediaPlayerActive = false;
                audioManager.setMicrophoneMute(true);
                isMicrophoneMute = true;
                Log.d(getClass().getName(), "onCompletion: Microphone is now MUTE");
            }
        });
        if (startTune == null) {
            startTune = MediaPlayer.create(context, R.raw.start);
        }
        startTune.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                isMediaPlayerActive = false;
                audioManager.setMicrophoneMute(false);
                isMicrophoneMute = false;
                Log.d(getClass().getName(), "onCompletion: Microphone is now ON");
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CALL_STATUS_ACTION);
        Receivers.registerNotExported(context, this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as no active call, and toggleMute then ignores presses.
        isCallActive = intent.getBooleanExtra(CALL_STATE_ACTIVE, false);
        // A call that is no longer active clears the mute; an active one gets the tracked state again.
        isMicrophoneMute = isMicrophoneMute && isCallActive;
        audioManager.setMicrophoneMute(isMicrophoneMute);
        Log.d(getClass().getName(), "onReceive: Speaker is on = " + audioManager.isSpeakerphoneOn()
                + "; Microphone is mute = "
                + audioManager.isMicrophoneMute());
        isMediaPlayerActive = false;
    }

    /**
     * Unregisters this receiver from the context it was created with and releases the tunes.
     */
    public void release(Context context) {
        context.unregisterReceiver(this);
        startTune.release();
        stopTune.release();
    }

    public void toggleMute() {
        Log.e(getClass().getName(), "Toggle mute!");
        // Button presses outside an active call are ignored.
        if (!isCallActive) {
            Log.e(getClass().getName(), "Ignore media button event when call is not active!");
            return;
        }
        Log.d(getClass().getName(), "toggleMute: Microphone is mute = " + isMicrophoneMute);
        // A press only starts the tune for the opposite state; isMicrophoneMute changes in the
        // completion listener, not here.
        if (isMicrophoneMute) {
            if (!isMediaPlayerActive) {
                startTune.start();
            }
        } else {
            if (!isMediaPlayerActive) {
                stopTune.start();
            }
        }
    }
}
