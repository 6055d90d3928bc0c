package com.bridenix.autoresend;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;
import com.bridenix.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Singleton that keeps a queue per recipient URI of unsent messages, invitations, invitation
 * responses and contact deletions. It sends them again when the recipient comes online or when an
 * item is added or updated. The queues live in memory only; syncDatabase rebuilds them from the
 * database.
 */
public class AutoResendMessageEngine {

    /**
     * Key is the recipient URI. A URI may map to an empty queue.
     */
    private Map<String, UserQueue> queuesMap = new HashMap<String, UserQueue>();
    /**
     * Key is the id IdManager issued for the latest send of an item, and the value is its
     * recipient URI. Acks carry only uid and type, so this map is how they find the queue.
     */
    private Map<Integer, String>   messagesMap   = new HashMap<Integer, String>();
    /**
     * Last reported status per URI, either ONLINE or OFFLINE.
     */
    private Map<String, String>    presenceList  = new HashMap<String, String>();
    private static AutoResendMessageEngine instance;

    public static final String ONLINE_STATUS  = "ONLINE";
    public static final String OFFLINE_STATUS = "OFFLINE";

    //Extra variable for network state (even if the presence list reports that the user is 'OFFLINE'). For
    //verifying that there is an actual connection to network. In case of 'OFF', messages will be flagged
    //as failed immediately.
    private boolean networkState = true;

    /**
     * Synchronized so two first calls cannot create two instances.
     */
    public static synchronized AutoResendMessageEngine getInstance() {
        if(instance == null) {
            instance = new AutoResendMessageEngine();
        }
        return instance;
    }

    private AutoResendMessageEngine() {}

    /* Set the network state */
    public void setNetWorkState(boolean state){
        networkState = state;
    }

    public boolean getNetworkState(){
        return networkState;
    }

    /**
     * Information can only be stored in memory. To make it persist, we should sync this data with SQLite.
     * On restart we can load the database
     */
    public void syncDatabase(SipService service) {

        // Does nothing without a service or when auto-resend is disabled. Every item queued here
        // is also sent at once, or, if a message, marked failed when the network state is off.
        Log.e(getClass().getName(), "syncDatabase: Get failed messages and try to send them again");
        List<ARMStruct> list;

        if(service == null) {
            Log.e(getClass().getName(), "syncDatabase: Service is null");
            return;
        }

        if(!SettingsManager.isAutoResendMessagesEnable(service)) {
            Log.d(getClass().getName(),"syncDatabase: AutoResend is NOT enabled ==> Exiting");
            return;
        }

        //Read the database for not sent messages.
        DatabaseProvider databaseProvider = service.getDatabaseProvider();
        list = new LinkedList<ARMStruct>();

        /*
         * Populate the user queues with all the unsent data:
         * 1) Messages
         * 2) Invitations
         * 3) Invitation responses
         * 4) Contact deletions
         */

        // 1) MESSAGES
        MessagesDBSelector dbSelector = new MessagesDBSelector(databaseProvider);
        // Each selector reads its table in its constructor, and getDBMessages returns a copy. Null
        // or empty results are skipped below.
        Queue<ARMStruct> messages = dbSelector.getDBMessages();
        // 2) INVITATIONS
        InvitationDBSelector invDbSelector = new InvitationDBSelector(databaseProvider);
        Queue<ARMStruct> invs = invDbSelector.getDBMessages();
        // 3) RESPONSES
        InvitationRespDBSelector invitationRespDBSelector = new InvitationRespDBSelector(databaseProvider);
        Queue<ARMStruct> invRes = invitationRespDBSelector.getDBMessages();
        // 4) CONTACT DELETION
        ContactDeletionDBSelector contactDeletionDBSelector = new ContactDeletionDBSelector(databaseProvider);
        Queue<ARMStruct> contactDels = contactDeletionDBSelector.getDBMessages();


        // 1) ADD messages from database to list
        if(messages != null && !messages.isEmpty()) {
            Log.d(getClass().getName(), "syncDatabase: Remaining messages: " + messages.size());
            list.addAll(messages);
        }

        // 2) ADD invitations to list
        if (invs != null && !invs.isEmpty()) {
            Log.d(getClass().getName(), "syncDatabase: Remaining invitations: " + invs.size());
            list.addAll(invs);
        }

        // 3) ADD invitation responses to list
        if (invRes != null && !invRes.isEmpty()) {
            Log.d(getClass().getName(), "syncDatabase: Remaining responses: " + invRes.size());
            list.addAll(invRes);
        }

        // 4) ADD contact deletion to list
        if (contactDels != null && !contactDels.isEmpty()) {
            Log.d(getClass().getName(), "syncDatabase: Remaining deletions: " + contactDels.size());
            list.addAll(contactDels);
        }

        //Sort the list first by Uri and after by ID
        Collections.sort(list, new Comparator<ARMStruct>() {
            public int compare(ARMStruct lhs, ARMStruct rhs) {
                int tmp = lhs.getUri().compareTo(rhs.getUri());
                return tmp == 0 ? (lhs.getUid() - rhs.getUid()) : tmp;
            }
        });

        for(ARMStruct msg : list) {
            //Do some filtering
            if(msg.getMessageType() == ARMStruct.ARM_TYPE.MESSAGE) {
                try {
                    // MESSAGE items are re-read from the messages table. They are queued only if
                    // the row still exists and its delivery status is not 401. An exception skips
                    // the item without logging.
                    MessageStruct struct = service.getDatabaseProvider().getMessagesDBHelper().selectMessageWithId(msg.getUid());
                    //Add only messages with valid status (delivery status 401 is skipped)
                    if(struct != null && struct.getDeliveryStatus() != MessageStruct.DELIVERY_STATUS_FILE_TRANSFER_FAILED) {
                        addMsgToUserQueue(msg);
                    }
                } catch (Exception e) {
                }
            } else {
                // Invitations, responses and deletions are queued without a database check.
                addMsgToUserQueue(msg);
            }
        }
    }

