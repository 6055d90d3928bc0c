/*
 * Runs a watchdog that, once a minute while the network is connected, starts a service check and
 * arms a timer that asks the service binder to auto-kill 20 seconds later. If this same object
 * receives the verification broadcast first, it cancels that timer, so the kill only happens when
 * no reply arrives in time. The loop thread and the receiver callback share the timer field, so
 * both methods that touch it are synchronized.
 */
package com.bridenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

import java.util.Timer;

public class SupervisorThread extends BroadcastReceiver implements Runnable {

    public static final String SERVICE_VERIFICATION_ACTION = "SERVICE.VERIFICATION.ACTION";
    /**
     * 60,000 ms is the pause before each round.
     */
    private static final int SUPERVISOR_THREAD_TIMEOUT_MS = 1000 * 60;
    SipService service = null;

    Timer timer = null;


    public SupervisorThread(SipService sipService) {
        Log.e(this.getClass().getName(), "CONSTRUCTOR");
        service = sipService;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SupervisorThread.SERVICE_VERIFICATION_ACTION);
        if (null != service) {
            // The timer is only created when a service is given; with a null service,
            // scheduleServiceVerification would fail on its first access.
            Receivers.registerNotExported(service, this, intentFilter);
            timer = new Timer();
        }
    }

    @Override
    public void run() {

        while (true) {
            try {

                // Interruption is the only way out of the loop; any other exception, including a
                // RemoteException from the check, is logged and the next round runs a minute
                // later.
                java.lang.Thread.sleep(SUPERVISOR_THREAD_TIMEOUT_MS);
                Log.e(this.getClass().getName(), "STEP 0");
                scheduleServiceVerification();

            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Log.d(this.getClass().getName(), "run Exception: " + e.getMessage());
            }
        }
    }

    public synchronized void scheduleServiceVerification() throws RemoteException {

        Log.e(this.getClass().getName(), "STEP 1");

        // With no network no timer is armed, so a missing reply while offline never triggers the
        // kill.
        if (service.binder.isNetworkConnected() == false) {
            return;
        }


        Log.e(this.getClass().getName(), "STEP 2");

        // Any timer still pending from the previous round is dropped first, so at most one kill
        // task is armed at a time.
        if (null != timer) {
            cancelTimer();
        }

        timer = new Timer();
        Log.e(this.getClass().getName(), "SCHEDULE TIMER");
        timer.schedule(new SupervisorTimerTask(service), SupervisorTimerTask.SUPERVISOR_TIMER_TASK_TIMEOUT);

        Log.e(this.getClass().getName(), "START Executor Verification");
        service.startExecutorVerification();
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Log.e(this.getClass().getName(), "CANCEL TIMER");
        if (null == timer) {
            return;
        }
        cancelTimer();
    }

    /**
     * Callers check for null first; a cancelled Timer can't schedule again, which is why a new one
     * is built for every round.
     */
    private void cancelTimer() {
        timer.purge();
        timer.cancel();
        timer = null;
    }
}
