package com.bridenix.ssession;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.bridenix.R;
import com.bridenix.api.ISipService;
import com.bridenix.api.ISipUserAccountService;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.PasswordCachingDialogListener;
import com.bridenix.ui.alertdialog.PasswordDialogListener;
import com.bridenix.utils.CachePinKey;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.security.SecureRandom;

/**
 * The user's secure session: the certificate opened with the user's PIN in the service's engine.
 * The PIN is asked in a dialog; the login runs off the UI thread behind a progress dialog, and its
 * status (0 = logged in) goes to the ISSession listener, which closes the progress dialog. Where
 * the settings allow PIN caching, the dialog offers to remember the PIN (ticked at first); it is
 * kept encrypted with the cache key, so that the service can log in again by itself.
 */
public class SSession {

    /** Status given when the login could not be tried (no service, no certificate type). */
    private static final int LOGIN_NOT_DONE = -1;
    private static final int CACHE_PIN_IV_LENGTH = 16;

    private static SSession instance = null;

    private SSession() {
    }

    /**
     * The session, made on the first call with a context; null before that.
     */
    public static synchronized SSession getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new SSession();
        }
        return instance;
    }

    /**
     * @throws RemoteException when the service is not running
     */
    public boolean isSessionLogged() throws RemoteException {
        return userAccountService().isSessionLogged() == 1;
    }

    /**
     * Asks the PIN and logs in with the given certificate and encryption type.
     *
     * @param signIn true to sign the user's account in after a successful login
     */
    public static void askForPin(final Context context, final ISSession listener, final byte[] certificateData,
                                 final String encryptionType, final boolean signIn) {
        getInstance(context);
        String title = context.getString(R.string.askForPinTitle);
        String message = context.getString(R.string.sessionPinMessage);

        if (SettingsManager.isCachePinEnabled(context)) {
            AlertDialogFactory.showPasswordCachingDialog(context, title, message,
                    context.getString(R.string.sessionRememberPin), true, new PasswordCachingDialogListener() {
                        @Override
                        public void OnPasswordDialogActionPositive(String password, boolean cachingPasswordSelected) {
                            login(context, listener, certificateData, encryptionType, password, cachingPasswordSelected, signIn);
                        }

                        @Override
                        public void OnPasswordDialogActionCancel() {
                            loginCanceled(listener);
                        }
                    });
        } else {
            AlertDialogFactory.showPasswordDialog(context, title, message, new PasswordDialogListener() {
                @Override
                public void OnPasswordDialogActionPositive(String password) {
                    login(context, listener, certificateData, encryptionType, password, false, signIn);
                }

                @Override
                public void OnPasswordDialogActionCancel() {
                    loginCanceled(listener);
                }
            });
        }
    }

    /**
     * Asks the PIN and logs in with the stored certificate; without a listener a wrong PIN is
     * shown to the user here.
     */
    public static void askForPinForAuthentication(Context context, ISSession listener) {
        askForPin(context, listener, SettingsManager.getEncryptionCertificateFileData(context),
                SettingsManager.getEncryptionType(context), false);
    }

    /**
     * Logs in silently with a certificate just made (a software PKCS#12), takes the user's serial,
     * name and SIP address from it and signs the account in.
     */
    public static void loginForCreatedCertificate(final Context context, final byte[] p12, final String pin) {
        getInstance(context);
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ISipUserAccountService account = userAccountService();
                    int status = account.Login(SettingsManager.ENCRYPTION_SOFT.getBytes(), pin.getBytes(), p12);
                    Log.d(SSession.class.getName(), "loginForCreatedCertificate: " + status);
                    if (status != 0) {
                        return;
                    }
                    byte[] certificate = account.getLoggedCertificate();
                    String serial = new String(account.getSerialFromDN(certificate));
                    String uri = Sanitizer.getUriFromSerial(serial, appContext);
                    SettingsManager.setUserSerial(serial, appContext);
                    SettingsManager.setUserName(new String(account.getCNFromCertificate(certificate)), appContext);
                    SettingsManager.setUserUri(uri, appContext);
                    AccountConnectivity.getInstance(appContext).signInProfileWithUri(uri);
                } catch (Exception e) {
                    Log.e(SSession.class.getName(), "loginForCreatedCertificate failed", e);
                }
            }
        }, "SSession.loginForCreatedCertificate").start();
    }

    private static void login(final Context context, final ISSession listener, final byte[] certificateData,
                              final String encryptionType, final String pin, final boolean cachePin, final boolean signIn) {
        AlertDialogFactory.showProgressDialog(context, null, context.getString(R.string.sessionLoginProgress));
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = LOGIN_NOT_DONE;
                try {
                    ISipUserAccountService account = userAccountService();
                    status = account.Login(encryptionType.getBytes(), pin.getBytes(), certificateData);
                    if (status == 0 && cachePin) {
                        cachePin(context, account, pin);
                    }
                } catch (Exception e) {
                    Log.e(SSession.class.getName(), "login failed", e);
                }
                Log.d(SSession.class.getName(), "login: " + status);

                if (listener != null) {
                    listener.LoginDone(certificateData, encryptionType, status);
                } else {
                    showLoginResult(context, status);
                }

                // After LoginDone, so that the caller waits for the account's state before it comes.
                if (status == 0 && signIn) {
                    AccountConnectivity.getInstance(context).signInProfileWithUri(SettingsManager.getUserUri(context));
                }
            }
        }, "SSession.login").start();
    }

    private static void loginCanceled(ISSession listener) {
        if (listener != null) {
            listener.LoginCanceled();
        }
    }

    private static void showLoginResult(final Context context, final int status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialogFactory.dismissProgressDialog();
                if (status != 0) {
                    AlertDialogFactory.showErrorDialog(context, context.getString(R.string.pinErrorTitle),
                            context.getString(R.string.pinErrorMessage), null);
                }
            }
        });
    }

    /**
     * Keeps the PIN encrypted with the cache key and the stored IV, the way the service decrypts it.
     */
    private static void cachePin(Context context, ISipUserAccountService account, String pin) throws RemoteException {
        byte[] key = CachePinKey.getCachePinKey(context);
        byte[] iv = SettingsManager.getCachePinIV(context);
        if (iv == null || iv.length == 0) {
            iv = new byte[CACHE_PIN_IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            SettingsManager.setCachePinIV(iv, context);
        }
        byte[] pinData = pin.getBytes();
        byte[] encrypted = account.encryptCachePin(pinData, pinData.length, key, key.length, iv, iv.length);
        if (encrypted != null) {
            SettingsManager.cachePassword(context, SettingsManager.CACHE_PIN_KEY, encrypted);
        }
    }

    private static ISipUserAccountService userAccountService() throws RemoteException {
        ISipService service = ServiceProvider.getService();
        if (service == null) {
            throw new RemoteException("Service not running");
        }
        return service.getUserAccountService();
    }
}
