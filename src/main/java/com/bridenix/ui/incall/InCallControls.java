/*
 * Shows the mute and speaker toggles during a call and reports taps to a registered listener as
 * numeric action codes. setCallState sets the control's visibility from the call's state; for the
 * calling, connecting and confirmed states, and for an unknown state on an outgoing call, it also
 * raises the ongoing flag. setMediaState combines that flag with the last media capabilities to
 * show, hide and check each button, and because both values are stored, either setter redraws from
 * both. onClick flips a button, locks it for half a second and sends an action code along with the
 * current call.
 */
package com.bridenix.ui.incall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.internal.CheckableImageButton;
import com.bridenix.R;
import com.bridenix.api.MediaState;
import com.bridenix.api.SipCallSession;
import com.bridenix.utils.Log;

public class InCallControls extends FrameLayout implements View.OnClickListener {

    private CheckableImageButton muteButton;
    private CheckableImageButton speakerButton;

    /**
     * Stays null until setOnTriggerListener is called; until then, clicks still toggle the buttons
     * but send nothing.
     */
    private IOnCallActionTrigger onTriggerListener;
    /**
     * Passed to the listener with every action code, so it can be null after setCallState(null).
     */
    private SipCallSession currentCall;
    /**
     * Null until setMediaState is first called; while it is null, callOngoing alone decides
     * whether the buttons show.
     */
    private MediaState lastMediaState;
    /**
     * Gates both media buttons: while it is false, neither button can show, whatever the media
     * state says.
     */
    private boolean callOngoing = false;

    public InCallControls(Context context) {
        this(context, null);
    }

    public InCallControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InCallControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflate layout manually into this layout container
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children, which is why
        // findViewById below can find the buttons.
        inflater.inflate(R.layout.in_call_controls_layout, this);

        muteButton = (CheckableImageButton) findViewById(R.id.muteButton);
        speakerButton = (CheckableImageButton) findViewById(R.id.speakerButton);

        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts with both buttons hidden, since a false flag makes both enable flags false.
        setEnabledMediaButtons(false);
    }

    /**
     * Enable or disable media buttons (mute/speaker)
     *
     * @param enabled
     */
    public void setEnabledMediaButtons(boolean enabled) {
        callOngoing = enabled;
        // Redraws at once with the stored media state, so a change in the flag shows without
        // waiting for a new MediaState.
        setMediaState(lastMediaState);
    }

    /**
     * Change current call state
     *
     * @param callInfo the current call, or null to hide the controls
     */
    public void setCallState(SipCallSession callInfo) {
        this.currentCall = callInfo;
        if (currentCall == null) {
            setVisibility(View.GONE);
        } else {
            int callState = currentCall.getCallState();
            Log.d(this.getClass().getName(), "setCallState: Mode is=" + callState);
            // States that hide the control leave callOngoing as it was, so the buttons keep their
            // last visibility inside the hidden container.
            switch (callState) {
                case SipCallSession.InvState.NULL:
                    setVisibility(View.GONE);
                    break;
                case SipCallSession.InvState.CALLING:
                    setVisibility(View.VISIBLE);
                    setEnabledMediaButtons(true);
                    break;
                case SipCallSession.InvState.INCOMING:
                    setVisibility(View.GONE);
                    break;
                case SipCallSession.InvState.CONNECTING:
                    setVisibility(View.VISIBLE);
                    setEnabledMediaButtons(true);
                    break;
                case SipCallSession.InvState.CONFIRMED:
                    setVisibility(View.VISIBLE);
                    setEnabledMediaButtons(true);
                    break;
                case SipCallSession.InvState.DISCONNECTED:
                    setVisibility(View.GONE);
                    break;
                default:
                    // Any state not listed above: outgoing calls show the controls and incoming
                    // calls keep them hidden.
                    if (currentCall.isIncoming()) {
                        setVisibility(View.GONE);
                    } else {
                        setVisibility(View.VISIBLE);
                        setEnabledMediaButtons(true);
                    }
            }
        }
    }

    /**
     * Attach a listener for button triggers
     *
     * @param aListener
     */
    public void setOnTriggerListener(IOnCallActionTrigger aListener) {
        onTriggerListener = aListener;
    }

    private void dispatchTriggerEvent(int whichAction) {
        if (onTriggerListener != null) {
            onTriggerListener.onTrigger(whichAction, currentCall);
        }
    }

    /**
     * Update media buttons
     */
    public void setMediaState(MediaState mediaState) {
        lastMediaState = mediaState;

        // Example: with callOngoing true and canSpeakerphoneOn false, the speaker button is
        // hidden; with no media state yet, an ongoing call shows both buttons.
        boolean bEnableSpeaker = mediaState == null ? callOngoing
                : callOngoing && mediaState.canSpeakerphoneOn;
        // The checked state ignores callOngoing, so a hidden button can still be checked.
        boolean bEnableSpeakerActivated = mediaState != null && mediaState.isSpeakerphoneOn;
        boolean bEnableMic = mediaState == null ? callOngoing
                : callOngoing && mediaState.canMicrophoneMute;
        boolean bEnableMicActivated = mediaState != null && mediaState.isMicrophoneMute;

        speakerButton.setVisibility(!bEnableSpeaker ? View.GONE : View.VISIBLE);
        speakerButton.setChecked(bEnableSpeakerActivated);
        muteButton.setVisibility(!bEnableMic ? View.GONE : View.VISIBLE);
        muteButton.setChecked(bEnableMicActivated);
        // Each button's word lies over it in the layout; both show and hide together.
        ((View) speakerButton.getParent()).setVisibility(speakerButton.getVisibility());
        ((View) muteButton.getParent()).setVisibility(muteButton.getVisibility());
    }

    @Override
    public void onClick(View view) {
        if (!(view instanceof CheckableImageButton)) {
            return;
        }

        final CheckableImageButton item = (CheckableImageButton) view;
        final int id = item.getId();
        // The button is toggled locally first, so the action code below reflects its new state; a
        // checked button gets a border and an unchecked one a transparent background.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            item.setBackgroundResource(R.drawable.checked_btn_border);
        } else {
            item.setBackgroundResource(android.R.color.transparent);
        }
        item.setEnabled(false);

        // makes spam clicking not work.
        Handler handler = new Handler(Looper.getMainLooper());
        // Re-enabling is posted to the main looper after 500 ms, so taps on the disabled button in
        // that window are not delivered.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                item.setEnabled(true);
            }
        }, 500);

        switch (id) {
            // Checked sends 5 and unchecked sends 6; the speaker button sends 9 or 10 the same
            // way, and any other id sends nothing.
            case R.id.muteButton:
                // mute / unmute
                dispatchTriggerEvent(item.isChecked() ? 5 : 6);
                break;
            case R.id.speakerButton:
                // speaker on / off
                dispatchTriggerEvent(item.isChecked() ? 9 : 10);
                break;
            default:
                break;
        }
    }
}
