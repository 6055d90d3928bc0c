/*
 * Applies the effects of the server's conference and group sync replies to the running service.
 * Each public method that needs the service fetches the SipService singleton and returns without
 * effect when none is running. forceConfStop and endHiddenCalls decide from what the database
 * already holds, so the hidden flags must be stored before they run. Call lookups and hangups go
 * through getCalls and hangup, which turn a RemoteException into an empty array or a log line, so
 * one failure does not stop a loop.
 */
package com.bridenix.service.firebase.util;

import android.content.Context;
import android.os.RemoteException;

import com.bridenix.api.SipCallSession;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.conference.database.ParticipantConferenceDatabaseHelper;
import com.bridenix.ui.conference.model.ParticipantConferenceStruct;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.util.List;

/**
 * What the replies of the conference and group syncs change: contacts, calls and the account.
 */
public class SyncConfAndGroupsUtil {

    /**
     * Hangs up the calls to those of the conferences that are now hidden.
     */
    public static void forceConfStop(List<ParticipantConferenceStruct> conferences) {
        SipService service = SipService.getInstance();
        // A null list is taken as nothing to stop.
        if (service == null || conferences == null) {
            return;
        }
        ParticipantConferenceDatabaseHelper conferenceDBHelper = service.getDatabaseProvider().getParticipantConferenceDBHelper();
        for (ParticipantConferenceStruct conference : conferences) {
            // Only conferences flagged hidden in the database count. The open calls are fetched
            // again for each such conference.
            if (conferenceDBHelper.isConfHidden(conference.getNumber())) {
                for (SipCallSession call : getCalls(service)) {
                    // Matches by substring, e.g. a remote contact "<sip:1234@host>" matches
                    // conference number 1234.
                    if (call.getRemoteContact() != null && call.getRemoteContact().contains(conference.getNumber())) {
                        hangup(service, call);
                    }
                }
            }
        }
    }

    /**
     * The server has reset or suspended the user: the account is signed out and kept out.
     */
    public static void signOut(Context context) {
        AccountConnectivity.getInstance(context).signOutProfileWithUri(SettingsManager.getUserUri(context), true);
    }

    public static void stopSipStack() {
        SipService service = SipService.getInstance();
        if (service == null) {
            return;
        }
        try {
            service.binder.sipStop();
        } catch (RemoteException e) {
            Log.e(SyncConfAndGroupsUtil.class.getName(), "stopSipStack Exception: " + e.getMessage());
        }
    }

    public static void updateContactVisibility(Context context, String serial, boolean visible) {
        SipService service = SipService.getInstance();
        if (service == null) {
            return;
        }
        // The stored flag is the inverse of visible. The serial is first turned into the contact's
        // URI.
        service.getDatabaseProvider().getContactsDBHelper().updateBuddyHidden(Sanitizer.getUriFromSerial(serial, context), !visible);
    }

    /**
     * Removes the contact and stops following its presence.
     */
    public static void deleteContact(Context context, String serial) {
        SipService service = SipService.getInstance();
        if (service == null) {
            return;
        }
        String uri = Sanitizer.getUriFromSerial(serial, context);
        // The row is removed before the presence call. If that call fails, the contact is still
        // gone and the failure is only logged.
        service.getDatabaseProvider().getContactsDBHelper().deleteSuspendedContact(uri);
        try {
            service.getPresenceService().removeBuddyForPresenceStatus(uri);
        } catch (RemoteException e) {
            Log.e(SyncConfAndGroupsUtil.class.getName(), "deleteContact Exception: " + e.getMessage());
        }
    }

    /**
     * Hangs up the calls with contacts that are now hidden.
     */
    public static void endHiddenCalls() {
        SipService service = SipService.getInstance();
        if (service == null) {
            return;
        }
        ContactsDatabaseHelper contactsDBHelper = service.getDatabaseProvider().getContactsDBHelper();
        for (SipCallSession call : getCalls(service)) {
            // A call with no remote contact cannot be matched to a contact and is left running.
            if (call.getRemoteContact() == null) {
                continue;
            }
            // The URI is sanitized to match the stored form. A contact not in the database gives
            // null, and its call is kept.
            ContactStruct contact = contactsDBHelper.getContactWithUri(Sanitizer.sanitizeUri(call.getRemoteContact()));
            if (contact != null && contact.isHidden()) {
                hangup(service, call);
            }
        }
    }

    private static SipCallSession[] getCalls(SipService service) {
        try {
            return service.binder.getCalls();
        } catch (RemoteException e) {
            // An empty array makes the callers' loops run zero times.
            return new SipCallSession[0];
        }
    }

    private static void hangup(SipService service, SipCallSession call) {
        try {
            service.binder.hangup(call.getCallId(), 0);
        } catch (RemoteException e) {
            Log.e(SyncConfAndGroupsUtil.class.getName(), "hangup Exception: " + e.getMessage());
        }
    }
}
