/*
 * Backs up and restores chat messages in a flow chosen by the operation passed to the constructor.
 * On backup, getInputData collects the messages of every buddy-list contact into the container and
 * serializes it. employOutputData then wraps the processed bytes with buildContainer and hands
 * them to the listener. On restore, getInputData returns getRestoreData, and employOutputData
 * deserializes the bytes and inserts each message under the contact whose serial matches. Each
 * successful path ends by calling the listener's moveToNextContainer.
 */
package com.bridenix.backup;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.database.message.MessagesDatabaseHelper;
import com.bridenix.service.SipService;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.util.List;

public class MessageBackupRestoreProvider extends BackupRestoreProvider{
	/**
	 * Shared by both directions: filled by getBackupMessages before serialize, or replaced by
	 * deserialize before restoreMessages reads it.
	 */
	ItemsContainer<MessageContainerItem> container_ = null;
	
	public MessageBackupRestoreProvider(SipService service, String password,
			BackupRestoreOperation operation, BackupRestoreType type, BackupRestoreListener stateListener) {
		super(service, password, operation, type, stateListener);
		container_ = new ItemsContainer<MessageContainerItem>();
	}
	
	/**
	 * Checks each dependency in turn, and a null one makes the method return null. Items store the
	 * partner's serial taken from the contact URI rather than the database id; restoreMessages
	 * maps that serial back to a contact id.
	 */
	private byte[] getBackupMessages(){
		Log.e("t4mLog", "Backup messages");
		DatabaseProvider dbProvider = mService_.getDatabaseProvider();
		if(dbProvider == null){
			Log.e("t4mLog", "Database provider null");
			return null;
		}
			
		MessagesDatabaseHelper mdb = dbProvider.getMessagesDBHelper();
		if(mdb == null){
			Log.e("t4mLog", "Message database helper null");
			return null;
		}
			
		ContactsDatabaseHelper cdb = dbProvider.getContactsDBHelper();	
		if(cdb == null){
			Log.e("t4mLog", "Contact Database helper null");
			return null;
		}
			
		List<ContactStruct> contactList = cdb.getBuddyList();
		if(contactList == null){
			Log.e("t4mLog", "Contact list is null");
			return null;
		}
		
		for(ContactStruct contact:contactList){
			Log.e("t4mLog", "Backup messages with:"+contact.getUri());
			List<MessageStruct> messageList = mdb.getMessagesListWithPartnerId(contact.getId());
			if(messageList == null || messageList.isEmpty()){
				Log.e("t4mLog", "No messages with this ID");
				continue;
			}
			
			Log.e("t4mLog", "Message list size:"+messageList.size());
			
			for(MessageStruct message:messageList){
				if(message == null)
					continue;
				
				Log.e("t4mLog", "Backing up message with size:"+message.getMessage().length);
				// MessageContainerItem throws NullPointerException for null or empty message
				// bytes, and that exception propagates out of this method.
				MessageContainerItem item = new MessageContainerItem(message.getMessage(), Sanitizer.getSerialIdFromUri(contact.getUri()), message.getDateCreated(), message.getDateReceived(), message.getReadStatus(), message.getType());
				container_.addContainerItem(item);
			}
		}
		
		Log.e("t4mLog", container_.toString());
		
		return container_.serialize();		
	}
	
	@Override
	public byte[] getInputData() {
		if(this.getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION)
			return getBackupMessages();
		else
			return getRestoreData();
	}
	
	private boolean restoreMessages(){
		Log.e("t4mLog", "Restoring messages now");
		
		List<MessageContainerItem> messageItems = container_.getItemList();
		
		// An empty container, or no contacts to match against, still counts as success and moves
		// the flow on.
		if(messageItems.isEmpty()){
			stateListener_.moveToNextContainer(null);
			return true;
		}
		
		ContactsDatabaseHelper cdb = mService_.getDatabaseProvider().getContactsDBHelper();
		
		List<ContactStruct> cList = cdb.getBuddyList();
		
		if(cList == null || cList.size() <= 0){
			stateListener_.moveToNextContainer(null);
			return true;
		}
		
		for(MessageContainerItem mItem:messageItems){
			Log.e("t4mLog", "Restoring message for uri:"+mItem.getMessageAuthorSerial());
			
			ContactStruct mContact = null;
			
			// The serials are compared ignoring case. There is no break, so when several contacts
			// share a serial the last one wins; messages with no match are skipped.
			for(int i=0;i<cList.size();i++){
				ContactStruct contact = cList.get(i);
				if(mItem.getMessageAuthorSerial().equalsIgnoreCase(Sanitizer.getSerialIdFromUri(contact.getUri()))){
					mContact = contact;
				}
			}
			
			if(mContact == null)
				continue;
			
			// Every restored message gets the sent delivery status, whatever its state was at
			// backup time.
			MessageStruct mStruct = new MessageStruct(mItem.getMessageType(), mContact.getId(), mItem.getMessageData(), mItem.getDateCreated(), mItem.getDateReceived(), mItem.getReadStatus(), MessageStruct.DELIVERY_STATUS_SENT);
			mService_.getDatabaseProvider().getMessagesDBHelper().insertMessage(mStruct);
		}
		
		
		stateListener_.moveToNextContainer(null);
		
		return true;
	}
	
	@Override
	public boolean employOutputData(byte[] outputData) {
		// Null or empty output fails in both directions. On restore, the result is whatever
		// restoreMessages returns.
		if(outputData != null && outputData.length > 0){
			if(this.getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION){
				// Backup path: a null or empty result from buildContainer returns false before the
				// listener is called.
				byte[] restoreContainer = buildContainer(outputData);
				if(restoreContainer == null || restoreContainer.length <= 0)
					return false;
				
				stateListener_.moveToNextContainer(restoreContainer);
			}else{//Restore operation
				if(!container_.deserialize(outputData))
					return false;
				
				return this.restoreMessages();
			}
			
			return true;
		}else
			return false;
	}
}
