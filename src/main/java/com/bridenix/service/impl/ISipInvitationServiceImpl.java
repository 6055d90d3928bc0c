package com.bridenix.service.impl;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Base64;

import com.bridenix.api.ISipInvitationService;
import com.bridenix.autoresend.ARMStruct;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.database.invitations.InvitationReceivedStruct;
import com.bridenix.database.invitations.InvitationSentStruct;
import com.bridenix.database.invitations.RemoveContactStruct;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.sinvitation.SInvitation;
import com.bridenix.sinvitation.SInvitationJNI;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Invitation part of the service: sends invitations, responses and deletes through the engine
 * and hands their SIP results to the auto-resend engine. A contact is stored, with its
 * certificate, once an invitation is accepted on either side; SInvitation tells the screens.
 *
 * Payloads are JSON: an invitation {"id": hex invitation id, "name", "certificate": base64}, a
 * response {"id" of the invitation answered, "status": 0 accepted / 1 rejected, "name",
 * "certificate"}, a delete {"name"}. The sender is the URI the engine reports.
 */
public class ISipInvitationServiceImpl extends ISipInvitationService.Stub {

    /** Result given to what the engine did not take. */
    private static final int NOT_SENT_SIP_CODE = 404;

    /** The app's single SIP account, as the auto-resend selectors queue it. */
    private static final long ACCOUNT_ID = 1L;

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_CERTIFICATE = "certificate";
    private static final String KEY_STATUS = "status";

    /** Sent when contacts were added or removed, so screens showing one re-check it. */
    private static final String CONTACT_VISIBILITY_ACTION = "contact.visibility.action";

    private final SecureRandom random = new SecureRandom();

    private final SipService mService;

