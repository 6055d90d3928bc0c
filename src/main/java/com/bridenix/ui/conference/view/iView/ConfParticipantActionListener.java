/*
 * Callback contract with two actions on one conference participant, reinviting or removing, each
 * receiving the conference and the contact.
 */
package com.bridenix.ui.conference.view.iView;

import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.ui.conference.model.ConferenceData;

public interface ConfParticipantActionListener {

    void reinviteParticipant(ConferenceData conferenceData, ContactStruct contact);

    void removeParticipant (ConferenceData conferenceData, ContactStruct contact);
}
