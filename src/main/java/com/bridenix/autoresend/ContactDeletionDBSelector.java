/*
 * Turns each pending contact-removal row from the database into an INVITATION_DELETE resend item,
 * keyed by the row's database index and addressed to the contact URI. The reading runs inside the
 * base constructor, so the list is already filled once construction returns.
 */
package com.bridenix.autoresend;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.invitations.RemoveContactStruct;
import com.bridenix.utils.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Creates a list of ARM messages for all
 * remaining contact removal requests
 */
public class ContactDeletionDBSelector extends DatabaseSelector {

    public ContactDeletionDBSelector(DatabaseProvider provider) {
        super(provider);
    }

    @Override
    public void getMessagesFromDatabase() {
        Log.d(ContactDeletionDBSelector.class.getName(),"getMessagesFromDatabase: Get deletions");
        List<ARMStruct> list = null;
        ARMStruct msg;

        try {
            list = new LinkedList<ARMStruct>();

            for(RemoveContactStruct struct : mDatabaseProvider.getRemoveContactDBHelper().getDeletionList()) {
                // Rows missing a contact URI or data are dropped without a log entry.
                if(struct != null && struct.getContactUri() != null && struct.getData() != null) {
                    msg = new ARMStruct( struct.getContactUri(), struct.getData(), struct.getDatabaseIndex(), 1L,
                            ARMStruct.ARM_TYPE.INVITATION_DELETE, 0);
                    Log.d(ContactDeletionDBSelector.class.getName(),"getMessagesFromDatabase: Adding unsent deletion { id = " + msg.getUid() + "; status = " + msg.getSendStatus() + " }");
                    list.add(msg);
                }
            }
        } catch (Exception e) {
            // Items gathered before the exception are kept, because the list already exists when
            // the loop starts.
            Log.e(getClass().getName(), "Encountered Exception: " + e.getMessage());
        }
        messages = list;
    }
}
