/*
 * Checks that a SYNC_GROUPS data push handed to FirebaseDataService brings the voice server's
 * state for the signed-in user into the local app. Alice is signed in and given Bob as a contact,
 * and the server then marks Bob hidden for her. After the first push the test waits until Bob is
 * hidden and off the buddy list. The server then suspends Alice, and a second push on the same
 * service instance must end with the account's profile state signed out.
 */
package com.bridenix.service.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridenix.SignedInUser;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.stubs.server.VoiceServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupSyncPushTest {

    private static final String BOB = "sips:B0B00001@voice-server.example";

    @Test
    public void groupSyncPushHidesAContactAndASuspendedUserIsSignedOut() throws Exception {
        SignedInUser alice = SignedInUser.start("Alice Test", "A11CE002");
        ContactsDatabaseHelper contacts = alice.service.getDatabaseProvider().getContactsDBHelper();
        contacts.addContact(new ContactStruct(BOB, "Bob Test", SignedInUser.certificate("Bob Test", "B0B00001"), 1));
        FirebaseDataService push = Robolectric.buildService(FirebaseDataService.class).create().get();

        VoiceServer.setVisibility("A11CE002", "B0B00001", "HIDDEN");
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("action", "SYNC_GROUPS").build());
        // The handling finishes after onMessageReceived returns, so the test polls first. The
        // assertions below still check the state, so a condition that never comes true fails the
        // test there.
        SignedInUser.waitFor(() -> contacts.getContactWithUri(BOB).isHidden());
        assertTrue(contacts.getContactWithUri(BOB).isHidden());
        assertTrue(contacts.getBuddyList().isEmpty());

        VoiceServer.suspend("A11CE002");
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("action", "SYNC_GROUPS").build());
        AccountConnectivity connectivity = AccountConnectivity.getInstance(RuntimeEnvironment.getApplication());
        SignedInUser.waitFor(() -> connectivity.getProfileState() == AccountConnectivity.PROFILE_STATE_SIGNED_OUT);
        assertEquals(AccountConnectivity.PROFILE_STATE_SIGNED_OUT, connectivity.getProfileState());
    }
}
