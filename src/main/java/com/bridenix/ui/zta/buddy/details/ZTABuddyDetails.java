package com.bridenix.ui.zta.buddy.details;

import android.os.Handler;
import android.os.Looper;

import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.HttpRequests;
import com.bridenix.httprequest.IHttpReqCallBack;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.utils.Log;

import org.json.JSONObject;

/**
 * Looks a user up in the server's directory by certificate serial and hands the details
 * (locality, organization, organization_unit, title, mail) to the listener on the main thread.
 * Nothing is handed on when the server does not know the user or cannot be reached.
 */
public class ZTABuddyDetails implements IHttpReqCallBack {

    public interface IZtaListener {
        void retrieveBuddyInfo(JSONObject json);
    }

    private final IZtaListener listener;

    public ZTABuddyDetails(IZtaListener listener) {
        this.listener = listener;
    }

    public void searchContact(String serial) {
        HttpRequests.doMutualHttpsGet(this, ServiceProvider.getSSLProvider(),
                HttpRequestUtils.getContactDetails() + "?serial=" + serial);
    }

    @Override
    public String getHttpCallerName() {
        return getClass().getName();
    }

    @Override
    public void onHttpResponse(int status, byte[] data, String callerName) {
        if (status != 0 || data == null) {
            Log.e(getClass().getName(), "onHttpResponse: status " + status);
            return;
        }
        try {
            final JSONObject json = new JSONObject(new String(data));
            if (json.getInt("status") != 0) {
                Log.d(getClass().getName(), "onHttpResponse: no directory entry, status " + json.getInt("status"));
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.retrieveBuddyInfo(json);
                }
            });
        } catch (Exception e) {
            Log.e(getClass().getName(), "onHttpResponse Exception: " + e.getMessage());
        }
    }
}
