package com.bridenix.ui.conference.model;

import java.io.Serializable;

/**
 * A conference room the user administers (row of the CONFERENCE table). An id of -1 means the room
 * has no local row yet; a last access of -1 means it was never opened.
 */
public class ConferenceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String label;
    private final String number;
    private final long lastAccessed;

    public ConferenceData(long id, String label, String number) {
        this(id, label, number, -1);
    }

    public ConferenceData(long id, String label, String number, long lastAccessed) {
        this.id = id;
        this.label = label;
        this.number = number;
        this.lastAccessed = lastAccessed;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }
}
