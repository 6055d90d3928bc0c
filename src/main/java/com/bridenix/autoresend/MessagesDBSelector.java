/*
 * Reads the unsent entries from the message-encryption table through the shared DatabaseProvider.
 * It turns each usable one into an ARMStruct of type MESSAGE and stores the list in the inherited
 * messages field, where DatabaseSelector's resend logic picks it up.
 */
package com.bridenix.autoresend;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.database.message.UnsentMessageStruct;
import com.bridenix.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class MessagesDBSelector extends DatabaseSelector {

    public MessagesDBSelector(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
		public void getMessagesFromDatabase() {

        Log.d(MessagesDBSelector.class.getName(), "getMessagesFromDatabase: Get Messages");

        List<ARMStruct> unsentMessages = null;

        try {
            unsentMessages = new LinkedList<ARMStruct>();
            for (UnsentMessageStruct message : mDatabaseProvider.getMessagesSendEncryptionDBHelper().getUnsentMessages()) {

                // Entries are dropped without a log line if they are null or have no partner URI,
                // an empty URI, an empty payload, or an id of zero or below.
                if (message == null || message.getPartnerUri() == null || message.getPartnerUri().equalsIgnoreCase("") || message.getMessageForSend() == null || message.getMessageForSend().length <= 0 || message.getId() <= 0)
                    continue;

                ARMStruct resendMessage = new ARMStruct(message.getPartnerUri(), message.getMessageForSend(), message.getId(), 1L, ARMStruct.ARM_TYPE.MESSAGE, message.getDateCreated());
                // The file flag is true only when the stored content type equals
                // MessageStruct.TYPE_FILE.
                resendMessage.setFile( message.getContentType() == MessageStruct.TYPE_FILE );
                Log.d(MessagesDBSelector.class.getName(), "getMessagesFromDatabase: Adding unsent message { id = "+resendMessage.getUid()+"; status = "+resendMessage.getSendStatus()+" }");

                unsentMessages.add(resendMessage);
            }

            Log.d(MessagesDBSelector.class.getName(), "getMessagesFromDatabase: ListSize = "+unsentMessages.size());

        } catch (Exception e) {
            Log.e(getClass().getName(), "Encountered Exception: " + e.getMessage());
        }

        // This assignment also runs after the catch. An exception part way through the scan ends
        // the loop, and the entries collected before it are still published rather than discarded.
        this.messages = unsentMessages;
    }

}
