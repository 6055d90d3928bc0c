/*
 * Runs each outgoing file upload as a two-step HTTP exchange and reports the outcome to a per-file
 * listener. startUpload queues the file and asks for an authorization token.
 * FileTransferHttpCallback routes each response back to onHttpResponse by file id. On a token the
 * engine starts the file upload, and on a storage id it builds the SIP message payload. The static
 * queue caps how many files are in flight and the static map links file ids to their listeners.
 * Success and failure both drop the file from the queue and delete its local copy, but neither
 * removes the listener entry.
 */
package com.bridenix.file_transfer.engine;

import android.content.Context;

import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.http_req.FileTransferHttpRequestStep;
import com.bridenix.file_transfer.http_req.FileUploadHttpRequest;
import com.bridenix.file_transfer.listener.FileUploadListener;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.file_transfer.model.FileSipMessageInfo;
import com.bridenix.file_transfer.model.dto.AuthTokenDto;
import com.bridenix.httprequest.HttpRequestConstants;
import com.bridenix.service.SipService;
import com.bridenix.utils.IO;
import com.bridenix.utils.Log;
import com.bridenix.utils.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

/**
 * The engine implements FileUploadListener so it can pass itself to FileUploadHttpRequest, which
 * reports progress through it; each notification is then forwarded to the listener saved for that
 * file id.
 */
public class FileUploadEngine implements FileUploadListener {

    /**
     * Limit on queued files; with five files in flight, a sixth startUpload is rejected with
     * STATUS_QUEUE_FULL.
     */
    private static final int MAX_FILES_COUNT = 5;

    private static FileUploadEngine engine;

    /**
     * Files whose upload has started and not yet ended; a response for a file id not found here is
     * dropped in onHttpResponse.
     */
    private static Queue<FileInfo> filesQueue = new LinkedList<>();
    /**
     * Maps each file id to its caller's listener; saveListener replaces any earlier listener for
     * the same id.
     */
    private static Map<Integer, FileUploadListener> listeners = new HashMap<>();

    private Context context;

    /**
     * A null argument is ignored, so an earlier context is kept. The context locates the file to
     * upload and the private copy to delete, so it must be set before uploads start.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.context = context;
        }
    }

    public Context getContext() {
        return context;
    }

    private FileUploadEngine() {
    }

    public static synchronized FileUploadEngine getInstance() {
        if (engine == null) {
            engine = new FileUploadEngine();
        }
        return engine;
    }

    /**
     * Rejects null and files already queued, as matched by FileInfo.equals. The listener is saved
     * before the capacity check so a queue-full failure still reaches it. Once the token request
     * is made, the rest of the exchange continues asynchronously in onHttpResponse.
     */
    public void startUpload(FileUploadListener listener, FileInfo fileInfo) {
        Log.d(getClass().getName(), "startUpload: File Info=" + fileInfo);

        if (fileInfo == null || filesQueue.contains(fileInfo)) {
            Log.d(getClass().getName(), "startUpload: File " + fileInfo + " is duplicated.");
            return;
        }

        saveListener(fileInfo.getId(), listener);

        if (!addFile(fileInfo)) {
            // queue is full
            onFileUploadFailure(fileInfo, STATUS_QUEUE_FULL);
            return;
        }

        FileUploadHttpRequest.getAuthorizationToken(this, fileInfo);
    }

    /**
     * Returns null when no listener is saved for the id, and the notify paths then call nothing.
     */
    private FileUploadListener getListenerByFileId(int fileId) {
        return listeners.containsKey(fileId) ? listeners.get(fileId) : null;
    }

    private void saveListener(int fileId, FileUploadListener listener) {
        listeners.put(fileId, listener);
    }

    private void removeListenerById(int fileId) {
        listeners.remove(fileId);
    }

    /**
     * Ids are gathered first and removed in a second loop, because removing from a HashMap while
     * iterating its entry set would throw ConcurrentModificationException. One listener may be
     * registered for several files, and all its entries are removed.
     */
    public void removeListener(FileUploadListener listener) {
        Set<Integer> ids = new HashSet<>();

        for (Map.Entry<Integer, FileUploadListener> entry : listeners.entrySet()) {
            if (entry.getValue().equals(listener)) {
                ids.add(entry.getKey());
            }
        }

        for (int id : ids) {
            listeners.remove(id);
        }
    }

