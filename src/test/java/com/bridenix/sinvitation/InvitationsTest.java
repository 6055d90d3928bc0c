package com.bridenix.sinvitation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridenix.SignedInUser;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libt4m.t4m.T4MNetwork;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {

    private static final String BOB = "sips:B0B00001@voice-server.example";

    @Test
    public void contactAcceptedByThePeerIsAddedAndRemovedWhenThePeerDeletesIt() throws Exception {
        SignedInUser alice = SignedInUser.start("Alice Test", "A11CE001");
        ContactsDatabaseHelper contacts = alice.service.getDatabaseProvider().getContactsDBHelper();
        // Events are kept in arrival order, so the final assertEquals checks both which events
        // came and in what sequence.
        List<String> told = new ArrayList<>();
        SInvitation hub = SInvitation.getInstance(alice.service);
        ISInvitationSentListener sent = new ISInvitationSentListener() {
            public void invitationSent(int id, int status) { told.add("sent " + status); }
            public void invitationSentResponseReceived(byte[] sender, String id, byte[] secret, int status) { told.add("answer " + status); }
        };
        ISInvitationDeleteReceivedListener deleted = sender -> told.add("deleted " + sender);
        hub.addInvitationSentListener(sent);
        hub.addInvitationDeleteReceivedListener(deleted);

        alice.service.getInvitationService().createInvitation("B0B00001");
        // The sent listener reports status 200 once the invitation has gone out; only then is
        // there a send to read.
        SignedInUser.waitFor(() -> told.contains("sent 200"));
        T4MNetwork.Sent invitation = T4MNetwork.sent().get(0);
        assertEquals(BOB, invitation.toUri);
        JSONObject body = new JSONObject(new String(invitation.payload));
        assertEquals("Alice Test", body.getString("name"));

        // A forged answer (a certificate not Bob's) adds nobody.
        byte[] bobCert = SignedInUser.certificate("Bob Test", "B0B00001");
        // The forged answer carries the real invitation id and Bob's name but a certificate for
        // another serial. The final list shows it caused no listener event at all.
        T4MNetwork.deliverInvitation(T4MNetwork.INVITATION_RESPONSE, BOB, SignedInUser.acceptance(body.getString("id"),
                "Bob Test", SignedInUser.certificate("Mallory", "BAD00001")));
        T4MNetwork.deliverInvitation(T4MNetwork.INVITATION_RESPONSE, BOB, SignedInUser.acceptance(body.getString("id"), "Bob Test", bobCert));
        // Status 0 in the answer event marks the accepted response; the contact checks below
        // depend on it having been processed.
        SignedInUser.waitFor(() -> told.contains("answer 0"));

        ContactStruct bob = contacts.getContactWithUri(BOB);
        assertEquals("Bob Test", bob.getName());
        assertEquals(ContactStruct.CONTACT_AVAILABLE, bob.getAvailability());
        assertArrayEquals(bobCert, bob.getCertificate());
        // Once Bob has answered, the sent invitation is no longer found by his serial.
        assertNull(alice.service.getDatabaseProvider().getInvitationSentDBHelper().getInvitationByCertificateSerial("B0B00001"));

        // The delete carries an empty JSON body, so what follows rests on the sender URI alone.
        T4MNetwork.deliverInvitation(T4MNetwork.INVITATION_DELETE, BOB, "{}".getBytes());
        SignedInUser.waitFor(() -> told.contains("deleted " + BOB));
        assertNull(contacts.getContactWithUri(BOB));
        assertEquals(List.of("sent 200", "answer 0", "deleted " + BOB), told);
    }

    @Test
    public void anInvitationMadeWhileTheNetworkIsOffStaysQueuedUnsent() throws Exception {
        SignedInUser alice = SignedInUser.start("Alice Test", "A11CE001");
        AutoResendMessageEngine engine = AutoResendMessageEngine.getInstance();
        engine.setNetWorkState(false);
        // The finally block restores the network state and drops Bob's queued messages on the
        // engine returned by getInstance. Without it, later tests would start offline with this
        // invitation still queued.
        try {
            alice.service.getInvitationService().createInvitation("B0B00001");
            assertTrue(engine.getUrisWithUnsentInvitations().contains(BOB));
            assertTrue(T4MNetwork.sent().isEmpty());
        } finally {
            engine.setNetWorkState(true);
            engine.removeMessagesForUri(BOB);
        }
    }
}
