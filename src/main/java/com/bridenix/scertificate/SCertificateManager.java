/*
 * Drives certificate creation as a chain of steps, each tagged with the process number from start.
 * The chain runs makeRequest on the worker, then send under the lock, then onCertificateCreated
 * when the server answers, then makePKCS12 on the worker, then finish. Shared fields are read and
 * written only under the instance lock. Slow service calls and listener calls happen outside the
 * lock, and the process number is checked again after them. Each PIN the user types is moved onto
 * the worker before the interrupted step runs again.
 */
package com.bridenix.scertificate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridenix.api.ISipService;
import com.bridenix.api.ISipUserAccountService;
import com.bridenix.httprequest.CreateCertificate;
import com.bridenix.httprequest.CreateCertificateResponse;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.httprequest.IHttpCreateCertificateListener;
import com.bridenix.scertificate.ISCertificateListener.CERTIFICATE_STATUS;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.utils.Log;
import com.bridenix.utils.StringUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes the user's certificate: a key pair and a request (CSR) from the user-account service, the
 * request signed by the server's CA (CreateCertificate, with the licence code as its pin), then a
 * PKCS#12 of the certificate and the key, protected by the PIN. The work runs off the UI thread
 * and the listener is called from there.
 * <p>
 * Pausing stops the process before the request is sent (a request already sent is still
 * answered); resumeCreateCertificate sends it later. A cancelled or restarted process reports
 * nothing more.
 */
public class SCertificateManager implements IHttpCreateCertificateListener {

    /**
     * A single instance serves the whole app; getInstance does not use its context.
     */
    private static SCertificateManager instance = null;

    /**
     * One thread runs the requests, the PKCS#12 builds and the key destruction one at a time, in
     * the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener, token, pin and key all belong to the current process; start replaces them and
     * cancel clears them.
     */
    private ISCertificateListener listener = null;
    private CreateCertificateToken token = null;
    private String pin = null;
    /**
     * Holds the CSR private key as returned encrypted with the PIN; makePKCS12 needs the same PIN
     * to open it.
     */
    private byte[] key = null;
    /** Counts the processes started; a step of an older one is dropped. */
    private int process = 0;
    /**
     * Cleared by finish, by cancel, and by a pause that comes before the request is sent.
     */
    private boolean inProgress = false;
    private boolean paused = false;
    /**
     * Once the request is out, a pause leaves inProgress set, because the server's answer still
     * arrives.
     */
    private boolean sent = false;

    private SCertificateManager() {
    }

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized SCertificateManager getInstance(Context context) {
        if (instance == null) {
            instance = new SCertificateManager();
        }
        return instance;
    }

