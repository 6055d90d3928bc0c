/*
 * Root service contract: it hands out the sub-service objects and itself carries call control,
 * audio routing, recording, presence, encryption and service lifecycle operations. A caller first
 * turns the bound IBinder into this type with Stub.asInterface, then calls a getter here for the
 * sub-service it needs. Call operations are keyed by an int callId, and the basic call actions
 * (answer, hangup, the two transfers, DTMF, hold, reinvite) return an int result. Per-call state
 * comes back as SipCallSession and audio routing state as MediaState.
 */
package com.bridenix.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipService extends IInterface {
    /**
     * Each getter returns the typed sub-service interface rather than an IBinder, so its result is
     * used directly, with no second asInterface step.
     */
    ISipInvitationService getInvitationService() throws RemoteException;
    ISipPresenceService getPresenceService() throws RemoteException;
    ISipMessagingService getMessagingService() throws RemoteException;
    ISipUserAccountService getUserAccountService() throws RemoteException;
    ISipBackupService getBackupService() throws RemoteException;
    ISipFileService getFileService() throws RemoteException;
    ISipLicenseService getLicenseService() throws RemoteException;
    ISipSSLProvider getSSLProvider() throws RemoteException;
    void sipStart() throws RemoteException;
    void sipStop() throws RemoteException;
    void forceStopService() throws RemoteException;
    void askThreadedRestart() throws RemoteException;
    void switchToAutoAnswer() throws RemoteException;
    void makeCall(String callee, int accountId) throws RemoteException;
    /**
     * Same target as makeCall, with an extra Bundle of call options; updateCallOptions takes the
     * same kind of Bundle for a call that already exists.
     */
    void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;
    int answer(int callId, int status) throws RemoteException;
    int hangup(int callId, int status) throws RemoteException;
    int xfer(int callId, String callee) throws RemoteException;
    int xferReplace(int callId, int otherCallId, int options) throws RemoteException;
    int sendDtmf(int callId, int keyCode) throws RemoteException;
    int hold(int callId) throws RemoteException;
    int reinvite(int callId, boolean unhold) throws RemoteException;
    /**
     * Returns one SipCallSession; getCalls returns the same type as an array.
     */
    SipCallSession getCallInfo(int callId) throws RemoteException;
    void setMicrophoneMute(boolean on) throws RemoteException;
    void setSpeakerphoneOn(boolean on) throws RemoteException;
    SipCallSession[] getCalls() throws RemoteException;
    void confAdjustTxLevel(int port, float value) throws RemoteException;
    void confAdjustRxLevel(int port, float value) throws RemoteException;
    /**
     * Unlike the other per-call methods, this takes a whole SipCallSession rather than a callId.
     */
    void adjustVolume(SipCallSession call, int method, int direction) throws RemoteException;
    void setEchoCancellation(boolean on) throws RemoteException;
    void startRecording(int callId, int way) throws RemoteException;
    void stopRecording(int callId) throws RemoteException;
    boolean isRecording(int callId) throws RemoteException;
    boolean canRecord(int callId) throws RemoteException;
    void playWaveFile(String filePath, int callId, int way) throws RemoteException;
    /**
     * Presence is keyed by a long account id, the type of SipProfile.id, while makeCall takes its
     * account id as an int.
     */
    void setPresence(long accountId, boolean available) throws RemoteException;
    void zrtpSASVerified(int callId) throws RemoteException;
    void zrtpSASRevoke(int callId) throws RemoteException;
    /**
     * The result's can/is flag pairs let the in-call controls show both whether speaker and mute
     * are available and what they are set to.
     */
    MediaState getCurrentMediaState() throws RemoteException;
    String showCallInfosDialog(int callId) throws RemoteException;
    int startLoopbackTest() throws RemoteException;
    int stopLoopbackTest() throws RemoteException;
    long confGetRxTxLevel(int port) throws RemoteException;
    void ignoreNextOutgoingCallFor(String number) throws RemoteException;
    int getVersion() throws RemoteException;
    int getPresence(long accountId) throws RemoteException;
    String getPresenceStatus(long accountId) throws RemoteException;
    void updateCallOptions(int callId, Bundle options) throws RemoteException;
    void setEncryption(int encryptionType) throws RemoteException;
    void registerOTDriver() throws RemoteException;
    void testDecryption() throws RemoteException;
    int isPKCS12Valid(byte[] pkcs12) throws RemoteException;
    boolean isNetworkConnected() throws RemoteException;
    void forceCallStop() throws RemoteException;
    boolean isCallInProgress() throws RemoteException;
    int isServiceAlive() throws RemoteException;
    boolean isSipStackStarted() throws RemoteException;
    void autoKill() throws RemoteException;
    void setServer() throws RemoteException;

    abstract class Stub extends Binder implements ISipService {

        public Stub() {
            super();
            // Registers this object under the interface's class name; asInterface finds it through
            // queryLocalInterface with that same name.
            attachInterface(this, ISipService.class.getName());
        }

        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Null for a binder from another process or for a local object of another type; no
            // proxy is ever built.
            IInterface local = obj.queryLocalInterface(ISipService.class.getName());
            return local instanceof ISipService ? (ISipService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
