/*
 * Stand-in for the maker's native SIP engine (libt4m, its pjsip binding) (see README, "What
 * stubs/ stands in for"): the engine's call-state receiver. It reports every call state the
 * way the app listens (the in-call screen intent, the call-changed broadcast with the
 * SipCallSession, RemoteControlCallReceiver's call-status broadcast), writes ended calls to
 * the call log, and serves the headset button. See stubs/engine-api.md.
 */
package com.bridenix.pjsip;

import android.content.ContentValues;
import android.content.Intent;
import android.os.RemoteException;

import com.bridenix.api.SipCallSession;
import com.bridenix.api.SipManager;
import com.bridenix.service.SipService;

public class UAStateReceiver {

    /** Broadcast on every call state change, extra EXTRA_CALL_INFO = the SipCallSession. */
    public static final String ACTION_CALL_CHANGED = "com.bridenix.service.CALL_CHANGED";
    /** Broadcast when mute / speaker change (binder.getCurrentMediaState() has the new state). */
    public static final String ACTION_MEDIA_CHANGED = "com.bridenix.service.MEDIA_CHANGED";
    public static final String EXTRA_CALL_INFO = "call_info";

    /** RemoteControlCallReceiver.CALL_STATUS_ACTION / CALL_STATE_ACTIVE. */
    private static final String CALL_STATUS_ACTION = "RemoteControllCallReceiver.CALL_STATUS_ACTION";
    private static final String CALL_STATE_ACTIVE = "RemoteControllCallReceiver.CALL_STATE_ACTIVE";

    private T4MSipService engine;

    void initService(T4MSipService engine) {
        this.engine = engine;
    }

    void onCallState(SipCallSession session, boolean newCall) {
        SipService service = engine.service();
        if (newCall && session.getCallState() != SipCallSession.InvState.DISCONNECTED) {
            service.startActivity(SipService.buildCallUiIntent(service, session));
        }
        Intent changed = new Intent(ACTION_CALL_CHANGED);
        changed.setPackage(service.getPackageName());
        changed.putExtra(EXTRA_CALL_INFO, session);
        service.sendBroadcast(changed);
        int state = session.getCallState();
        if (state == SipCallSession.InvState.CONFIRMED || state == SipCallSession.InvState.DISCONNECTED) {
            Intent status = new Intent(CALL_STATUS_ACTION);
            status.setPackage(service.getPackageName());
            status.putExtra(CALL_STATE_ACTIVE, state == SipCallSession.InvState.CONFIRMED);
            service.sendBroadcast(status);
        }
    }

    void onMediaChanged() {
        SipService service = engine.service();
        Intent i = new Intent(ACTION_MEDIA_CHANGED);
        i.setPackage(service.getPackageName());
        service.sendBroadcast(i);
    }

    /** Call log row of an ended call: type 1 incoming, 2 outgoing, 3 missed. */
    void logCall(SipCallSession session, long startMs, long durationSec) {
        boolean answered = session.getConnectStart() != 0;
        int type = !session.isIncoming() ? 2 : (answered ? 1 : 3);
        ContentValues cv = new ContentValues();
        cv.put("number", session.getRemoteContact());
        cv.put("date", startMs);
        cv.put("duration", durationSec);
        cv.put("type", type);
        cv.put("new", type == 3 ? 1 : 0);
        cv.put("account_id", session.getAccId());
        engine.service().getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }

    /** Ends every call at once. */
    public void forceStopCall() {
        engine.hangupAll();
    }

    /** Headset hook: answers a ringing call or hangs up the ongoing one; false when none. */
    public boolean handleHeadsetButton() {
        SipCallSession target = engine.headsetTarget();
        if (target == null) {
            return false;
        }
        try {
            if (target.getCallState() == SipCallSession.InvState.CONFIRMED) {
                engine.service().binder.hangup(target.getCallId(), 0);
            } else {
                engine.service().binder.answer(target.getCallId(), 200);
            }
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }
}