    /**
     * Linear scan that returns the first queued file with this id, or null.
     */
    public FileInfo getFileFromQueue(int fileId) {
        for (FileInfo temp : filesQueue) {
            if (temp.getId() == fileId) {
                return temp;
            }
        }

        return null;
    }

    private boolean addFile(FileInfo file) {
        if (filesQueue == null) {
            return false;
        }

        if (filesQueue.size() >= MAX_FILES_COUNT) {
            return false;
        }

        filesQueue.add(file);
        Log.d(getClass().getName(), "addFile: " + file + " ==> SUCCESS");

        return true;
    }

    /**
     * Returns false and changes nothing when the file is not queued. The failure path relies on
     * this, since it can run for a file never added or already removed.
     */
    private boolean removeFile(FileInfo file) {
        if (filesQueue == null || filesQueue.isEmpty()) {
            return false;
        }

        if (!filesQueue.contains(file)) {
            return false;
        }

        filesQueue.remove(file);
        Log.d(getClass().getName(), "removeFile: " + file + " ==> SUCCESS");
        return true;
    }

    /**
     * Entry point for responses routed by FileTransferHttpCallback; steps other than the two
     * upload steps fall through the switch and are ignored. Bytes are decoded with the platform
     * default charset, matching how FileUploadHttpRequest encodes the storage id.
     */
    public void onHttpResponse(FileTransferHttpRequestStep step,
                               int fileId,
                               int status,
                               byte[] data) {

        Log.d(getClass().getName(), "onHttpResponse: step=" + step + "; fileId=" + fileId + "; status=" + status);

        FileInfo fileInfo = getFileFromQueue(fileId);
        if (fileInfo == null) {
            Log.e(getClass().getName(), "onHttpResponse: File with id " + fileId + " NOT found");
            return;
        }

        String strData = null;
        switch (step) {
            case GET_AUTHORIZATION:
                strData = data != null ? new String(data) : null;
                onAuthTokenReceived(fileInfo, status, strData);
                break;
            case UPLOAD_FILE:
                strData = data != null ? new String(data) : null;
                onUploadFinished(fileInfo, status, strData);
                break;
        }
    }

    /**
     * AUTH_SUCCEEDED is reported as soon as a non-empty OK response arrives, before the token is
     * parsed. A listener can therefore see AUTH_SUCCEEDED followed by AUTH_FAILED when parsing
     * returns null or the areEmpty check fails.
     */
    private void onAuthTokenReceived(FileInfo fileInfo, int status, String data) {
        if (status != HttpRequestConstants.HTTP_RESPONSE_OK || StringUtil.isEmpty(data)) {
            onFileUploadFailure(fileInfo, STATUS_AUTH_FAILED);
            return;
        }

        Log.d(getClass().getName(), "onAuthTokenReceived: Token Info received");

        onFileUploadProgress(fileInfo, STATUS_AUTH_SUCCEEDED);

        AuthTokenDto tokenDto = AuthTokenDto.build(data);
        if (tokenDto == null || StringUtil.areEmpty(tokenDto.getExternalUrl(), tokenDto.getStoreFileToken())) {
            onFileUploadFailure(fileInfo, STATUS_AUTH_FAILED);
            return;
        }

        // The response to this request comes back to onHttpResponse under the UPLOAD_FILE step.
        FileUploadHttpRequest.uploadFile(context, this, tokenDto, fileInfo);
    }

