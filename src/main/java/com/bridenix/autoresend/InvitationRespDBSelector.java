package com.bridenix.autoresend;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.invitations.InvitationReceivedStruct;
import com.bridenix.utils.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads the database and fills a list of ARM messages with all
 * unsent invitation responses.
 */
public class InvitationRespDBSelector extends DatabaseSelector {

    public InvitationRespDBSelector(DatabaseProvider provider) {
        super(provider);
    }

    @Override
    public void getMessagesFromDatabase() {
        Log.d(InvitationRespDBSelector.class.getName(),"getMessagesFromDatabase: Get Invitation responses");
        List<ARMStruct> list = null;
        ARMStruct msg;

        try {
            list = new LinkedList<ARMStruct>();
            //Add acknowledged invitations
            // Reads acknowledged received invitations. Rows need an invitation id, a sender URI,
            // response data and an id of 0 or above, unlike invitations, which require above 0.
            // Each becomes an INVITATION_RESPONSE item addressed to the sender. An exception part
            // way through keeps the items gathered before it.
            for(InvitationReceivedStruct struct : mDatabaseProvider.getInvitationReceivedDBHelper().getAcknowledgedInvitationList()) {
                if(struct != null && struct.getInvitationId() != null && struct.getInvitationId().length > 0 &&
                        struct.getSenderUri() != null && !struct.getSenderUri().equalsIgnoreCase("") &&
                        struct.getId() >= 0 && struct.getResponseData() != null && struct.getResponseData().length > 0) {
                    msg = new ARMStruct(struct.getSenderUri(), struct.getResponseData(), struct.getId(), 1L, ARMStruct.ARM_TYPE.INVITATION_RESPONSE, 0);
                    Log.d(InvitationRespDBSelector.class.getName(),"getMessagesFromDatabase: Adding unsent invitation response { id = " + msg.getUid() + "; status = " + msg.getSendStatus() + " }");
                    list.add(msg);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Encountered Exception: " + e.getMessage());
        }
        messages = list;
    }
}
