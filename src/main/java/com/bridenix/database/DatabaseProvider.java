/*
 * Creates one DatabaseHelper for a context and hands that same instance to each table-specific
 * helper, so they all share its reference-counted connection. Callers reach the helpers through
 * the getters. releaseObjects drops references without closing anything.
 */
package com.bridenix.database;

import android.content.Context;

import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.database.invitations.InvitationReceivedDatabaseHelper;
import com.bridenix.database.invitations.InvitationSentDatabaseHelper;
import com.bridenix.database.invitations.RemoveContactDatabaseHelper;
import com.bridenix.database.message.MessagesDatabaseHelper;
import com.bridenix.database.message.MessagesSendEncryptionDatabaseHelper;
import com.bridenix.database.message.MessagesSummaryDatabaseHelper;
import com.bridenix.file_transfer.database.FileInfoDatabaseHelper;
import com.bridenix.ui.conference.database.ConferenceContactDatabaseHelper;
import com.bridenix.ui.conference.database.ConferenceDatabaseHelper;
import com.bridenix.ui.conference.database.ParticipantConferenceDatabaseHelper;

public class DatabaseProvider {

	/**
	 * Kept as passed to the constructor and returned unchanged by getContext.
	 */
	Context mContext = null;
	DatabaseHelper databaseHelper = null;

	private ContactsDatabaseHelper contactsDBHelper = null;
	private MessagesDatabaseHelper messagesDBHelper = null;
	private MessagesSummaryDatabaseHelper messagesSummaryDBHelper = null;
	private MessagesSendEncryptionDatabaseHelper messagesSendEncryptionDBHelper = null;
	private InvitationReceivedDatabaseHelper invitationReceivedDBHelper = null;
	private InvitationSentDatabaseHelper invitationSentDBHelper = null;
	private RemoveContactDatabaseHelper removeContactDBHelper = null;
	private ConferenceDatabaseHelper conferenceDBHelper = null;
	private ConferenceContactDatabaseHelper conferenceContactDBHelper = null;
	private ParticipantConferenceDatabaseHelper participantConference = null;
	private FileInfoDatabaseHelper fileInfoDBHelper = null;

	public DatabaseProvider(Context mContext) {
		this.mContext = mContext;

		// Must exist before the table helpers, since each of them takes it as its only constructor
		// argument.
		databaseHelper = new DatabaseHelper(this.mContext);

		contactsDBHelper = new ContactsDatabaseHelper(databaseHelper);
		messagesDBHelper = new MessagesDatabaseHelper(databaseHelper);
		messagesSummaryDBHelper = new MessagesSummaryDatabaseHelper(
				databaseHelper);
		messagesSendEncryptionDBHelper = new MessagesSendEncryptionDatabaseHelper(
				databaseHelper);
		invitationReceivedDBHelper = new InvitationReceivedDatabaseHelper(
				databaseHelper);
		invitationSentDBHelper = new InvitationSentDatabaseHelper(
				databaseHelper);
		removeContactDBHelper = new RemoveContactDatabaseHelper(databaseHelper);
		conferenceDBHelper = new ConferenceDatabaseHelper(databaseHelper);
		conferenceContactDBHelper = new ConferenceContactDatabaseHelper(
				databaseHelper);
		participantConference = new ParticipantConferenceDatabaseHelper(
				databaseHelper);
		fileInfoDBHelper = new FileInfoDatabaseHelper(
				databaseHelper);
	}

	public Context getContext()
	{
		return mContext;
	}

	/**
	 * Returns the helper built in the constructor, or null once releaseObjects has run.
	 */
	public FileInfoDatabaseHelper getFileInfoDBHelper()
	{
		return fileInfoDBHelper;
	}

	/**
	 * Unlike most getters here, this one still returns its helper after releaseObjects, because
	 * that method leaves this field set.
	 */
	public ParticipantConferenceDatabaseHelper getParticipantConferenceDBHelper() {
		return participantConference;
	}

	public MessagesSendEncryptionDatabaseHelper getMessagesSendEncryptionDBHelper() {
		return messagesSendEncryptionDBHelper;
	}

	public ConferenceDatabaseHelper getConferenceDBHelper() {
		return conferenceDBHelper;
	}

	public ConferenceContactDatabaseHelper getConferenceContactDBHelper() {
		return conferenceContactDBHelper;
	}

	public MessagesDatabaseHelper getMessagesDBHelper() {
		return messagesDBHelper;
	}

	public MessagesSummaryDatabaseHelper getMessagesSummaryDBHelper() {
		return messagesSummaryDBHelper;
	}

	public ContactsDatabaseHelper getContactsDBHelper() {
		return contactsDBHelper;
	}

	public InvitationReceivedDatabaseHelper getInvitationReceivedDBHelper() {
		return invitationReceivedDBHelper;
	}

	public InvitationSentDatabaseHelper getInvitationSentDBHelper() {
		return invitationSentDBHelper;
	}

	public RemoveContactDatabaseHelper getRemoveContactDBHelper() {
		return removeContactDBHelper;
	}

	/**
	 * Nulls the database helper and eight of the table-helper fields, after which their getters
	 * return null. The conference, conference-contact and participant-conference helpers keep
	 * their references. It does not call close on the database helper, so the connection counter
	 * is left as it was.
	 */
	public void releaseObjects() {
		removeContactDBHelper = null;
		invitationReceivedDBHelper = null;
		invitationSentDBHelper = null;
		messagesSendEncryptionDBHelper = null;
		messagesSummaryDBHelper = null;
		messagesDBHelper = null;
		contactsDBHelper = null;
		fileInfoDBHelper = null;

		databaseHelper = null;
	}

}
