/*
 * Declares the callbacks an upload reports through. Progress and failure carry one of the integer
 * status codes below, and success carries a download token string.
 */
package com.bridenix.file_transfer.listener;

import com.bridenix.file_transfer.model.FileInfo;

public interface FileUploadListener {

    // status
    int STATUS_SUCCESS = 0;
    int STATUS_GET_AUTH_CODE = 1;
    int STATUS_UPLOADING = 2;
    int STATUS_FILE_SIZE_EXCEEDED = 3;
    int STATUS_QUEUE_FULL = 4;
    int STATUS_AUTH_FAILED = 5;
    int STATUS_AUTH_SUCCEEDED = 6;
    int STATUS_UPLOAD_FAILED = 7;

    // listener callback
    void onFileUploadProgress(FileInfo fileInfo, int status);

    /**
     * Instead of a status code, success hands back the download token as a plain string.
     */
    void onFileUploadSuccess(FileInfo fileInfo, String downloadToken);

    void onFileUploadFailure(FileInfo fileInfo, int status);
}