    /**
     * data is the storage id returned by the server. It is saved as the fetch token and persisted
     * before the SIP payload is built, so the stored record keeps it even if building the JSON
     * fails.
     */
    private void onUploadFinished(FileInfo fileInfo, int status, String data) {
        if (status != HttpRequestConstants.HTTP_RESPONSE_OK || StringUtil.isEmpty(data)) {
            onFileUploadFailure(fileInfo, STATUS_UPLOAD_FAILED);
            return;
        }

        Log.d(getClass().getName(), "onUploadFinished: File Store Token received");

        fileInfo.setFetchToken(data);
        SipService.getInstance().getDatabaseProvider().getFileInfoDBHelper().updateFileInfo(fileInfo);

        // The payload carries the file name, size and storage id, and its JSON string is handed to
        // onFileUploadSuccess as the message data.
        FileSipMessageInfo sipMessageInfo = new FileSipMessageInfo(
                fileInfo.getFileName(),
                fileInfo.getFileSize(),
                data
        );
        JSONObject json = FileSipMessageInfo.buildJson(sipMessageInfo);
        if (json == null || StringUtil.isEmpty(json.toString())) {
            onFileUploadFailure(fileInfo, STATUS_UPLOAD_FAILED);
            return;
        }

        onFileUploadSuccess(fileInfo, json.toString());
    }

    @Override
    public void onFileUploadProgress(FileInfo fileInfo, int status) {
        FileUploadListener listener = getListenerByFileId(fileInfo.getId());
        if (listener != null) {
            listener.onFileUploadProgress(fileInfo, status);
        }
    }

    /**
     * Called for every failure step, and from the success path when its message update throws.
     * Queue removal comes first. The cleanup steps share one try, so an exception in any of them
     * is logged, later steps are skipped and the listener is still notified.
     */
    @Override
    public void onFileUploadFailure(FileInfo fileInfo, int status) {
        Log.d(getClass().getName(), "onFileUploadFailure: fileInfo=" + fileInfo + "; status=" + status);

        removeFile(fileInfo);

        try {
            boolean deleted = IO.deleteFileFromPrivateZone(context, fileInfo.getFilePath());
            Log.d(getClass().getName(), "onFileUploadFailure: Delete file status: " + deleted);

            MessageStruct messageStruct = SipService.getInstance().getDatabaseProvider().getMessagesDBHelper()
                    .selectMessageWithId(fileInfo.getSipMsgId());
            messageStruct.setDeliveryStatus(MessageStruct.DELIVERY_STATUS_FILE_TRANSFER_FAILED);
            SipService.getInstance().getDatabaseProvider().getMessagesDBHelper().updateMessage(messageStruct);

            Log.d(getClass().getName(), "onFileUploadFailure: Remove file from RT queue");
            SipService.getInstance().getMessagingService().removeMessageFromTTQueue(messageStruct.getId());
        } catch (Exception e) {
            Log.e(getClass().getName(), "onFileUploadFailure Exception", e);
        }

        FileUploadListener listener = getListenerByFileId(fileInfo.getId());
        if (listener != null) {
            listener.onFileUploadFailure(fileInfo, status);
        }
    }

    /**
     * Drops the file from the queue, passes the JSON payload to the messaging service's update for
     * the stored message, then deletes the local copy.
     */
    @Override
    public void onFileUploadSuccess(FileInfo fileInfo, String data) {
        Log.d(getClass().getName(), "onFileUploadSuccess: fileInfo=" + fileInfo);

        removeFile(fileInfo);

        try {
            MessageStruct messageStruct = SipService.getInstance().getDatabaseProvider().getMessagesDBHelper()
                    .selectMessageWithId(fileInfo.getSipMsgId());

            Log.d(getClass().getName(), "onFileUploadSuccess: Send SIP message");
            SipService.getInstance().getMessagingService().updateMessageInRTQueue(
                    messageStruct.getPartnerId(),
                    messageStruct.getId(),
                    data);

            // Reached only after the message update returns normally. If that update throws, the
            // upload ends as a failure instead.
            boolean deleted = IO.deleteFileFromPrivateZone(context, fileInfo.getFilePath());
            Log.d(getClass().getName(), "onFileUploadSuccess: Delete file status: " + deleted);
        } catch (Exception e) {
            Log.e(getClass().getName(), "onFileUploadSuccess Exception", e);
            onFileUploadFailure(fileInfo, STATUS_UPLOAD_FAILED);
            return;
        }

        // The listener hears success only when nothing in the try above threw.
        FileUploadListener listener = getListenerByFileId(fileInfo.getId());
        if (listener != null) {
            listener.onFileUploadSuccess(fileInfo, data);
        }
    }

}
