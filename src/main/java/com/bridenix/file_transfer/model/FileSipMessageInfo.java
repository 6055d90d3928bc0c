/*
 * Carries the name, size and download token that describe a file. buildJson turns them into a JSON
 * object under the fileName, fileSize and downloadToken keys.
 */
package com.bridenix.file_transfer.model;

import com.bridenix.utils.Log;
import com.bridenix.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSipMessageInfo {

    /**
     * These are the key strings buildJson writes into the object.
     */
    public static String FILE_NAME_KEY = "fileName";
    public static String FILE_SIZE_KEY = "fileSize";
    public static String DOWNLOAD_TOKEN_KEY = "downloadToken";

    private String fileName;
    private long fileSize;
    private String downloadToken;

    public FileSipMessageInfo(String fileName, long fileSize, String downloadToken) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.downloadToken = downloadToken;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadToken() {
        return downloadToken;
    }

    public void setDownloadToken(String downloadToken) {
        this.downloadToken = downloadToken;
    }

    /**
     * Returns null when given null or when StringUtil.areEmpty reports the token and name as
     * empty; the size is not checked, so 0 passes. If a put throws, the exception is only logged
     * and a partly filled object is returned. For example, name report.pdf, size 2048 and token t1
     * give {fileName: report.pdf, fileSize: 2048, downloadToken: t1}.
     */
    public static JSONObject buildJson(FileSipMessageInfo fileSipMessageInfo) {
        if (fileSipMessageInfo == null) {
            return null;
        }

        if (StringUtil.areEmpty(fileSipMessageInfo.getDownloadToken(), fileSipMessageInfo.getFileName())) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(FILE_NAME_KEY, fileSipMessageInfo.getFileName());
            jsonObject.put(FILE_SIZE_KEY, fileSipMessageInfo.getFileSize());
            jsonObject.put(DOWNLOAD_TOKEN_KEY, fileSipMessageInfo.getDownloadToken());
        } catch (JSONException e) {
            Log.e(FileSipMessageInfo.class.getName(), "buildJson Exception", e);
        }
        return jsonObject;
    }
}
