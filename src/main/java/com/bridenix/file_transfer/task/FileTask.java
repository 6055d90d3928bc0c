/*
 * Runs performTask on whichever thread executes this Runnable, then posts runOnMainThread with the
 * boolean result to the main looper. Subclasses thereby split blocking work from main-thread
 * reporting.
 */
package com.bridenix.file_transfer.task;

import android.os.Handler;
import android.os.Looper;

public abstract class FileTask implements Runnable {

    @Override
    public void run() {
        boolean status = performTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // status is captured by the anonymous class, so it is read on the main thread only
                // after performTask has returned.
                runOnMainThread(status);
            }
        });
    }

    protected abstract boolean performTask();

    protected abstract void runOnMainThread(boolean status);
}
