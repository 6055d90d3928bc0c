/*
 * Stand-in for the maker's native SIP engine (libt4m, its pjsip binding) (see README, "What
 * stubs/ stands in for"). Plain: accounts register when a session is logged in (the SIP TLS
 * client certificate), calls keep their state per call id and are reported through
 * UAStateReceiver, buddies' presence goes to the presence service, messages and invitations
 * go through org.libt4m.t4m.T4MNetwork. See stubs/engine-api.md.
 */
package com.bridenix.pjsip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.bridenix.api.MediaState;
import com.bridenix.api.SipCallSession;
import com.bridenix.api.SipManager;
import com.bridenix.api.SipProfile;
import com.bridenix.api.SipProfileState;
import com.bridenix.service.HeadsetButtonReceiver;
import com.bridenix.service.SipService;

import org.libt4m.t4m.Session;
import org.libt4m.t4m.T4MNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class T4MSipService {

    /** Registration lifetime (s) written to the account status row of a registered account. */
    private static final int EXPIRES = 900;

    public UAStateReceiver userAgentReceiver;
    public MediaManager mediaManager;
    public ZrtpStateReceiver zrtpReceiver;

    private SipService service;
    private boolean started;
    private SipManager.PresenceStatus presence = SipManager.PresenceStatus.ONLINE;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final Set<String> buddies = new HashSet<>();
    private int nextCallId = 1;
    private boolean echoCancellation = true;

    private final T4MNetwork.Stack network = new T4MNetwork.Stack() {
        @Override
        public boolean isRegistered() {
            return hasRegisteredAccount();
        }

        @Override
        public void peerStateChanged(String uri) {
            reportBuddy(uri);
        }

        @Override
        public int incomingCall(String fromUri) {
            return T4MSipService.this.incomingCall(fromUri);
        }

        @Override
        public boolean remoteAnswer(int callId) {
            return T4MSipService.this.remoteAnswer(callId);
        }

        @Override
        public boolean remoteHangup(int callId) {
            return T4MSipService.this.remoteHangup(callId);
        }
    };

    private static final class Account {
        SipProfile profile;
        boolean registered;
    }

    private static final class Call {
        final int id;
        final String remote;
        final boolean incoming;
        final long accId;
        final long start = System.currentTimeMillis();
        int state = SipCallSession.InvState.NULL;
        int lastCode;
        int media = SipCallSession.MediaStatus.NONE;
        long connectStart;
        boolean recording;
        boolean sasVerified;
        final StringBuilder dtmf = new StringBuilder();

        Call(int id, String remote, boolean incoming, long accId) {
            this.id = id;
            this.remote = remote;
            this.incoming = incoming;
            this.accId = accId;
        }

        boolean ended() {
            return state == SipCallSession.InvState.DISCONNECTED;
        }

        SipCallSession session() {
            SipCallSession s = new SipCallSession();
            s.setCallId(id);
            s.setCallState(state);
            s.setIncoming(incoming);
            s.setRemoteContact(remote);
            s.setAccId(accId);
            s.setMediaStatus(media);
            s.setLastStatusCode(lastCode);
            s.setConnectStart(connectStart);
            s.setRecording(recording);
            return s;
        }
    }

    // ---- stack --------------------------------------------------------------------------

    public void setService(SipService service) {
        this.service = service;
    }

    public boolean tryToLoadStack() {
        if (userAgentReceiver == null) {
            userAgentReceiver = new UAStateReceiver();
            userAgentReceiver.initService(this);
            mediaManager = new MediaManager();
            zrtpReceiver = new ZrtpStateReceiver();
        }
        return true;
    }

    public synchronized boolean sipStart() {
        started = true;
        T4MNetwork.attach(network);
        HeadsetButtonReceiver.setService(userAgentReceiver);
        return true;
    }

    /** Refuses (false) while a call is in progress. */
    public boolean sipStop() {
        synchronized (this) {
            if (activeCall() != null) {
                return false;
            }
            started = false;
            buddies.clear();
        }
        T4MNetwork.detach(network);
        HeadsetButtonReceiver.setService(null);
        List<Account> removed;
        synchronized (this) {
            removed = new ArrayList<>(accounts.values());
            accounts.clear();
        }
        for (Account a : removed) {
            service.getContentResolver().delete(SipProfile.ACCOUNT_STATUS_URI, "id=?", new String[]{String.valueOf(a.profile.id)});
        }
        return true;
    }

    SipService service() {
        return service;
    }

    // ---- accounts -----------------------------------------------------------------------

    /** Adds and registers the account; registration needs a logged session (TLS client cert). */
    public boolean addAccount(SipProfile profile) {
        Account a;
        synchronized (this) {
            if (!started) {
                return false;
            }
            a = accounts.get(profile.id);
            if (a == null) {
                a = new Account();
                accounts.put(profile.id, a);
            }
            a.profile = profile;
            a.registered = Session.isLogged();
        }
        writeStatus(a);
        return a.registered;
    }

    /** renew > 0 (re)registers the account, 0 unregisters it. */
    public boolean setAccountRegistration(SipProfile profile, int renew, boolean forceReAdd) {
        if (renew > 0) {
            return addAccount(profile);
        }
        Account a;
        synchronized (this) {
            a = accounts.get(profile.id);
            if (a == null) {
                return false;
            }
            a.registered = false;
        }
        writeStatus(a);
        return true;
    }

    /** The account's status row (see engine-api.md), or null when the stack never added it. */
    public SipProfileState getProfileState(SipProfile profile) {
        Cursor c = service.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, "id=?",
                new String[]{String.valueOf(profile.id)}, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? new SipProfileState(c) : null;
        } finally {
            c.close();
        }
    }

    private synchronized boolean hasRegisteredAccount() {
        for (Account a : accounts.values()) {
            if (a.registered) {
                return true;
            }
        }
        return false;
    }

    private synchronized Account registeredAccount(long id) {
        Account first = null;
        for (Account a : accounts.values()) {
            if (a.registered) {
                if (a.profile.id == id) {
                    return a;
                }
                if (first == null) {
                    first = a;
                }
            }
        }
        return first;
    }

    private void writeStatus(Account a) {
        ContentValues cv = new ContentValues();
        cv.put("id", a.profile.id);
        cv.put("pjsua_id", (int) a.profile.id);
        cv.put("active", 1);
        cv.put("added_status", 200);
        cv.put("status_code", a.registered ? 200 : (Session.isLogged() ? 0 : 403));
        cv.put("status_text", a.registered ? "OK" : (Session.isLogged() ? "Unregistered" : "Forbidden"));
        cv.put("expires", a.registered ? EXPIRES : 0);
        cv.put("reg_uri", a.profile.acc_id);
        String[] id = {String.valueOf(a.profile.id)};
        if (service.getContentResolver().update(SipProfile.ACCOUNT_STATUS_URI, cv, "id=?", id) == 0) {
            service.getContentResolver().insert(SipProfile.ACCOUNT_STATUS_URI, cv);
        }
    }

    // ---- presence -----------------------------------------------------------------------

    public void setPresence(SipManager.PresenceStatus status, long accountId) {
        presence = status;
    }

    public void addBuddy(final String uri) {
        synchronized (this) {
            if (!started) {
                return;
            }
            buddies.add(uri);
        }
        reportBuddy(uri);
    }

    public synchronized void removeBuddy(String uri) {
        buddies.remove(uri);
    }

    /** Tells the presence service the buddy's state, on the engine thread, if subscribed. */
    private void reportBuddy(final String uri) {
        synchronized (this) {
            if (!buddies.contains(uri)) {
                return;
            }
        }
        T4MNetwork.post(() -> {
            synchronized (T4MSipService.this) {
                if (!buddies.contains(uri)) {
                    return;
                }
            }
            service.getPresenceService().changeBuddyState(uri, T4MNetwork.peerState(uri), T4MNetwork.peerLastOnline(uri));
        });
    }

    // ---- calls --------------------------------------------------------------------------

    public void makeCall(String callee, int accountId, Bundle options) {
        Account a = registeredAccount(accountId);
        Call c;
        synchronized (this) {
            c = new Call(nextCallId++, callee, false, a == null ? accountId : a.profile.id);
            calls.put(c.id, c);
            if (a == null || !started) {
                c.state = SipCallSession.InvState.DISCONNECTED;
                c.lastCode = 503;
            } else {
                c.state = SipCallSession.InvState.CALLING;
            }
        }
        report(c, true);
        if (!c.ended()) {
            final int id = c.id;
            T4MNetwork.post(() -> ringOrFail(id));
        }
    }

    /** The network's answer to our INVITE: ringing (then answered) or unreachable. */
    private void ringOrFail(final int id) {
        Call c;
        synchronized (this) {
            c = calls.get(id);
            if (c == null || c.state != SipCallSession.InvState.CALLING) {
                return;
            }
            if (T4MNetwork.ONLINE.equals(T4MNetwork.peerState(c.remote))) {
                c.state = SipCallSession.InvState.EARLY;
                c.lastCode = 180;
            } else {
                c.state = SipCallSession.InvState.DISCONNECTED;
                c.lastCode = T4MNetwork.PEER_UNREACHABLE;
            }
        }
        report(c, false);
        if (!c.ended() && T4MNetwork.peersAnswerCalls()) {
            T4MNetwork.post(() -> remoteAnswer(id));
        }
    }

    private boolean remoteAnswer(int id) {
        Call c;
        synchronized (this) {
            c = calls.get(id);
            if (c == null || c.incoming || c.ended() || c.state == SipCallSession.InvState.CONFIRMED) {
                return false;
            }
            confirm(c);
        }
        report(c, false);
        return true;
    }

    private boolean remoteHangup(int id) {
        Call c;
        synchronized (this) {
            c = calls.get(id);
            if (c == null || c.ended()) {
                return false;
            }
            end(c, c.state == SipCallSession.InvState.CONFIRMED ? 200 : 487);
        }
        report(c, false);
        return true;
    }

    private int incomingCall(String fromUri) {
        final Account a = registeredAccount(-1);
        final Call c;
        synchronized (this) {
            if (a == null) {
                return -1;
            }
            c = new Call(nextCallId++, fromUri, true, a.profile.id);
            c.state = SipCallSession.InvState.INCOMING;
            c.lastCode = 180;
            calls.put(c.id, c);
        }
        T4MNetwork.post(() -> {
            report(c, true);
            int code = service.shouldAutoAnswer(c.remote, a.profile, null);
            if (code > 0) {
                try {
                    service.binder.answer(c.id, code);
                } catch (RemoteException e) {
                    android.util.Log.e("t4m-engine", "auto answer failed", e);
                }
            }
        });
        return c.id;
    }

    /** Answers an incoming call: code < 200 rings, 2xx connects, >= 300 rejects. */
    public int callAnswer(int callId, int code) {
        Call c;
        synchronized (this) {
            c = calls.get(callId);
            if (c == null || !c.incoming || c.ended() || c.state == SipCallSession.InvState.CONFIRMED) {
                return -1;
            }
            if (code < 200) {
                c.state = SipCallSession.InvState.EARLY;
                c.lastCode = code;
            } else if (code < 300) {
                confirm(c);
            } else {
                end(c, code);
            }
        }
        report(c, false);
        return 0;
    }

    public int callHangup(int callId, int code) {
        Call c;
        synchronized (this) {
            c = calls.get(callId);
            if (c == null || c.ended()) {
                return -1;
            }
            boolean confirmed = c.state == SipCallSession.InvState.CONFIRMED;
            end(c, code > 0 ? code : (confirmed ? 200 : (c.incoming ? 603 : 487)));
        }
        report(c, false);
        return 0;
    }

    /** Transfers the call to callee; once the peer takes the transfer our leg ends. */
    public int callXfer(int callId, String callee) {
        return transferEnd(callId);
    }

    public int callXferReplace(int callId, int otherCallId, int options) {
        synchronized (this) {
            Call other = calls.get(otherCallId);
            if (other == null || other.ended()) {
                return -1;
            }
        }
        return transferEnd(callId);
    }

    private int transferEnd(int callId) {
        Call c;
        synchronized (this) {
            c = calls.get(callId);
            if (c == null || c.state != SipCallSession.InvState.CONFIRMED) {
                return -1;
            }
            end(c, 200);
        }
        report(c, false);
        return 0;
    }

    public synchronized int sendDtmf(int callId, int keyCode) {
        Call c = calls.get(callId);
        if (c == null || c.state != SipCallSession.InvState.CONFIRMED) {
            return -1;
        }
        c.dtmf.append((char) keyCode);
        return 0;
    }

    public int callHold(int callId) {
        return setMedia(callId, SipCallSession.MediaStatus.LOCAL_HOLD);
    }

    public int callReinvite(int callId, boolean unhold) {
        synchronized (this) {
            Call c = calls.get(callId);
            if (c == null || c.state != SipCallSession.InvState.CONFIRMED) {
                return -1;
            }
            if (!unhold) {
                return 0;
            }
        }
        return setMedia(callId, SipCallSession.MediaStatus.ACTIVE);
    }

    private int setMedia(int callId, int media) {
        Call c;
        synchronized (this) {
            c = calls.get(callId);
            if (c == null || c.state != SipCallSession.InvState.CONFIRMED) {
                return -1;
            }
            c.media = media;
        }
        report(c, false);
        return 0;
    }

    public synchronized SipCallSession getCallInfo(int callId) {
        Call c = calls.get(callId);
        return c == null ? null : c.session();
    }

    public synchronized SipCallSession[] getCalls() {
        SipCallSession[] out = new SipCallSession[calls.size()];
        int i = 0;
        for (Call c : calls.values()) {
            out[i++] = c.session();
        }
        return out;
    }

    public synchronized SipCallSession getActiveCallInProgress() {
        Call c = activeCall();
        return c == null ? null : c.session();
    }

    private Call activeCall() {
        for (Call c : calls.values()) {
            if (!c.ended()) {
                return c;
            }
        }
        return null;
    }

    /** The call the headset button acts on: a ringing incoming call, else the confirmed one. */
    synchronized SipCallSession headsetTarget() {
        for (Call c : calls.values()) {
            if (c.incoming && (c.state == SipCallSession.InvState.INCOMING || c.state == SipCallSession.InvState.EARLY)) {
                return c.session();
            }
        }
        for (Call c : calls.values()) {
            if (c.state == SipCallSession.InvState.CONFIRMED) {
                return c.session();
            }
        }
        return null;
    }

    /** Ends every call at once (engine side of a forced stop). */
    void hangupAll() {
        List<Call> ended = new ArrayList<>();
        synchronized (this) {
            for (Call c : calls.values()) {
                if (!c.ended()) {
                    end(c, c.state == SipCallSession.InvState.CONFIRMED ? 200 : 487);
                    ended.add(c);
                }
            }
        }
        for (Call c : ended) {
            report(c, false);
        }
    }

    synchronized String dumpCall(int callId) {
        Call c = calls.get(callId);
        if (c == null) {
            return "Call " + callId + ": no such call";
        }
        long secs = c.connectStart == 0 ? 0 : (System.currentTimeMillis() - c.connectStart) / 1000;
        return "Call " + c.id + " (" + (c.incoming ? "incoming from " : "outgoing to ") + c.remote + ")\n"
                + "  state " + c.state + ", last status " + c.lastCode + ", media " + c.media
                + (c.recording ? ", recording" : "") + (c.sasVerified ? ", SAS verified" : "") + "\n"
                + "  connected " + secs + " s, account " + c.accId;
    }

    private void confirm(Call c) {
        c.state = SipCallSession.InvState.CONFIRMED;
        c.lastCode = 200;
        c.media = SipCallSession.MediaStatus.ACTIVE;
        c.connectStart = System.currentTimeMillis();
    }

    private void end(Call c, int code) {
        c.state = SipCallSession.InvState.DISCONNECTED;
        c.lastCode = code;
        c.media = SipCallSession.MediaStatus.NONE;
        c.recording = false;
    }

    /** Tells UAStateReceiver; an ended call leaves the table afterwards. */
    private void report(Call c, boolean newCall) {
        SipCallSession s;
        long now = System.currentTimeMillis();
        synchronized (this) {
            s = c.session();
            if (c.ended()) {
                calls.remove(c.id);
            }
        }
        if (c.state == SipCallSession.InvState.CONFIRMED || c.ended()) {
            mediaManager.callsChanged();
        }
        userAgentReceiver.onCallState(s, newCall);
        if (c.ended()) {
            userAgentReceiver.logCall(s, c.start, c.connectStart == 0 ? 0 : (now - c.connectStart) / 1000);
        }
    }

    private void reportCall(int callId) {
        Call c;
        synchronized (this) {
            c = calls.get(callId);
        }
        if (c != null) {
            report(c, false);
        }
    }

    // ---- media --------------------------------------------------------------------------

    public void setMicrophoneMute(boolean on) {
        mediaManager.setMicrophoneMute(on);
    }

    public void setSpeakerphoneOn(boolean on) {
        mediaManager.setSpeakerphoneOn(on);
    }

    public void confAdjustTxLevel(int port, float value) {
        mediaManager.txLevel = value;
    }

    public void confAdjustRxLevel(int port, float value) {
        mediaManager.rxLevel = value;
    }

    public void silenceRinger() {
        mediaManager.ringerSilenced = true;
    }

    public void adjustStreamVolume(int stream, int direction, int flags) {
        mediaManager.audio().adjustStreamVolume(stream, direction, flags);
    }

    public void setEchoCancellation(boolean on) {
        echoCancellation = on;
    }

    public void startRecording(int callId, int way) {
        setRecording(callId, true);
    }

    public void stopRecording(int callId) {
        setRecording(callId, false);
    }

    private void setRecording(int callId, boolean on) {
        synchronized (this) {
            Call c = calls.get(callId);
            if (c == null || c.state != SipCallSession.InvState.CONFIRMED || c.recording == on) {
                return;
            }
            c.recording = on;
        }
        reportCall(callId);
    }

    public synchronized boolean canRecord(int callId) {
        Call c = calls.get(callId);
        return c != null && c.state == SipCallSession.InvState.CONFIRMED && !c.recording;
    }

    /** Plain: no audio is played here. */
    public void playWaveFile(String filePath, int callId, int way) {
    }

    public synchronized void zrtpSASVerified(int callId) {
        Call c = calls.get(callId);
        if (c != null) {
            c.sasVerified = true;
        }
    }

    public synchronized void zrtpSASRevoke(int callId) {
        Call c = calls.get(callId);
        if (c != null) {
            c.sasVerified = false;
        }
    }

    /** Plain: no audio flows, so the levels are 0. */
    public long getRxTxLevel(int port) {
        return 0;
    }

    public void updateCallOptions(int callId, Bundle options) {
    }

    /** A GSM call going off-hook puts our confirmed calls on hold. */
    public void onGSMStateChanged(int state, String number) {
        if (state != TelephonyManager.CALL_STATE_OFFHOOK) {
            return;
        }
        List<Integer> held = new ArrayList<>();
        synchronized (this) {
            for (Call c : calls.values()) {
                if (c.state == SipCallSession.InvState.CONFIRMED && c.media == SipCallSession.MediaStatus.ACTIVE) {
                    held.add(c.id);
                }
            }
        }
        for (int id : held) {
            callHold(id);
        }
    }

    public void setNoSnd() {
        mediaManager.noSnd = true;
    }

    public void setSnd() {
        mediaManager.noSnd = false;
    }

    /** Audio routing of calls (AudioManager) and the media state the UI shows. */
    public class MediaManager {
        private boolean speaker;
        private boolean mute;
        float txLevel = 1;
        float rxLevel = 1;
        boolean ringerSilenced;
        boolean noSnd;

        AudioManager audio() {
            return (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        }

        public synchronized MediaState getMediaState() {
            MediaState ms = new MediaState();
            ms.canSpeakerphoneOn = true;
            ms.canMicrophoneMute = true;
            ms.isSpeakerphoneOn = speaker;
            ms.isMicrophoneMute = mute;
            return ms;
        }

        public boolean doesUserWantBluetooth() {
            return false;
        }

        void setMicrophoneMute(boolean on) {
            synchronized (this) {
                mute = on;
            }
            audio().setMicrophoneMute(on);
            userAgentReceiver.onMediaChanged();
        }

        void setSpeakerphoneOn(boolean on) {
            synchronized (this) {
                speaker = on;
            }
            audio().setSpeakerphoneOn(on);
            userAgentReceiver.onMediaChanged();
        }

        /** In-call audio while a call is confirmed; back to normal once none is left. */
        void callsChanged() {
            boolean inCall;
            synchronized (T4MSipService.this) {
                inCall = activeCall() != null;
            }
            if (inCall) {
                audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
                return;
            }
            synchronized (this) {
                speaker = false;
                mute = false;
                ringerSilenced = false;
            }
            AudioManager am = audio();
            am.setSpeakerphoneOn(false);
            am.setMicrophoneMute(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /** ZRTP state of calls: any change is reported as a call change. */
    public class ZrtpStateReceiver {
        public void updateZrtpInfos(int callId) {
            reportCall(callId);
        }
    }
}