    /**
     * Update presence list, and resend all messages for a user
     * @param uri uri to update for
     * @param status status to update to
     */
    public void updateBuddyPresence(SipService parent, String uri, String status) {

        // Status must be non-null, and only ONLINE or OFFLINE in any case is accepted. Presence is
        // stored before the service and setting checks, so it is kept even when auto-resend is
        // off.
        if(!(status.equalsIgnoreCase(ONLINE_STATUS) || status.equalsIgnoreCase(OFFLINE_STATUS))) {
            Log.e(getClass().getName(),"updateBuddyPresence: Undefined status: " + status);
            return;
        }
        this.presenceList.put(uri, status);

        if(parent == null) {
            Log.e(getClass().getName(),"updateBuddyPresence: Service is null ==> Exiting");
            return;
        }

        if(!SettingsManager.isAutoResendMessagesEnable(parent)) {
            Log.d(getClass().getName(),"updateBuddyPresence: AutoResend is NOT enabled ==> Exiting");
            return;
        }

        //Take care of received presence
        if(status.equalsIgnoreCase(ONLINE_STATUS)) {
            UserQueue userQueue = queuesMap.get(uri);
            if(userQueue == null || userQueue.isEmpty()) {
                //Queue is empty or null
            }
            else {
                //Queue not empty. Resend all messages
                Queue<ARMStruct> urisQueue = userQueue.getMessagesQueue();
                for (ARMStruct msg : new LinkedList<ARMStruct>(urisQueue)) {
                    sendMessage(msg);
                }
            }
        }
    }

    /**
     * Try to get the URI
     * @param msg auto resend message
     * @return URI or null if it is missing
     */
    private String getUriFromMsg(ARMStruct msg) {

        // A null message or a null or empty URI yields null, and the caller then drops the item.
        if(msg == null) {
            Log.d(getClass().getName(),"getUriFromMsg: auto resend msg is null");
            return null;
        }

        String uri= msg.getUri();
        if(uri == null || uri.equalsIgnoreCase("")) {
            Log.d(getClass().getName(),"getUriFromMsg: Uri is null or empty");
            return null;
        }
        return uri;
    }


