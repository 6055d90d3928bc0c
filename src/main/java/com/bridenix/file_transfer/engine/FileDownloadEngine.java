package com.bridenix.file_transfer.engine;

import com.bridenix.file_transfer.http_req.FileTransferHttpRequestStep;
import com.bridenix.utils.Log;

/**
 * Receives the answers of the download steps (DOWNLOAD_FILE, SEND_ACK) of received chat files.
 * Starting downloads belongs to the file-transfer work; until a download is started no answer
 * can arrive, and one that does finds no download to go on with.
 */
public class FileDownloadEngine {

    private static FileDownloadEngine instance;

    public static synchronized FileDownloadEngine getInstance() {
        if (instance == null) {
            instance = new FileDownloadEngine();
        }
        return instance;
    }

    private FileDownloadEngine() {
    }

    public void onHttpResponse(FileTransferHttpRequestStep step, int fileId, int status, byte[] data) {
        Log.e(getClass().getName(), "onHttpResponse: no download of file " + fileId + " is running (" + step + ", " + status + ")");
    }
}
