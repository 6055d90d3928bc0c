package com.bridenix.file_transfer.api;

import android.os.Handler;
import android.os.Looper;

import com.bridenix.file_transfer.model.dto.StoreResponseDto;
import com.bridenix.httprequest.HttpRequestConstants;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The file storage of the server: chat files are uploaded there encrypted, fetched once by their
 * receiver with the storage id, and acknowledged.
 */
public interface FileTransferApi {

    String BASE_URL = HttpRequestConstants.HTTPS_SCHEME + HttpRequestConstants.T4M_IP_ADDRESS + ":"
            + HttpRequestConstants.PERSONAL_PORT + HttpRequestConstants.PERSONAL_URL_PATH + "/storage/";

    @Multipart
    @POST("upload")
    Call<StoreResponseDto> uploadFile(@Part MultipartBody.Part file, @Query("storeFileToken") String storeFileToken,
                                      @Query("sender") String sender, @Query("receiver") String receiver,
                                      @Query("fileName") String fileName);

    @GET("download/{fetchToken}")
    Call<ResponseBody> downloadFile(@Path("fetchToken") String fetchToken);

    @POST("ack/{fetchToken}")
    Call<ResponseBody> sendACK(@Path("fetchToken") String fetchToken);

    static FileTransferApi getApi() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                // answers reach the engines and screens on the main thread, as on a device
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(FileTransferApi.class);
    }
}
