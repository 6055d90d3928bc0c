package com.bridenix.service.firebase.util;

import android.content.Context;
import android.os.RemoteException;

import com.google.firebase.messaging.RemoteMessage;
import com.bridenix.file_transfer.database.FileInfoDatabaseHelper;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.file_transfer.model.FileSipMessageInfo;
import com.bridenix.ui.messages.receiver.FileDownloadedBR;
import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.service.SipService;
import com.bridenix.service.impl.ISipSSLProviderImpl;
import com.bridenix.utils.Log;

/**
 * The server requests that pushes ask for. Each goes through the service's SSL provider under a
 * caller name starting with CALLER_NAME; SyncConfAndGroupsBR takes the replies by that name.
 */
public class FirebaseUtil {

    public static final String CALLER_NAME = FirebaseUtil.class.getName();

    private static final String CONFERENCE_SYNC_CALLER = CALLER_NAME + ".conference.sync.caller.function";
    private static final String GROUP_SYNC_CALLER = CALLER_NAME + ".group.sync.caller.function";
    private static final String KEEPALIVE_CALLER = CALLER_NAME + ".keepalive.caller.function";

    /**
     * Tells the server the device's push token (the body of a POST to the keep-alive path).
     */
    public static void sendRegistrationToServer(String token) {
        post(HttpRequestUtils.getKeepAliveScriptPath(), token, KEEPALIVE_CALLER);
    }

    /**
     * Fetches the conferences the user takes part in.
     */
    public static void syncConference() {
        get(HttpRequestUtils.getConferenceRestPath(), CONFERENCE_SYNC_CALLER);
    }

    /**
     * Asks the server which contacts the user's groups let the user see.
     */
    public static void syncGroups() {
        get(HttpRequestUtils.getContactsVisibility(), GROUP_SYNC_CALLER);
    }

    /**
     * A contact wants to reach the user: the service is started if it is not running, otherwise
     * the active accounts register again and the server hears that the device is awake.
     */
    public static void wakeup(Context context) {
        SipService service = SipService.getInstance();
        if (service == null) {
            SipService.startSipService(context);
            return;
        }
        try {
            if (service.getUserAccountService().isSessionLogged() == 1) {
                service.getUserAccountService().addAllAccounts();
            }
        } catch (RemoteException e) {
            Log.e(FirebaseUtil.class.getName(), "wakeup Exception: " + e.getMessage());
        }
        get(HttpRequestUtils.getKeepAliveScriptPath(), KEEPALIVE_CALLER);
    }

    /**
     * The peer has downloaded a file the user sent.
     */
    public static void notifyFileDownloaded(Context context, RemoteMessage remoteMessage) {
        Log.d(FirebaseUtil.class.getName(), "notifyFileDownloaded: " + remoteMessage.getData());
        // the peer fetched the file with this token: the sent file message shows it downloaded
        String token = remoteMessage.getData().get(FileSipMessageInfo.DOWNLOAD_TOKEN_KEY);
        FileInfoDatabaseHelper files = SipService.getInstance().getDatabaseProvider().getFileInfoDBHelper();
        FileInfo fileInfo = token == null ? null : files.selectFileByFetchToken(token);
        if (fileInfo == null) {
            return;
        }
        fileInfo.setDownloaded(true);
        files.updateFileInfo(fileInfo);
        FileDownloadedBR.send(context, fileInfo.getSipMsgId());
    }

    private static ISipSSLProviderImpl getSSLProvider() {
        SipService service = SipService.getInstance();
        return service == null ? null : service.getSSLProvider();
    }

    private static void get(String path, String callerName) {
        ISipSSLProviderImpl sslProvider = getSSLProvider();
        if (sslProvider == null) {
            Log.e(FirebaseUtil.class.getName(), "No service for " + callerName);
            return;
        }
        try {
            sslProvider.doHttpsGet(HttpRequestUtils.getCurrentServerAddress().getBytes(), HttpRequestUtils.getPort(path),
                    path.getBytes(), HttpRequestUtils.verifyHostName(), callerName);
        } catch (RemoteException e) {
            Log.e(FirebaseUtil.class.getName(), callerName + " Exception: " + e.getMessage());
        }
    }

    private static void post(String path, String body, String callerName) {
        ISipSSLProviderImpl sslProvider = getSSLProvider();
        if (sslProvider == null) {
            Log.e(FirebaseUtil.class.getName(), "No service for " + callerName);
            return;
        }
        try {
            sslProvider.doHttpsPost(HttpRequestUtils.getCurrentServerAddress().getBytes(), HttpRequestUtils.getPort(path),
                    path.getBytes(), body.getBytes(), HttpRequestUtils.verifyHostName(), callerName);
        } catch (RemoteException e) {
            Log.e(FirebaseUtil.class.getName(), callerName + " Exception: " + e.getMessage());
        }
    }
}
