package com.bridenix.service.impl;

import android.os.RemoteException;

import com.bridenix.api.ISipInvitationService;
import com.bridenix.autoresend.ARMStruct;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.service.SipService;
import com.bridenix.sinvitation.SInvitationJNI;
import com.bridenix.utils.Log;

import java.util.Arrays;

/**
 * Invitation part of the service: sends invitations, responses and deletes through the engine
 * and hands their SIP results to the auto-resend engine.
 */
public class ISipInvitationServiceImpl extends ISipInvitationService.Stub {

    /** Result given to what the engine did not take. */
    private static final int NOT_SENT_SIP_CODE = 404;

    private final SipService mService;

    private final SInvitationJNI.Callback engineCallback = new SInvitationJNI.Callback() {
        // Handling received invitations, responses and deletes is written by the invitations issue.
        @Override
        public void invitationReceived(String fromUri, byte[] payload) {
            Log.d(ISipInvitationServiceImpl.class.getName(), "invitationReceived from " + fromUri);
        }

        @Override
        public void invitationResponseReceived(String fromUri, byte[] payload) {
            Log.d(ISipInvitationServiceImpl.class.getName(), "invitationResponseReceived from " + fromUri);
        }

        @Override
        public void invitationDeleteReceived(String fromUri, byte[] payload) {
            Log.d(ISipInvitationServiceImpl.class.getName(), "invitationDeleteReceived from " + fromUri);
        }

        @Override
        public void sendStatus(int kind, int uid, int sipCode) {
            onSendStatus(kind, uid, sipCode);
        }
    };

    public ISipInvitationServiceImpl(SipService service) {
        mService = service;
    }

    /** Has the engine report invitations and send results to this service. */
    public void initInvitation() {
        SInvitationJNI.registerCallback(engineCallback);
    }

    /**
     * Invites the contact with this serial (ContactsBackupRestoreProvider, for restored contacts).
     * Written by the invitations issue; until then no invitation goes out.
     */
    public void createInvitation(String contactSerial) throws RemoteException {
        throw new RemoteException("Invitations are written by the invitations issue");
    }

    public void sendSInvitation(byte[] msg, int msgLen, int accId, byte[] uri, int uriLen, int uid) {
        if (SInvitationJNI.sendInvitation(Arrays.copyOf(msg, msgLen), accId, new String(uri, 0, uriLen), uid) != 0) {
            onSendStatus(SInvitationJNI.INVITATION, uid, NOT_SENT_SIP_CODE);
        }
    }

    public void sendInvitationDelete(byte[] msg, int msgLen, int accId, byte[] uri, int uriLen, int uid) {
        if (SInvitationJNI.sendInvitationDelete(Arrays.copyOf(msg, msgLen), accId, new String(uri, 0, uriLen), uid) != 0) {
            onSendStatus(SInvitationJNI.DELETE, uid, NOT_SENT_SIP_CODE);
        }
    }

    public void sendSInvitationResponse(byte[] msg, int msgLen, int accId, byte[] uri, int uriLen, int uid) {
        if (SInvitationJNI.sendInvitationResponse(Arrays.copyOf(msg, msgLen), accId, new String(uri, 0, uriLen), uid) != 0) {
            onSendStatus(SInvitationJNI.RESPONSE, uid, NOT_SENT_SIP_CODE);
        }
    }

    /** SIP result of something this service sent: 200 delivered, else kept for a resend. */
    private void onSendStatus(int kind, int uid, int sipCode) {
        ARMStruct.ARM_TYPE type = kind == SInvitationJNI.RESPONSE ? ARMStruct.ARM_TYPE.INVITATION_RESPONSE
                : kind == SInvitationJNI.DELETE ? ARMStruct.ARM_TYPE.INVITATION_DELETE
                : ARMStruct.ARM_TYPE.INVITATION;
        Log.d(getClass().getName(), "Send status of " + type + " " + uid + ": " + sipCode);
        AutoResendMessageEngine.getInstance().receiveMessageAck(sipCode, uid, type);
    }
}
