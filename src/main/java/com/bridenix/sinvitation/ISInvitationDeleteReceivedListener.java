package com.bridenix.sinvitation;

/**
 * Told when a contact removed this user, and so was removed from the contacts.
 */
public interface ISInvitationDeleteReceivedListener {

    void invitationDeleteReceived(String senderId);
}
