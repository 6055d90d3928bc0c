package com.bridenix.serviceProvider;

import android.os.Handler;
import android.os.Looper;

import com.bridenix.api.ISipService;
import com.bridenix.api.ISipSSLProvider;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.service.SipService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screens' way to the SIP service, which runs in the app's own process. While listeners wait
 * for a service that is not running, it looks for it again every second and tells them, on the
 * main thread, when it is there; a service found gone is reported as disconnected.
 */
public class ServiceProvider {

    private static final long CONNECTION_CHECK_INTERVAL_MS = 1000;

    private static final List<IServiceConnectivityChangedListener> listeners = new CopyOnWriteArrayList<IServiceConnectivityChangedListener>();
    private static volatile boolean connected = false;
    private static boolean checkScheduled = false;

    /**
     * The running service's binder, or null when the service is not running.
     */
    public static ISipService getService() {
        SipService service = SipService.getInstance();
        ISipService binder = service == null ? null : service.binder;
        setConnected(binder != null);
        return binder;
    }

    public static DatabaseProvider getDatabaseProvider() {
        SipService service = SipService.getInstance();
        return service == null ? null : service.getDatabaseProvider();
    }

    public static ISipSSLProvider getSSLProvider() {
        SipService service = SipService.getInstance();
        return service == null ? null : service.getSSLProvider();
    }

    /**
     * A listener added while the service runs is told so at once (on the main thread); otherwise
     * it is told when the service comes up.
     */
    public static void addServiceConnectionListener(final IServiceConnectivityChangedListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        boolean wasConnected = connected;
        if (getService() == null) {
            scheduleConnectionCheck();
        } else if (wasConnected) {
            // A service found just now was announced to every listener by setConnected.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onServiceConnectionChanged(true);
                    }
                }
            });
        }
    }

    public static void removeServiceConnectionListener(IServiceConnectivityChangedListener listener) {
        listeners.remove(listener);
    }

    private static synchronized void setConnected(boolean isConnected) {
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IServiceConnectivityChangedListener listener : listeners) {
                    listener.onServiceConnectionChanged(isConnected);
                }
            }
        });
        if (!isConnected) {
            scheduleConnectionCheck();
        }
    }

    private static synchronized void scheduleConnectionCheck() {
        if (checkScheduled || listeners.isEmpty()) {
            return;
        }
        checkScheduled = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ServiceProvider.class) {
                    checkScheduled = false;
                }
                if (getService() == null) {
                    scheduleConnectionCheck();
                }
            }
        }, CONNECTION_CHECK_INTERVAL_MS);
    }
}
