/*
 * Receives push messages and token refreshes and hands the work to FirebaseUtil helpers. A
 * refreshed token is sent straight on to the server. Each data message is dispatched on its
 * "action" field, but only while a SipService instance exists; otherwise the service is started
 * and that message is dropped. initBroadcastReceiver wires up the receiver that later handles the
 * HTTP responses to the sync requests this service triggers.
 */
package com.bridenix.service.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bridenix.service.SipService;
import com.bridenix.service.firebase.br.SyncConfAndGroupsBR;
import com.bridenix.service.firebase.util.FirebaseServiceInspector;
import com.bridenix.service.firebase.util.FirebaseUtil;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;
import com.bridenix.utils.StringUtil;

public class FirebaseDataService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getClass().getName(), "onCreate: Method was invoked!");
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.e(getClass().getName(), "onNewToken: Token refreshed");
        FirebaseUtil.sendRegistrationToServer(refreshedToken);
    }

    /**
     * Each call registers a new SyncConfAndGroupsBR bound to the given context for the GET and
     * POST response actions; that receiver then filters the responses by caller name.
     */
    public static void initBroadcastReceiver(Context context) {
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("http.request.intent.action.get");
        filter.addAction("http.request.intent.action.post");
        Receivers.registerNotExported(context, new SyncConfAndGroupsBR(context), filter);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //==========================================================================================
        String action = remoteMessage.getData().get("action");
        Log.e(getClass().getName(), "onMessageReceived: Action=" + action);
        // Messages with no action key or an empty one are dropped before anything is logged to the
        // inspector.
        if (StringUtil.isEmpty(action)) {
            return;
        }
        FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "Received notification: " + action);
        //==========================================================================================
        SipService sipService = SipService.getInstance();
        // The message is not queued: the service is started and this action is lost, so the sender
        // must push again.
        if (sipService == null) {
            Log.e(getClass().getName(), "onMessageReceived: SERVICE IS STOPPED!!! Try to restart it");
            SipService.startSipService(getApplicationContext());
            return;
        }
        //==========================================================================================
        switch (action) {
            // An action matching none of the four cases is ignored.
            case "SYNC_CONF":
                //SYNC PARTICIPANT CONFERENCE
                FirebaseUtil.syncConference();
                // The broadcast is limited to this app's package through setPackage.
                sendBroadcast(new Intent("com.bridenix.enterprise.phone.action.PARTICIPANT_CONFERENCE").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setPackage(getPackageName()));
                SipService.getInstance().notificationManager.showNotificationForConferenceChanged();
                break;
            case "SYNC_GROUPS":
                //SYNC GROUP MEMBER
                FirebaseUtil.syncGroups();
                break;
            case "WAKE_UP":
                //WAKE UP DEVICE
                FirebaseUtil.wakeup(getApplicationContext());
                break;
            case "FILE_DOWNLOADED_BY_PEER":
                // FILE WAS DOWNLOADED BY PEER
                FirebaseUtil.notifyFileDownloaded(getApplicationContext(), remoteMessage);
                break;
        }
        //==========================================================================================
    }
}
