package com.bridenix.sinvitation;

/**
 * Told about invitations this user sent: the SIP result of sending one, and the peer's answer.
 */
public interface ISInvitationSentListener {

    /** status is the SIP answer to sending the invitation (200 delivered). */
    void invitationSent(int invitationId, int status);

    /** status is InvitationSentStruct.INVITATION_RESPONSE_ACCEPTED or _REJECTED. */
    void invitationSentResponseReceived(byte[] senderId, String invitationId, byte[] secret, int status);
}