    /**
     * Looks the uid up in the messages table and stores delivery status 404 on that row.
     */
    private void updateFailedMessage(int id) {
        MessageStruct fMsg = SipService.getInstance().getDatabaseProvider().getMessagesDBHelper().selectMessageWithId(id);
        fMsg.setDeliveryStatus(MessageStruct.DELIVERY_STATUS_NOT_SENT);
        SipService.getInstance().getDatabaseProvider().getMessagesDBHelper().updateMessage(fMsg);
    }
    /**
     * This method can be invoked to update user queue with messages that are not sent.
     * @param uri uri to send to
     * @param msg message to send
     */
    public void updateMsgInUserQueue(String uri, int uID, byte[] msg) {

        if(StringUtil.isEmpty(uri)) {
            return;
        }

        //Get queue from the list
        UserQueue userQueue;
        // A missing queue is created here, but the lookup below then finds nothing and the method
        // returns.
        if(queuesMap.containsKey(uri)) {
            userQueue = queuesMap.get(uri);
        } else {
            //Queue does not exist. Create it
            userQueue = new UserQueue();
            queuesMap.put(uri, userQueue);
        }

        //Get the message from the queue
        ARMStruct upMg = userQueue.getMessageById(uID, ARMStruct.ARM_TYPE.MESSAGE);

        // Only an item already queued for this URI can get a new payload.
        if(upMg == null) {
            Log.e(getClass().getName(),"updateMsgInUserQueue: Message NULL");
            return;
        }

        Log.d(getClass().getName(),"updateMsgInUserQueue: Update message " + upMg.toString());
        // An item that sendMessage skipped for a null payload becomes sendable once this is set.
        upMg.setMessage(msg);

        //Update the queue
        queuesMap.put(uri, userQueue);
        Log.e(getClass().getName(),"updateMsgInUserQueue: Message was updated.");

        //We renew the process of sending the message
        //Stop sending message if Network status = OFF and mark message as not delivered
        if(!networkState) {
            Log.e(getClass().getName(), "updateMsgInUserQueue: Sender is OFFLINE. Cannot send message");
            updateFailedMessage(uID);
            return;
        }
        sendMessage(upMg);
    }

    /**
     * Add message to user queue
     */
    public void addMsgToUserQueue(ARMStruct msg) {

        //Validate the URI
        String uri = getUriFromMsg(msg);
        // Items without a URI are neither queued nor sent.
        if(uri == null) {
            return;
        }

        Log.d(getClass().getName(),"addMsgToUserQueue: Adding message" + msg);

        //Get queue from the list
        UserQueue userQueue;
        if(queuesMap.containsKey(uri)) {
            userQueue = queuesMap.get(uri);
        } else {
            //Queue does not exist. Create it
            userQueue = new UserQueue();
            queuesMap.put(uri, userQueue);
        }

        //Check if the message already exists in the queue.
        //If not, add it and update the queue
        if(!userQueue.contains(msg)) {
            userQueue.addMessage(msg);

            //Update the queue
            queuesMap.put(uri, userQueue);
            Log.e(getClass().getName(),"addMsgToUserQueue: Message was added.");
        } else {
            Log.e(getClass().getName(),"addMsgToUserQueue: Message already exists.");
        }

        //Try sending the message
        Log.d(getClass().getName(),"addMsgToUserQueue: Sending message " + msg.getUid());

        //We renew the process of sending the message
        if(!networkState) {
            Log.e(getClass().getName(), "addMsgToUserQueue: Sender is OFFLINE. Cannot send message");
            if(msg.getMessageType() == ARMStruct.ARM_TYPE.MESSAGE) {
                updateFailedMessage(msg.getUid());
            }
            return;
        }
        sendMessage(msg);
    }

