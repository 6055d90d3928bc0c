/*
 * Holds the one-shot task the supervisor arms for 20 seconds: when it fires it asks the service
 * binder to auto-kill, does nothing if built without a service, and ignores a RemoteException.
 */
package com.bridenix.service;

import android.os.RemoteException;

import com.bridenix.utils.Log;

import java.util.TimerTask;

public class SupervisorTimerTask extends TimerTask {

    public final static int SUPERVISOR_TIMER_TASK_TIMEOUT = 1000 * 20;

    private SipService service = null;

    public SupervisorTimerTask() {
        service = null;
    }

    public SupervisorTimerTask(SipService sipService) {
        service = sipService;
    }

    @Override
    public void run() {

        if (null == service) {
            return;
        }

        try {
            Log.e(SupervisorThread.class.getName(), "AUTO KILL SERVICE");
          service.binder.autoKill();
        } catch (RemoteException r) {

        }
    }
}
