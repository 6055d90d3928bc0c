/*
 * Issues the download and acknowledge requests for a received file through the Retrofit
 * FileTransferApi; both are keyed by the file's fetch token. Each method reports a progress status
 * to the listener, then enqueues its call asynchronously. The outcome does not go to the listener.
 * It goes to a FileTransferHttpCallback named "<STEP>.<fileId>", which parses that name and
 * forwards the status and bytes to FileDownloadEngine. Both methods map responses to statuses the
 * same way.
 */
package com.bridenix.file_transfer.http_req;

import com.bridenix.file_transfer.api.FileTransferApi;
import com.bridenix.file_transfer.listener.FileDownloadListener;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.httprequest.HttpRequestConstants;
import com.bridenix.utils.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class FileDownloadHttpRequest {

    /**
     * A null listener stops the method before any request is made, so nothing is reported for that
     * file.
     */
    public static void downloadFile(FileDownloadListener listener, FileInfo fileInfo) {
        if (listener == null) {
            Log.d(FileDownloadHttpRequest.class.getName(), "downloadFile: Listener is null for file " + fileInfo);
            return;
        }

        listener.onFileDownloadProgress(fileInfo, FileDownloadListener.STATUS_DOWNLOADING);

        // Example: file id 12 gives "DOWNLOAD_FILE.12", from which the callback later recovers the
        // step and the id.
        String caller = String.format("%s.%d", FileTransferHttpRequestStep.DOWNLOAD_FILE.name(), fileInfo.getId());

        FileTransferHttpCallback httpCallback = new FileTransferHttpCallback(caller);

        Call<ResponseBody> callback = FileTransferApi.getApi().downloadFile(fileInfo.getFetchToken());
        callback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(FileDownloadHttpRequest.class.getName(), "downloadFile onResponse: " + response.toString());

                ResponseBody body = response.body();

                // Success needs a 2xx response with a body; body.bytes() reads the whole file into
                // memory before it is forwarded.
                if (response.isSuccessful() && body != null) {
                    try {
                        byte[] data = body.bytes();
                        // Passing the callback's own name satisfies its name check, so the bytes
                        // are routed on.
                        httpCallback.onHttpResponse(HttpRequestConstants.HTTP_RESPONSE_OK, data, httpCallback.getHttpCallerName());
                    } catch (IOException e) {
                        Log.e(FileDownloadHttpRequest.class.getName(), "Get download file bytes Exception", e);
                        // A body that cannot be read counts as a server error, while a non-2xx
                        // response or a missing body counts as a client error.
                        httpCallback.onFailure(HttpRequestConstants.HTTP_SERVER_ERROR);
                    }
                } else {
                    httpCallback.onFailure(HttpRequestConstants.HTTP_CLIENT_ERROR);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(FileDownloadHttpRequest.class.getName(), "downloadFile onFailure:", t);
                // A network failure is reported the same way as a rejected response, as
                // HTTP_CLIENT_ERROR with no data.
                httpCallback.onFailure(HttpRequestConstants.HTTP_CLIENT_ERROR);
            }
        });

    }

    /**
     * Sends the acknowledge request for the same fetch token. Its response follows the same path
     * as downloadFile, but under the SEND_ACK step.
     */
    public static void sendACK(FileDownloadListener listener, FileInfo fileInfo) {
        if (listener == null) {
            Log.d(FileDownloadHttpRequest.class.getName(), "sendACK: Listener is null for file " + fileInfo);
            return;
        }

        listener.onFileDownloadProgress(fileInfo, FileDownloadListener.STATUS_SENDING_ACK);

        // The SEND_ACK prefix tells FileTransferHttpCallback to route this response to
        // FileDownloadEngine.
        String caller = String.format("%s.%d", FileTransferHttpRequestStep.SEND_ACK.name(), fileInfo.getId());

        FileTransferHttpCallback httpCallback = new FileTransferHttpCallback(caller);

        Call<ResponseBody> callback = FileTransferApi.getApi().sendACK(fileInfo.getFetchToken());
        callback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(FileDownloadHttpRequest.class.getName(), "sendACK onResponse: " + response.toString());

                ResponseBody body = response.body();

                if (response.isSuccessful() && body != null) {
                    try {
                        byte[] data = body.bytes();
                        httpCallback.onHttpResponse(HttpRequestConstants.HTTP_RESPONSE_OK, data, httpCallback.getHttpCallerName());
                    } catch (IOException e) {
                        Log.e(FileDownloadHttpRequest.class.getName(), "ACK response Exception", e);
                        httpCallback.onFailure(HttpRequestConstants.HTTP_SERVER_ERROR);
                    }
                } else {
                    httpCallback.onFailure(HttpRequestConstants.HTTP_CLIENT_ERROR);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(FileDownloadHttpRequest.class.getName(), "sendACK onFailure:", t);
                httpCallback.onFailure(HttpRequestConstants.HTTP_CLIENT_ERROR);
            }
        });

    }

}
