/*
 * Implements the presence binder service on top of a SIP service. It keeps a list of buddy URIs it
 * has subscribed, compared without regard to case, and hands each new subscription or removal to
 * the static pjService on the service's executor. Bulk adding runs on that executor and takes URIs
 * from the contacts database and from the auto-resend engine's unsent invitations. Bulk removal
 * drops every subscription on logout and otherwise keeps URIs that still have unsent messages.
 * Online status, last-seen data and monitoring are passed to a PresenceManager that the
 * constructor creates.
 */
package com.bridenix.service.impl;

import android.os.RemoteException;

import com.bridenix.api.ISipPresenceService;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.service.PresenceManager;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ISipPresenceServiceImpl extends ISipPresenceService.Stub {

    /** Field holds sip service. **/
    private SipService mService = null;
    /**
     * Created in the constructor and not reassigned in this class; status queries and monitoring
     * calls are passed to it.
     */
    private PresenceManager presenceManager;
    /**
     * URIs already handed to pjService for subscription. addBuddy and removeBuddy also lock on
     * this list, so it is the shared lock for check-then-modify steps.
     */
    private List<String> subscribedUris = new ArrayList<String>();

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    public ISipPresenceServiceImpl(SipService service) {
        mService = service;
        presenceManager = new PresenceManager();
    }

    /*
     *  Add buddies for tracking their presence status - IsOnline or not;
     */
    public void addBuddiesForPresenceStatus() throws RemoteException {

        if (mService == null) {
            return;
        }

        // Both stages run in one runnable on the executor thread. An exception from addBuddies
        // skips addURIsForInvitations, because the catch only logs it.
        mService.getExecutor().post(new SipService.SipRunnable("addBuddiesForPresenceStatus") {

            @Override
            protected void doRun() throws SipService.SameThreadException {
                try {
                    addBuddies();
                    addURIsForInvitations();
                } catch (Exception e) {
                    Log.e(ISipPresenceServiceImpl.class.getName(), "addBuddiesForPresenceStatus Exception: " + e.toString());
                }
            }

        });

    }

    /**
     * With logout true every recorded URI is removed. With logout false only URIs with no unsent
     * messages in the auto-resend engine are removed.
     */
    public void removeBuddiesForPresenceStatus(boolean logout) throws RemoteException {
        
        if( mService == null ) {
            return;
        }
        
        Log.e(getClass().getName(), "REMOVE BUDDIES");
        
        if( subscribedUris == null ) {
            return;
        }
        
        if( subscribedUris.size() == 0 ) {
            return;
        }
        
        Log.e(getClass().getName(), "SUBSCRIBED URIS SIZE:" + subscribedUris.size());
        
        Log.e(getClass().getName(), "FOR LOGOUT:" + logout);
        
        // The loop walks a copy because removeBuddy deletes from subscribedUris. Iterating the
        // live list while removing would throw ConcurrentModificationException.
        List<String> tmpList = new ArrayList<String>();
        tmpList.addAll(subscribedUris);
        
        for( String currentSubscribedUri: tmpList ) {
            
            Log.e(getClass().getName(), "C URI:" + currentSubscribedUri);
            
            if( logout ) {
                Log.e(getClass().getName(), "DELETING");
                // removeBuddy only changes the list when pjService is set, so without it every URI
                // stays recorded.
                removeBuddy(currentSubscribedUri);
            } else {
                
                // not for logout. Delete only if there are no unsent messages
                
                AutoResendMessageEngine autoResendEngine = AutoResendMessageEngine.getInstance();
                
                // keep the subscription while the uri still has unsent messages
                if( autoResendEngine.uriHasUnsentMessages( currentSubscribedUri ) )  {
                    
                } else {
                    
                    Log.e(getClass().getName(), "DELETING");
                    removeBuddy(currentSubscribedUri);
                }
                
               
            }
            
        }
        
        
    }

    /**
     * Get last seen info for the user.
     * @param userUri user uri
     */
    public String getLastSeen(String userUri) throws RemoteException {
        if (presenceManager == null) {
            Log.d(getClass().getName(), "getLastSeen: PresenceManager is NULL");
            return null;
        }
        String result = presenceManager.getLastSeen(userUri);
        Log.d(getClass().getName(), "getLastSeen: "+result);
        return result;
    }
    
    /**
     * Returns false when there is no presence manager, so callers cannot tell that case from an
     * offline buddy.
     */
    public boolean getBuddyStatus(String buddyUri) throws RemoteException {
        if(   presenceManager == null ) {
            Log.d(getClass().getName(), "getBuddyStatus: PresenceManager is NULL");
            return false;
        }
        boolean result = presenceManager.isUserOnline(buddyUri);
        Log.d(getClass().getName(), "getBuddyStatus: buddyUri="+buddyUri+";  Result="+result);
        return result;
    }

    public int addBuddy(final String buddyUri) throws RemoteException {
        
        Log.e(getClass().getName(), "addBuddy: " + buddyUri);
        
        if(subscribedUris == null)  {
            subscribedUris = new ArrayList<String>();
        }
        
        // Holding the lock makes the duplicate check and the add one step with respect to
        // removeBuddy. The pjService call itself runs later on the executor, after the lock is
        // released.
        synchronized( subscribedUris ) {
            if( isSubscribedForUri( buddyUri ) == null ) {
                
                // Without a started SIP stack nothing is recorded, so a later call can subscribe
                // the uri again. The method returns 0 whether or not anything was added.
                if (SipService.pjService != null && SipService.isSipStackStarted) {
                    
                    subscribedUris.add(buddyUri);
                    
                    // The URI is recorded before the stack has processed it, so a concurrent
                    // removeBuddy can queue a removal ahead of the stack finishing the add.
                    mService.getExecutor().execute(new SipService.SipRunnable("addBuddy") {
                        @Override
                        protected void doRun() throws SipService.SameThreadException {
                            SipService.pjService.addBuddy(buddyUri);
                        }
                    });
                } 
            }
        }
        
        return 0;
        
    }
    
    /**
     * Returns the stored spelling of a matching URI, or null. For example, with "sip:Bob@host"
     * stored, a query for "sip:bob@host" returns "sip:Bob@host". removeBuddy needs that exact
     * string to delete the entry from the list.
     */
    private String isSubscribedForUri( String uri ) {
        
        Log.e(getClass().getName(), "isSubscribedForUri " + uri );
        
        if( subscribedUris == null ) {
            return null;
        }
        
        if( subscribedUris.size() == 0 ) {
            return null;
        }
        
        for( String currSubscribedUri : subscribedUris ) {
            if( currSubscribedUri.equalsIgnoreCase(uri) ) {
                return currSubscribedUri;
            }
        }
        
        return null;
        
    }

    /**
     * Unlike addBuddy, this does not check that the SIP stack has started, only that pjService is
     * set. The stored spelling is removed from the list, but the caller's buddyUri is what reaches
     * pjService. Always returns 0.
     */
    public int removeBuddy(final String buddyUri) throws RemoteException {
        
        Log.e(getClass().getName(), "removeBuddy " + buddyUri );
        
        // nothing has been subscribed yet
        if( subscribedUris == null ) {
            return 0;
        }
        
        synchronized( subscribedUris ) {
            String subscribedUri = isSubscribedForUri( buddyUri );
            if( subscribedUri != null ) {
                
                if (SipService.pjService != null) {
                    
                    subscribedUris.remove(subscribedUri);
                    
                    mService.getExecutor().execute(new SipService.SipRunnable("removeBuddy") {
                        @Override
                        protected void doRun() throws SipService.SameThreadException {
                            SipService.pjService.removeBuddy(buddyUri);
                        }
                    });
                }
                
            }
            
        }
        
        return 0;
    }

    /**
     * The result of addBuddy is discarded; this always returns 0.
     */
    @Override
    public int addBuddyForPresenceStatus(String buddyUri) throws RemoteException {
        Log.e(getClass().getName(), "addBuddyForPresenceStatus " + buddyUri );
        addBuddy(buddyUri);
        return 0;
    }

    @Override
    public void removeBuddyForPresenceStatus(String buddyUri) throws RemoteException {
        removeBuddy(buddyUri);
    }

    /**
     * Add all buddies to monitor their presence status.
     * @throws RemoteException
     */
    private synchronized void addBuddies() throws RemoteException {
        // Locks this instance, not subscribedUris, so it only serializes against
        // addURIsForInvitations and the other synchronized method.
        List<ContactStruct> buddies = mService.getDatabaseProvider().getContactsDBHelper()
                .getAvailableBuddyList();

        // UI availability is read once before the loop and applies to every buddy in this pass.
        boolean withoutUI = ! SettingsManager.isUIAvailable(mService);
        
        Log.e(getClass().getName(), "addBuddies. UI available = " + (! withoutUI) );
        
        for (ContactStruct buddy: buddies) { 
            
            // For example, with no UI and a buddy without unsent messages, the continue skips that
            // buddy. With a UI, every buddy reaches addBuddy, which ignores URIs that are already
            // subscribed.
            if( withoutUI )  {
                
                AutoResendMessageEngine autoResendEngine = AutoResendMessageEngine.getInstance();
                
                // without UI, add only buddies that have unsent messages
                if( autoResendEngine.uriHasUnsentMessages( buddy.getUri() ) )  {
                }  else {
                    continue;
                }
            }
            
            addBuddy(buddy.getUri());
        }
    }
    
    /**
     * A URI with an unsent invitation that was already added from the contacts is skipped by the
     * duplicate check in addBuddy.
     */
    private synchronized void addURIsForInvitations() throws RemoteException  {
        
        Log.e(getClass().getName(), "addURIsForInvitations" );
        
        if (mService == null) {
            return;
        }
        
        AutoResendMessageEngine autoResendEngine = AutoResendMessageEngine.getInstance();
        
        List<String> urisWithUnsentInv = autoResendEngine.getUrisWithUnsentInvitations();
        
        for( String unsentInvitationUri: urisWithUnsentInv)  {
            addBuddy( unsentInvitationUri );
        }
                
    }

    @Override
    public void startMonitoring() throws RemoteException {

        if (mService == null) {
            return;
        }

        // The manager receives the service itself. stopMonitoring below takes no arguments.
        presenceManager.startMonitoring(this.mService);
    }

    @Override
    public void stopMonitoring() throws RemoteException {

        if (mService == null) {
            return;
        }

        presenceManager.stopMonitoring();
    }
    
    @Override
    public void resetBuddiesStatus() throws RemoteException {
        Log.d(getClass().getName(), "resetBuddiesStatus: Method was invoked!");
        if (presenceManager == null) {
            return;
        }
        presenceManager.resetBuddiesStatus();
    }

    /**
     * Not part of the binder interface. It only forwards a buddy's new state text and last-online
     * value to the presence manager, and it does nothing if there is no manager.
     */
    public void changeBuddyState(String uri, String text, long lastOnline) {
        if (presenceManager == null) {
            return;
        }
        
        presenceManager.changeBuddyState(uri, text, lastOnline);
    }

}