    /**
     * Removes the specified message from the user queue
     * @param uid
     */
    public void removeMsgFromUserQueue(int uid, ARMStruct.ARM_TYPE MessageType) {

        // MessageType must be non-null. The URI is found through the id of the item's latest send.
        // An item never sent, or one whose mapping was cleared, yields no queue and ends at the
        // check below.
        Log.d(getClass().getName(),"removeMsgFromUserQueue: Remove message " + uid + " type " + MessageType.name() + " from user queue");
        String uri = messagesMap.get(IdManager.getInstance().getId(uid, MessageType));

        //Get queue from the list
        UserQueue userQueue = queuesMap.get(uri);

        if(userQueue == null) {
            Log.d(getClass().getName(),"removeMsgFromUserQueue: Queue is NULL!");
            return;
        }

        //Delete the message from the queue
        boolean deleted = userQueue.removeMessageById(uid, MessageType);
        Log.d(getClass().getName(),"removeMsgFromUserQueue: Message deletion " + (deleted ? "SUCCESS" : "FAILED"));
        //Update the queue
        queuesMap.put(uri, userQueue);
    }

    /**
     * receive ack for send message
     * @param retCode - SIP ret code
     * @param uid - uid of message
     * @param type - type of message
     */
    public void receiveMessageAck(int retCode, int uid, ARMStruct.ARM_TYPE type) {
        // type must be non-null. Only return code 200 counts as delivered.
        Log.e(getClass().getName(),"receiveMessageAck: SipReturnCode = " + retCode + "; MessageId = " + uid + "; MessageType = " + type.name());

        // get user uri with message
        String uri = messagesMap.get(IdManager.getInstance().getId(uid, type));

        if(StringUtil.isEmpty(uri)) {
            Log.e(getClass().getName(),"receiveMessageAck: Uri is NULL/empty ==> Exiting");
            return;
        }
        Log.d(getClass().getName(),"receiveMessageAck: Uri = " + uri);

        // check return code
        if(retCode != 200) {
            // Any other code marks the queue dirty, records the user as OFFLINE and stores the
            // code on the queued item. The item stays queued until the user is next reported
            // ONLINE.
            Log.d(getClass().getName(),"receiveMessageAck: Mark Uri Queue DIRTY");
            UserQueue userQueue = queuesMap.get(uri);
            userQueue.setDirty(true);
            //Set the user's status to OFFLINE
            Log.d(getClass().getName(),"receiveMessageAck: Set user OFFLINE");
            this.presenceList.put(uri, OFFLINE_STATUS);
            //Mark the status of the message with SIP_CODE. It will be delivered again
            Log.d(getClass().getName(),"receiveMessageAck: Mark the specific message status to " + retCode);
            boolean statusUpdated = false;
            for(ARMStruct msg : userQueue.getMessagesQueue()) {
                if(msg.getUid() == uid && msg.getMessageType() == type) {
                    msg.setSendStatus(retCode);
                    statusUpdated = true;
                    break;
                }
            }
            if(statusUpdated) {
                Log.d(getClass().getName(),"receiveMessageAck: Message " + uid + " is now set to " + retCode);
            } else {
                Log.e(getClass().getName(),"receiveMessageAck: Message " + uid + "'s status could not be updated ");
            }
        } else {
            // This must run before the mapping is cleared, since removal looks up the URI through
            // it. Once the mapping is cleared, a repeated ack for this item finds no URI and exits
            // at the check above.
            removeMsgFromUserQueue(uid, type);
            messagesMap.put(IdManager.getInstance().getId(uid, type), null);
        }
    }

