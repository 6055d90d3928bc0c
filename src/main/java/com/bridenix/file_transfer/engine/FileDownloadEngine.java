/*
 * Runs each received file download as a chain of callbacks on one shared engine. startDownload
 * stores a FileInfo row and registers it in the downloads map, then starts the HTTP request. The
 * HTTP answers come back through onHttpResponse, and the task and decryption steps report through
 * onFileDownloadProgress; each stage starts the next one. The downloads map is the only state
 * these calls share. A download leaves the map in onFileDownloadSuccess or onFileDownloadFailure,
 * and any later callback for that file id is logged and dropped.
 */
package com.bridenix.file_transfer.engine;

import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.executor.FileExecutor;
import com.bridenix.file_transfer.http_req.FileDownloadHttpRequest;
import com.bridenix.file_transfer.http_req.FileTransferHttpRequestStep;
import com.bridenix.file_transfer.listener.FileDownloadListener;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.file_transfer.model.FileSipMessageInfo;
import com.bridenix.file_transfer.task.SaveFileTask;
import com.bridenix.httprequest.HttpRequestConstants;
import com.bridenix.sFileEncryption.SFileEncryption;
import com.bridenix.service.SipService;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.ui.messages.receiver.FileDownloadedBR;
import com.bridenix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Downloads the file of a received file message: DOWNLOAD_FILE, then SaveFileTask stores the
 * encrypted bytes (3), they are decrypted into the user's folder of decrypted files (4, or 6 on
 * failure), then SEND_ACK tells the server the file was fetched; on success the open conversation
 * is told (FileDownloadedBR).
 */
public class FileDownloadEngine implements FileDownloadListener {

    /**
     * Created lazily by getInstance, and the constructor is private, so every download uses this
     * one engine and its single downloads map.
     */
    private static FileDownloadEngine instance;

    /** Downloads in flight, by file id. */
    private final Map<Integer, FileInfo> downloads = new HashMap<>();

    /**
     * Synchronized so that two first callers cannot create two engines, each with its own separate
     * map.
     */
    public static synchronized FileDownloadEngine getInstance() {
        if (instance == null) {
            instance = new FileDownloadEngine();
        }
        return instance;
    }

    private FileDownloadEngine() {
    }

    /**
     * Reads the file info (name, size, token) of a received file message, stores it and starts the
     * download.
     */
    public void startDownload(MessageStruct message) {
        try {
            // The message body is encrypted JSON. getString throws when the name or token is
            // missing, and the catch turns that into a logged skip; optLong makes a missing size
            // 0.
            JSONObject json = new JSONObject(new String(SMessageJNI.decrypt(message.getMessage()), StandardCharsets.UTF_8));
            FileInfo fileInfo = new FileInfo(message.getId(), json.getString(FileSipMessageInfo.FILE_NAME_KEY), null,
                    json.optLong(FileSipMessageInfo.FILE_SIZE_KEY));
            fileInfo.setFetchToken(json.getString(FileSipMessageInfo.DOWNLOAD_TOKEN_KEY));
            // insertFileInfo sets the id that keys the downloads map and every later callback, so
            // the row must exist before anything starts; -1 means the insert failed.
            if (SipService.getInstance().getDatabaseProvider().getFileInfoDBHelper().insertFileInfo(fileInfo) == -1) {
                return;
            }
            // Every access to downloads holds this lock, which keeps the HashMap consistent if
            // callbacks arrive on threads other than the caller's.
            synchronized (downloads) {
                downloads.put(fileInfo.getId(), fileInfo);
            }
            // The entry is registered before the request goes out, so even an immediate answer
            // finds it.
            FileDownloadHttpRequest.downloadFile(this, fileInfo);
        } catch (Exception e) {
            Log.e(getClass().getName(), "startDownload: message " + message.getId() + " has no file info", e);
        }
    }

