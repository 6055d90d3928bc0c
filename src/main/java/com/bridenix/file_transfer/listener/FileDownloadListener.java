/*
 * Declares the callbacks a download reports through. Progress and failure carry one of the integer
 * status codes below; success carries only the file record.
 */
package com.bridenix.file_transfer.listener;

import com.bridenix.file_transfer.model.FileInfo;

public interface FileDownloadListener {

    // status
    int STATUS_SUCCESS = 0;
    int STATUS_DOWNLOADING = 1;
    int STATUS_SENDING_ACK = 2;
    int STATUS_FILE_DOWNLOAD_SUCCESS = 3;
    int STATUS_FILE_DECRYPTION_SUCCESS = 4;
    int STATUS_DOWNLOAD_FAILED = 5;
    int STATUS_DECRYPT_FAILED = 6;
    int STATUS_SENDING_ACK_FAILED = 7;

    // listener callback
    void onFileDownloadProgress(FileInfo fileInfo, int status);

    /**
     * Unlike the other two callbacks, success takes no status code. SaveFileTask reports a
     * finished write through onFileDownloadProgress, not through this method.
     */
    void onFileDownloadSuccess(FileInfo fileInfo);

    void onFileDownloadFailure(FileInfo fileInfo, int status);
}
