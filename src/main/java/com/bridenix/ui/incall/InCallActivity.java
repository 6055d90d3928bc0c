package com.bridenix.ui.incall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bridenix.R;
import com.bridenix.api.ISipService;
import com.bridenix.api.SipCallSession;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.pjsip.UAStateReceiver;
import com.bridenix.service.RemoteControlService;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.statusbar.StatusBar;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;
import com.bridenix.utils.Sanitizer;

import java.util.Timer;

/**
 * The in-call screen (action com.bridenix.phone.action.INCALL, extra call_info), started by the
 * engine for every new call. It shows who is called and the call state, and passes mute, speaker,
 * answer and hang-up to the service. Watchdogs: a call not answered in time is hung up, a call
 * whose media does not come up after it is answered reports a failed key exchange, and a hang-up
 * the engine does not confirm is forced. The screen closes when the call ends.
 */
public class InCallActivity extends AppCompatActivity implements IOnCallActionTrigger {

    public static InCallActivity thisInstance = null;

    /** An outgoing call still ringing after this is hung up (WatchDogTimerTask). */
    static final long RING_TIMEOUT_MS = 60000;
    /** The media of an answered call must be up by then (WatchDogTimerTaskKeyExchange). */
    static final long KEY_EXCHANGE_TIMEOUT_MS = 15000;
    /** A hang-up not followed by the end of the call is forced then (WatchDogTimerTaskKillCall). */
    static final long KILL_CALL_TIMEOUT_MS = 5000;

    private SipCallSession callInfo;
    private InCallControls inCallControls;
    private TextView remoteNameText;
    private TextView callStateText;
    private Button answerButton;

    private Timer watchDogTimer = new Timer("incall-watchdog", true);
    private WatchDogTimerTask ringWatchDog;
    private WatchDogTimerTaskKeyExchange keyExchangeWatchDog;
    private WatchDogTimerTaskKillCall killCallWatchDog;

    private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UAStateReceiver.ACTION_MEDIA_CHANGED.equals(intent.getAction())) {
                updateMediaState();
                return;
            }
            SipCallSession call = intent.getParcelableExtra(UAStateReceiver.EXTRA_CALL_INFO);
            if (call != null && (callInfo == null || call.getCallId() == callInfo.getCallId())) {
                setCall(call);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisInstance = this;
        setContentView(R.layout.shellsafe_incall);

        // The status bar, as on the home screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.incallStatusBarContent, StatusBar.class, null)
                    .commit();
        }
        remoteNameText = (TextView) findViewById(R.id.incallRemoteNameTextView);
        callStateText = (TextView) findViewById(R.id.incallCallStateTextView);
        inCallControls = (InCallControls) findViewById(R.id.inCallControls);
        inCallControls.setOnTriggerListener(this);
        answerButton = (Button) findViewById(R.id.incallAnswerButton);
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
            }
        });
        findViewById(R.id.incallHangUpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrigger(1, callInfo);
            }
        });

        IntentFilter filter = new IntentFilter(UAStateReceiver.ACTION_CALL_CHANGED);
        filter.addAction(UAStateReceiver.ACTION_MEDIA_CHANGED);
        Receivers.registerNotExported(this, callStateReceiver, filter);

        // The media buttons of a headset or remote toggle the microphone during the call.
        startService(new Intent(this, RemoteControlService.class));

        showCall(getIntent().getParcelableExtra(UAStateReceiver.EXTRA_CALL_INFO));
        updateMediaState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        SipCallSession call = intent.getParcelableExtra(UAStateReceiver.EXTRA_CALL_INFO);
        if (call != null) {
            callInfo = null;
            showCall(call);
        }
    }

    /**
     * Shows the call the intent names as it is now: it may have changed while the screen came up.
     * A call the service no longer knows has ended.
     */
    private void showCall(SipCallSession call) {
        try {
            SipCallSession current = ServiceProvider.getService().getCallInfo(call.getCallId());
            if (current == null) {
                call.setCallState(SipCallSession.InvState.DISCONNECTED);
            } else {
                call = current;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "showCall Exception: " + e.getMessage());
        }
        setCall(call);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(callStateReceiver);
        watchDogTimer.cancel();
        if (thisInstance == this) {
            thisInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTrigger(int whichAction, SipCallSession call) {
        Log.d(getClass().getName(), "onTrigger: action=" + whichAction);
        ISipService service = ServiceProvider.getService();
        if (service == null) {
            Log.e(getClass().getName(), "onTrigger: no service");
            return;
        }
        try {
            switch (whichAction) {
                case 1:
                    if (call != null) {
                        service.hangup(call.getCallId(), 0);
                    }
                    if (killCallWatchDog == null) {
                        killCallWatchDog = new WatchDogTimerTaskKillCall();
                        watchDogTimer.schedule(killCallWatchDog, KILL_CALL_TIMEOUT_MS);
                    }
                    break;
                case 5:
                case 6:
                    service.setMicrophoneMute(whichAction == 5);
                    break;
                case 9:
                case 10:
                    service.setSpeakerphoneOn(whichAction == 9);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "onTrigger Exception: " + e.getMessage());
        }
    }

    private void answer() {
        try {
            ServiceProvider.getService().answer(callInfo.getCallId(), 200);
        } catch (Exception e) {
            Log.e(getClass().getName(), "answer Exception: " + e.getMessage());
        }
    }

    private void setCall(SipCallSession call) {
        if (call == null) {
            return;
        }
        callInfo = call;
        int state = call.getCallState();
        remoteNameText.setText(remoteName(call.getRemoteContact()));
        callStateText.setText(getResources().getStringArray(R.array.incall_states)[state]);
        answerButton.setVisibility(state == SipCallSession.InvState.INCOMING ? View.VISIBLE : View.GONE);
        inCallControls.setCallState(call);
        scheduleWatchDogs(call);
        if (state == SipCallSession.InvState.DISCONNECTED) {
            watchDogTimer.cancel();
            finish();
        }
    }

    private void scheduleWatchDogs(SipCallSession call) {
        int state = call.getCallState();
        if (!call.isIncoming() && (state == SipCallSession.InvState.CALLING || state == SipCallSession.InvState.EARLY)) {
            if (ringWatchDog == null) {
                ringWatchDog = new WatchDogTimerTask(call, call.getCallId());
                watchDogTimer.schedule(ringWatchDog, RING_TIMEOUT_MS);
            }
        } else if (ringWatchDog != null) {
            ringWatchDog.cancel();
        }
        if (state == SipCallSession.InvState.CONFIRMED && call.getMediaStatus() != SipCallSession.MediaStatus.ACTIVE) {
            if (keyExchangeWatchDog == null) {
                keyExchangeWatchDog = new WatchDogTimerTaskKeyExchange(call);
                watchDogTimer.schedule(keyExchangeWatchDog, KEY_EXCHANGE_TIMEOUT_MS);
            }
        } else if (keyExchangeWatchDog != null) {
            keyExchangeWatchDog.cancel();
        }
    }

    private void updateMediaState() {
        try {
            inCallControls.setMediaState(ServiceProvider.getService().getCurrentMediaState());
        } catch (Exception e) {
            Log.e(getClass().getName(), "updateMediaState Exception: " + e.getMessage());
        }
    }

    /** The contact's name for a remote party, or the party as the engine gives it. */
    private String remoteName(String remoteContact) {
        DatabaseProvider databaseProvider = ServiceProvider.getDatabaseProvider();
        if (databaseProvider == null || remoteContact == null) {
            return remoteContact;
        }
        return databaseProvider.getContactsDBHelper().uriToName(Sanitizer.sanitizeUri(remoteContact));
    }
}
