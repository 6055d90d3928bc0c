/*
 * Handles the HTTP response broadcasts for the sync requests and applies their payloads. Only
 * responses whose caller name contains FirebaseUtil.CALLER_NAME are taken; the payload bytes
 * become a string and are routed by exact caller name to the conference, group or keep-alive
 * handler. Each handler catches and logs its own exceptions. Every response that gets that far,
 * even one with an unmatched caller name or a failed handler, ends with a contact visibility
 * broadcast.
 */
package com.bridenix.service.firebase.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bridenix.service.SipService;
import com.bridenix.service.firebase.FirebaseDataService;
import com.bridenix.service.firebase.util.FirebaseServiceInspector;
import com.bridenix.service.firebase.util.FirebaseUtil;
import com.bridenix.service.firebase.util.SyncConfAndGroupsUtil;
import com.bridenix.utils.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncConfAndGroupsBR extends BroadcastReceiver {

    /**
     * This is the context given at construction. It is used for sign-out, contact updates and
     * broadcasts, instead of the one passed to onReceive.
     */
    private final Context context;

    public SyncConfAndGroupsBR(Context context) {
        this.context = context;
    }

    //==============================================================================================

    private static final int END_HIDDEN_CONF_DELAY_MS = 5000;

    //==============================================================================================

    private void syncConference(String payload) {

        Log.d(getClass().getName(), "syncConference: Method was invoked!");

        try {
            // The try only covers starting the thread, so an exception thrown inside it is neither
            // caught nor logged here.
            new Thread(()->{
                // The list from parsing is passed 5 s later, on the main thread, to forceConfStop.
                // Parsing runs before addConference stores the same payload.
                List hiddenConferences =
                        SipService.getInstance()
                                .getDatabaseProvider()
                                .getParticipantConferenceDBHelper()
                                .parseConferenceJson(SipService.getInstance(), payload);
                new Handler(Looper.getMainLooper()).postDelayed(()->SyncConfAndGroupsUtil.forceConfStop(hiddenConferences), END_HIDDEN_CONF_DELAY_MS);
                SipService.getInstance().getDatabaseProvider().getParticipantConferenceDBHelper().addConference(SipService.getInstance().getDatabaseProvider(), payload);
                // The thread runs on its own, so the broadcast at the end of onReceive may go out
                // before this one.
                context.sendBroadcast(new Intent("contact.visibility.action"));
            }).start();
        } catch (Exception ex) {
            Log.e(getClass().getName(), "syncConference Exception: " + ex.getMessage());
            FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "syncConference Exception:" + ex.getMessage());
        }
    }

    private void syncKeepAliveToken(String payload) {

        Log.d(getClass().getName(), "syncKeepAliveToken: Method was invoked!");

        try {
            JSONObject json = new JSONObject(payload);
            // The status is only logged; if it is missing or not an integer, the catch logs the
            // failure.
            int status = json.getInt("status");
            Log.d(getClass().getName(), "syncKeepAliveToken: Status=" + status);
        } catch (Exception ex) {
            Log.e(getClass().getName(), "syncKeepAliveToken Exception: " + ex.getMessage());
            FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "syncKeepAliveToken Exception:" + ex.getMessage());
        }
    }

    private void syncGroups(String payload) {
        Log.d(getClass().getName(), "syncGroups: Method was invoked!");
        try {
            JSONObject json = new JSONObject(payload);
            // A present, non-null error stops the sync. RESET or SUSPEND signs out and stops the
            // SIP stack, and any other value is only logged.
            if (json.has("error") && !json.isNull("error")) {
                String err = json.getString("error");
                Log.d(getClass().getName(), "syncGroups: Error=" + err);
                switch (err) {
                    case "RESET":
                    case "SUSPEND":
                        SyncConfAndGroupsUtil.signOut(context);
                        SyncConfAndGroupsUtil.stopSipStack();
                        break;
                }
                return;
            }
            // Any non-zero status, for example 1, ends without touching contacts.
            int status = json.getInt("status");
            if (status != 0) {
                return;
            }
            JSONArray arr = json.getJSONArray("contactsVisibility");
            for (int i = 0; i < arr.length(); i++) {
                String serial = arr.getJSONObject(i).getString("serial");
                String state = arr.getJSONObject(i).getString("state");
                // States are matched case-insensitively: "visible" shows, "Hidden" hides,
                // "deleted" removes, and any other state is skipped.
                if (state.equalsIgnoreCase("HIDDEN") || state.equalsIgnoreCase("VISIBLE")) {
                    boolean isVisible = state.equalsIgnoreCase("VISIBLE");
                    SyncConfAndGroupsUtil.updateContactVisibility(context, serial, isVisible);
                } else if (state.equalsIgnoreCase("DELETED")) {
                    SyncConfAndGroupsUtil.deleteContact(context, serial);
                }
            }
            // This only runs if the whole array parsed. An exception part-way leaves the earlier
            // contacts already changed and skips ending hidden calls.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SyncConfAndGroupsUtil.endHiddenCalls();
                }
            }, 5000);
        } catch (Exception ex) {
            Log.d(getClass().getName(), "syncGroups Exception: " + ex.getMessage());
            FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "syncGroups Exception:" + ex.getMessage());
        }
    }

    //==============================================================================================

    @Override
    public void onReceive(Context context, Intent intent) {
        String callerName = intent.getStringExtra("http.request.caller.name");
        // A missing status defaults to -1 and is only logged; it never stops processing.
        int status = intent.getIntExtra("http.response.status", -1);
        byte[] dataArray = intent.getByteArrayExtra("http.response.data");

        if (callerName == null) {
            return;
        }
        // This loose check is followed by exact matches below. A name that passes it but matches
        // none of the three still reaches the final broadcast.
        if (!callerName.contains(FirebaseUtil.CALLER_NAME)) {
            return;
        }

        Log.e(getClass().getName(), "onReceive: Status: " + status);

        if (dataArray == null) {
            Log.e(FirebaseDataService.class.getName(), "onReceive: Null data");
            return;
        }

        // The bytes are decoded with the platform default charset.
        String payload = new String(dataArray);
        // An empty payload returns before the final broadcast, unlike a failed handler.
        if (payload.length() == 0) {
            Log.e(getClass().getName(), "onReceive: Invalid response length");
            return;
        }

        Log.e(getClass().getName(), "onReceive: Data: " + payload);

        FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "Server Response Received");
        FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "Caller Name:" + callerName);
        FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "Payload: " + payload);

        if (callerName.equals(FirebaseUtil.CALLER_NAME + ".conference.sync.caller.function")) {
            syncConference(payload);
        } else if (callerName.equals(FirebaseUtil.CALLER_NAME + ".group.sync.caller.function")) {
            syncGroups(payload);
        } else if (callerName.equals(FirebaseUtil.CALLER_NAME + ".keepalive.caller.function")) {
            syncKeepAliveToken(payload);
        }

        FirebaseServiceInspector.LOG_MESSAGE(getClass().getSimpleName(), "DONE");
        FirebaseServiceInspector.ADD_EMPTY_LINE();

        context.sendBroadcast(new Intent("contact.visibility.action"));
    }
}
