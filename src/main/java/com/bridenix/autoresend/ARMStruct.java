/*
 * Holds one record for the auto-resend package: a target uri, a raw byte payload, an id, an
 * account id, a kind from ARM_TYPE and an integer creation date, plus a send status and two flags.
 * Two records count as the same when id, kind and uri match, with the uri compared ignoring case,
 * so a record can be found again in hash-based collections.
 */
package com.bridenix.autoresend;

import java.util.Objects;

public class ARMStruct {

    public enum ARM_TYPE {
        BASE,
        MESSAGE,
        INVITATION,
        INVITATION_DELETE,
        INVITATION_RESPONSE,
        UNKNOWN
    }

    private String uri;
    private byte [] message;
    private int uid;
    private int sendStatus;
    private long accID;
    private int creationDate;
    private ARM_TYPE messageType;
    private boolean isFile;
    private boolean isReady;

    /**
     * Send status starts at 0, the file flag at false and the ready flag at true; every other
     * field takes its argument as given.
     */
    public ARMStruct(String _uri, byte [] _message, int _id, long _accID, ARM_TYPE _type, int _creationDate){
        uri = "";
        message = null;
        uid = -1;
        sendStatus = 0;
        accID = 0;
        creationDate = 0;
        messageType = ARM_TYPE.UNKNOWN;
        isFile = false;
        isReady = true;

        uri = _uri;
        message = _message;
        uid = _id;
        setAccID(_accID);
        messageType = _type;
        creationDate = _creationDate;

    }

    public String getUri() {
        return uri;
    }

    public void setUri(String _uri) {
        this.uri = _uri;
    }

    public byte [] getMessage() {
        return message;
    }

    public void setMessage(byte [] _message) {
        this.message = _message;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int _id) {
        this.uid = _id;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int _sendStatus) {
        this.sendStatus = _sendStatus;
    }

    public long getAccID() {
        return accID;
    }

    public void setAccID(long accID) {
        this.accID = accID;
    }

    public ARM_TYPE getMessageType() {return messageType;}

    public void setMessageType(ARM_TYPE messageType) {this.messageType = messageType;}

    public int getCreationDate() {return creationDate;}

    public void setCreationDate(int creationDate) {this.creationDate = creationDate;}

    public boolean isFile() {
        return isFile;
    }

    // Only plain messages can carry a file
    public void setFile(boolean file) {
        // The flag is settled here and is not recomputed if the type changes later, so set the
        // type first; for example, on an INVITATION record setFile(true) stores false.
        this.isFile = (getMessageType() == ARM_TYPE.MESSAGE) && file;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        this.isReady = ready;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ARMStruct){
            ARMStruct arms = (ARMStruct) obj;
            // Records with uris "Sip:A" and "sip:a" and the same id and kind are equal.
            return (arms.getUid() == this.getUid()) && (arms.getMessageType() == this.getMessageType()) && arms.getUri().equalsIgnoreCase(this.getUri());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Only fields that equals() compares exactly, so equal objects hash alike
        return Objects.hash(uid, messageType);
    }

    @Override
    public String toString() {
        // Leaves out the payload, account id, send status and ready flag.
        return "{id=" + uid + ", uri="+ uri + ", isFile="+ isFile + ", message type=" + messageType + "}";
    }
}
