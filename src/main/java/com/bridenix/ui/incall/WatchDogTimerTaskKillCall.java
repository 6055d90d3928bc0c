/*
 * Timer task that, when it fires while an InCallActivity instance exists, asks the SipService
 * binder to force stop the call on the activity's UI thread, with no dialog and no call reference.
 * A failed service lookup is logged at debug level and skips the stop; a failed stop is logged and
 * printed.
 */
package com.bridenix.ui.incall;

import com.bridenix.api.ISipService;
import com.bridenix.service.SipService;
import com.bridenix.utils.Log;

import java.util.TimerTask;

// auto terminate call if not ended by user.
public class WatchDogTimerTaskKillCall extends TimerTask {

    public WatchDogTimerTaskKillCall() {
    }

    public void run() {
        if (InCallActivity.thisInstance != null) {
            InCallActivity.thisInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stays null if the instance or binder lookup throws, and the null check below
                    // then turns the task into a no-op.
                    ISipService service = null;

                    try {
                        SipService sipService = SipService.getInstance();
                        service = sipService.binder;
                    } catch (Exception e) {
                        Log.d(getClass().getName(), "Exception: " + e.getMessage());
                    }

                    if (service != null) {
                        try {
                            Log.e("CALL_LOG", "WatchDogTimerTaskKillCall - notify service to force stop call");
                            service.forceCallStop();
                        } catch (Exception se) {
                            Log.e("CALL_LOG", "WatchDogTimerTaskKillCall - service unavailable");
                            se.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
