/*
 * Extends the shared conference operations with data for one conference: its stored participant
 * contacts, the participant ids the server reports, and a last-access update. Participant contacts
 * come from the local database. The status list comes from a ConferenceTasks request whose JSON
 * reply is parsed into strings. Any failure goes to the inherited exceptionLiveData.
 */
package com.bridenix.ui.conference.viewmodel;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.model.ConferenceExceptions;
import com.bridenix.ui.conference.networking.ConferenceTasks;
import com.bridenix.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceDetailsViewModel extends BaseConferenceViewModel {

    /**
     * Contacts stored locally for one conference, set by fetchParticipantContacts.
     */
    protected MutableLiveData<List<ContactStruct>> participantsLiveData;

    /**
     * Strings from the server's participants array, set by getParticipantsStatus; each call posts
     * a new list that replaces the old one.
     */
    protected MutableLiveData<List<String>> onlineParticipantsLiveData;


    public ConferenceDetailsViewModel(Application application) {
        super(application);
        participantsLiveData = new MutableLiveData<>();
        onlineParticipantsLiveData = new MutableLiveData<>();
    }

    public MutableLiveData<List<ContactStruct>> getParticipantsLiveData() {
        return participantsLiveData;
    }

    public MutableLiveData<List<String>> getOnlineParticipantsLiveData() {
        return onlineParticipantsLiveData;
    }

    public void fetchParticipantContacts(Long conferenceId) {
        try {
            List<ContactStruct> list = ServiceProvider.getDatabaseProvider().getConferenceContactDBHelper().
                    getContacts(conferenceId);
            participantsLiveData.postValue(list);
        } catch (Exception e) {
            // Logs under the runtime class name rather than TAG.
            Log.e(this.getClass().getName(), "fetchParticipantsContacts Exception", e);
            exceptionLiveData.postValue(new ConferenceExceptions.FetchInformationException());
        }
    }

    public void getParticipantsStatus(final ConferenceData conferenceData) {
        ConferenceTasks.GetParticipantsStatus task = new ConferenceTasks.GetParticipantsStatus() {
            @Override
            public void onSuccess(byte[] response) {
                Log.d(TAG, "Get participants status REMOTE success");
                try {

                    // Expects a JSON object whose "participants" key holds an array. Bad JSON or a
                    // missing key throws into the catch below, so no list is posted. For example,
                    // {"participants":["a","b"]} posts a two-element list, and an empty array
                    // posts an empty list.
                    JSONObject resp = new JSONObject(new String(response));
                    JSONArray participants = resp.getJSONArray("participants");

                    List<String> participantsOnline = new ArrayList<>();
                    for (int i = 0; i < participants.length(); i++) {
                        participantsOnline.add(participants.getString(i));
                    }
                    onlineParticipantsLiveData.postValue(participantsOnline);

                } catch (Exception e) {
                    Log.e(TAG, "Get participants status REMOTE failed", e);
                    exceptionLiveData.postValue(new ConferenceExceptions.GenericConfException());
                }
            }

            @Override
            public void onError(int errorCode, byte[] response) {
                Log.e(TAG, "Get participants status REMOTE failed: " + errorCode);
                exceptionLiveData.postValue(new ConferenceExceptions.GenericConfException());
            }
        };
        // Only the conference number is sent.
        task.execute(conferenceData.getNumber());
    }

    public void updateLastConferenceAccess(ConferenceData conferenceData) {
        try {
            // Updates by conference number, not id. Success posts nothing; only a failure reaches
            // exceptionLiveData.
            ServiceProvider.getDatabaseProvider().getConferenceDBHelper().updateConferenceLastAccessed(conferenceData.getNumber());
        } catch (Exception e) {
            Log.e(TAG, "updateLastConferenceAccess Exception", e);
            exceptionLiveData.postValue(new ConferenceExceptions.GenericConfException());
        }
    }
}
