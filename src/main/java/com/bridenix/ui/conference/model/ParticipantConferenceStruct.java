package com.bridenix.ui.conference.model;

/**
 * A conference the user takes part in (row of the participant-conference table). Two structs are
 * the same conference when their numbers are equal, whatever their ids, labels or admins.
 */
public class ParticipantConferenceStruct {

    private long id = -1;
    private final String label;
    private final String number;
    private final String admin;

    public ParticipantConferenceStruct(String label, String number, String adminUri) {
        this.label = label;
        this.number = number;
        this.admin = adminUri;
    }

    public ParticipantConferenceStruct(long id, String label, String number, String adminName) {
        this(label, number, adminName);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParticipantConferenceStruct)) {
            return false;
        }
        String other = ((ParticipantConferenceStruct) o).number;
        return number == null ? other == null : number.equals(other);
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public String toString() {
        return "Conference " + number + " (" + label + ", admin " + admin + ")";
    }
}
