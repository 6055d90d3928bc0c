/*
 * Backs up and restores the buddy list as one container of ContactContainerItem entries. On
 * backup, getInputData serializes the buddy list and BackupRestore encrypts it. employOutputData
 * then wraps the ciphertext in a typed, length-prefixed container and passes it to the listener's
 * moveToNextContainer. On restore, feedRestoreData must be called first, because getInputData
 * returns that data for BackupRestore to decrypt. employOutputData then deserializes it into
 * container_ and writes the contacts back to the database.
 */
package com.bridenix.backup;

import android.os.RemoteException;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.service.SipService;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.util.Iterator;
import java.util.List;

public class ContactsBackupRestoreProvider extends BackupRestoreProvider {
	private ItemsContainer<ContactContainerItem> container_ = null;

	public ContactsBackupRestoreProvider(SipService service, String password,
			BackupRestoreOperation operation, BackupRestoreType type,
			BackupRestoreListener listener) {
		super(service, password, operation, type, listener);
		container_ = new ItemsContainer<ContactContainerItem>();
	}

	private byte[] backupContacts() {
		ContactStruct cs;

		// A null provider, helper or buddy list makes backup return null, which BackupRestore
		// reports as invalid backup data.
		DatabaseProvider databaseProvider = mService_.getDatabaseProvider();
		if (databaseProvider == null) {
			Log.e(getClass().getName(), "Database provider null");
			return null;
		}
		
		ContactsDatabaseHelper contactsDBHelper = databaseProvider.getContactsDBHelper();
		if (contactsDBHelper == null) {
			Log.e(getClass().getName(), "Contact Database helper null");
			return null;
		}
		
		List<ContactStruct> listContacts = contactsDBHelper
				.getBuddyList();

		// An empty buddy list gives an empty container.
		if (listContacts == null) {
			Log.e(getClass().getName(), "Contact list is null");
			return null;
		}
		
		for (Iterator<ContactStruct> iterator = listContacts.iterator(); iterator
				.hasNext();) {
			cs = iterator.next();

			// Only the serial part of the URI is kept; restore rebuilds the URI from it with
			// Sanitizer.getUriFromSerial.
			String serial = Sanitizer.getSerialIdFromUri(cs.getUri());
			String cn = cs.getName();
			// Marked active only when availability equals CONTACT_AVAILABLE; every other state is
			// saved as inactive.
			boolean state = (cs.getAvailability() == ContactStruct.CONTACT_AVAILABLE) ? true : false;
			Log.e(getClass().getName(), "Adding contact:"+serial+" to backup container");
			// use_cert cannot be discovered through database table so this
			// value is unknown
			ContactContainerItem cci = new ContactContainerItem(serial, cn,
					state, null, false);
			container_.addContainerItem(cci);
		}

		return container_.serialize();
	}

	@Override
	public byte[] getInputData() {
		byte[] data;

		if (getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION)
			data = backupContacts();
		else
			data = getRestoreData();

		return data;
	}
	
	private boolean restoreContacts() {
		
		Log.e("t4mLog", "Restoring contacts now");
		
		List<ContactContainerItem> listOfContacts = container_.getItemList();

		// Even with no items, the listener is moved on, so later containers in the chain still
		// run.
		if (listOfContacts.isEmpty()) {
			stateListener_.moveToNextContainer(null);
			return true; // success even if list is empty
		}
			
		for (Iterator<ContactContainerItem> iterator = listOfContacts.iterator(); iterator
				.hasNext();) {

			ContactContainerItem current_cci = iterator.next();

			Log.e(getClass().getName(), "Restoring contact:"+current_cci.getContactSerial());
			
			// prepare additional needed information for ContactStruct
			String contactUri = Sanitizer.getUriFromSerial(
					current_cci.getContactSerial(), mService_);
			
			boolean needInvitation = false;
			
			//check if it exists in the database
			ContactStruct contact = mService_.getDatabaseProvider()
					.getContactsDBHelper().getContactWithUri(contactUri);						
			// A contact missing from the database is added in the CONTACT_RESTORING state with the
			// saved name and certificate. Any pending removal of that URI is cancelled, and an
			// invitation is sent.
			if (contact == null) {
				//create new contact
				ContactStruct new_cs = new ContactStruct(contactUri, current_cci.getContactName(),
					current_cci.getContactCert(), ContactStruct.CONTACT_RESTORING);				
				mService_.getDatabaseProvider().getContactsDBHelper()
					.addContact(new_cs);
				
				//cancel removing contact
				mService_.getDatabaseProvider().getRemoveContactDBHelper().removeDeletion(contactUri);				
				needInvitation = true;
			} else {
				// An existing contact that is not available is set to CONTACT_RESTORING and
				// invited again; available contacts are left unchanged.
				if (contact.getAvailability()!=ContactStruct.CONTACT_AVAILABLE) {
					//contact not active, update its availability
					mService_.getDatabaseProvider().getContactsDBHelper()
						.updateBuddyAvailability(contactUri, ContactStruct.CONTACT_RESTORING);					
					needInvitation = true;
				}
			}
			if (needInvitation) {
				// A failed invitation is only printed. The loop goes on with the next contact, and
				// the method still returns true.
				try {
					mService_.getInvitationService().createInvitation(current_cci.getContactSerial());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}		
		
		//move on to next container
		stateListener_.moveToNextContainer(null);
		
		return true;
	}

	@Override
	public boolean employOutputData(byte[] data) {
		byte[] containerData;

		// check if supplied arguments are acceptable
		if ((data == null) || data.length <= 0)
			return false;

		if (getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION) { // backup
			// buildContainer prefixes a five-byte header: the type ordinal, then the data length
			// as four big-endian bytes. For BACKUP_RESTORE_CONTACTS (ordinal 1) and 300 bytes of
			// ciphertext, the header is 1, 0, 0, 1, 44, since 300 = 256 + 44.
			containerData = buildContainer(data);
			if ((containerData == null) || containerData.length <= 0)
				return false;

			// feed next with container data
			stateListener_.moveToNextContainer(containerData);
		} else { // restore
			// A payload that does not deserialize returns false, which BackupRestore reports as
			// invalid cipher data.
			if (!container_.deserialize(data))
				return false;
			
			return restoreContacts();
		}

		return true;
	}
	
	@Override
	public String toString() {
		return container_.toString();
	}
}