    public synchronized void createCertificate(CreateCertificateToken certificateToken, ISCertificateListener certificateListener) {
        // start runs under this method's lock and returns the new process number; the slow work
        // then runs on the worker.
        final int current = start(certificateToken, certificateListener);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                makeRequest(current);
            }
        });
    }

    /**
     * Goes on from a request made before (csr, and its key encrypted with the PIN); without them it
     * starts anew.
     */
    public synchronized void resumeCreateCertificate(CreateCertificateToken certificateToken, ISCertificateListener certificateListener, byte[] csr, byte[] csrKey) {
        // Resuming needs both the request and its key; if either is missing, the whole process
        // starts again.
        if (csr == null || csrKey == null) {
            createCertificate(certificateToken, certificateListener);
            return;
        }
        int current = start(certificateToken, certificateListener);
        key = csrKey;
        // No new request is made; send runs right here on the caller's thread, under this method's
        // lock.
        send(current, csr);
    }

    public synchronized void pauseCreateCertificate() {
        paused = true;
        // If nothing has been sent yet, the process stops now; makeRequest and send both see
        // paused and do not send.
        if (!sent) {
            inProgress = false;
        }
    }

    public synchronized void cancelEnrollmentProcess() {
        // Bumping process makes every queued or pending step of the old process return without
        // doing anything; the key is then destroyed on the worker, after those steps.
        process++;
        listener = null;
        token = null;
        pin = null;
        key = null;
        inProgress = false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                destroyCSRKey();
            }
        });
    }

    public synchronized boolean requestInProgress() {
        return inProgress;
    }

    private int start(CreateCertificateToken certificateToken, ISCertificateListener certificateListener) {
        listener = certificateListener;
        token = certificateToken;
        pin = certificateToken.pin;
        key = null;
        inProgress = true;
        paused = false;
        sent = false;
        // For example, if a restart moves process from 1 to 2, a makeRequest(1) still in the queue
        // returns at once.
        return ++process;
    }

    /** Worker: the key pair and the request for the token, after asking for the PIN if there is none. */
    private void makeRequest(final int current) {
        String requestPin;
        CreateCertificateToken requestToken;
        synchronized (this) {
            if (current != process) {
                return;
            }
            // The PIN and token are copied under the lock, so the slow service calls below run
            // without holding it.
            requestPin = pin;
            requestToken = token;
        }
        if (StringUtil.isEmpty(requestPin)) {
            // With no PIN, the user is asked first; the answer is stored by usePin and makeRequest
            // runs again on the worker.
            askForPin(current, new ISPinProviderListener() {
                @Override
                public void onPinProvided(String providedPin) {
                    usePin(current, providedPin);
                    makeRequest(current);
                }
            });
            return;
        }

        byte[] csrKey = null;
        byte[] csr = null;
        try {
            ISipUserAccountService account = userAccountService();
            csrKey = account.getEncryptedCSRKey(requestPin.getBytes());
            if (csrKey != null) {
                // The request is built from the subject, the encrypted key, the PIN and the user's
                // full name as the CN.
                csr = account.getRequest(subject(requestToken).getBytes(), csrKey, requestPin.getBytes(),
                        (requestToken.firstName + " " + requestToken.lastName).getBytes());
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Certificate request not made", e);
        }
        // A missing service, a null key, a null request or an exception all end the process as
        // LOCAL_ERROR.
        if (csr == null) {
            finish(current, CERTIFICATE_STATUS.LOCAL_ERROR, null);
            return;
        }

        ISCertificateListener started;
        boolean sendNow;
        synchronized (this) {
            // Checked again because a cancel or restart may have happened during the service
            // calls.
            if (current != process) {
                return;
            }
            key = csrKey;
            started = listener;
            sendNow = !paused;
            // A pause that came during creation stops the process here, but the request and key
            // are still reported so they can be resumed later.
            if (paused) {
                inProgress = false;
            }
        }
        // Called from the worker thread, outside the lock.
        started.onCreateCertificateStarted(csr, csrKey);
        if (sendNow) {
            final byte[] request = csr;
            // send checks process and paused again under the lock, so a pause or cancel made
            // before the post runs still stops the send.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (SCertificateManager.this) {
                        send(current, request);
                    }
                }
            });
        }
    }

    /** Main thread, locked: the request goes to the server's CA; the answer comes to onCertificateCreated. */
    private void send(int current, byte[] csr) {
        // An outdated or paused process sends nothing; only the current process clears inProgress.
        if (current != process || paused) {
            if (current == process) {
                inProgress = false;
            }
            return;
        }
        // Set before the request goes out, so a pause from now on keeps the process in progress.
        sent = true;
        new CreateCertificate(ServiceProvider.getSSLProvider()).issueCertificate(this, csr, token.license);
    }

    @Override
    public void onCertificateCreated(final CreateCertificateResponse response) {
        final int current;
        synchronized (this) {
            // The response carries no process number, so it is handled as part of whichever
            // process is current when it arrives.
            current = process;
        }
        Log.d(getClass().getName(), "onCertificateCreated: " + response.getStatus());
        if (response.getStatus() != HTTP_REQUEST_STATUS.OK || response.getCertificateData() == null) {
            // SERVER_ERROR is kept as it is; any other non-OK status, or a missing certificate,
            // becomes LOCAL_ERROR.
            finish(current, response.getStatus() == HTTP_REQUEST_STATUS.SERVER_ERROR
                    ? CERTIFICATE_STATUS.SERVER_ERROR : CERTIFICATE_STATUS.LOCAL_ERROR, null);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                makePKCS12(current, response.getCertificateData());
            }
        });
    }

    /**
     * Worker: the PKCS#12 of the certificate and the key. The key was encrypted with the PIN, so
     * another PIN does not open it: the user is asked again.
     */
    private void makePKCS12(final int current, final byte[] certificate) {
        String p12Pin;
        byte[] p12Key;
        synchronized (this) {
            if (current != process) {
                return;
            }
            p12Pin = pin;
            p12Key = key;
        }
        // A resumed process may have no PIN, because the token can carry null, so the user is
        // asked here.
        if (StringUtil.isEmpty(p12Pin)) {
            askForPin(current, new ISPinProviderListener() {
                @Override
                public void onPinProvided(String providedPin) {
                    usePin(current, providedPin);
                    makePKCS12(current, certificate);
                }
            });
            return;
        }

        byte[] p12 = null;
        try {
            // An exception ends the process as LOCAL_ERROR, while a null result is taken to mean a
            // wrong PIN.
            p12 = userAccountService().createP12FromCertAndKey(certificate, p12Key, p12Pin.getBytes());
        } catch (Exception e) {
            Log.e(getClass().getName(), "PKCS#12 not made", e);
            finish(current, CERTIFICATE_STATUS.LOCAL_ERROR, null);
            return;
        }
        if (p12 == null) {
            ISCertificateListener asked;
            synchronized (this) {
                if (current != process) {
                    return;
                }
                asked = listener;
            }
            // The user is asked again, and each new PIN retries on the worker until one opens the
            // key or the process is cancelled.
            asked.onInvalidPin(new ISPinProviderListener() {
                @Override
                public void onPinProvided(final String providedPin) {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            usePin(current, providedPin);
                            makePKCS12(current, certificate);
                        }
                    });
                }
            });
            return;
        }
        // The key is destroyed here on success; on failure, finish destroys it.
        destroyCSRKey();
        finish(current, CERTIFICATE_STATUS.OK, p12);
    }

    private void askForPin(final int current, final ISPinProviderListener next) {
        ISCertificateListener asked;
        synchronized (this) {
            if (current != process) {
                return;
            }
            asked = listener;
        }
        // The typed PIN is moved onto the worker, so the next step never runs on the listener's
        // thread.
        asked.onAskForPin(new ISPinProviderListener() {
            @Override
            public void onPinProvided(final String providedPin) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        next.onPinProvided(providedPin);
                    }
                });
            }
        });
    }

    private synchronized void usePin(int current, String providedPin) {
        // A PIN typed for an older process is ignored.
        if (current == process) {
            pin = providedPin;
        }
    }

    private void finish(int current, CERTIFICATE_STATUS status, byte[] p12) {
        ISCertificateListener finished;
        String p12Pin;
        synchronized (this) {
            if (current != process) {
                return;
            }
            finished = listener;
            p12Pin = pin;
            // Clearing these lets a new call to requestInProgress, or a new process, start
            // cleanly.
            inProgress = false;
            sent = false;
        }
        if (status != CERTIFICATE_STATUS.OK) {
            destroyCSRKey();
        }
        // The PIN is reported along with the PKCS#12 because it is what protects it.
        finished.onCertificateCreated(status, p12, p12Pin);
    }

    /**
     * The subject of the request: the user's serial and, when known, mail (the CN is the name).
     */
    private static String subject(CreateCertificateToken certificateToken) {
        String subject = "SERIALNUMBER=" + escape(certificateToken.serial);
        if (!StringUtil.isEmpty(certificateToken.mail)) {
            subject += ",E=" + escape(certificateToken.mail);
        }
        return subject;
    }

    /** RFC 4514 escaping of a DN attribute value. */
    private static String escape(String value) {
        // Puts a backslash before each comma, plus, backslash, quote, angle bracket, semicolon,
        // equals or hash; for example, x,y becomes x\,y.
        return value.replaceAll("([,+\\\\\"<>;=#])", "\\\\$1");
    }

    private static void destroyCSRKey() {
        try {
            ISipUserAccountService account = userAccountService();
            account.destroyCSRKey();
        } catch (Exception e) {
            // A failure is only logged, so callers go on as if the key were gone.
            Log.e(SCertificateManager.class.getName(), "CSR key not destroyed: " + e.getMessage());
        }
    }

    private static ISipUserAccountService userAccountService() throws Exception {
        ISipService service = ServiceProvider.getService();
        if (service == null) {
            // Throwing here lets callers treat a stopped service like any other failure of the
            // step.
            throw new IllegalStateException("Service not running");
        }
        return service.getUserAccountService();
    }
}
