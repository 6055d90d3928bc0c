/*
 * Four-flag snapshot of speakerphone and microphone state, each kept as a can/is pair, which
 * crosses binders as a Parcelable. writeToParcel and the private Parcel constructor must write and
 * read the same four ints in the same order, or the flags would be swapped.
 */
package com.bridenix.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio routing state of the current call as the in-call controls show it.
 */
public class MediaState implements Parcelable {

    public boolean canSpeakerphoneOn = false;
    public boolean isSpeakerphoneOn = false;
    public boolean canMicrophoneMute = false;
    public boolean isMicrophoneMute = false;

    public MediaState() {
    }

    private MediaState(Parcel in) {
        // Any int other than 1 reads as false; writeToParcel only ever writes 0 or 1.
        canSpeakerphoneOn = in.readInt() == 1;
        isSpeakerphoneOn = in.readInt() == 1;
        canMicrophoneMute = in.readInt() == 1;
        isMicrophoneMute = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(canSpeakerphoneOn ? 1 : 0);
        dest.writeInt(isSpeakerphoneOn ? 1 : 0);
        dest.writeInt(canMicrophoneMute ? 1 : 0);
        dest.writeInt(isMicrophoneMute ? 1 : 0);
    }

    public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
        public MediaState createFromParcel(Parcel in) {
            return new MediaState(in);
        }

        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };
}
