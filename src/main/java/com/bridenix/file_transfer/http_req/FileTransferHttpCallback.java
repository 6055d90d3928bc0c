/*
 * Holds the result of one file-transfer HTTP request and routes it to the upload or download
 * engine. The name given at construction ends in "<STEP>.<fileId>". onHttpResponse accepts only
 * calls that carry its full name, records the status and data, then splits the name to pick the
 * engine and the file id.
 */
package com.bridenix.file_transfer.http_req;

import com.bridenix.file_transfer.engine.FileDownloadEngine;
import com.bridenix.file_transfer.engine.FileUploadEngine;
import com.bridenix.httprequest.HttpRequestConstants;
import com.bridenix.httprequest.IHttpReqCallBack;
import com.bridenix.utils.Log;

public class FileTransferHttpCallback implements IHttpReqCallBack {

    /**
     * Starts as HTTP_CLIENT_ERROR until a response is recorded.
     */
    private int status;
    /**
     * Keeps the last non-null body; a later call with null data leaves it in place.
     */
    private byte[] data;

    private String httpCallerName;

    public FileTransferHttpCallback(String httpCallerName) {
        this.httpCallerName = httpCallerName;
        this.status = HttpRequestConstants.HTTP_CLIENT_ERROR;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String getHttpCallerName() {
        // The class name is added as a prefix, as in
        // "com.bridenix.file_transfer.http_req.FileTransferHttpCallback.UPLOAD_FILE.7". The step
        // and id are therefore always the last two dot-separated tokens.
        return String.format("%s.%s", this.getClass().getName(), httpCallerName);
    }

    public void onFailure(int status) {
        onHttpResponse(status, null, getHttpCallerName());
    }

    @Override
    public void onHttpResponse(int status, byte[] data, String httpCaller) {
        if (!getHttpCallerName().equals(httpCaller)) {
            return;
        }

        this.status = status;
        if (data != null) {
            this.data = data;
        }

        try {
            // caller name ends with "<STEP>.<fileId>"
            String[] tokens = httpCaller.split("\\.");
            // For the example name, the tokens end with "UPLOAD_FILE" and "7". An unknown step or
            // a non-numeric id throws and is only logged, so no engine is told.
            FileTransferHttpRequestStep step = FileTransferHttpRequestStep.valueOf(tokens[tokens.length - 2]);

            Log.d(getClass().getName(), "onHttpResponse: Step=" + step);

            int fileId = Integer.valueOf(tokens[tokens.length - 1]);

            switch (step) {

                case GET_AUTHORIZATION:
                case UPLOAD_FILE:
                    FileUploadEngine.getInstance().onHttpResponse(step, fileId, this.status, this.data);
                    break;

                case DOWNLOAD_FILE:
                case SEND_ACK:
                    FileDownloadEngine.getInstance().onHttpResponse(step, fileId, this.status, this.data);
                    break;

                default:
                    throw new Exception("Unknown Step " + step.name());

            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), "onHttpResponse Exception", ex);
        }
    }
}
