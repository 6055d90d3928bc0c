package com.bridenix.application_state;

import com.bridenix.utils.Log;

/**
 * Logs any exception no thread caught, with its thread, then hands it on to the handler that was
 * installed before (which ends the process as usual).
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public TopExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(getClass().getName(), "Uncaught exception in thread " + thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