    public void onHttpResponse(FileTransferHttpRequestStep step, int fileId, int status, byte[] data) {
        FileInfo fileInfo;
        synchronized (downloads) {
            fileInfo = downloads.get(fileId);
        }
        // The id is unknown if the download already finished, failed, or was never registered.
        if (fileInfo == null) {
            Log.e(getClass().getName(), "onHttpResponse: no download of file " + fileId + " is running (" + step + ", " + status + ")");
            return;
        }
        switch (step) {
            case DOWNLOAD_FILE:
                // A non-OK status and a missing body both end the download with
                // STATUS_DOWNLOAD_FAILED.
                if (status != HttpRequestConstants.HTTP_RESPONSE_OK || data == null) {
                    onFileDownloadFailure(fileInfo, STATUS_DOWNLOAD_FAILED);
                    return;
                }
                // The encrypted bytes are saved under the app's external files directory, named
                // after the fetch token; for example, token abc becomes abc.p7m. SaveFileTask runs
                // on FileExecutor and reports back to this engine.
                File encrypted = new File(SipService.getInstance().getExternalFilesDir(null), fileInfo.getFetchToken() + ".p7m");
                FileExecutor.getInstance().enqueueTask(new SaveFileTask(this, fileInfo, encrypted.getAbsolutePath(), data));
                break;
            case SEND_ACK:
                // The file is already decrypted and its row is marked downloaded by now, yet a
                // failed acknowledgement still ends the download through onFileDownloadFailure.
                if (status != HttpRequestConstants.HTTP_RESPONSE_OK) {
                    onFileDownloadFailure(fileInfo, STATUS_SENDING_ACK_FAILED);
                    return;
                }
                onFileDownloadSuccess(fileInfo);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFileDownloadProgress(FileInfo fileInfo, int status) {
        Log.d(getClass().getName(), "onFileDownloadProgress: fileInfo=" + fileInfo + "; status=" + status);
        // A saved file leads to decryption, and a decrypted file leads to the acknowledgement; any
        // other status is only logged.
        if (status == STATUS_FILE_DOWNLOAD_SUCCESS) {
            decrypt(fileInfo);
        } else if (status == STATUS_FILE_DECRYPTION_SUCCESS) {
            FileDownloadHttpRequest.sendACK(this, fileInfo);
        }
    }

    /** The saved CMS becomes the plain file in its message's own folder of decrypted files. */
    private void decrypt(FileInfo fileInfo) {
        SipService service = SipService.getInstance();
        try {
            File encrypted = new File(fileInfo.getFilePath());
            // The whole encrypted file is read into memory, and a null result counts as a
            // decryption failure.
            byte[] plain = SFileEncryption.getInstance(service).decrypt(Files.readAllBytes(encrypted.toPath()));
            if (plain == null) {
                onFileDownloadFailure(fileInfo, STATUS_DECRYPT_FAILED);
                return;
            }
            // Each message gets its own folder, so message 42 with report.pdf ends up at
            // decrypted/42/report.pdf.
            File folder = new File(SFileEncryption.getInstance(service).getDecryptedFilesFolder(), String.valueOf(fileInfo.getSipMsgId()));
            folder.mkdirs();
            // getName keeps only the last path component of the sender's name, so a name such as
            // ../x/report.pdf is still written inside the message folder.
            File file = new File(folder, new File(fileInfo.getFileName()).getName());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(plain);
            }
            // The encrypted copy is deleted only after the plain file is fully written; the result
            // of delete is not checked.
            encrypted.delete();
            fileInfo.setFilePath(file.getAbsolutePath());
            fileInfo.setDownloaded(true);
            // The row now points to the plain file and is marked downloaded before the
            // acknowledgement is sent.
            service.getDatabaseProvider().getFileInfoDBHelper().updateFileInfo(fileInfo);
        } catch (Exception e) {
            Log.e(getClass().getName(), "decrypt Exception for " + fileInfo, e);
            onFileDownloadFailure(fileInfo, STATUS_DECRYPT_FAILED);
            return;
        }
        // This call sits outside the try, so an exception thrown while sending the acknowledgement
        // is not reported as a decryption failure.
        onFileDownloadProgress(fileInfo, STATUS_FILE_DECRYPTION_SUCCESS);
    }

    @Override
    public void onFileDownloadSuccess(FileInfo fileInfo) {
        synchronized (downloads) {
            downloads.remove(fileInfo.getId());
        }
        // Uses the SIP message id to tell the open conversation which message's file is ready.
        FileDownloadedBR.send(SipService.getInstance(), fileInfo.getSipMsgId());
    }

    @Override
    public void onFileDownloadFailure(FileInfo fileInfo, int status) {
        Log.e(getClass().getName(), "onFileDownloadFailure: fileInfo=" + fileInfo + "; status=" + status);
        synchronized (downloads) {
            downloads.remove(fileInfo.getId());
        }
    }
}
