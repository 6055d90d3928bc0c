/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * invitations between contacts. The app registers one Callback and sends invitations,
 * responses and deletes; their payloads are the app's own. Callbacks come on the engine
 * thread. See stubs/engine-api.md.
 */
package com.bridenix.sinvitation;

import org.libt4m.t4m.T4MNetwork;

public final class SInvitationJNI {

    public static final int INVITATION = T4MNetwork.INVITATION;
    public static final int RESPONSE = T4MNetwork.INVITATION_RESPONSE;
    public static final int DELETE = T4MNetwork.INVITATION_DELETE;

    /** What the engine tells the app about invitations. */
    public interface Callback {
        void invitationReceived(String fromUri, byte[] payload);

        void invitationResponseReceived(String fromUri, byte[] payload);

        void invitationDeleteReceived(String fromUri, byte[] payload);

        /** The SIP answer to what was sent (kind INVITATION / RESPONSE / DELETE) with uid. */
        void sendStatus(int kind, int uid, int sipCode);
    }

    private static volatile Callback callback;

    private SInvitationJNI() {
    }

    public static int registerCallback(Callback cb) {
        callback = cb;
        return 0;
    }

    /** Ends invitations: the callback is dropped until registered again. */
    public static int releaseInstance() {
        callback = null;
        return 0;
    }

    /** 0 = accepted (sendStatus follows), -1 = not sent (no registered account or no payload). */
    public static int sendInvitation(byte[] payload, int accId, String toUri, int uid) {
        return send(INVITATION, payload, toUri, uid);
    }

    public static int sendInvitationResponse(byte[] payload, int accId, String toUri, int uid) {
        return send(RESPONSE, payload, toUri, uid);
    }

    public static int sendInvitationDelete(byte[] payload, int accId, String toUri, int uid) {
        return send(DELETE, payload, toUri, uid);
    }

    private static int send(final int kind, byte[] payload, String toUri, final int uid) {
        return T4MNetwork.send(kind, toUri, payload, 0, uid, sipCode -> {
            Callback cb = callback;
            if (cb != null) {
                cb.sendStatus(kind, uid, sipCode);
            }
        });
    }

    /** The network's side: an invitation, response or delete for us (engine thread). */
    public static void received(int kind, String fromUri, byte[] payload) {
        Callback cb = callback;
        if (cb == null) {
            return;
        }
        if (kind == INVITATION) {
            cb.invitationReceived(fromUri, payload);
        } else if (kind == RESPONSE) {
            cb.invitationResponseReceived(fromUri, payload);
        } else if (kind == DELETE) {
            cb.invitationDeleteReceived(fromUri, payload);
        }
    }
}
