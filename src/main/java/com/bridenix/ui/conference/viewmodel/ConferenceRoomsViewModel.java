/*
 * Loads every conference stored in the local database and posts the list to
 * conferencesRoomsLiveData, reporting a database failure as FetchInformationException; all other
 * conference operations come from the base class.
 */
package com.bridenix.ui.conference.viewmodel;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.model.ConferenceExceptions;
import com.bridenix.utils.Log;

import java.util.List;

public class ConferenceRoomsViewModel extends BaseConferenceViewModel {

    protected MutableLiveData<List<ConferenceData>> conferencesRoomsLiveData;

    public ConferenceRoomsViewModel(Application application) {
        super(application);
        conferencesRoomsLiveData = new MutableLiveData<>();
    }

    public MutableLiveData<List<ConferenceData>> getConferencesRoomsLiveData() {
        return conferencesRoomsLiveData;
    }

    public void fetchConferenceRooms() {
        try {
            // The query runs on the caller's thread; postValue then hands the list to observers on
            // the main thread.
            List<ConferenceData> list = ServiceProvider.getDatabaseProvider().getConferenceDBHelper().listConferences();
            conferencesRoomsLiveData.postValue(list);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "fetchConferenceRooms Exception", e);
            exceptionLiveData.postValue(new ConferenceExceptions.FetchInformationException());
        }

    }
}
