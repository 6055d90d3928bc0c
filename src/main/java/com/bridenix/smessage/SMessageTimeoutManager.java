/*
 * Keeps one message-timeout timer per message uid and removes a uid's entry when its timeout fires
 * or is invalidated. Arming a uid again cancels its earlier timer first, so at most one live
 * timeout exists per uid. Each entry is a separate Timer with its own thread. All map access is
 * synchronized on the manager.
 */
package com.bridenix.smessage;

import com.bridenix.service.SipService;
import com.bridenix.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class SMessageTimeoutManager {

    Map<Integer, SMessageTimeoutTimer> timeoutArray = null;

    public SMessageTimeoutManager() {
        timeoutArray = new HashMap<Integer, SMessageTimeoutTimer>();
    }

    public synchronized void addTimeoutTask(SipService mService, final int uid) {
        if (mService == null) {
            return;
        }
        if (uid < 0) {
            return;
        }
        // Cancelling the old timer also invalidates its task, so the stale timeout cannot mark the
        // message as failed later.
        if (timeoutArray.containsKey(uid)) {
            SMessageTimeoutTimer timer = timeoutArray.get(uid);
            timer.cancel();
        }
        final SMessageTimeoutTimer timer = new SMessageTimeoutTimer();
        timeoutArray.put(uid, timer);
        timer.scheduleTimeoutTask(new SMessageTimeoutTask(mService, uid) {
            @Override
            public void run() {
                super.run();
                // Fired once: its entry goes (unless a newer timer took it) and its thread ends.
                synchronized (SMessageTimeoutManager.this) {
                    if (timeoutArray.get(uid) == timer) {
                        timeoutArray.remove(uid);
                    }
                    timer.cancel();
                }
            }
        });
    }

    public synchronized void invalidateTimeoutTask(int uid) {
        Log.d(SMessageTimeoutManager.class.getName(), ": invalidateTimeoutTask for message " + uid);
        if (uid < 0) {
            return;
        }
        // The entry is removed before cancelling. If the timeout already fired or was never armed,
        // nothing is found and the call has no effect.
        SMessageTimeoutTimer timer = timeoutArray.remove(uid);
        if (timer == null) {
            return;
        }
        timer.invalidateTimeoutTask();
    }

}
