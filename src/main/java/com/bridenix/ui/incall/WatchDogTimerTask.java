/*
 * Timer task that, when it fires, calls onTrigger on the current InCallActivity's UI thread with
 * action 1 and the stored call. It does nothing if no activity instance exists at that moment.
 */
package com.bridenix.ui.incall;

import com.bridenix.api.SipCallSession;
import com.bridenix.utils.Log;

import java.util.TimerTask;

// auto terminate call if not ended by user.
public class WatchDogTimerTask extends TimerTask {

    private SipCallSession callInfo = null;
    /**
     * Used only in the log line, to tell tasks apart.
     */
    private int index;

    public WatchDogTimerTask(SipCallSession callInfo, int index) {
        this.callInfo = callInfo;
        this.index = index;
    }

    public void run() {
        if (InCallActivity.thisInstance != null) {
            InCallActivity.thisInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(WatchDogTimerTask.class.toString(), "Terminate call. Index:" + index);
                    // hang up the call
                    InCallActivity.thisInstance.onTrigger(1, callInfo);
                }
            });
        }
    }
}