    /**
     * Try to send a message
     * @param msg message to send
     */
    private void sendMessage(ARMStruct msg) {

        //Prepare for adding to Map
        IdManager.getInstance().storeMessageId(msg.getUid(), msg.getMessageType());
        // Every attempt, resends included, issues a new id and maps it to the URI before anything
        // is sent, so an ack can find the queue. The mapping is made even when the payload is
        // null. Example: MESSAGE 5 is first sent as id 1 and later resent as id 8; afterwards only
        // id 8 is found.
        messagesMap.put(IdManager.getInstance().getId(msg.getUid(), msg.getMessageType()), msg.getUri());

        // Sending waits until updateMsgInUserQueue supplies a payload.
        if(msg.getMessage() == null) {
            //In the case when FILE is not YET opened (therefore its data (payload) is still null
            //do not attempt to send the message
            Log.d(getClass().getName(),"sendMessage: Message " + msg.getUid() + " is not ready. Payload is null");
            return;
        }

        try {
            switch (msg.getMessageType()) {
                case MESSAGE:
                    // Text passes 0 and files pass 2 as the second argument.
                    if(!msg.isFile()) {
                        Log.e(getClass().getName(),": Sending MESSAGE " + msg.getUid());
                        SipService.getInstance().getMessagingService().sendMessage(msg.getMessage(), MessageStruct.TYPE_TEXT, msg.getUid(), msg.getUri(), msg.getAccID());

                    } else {
                        Log.e(getClass().getName(),": Sending FILE " + msg.getUid());
                        SipService.getInstance().getMessagingService().sendMessage(msg.getMessage(), MessageStruct.TYPE_FILE, msg.getUid(), msg.getUri(), msg.getAccID());
                    }
                    break;
                case INVITATION: {
                    Log.e(getClass().getName(),": Sending INVITATION " + msg.getUid());
                    // Payload and URI go as byte arrays with their lengths. The URI is encoded
                    // with the platform default charset, and the account id is narrowed to int.
                    SipService.getInstance().getInvitationService().sendSInvitation(msg.getMessage(), msg.getMessage().length, (int) msg.getAccID(), msg.getUri().getBytes(), msg.getUri().getBytes().length, msg.getUid());
                }
                break;
                case INVITATION_DELETE: {
                    Log.e(getClass().getName(),": Sending INVITATION_DELETE " + msg.getUid());
                    SipService.getInstance().getInvitationService().sendInvitationDelete(msg.getMessage(), msg.getMessage().length, (int) msg.getAccID(), msg.getUri().getBytes(), msg.getUri().getBytes().length, msg.getUid());
                }
                break;
                case INVITATION_RESPONSE:
                    Log.e(getClass().getName(),": Sending INVITATION_RESPONSE " + msg.getUid());
                    SipService.getInstance().getInvitationService().sendSInvitationResponse(msg.getMessage(), msg.getMessage().length, (int) msg.getAccID(), msg.getUri().getBytes(), msg.getUri().getBytes().length, msg.getUid());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A failed send is only logged, and the item stays queued.
            Log.e(getClass().getName(),"sendMessage Exception: " + e.getMessage());
        }
    }

    /**
     * Remove the queue of messages for a URI.
     * @param uri
     */
    public void removeMessagesForUri(String uri) {
        Log.d(getClass().getName(),"removeMessagesForUri: Remove messages for " + uri);
        // The key is kept with an empty queue, so every pending item for the URI is dropped.
        if(uri == null || uri.equalsIgnoreCase("")) {
            Log.e(getClass().getName(),"removeMessagesForUri: Received URI is null or empty");
            return;
        }

        queuesMap.put(uri, new UserQueue());
    }

    /**
     * Remove all messages from the queue that have a date smaller than this.
     * @param timestamp TimeStamp of the oldest message not to be deleted as an integer value cast
     */
    public void deleteMessagesBeforeDate(int timestamp, String ignoreUri) {
        // Drops only MESSAGE items that have a nonzero creation date below timestamp and a URI
        // that differs from ignoreUri, ignoring case. Example: timestamp 1000 drops one dated 999
        // and keeps ones dated 1000 or 0. A null ignoreUri excludes nothing.
        Log.d(getClass().getName(),"deleteMessagesBeforeDate: date = " + timestamp + "; Ignored uri = " + ignoreUri);

        //Loop through all queues
        for(Map.Entry<String, UserQueue> entry : queuesMap.entrySet()) {

            //Get the url and the queue of messages
            String uri = entry.getKey();
            Queue<ARMStruct> messagesQueue = entry.getValue().getMessagesQueue();

            List<ARMStruct> toDelete = new LinkedList<ARMStruct>();
            for(ARMStruct msg : messagesQueue) {
                if(msg.getMessageType() == ARMStruct.ARM_TYPE.MESSAGE && msg.getCreationDate() != 0) {
                    if(msg.getCreationDate() < timestamp && !msg.getUri().equalsIgnoreCase(ignoreUri)) {
                        //For the messages that have date smaller than the given one, mark them for deleting
                        //(can't be deleted here due to exception)
                        toDelete.add(msg);
                    }
                }
            }
            //Remove the messages from the queue
            messagesQueue.removeAll(toDelete);

            //Add the changed, or empty queue to the map. Replace the existing one.
            queuesMap.put(uri, new UserQueue(messagesQueue));
        }
    }

    /**
     * Get all the URIs that have unsent invitations
     */
    public synchronized List<String> getUrisWithUnsentInvitations() {
        // Each URI appears once, at its first invitation, response or deletion item. The order
        // follows HashMap iteration and is not defined.
        List<String> uris = new ArrayList<String>();
        //Loop through all queues
        for(Map.Entry<String, UserQueue> entry : queuesMap.entrySet()) {

            //Get the url and the queue of messages
            String uri = entry.getKey();
            Queue<ARMStruct> messagesQueue = entry.getValue().getMessagesQueue();
            if (messagesQueue != null && !messagesQueue.isEmpty()) {
                for (ARMStruct msg : messagesQueue) {
                    if (msg.getMessageType() == ARMStruct.ARM_TYPE.INVITATION ||
                            msg.getMessageType() == ARMStruct.ARM_TYPE.INVITATION_RESPONSE ||
                            msg.getMessageType() == ARMStruct.ARM_TYPE.INVITATION_DELETE) {
                        uris.add(uri);
                        break;
                    }
                }
            }
        }
        Log.d(getClass().getName(),"getUrisWithUnsentInvitations: URIs with unsent invitations are: " + uris.toString());
        return uris;
    }

    /**
     * Check if there are unsent messages for a given recipient
     * @param uri recipient's URI
     * @return
     */
    public synchronized boolean uriHasUnsentMessages(String uri) {

        Log.d(getClass().getName(),"uriHasUnsentMessages: Checking for " + uri + " 's unsent messages");

        if(uri == null || uri.equalsIgnoreCase("")) {
            Log.e(getClass().getName(),"uriHasUnsentMessages: Received URI is null or empty");
            return false;
        }

        // A URI never seen has no queue and counts as having nothing pending.
        if(!queuesMap.containsKey(uri)) {
            return false;
        }
        return !queuesMap.get(uri).isEmpty();
    }

    /**
     * Returns if the message is currently being reSent by engine.
     * @param uid
     * @param messageType
     * @return false by default
     */
    public boolean isMessageProcessing(int uid, ARMStruct.ARM_TYPE messageType) {
        // True only when the item is at the head of its recipient's queue. An item waiting behind
        // others, or one never sent and so without an id, gives false.
        Log.d(getClass().getName(),"isMessageProcessing: Check msg with id = " + uid + "; type = " + messageType.name());
        //Get the returned id, associated with the given uid and messageType
        int tmpId = IdManager.getInstance().getId(uid, messageType);
        if(tmpId == -1) {
            return false;
        }
        //Get the recipient's uri that is mapped with the given id
        String uri = messagesMap.get(tmpId);
        if(!queuesMap.containsKey(uri)) {
            return false;
        } else {
            Queue<ARMStruct> messagesQueue = queuesMap.get(uri).getMessagesQueue();
            if(messagesQueue == null || messagesQueue.isEmpty()) {
                return false;
            } else {
                //Get the next item in the processing queue
                ARMStruct msg = messagesQueue.peek();
                //Return if it matches the given id and type
                return (msg.getUid() == uid && msg.getMessageType() == messageType);
            }
        }
    }
}
