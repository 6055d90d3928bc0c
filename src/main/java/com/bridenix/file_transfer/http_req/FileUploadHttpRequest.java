/*
 * Performs the two upload requests for the upload engine. getAuthorizationToken asks for a store
 * token through HttpRequests with an HTTP GET. uploadFile posts the file as multipart data through
 * the Retrofit FileTransferApi, along with the store token, sender and receiver ids and file name.
 * Each method first reports a progress status to the listener, then names its
 * FileTransferHttpCallback "<STEP>.<fileId>", which routes the result to
 * FileUploadEngine.onHttpResponse. The engine calls uploadFile only after it accepts a token
 * response.
 */
package com.bridenix.file_transfer.http_req;

import android.content.Context;

import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.api.FileTransferApi;
import com.bridenix.file_transfer.listener.FileUploadListener;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.file_transfer.model.dto.AuthTokenDto;
import com.bridenix.file_transfer.model.dto.StoreResponseDto;
import com.bridenix.httprequest.HttpRequestConstants;
import com.bridenix.httprequest.HttpRequestType;
import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.HttpRequests;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;
import com.bridenix.utils.StringUtil;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class FileUploadHttpRequest {

    /**
     * A null listener stops the method before any request. The token response reaches the engine
     * only through httpCallback; the listener receives just the progress status.
     */
    public static void getAuthorizationToken(FileUploadListener listener, FileInfo fileInfo) {
        if (listener == null) {
            Log.d(FileUploadHttpRequest.class.getName(), "getAuthorizationToken: Listener is null for file " + fileInfo);
            return;
        }

        listener.onFileUploadProgress(fileInfo, FileUploadListener.STATUS_GET_AUTH_CODE);

        String authTokenReqPath = HttpRequestUtils.getAuthTokenPath();

        String caller = String.format("%s.%d", FileTransferHttpRequestStep.GET_AUTHORIZATION.name(), fileInfo.getId());

        FileTransferHttpCallback httpCallback = new FileTransferHttpCallback(caller);

        HttpRequests.doHttpRequest(httpCallback,
                authTokenReqPath,
                null,
                HttpRequestType.HTTP_GET);
    }

    public static void uploadFile(Context context,
                                  FileUploadListener listener,
                                  AuthTokenDto tokenInfo,
                                  FileInfo fileInfo) {

        Log.d(FileUploadHttpRequest.class.getName(), "uploadFile: tokenInfo=" + tokenInfo + "; fileInfo=" + fileInfo);

        if (listener == null) {
            Log.d(FileUploadHttpRequest.class.getName(), "uploadFile: Listener is null for file " + fileInfo);
            return;
        }

        listener.onFileUploadProgress(fileInfo, FileUploadListener.STATUS_UPLOADING);

        String caller = String.format("%s.%d", FileTransferHttpRequestStep.UPLOAD_FILE.name(), fileInfo.getId());

        FileTransferHttpCallback httpCallback = new FileTransferHttpCallback(caller);

        // The file path is joined to the app's external files directory as a child path.
        File file = new File(context.getExternalFilesDir(null), fileInfo.getFilePath());

        // The file is sent as application/octet-stream in a form part named "file", under the
        // file's own name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        MultipartBody.Part fileData = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        // The literal "NULL" is sent for a sender or receiver that cannot be resolved, and the
        // upload still goes ahead.
        String sender = "NULL";
        String receiver = "NULL";

        try {
            // The sender is the serial id from the user's own URI. The receiver comes from the
            // contact linked to the stored message's partner id, so a missing message or contact
            // leaves the receiver as "NULL".
            sender = Sanitizer.getSerialIdFromUri(SettingsManager.getUserUri(context));

            int msgId = fileInfo.getSipMsgId();
            MessageStruct msgStruct = SipService.getInstance().getDatabaseProvider().getMessagesDBHelper().selectMessageWithId(msgId);
            receiver = Sanitizer.getSerialIdFromUri(SipService.getInstance().getDatabaseProvider().getContactsDBHelper()
                    .getContactWithId(msgStruct.getPartnerId()).getUri());
        } catch (Exception e) {
            // keep "NULL" for any value that could not be resolved
        }

        Log.d(FileUploadHttpRequest.class.getName(), "uploadFile: sender=" + sender + "; receiver=" + receiver);

        Call<StoreResponseDto> callback = FileTransferApi.getApi().uploadFile(
                fileData, tokenInfo.getStoreFileToken(), sender, receiver, fileInfo.getFileName()
        );
        callback.enqueue(new Callback<StoreResponseDto>() {
            @Override
            public void onResponse(Call<StoreResponseDto> call, Response<StoreResponseDto> response) {
                Log.d(FileUploadHttpRequest.class.getName(), "uploadFile onResponse: " + response.toString());

                StoreResponseDto uploadResponse = response.body();

                // Success needs a 2xx response with a non-empty storage id. The id's bytes, in the
                // platform charset, are what the engine stores as the fetch token.
                if (response.isSuccessful() && uploadResponse != null && !StringUtil.isEmpty(uploadResponse.getStorageId())) {
                    httpCallback.onHttpResponse(HttpRequestConstants.HTTP_RESPONSE_OK, uploadResponse.getStorageId().getBytes(), httpCallback.getHttpCallerName());
                } else {
                    // Any other outcome, including a network failure, reaches the engine as
                    // HTTP_CLIENT_ERROR and ends as STATUS_UPLOAD_FAILED.
                    httpCallback.onFailure(HttpRequestConstants.HTTP_CLIENT_ERROR);
                }
            }

            @Override
            public void onFailure(Call<StoreResponseDto> call, Throwable t) {
                Log.d(FileUploadHttpRequest.class.getName(), "uploadFile onFailure:", t);
                httpCallback.onFailure(HttpRequestConstants.HTTP_CLIENT_ERROR);
            }
        });

    }

}
