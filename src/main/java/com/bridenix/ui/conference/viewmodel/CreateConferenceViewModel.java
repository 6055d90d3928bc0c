/*
 * Supplies the contacts that can be chosen for a conference: the buddy list, minus any contacts
 * already in that conference when one exists. The result goes to contactsLiveData, and any failure
 * is posted as FetchInformationException.
 */
package com.bridenix.ui.conference.viewmodel;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.conference.model.ConferenceExceptions;
import com.bridenix.utils.Log;

import java.util.List;

public class CreateConferenceViewModel extends BaseConferenceViewModel {

    protected MutableLiveData<List<ContactStruct>> contactsLiveData;

    public CreateConferenceViewModel(Application application) {
        super(application);
        contactsLiveData = new MutableLiveData<>();
    }

    public MutableLiveData<List<ContactStruct>> getContactsLiveData() {
        return contactsLiveData;
    }

    public void fetchContacts(long conferenceId) {
        try {
            List<ContactStruct> contacts = ServiceProvider.getDatabaseProvider().getContactsDBHelper().getBuddyList();
            // An id of -1 means no stored conference, so the whole buddy list is offered.
            // Otherwise removeAll drops, in place from the list getBuddyList returned, every
            // contact equal by equals to a current participant. For example, buddies A, B and C
            // with B already in the conference post A and C.
            if (conferenceId != -1) {
                List<ContactStruct> conferenceContacts = ServiceProvider.getDatabaseProvider().getConferenceContactDBHelper().getContacts(conferenceId);
                contacts.removeAll(conferenceContacts);
            }
            contactsLiveData.postValue(contacts);
        } catch (Exception e) {
            Log.e(TAG, "fetchContacts Exception", e);
            exceptionLiveData.postValue(new ConferenceExceptions.FetchInformationException());
        }
    }
}
