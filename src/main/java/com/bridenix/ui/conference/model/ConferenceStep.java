/*
 * A screen reads operation and type to decide its next move, as ConfDetailsFragment does when it
 * follows a remote participant removal with a local one.
 */
package com.bridenix.ui.conference.model;

import com.bridenix.database.contacts.ContactStruct;

import java.util.List;

/**
 * One finished step of a conference operation, done on the server (REMOTE) or in the local
 * database (LOCAL), with the room and the participants it concerned.
 */
public class ConferenceStep {

    public enum ConferenceOperation {
        CREATE_CONFERENCE, DELETE_CONFERENCE, ADD_PARTICIPANTS, DELETE_PARTICIPANT, UNDEFINED
    }

    public enum OperationType {
        LOCAL, REMOTE, UNDEFINED
    }

    private final ConferenceData conferenceInfo;
    private final List<ContactStruct> participants;
    private final ConferenceOperation operation;
    private final OperationType type;

    /**
     * Leaves participants null, so callers of getParticipants must expect null for steps built
     * this way.
     */
    public ConferenceStep(ConferenceData conferenceInfo, ConferenceOperation operation, OperationType type) {
        this(conferenceInfo, null, operation, type);
    }

    public ConferenceStep(ConferenceData conferenceInfo, List<ContactStruct> participants,
                          ConferenceOperation operation, OperationType type) {
        this.conferenceInfo = conferenceInfo;
        // The list is stored as given, not copied, so later changes to it show through the step.
        this.participants = participants;
        this.operation = operation;
        this.type = type;
    }

    public ConferenceOperation getOperation() {
        return operation;
    }

    public OperationType getType() {
        return type;
    }

    public ConferenceData getConferenceInfo() {
        return conferenceInfo;
    }

    public List<ContactStruct> getParticipants() {
        return participants;
    }
}
