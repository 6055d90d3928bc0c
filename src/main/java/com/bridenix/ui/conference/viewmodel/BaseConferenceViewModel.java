/*
 * Shared view model base that runs conference operations against the app server and the local
 * database and reports each outcome through two LiveData streams. Each successful operation posts
 * a ConferenceStep naming the operation and whether it ran REMOTE or LOCAL. Each failure instead
 * posts a ConferenceExceptions subtype to exceptionLiveData, so observers must watch both streams.
 * Remote methods build a ConferenceTasks task whose onSuccess and onError callbacks post the
 * result. Local methods call the database helpers from ServiceProvider directly and catch any
 * exception. Subclasses add their own LiveData and fetch methods on top of these shared fields.
 */
package com.bridenix.ui.conference.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.bridenix.R;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.model.ConferenceExceptions;
import com.bridenix.ui.conference.model.ConferenceStep;
import com.bridenix.ui.conference.networking.ConferenceTasks;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BaseConferenceViewModel extends AndroidViewModel {

    /**
     * Application passed to the constructor, kept as a field for this class and its subclasses.
     */
    protected Application app;

    /**
     * Receives one ConferenceExceptions object per failed operation; the duplicate-label case
     * below builds one from a title and a message string resource id.
     */
    protected MutableLiveData<ConferenceExceptions.GenericConfException> exceptionLiveData;

    /**
     * Receives a ConferenceStep after each successful operation. postValue is used throughout, so
     * updates may come from background callbacks, and if several arrive before the main thread
     * runs, observers see only the latest.
     */
    protected MutableLiveData<ConferenceStep> conferenceOperationLiveData;

    /**
     * Log tag shared by this class and its subclasses.
     */
    public static final String TAG = "T4M_CONFERENCE_ACTIONS";


    public BaseConferenceViewModel(Application application) {
        super(application);
        this.app= application;
        exceptionLiveData = new MutableLiveData<>();
        conferenceOperationLiveData = new MutableLiveData<>();
    }

    public MutableLiveData<ConferenceExceptions.GenericConfException> getExceptionLiveData() {
        return exceptionLiveData;
    }

    public MutableLiveData<ConferenceStep> getConferenceOperationLiveData() {
        return conferenceOperationLiveData;
    }

    /**
     * Posts a step with no conference and UNDEFINED operation and type. This replaces the last
     * finished step, so an observer that reattaches does not receive that step again.
     */
    public void resetState(){
        conferenceOperationLiveData.postValue(new ConferenceStep(null, ConferenceStep.ConferenceOperation.UNDEFINED,
                ConferenceStep.OperationType.UNDEFINED));
    }


    //region Interaction with App server

    public void createConferenceRemote(final String conferenceLabel){

        //Check if db contains this conference label
        if(ServiceProvider.getDatabaseProvider().getConferenceDBHelper().getConferenceByLabel(conferenceLabel) != null){
            // A label already stored locally stops the call here, before any number is generated
            // or request sent; the error pairs the conference title string with the
            // duplicate-conference string.
            exceptionLiveData.postValue(new ConferenceExceptions.GenericConfException(R.string.CONFERENCE_TITLE,
                    R.string.duplicate_conf_error));
            return;
        }

        // 128 random bits from SecureRandom, written as non-negative lowercase hex. toString drops
        // leading zeros, so the number has at most 32 digits; a value of 255, for instance, would
        // give just "ff".
        final String conferenceNumber= new BigInteger(128,
                new SecureRandom()).toString(16);

        ConferenceTasks.CreateConferenceTask task = new ConferenceTasks.CreateConferenceTask(){
            @Override
            public void onSuccess(byte[] response) {
                Log.d(TAG, "Create conference REMOTE success");
                // The step carries id -1L, the same value CreateConferenceViewModel.fetchContacts
                // treats as no stored conference, plus the label and generated number that
                // createConferenceLocal takes as arguments.
                conferenceOperationLiveData.postValue(
                        new ConferenceStep(
                                new ConferenceData(-1L, conferenceLabel, conferenceNumber),
                                ConferenceStep.ConferenceOperation.CREATE_CONFERENCE,
                                ConferenceStep.OperationType.REMOTE
                        )
                );
            }

            @Override
            public void onError(int errorCode, byte[] response) {
                Log.e(TAG, "Create conference REMOTE failed: "+errorCode);
                exceptionLiveData.postValue(new ConferenceExceptions.AddConferenceException());
            }
        };
        // Arguments go in the order number, then label; both callbacks capture these as final
        // locals.
        task.execute(conferenceNumber,conferenceLabel);
    }

    public void deleteConferenceRemote(final ConferenceData conferenceInfo){
        ConferenceTasks.DeleteConferenceTask task = new ConferenceTasks.DeleteConferenceTask(){
            @Override
            public void onSuccess(byte[] response) {
                Log.d(TAG, "Delete conference REMOTE success");
                // The step carries the same ConferenceData passed in, which deleteConferenceLocal
                // accepts unchanged.
                conferenceOperationLiveData.postValue(
                        new ConferenceStep(conferenceInfo,
                                ConferenceStep.ConferenceOperation.DELETE_CONFERENCE,
                                ConferenceStep.OperationType.REMOTE
                        )
                );
            }

            @Override
            public void onError(int errorCode, byte[] response) {
                Log.e(TAG, "Delete conference REMOTE failed: "+errorCode);
                exceptionLiveData.postValue(new ConferenceExceptions.DeleteConferenceException());
            }
        };
        // Sends the number and label of the given conference; a null conferenceInfo throws here
        // before any request is made.
        task.execute(conferenceInfo.getNumber(), conferenceInfo.getLabel());
    }

    public void addParticipantsRemote(final ConferenceData confInfo, final List<ContactStruct> checkedContacts) {
        // Holds one serial id per contact, derived from its URI by Sanitizer; an empty contact
        // list still sends the empty array "[]".
        JSONArray participants = new JSONArray();
        String uri;
        for (ContactStruct c : checkedContacts) {
            uri = c.getUri();
            participants.put(Sanitizer.getSerialIdFromUri(uri));
        }
        Log.d(TAG, "Add participants: " + participants);


        ConferenceTasks.AddParticipantsTask task = new ConferenceTasks.AddParticipantsTask() {

            @Override
            public void onSuccess(byte[] response) {
                Log.d(TAG, "Add participants REMOTE success");
                // The step holds the original contact objects rather than the serial ids that were
                // sent, matching what addParticipantsLocal takes.
                conferenceOperationLiveData.postValue(
                        new ConferenceStep(confInfo, checkedContacts,
                                ConferenceStep.ConferenceOperation.ADD_PARTICIPANTS,
                                ConferenceStep.OperationType.REMOTE
                        )
                );
            }

            @Override
            public void onError(int errorCode, byte[] response) {
                Log.e(TAG, "Add participant REMOTE failed: "+errorCode);
                exceptionLiveData.postValue(new ConferenceExceptions.AddParticipantException());
            }
        };
        // The conference number goes first, then the array as JSON text, for example a two-element
        // array string for two checked contacts.
        task.execute(confInfo.getNumber(), participants.toString());

    }

    public void deleteParticipantRemote(final ConferenceData confInfo, final ContactStruct contact) {
        ConferenceTasks.DeleteParticipantTask task = new ConferenceTasks.DeleteParticipantTask(){
            @Override
            public void onSuccess(byte[] response) {
                Log.d(TAG, "Delete  participants REMOTE success");
                // A one-element list wraps the removed contact, so DELETE_PARTICIPANT steps have
                // the same list shape as ADD_PARTICIPANTS steps.
                conferenceOperationLiveData.postValue(
                        new ConferenceStep(confInfo, new ArrayList<ContactStruct>(){{
                            add(contact);
                        }},
                                ConferenceStep.ConferenceOperation.DELETE_PARTICIPANT,
                                ConferenceStep.OperationType.REMOTE
                        )
                );
            }

            @Override
            public void onError(int errorCode, byte[] response) {
                Log.e(TAG, "Delete participant REMOTE failed: "+errorCode);
                exceptionLiveData.postValue(new ConferenceExceptions.DeleteParticipantException());
            }
        };
        // Only one serial id is sent, not wrapped in a JSON array as in addParticipantsRemote.
        task.execute(confInfo.getNumber(), Sanitizer.getSerialIdFromUri(contact.getUri()));
    }

    //endregion

    //region Interaction with local DB


    public void createConferenceLocal(String conferenceLabel, String conferenceNumber){
        ConferenceData confData = null;
        try {
            // The helper returns the stored ConferenceData, and the step carries that object
            // rather than the raw label and number. Any exception posts AddConferenceException and
            // no step.
            confData = ServiceProvider.getDatabaseProvider().getConferenceDBHelper().
                    createConference(conferenceLabel, conferenceNumber);
            Log.d(TAG, "Create conference LOCAL success");
            conferenceOperationLiveData.postValue(
                    new ConferenceStep(confData,
                            ConferenceStep.ConferenceOperation.CREATE_CONFERENCE,
                            ConferenceStep.OperationType.LOCAL
                    )
            );
        } catch (Exception e) {
            Log.e(TAG, "createConferenceLocal Exception",e);
            exceptionLiveData.postValue(new ConferenceExceptions.AddConferenceException());
        }
    }

    public void deleteConferenceLocal(ConferenceData confInfo){
        try {
            // Removes the conference; on success the same ConferenceData comes back as a LOCAL
            // DELETE_CONFERENCE step.
            ServiceProvider.getDatabaseProvider().getConferenceDBHelper().deleteConference(confInfo);
            Log.d(TAG, "Delete conference LOCAL success");
            conferenceOperationLiveData.postValue(
                    new ConferenceStep(confInfo,
                            ConferenceStep.ConferenceOperation.DELETE_CONFERENCE,
                            ConferenceStep.OperationType.LOCAL
                    )
            );
        } catch (Exception e) {
            Log.e(TAG, "deleteConferenceLocal Exception",e);
            exceptionLiveData.postValue(new ConferenceExceptions.DeleteConferenceException());
        }
    }

    public void addParticipantsLocal(ConferenceData confInfo, List<ContactStruct> checkedContacts) {

        try {
            // Each contact is added under confInfo.getId(), so confInfo needs its database id. A
            // failure partway leaves the contacts added by earlier iterations in place and posts
            // AddParticipantException instead of a step.
            for (ContactStruct cs : checkedContacts) {
                ServiceProvider.getDatabaseProvider().getConferenceContactDBHelper().
                        addContact(confInfo.getId(), cs);
            }
            Log.d(TAG, "Add participants LOCAL success");
            conferenceOperationLiveData.postValue(
                    new ConferenceStep(confInfo, checkedContacts,
                            ConferenceStep.ConferenceOperation.ADD_PARTICIPANTS,
                            ConferenceStep.OperationType.LOCAL
                    )
            );
        } catch (Exception e) {
            Log.e(TAG, "addParticipantsLocal Exception",e);
            exceptionLiveData.postValue(new ConferenceExceptions.AddParticipantException());
        }
    }

    public void deleteParticipantLocal(ConferenceData confInfo, ContactStruct contact) {
        try {
            // Keyed by the conference's database id, like addParticipantsLocal; the step again
            // wraps the single contact in a list.
            ServiceProvider.getDatabaseProvider().getConferenceContactDBHelper().
                    deleteContact(confInfo.getId(), contact);
            Log.d(TAG, "Delete participants LOCAL success");
            conferenceOperationLiveData.postValue(
                    new ConferenceStep(confInfo,new ArrayList<ContactStruct>(){{
                        add(contact);
                    }},
                            ConferenceStep.ConferenceOperation.DELETE_PARTICIPANT,
                            ConferenceStep.OperationType.LOCAL
                    )
            );
        } catch (Exception e) {
            Log.e(TAG, "deleteParticipantLocal Exception", e);
            exceptionLiveData.postValue(new ConferenceExceptions.DeleteParticipantException());
        }
    }

    //endregion
}