    private final SInvitationJNI.Callback engineCallback = new SInvitationJNI.Callback() {
        @Override
        public void invitationReceived(String fromUri, byte[] payload) {
            Log.d(ISipInvitationServiceImpl.class.getName(), "invitationReceived from " + fromUri);
            onInvitationReceived(Sanitizer.sanitizeUri(fromUri), payload);
        }

        @Override
        public void invitationResponseReceived(String fromUri, byte[] payload) {
            Log.d(ISipInvitationServiceImpl.class.getName(), "invitationResponseReceived from " + fromUri);
            onResponseReceived(Sanitizer.sanitizeUri(fromUri), payload);
        }

        @Override
        public void invitationDeleteReceived(String fromUri, byte[] payload) {
            Log.d(ISipInvitationServiceImpl.class.getName(), "invitationDeleteReceived from " + fromUri);
            onDeleteReceived(Sanitizer.sanitizeUri(fromUri));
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
     * Invites the user with this certificate serial: the invitation is stored (status 404 until
     * the network takes it) and queued with the auto-resend engine, which sends it now and again
     * when the user comes online.
     */
    public void createInvitation(String serial) throws RemoteException {
        byte[] invitationId = new byte[16];
        random.nextBytes(invitationId);
        JSONObject json = ownIdentity();
        byte[] payload;
        try {
            json.put(KEY_ID, Sanitizer.bytesToHex(invitationId));
            payload = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        InvitationSentStruct invitation = new InvitationSentStruct(payload,
                InvitationSentStruct.INVITATION_SENT_STATUS_NOT_FOUND, serial, invitationId);
        int id = (int) mService.getDatabaseProvider().getInvitationSentDBHelper().insertInvitation(invitation);
        Log.d(getClass().getName(), "createInvitation: invitation " + id + " to " + serial);
        if (id <= 0) {
            return;
        }
        String uri = Sanitizer.getUriFromSerial(serial, mService);
        mService.getPresenceService().addBuddyForPresenceStatus(uri);
        AutoResendMessageEngine.getInstance().addMsgToUserQueue(
                new ARMStruct(uri, payload, id, ACCOUNT_ID, ARMStruct.ARM_TYPE.INVITATION, 0));
    }

    /**
     * Answers a received invitation (its INVITATION_RECEIVED id). Accepting stores the sender as
     * a contact with the certificate it sent; the response is queued with the auto-resend engine.
     */
    public void respondToInvitation(int invitationId, boolean accept) throws RemoteException {
        DatabaseProvider databaseProvider = mService.getDatabaseProvider();
        InvitationReceivedStruct invitation = databaseProvider.getInvitationReceivedDBHelper().getInvitation(invitationId);
        if (invitation == null) {
            return;
        }
        int status = accept ? InvitationReceivedStruct.STATUS_ACCEPTED : InvitationReceivedStruct.STATUS_REJECTED;
        JSONObject json = accept ? ownIdentity() : new JSONObject();
        byte[] payload;
        try {
            json.put(KEY_ID, Sanitizer.bytesToHex(invitation.getInvitationId()));
            json.put(KEY_STATUS, status);
            payload = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        databaseProvider.getInvitationReceivedDBHelper().updateInvitationStatus(invitationId, status, payload);
        if (accept) {
            storeContact(invitation.getSenderUri(), invitation.getSenderName(), invitation.getSenderCertificate());
        }
        AutoResendMessageEngine.getInstance().addMsgToUserQueue(new ARMStruct(invitation.getSenderUri(), payload,
                invitationId, ACCOUNT_ID, ARMStruct.ARM_TYPE.INVITATION_RESPONSE, 0));
    }

    /**
     * Removes the contact here and tells it so: the delete is stored and queued with the
     * auto-resend engine until the network takes it.
     */
    public void deleteContact(String uri) throws RemoteException {
        DatabaseProvider databaseProvider = mService.getDatabaseProvider();
        byte[] payload = ownIdentity().toString().getBytes(StandardCharsets.UTF_8);
        int id = databaseProvider.getRemoveContactDBHelper().insertDeletion(new RemoveContactStruct(uri, payload));
        removeContact(uri);
        if (id > 0) {
            AutoResendMessageEngine.getInstance().addMsgToUserQueue(
                    new ARMStruct(uri, payload, id, ACCOUNT_ID, ARMStruct.ARM_TYPE.INVITATION_DELETE, 0));
        }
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
        DatabaseProvider databaseProvider = mService.getDatabaseProvider();
        SInvitation sInvitation = SInvitation.getInstance(mService);
        if (kind == SInvitationJNI.INVITATION) {
            databaseProvider.getInvitationSentDBHelper().updateInvitationStatus(uid, sipCode);
            sInvitation.notifyInvitationSent(uid, sipCode);
        } else if (kind == SInvitationJNI.RESPONSE) {
            // A delivered response is done with; an undelivered one stays for the next resend.
            if (sipCode == 200) {
                databaseProvider.getInvitationReceivedDBHelper().deleteInvitation(uid);
            }
            sInvitation.notifyInvitationReceivedResponseSent(uid, sipCode);
        } else if (sipCode == 200) {
            databaseProvider.getRemoveContactDBHelper().removeDeletion(uid);
        }
    }

    /**
     * An invitation from uri: stored for the user to answer. From a user who is already a
     * contact, or whom the user has invited too, it is accepted at once.
     */
    private void onInvitationReceived(String uri, byte[] payload) {
        try {
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            byte[] certificate = Base64.decode(json.getString(KEY_CERTIFICATE), Base64.NO_WRAP);
            if (!isCertificateOf(certificate, uri)) {
                Log.e(getClass().getName(), "onInvitationReceived: certificate is not " + uri + "'s");
                return;
            }
            DatabaseProvider databaseProvider = mService.getDatabaseProvider();
            InvitationReceivedStruct invitation = new InvitationReceivedStruct(hexToBytes(json.getString(KEY_ID)), uri,
                    certificate, json.getString(KEY_NAME), InvitationReceivedStruct.STATUS_RECEIVED, null);
            databaseProvider.getInvitationReceivedDBHelper().deleteInvitationFromUri(uri);
            int id = databaseProvider.getInvitationReceivedDBHelper().insertInvitation(invitation);
            if (id <= 0) {
                return;
            }
            ContactStruct contact = databaseProvider.getContactsDBHelper().getContactWithUri(uri);
            String serial = Sanitizer.getSerialIdFromUri(uri);
            if ((contact != null && contact.getAvailability() == ContactStruct.CONTACT_AVAILABLE)
                    || databaseProvider.getInvitationSentDBHelper().getInvitationByCertificateSerial(serial) != null) {
                databaseProvider.getInvitationSentDBHelper().deleteInvitationToSerialId(serial);
                respondToInvitation(id, true);
            }
            SInvitation.getInstance(mService).notifyInvitationReceived(id);
        } catch (Exception e) {
            Log.e(getClass().getName(), "onInvitationReceived Exception: " + e.getMessage());
        }
    }

    /**
     * The answer to an invitation this user sent: accepted, the sender becomes a contact with
     * the certificate it sent. Either way the invitation is done with.
     */
    private void onResponseReceived(String uri, byte[] payload) {
        try {
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String invitationId = json.getString(KEY_ID);
            int status = json.getInt(KEY_STATUS);
            DatabaseProvider databaseProvider = mService.getDatabaseProvider();
            InvitationSentStruct invitation = databaseProvider.getInvitationSentDBHelper().getInvitation(hexToBytes(invitationId));
            if (invitation == null
                    || !uri.equalsIgnoreCase(Sanitizer.getUriFromSerial(invitation.getContactSerialId(), mService))) {
                Log.e(getClass().getName(), "onResponseReceived: no invitation " + invitationId + " to " + uri);
                return;
            }
            byte[] certificate = null;
            if (status == InvitationSentStruct.INVITATION_RESPONSE_ACCEPTED) {
                certificate = Base64.decode(json.getString(KEY_CERTIFICATE), Base64.NO_WRAP);
                if (!isCertificateOf(certificate, uri)) {
                    Log.e(getClass().getName(), "onResponseReceived: certificate is not " + uri + "'s");
                    return;
                }
                storeContact(uri, json.getString(KEY_NAME), certificate);
            }
            databaseProvider.getInvitationSentDBHelper().deleteInvitation(invitation.getInvitationId());
            SInvitation.getInstance(mService).notifyInvitationSentResponseReceived(uri.getBytes(), invitationId, certificate, status);
        } catch (Exception e) {
            Log.e(getClass().getName(), "onResponseReceived Exception: " + e.getMessage());
        }
    }

    /** The contact removed this user: it goes from the contacts, with what was pending for it. */
    private void onDeleteReceived(String uri) {
        try {
            DatabaseProvider databaseProvider = mService.getDatabaseProvider();
            databaseProvider.getInvitationReceivedDBHelper().deleteInvitationFromUri(uri);
            databaseProvider.getInvitationSentDBHelper().deleteInvitationToSerialId(Sanitizer.getSerialIdFromUri(uri));
            removeContact(uri);
            SInvitation.getInstance(mService).notifyInvitationDeleteReceived(uri);
        } catch (Exception e) {
            Log.e(getClass().getName(), "onDeleteReceived Exception: " + e.getMessage());
        }
    }

    /** Adds the contact, or makes the stored one (e.g. restored from a backup) available again. */
    private void storeContact(String uri, String name, byte[] certificate) throws RemoteException {
        ContactsDatabaseHelper contactsDBHelper = mService.getDatabaseProvider().getContactsDBHelper();
        ContactStruct contact = contactsDBHelper.getContactWithUri(uri);
        if (contact == null) {
            contactsDBHelper.addContact(new ContactStruct(uri, name, certificate, ContactStruct.CONTACT_AVAILABLE));
        } else {
            contact.setName(name);
            contact.setCertificate(certificate);
            contact.setAvailability(ContactStruct.CONTACT_AVAILABLE);
            contactsDBHelper.updateBuddy(contact);
        }
        mService.getDatabaseProvider().getRemoveContactDBHelper().removeDeletion(uri);
        mService.getPresenceService().addBuddyForPresenceStatus(uri);
        mService.sendBroadcast(new Intent(CONTACT_VISIBILITY_ACTION).setPackage(mService.getPackageName()));
    }

    private void removeContact(String uri) throws RemoteException {
        mService.getDatabaseProvider().getContactsDBHelper().deleteSuspendedContact(uri);
        mService.getPresenceService().removeBuddyForPresenceStatus(uri);
        mService.sendBroadcast(new Intent(CONTACT_VISIBILITY_ACTION).setPackage(mService.getPackageName()));
    }

    /** This user's name and certificate (the logged session's), as invitations carry them. */
    private JSONObject ownIdentity() throws RemoteException {
        byte[] certificate = mService.getUserAccountService().getLoggedCertificate();
        byte[] cn = mService.getUserAccountService().getCNFromCertificate(certificate);
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_NAME, cn != null ? new String(cn, StandardCharsets.UTF_8) : SettingsManager.getUserName(mService));
            if (certificate != null) {
                json.put(KEY_CERTIFICATE, Base64.encodeToString(certificate, Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        return json;
    }

    /** Whether the certificate names the user of this URI (its subject's serial number). */
    private boolean isCertificateOf(byte[] certificate, String uri) throws RemoteException {
        byte[] serial = mService.getUserAccountService().getSerialFromDN(certificate);
        return serial != null && new String(serial, StandardCharsets.UTF_8).equalsIgnoreCase(Sanitizer.getSerialIdFromUri(uri));
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
