/*
 * A single instance, created on first use, holds three listener lists, one per interface. Each
 * notify method may be called from any thread. It posts one runnable to the main looper, and that
 * runnable walks the matching list as it stands when it runs. Because of this, a notify call
 * returns before any listener is told. A listener added before the runnable runs is also told, and
 * one removed before then is not.
 */
package com.bridenix.sinvitation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hub of the invitation events the invitation service reports: screens add themselves as
 * listeners and are told on the main thread.
 */
public class SInvitation {

    /**
     * Created on the first getInstance call. Because that method is synchronized, concurrent first
     * calls all get the same object.
     */
    private static SInvitation instance = null;

    /**
     * Bound to the main looper, so every notification reaches listeners on the main thread
     * whatever thread called notify.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let a listener remove itself inside its callback without breaking the
     * loop that is calling it.
     */
    private final List<ISInvitationReceivedListener> receivedListeners = new CopyOnWriteArrayList<ISInvitationReceivedListener>();
    private final List<ISInvitationSentListener> sentListeners = new CopyOnWriteArrayList<ISInvitationSentListener>();
    private final List<ISInvitationDeleteReceivedListener> deleteReceivedListeners = new CopyOnWriteArrayList<ISInvitationDeleteReceivedListener>();

    private SInvitation() {
    }

    public static synchronized SInvitation getInstance(Context context) {
        if (instance == null) {
            instance = new SInvitation();
        }
        return instance;
    }

    public void addInvitationReceivedListener(ISInvitationReceivedListener listener) {
        // The contains check keeps a listener that is added twice from being told each event
        // twice.
        if (!receivedListeners.contains(listener)) {
            receivedListeners.add(listener);
        }
    }

    public void removeInvitationReceivedListener(ISInvitationReceivedListener listener) {
        receivedListeners.remove(listener);
    }

    public void addInvitationSentListener(ISInvitationSentListener listener) {
        if (!sentListeners.contains(listener)) {
            sentListeners.add(listener);
        }
    }

    public void removeInvitationSentListener(ISInvitationSentListener listener) {
        sentListeners.remove(listener);
    }

    public void addInvitationDeleteReceivedListener(ISInvitationDeleteReceivedListener listener) {
        if (!deleteReceivedListeners.contains(listener)) {
            deleteReceivedListeners.add(listener);
        }
    }

    public void removeInvitationDeleteReceivedListener(ISInvitationDeleteReceivedListener listener) {
        deleteReceivedListeners.remove(listener);
    }

    public void notifyInvitationSent(final int invitationId, final int status) {
        // Both values are captured as final for the posted runnable. The SIP status only reaches
        // listeners when the main thread runs it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISInvitationSentListener listener : sentListeners) {
                    listener.invitationSent(invitationId, status);
                }
            }
        });
    }

    /**
     * The arrays are handed to every sent-listener as they are, so each listener sees the same
     * array objects.
     */
    public void notifyInvitationSentResponseReceived(final byte[] senderId, final String invitationId, final byte[] secret, final int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISInvitationSentListener listener : sentListeners) {
                    listener.invitationSentResponseReceived(senderId, invitationId, secret, status);
                }
            }
        });
    }

    /**
     * Only the invitation id is passed; listeners read the invitation itself by that id.
     */
    public void notifyInvitationReceived(final int invitationId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISInvitationReceivedListener listener : receivedListeners) {
                    listener.invitationReceived(invitationId);
                }
            }
        });
    }

    public void notifyInvitationReceivedResponseSent(final int invitationId, final int status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISInvitationReceivedListener listener : receivedListeners) {
                    listener.invitationReceivedResponseSent(invitationId, status);
                }
            }
        });
    }

    /**
     * Delivered to delete listeners only; received-listeners and sent-listeners are not told.
     */
    public void notifyInvitationDeleteReceived(final String senderId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISInvitationDeleteReceivedListener listener : deleteReceivedListeners) {
                    listener.invitationDeleteReceived(senderId);
                }
            }
        });
    }
}
