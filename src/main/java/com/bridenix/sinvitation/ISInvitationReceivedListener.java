package com.bridenix.sinvitation;

/**
 * Told about invitations other users sent to this user, and about the answers sent back.
 */
public interface ISInvitationReceivedListener {

    void invitationReceived(int invitationId);

    /** status is the SIP answer to sending the response (200 delivered). */
    void invitationReceivedResponseSent(int invitationId, int status);
}
