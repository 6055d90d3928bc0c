package com.bridenix.ui.conference.model;

import java.io.Serializable;

/**
 * A conference room the user administers: its local row id (-1 while it has none), label, number
 * and when it was last opened (-1 = never).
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
