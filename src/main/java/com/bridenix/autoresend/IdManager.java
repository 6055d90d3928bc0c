package com.bridenix.autoresend;

import com.bridenix.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to keep track of Messages created by us.
 * When SIP engine receives an IM acknowledgment, it only sends us the type of the message
 * and the id.
 */

public class IdManager {

    /**
     * Shared across all types. Issued ids start at 1, so -1 from getId always means unknown.
     */
    private int messageId = 0;

    private static IdManager instance;
    private Map<String, Integer> idMap = new HashMap<String, Integer>();

    public static IdManager getInstance() {
        if(instance == null) {
            instance = new IdManager();
        }
        return instance;
    }
    private IdManager() {}

    /**
     * The key joins type name and uid, e.g. MESSAGE_5. Each call issues a new id and replaces the
     * previous one for that key, so only the latest send can be looked up.
     */
    public void storeMessageId(int oldId, ARMStruct.ARM_TYPE messageType) {
        String key = messageType.name() + "_" + oldId;
        messageId++;
        idMap.put(key, messageId);
        Log.d(getClass().getName(),"storeMessageId: {" + key + ", " + messageId + "}");
    }

    public int getId(int oldId, ARMStruct.ARM_TYPE messageType) {
        String key = messageType.name() + "_" + oldId;
        if(idMap.containsKey(key)) {
            return idMap.get(key);
        } else {
            Log.d(getClass().getName(),"getId: Unknown stored Id for key " + key);
            return -1;
        }
    }
}
