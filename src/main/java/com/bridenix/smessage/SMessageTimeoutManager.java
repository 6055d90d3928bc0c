package com.bridenix.smessage;

import com.bridenix.service.SipService;
import com.bridenix.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one timer per message uid, and each timer runs on its own thread.
 */
public class SMessageTimeoutManager {

    Map<Integer, SMessageTimeoutTimer> timeoutArray = null;

    public SMessageTimeoutManager() {
        timeoutArray = new HashMap<Integer, SMessageTimeoutTimer>();
    }

    public void addTimeoutTask(SipService mService, int uid) {
        if (mService == null) {
            return;
        }
        if (uid < 0) {
            return;
        }
        // Re-adding a uid cancels its pending timer first, so only the newest timeout can fire.
        if (timeoutArray.containsKey(uid)) {
            SMessageTimeoutTimer timer = timeoutArray.get(uid);
            timer.cancel();
        }
        SMessageTimeoutTimer timer = new SMessageTimeoutTimer();
        timeoutArray.put(uid, timer);
        timer.scheduleTimeoutTask(new SMessageTimeoutTask(mService, uid));
    }

    public void invalidateTimeoutTask(int uid) {
        Log.d(SMessageTimeoutManager.class.getName(), ": invalidateTimeoutTask for message " + uid);
        if (uid < 0) {
            return;
        }
        // Unknown uids are ignored, so invalidating twice or after the timeout fired does nothing.
        SMessageTimeoutTimer timer = timeoutArray.get(uid);
        if (timer == null) {
            return;
        }
        timer.invalidateTimeoutTask();
    }

}
