package com.bridenix.ui.utils;

import android.os.Handler;
import android.os.Looper;

import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.HttpRequests;
import com.bridenix.httprequest.IHttpReqCallBack;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import org.json.JSONObject;

/**
 * Asks the server to wake a contact up before a call (keep-alive user path). The server answers
 * pending false when the contact was heard from lately, pending true when it sends the contact a
 * wake-up push. When no wake-up can be sent (unknown contact, no answer) nothing is pending, so
 * the call goes ahead and the SIP network tells whether the contact is there.
 */
public class KeepAliveStatus implements IHttpReqCallBack {

    private final IKeepAliveStatusCallback callback;
    private final String uri;

    public KeepAliveStatus(IKeepAliveStatusCallback callback, String uri) {
        this.callback = callback;
        this.uri = uri;
    }

    public void wakeUpContact() {
        HttpRequests.doMutualHttpsGet(this, ServiceProvider.getSSLProvider(),
                HttpRequestUtils.getContactUserAgent() + Sanitizer.getSerialIdFromUri(uri));
    }

    @Override
    public String getHttpCallerName() {
        return getClass().getName();
    }

    @Override
    public void onHttpResponse(int status, byte[] data, String callerName) {
        boolean pending = false;
        try {
            if (status == 0 && data != null) {
                JSONObject json = new JSONObject(new String(data));
                pending = json.getInt("status") == 0 && json.optBoolean("pending", false);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "onHttpResponse Exception: " + e.getMessage());
        }
        Log.d(getClass().getName(), "onHttpResponse: status=" + status + "; pending=" + pending);
        final boolean isPending = pending;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onKeepAliveStatus(isPending, uri);
            }
        });
    }
}
