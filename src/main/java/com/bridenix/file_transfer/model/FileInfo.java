/*
 * Holds one transferred file's record: row id, message id, name, size, local path, fetch token and
 * downloaded flag. A record is built field by field or from a database Cursor row, then read and
 * changed through getters and setters. Records are compared by five of their fields, and equals
 * and hashCode use the same set.
 */
package com.bridenix.file_transfer.model;

import android.database.Cursor;

import java.util.Objects;

public class FileInfo {

    private int id;
    private long fileSize;
    private String filePath;
    private int sipMsgId;
    private String fileName;
    private String fetchToken;
    private boolean isDownloaded;

    /**
     * Leaves every field at its default of 0, null or false.
     */
    public FileInfo() {
    }

    /**
     * The row id stays 0, the fetch token null and the downloaded flag false until set.
     */
    public FileInfo(int sipMsgId, String fileName, String filePath, long fileSize) {
        this.sipMsgId = sipMsgId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    /**
     * Reads each column by name and skips any column the cursor lacks, so a query that selects
     * only some columns leaves the rest at 0, null or false. The cursor must already be positioned
     * on a row; this constructor neither moves nor closes it.
     */
    public FileInfo(Cursor cursor) {
        int indexVal;

        indexVal = cursor.getColumnIndex("_id");
        if (indexVal != -1) {
            this.id = cursor.getInt(indexVal);
        }

        indexVal = cursor.getColumnIndex("SIP_MESSAGE_ID");
        if (indexVal != -1) {
            this.sipMsgId = cursor.getInt(indexVal);
        }

        indexVal = cursor.getColumnIndex("FILE_NAME");
        if (indexVal != -1) {
            this.fileName = cursor.getString(indexVal);
        }

        indexVal = cursor.getColumnIndex("FILE_SIZE");
        if (indexVal != -1) {
            this.fileSize = cursor.getLong(indexVal);
        }

        indexVal = cursor.getColumnIndex("FILE_PATH");
        if (indexVal != -1) {
            this.filePath = cursor.getString(indexVal);
        }

        indexVal = cursor.getColumnIndex("FETCH_TOKEN");
        if (indexVal != -1) {
            this.fetchToken = cursor.getString(indexVal);
        }

        indexVal = cursor.getColumnIndex("IS_DOWNLOADED");
        if (indexVal != -1) {
            // Any positive stored integer counts as downloaded; 0 or a negative value counts as
            // not downloaded.
            this.isDownloaded = cursor.getInt(indexVal) > 0;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getSipMsgId() {
        return sipMsgId;
    }

    public void setSipMsgId(int sipMsgId) {
        this.sipMsgId = sipMsgId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFetchToken() {
        return fetchToken;
    }

    public void setFetchToken(String fetchToken) {
        this.fetchToken = fetchToken;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    /**
     * Compares id, message id, size, name and path, and ignores the fetch token and downloaded
     * flag, so two records that differ only in those two are equal. Objects.equals treats a null
     * name or path as equal to null on the other side.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FileInfo)) {
            return false;
        }

        FileInfo fileInfo = (FileInfo) obj;
        return (this.id == fileInfo.getId() && this.sipMsgId == fileInfo.sipMsgId &&
                this.fileSize == fileInfo.fileSize && Objects.equals(this.fileName, fileInfo.fileName) &&
                Objects.equals(this.filePath, fileInfo.filePath));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields equals compares, so equal records always give equal
        // hashes.
        return Objects.hash(id, sipMsgId, fileSize, filePath, fileName);
    }

    @Override
    public String toString() {
        // Shows the fetch token but leaves out the file name and the downloaded flag.
        return "{id=" + id + "; sipMsgId=" + sipMsgId + "; fileSize=" + fileSize +
                "; filePath=" + filePath + "; fetchToken=" + fetchToken + "}";
    }
}
