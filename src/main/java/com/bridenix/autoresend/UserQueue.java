/*
 * Holds one user's pending ARMStruct messages in FIFO order, together with a dirty flag that
 * callers set and read; nothing in this class changes the flag on its own. Lookup and removal
 * match on both uid and message type, so entries with equal uids but different types are told
 * apart.
 */
package com.bridenix.autoresend;

import com.bridenix.utils.Log;

import java.util.LinkedList;
import java.util.Queue;

public class UserQueue {

    private Queue<ARMStruct> messagesQueue;
    private boolean dirty;

    public UserQueue() {
        messagesQueue = new LinkedList<ARMStruct>();
        dirty = false;
    }

    /**
     * Stores the caller's queue by reference, so changes made through this object appear in that
     * queue; the dirty flag keeps its default of false.
     */
    public UserQueue(Queue<ARMStruct> aMessagesQueue) {
        messagesQueue = aMessagesQueue;
    }

    public boolean contains(ARMStruct message) {

        // A null message, or a null or empty queue, gives false without calling Queue.contains,
        // which compares entries with ARMStruct.equals.
        if (message != null && !(messagesQueue == null || messagesQueue.isEmpty())) {
            return messagesQueue.contains(message);
        }

        return false;
    }

    public void addMessage(ARMStruct message) {

        Log.d(getClass().getName(), "addMessage: Add message " + message.getUid());
        // Creates the queue on first use, so an object built with a null queue still accepts
        // messages.
        if (messagesQueue == null) {
            messagesQueue = new LinkedList<ARMStruct>();
        }
        messagesQueue.add(message);
    }

    public ARMStruct getMessageById(int anId, ARMStruct.ARM_TYPE aType) {

        for (ARMStruct message : messagesQueue) {
            if (message.getUid() == anId && message.getMessageType() == aType) {
                return message;
            }
        }

        return null;
    }

    public boolean removeMessageById(int anId, ARMStruct.ARM_TYPE aType) {

        Log.d(getClass().getName(), "removeMessage: Remove message " + anId);

        ARMStruct removeMessage = null;

        // The loop does not stop at a hit, so when several entries match, the last one is chosen.
        // getMessageById returns the first.
        for (ARMStruct message : messagesQueue) {
            if (message.getUid() == anId && message.getMessageType() == aType) {
                removeMessage = message;
            }
        }

        if (removeMessage != null) {
            messagesQueue.remove(removeMessage);
        } else {
            return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return messagesQueue.isEmpty();
    }

    public Queue<ARMStruct> getMessagesQueue() {
        return messagesQueue;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean aDirty) {
        this.dirty = aDirty;
    }
}
