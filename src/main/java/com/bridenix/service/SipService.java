/*
 * Runs the SIP engine as an Android service. It creates the sub-service objects and exposes them,
 * along with call control, to clients through an AIDL binder. Binder methods mostly wrap stack
 * work in SipRunnable tasks that a single HandlerThread runs one at a time, in order;
 * ReturnRunnable tasks make the binder thread wait on a semaphore for the result. The static
 * pjService, singleton, mExecutor and executorThread are shared by the binder, receivers and
 * tasks. onStartCommand loads the stack and queues StartRunnable, startSipStack and stopSipStack
 * bring the stack and its listeners up and down, and onDestroy unregisters everything and queues
 * FinalizeDestroyRunnable.
 */
package com.bridenix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.bridenix.R;
import com.bridenix.account.AccountJNI;
import com.bridenix.api.ISipBackupService;
import com.bridenix.api.ISipConfiguration;
import com.bridenix.api.ISipFileService;
import com.bridenix.api.ISipInvitationService;
import com.bridenix.api.ISipLicenseService;
import com.bridenix.api.ISipMessagingService;
import com.bridenix.api.ISipPresenceService;
import com.bridenix.api.ISipSSLProvider;
import com.bridenix.api.ISipService;
import com.bridenix.api.ISipUserAccountService;
import com.bridenix.api.MediaState;
import com.bridenix.api.SipCallSession;
import com.bridenix.api.SipManager;
import com.bridenix.api.SipProfile;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.certstore.CertStore;
import com.bridenix.cryptocall.CryptoCallManager;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.httprequest.HttpRequests;
import com.bridenix.hw.security.provider.generic.IHWSecurityProvider;
import com.bridenix.models.Filter;
import com.bridenix.pjsip.PjSipCalls;
import com.bridenix.pjsip.T4MSipService;
import com.bridenix.pjsip.UAStateReceiver;
import com.bridenix.service.impl.ISipBackupServiceImpl;
import com.bridenix.service.impl.ISipConfigurationImpl;
import com.bridenix.service.impl.ISipFileServiceImpl;
import com.bridenix.service.impl.ISipInvitationServiceImpl;
import com.bridenix.service.impl.ISipLicenseServiceImpl;
import com.bridenix.service.impl.ISipMessagingServiceImpl;
import com.bridenix.service.impl.ISipPresenceServiceImpl;
import com.bridenix.service.impl.ISipSSLProviderImpl;
import com.bridenix.service.impl.ISipUserAccountServiceImpl;
import com.bridenix.service.receiver.DynamicReceiver4;
import com.bridenix.service.receiver.DynamicReceiver5;
import com.bridenix.settings.SettingsManager;
import com.bridenix.sinvitation.SInvitationJNI;
import com.bridenix.sip.utils.Compatibility;
import com.bridenix.sip.utils.CustomDistribution;
import com.bridenix.sip.utils.PreferencesProviderWrapper;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.ssession.SSessionJNI;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.MessageDialogListener;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;
import com.bridenix.utils.Sanitizer;
import com.bridenix.utils.UtilsJNI;
import com.bridenix.utils.WatchDogAsync;
import com.bridenix.utils.os.OSUtils;
import com.bridenix.voicesecurity.CallTimeoutJNI;
import com.bridenix.voicesecurity.ICallTimeout;
import com.bridenix.voicesecurity.VoiceSecurityJNI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oberthur.scard.ScardCallback;
import oberthur.scard.ScardComm;
import oberthur.scard.ScardJNI;

import org.libt4m.t4m.t4m;

/**
 * This is SipService. It is the core class of the application. The SIP
 * stack is loaded from here and this class provides an access to it.
 */

public class SipService extends Service {
    /**
     * Refreshed from the "support_multiple_calls" preference on each startSipStack; when false,
     * makeCallWithOptions refuses a new call while one is active.
     */
    public boolean supportMultipleCalls = false;
    /**
     * Created in onCreate and run on its own plain Thread, outside the executor.
     */
    public SupervisorThread mSupervisorThread = null;
    /**
     * Only ever cleared here, in onDestroy.
     */
    public IHWSecurityProvider hwSecProv = null;
    public SipNotifications notificationManager;
    /**
     * Static, so it is visible without an instance. It is set true only after pjService.sipStart()
     * succeeds and set false at the very start of stopSipStack, even when that stop is then
     * refused.
     */
    public static boolean isSipStackStarted = false;
    static {
        // The static initializer runs when the class is first initialized, so both native
        // libraries are present before any t4m call; stlport_shared is loaded first so it is
        // already in the process when t4m loads.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("t4m");
    }
    /**
     * Used as the `what` code for toast messages in ServiceHandler and also for executor messages,
     * where handleMessage ignores `what` and dispatches on the type of msg.obj instead.
     */
    private final static int TOAST_MESSAGE = 0;
    /**
     * One-shot flag: switchToAutoAnswer sets it, and the next shouldAutoAnswer call consumes it
     * and resets it to false.
     */
    private boolean autoAcceptCurrent = false;
    private TelephonyManager telephonyManager;
    private DynamicReceiver4 deviceStateReceiver;
    private ServicePhoneStateReceiver phoneConnectivityReceiver;
    private BroadcastReceiver serviceReceiver;
    /**
     * Created lazily in acquireResources and not reference counted, so one release() frees it
     * however many acquire() calls were made.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Acquired for each task in SipServiceExecutor.execute and released for that same task in
     * executeInternal, keyed by the runnable; FinalizeDestroyRunnable resets it.
     */
    private SipWakeLock sipWakeLock;
    public PreferencesProviderWrapper prefsWrapper;
    /**
     * Filled from the first context passed to buildCallUiIntent and reused for the life of the
     * process.
     */
    private static String UI_CALL_PACKAGE = null;

    // OT related
    private static ScardCallback scardCallback;
    /**
     * Static and written by registerOTDriver on a new thread; each call replaces both objects.
     */
    private static ScardComm     scardComm;

    /**
     * Returned by getPresence().
     */
    private SipManager.PresenceStatus presence = SipManager.PresenceStatus.ONLINE;

