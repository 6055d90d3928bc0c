/*
 * Writes downloaded bytes to a given path on the thread running the task. Then, on the main
 * thread, it stores that path in the file's database row and notifies the download listener.
 */
package com.bridenix.file_transfer.task;

import com.bridenix.file_transfer.listener.FileDownloadListener;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.service.SipService;
import com.bridenix.utils.IO;
import com.bridenix.utils.Log;

public class SaveFileTask extends FileTask {

    private FileDownloadListener listener;
    private FileInfo fileInfo;
    private String filePath;
    private byte[] data;

    public SaveFileTask(FileDownloadListener fileDownloadListener, final FileInfo fileInfo, String filePath,
                        final byte[] data) {
        this.listener = fileDownloadListener;
        this.fileInfo = fileInfo;
        this.filePath = filePath;
        this.data = data;
    }

    @Override
    protected boolean performTask() {
        try {
            // save data to file.
            IO.writeToFile(filePath, data);
            return true;
        } catch (Exception e) {
            Log.e(getClass().getName(), "Write file Exception", e);
            return false;
        }
    }

    @Override
    protected void runOnMainThread(boolean status) {
        if (!status) {
            // A failed write leaves fileInfo's path and its database row unchanged.
            listener.onFileDownloadFailure(fileInfo, FileDownloadListener.STATUS_DOWNLOAD_FAILED);
            return;
        }

        // Update the database with the new file path
        fileInfo.setFilePath(filePath);
        SipService.getInstance().getDatabaseProvider().getFileInfoDBHelper().updateFileInfo(fileInfo);
        // The path is set on fileInfo before the update, so the stored row and the listener see
        // the same path. Success arrives as a progress event with STATUS_FILE_DOWNLOAD_SUCCESS
        // rather than through onFileDownloadSuccess.
        listener.onFileDownloadProgress(fileInfo, FileDownloadListener.STATUS_FILE_DOWNLOAD_SUCCESS);
    }
}
