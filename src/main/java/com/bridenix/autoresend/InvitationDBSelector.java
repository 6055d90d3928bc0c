/*
 * Turns sent-invitation rows that are still marked not sent into INVITATION resend items. Each
 * item is keyed by the row id and addressed to a URI that Sanitizer derives from the contact
 * serial id and the provider's context. The reading runs during base construction.
 */
package com.bridenix.autoresend;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.invitations.InvitationSentStruct;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.util.LinkedList;
import java.util.List;

/**
 * Creates a list of ARM messages for all
 * remaining invitations.
 */
public class InvitationDBSelector extends DatabaseSelector {

    public InvitationDBSelector(DatabaseProvider provider) {
        super(provider);
    }

    @Override
    public void getMessagesFromDatabase() {
        Log.d(InvitationDBSelector.class.getName(),"getMessagesFromDatabase: Get Invitations");
        List<ARMStruct> list = null;
        ARMStruct msg;

        try {
            //Read the database for not sent messages.
            list = new LinkedList<ARMStruct>();

            for(InvitationSentStruct struct : mDatabaseProvider.getInvitationSentDBHelper().getInvitationListByStatusNotSent()) {
                // A row is kept only with a non-empty serial id, non-empty content and an id above
                // 0; any other row is dropped without a log entry.
                if(struct != null && struct.getContactSerialId() != null && struct.getContactSerialId().length() > 0 &&
                        struct.getContent() != null && struct.getContent().length > 0 && struct.getId() > 0) {
                    msg = new ARMStruct(Sanitizer.getUriFromSerial(struct.getContactSerialId(), mDatabaseProvider.getContext()),
                            struct.getContent(), struct.getId(), 1L, ARMStruct.ARM_TYPE.INVITATION, 0);
                    Log.d(InvitationDBSelector.class.getName(),"getMessagesFromDatabase: Adding unsent invitation { id = " + msg.getUid() + "; status = " + msg.getSendStatus() + " }");
                    list.add(msg);
                }
            }
        } catch (Exception e) {
            // An exception part way through keeps the items added before it, and those are still
            // stored below.
            Log.e(getClass().getName(), "Encountered Exception: " + e.getMessage());
        }
        messages = list;
    }
}
