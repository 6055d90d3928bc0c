/*
 * Mutable snapshot of one call (ids, INVITE state, direction, recording flag, remote contact,
 * account, media status, last SIP status and connect time) with plain getters and setters. It
 * crosses binders as a Parcelable, so the Parcel constructor and writeToParcel must keep the same
 * field order. isActive and isBeforeConfirmed derive the call's phase from callState alone, using
 * the InvState numbers.
 */
package com.bridenix.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one SIP call as the engine reports it; handed to the in-call screen as the
 * "call_info" extra.
 */
public class SipCallSession implements Parcelable {

    /** INVITE session states, as the engine numbers them. */
    public static final class InvState {
        /**
         * These values are compared directly in isActive and isBeforeConfirmed and travel as raw
         * ints in parcels, so renumbering them would change both checks and every parcelled state.
         */
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;

        private InvState() {
        }
    }

    /** State of the call's media, as the engine reports it. */
    public static final class MediaStatus {
        /**
         * Stored as a raw int in mediaStatus; nothing in this class checks a value against this
         * list.
         */
        public static final int NONE = 0;
        public static final int ACTIVE = 1;
        public static final int LOCAL_HOLD = 2;
        public static final int REMOTE_HOLD = 3;
        public static final int ERROR = 4;

        private MediaStatus() {
        }
    }

    /**
     * The defaults stand for an unset session, callId -1 and state NULL, until a setter or the
     * Parcel constructor fills the fields.
     */
    protected int callId = -1;
    protected int callState = InvState.NULL;
    protected boolean isIncoming = false;
    protected boolean isRecording = false;
    protected String remoteContact = null;
    /**
     * The account id is a long, like SipProfile.id, while ISipService.makeCall takes its account
     * id as an int.
     */
    protected long accId = -1;
    protected int mediaStatus = MediaStatus.NONE;
    protected int lastStatusCode = 0;
    /** When the call was confirmed (ms), 0 before. */
    protected long connectStart = 0;

    public SipCallSession() {
    }

    private SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        isIncoming = in.readInt() == 1;
        isRecording = in.readInt() == 1;
        // A null remoteContact survives the round trip, because Parcel.readString returns null for
        // what writeString wrote from null.
        remoteContact = in.readString();
        accId = in.readLong();
        mediaStatus = in.readInt();
        lastStatusCode = in.readInt();
        connectStart = in.readLong();
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean incoming) {
        isIncoming = incoming;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public long getAccId() {
        return accId;
    }

    public void setAccId(long accId) {
        this.accId = accId;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    /** Last SIP status code of the call (e.g. 200, 486). */
    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(int lastStatusCode) {
        this.lastStatusCode = lastStatusCode;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    /** A call is active from its creation until it is disconnected. */
    public boolean isActive() {
        // Worked: EARLY (3) and CONFIRMED (5) give true, NULL (0) and DISCONNECTED (6) give false,
        // and any value outside InvState, such as 7, also gives true, since only those two are
        // excluded.
        return callState != InvState.NULL && callState != InvState.DISCONNECTED;
    }

    /** Still being set up: not yet confirmed and not ended. */
    public boolean isBeforeConfirmed() {
        // Covers states 1 to 4 only; in CONFIRMED (5) isActive is still true but this is false.
        return callState == InvState.CALLING || callState == InvState.INCOMING
                || callState == InvState.EARLY || callState == InvState.CONNECTING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor exactly: int, int, flag, flag, string, long, int,
        // int, long. A change to one order alone would shift every later field.
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeInt(isIncoming ? 1 : 0);
        dest.writeInt(isRecording ? 1 : 0);
        dest.writeString(remoteContact);
        dest.writeLong(accId);
        dest.writeInt(mediaStatus);
        dest.writeInt(lastStatusCode);
        dest.writeLong(connectStart);
    }

    /**
     * Android rebuilds a Parcelable through this static field, which must be named CREATOR;
     * createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };
}
