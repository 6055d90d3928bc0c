/*
 * Robolectric tests of the message tables through their helpers, all built in setUp over one new
 * DatabaseHelper, with Alice added as the contact. One test tracks Alice's summary counts as
 * messages are inserted, marked read or unread and deleted, and checks that hiding a contact
 * removes it from the summary list. The other follows a sent message's stored encrypted copy from
 * unsent to delivered, then its removal together with the partner's messages.
 */
package com.bridenix.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.database.message.MessagesDatabaseHelper;
import com.bridenix.database.message.MessagesSendEncryptionDatabaseHelper;
import com.bridenix.database.message.MessagesSummaryDatabaseHelper;
import com.bridenix.database.message.MessagesSummaryStruct;
import com.bridenix.database.message.UnsentMessageStruct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesDatabaseTest {

	private ContactsDatabaseHelper contacts;
	private MessagesDatabaseHelper messages;
	private MessagesSummaryDatabaseHelper summary;
	private MessagesSendEncryptionDatabaseHelper encryption;
	/**
	 * Row id of the contact both tests write messages for.
	 */
	private int alice;

	@Before
	public void setUp() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		contacts = new ContactsDatabaseHelper(db);
		messages = new MessagesDatabaseHelper(db);
		summary = new MessagesSummaryDatabaseHelper(db);
		encryption = new MessagesSendEncryptionDatabaseHelper(db);
		// addContact returns a long row id; it is narrowed to int because the message and summary
		// helpers take int ids.
		alice = (int) contacts.addContact(new ContactStruct("sip:alice@x", "Alice", null, ContactStruct.CONTACT_AVAILABLE));
	}

	/**
	 * Inserts an unread received message with the text "hi", passing the same value for both date
	 * arguments, and returns the new message id.
	 */
	private int received(int partner, int date) {
		return messages.insertMessage(new MessageStruct(MessageStruct.TYPE_RECEIVED, partner, "hi".getBytes(),
				date, date, MessageStruct.UNREAD, MessageStruct.DELIVERY_STATUS_SENT));
	}

	@Test
	public void summaryCountsFollowInsertReadAndDelete() {
		MessagesSummaryStruct s = summary.selectSummarizedMessagesForContactId(alice);
		assertEquals("Alice", s.getContactName());
		assertEquals("sip:alice@x", s.getContactUri());
		// CONTACT_AVAILABLE reads back as availability 1.
		assertEquals(1, s.getContactAvailability());
		// A contact without messages still has a summary, with a count of 0.
		assertEquals(0, s.getAllMessagesCount());

		int first = received(alice, 100);
		received(alice, 101);
		s = summary.selectSummarizedMessagesForContactId(alice);
		assertEquals(2, s.getAllMessagesCount());
		// Both inserts are UNREAD, so the total and the unread count are each 2.
		assertEquals(2, s.getUnreadMessagesCount());

		// The read flag is set for every message of the given partner, here both.
		messages.updateMessageReadStatus(true, alice);
		s = summary.selectSummarizedMessagesForContactId(alice);
		assertEquals(2, s.getAllMessagesCount());
		assertEquals(0, s.getUnreadMessagesCount());

		messages.updateMessageReadStatus(false, alice);
		// Setting it back to unread restores 2, so the flag is written in both directions, not
		// only cleared.
		assertEquals(2, summary.selectSummarizedMessagesForContactId(alice).getUnreadMessagesCount());
		messages.updateMessageReadStatus(true, alice);

		messages.deleteMessage(first);
		received(alice, 102);
		messages.deleteAllEntries(); // both remaining: one read, one unread
		s = summary.selectSummarizedMessagesForContactId(alice);
		// After deleting first and adding one at 102, two remain; both counts dropping to 0 shows
		// the summary holds no stale totals.
		assertEquals(0, s.getAllMessagesCount());
		assertEquals(0, s.getUnreadMessagesCount());

		// hidden contacts drop out of the conversation list; no summary for an unknown contact
		int bob = (int) contacts.addContact(new ContactStruct("sip:bob@x", "Bob", null, 0));
		received(bob, 200);
		// Alice, now with no messages, and Bob are both listed; Bob, holding the only message, is
		// expected at index 0.
		assertEquals(2, summary.selectSummarizedMessages().size());
		assertEquals(bob, summary.selectSummarizedMessages().get(0).getContactId());
		contacts.updateBuddyHidden("sip:bob@x", true);
		// Hiding Bob by his URI leaves only Alice in the list.
		assertEquals(1, summary.selectSummarizedMessages().size());
		// An id with no contact row yields null, not an empty summary.
		assertNull(summary.selectSummarizedMessagesForContactId(999));
	}

	@Test
	public void undeliveredSentMessageIsUnsentUntilDelivered() {
		// Arbitrary bytes stored as the message's encrypted form and expected back unchanged.
		byte[] enc = { 1, 2, 3 };
		// A sent, read message with date 300, second date 0 and delivery status NOT_SENT.
		MessageStruct sent = new MessageStruct(MessageStruct.TYPE_SENT, alice, "yo".getBytes(), 300, 0,
				MessageStruct.READ, MessageStruct.DELIVERY_STATUS_NOT_SENT);
		sent.setContentType(MessageStruct.TYPE_FILE);
		// The two-argument insert also stores enc in the send-encryption table under the new
		// message id.
		int id = messages.insertMessage(sent, enc);
		// A received message at 301 that must not show up among the unsent ones.
		received(alice, 301);

		List<UnsentMessageStruct> unsent = encryption.getUnsentMessages();
		// Only the NOT_SENT sent message is listed.
		assertEquals(1, unsent.size());
		UnsentMessageStruct u = unsent.get(0);
		assertEquals(id, u.getId());
		// The partner URI is filled in from Alice's contact row through the partner id.
		assertEquals("sip:alice@x", u.getPartnerUri());
		assertArrayEquals(enc, u.getMessageForSend());
		assertEquals(300, u.getDateCreated());
		assertEquals(MessageStruct.TYPE_FILE, u.getContentType());
		assertArrayEquals(enc, encryption.getMessageEncryption(id));

		messages.updateMessageDeliveryStatus(MessageStruct.DELIVERY_STATUS_SENT, id);
		// Once marked SENT, the message leaves the unsent list.
		assertEquals(0, encryption.getUnsentMessages().size());

		// with foreign keys on, a partner's messages still go, taking their encryption rows along
		messages.deleteMessagesWithPartnerId(alice);
		// Null here means the encryption row went with its message.
		assertNull(encryption.getMessageEncryption(id));
		// The contact itself stays, so its summary still exists, with a count of 0.
		assertEquals(0, summary.selectSummarizedMessagesForContactId(alice).getAllMessagesCount());
	}
}