    /**
     * Registered in registerBroadcasts on ACCOUNT_STATUS_URI, descendants included, with
     * serviceHandler, so onChange runs on that handler's looper and asks userAccountService to
     * re-read the registration state.
     */
    private class AccountStatusContentObserver extends ContentObserver {
        public AccountStatusContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(this.getClass().getName(), "Accounts status.onChange( " + selfChange + ")");
            userAccountService.updateRegistrationsState();
        }
    }

    /**
     * Database Provider for CallLogs and Contacts
     */
    DatabaseProvider databaseProvider = null;

    /**
     * Null until onCreate builds it; SipNotifications and makeCallWithOptions read it through this
     * getter or the field.
     */
    public DatabaseProvider getDatabaseProvider(){
        return this.databaseProvider;
    }

    /**
     * ICallTimeout instance
     */
    ICallTimeout mCallTimeout = null;

    /**
     * Each sub-service is built in onCreate with this service and is null before that; the binder
     * getters below return these same objects.
     */
    private ISipInvitationServiceImpl invitationService = null;
    private ISipPresenceServiceImpl presenceService = null;
    private ISipMessagingServiceImpl messagingService = null;
    private ISipUserAccountServiceImpl userAccountService = null;
    private ISipBackupServiceImpl backupService = null;
    private ISipFileServiceImpl fileService = null;
    private ISipLicenseServiceImpl licenseService = null;
    private ISipSSLProviderImpl sslProvider = null;

    public ISipInvitationServiceImpl getInvitationService()           { return invitationService; }
    public ISipPresenceServiceImpl getPresenceService()               { return presenceService; }
    public ISipMessagingServiceImpl getMessagingService()             { return messagingService; }
    public ISipUserAccountServiceImpl getUserAccountService()         { return userAccountService; }
    public ISipBackupServiceImpl getBackupService()       { return backupService; }
    public ISipFileServiceImpl getFileService()           { return fileService; }
    public ISipLicenseServiceImpl getLicenseService()     { return licenseService; }
    public ISipSSLProviderImpl getSSLProvider()           { return sslProvider; }

    /**
     * Returned by onBind for every action except the configuration one. Its methods run on binder
     * threads; stack work is queued on the executor so it runs on one thread, while getters such
     * as getCallInfo and getCalls read pjService directly.
     */
    public final ISipService.Stub binder = new ISipService.Stub() {

        @Override
        public ISipInvitationService getInvitationService() throws RemoteException{ return invitationService; }
        @Override
        public ISipPresenceService getPresenceService() throws RemoteException{ return presenceService; }
        @Override
        public ISipMessagingService getMessagingService() throws RemoteException{ return messagingService; }
        @Override
        public ISipUserAccountService getUserAccountService() throws RemoteException{ return userAccountService; }
        @Override
        public ISipBackupService getBackupService() throws RemoteException{ return backupService; }
        @Override
        public ISipFileService getFileService() throws RemoteException{ return fileService; }
        @Override
        public ISipLicenseService getLicenseService() throws RemoteException{ return licenseService; }
        @Override
        public ISipSSLProvider getSSLProvider() throws RemoteException{ return sslProvider; }

        // Only queues StartRunnable and returns at once; whether the stack really starts is
        // decided later by startSipStack on the executor.
        @Override
        public void sipStart() throws RemoteException {
            Log.e("T4M_NETWORK", "SIP START");
            getExecutor().execute(new StartRunnable());
        }

        @Override
        public void sipStop() throws RemoteException {
            getExecutor().execute(new StopRunnable());
        }

        // cleanStop queues DestroyRunnable, so the service stops itself only if the executor later
        // manages to stop the stack.
        @Override
        public void forceStopService() throws RemoteException {
            Log.d(this.getClass().getName(), "Try to force service stop");
            cleanStop();
        }

        @Override
        public void askThreadedRestart() throws RemoteException {
            Log.d(this.getClass().getName(), "Restart required from third part app/serv");
            getExecutor().execute(new RestartRunnable());
        }

        // Makes the next incoming call auto-answer once: shouldAutoAnswer returns 200 and clears
        // the flag.
        @Override
        public void switchToAutoAnswer() throws RemoteException {
            Log.d(this.getClass().getName(), "Switch to auto answer");
            setAutoAnswerNext(true);
        }

        @Override
        public void makeCall(final String callee, final int accountId) throws RemoteException {
            makeCallWithOptions(callee, accountId, null);
        }

        @Override
        public void makeCallWithOptions(final String callee, final int accountId, final Bundle options) throws RemoteException {
            // Order of checks: an active call (dialog and return), then per-callee encryption
            // setup, then a stack that isn't loaded, then the multiple-call rule, then a GSM call;
            // only when all pass is makeCall queued on the executor.
            Log.e("INVITATION", "CALLEE:" + callee);

            // Check if a call is already in progress
            final SipCallSession isEngagedInCall = pjService == null ? null : pjService.getActiveCallInProgress();
            // The dialog is shown on ShellsafeHomeActivity.thisActivity; its positive action
            // reopens the in-call screen for the existing session. Any exception from showing it
            // is printed, and the new call is refused either way because the return follows the
            // catch.
            if (isEngagedInCall != null  && !CustomDistribution.forceNoMultipleCalls()) {
        	        try {
    		            AlertDialogFactory.showMessageDialog(ShellsafeHomeActivity.thisActivity, getString(R.string.multiple_calls_title), getString(R.string.not_configured_multiple_calls), new MessageDialogListener(){
    			                @Override
    			                public void OnMessageDialogActionPositive(){
    				                    startActivity(buildCallUiIntent(getApplicationContext(), isEngagedInCall));
    				                }
    			                @Override
    			                public void OnMessageDialogActionCancel(){}
    	                   });
        		        } catch(Exception e) {
    		                    e.printStackTrace();
    		                }
        		        return;
               	}

            // A callee without "t4mtelco_" needs the contact's certificate from CertStore for the
            // key exchange; callees with that marker take the else branch with type 1 and no
            // certificate.
            if (!callee.contains("t4mtelco_")) {
                ContactStruct recipient = databaseProvider.getContactsDBHelper().getContactWithUri(Sanitizer.sanitizeUri(callee));
                CertStore certStore = CertStore.getInstance(null);
                byte[] crt = certStore.getCertificate(recipient.getUri());
                // A missing or empty certificate ends the attempt with no message to the user and
                // no call placed.
                if (crt == null)
                    return;

                if(crt.length<=0)
                    return;

                // Set the key exchange encryption type
                VoiceSecurityJNI.setEncryptionType(0);

                //Set the server
                if (VoiceSecurityJNI.setServer(crt, crt.length) != 0) {
                    // A non-zero result from setServer kills the whole process through autoKill
                    // and suicide.
                    Log.e(SipService.class.getName(), "Set server in RTP key exchange protocol failed. Killing the process.");
                    autoKill();
                }
            } else {
                VoiceSecurityJNI.setEncryptionType(1);
            }

            // This check comes after the encryption setup, so the key-exchange type and server may
            // already be set even when no call is placed.
            if (pjService == null) {
                Log.e(this.getClass().getName(), "Can't place call if service not started");
                return;
            }

            // The active call is checked again. Given the earlier return, a call seen here
            // normally means forceNoMultipleCalls() was true, in which case the call is refused
            // without a toast.
            if ((!supportMultipleCalls) && pjService.getActiveCallInProgress() != null) {
                if (!CustomDistribution.forceNoMultipleCalls()) {
                    notifyUserOfMessage(R.string.not_configured_multiple_calls);
                }
                return;
            }

            // Check if a GSM call is in progress
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // Any non-idle cellular call state gives a toast and no SIP call; the user has to
                // retry later.
                notifyUserOfMessage(R.string.gsmCallInProgress);
            } else {
                // pjService.makeCall runs on the executor thread; options is null when the request
                // came through makeCall.
                getExecutor().execute(new SipRunnable("makeCall") {

                    @Override
                    protected void doRun() throws SameThreadException {
            					pjService.makeCall(callee, accountId, options);
                    }
                });
            }
        }

        // Sets the answering side of the key exchange on the binder thread before queuing the
        // answer; a non-zero setClient result kills the process. The queued result is never read,
        // so 0 is returned whatever the stack reports.
        @Override
        public int answer(final int callId, final int status) throws RemoteException {
            VoiceSecurityJNI.setEncryptionType(0);
            if (VoiceSecurityJNI.setClient() != 0) {
                autoKill();
            }

            getExecutor().execute(new ReturnRunnable("callAnswerWithEncryption") {
                protected Object runWithReturn() throws SameThreadException {
                    return Integer.valueOf(pjService.callAnswer(callId, status));
                }
            });
            return 0;
        }

        // Like answer, the hangup is queued and its stack result is never read; the caller always
        // gets 0.
        @Override
        public int hangup(final int callId, final int status) throws RemoteException {
            Log.e(SipService.class.toString(), "Hangup call with status:" + status);
            getExecutor().execute(new ReturnRunnable("callHangupWithRet") {
                protected Object runWithReturn() throws SameThreadException {
                    return Integer.valueOf(pjService.callHangup(callId, status));
                }
            });
            return 0;
        }

        @Override
        public int xfer(final int callId, final String callee) throws RemoteException {
            Log.d(this.getClass().getName(), "XFER");
            ReturnRunnable runnable = new ReturnRunnable("callXfer") {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return Integer.valueOf(pjService.callXfer(callId, callee));
                }
            };
            getExecutor().execute(runnable);
            // Blocks the binder thread until the executor has run the transfer, then returns its
            // int result, or -1 when the transfer threw.
            return runnable.getIntResult();
        }

        // Same blocking pattern as xfer: waits for the executor and returns the stack result, or
        // -1 when the task threw or the wait was interrupted.
        @Override
        public int xferReplace(final int callId, final int otherCallId, final int options) throws RemoteException {
            Log.d(this.getClass().getName(), "XFER-replace");
            ReturnRunnable runnable = new ReturnRunnable("callXferReplace") {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return Integer.valueOf(pjService.callXferReplace(callId, otherCallId, options));
                }
            };
            getExecutor().execute(runnable);
            return runnable.getIntResult();
        }

        // Blocks until the DTMF is sent on the executor; -1 stands for a failed or interrupted
        // task.
        @Override
        public int sendDtmf(final int callId, final int keyCode) throws RemoteException {
            ReturnRunnable runnable = new ReturnRunnable("sendDtmf") {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return Integer.valueOf(pjService.sendDtmf(callId, keyCode));
                }
            };
            getExecutor().execute(runnable);
            return runnable.getIntResult();
        }

        // Blocks the binder thread for the stack's hold result, with -1 on failure.
        @Override
        public int hold(final int callId) throws RemoteException {
            Log.d(this.getClass().getName(), "HOLDING");
            ReturnRunnable runnable = new ReturnRunnable("callHold") {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return Integer.valueOf(pjService.callHold(callId));
                }
            };
            getExecutor().execute(runnable);
            return runnable.getIntResult();
        }

        // unhold is passed straight to the stack's re-INVITE; the result comes back through
        // getIntResult like hold.
        @Override
        public int reinvite(final int callId, final boolean unhold) throws RemoteException {
            Log.d(this.getClass().getName(), "REINVITING");
            ReturnRunnable runnable = new ReturnRunnable("callReinvite") {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return Integer.valueOf(pjService.callReinvite(callId, unhold));
                }
            };
            getExecutor().execute(runnable);
            return runnable.getIntResult();
        }

        // Reads the session on the binder thread without the executor; null while the stack isn't
        // loaded.
        @Override
        public SipCallSession getCallInfo(int callId) throws RemoteException {
            if (pjService == null) {
                return null;
            }
            return pjService.getCallInfo(callId);
        }

        // Fire-and-forget: queued on the executor and nothing reports whether muting succeeded.
        @Override
        public void setMicrophoneMute(final boolean on) throws RemoteException {
            getExecutor().execute(new SipRunnable("setMicrophoneMute") {
                protected void doRun() throws SameThreadException {
                    pjService.setMicrophoneMute(on);
            }});
        }

        @Override
        public void setSpeakerphoneOn(final boolean on) throws RemoteException {
            getExecutor().execute(new SipRunnable("setSpeakerphoneOn") {
                protected void doRun() throws SameThreadException {
                    pjService.setSpeakerphoneOn(on);
            }});
        }

        // An empty array rather than null while pjService is null, so callers can iterate without
        // a check.
        @Override
        public SipCallSession[] getCalls() throws RemoteException {
            if (pjService != null) {
                return pjService.getCalls();
            }
            return new SipCallSession[0];
        }

        // pjService is checked inside the task because it is read when the executor runs the task,
        // not when it is queued.
        @Override
        public void confAdjustTxLevel(final int port, final float value) throws RemoteException {
            getExecutor().execute(new SipRunnable("confAdjustTxLevel") {
                protected void doRun() throws SameThreadException {
                    if (pjService == null) {
                        return;
                    }
                    pjService.confAdjustTxLevel(port, value);
                }});
        }

        @Override
        public void confAdjustRxLevel(final int port, final float value) throws RemoteException {
            getExecutor().execute(new SipRunnable("confAdjustRxLevel") {
                protected void doRun() throws SameThreadException {
                    if (pjService == null) {
                        return;
                    }
                    pjService.confAdjustRxLevel(port, value);
                }});
        }

        // While an incoming call is still ringing (before confirm), the volume key only silences
        // the ringer. Otherwise, unless "use_soft_volume" is on, the in-call stream picked by the
        // Bluetooth choice is adjusted; with soft volume nothing is changed here.
        @Override
        public void adjustVolume(SipCallSession call, int method, int direction) throws RemoteException {
            if (pjService == null) {
                return;
            }
            if (call.isIncoming() && call.isBeforeConfirmed()) {
                pjService.silenceRinger();
            } else if (!prefsWrapper.getPreferenceBooleanValue("use_soft_volume")) {
                pjService.adjustStreamVolume(Compatibility.getInCallStream(pjService.mediaManager.doesUserWantBluetooth()), method, direction);
            }
        }

        // The null check happens at queue time only; the task itself uses pjService directly.
        @Override
        public void setEchoCancellation(final boolean on) throws RemoteException {
            if (pjService == null) {
                return;
            }
            getExecutor().execute(new SipRunnable("setEchoCancellation") {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.setEchoCancellation(on);
                }
            });
        }

        // callId and way are passed to the stack unchanged on the executor.
        @Override
        public void startRecording(final int callId, final int way) throws RemoteException {
            if (pjService == null) {
                return;
            }
            getExecutor().execute(new SipRunnable("startRecording") {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.startRecording(callId, way);
                }
            });
        }
        @Override
        public void stopRecording(final int callId) throws RemoteException {
            if (pjService == null) {
                return;
            }
            getExecutor().execute(new SipRunnable("stopRecording") {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.stopRecording(callId);
                }
            });
        }
        // Uses the session snapshot on the binder thread; false when the stack isn't loaded or the
        // call id is unknown.
        @Override
        public boolean isRecording(int callId) throws RemoteException {
            if (pjService == null) {
                return false;
            }
            SipCallSession callInfos = pjService.getCallInfo(callId);
            if (callInfos != null) {
                return callInfos.isRecording();
            }
            return false;
        }

        @Override
        public boolean canRecord(int callId) throws RemoteException {
            if (pjService == null) {
                return false;
            }
            return pjService.canRecord(callId);
        }
        // Queued like recording; nothing is returned about playback success.
        @Override
        public void playWaveFile(final String filePath, final int callId, final int way) throws RemoteException {
            if (pjService == null) {
                return;
            }
            getExecutor().execute(new SipRunnable("playWaveFile") {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.playWaveFile(filePath, callId, way);
                }
            });

        }

        // Maps the boolean onto ONLINE or OFFLINE for the given account on the executor.
        @Override
        public void setPresence(final long accountId, final boolean available) throws RemoteException {
            if (pjService == null) {
                return;
            }
            getExecutor().execute(new SipRunnable("setPresence") {
                @Override
                protected void doRun() throws SameThreadException {
                    if (available) {
                        pjService.setPresence(SipManager.PresenceStatus.ONLINE, accountId);
                    } else {
                        pjService.setPresence(SipManager.PresenceStatus.OFFLINE, accountId);
                    }
                }
            });
        }

        // The SAS is marked verified first, then the ZRTP info is refreshed so the published state
        // already reflects the change; zrtpSASRevoke keeps the same order.
        @Override
        public void zrtpSASVerified(final int callId) throws RemoteException {
            getExecutor().execute(new SipRunnable("updateZrtpInfos") {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.zrtpSASVerified(callId);
                    pjService.zrtpReceiver.updateZrtpInfos(callId);
                }
            });
        }
        
        @Override
        public void zrtpSASRevoke(final int callId) throws RemoteException {
        	getExecutor().execute(new SipRunnable("updateZrtpInfos") {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.zrtpSASRevoke(callId);
                    pjService.zrtpReceiver.updateZrtpInfos(callId);
                }
            });
        }

        // A fresh default MediaState is returned when there is no stack or media manager, so
        // callers never get null from this method.
        @Override
        public MediaState getCurrentMediaState() throws RemoteException {
            MediaState ms = new MediaState();
            if (pjService != null && pjService.mediaManager != null) {
                ms = pjService.mediaManager.getMediaState();
            }
            return ms;
        }

        // Blocks until the executor has produced the dump; the cast result is null if the task
        // threw or the wait was interrupted.
        @Override
        public String showCallInfosDialog(final int callId) throws RemoteException {
            ReturnRunnable runnable = new ReturnRunnable("dumpCallInfo") {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    String callDumped = PjSipCalls.dumpCallInfo(callId);
                    Log.d(this.getClass().getName(), callDumped);
                    return callDumped;
                }
            };

            getExecutor().execute(runnable);
            return (String) runnable.getResult();
        }

        // Returns 10 when the stack isn't loaded and 0 once the task is queued; the loopback
        // connects conference port 0 to port 0.
        @Override
        public int startLoopbackTest() throws RemoteException {
            if (pjService == null) {
                return 10;
            }
            SipRunnable runnable = new SipRunnable("conf_connect") {
                @Override
                protected void doRun() throws SameThreadException {
                    t4m.conf_connect(0, 0);
                }
            };
            getExecutor().execute(runnable);

            return 0;
        }

        // Undoes the port 0 to port 0 connection with the same return codes as startLoopbackTest.
        @Override
        public int stopLoopbackTest() throws RemoteException {
            if (pjService == null) {
                return 10;
            }
            SipRunnable runnable = new SipRunnable("conf_disconnect") {
                @Override
                protected void doRun() throws SameThreadException {
                    t4m.conf_disconnect(0, 0);
                }
            };
            getExecutor().execute(runnable);

            return 0;
        }

        // Blocks for the level from the executor; a null result from a failed or interrupted task
        // becomes 0.
        @Override
        public long confGetRxTxLevel(final int port) throws RemoteException {
            ReturnRunnable runnable = new ReturnRunnable("getRxTxLevel") {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return Long.valueOf(pjService.getRxTxLevel(port));
                }
            };

            getExecutor().execute(runnable);
            Long level = (Long) runnable.getResult();
            return level == null ? 0 : level;
        }

        @Override
        public void ignoreNextOutgoingCallFor(String number) throws RemoteException {
            // Stores the number in OutgoingCall.ignoreNext, a static value shared by the whole
            // process; each call overwrites the previous one.
            OutgoingCall.ignoreNext = number;
        }

        @Override
        public int getVersion() throws RemoteException {
            return 2004;
        }

        @Override
        public int getPresence(long accountId) throws RemoteException {
            // Always 0, whatever the account id.
            return 0;
        }

        @Override
        public String getPresenceStatus(long accountId) throws RemoteException {
            // Always null, whatever the account id.
            return null;
        }

        // callId and options are handed to the stack on the executor.
        @Override
        public void updateCallOptions(final int callId, final Bundle options) throws RemoteException {
            getExecutor().execute(new SipRunnable("updateCallOptions") {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.updateCallOptions(callId, options);
                }
            });
        }

        @Override
        public void setEncryption(int encryptionType) throws RemoteException {
            // Applied at once on the binder thread, not through the executor; makeCallWithOptions
            // and answer overwrite the same setting.
            VoiceSecurityJNI.setEncryptionType(encryptionType);
        }

        //
        // -- OT RELATED ---
        //
        @Override
        public void registerOTDriver() throws RemoteException {
        	// The driver objects are built on a new thread so the binder call returns without
        	// waiting for them.
        	new Thread() {
        	    @Override
        	    public void run() {
        		    scardCallback = new ScardCallback();
        		    scardComm = new ScardComm(scardCallback);
        	    }
        	}.start();
        }

        @Override
        public void testDecryption()throws RemoteException {
        	// Calls the native test directly on the binder thread.
        	ScardJNI.testCRYU();
        }

        @Override
        public int isPKCS12Valid(byte[] pkcs12) throws RemoteException {
        	// Null or empty input gives -1 without calling native code; otherwise the native
        	// validator's result is returned.
        	if ((null != pkcs12) && (pkcs12.length > 0))
        		return UtilsJNI.isPKCS12Valid(pkcs12, pkcs12.length);
        	else 
        		return -1;
        }

        /**
         * Check current network
         */
        @Override
        public boolean isNetworkConnected() throws RemoteException {
        	Log.e("SERVICE_PROVIDER", "ASKING...");
            // Check for connectivity
            ConnectivityManager connectivityManager = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE));
        	NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
	        // A network that is still connecting counts as connected; no active network counts as
	        // not connected.
	        if ((ni == null) || (!ni.isConnectedOrConnecting()))
	        	return false;
	        else         
	        	return true;
        }

        /**
         * Force the current call to stop
         */
        @Override
        public void forceCallStop() throws RemoteException {
            // Only when the stack is loaded. After the user agent drops the call, sipStop and
            // sipStart each only queue a task, and the executor runs StopRunnable before
            // StartRunnable because it processes its queue in order.
            if (pjService != null) {
            	Log.e("FORCE CALL STOP", "FORCE CALL STOP 1");
                pjService.userAgentReceiver.forceStopCall();
                sipStop();
                sipStart();
            }
        }

        /**
         * Check if there is a call already in progress
         */
        @Override
        public boolean isCallInProgress() throws RemoteException {
            if (pjService == null) {
                return false;
            }
            SipCallSession c = pjService.getActiveCallInProgress();
            // A call that is returned but no longer active is reported as not in progress.
            if (c != null && c.isActive()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Check if the service is still alive
         */
        @Override
        public int isServiceAlive() throws RemoteException {
            // singleton is cleared at the end of onDestroy, so this returns 0 from then on and 1
            // while an instance is live.
            if (singleton == null) {
                return 0;
            }
            return 1;
        }

        /**
         * Check if the SIP stack is started
         */
        @Override
        public boolean isSipStackStarted() throws RemoteException {
            // Returns the static flag, so it can be stale while a start or stop is still queued.
            return isSipStackStarted;
        }

        /**
         * Kill the current process
         */
        @Override
        public void autoKill() throws RemoteException {
            suicide();
        }

        @Override
        public void setServer() throws RemoteException {
        }
    };

    /**
     * Built in onCreate from prefsWrapper; onBind returns it only for the configuration action.
     */
    private ISipConfiguration.Stub binderConfiguration = null;

    /**
     * The singleton
     */
    private static SipService singleton = null;

    /**
     * Get the current instance of SipService
     * @return SipService current singleton.
     */
    public static SipService getInstance() {
    	// Null before onCreate and after onDestroy.
    	return singleton;
    }

    /**
     * Start the SipService in a context
     * @param context Context of the application
     */
    public static void startSipService(Context context) {
    	try{
	        Intent ssIntent = new Intent(context, SipService.class);
	        // From API 26 the service is started with startForegroundService, older versions use
	        // startService; any failure is only printed.
	        if(Build.VERSION.SDK_INT >= 26){
	        	context.startForegroundService(ssIntent);
			}else {
				context.startService(ssIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Components registered as needing the SIP stack for outgoing calls.
     */

    private List<ComponentName> activitiesForOutgoing = new ArrayList<ComponentName>();
    /**
     * Components waiting to be dropped from activitiesForOutgoing in
     * treatDeferUnregistersForOutgoing.
     */
    private List<ComponentName> deferedUnregisterForOutgoing = new ArrayList<ComponentName>();

    public void registerForOutgoing(ComponentName cN) {
        // Duplicates are ignored. While the list is non-empty, isConnectivityValid also accepts a
        // connection valid for outgoing calls.
        if (!activitiesForOutgoing.contains(cN)) {
            activitiesForOutgoing.add(cN);
        }
    }

    public void unregisterForOutgoing(ComponentName cN) {
        // remove() drops at most one entry and does nothing for an unknown component; the stack is
        // then stopped if no usable connection remains.
        activitiesForOutgoing.remove(cN);

        // Stop if there is no valid connection left
        if (!isConnectivityValid()) {
            cleanStop();
        }
    }

    /**
     * Defered unregister for destroy
     */
    public void deferUnregisterForOutgoing(ComponentName cN) {
        // Only recorded here; nothing is removed from activitiesForOutgoing until
        // treatDeferUnregistersForOutgoing runs.
        if (!deferedUnregisterForOutgoing.contains(cN)) {
            deferedUnregisterForOutgoing.add(cN);
        }
    }

    /**
     * Treat all defered computation for destroy
     */
    public void treatDeferUnregistersForOutgoing() {
        // Example: outgoing holds A and B, deferred holds B and C; afterwards outgoing holds A
        // only, C is skipped, and the deferred list is empty.
        for (ComponentName cN : deferedUnregisterForOutgoing) {
            if (activitiesForOutgoing.contains(cN)) {
                activitiesForOutgoing.remove(cN);
            }
        }
        deferedUnregisterForOutgoing.clear();
        // If necessary force listener unregistering
        if (!isConnectivityValid()) {
            cleanStop();
        }
    }

    // EXECUTOR

    private static HandlerThread executorThread;
    /**
     * Static, so it is shared by every SipService instance in the process; onCreate and
     * FinalizeDestroyRunnable set it to null.
     */
    private static SipServiceExecutor mExecutor;
    public SipServiceExecutor getExecutor() {
        // Built lazily: the first call after a reset creates a new executor, and its constructor
        // starts a HandlerThread if none exists.
        if(mExecutor == null)
            mExecutor = new SipServiceExecutor(this);
    	return mExecutor;
    }
    /**
     * Clearing executorThread makes createLooper() start a new HandlerThread, so the new executor
     * gets its own thread instead of the previous one, which ends once it has run the tasks already
     * queued on it. Pending watchdog timers are destroyed afterwards.
     */
    public void recreateExecutor() {
        mExecutor = null;
    	if (executorThread != null)
    		executorThread.quitSafely();
    	executorThread = null;
        mExecutor = new SipServiceExecutor(this);

    	// The timer manager is null after onDestroy, hence the check.
    	WatchDogAsync timerManager = resetExecutorTimerManager;
    	if(timerManager != null){
    		timerManager.destroyAllTimers();
    	}
    }
    
    /**
     * A Handler on the executor thread's looper, so tasks sent through execute run one at a time
     * in the order sent. It holds the service weakly, so the static executor does not keep a
     * destroyed service alive.
     */
    public static class SipServiceExecutor extends Handler {
        WeakReference<SipService> handlerService ;
    	SipServiceExecutor(SipService service){
    		super(createLooper());
    		handlerService = new WeakReference<SipService>(service);
    	}

		/**
		 * The wake lock is taken for the runnable before the message is posted and released after
		 * the task runs, so the device stays awake while any task is waiting or running.
		 */
		public void execute(SipRunnable runnable) {

    		SipService service = handlerService.get();
    		if(service != null){
    			service.sipWakeLock.acquire(runnable);
    		}
            
    		Message runMsg = null;
            // When the executor thread's looper is gone, a replacement executor is built for the
            // current singleton and the message is aimed at it instead of this handler.
            if (getLooper() == null || executorThread.getLooper() == null) {
                mExecutor = new SipServiceExecutor(singleton);
                runMsg = Message.obtain(mExecutor, TOAST_MESSAGE, runnable);
            } else {
                runMsg = Message.obtain(this, TOAST_MESSAGE, runnable);
            }
            // sendMessage returns false when the target looper is quitting; the task is then
            // dropped and only logged.
            if (!runMsg.getTarget().sendMessage(runMsg)) {
            	Log.e(SipServiceExecutor.class.getName(), "Failed to post message to " + "executorthread!");
            }
        }
        
        @Override
        public void handleMessage(Message msg) {
        	// Messages whose obj is not a SipRunnable are logged and dropped.
        	if(msg.obj instanceof SipRunnable){
        		executeInternal((SipRunnable) msg.obj);
        	}else{
        		Log.e(this.getClass().getName(), "can't handle msg: " + msg);
        	}
        }

        /**
         * Any Throwable from the task is caught and logged so a failing task doesn't end the
         * executor thread; the finally block releases the task's wake lock even on failure, unless
         * the service has already been collected.
         */
        private void executeInternal(SipRunnable runnable) {
        	try{
        		runnable.run();
        	} catch (Throwable t) {
        		Log.e(this.getClass().getName(), "run task: " + runnable, t);
        	} finally {        		
        		SipService service = handlerService.get();
        		if(service == null) return ;
        		
        		service.sipWakeLock.release(runnable);
        	}
        }
        
    }
    
    /**
     * Starts the HandlerThread only when none exists. HandlerThread.getLooper waits until the
     * thread has prepared its looper, so the Handler constructor gets a ready looper.
     */
    private static Looper createLooper() {

    	if (executorThread == null) {
            Log.e("TASK", "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
    	}
    	return executorThread.getLooper();
    }

    /**
     * A task with a name for logs; a SameThreadException from doRun is logged and swallowed here,
     * while other exceptions go on to executeInternal.
     */
    public static abstract class SipRunnable implements Runnable {
        private String taskName = null;

        public SipRunnable(String task) {
            taskName = task;
        }

        public String getTaskName() {
            return taskName;
        }

        @Override
        public void run() {
            try {
                doRun();
            } catch (SameThreadException e) {
                Log.e(this.getClass().getName(), "Not done from same thread");
            }
        }

        protected abstract void doRun() throws SameThreadException;
    }

    /**
     * Declared by the stack-facing methods that must run on the executor thread; it is an inner
     * class, so each instance carries a reference to a SipService.
     */
    public class SameThreadException extends Exception {

        private static final long serialVersionUID = -905639124232613768L;

        public SameThreadException() {
            super("Should be launched from a single worker thread");
        }
    }

    /**
     * Holds the account id, callee and optional DTMF string for a call; dtmf stays null with the
     * two-argument constructor, and pjsipAccountId is public and can be changed.
     */
    public static final class ToCall {
        
        public Integer getPjsipAccountId() { return pjsipAccountId; }
        public String getCallee() { return callee; }
        public String getDtmf() { return dtmf; }
        
        private String callee;
        public Integer pjsipAccountId;
        private String dtmf;
        
        public ToCall(Integer pjsipAccountId, String callee) {
            this.pjsipAccountId = pjsipAccountId;
            this.callee = callee;
        }
        
        public ToCall(Integer pjsipAccountId, String callee, String dtmf) {
            this.pjsipAccountId = pjsipAccountId;
            this.callee = callee;
            this.dtmf = dtmf;
        }
    }

    /**
     * The action is limited to this app's package; FLAG_ACTIVITY_NEW_TASK lets it start from a
     * non-activity context such as the service, and SINGLE_TOP reuses an in-call screen already on
     * top.
     */
    public static Intent buildCallUiIntent(Context context, SipCallSession session) {
        if (UI_CALL_PACKAGE == null) {
            UI_CALL_PACKAGE = context.getPackageName();
        }
        Intent it = new Intent("com.bridenix.phone.action.INCALL");
        it.putExtra("call_info", session);
        it.setPackage(UI_CALL_PACKAGE);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return it;
    }
    
    /**
     * Queued by onDestroy. Clearing mExecutor makes the next getExecutor build a new executor
     * while this task finishes on the old thread. Notifications are cancelled only if the stack
     * really stopped.
     */
    private class FinalizeDestroyRunnable extends SipRunnable {

        FinalizeDestroyRunnable() {
            super("FinalizeDestroyRunnable");
        }

        @Override
        protected void doRun() throws SameThreadException {
            mExecutor = null;
            Log.d("SERVICE_PROVIDER", "Destroy sip stack");
            sipWakeLock.reset();
        	
            if( stopSipStack() ){
                notificationManager.cancelAll();
                notificationManager.cancelCalls();
            } else {
            	Log.e(this.getClass().getName(), "Somebody has stopped the service while there is an ongoing call !!!");
            }
            Log.i("SERVICE_PROVIDER", "--- SIP SERVICE DESTROYED ---");
        }
        
    }

    /**
     * Runs on the executor; stopSelf leads to onDestroy, which queues FinalizeDestroyRunnable, so
     * stopSipStack runs a second time there. When the stop is refused the service keeps running.
     */
    private class DestroyRunnable extends SipRunnable {

        DestroyRunnable() {
            super("DestroyRunnable");
        }

        @Override
        protected void doRun() throws SameThreadException {

            // We do it only if sip has correctly been released
            if( stopSipStack() ){
            	Log.e("SERVICE_PROVIDER", "DESTROY RUNNABLE");
                //This line would delegate to service destruction which will trigger onDestroy in itself
                stopSelf();
            }
        }
    }
    
    /**
     * Restarts only after a successful stop, the same rule as restartSipStack.
     */
    private class RestartRunnable extends SipRunnable {

        RestartRunnable() {
            super("RestartRunnable");
        }

        @Override
        protected void doRun() throws SameThreadException {
            if( stopSipStack() ){
                startSipStack();
            } else {
            	Log.e(this.getClass().getName(), "Can't stop ... so do not restart ! ");
            }
        }
    }
    

    /**
     * Catches SameThreadException itself, so doRun declares no exception.
     */
    private class StartRunnable extends SipRunnable {

        StartRunnable() {
            super("StartRunnable");
        }

        @Override
        protected void doRun() {
        	try{
	            startSipStack();
        	} catch(SameThreadException e) {
        		Log.e("SERVICE_PROVIDER", "NETWORK START FROM StartRunnable - EXCEPTION:" + e.getMessage());
               	e.printStackTrace();
        	}
        }
    }

    /**
     * The stop result is ignored: a refused stop leaves the stack running and only
     * isSipStackStarted is cleared.
     */
    private class StopRunnable extends SipRunnable {

        StopRunnable() {
            super("StopRunnable");
        }

        @Override
        protected void doRun() {
        	try{
	            Log.e("SERVICE_PROVIDER", "NETWORK START FROM StopRunnable");
	        	stopSipStack();
        	} catch(SameThreadException e) {
        		Log.e("SERVICE_PROVIDER", "NETWORK START FROM StopRunnable - EXCEPTION:" + e.getMessage());
            	e.printStackTrace();
        	}
        }
    }

    /**
     * Lets a binder thread wait for a value computed on the executor. getResult may be called once
     * per run, since only one permit is released, and never from the executor thread itself, which
     * would wait on a task that cannot run.
     */
    public abstract class ReturnRunnable extends SipRunnable {
        /**
         * Starts with zero permits, so getResult waits until setResult releases one.
         */
        private Semaphore runSemaphore = new Semaphore(0);
        private Object resultObject;

        public ReturnRunnable(String task) {
            super(task);
        }

        protected abstract Object runWithReturn() throws SameThreadException;

        @Override
        public void doRun() throws SameThreadException {
            Object r = null;
            try {
                r = runWithReturn();
            } finally {
                setResult(r);
            }
        }

        /**
         * Blocks the calling thread, typically a binder thread, until runWithReturn() has returned
         * on the executor. It returns null when the task threw, or when the wait is interrupted
         * before the result is set; the callers that unbox the value then return a failure.
         */
        public Object getResult() {
            try {
                runSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.e(this.getClass().getName(), "Can't acquire run semaphore... problem...");
            }
            return resultObject;
        }

        /** getResult() of a task that returns an Integer; -1 when that result is null. */
        public int getIntResult() {
            Integer result = (Integer) getResult();
            return result == null ? -1 : result;
        }

        /**
         * The value is stored before the permit is released, so a waiter woken by release() sees
         * the result. doRun() calls it even when runWithReturn() throws, with a null result, so no
         * waiter is left blocked.
         */
        private void setResult(Object r) {
            resultObject = r;
            runSemaphore.release();
        }

    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // The database provider is built first because SipNotifications and the contact lookup in
        // makeCallWithOptions depend on it.
        databaseProvider = new DatabaseProvider(this);
        invitationService = new ISipInvitationServiceImpl(this);
        presenceService = new ISipPresenceServiceImpl(this);
        messagingService = new ISipMessagingServiceImpl(this);
        // Messaging and file receivers are registered here and unregistered in onDestroy.
        messagingService.registerBroadcastReceivers();
        userAccountService = new ISipUserAccountServiceImpl(this);
        backupService = new ISipBackupServiceImpl(this);
        fileService = new ISipFileServiceImpl(this);
        fileService.registerBroadcastReceivers();
        licenseService = new ISipLicenseServiceImpl(this);
        sslProvider = new ISipSSLProviderImpl(this);

        // Both statics are reset here, so the first getExecutor() call after creation builds a new
        // executor on a new thread, even if a previous instance in this process left them set. A
        // previous thread ends once it has run the tasks already queued on it.
        mExecutor = null;
        if (executorThread != null)
            executorThread.quitSafely();
        executorThread = null;
        Log.e("SERVICE_PROVIDER", "QUERY: ON CREATE");
        // From here getInstance() and isServiceAlive see this instance.
        singleton = this;
        Log.i(this.getClass().getName(), "Create SIP Service");

        // Register HttpRequests broadcast receiver
        HttpRequests.registerBRForHttpResponses(getApplicationContext());

        // Preferences come before the configuration binder, which takes them, and before anything
        // that calls isConnectivityValid.
        prefsWrapper = new PreferencesProviderWrapper(this);
        binderConfiguration = new ISipConfigurationImpl(this, prefsWrapper);

        // Telephone management
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The offline status notification is shown at creation, before any account registers.
        notificationManager = new SipNotifications(this, getDatabaseProvider(), true);
        notificationManager.onServiceCreate();
        notificationManager.notifyUnregisteredAccount(this.getResources().getString(R.string.notification_status_offline));

        // Created before the first getExecutor().execute, which needs it to acquire the per-task
        // lock.
        sipWakeLock = new SipWakeLock((PowerManager) getSystemService(POWER_SERVICE));

        // When the "has_already_setup_service" preference is false (or missing), every default
        // preference value is reset below.
        boolean hasAlreadySettedService = prefsWrapper.getPreferenceBooleanValue("has_already_setup_service", false);

        Log.d(this.getClass().getName(), "Service has been setup ? " + hasAlreadySettedService);
        // The outgoing-unregister receiver is registered for the whole life of the service, unlike
        // registerBroadcasts, which waits for the stack to start.
        registerServiceBroadcasts();

        if (!hasAlreadySettedService) {
            Log.e(this.getClass().getName(), "RESET SETTINGS !!!!");
            prefsWrapper.resetAllDefaultValues();
        }

        // The first call passes the context to CertStore; the second adds the certificates to the
        // store.
        CertStore.getInstance(this);
        CertStore.getInstance(this).addCertificatesToStore();

        SettingsManager.initializeSettings(this);

        //Register settings receiver
        try {
            // A failure to register the settings receiver is printed and creation continues.
            SettingsManager.registerReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create singleton
        VoiceSecurityJNI.getInstance();

        // Register the call timeout callback
        registerCallTimeoutCallback();

        // Clear all records from accountStatus table
        getContentResolver().delete(SipProfile.ACCOUNT_STATUS_URI, null, null);

        // The supervisor runs on its own thread, separate from the executor.
        mSupervisorThread = new SupervisorThread(this);
        Thread t = new Thread(mSupervisorThread);
        t.start();

        // Sync DB for pending messages
        getExecutor().post(new SipRunnable("AutoResendMessage_SyncDb") {
            @Override
            protected void doRun() throws SameThreadException {
                // Posted with Handler.post rather than execute, so it runs as a plain Runnable
                // callback: no wake lock is taken and executeInternal's catch and release don't
                // apply.
                AutoResendMessageEngine.getInstance().syncDatabase(SipService.this);
            }
        });

    } /* END SERVICE ON CREATE */

    /**
     * Destroy sipservice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // If sip stack is started and therefore destroyed cleanly, will call
        // cancelAll for notificationManager

        Log.i(this.getClass().getName(), "Destroying SIP Service");
        Log.e("T4M_NETWORK", "Destroying SIP Service");
        // Broadcasts from startSipStack and the service-wide receiver are removed before the stack
        // is stopped.
        unregisterBroadcasts();
        unregisterServiceBroadcasts();
        notificationManager.onServiceDestroy();

        // Queued, not run here, so the native releases below don't wait for the stack to stop on
        // the executor.
        getExecutor().execute(new FinalizeDestroyRunnable());

        // The session logout and the native singleton releases run on the main thread right after
        // queuing.
        SSessionJNI.Logout();

        // Release singleton
        VoiceSecurityJNI.releaseInstance();

        // Release CertStore
        CertStore.releaseInstance();

        // Release CallTimeout
        CallTimeoutJNI.releaseInstance();

        // Release ActiveAccounts
        AccountJNI.releaseInstance();

        // Matches the registrations made in onCreate.
        messagingService.unregisterBroadcastReceivers();
        fileService.unregisterBroadcastReceivers();

        //Unregister settings receiver
        try {
            SettingsManager.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After this the field is null, which recreateExecutor checks before using it.
        resetExecutorTimerManager.destroyAllTimers();
        resetExecutorTimerManager = null;

        if (hwSecProv != null) {
            hwSecProv = null;
        }

        // Cleared last, so getInstance() still returns this service while the steps above run.
        singleton = null;
    }
    
    /**
     * Queues DestroyRunnable; the service stops only if the stack can be stopped.
     */
    public void cleanStop(){
    	Log.d(this.getClass().getName(), "cleanStop: Method was invoked!");
    	getExecutor().execute(new DestroyRunnable());
    }

    /**
     * Its timers are destroyed by recreateExecutor and onDestroy.
     */
    private WatchDogAsync resetExecutorTimerManager = new WatchDogAsync();

    public void startExecutorVerification(){
        // The broadcast goes out only when the executor reaches this task, so receiving
        // "SERVICE.VERIFICATION.ACTION" shows the executor thread is still working through its
        // queue.
        getExecutor().execute(new SipRunnable("superVisor") {
            @Override
            public void doRun(){
                Intent intent = new Intent();
                intent.setAction("SERVICE.VERIFICATION.ACTION");
                sendBroadcast(intent);
            }
        });
	}

    /**
     * Shows toasts for the service and holds it weakly. A non-zero arg1 is taken as a string
     * resource id, for example R.string.gsmCallInProgress from notifyUserOfMessage(int); otherwise
     * msg.obj is shown as the text.
     */
    private static class ServiceHandler extends Handler {

        WeakReference<SipService> serviceRef;

        public ServiceHandler(SipService service) {
            serviceRef = new WeakReference<SipService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SipService service = serviceRef.get();
            if (service == null) {
                return;
            }

            switch (msg.what) {

                case TOAST_MESSAGE:
                   if(msg.arg1 != 0){
                       Toast.makeText(service, msg.arg1, Toast.LENGTH_LONG).show();
                   }else{
                       Toast.makeText(service, (String) msg.obj, Toast.LENGTH_LONG).show();
                   }
                   break;
            }
        }
    }

    /**
     * Created during construction, on the thread building the service, so toasts and the
     * account-status observer use that thread's looper.
     */
    private Handler serviceHandler = new ServiceHandler(this);

    public void notifyUserOfMessage(String msg) {
        // Sends the text in msg.obj with arg1 left at 0, which selects the string branch.
        serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE, msg));
    }

    public void notifyUserOfMessage(int code) {
        // Sends the resource id in arg1; a code of 0 would fall through to the string branch with
        // a null obj.
        serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE, code, 0));
    }

    //Network connectivity

    public boolean isConnectivityValid() {
        // If sip stack is marked as enabled
        boolean hasBeenQuit = prefsWrapper.getPreferenceBooleanValue("has_been_quit", false);
        // A true "has_been_quit" preference wins over every connection setting. Example: incoming
        // invalid, outgoing valid and one registered outgoing activity gives true; with no
        // registered activity it gives false.
        if(hasBeenQuit){
        	return false;
        }
        boolean shouldStart = prefsWrapper.isValidConnectionForIncoming();
        if (activitiesForOutgoing.size() > 0) {
            shouldStart |= prefsWrapper.isValidConnectionForOutgoing();
        }

        return shouldStart;
    }

    private boolean loadStack() {
    	// T4MSipService is created once and kept in the static field; its service reference is
    	// reset to this instance on every call, and the result is whether the native stack loaded.
    	if (pjService == null) {
    		pjService = new T4MSipService();
    	}
        pjService.setService(this);
    	return pjService.tryToLoadStack();
    }

    @Override
    public IBinder onBind(Intent intent) {
    	Log.e("SERVICE_PROVIDER", "onBind");
        String action = intent.getAction();
        Log.d(this.getClass().getName(), "Action is " + action);
        // The action is matched case-insensitively: "com.bridenix.service.SipConfiguration" gets
        // the configuration binder, and a null or any other action gets the main binder.
        if (action != null && !action.equalsIgnoreCase("com.bridenix.service.SipService")) {
            if (action.equalsIgnoreCase("com.bridenix.service.SipConfiguration")) {
                Log.d(this.getClass().getName(), "Conf returned");
                return binderConfiguration;
            }
            Log.d(this.getClass().getName(), "Default service (SipService) returned");
            return binder;
        }
        Log.d(this.getClass().getName(), "Service returned");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	Log.e("SERVICE_PROVIDER", "onUnbind");
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.e("SERVICE_PROVIDER", "onRebind");
    }

    /**
     * Static, so it outlives a single service instance; null until loadStack runs.
     */
    public static T4MSipService pjService = null;
    
    void destroyInvitation(){
    	// Part of stopSipStack's cleanup after a successful stop.
    	SInvitationJNI.releaseInstance();
    }

    /**
     * Start the sip stack according to current preferences.
     */
    private void startSipStack() throws SameThreadException {
    	Log.e("SERVICE_PROVIDER", "NETWORK START");
    	Log.e("TASK", "SipService - startSipStack");
        // Re-read on every start, so a preference change applies at the next start or restart.
        supportMultipleCalls = prefsWrapper.getPreferenceBooleanValue("support_multiple_calls");

        // Returns before loading anything; isSipStackStarted keeps its previous value.
        if (!isConnectivityValid()) {
            Log.e(this.getClass().getName(), "No need to start sip");
            return;
        }
        Log.d(this.getClass().getName(), "Start was asked and we should actually start now");
        // Loaded here only if onStartCommand did not already do it; a failed load abandons the
        // start.
        if (pjService == null) {
            Log.d(this.getClass().getName(), "Start was asked and t4m in not there");
            // Do not process
            if (!loadStack()) {
                Log.e(this.getClass().getName(), "Unable to load SIP stack !! ");
                return;
            }
        }

        Log.d(this.getClass().getName(), "Ask t4m to start itself");

        // Start license monitoring
        this.licenseService.startMonitoring(false);

        // When sipStart fails, none of the steps below run and the flag stays unchanged.
        if (pjService.sipStart()) {

            Log.e("T4M_NETWORK", "SipService - startSipStack");
            isSipStackStarted = true;
            
        	//A. Start cryptosession self test and quit on failure
            if (SSessionJNI.cryptoSelfTest() != 0) {
                Log.e(SipService.class.getName(), "Crypto self test failed. Process will be terminated!");
                // A failed self-test kills the process right after the stack has started and the
                // flag was set.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            // Start presence monitoring
            try {
                // A RemoteException is printed and the start goes on.
                presenceService.startMonitoring();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Broadcasts
            registerBroadcasts();
            
            //B. Add all accounts as soon as SIP stack has been started successfully
            
    	    Log.e("START_SIP_STACK", "Add all accounts");
    	    // Starts at 0, so if the logged-in check throws, the accounts are not added.
    	    int sessionLogged = 0;
            try {
                sessionLogged = userAccountService.isSessionLogged();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Add the accounts only if a session is logged in
    	    if (sessionLogged == 1)  {
    	        // Accounts are added only when the session check returned exactly 1.
    	        userAccountService.addAllAccounts_SRV();
    	    }
        	
            //C. Initialize CryptoCallManager
            CryptoCallManager.getInstance(this);

            //D. Initiate Invitation
            invitationService.initInvitation();

            //E. Initialize singleton
            VoiceSecurityJNI.getInstance();

            //F. Register SMessaging receiver
            try {
                // A RemoteException from the SMessage callback registration is printed and
                // ignored.
                messagingService.registerSMessageCallback();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Stops the SIP stack and releases the related resources.
     * Returns whether the stack could be stopped.
     */
    public boolean stopSipStack() throws SameThreadException {
    	OSUtils.printStackTrace(SipService.class.getName(), this.getPackageName());
        Log.d(this.getClass().getName(), "Stop sip stack");
        Log.e("SERVICE_PROVIDER", "NETWORK STOP");
        Log.e("TASK", "SipService - stopSipStack");
        // Cleared before the stop is attempted, so the flag reads false even when the stack
        // refuses to stop.
        isSipStackStarted = false;
        // Stays true when pjService is null, so the cleanup below also runs when no stack was ever
        // loaded.
        boolean canStop = true;
        if (pjService != null) {
        	// A false result aborts every later step; FinalizeDestroyRunnable logs this case as a
        	// stop during an ongoing call.
        	canStop &= pjService.sipStop();
        	Log.e("TASK", "SipService - stopSipStack - canStop: " + canStop);
        }

        if (canStop) {
        	Log.e("T4M_NETWORK", "SipService - stopSipStack");
            // Stop presence monitoring
            if (presenceService != null) {
                try {
                    presenceService.stopMonitoring();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Wake and Wi-Fi locks are released before the invitation, crypto-call and messaging
            // parts are torn down.
            releaseResources();
            destroyInvitation();
            CryptoCallManager.releaseInstance();
            SMessageJNI.closeSMessage();

        }
        return canStop;
    }

    public void restartSipStack() throws SameThreadException{
    	Log.e("T4M_NETWORK", "Restart SIP stack");
    	// Start runs only after a successful stop; otherwise the running stack is kept.
    	if( stopSipStack() ){
            startSipStack();
        } else {
        	Log.e(this.getClass().getName(), "Can't stop ... so do not restart ! ");
        }
    }

    /**
     * Sets the registration of a SIP account in the stack.
     */
    public boolean setAccountRegistration(SipProfile profile, int renew, boolean forceReAdd) throws SameThreadException {

        Log.d(this.getClass().getName(), "setAccountRegistration: accountId" + (profile.acc_id) + "; renew=" + renew + "forceReAdd=" + forceReAdd);
        // Stays false when the stack isn't loaded.
        boolean status = false;

        if (pjService != null) {
            status = pjService.setAccountRegistration(profile, renew, forceReAdd);
        }
        Log.e(this.getClass().getName(), this.getClass().getName() +  "setAccountRegistration: status=" + status);
        return status;
    }

    /**
     * Get the current preferences wrapper
     */
    public PreferencesProviderWrapper getPrefs() {
        return prefsWrapper;
    }

    /**
     * Change the level of the microphone for all calls
     */
    public void confAdjustTxLevel(float level) throws SameThreadException {
        if (pjService != null) {
            // Port 0 is passed for the level that applies to all calls.
            pjService.confAdjustTxLevel(0, level);
        }
    }

    /**
     * Change the level of the speaker for all calls
     */
    public void confAdjustRxLevel(float level) throws SameThreadException {
        if (pjService != null) {
            pjService.confAdjustRxLevel(0, level);
        }
    }

    /**
     * Set by acquireResources and cleared by releaseResources; both are synchronized on this
     * service.
     */
    private boolean holdResources = false;

    public synchronized void acquireResources() {
        // A second call does nothing until releaseResources runs, even if no lock was taken the
        // first time.
        if (holdResources) {
            return;
        }

        // Acquire a partial lock to keep the CPU running
        if (prefsWrapper.getPreferenceBooleanValue("use_partial_wake_lock")) {
            // Create a new wake lock...
            PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Taken only when "use_partial_wake_lock" is on; the lock is created once and not
            // reference counted.
            if (wakeLock == null) {
                wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.bridenix.SipService");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        WifiManager wMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiLock == null) {
            // The lock mode is fixed when the lock is created: high performance only on API 9 and
            // up with "lock_wifi_perfs" set. A later preference change does not alter an existing
            // lock.
            int wifiLockMode = WifiManager.WIFI_MODE_FULL;
            if (Compatibility.isCompatible(9) && prefsWrapper.getPreferenceBooleanValue("lock_wifi_perfs")) {
                wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            }
            wifiLock = wMgr.createWifiLock(wifiLockMode, "com.bridenix.service.SipService");
            wifiLock.setReferenceCounted(false);
        }
        if (prefsWrapper.getPreferenceBooleanValue("lock_wifi") && !wifiLock.isHeld()) {// Lock the wifi
            WifiInfo currentWifi = wMgr.getConnectionInfo();
            if (currentWifi != null) {
                NetworkInfo.DetailedState wifiState = WifiInfo.getDetailedStateOf(currentWifi.getSupplicantState());
                // The Wi-Fi lock is taken only while the supplicant is obtaining an IP address or
                // connected, so disconnected Wi-Fi is never held.
                if (wifiState == NetworkInfo.DetailedState.OBTAINING_IPADDR || wifiState == NetworkInfo.DetailedState.CONNECTED) {
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                }
            }
        }
        // Set even when no lock was actually acquired.
        holdResources = true;
    }

    public synchronized void releaseResources() {
        // Both locks use a single release because reference counting is off; the locks themselves
        // are kept for reuse.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        holdResources = false;
    }

    /**
     * Android phone specific stuff
     */

    // Intent receivers binding
    private void registerBroadcasts() {
        // Each registration is guarded by a null check, so repeated starts don't register twice;
        // unregisterBroadcasts nulls the fields again.
        if (deviceStateReceiver == null) {
            // Register for network connectivity state change (WIFI, EDGE, 3G,
            // ...)
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentfilter.addAction("com.bridenix.service.ACCOUNT_CHANGED");
            intentfilter.addAction("com.bridenix.service.ACTION_SIP_CAN_BE_STOPPED");
            intentfilter.addAction("com.bridenix.service.ACTION_SIP_REQUEST_RESTART");
            intentfilter.addAction("vpn.connectivity");

            // DynamicReceiver5 is used on API 5 and later, DynamicReceiver4 otherwise; either is
            // registered as not exported.
            if (Compatibility.isCompatible(5)) {
                deviceStateReceiver = new DynamicReceiver5(this);
            } else {
                deviceStateReceiver = new DynamicReceiver4(this);
            }
            Receivers.registerNotExported(this, deviceStateReceiver, intentfilter);
            deviceStateReceiver.startMonitoring();

        }

        if (phoneConnectivityReceiver == null) {
            Log.d(this.getClass().getName(), "Listen for phone state ");
            phoneConnectivityReceiver = new ServicePhoneStateReceiver();
            // Only call-state changes are listened for.
            telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if (statusObserver == null) {
            statusObserver = new AccountStatusContentObserver(serviceHandler);
            // The observer watches the account-status URI and its descendants.
            this.getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true, statusObserver);
        }

    }

    private void unregisterBroadcasts() {
        if (deviceStateReceiver != null) {
            try {
                Log.d(this.getClass().getName(), "Stop and unregister device receiver");
                deviceStateReceiver.stopMonitoring();
                unregisterReceiver(deviceStateReceiver);
                deviceStateReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.d(this.getClass().getName(), "Has not to unregister telephony receiver");
            }
        }
        if (phoneConnectivityReceiver != null) {
            Log.d(this.getClass().getName(), "Unregister telephony receiver");
            // LISTEN_NONE detaches the listener before the field is cleared.
            telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_NONE);
            phoneConnectivityReceiver = null;
        }

        if (statusObserver != null) {
            this.getContentResolver().unregisterContentObserver(statusObserver);
            statusObserver = null;
        }
    }

    /**
     * Forwards cellular call-state changes to the stack on the executor thread.
     */
    private class ServicePhoneStateReceiver extends PhoneStateListener {
        // To prevent first time call state change
        private boolean ignoreFirstCallState = true;

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            // TelephonyManager.listen reports the current state straight after registration; that
            // first callback is skipped so only real changes reach the stack.
            if (!ignoreFirstCallState) {
                Log.d(this.getClass().getName(), "Call state has changed !" + state + " : " + incomingNumber);
                getExecutor().execute(new SipRunnable("onGSMStateChanged") {
                    @Override
                    protected void doRun() throws SameThreadException {
                        if (pjService != null) {
                            pjService.onGSMStateChanged(state, incomingNumber);
                        }
                    }
                });
            } else {
                ignoreFirstCallState = false;
            }
            super.onCallStateChanged(state, incomingNumber);
        }

        public ServicePhoneStateReceiver() {
            super();
        }
    }

    // Broadcast receiver and intent filter for outgoing call unregistration
    private void registerServiceBroadcasts() {
        // Both actions carry the component in the "outgoing_activity" extra; the receiver is
        // registered as not exported.
        if (serviceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("com.bridenix.service.ACTION_DEFER_OUTGOING_UNREGISTER");
            intentfilter.addAction("com.bridenix.service.ACTION_OUTGOING_UNREGISTER");

            serviceReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("com.bridenix.service.ACTION_OUTGOING_UNREGISTER")) {
                        ComponentName actualComponent = intent.getParcelableExtra("outgoing_activity");
                        unregisterForOutgoing(actualComponent);
                    } else if (action.equals("com.bridenix.service.ACTION_DEFER_OUTGOING_UNREGISTER")) {
                        ComponentName actualComponent = intent.getParcelableExtra("outgoing_activity");
                        deferUnregisterForOutgoing(actualComponent);
                    }
                }
            };
            Receivers.registerNotExported(this, serviceReceiver, intentfilter);
        }
    }
    
    public void registerCallTimeoutCallback() {
    	// Called by native code when a call times out. It returns 0 at once and does the work on a
    	// new thread: a broadcast, then forceCallStop, which stops and restarts the stack. Any
    	// exception there is swallowed.
    	mCallTimeout = new ICallTimeout() {
            @Override
	        public int callTimeout(int accountId) {
	        	new Thread(){
		        	  public void run() {
			        		Log.e("CALL_TIMEOUT", "FORCE RESTART\n");
			    	   try {
			    		   Intent i = new Intent();
                           i.setAction("COM.BRIDENIX.FORCED_EMD_CALL_LISTENER");
                           sendBroadcast(i);
			    		   binder.forceCallStop();
			    	   } catch (Exception r) {
			    		   ;
			    	   }
		        	  }
		         }.start();
            return 0;
            }
        };
        //NOTE - we registered an event call back here
        CallTimeoutJNI.registerEndCallCallback(mCallTimeout, "callTimeout".getBytes(), "callTimeout".getBytes().length, "(I)I".getBytes(), "(I)I".getBytes().length);	
    }

    private void unregisterServiceBroadcasts() {
        if (serviceReceiver != null) {
            // Guarded by the null check so a second call does nothing.
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
    }

    private AccountStatusContentObserver statusObserver = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, so the outgoing-activity
        // extra is read only when present.
        if (intent != null) {
            Parcelable act = intent.getParcelableExtra("outgoing_activity");
            if (act != null) {
                registerForOutgoing((ComponentName) act);
            }
        }

        // Start sip stack if able to
        if (!isConnectivityValid()) {
            // Every path returns START_STICKY, so the system may restart the service after it is
            // killed even when nothing is started.
            Log.e(this.getClass().getName(), "Harakiri... we are not needed since no way to use self");
            return Service.START_STICKY;

        }
        // If sip stack is not already enabled
        if (!loadStack()) {
            return Service.START_STICKY;
        }
        
        //Direct call
    	Log.e("T4M_NETWORK", "Direct sip start");
        getExecutor().execute(new StartRunnable());
        // Service can be killed so START_STICKY
        return Service.START_STICKY;
    }

    public int shouldAutoAnswer(String remoteContact, SipProfile profile, Bundle callExtras) {
        Log.d(this.getClass().getName(), "Search if should I auto answer for " + remoteContact);
        // A pending switchToAutoAnswer wins: 200 is returned once and the flag is cleared.
        if (autoAcceptCurrent) {
            Log.d(this.getClass().getName(), "I should auto answer this one !!! ");
            autoAcceptCurrent = false;
            return 200;
        }

        int shouldAnswer = 0;
        if (profile != null) {
            // For `"name" <sip:user@host>` group 2 is "user@host"; a contact that doesn't match
            // keeps the full string as the username.
            Matcher m = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*@[^>]*)(?:>)?", Pattern.CASE_INSENSITIVE).matcher(remoteContact);

            String username = remoteContact;
            if (m.matches()) {
                username = m.group(2);
            }
            shouldAnswer = Filter.isAutoAnswerNumber(this, profile.id, username, callExtras);
        } else {
            Log.e(this.getClass().getName(), "Oupps... that come from an unknown account...");
        }

        return shouldAnswer;
    }

    public void setAutoAnswerNext(boolean answer) {
        autoAcceptCurrent = answer;
    }

    public int getGSMCallState() {
        // Reads the cellular call state directly, not through the executor.
        return telephonyManager.getCallState();
    }

    public void setNoSnd() throws SameThreadException {
        // Each does nothing while the stack isn't loaded.
        if (pjService != null) 
            pjService.setNoSnd(); 
    }
    
    public void setSnd() throws SameThreadException {
        if (pjService != null) 
            pjService.setSnd();
	}
    
    public UAStateReceiver getUAStateReceiver() {
        // pjService must be loaded; there is no null check here.
        return pjService.userAgentReceiver;
    }
    
    // used to kill the process
    public void suicide() {
        // Ends this process at once; no stop or cleanup runs first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void setVideoWindow(int callId, Object window, boolean local) {
        // Ignored when no service instance exists. local selects the capture window; otherwise the
        // render window for callId is set.
        SipService service = singleton;
        if (service != null) {
            if (local) {
                service.setCaptureVideoWindow(window);
            } else {
                service.setRenderVideoWindow(callId, window);
            }
        }
    }

    private void setRenderVideoWindow(final int callId, final Object window) {
        // The native call runs on the executor thread, as for capture below.
        getExecutor().execute(new SipRunnable("vid_set_android_renderer") {
            @Override
            protected void doRun() throws SameThreadException {
                t4m.vid_set_android_renderer(callId, window);
            }
        });
    }

    private void setCaptureVideoWindow(final Object window) {
        getExecutor().execute(new SipRunnable("vid_set_android_capturer") {
            @Override
            protected void doRun() throws SameThreadException {
                t4m.vid_set_android_capturer(window);
            }
        });
    }

    public SipManager.PresenceStatus getPresence() {
        // The value set at construction, ONLINE, is what callers get.
        return presence;
    }

}
