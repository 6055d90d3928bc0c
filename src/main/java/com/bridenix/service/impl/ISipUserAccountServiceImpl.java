/*
 * Exposes account, certificate and session operations to binder clients, mostly as thin wrappers
 * over native calls in PinCacheSecurityJNI, AccountJNI, SSessionJNI and VoiceSecurityJNI. Those
 * calls return an int status and hand back byte output through a ReturnStructure, whose setter the
 * native side finds by the name and JNI signature constants; the wrappers turn a nonzero status
 * into null. It also drives SIP registration: it reads account rows from the content provider,
 * adds the first active profile to SipService.pjService or unregisters stored profiles, acquires
 * or releases service resources to match, and posts a status notification labelled with the common
 * name of the logged certificate. Queued entry points run their work on the service executor
 * through SipRunnable. Session methods are synchronized on this instance, and isSessionLogged can
 * log in again with a cached PIN recovered through decryptCachePin.
 */
package com.bridenix.service.impl;

import android.database.Cursor;
import android.os.RemoteException;

import com.google.firebase.iid.FirebaseInstanceId;
import com.bridenix.R;
import com.bridenix.account.AccountJNI;
import com.bridenix.api.ISipUserAccountService;
import com.bridenix.api.SipProfile;
import com.bridenix.api.SipProfileState;
import com.bridenix.connectivitymanager.AccountConnectivityNotifier;
import com.bridenix.db.DBProvider;
import com.bridenix.pincache.PinCacheSecurityJNI;
import com.bridenix.service.SipService;
import com.bridenix.service.SipService.SameThreadException;
import com.bridenix.service.SipService.SipRunnable;
import com.bridenix.service.firebase.util.FirebaseUtil;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ssession.SSessionJNI;
import com.bridenix.utils.CachePinKey;
import com.bridenix.utils.Log;
import com.bridenix.utils.ReturnStructure;
import com.bridenix.voicesecurity.VoiceSecurityJNI;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Binder stub side of ISipUserAccountService, so the public overrides run on binder threads unless
 * they hand work to the service executor.
 */
public class ISipUserAccountServiceImpl extends ISipUserAccountService.Stub {

    // Name and JNI signature of the ReturnStructure setter the native code uses to hand back data
    private static final String METHOD_DATA_1_NAME = "setByteArrayData1";
    /**
     * Both constants are passed to native code as raw bytes plus their lengths rather than as Java
     * strings; "([B)V" describes a method that takes a byte array and returns nothing.
     */
    private static final String METHOD_DATA_1_SIGNATURE = "([B)V";

    // keep reference to the service itself
    private SipService mService = null;

    // True if at least one account is currently active.
    private boolean hasSomeActiveAccount = false;

    /**
     * Id of the profile last taken by addAllAccounts_SRV, written even when no pj service exists;
     * it stays 0 until then. hasSomeActiveAccount is also set only there and is read by
     * updateRegistrationsState.
     */
    private long accId = 0;

    /**
     * The service supplies the content resolver, executor, notification manager, preferences and
     * resources that the account methods use.
     */
    public ISipUserAccountServiceImpl(SipService aService) {
        this.mService = aService;
    }

    @Override
    public byte[] encryptCachePin(byte[] pinCodeEncrypt, int pinCodeEncryptLen, byte[] iv, int ivLen, byte[] salt,
                                  int saltLen) throws RemoteException {
        // Any null array or non-positive length returns null before the native call is made.
        if (pinCodeEncrypt == null ||
                pinCodeEncryptLen <= 0 ||
                iv == null ||
                ivLen <= 0 ||
                salt == null ||
                saltLen <= 0) {
            return null;
        }
        ReturnStructure res = new ReturnStructure();
        // A status of 0 means the native side wrote its output through setByteArrayData1 on res;
        // any other status discards it.
        int stat = PinCacheSecurityJNI.encryptCachePin(res, pinCodeEncrypt, pinCodeEncryptLen, iv, ivLen, salt, saltLen, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        if (stat != 0) {
            return null;
        }
        Log.e(getClass().getName(), "encryptCachePin: LEN: "+res.getByteArrayData1().length);
        return res.getByteArrayData1();
    }

    @Override
    public byte[] decryptCachePin(byte[] pinCodeEncrypt, int pinCodeEncryptLen, byte[] iv, int ivLen, byte[] salt,
                                  int saltLen) throws RemoteException {
        // Unlike encryptCachePin, a data length of 0 is accepted here; only a negative length is
        // rejected.
        if (pinCodeEncrypt == null ||
                pinCodeEncryptLen < 0 ||
                iv == null ||
                ivLen <= 0 ||
                salt == null ||
                saltLen <= 0) {
            return null;
        }

        ReturnStructure res = new ReturnStructure();

        Log.e(getClass().getName(), "decryptCachePin: IS SESSION LOGGED3");
        int stat = PinCacheSecurityJNI.decryptCachePin(res, pinCodeEncrypt, pinCodeEncryptLen, iv, ivLen, salt, saltLen, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);

        if (stat != 0) {
            return null;
        }
        return res.getByteArrayData1();
    }

    @Override
    public int getOnlineState() throws RemoteException {
        return AccountConnectivityNotifier.getOnlineState();
    }

    @Override
    public void unregisterAccounts() throws RemoteException {
        // Runs the unregister synchronously on the calling thread, whereas removeAllAccounts
        // queues the same call on the executor; a SameThreadException is only printed, so the
        // caller sees no error.
        try {
            unregisterAllAccounts(true);
        } catch (SameThreadException stE) {
            stE.printStackTrace();
        }
    }

    /**
     * Releases service resources first, then asks the service to update the registration of every
     * stored profile with renew value 0. An exception in the loop is logged and ends the loop
     * early, and the cursor is still closed. lockWifi only decides whether a notification is
     * posted afterwards; reAddAllAccounts_SRV passes false so that no notification is posted
     * before the accounts are added again.
     */
    public void unregisterAllAccounts(boolean lockWifi) throws SameThreadException {

        mService.releaseResources();

        // No selection is given, so inactive rows are included as well, unlike the active=1 query
        // in addAllAccounts_SRV.
        Cursor c = mService.getContentResolver().query(SipProfile.ACCOUNT_URI,
                DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        SipProfile acc = new SipProfile(c);
                        mService.setAccountRegistration(acc, 0, false);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error on looping over sip profiles", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // If there is no logged certificate, or the common-name lookup returns null, new
        // String(null) throws a NullPointerException. That exception is caught here, so the text
        // stays null and the generic offline string is shown instead.
        if (mService.notificationManager != null && lockWifi) {
            String notificationText = null;
            try {
                byte[] cert = getLoggedCertificate();
                byte[] data = getCNFromCertificate(cert);
                notificationText = new String(data);
            } catch (Exception ex) {
                Log.e(getClass().getName(), "unregisterAllAccounts: Encountered Exception: " + ex.toString());
            }
            if (notificationText != null)
                mService.notificationManager.notifyUnregisteredAccount(notificationText);
            else
                mService.notificationManager.notifyUnregisteredAccount(mService.getResources().getString(R.string.notification_status_offline));
        }
    }

    @Override
    public byte[] getRequest(byte[] certificate, byte[] privateKeyDER, byte[] csrKeyData, byte[] commonName) throws RemoteException {
        // Certificate and private key are required. Empty CSR key data is passed to native code as
        // null with length 0, and a missing or empty common name returns null without any native
        // call.
        byte[] getRequestArray = null;

        if (certificate == null || certificate.length <= 0 || privateKeyDER == null || privateKeyDER.length <= 0)
            return null;

        int csrKeyDataLen = 0;
        if (csrKeyData != null && csrKeyData.length > 0)
            csrKeyDataLen = csrKeyData.length;
        else
            csrKeyData = null;

        if (commonName != null && commonName.length > 0) {

            // Mode 0 is set through useHW before the native request, as employCertificate also
            // does, so the setting left by an earlier call does not apply.
            AccountJNI.useHW(0);
            ReturnStructure res = new ReturnStructure();
            int sta = AccountJNI.getRequest(res, certificate, certificate.length, privateKeyDER, privateKeyDER.length, csrKeyData, csrKeyDataLen, commonName, commonName.length, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
            if (sta != 0) {
                return null;
            }
            getRequestArray = res.getByteArrayData1();
        }

        return getRequestArray;
    }

    /**
     * The status goes back through sta[0], so callers must pass an array with at least one slot. A
     * missing certificate, data or suite gives -1, otherwise sta[0] holds the native status and
     * bytes are returned only when it is 0.
     */
    @Override
    public byte[] employCertificate(byte[] certificate, byte[] data2sign, byte[] bInSuite, int sta[]) throws RemoteException {
        if (certificate == null || certificate.length <= 0) {
            sta[0] = -1;
            return null;
        }
        if (data2sign == null || data2sign.length <= 0) {
            sta[0] = -1;
            return null;
        }
        if (bInSuite == null || bInSuite.length <= 0) {
            sta[0] = -1;
            return null;
        }

        byte[] ret = null;

        ReturnStructure res = new ReturnStructure();
        Log.e(getClass().getName(), "employCertificate: START");
        AccountJNI.useHW(0);
        sta[0] = AccountJNI.getEmployedCertificate(res, certificate, certificate.length, data2sign, data2sign.length, bInSuite, bInSuite.length, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        Log.e(getClass().getName(), "employCertificate: STOP: " + sta[0]);

        if (sta[0] == 0) {
            ret = res.getByteArrayData1();
        }

        return ret;
    }

    @Override
    public byte[] getSerialFromCertificate(byte[] phData) throws RemoteException {
        ReturnStructure res = new ReturnStructure();
        int phDataLen = 0;
        if (phData != null)
            phDataLen = phData.length;
        int stat = AccountJNI.getSerialFromCertificate(res, phData, phDataLen, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0) {
            return null;
        }
        return ret;
    }

    @Override
    public byte[] getSerialFromDN(byte[] phData) throws RemoteException {
        ReturnStructure res = new ReturnStructure();
        int phDataLen = 0;
        if (phData != null)
            phDataLen = phData.length;
        int stat = AccountJNI.getSerialFromDN(res, phData, phDataLen, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        Log.eX(getClass().getName(), "getSerialFromDN: STATUS: " + stat);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0) {
            return null;
        }
        return ret;
    }

    @Override
    public byte[] getCNFromCertificate(byte[] pData) throws RemoteException {
        ReturnStructure res = new ReturnStructure();
        int pDataLen = 0;
        if (pData != null)
            pDataLen = pData.length;
        int stat = AccountJNI.getCNFromCertificate(res, pData, pDataLen, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0) {
            return null;
        }
        return ret;
    }

    @Override
    public byte[] getMailFromCertificate(byte[] phData) throws RemoteException {
        ReturnStructure res = new ReturnStructure();
        int phDataLen = 0;
        if (phData != null)
            phDataLen = phData.length;
        int stat = AccountJNI.getMailFromCertificate(res, phData, phDataLen, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0) {
            return null;
        }
        return ret;
    }

    @Override
    synchronized public int isSessionLogged() throws RemoteException {
        Log.e(getClass().getName(), "IS SESSION LOGGED");
        int ret = SSessionJNI.isSessionLogged();
        Log.e(getClass().getName(), "IS SESSION LOGGED STATUS: " + ret);
        // 1 means the session is logged in
        if (ret != 1) {
            // The PIN starts empty so that every failure path below skips the new login and
            // returns the original native value.
            String pinCode = "";
            try {
                byte[] hash = SettingsManager.getCachedPassword(mService);
                if (hash != null) {
                    Log.e(getClass().getName(), "IS SESSION LOGGED PinLength: " + hash.length);
                    byte[] ck = CachePinKey.getCachePinKey(mService);
                    byte[] civ = SettingsManager.getCachePinIV(mService);
                    // The cache PIN key goes in the iv slot and the stored IV in the salt slot. A
                    // missing key or IV gives length 0, which decryptCachePin rejects with null,
                    // so the PIN stays empty.
                    byte[] resPin = decryptCachePin(hash, hash.length, ck, ck == null ? 0 : ck.length, civ, civ == null ? 0 : civ.length);
                    if (resPin != null)
                        pinCode = new String(resPin);
                }
            } catch (Exception ex) {
                Log.e(getClass().getName(), "DECRYPT PIN ERROR: " + ex.toString());
                pinCode = "";
            }

            Log.e(getClass().getName(), "DECRYPT PIN: " + (pinCode.isEmpty() ? "empty" : "present"));

            if (!pinCode.equalsIgnoreCase("")) {
                try {

                    String userID = SettingsManager.getEncryptionType(mService);
                    byte[] certificateData = SettingsManager.getEncryptionCertificateFileData(mService);
                    int certificateLength = certificateData == null ? 0 : certificateData.length;
                    Log.e(getClass().getName(), "LOGIN AGAIN: cert length " + certificateLength + " ENCRYPTION TYPE:" + userID);
                    // The stored encryption type serves as the user id, and the stored certificate
                    // file data as the key data.
                    ret = Login(userID.getBytes(), pinCode.getBytes(), certificateData);
                    Log.e(getClass().getName(), "LOGIN AGAIN RES:" + ret);
                    // 370 keeps the cached PIN
                    if (ret != 0 && ret != 370) {
                        // An empty byte array replaces the cached PIN, so later calls stop
                        // retrying with a PIN that failed.
                        SettingsManager.cachePassword(mService, SettingsManager.CACHE_PIN_KEY, "".getBytes());
                    }

                    // Translates Login's 0-for-success into this method's 1-for-logged convention.
                    return ret == 0 ? 1 : 0;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the session was already logged, when no PIN could be recovered, or when
        // Login threw a RemoteException; in each case ret still holds the original native value.
        Log.e(getClass().getName(), "IS SESSION LOGGED END");
        return ret;
    }

    @Override
    synchronized public byte[] getLoggedCertificate() throws RemoteException {

        ReturnStructure res = new ReturnStructure();
        // Synchronized so that reading the certificate cannot interleave with a Login or Logout on
        // this instance.
        int stat = SSessionJNI.getLoggedCertificate(res, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        Log.eX(getClass().getName(), "STATUS result: " + stat);
        byte[] oData = res.getByteArrayData1();

        if (stat != 0) {
            return null;
        } else return oData;
    }

    @Override
    synchronized public int Logout() throws RemoteException {
        // Returns the native logout status unchanged.
        return SSessionJNI.Logout();
    }

    @Override
    synchronized public int Login(byte[] phuserID, byte[] phpassword, byte[] phKeyData) throws RemoteException {

        // An existing session is always closed first, so the new login never builds on an earlier
        // one; the result of this logout is ignored.
        SSessionJNI.Logout();
        // Null arrays are passed with length 0 rather than rejected, leaving validation to the
        // native login.
        int ret = SSessionJNI.Login(phuserID, phuserID == null ? 0 : phuserID.length, phpassword, phpassword == null ? 0 : phpassword.length, phKeyData, phKeyData == null ? 0 : phKeyData.length);

        Log.e(getClass().getName(), "Login status:" + ret + "(cert length:" + (phKeyData != null ? phKeyData.length : 0) + ")");

        // The token is fetched asynchronously, so ret is returned before the listener runs.
        // Exceptions here are swallowed so they cannot change the login result; a failed fetch
        // (no Play services) is checked before its result is read, which would throw.
        if (ret == 0) {
            try {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && !(task.getResult() == null)) {
                                String refreshedToken = task.getResult().getToken();

                                Log.d(ISipUserAccountServiceImpl.class.getName(), "Account Logged IN. Firebase TOKEN : " + refreshedToken);
                                FirebaseUtil.sendRegistrationToServer(refreshedToken);
                            }
                        });
            } catch (Exception ignored) {
            }
        }
        return ret;
    }

    @Override
    public void addDefaultAccount() throws RemoteException {
        try {
            addAllAccounts_SRV();
        } catch (SameThreadException stE) {
            stE.printStackTrace();
        }
    }

    @Override
    public void setAccountName(String aAccountName) throws RemoteException {
        // Null or empty names are ignored. Otherwise the name is encoded with the platform default
        // charset and passed with its byte length.
        if (aAccountName != null && !aAccountName.equalsIgnoreCase("")) {
            VoiceSecurityJNI.setAccountUri(aAccountName.getBytes(), aAccountName.getBytes().length);
        }
    }

    @Override
    public void addAllAccounts() throws RemoteException {

        mService.getExecutor().execute(new SipRunnable("addAllAccounts_SRV") {
            @Override
            public void doRun() throws SameThreadException {
                addAllAccounts_SRV();
            }
        });

    }

    /**
     * Returns the id of the first active row in provider order, since no sort order is given. It
     * returns -1 when there are no active rows, the query returns null, or reading the row throws.
     */
    public long getFirstAccountId() {
        long res = -1;
        Cursor c = mService.getContentResolver().query(SipProfile.ACCOUNT_URI,
                DBProvider.ACCOUNT_FULL_PROJECTION, "active=?",
                new String[]{"1"}, null);
        try {
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    SipProfile acc = new SipProfile(c);
                    return acc.id;
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Cannot get first account ID", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return res;
    }

    /**
     * Reads only the first active row and adds that profile to the pj service when one exists. It
     * records the result in hasSomeActiveAccount and accId, then either acquires service resources
     * or releases them. When nothing was added, it also posts the unregistered notification
     * labelled with the certificate common name. It returns true only if the pj service existed
     * and its addAccount returned true.
     */
    public boolean addAllAccounts_SRV() throws SameThreadException {
        boolean hasSomeAccValid = false;
        Log.e(getClass().getName(), "We are adding all accounts right now....");
        Cursor c = mService.getContentResolver().query(SipProfile.ACCOUNT_URI,
                DBProvider.ACCOUNT_FULL_PROJECTION, "active=?",
                new String[]{"1"}, null);
        try {
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    SipProfile acc = new SipProfile(c);

                    if (SipService.pjService != null) {

                        // Only one add happens, so the OR-assignment simply takes addAccount's
                        // result.
                        hasSomeAccValid |= SipService.pjService.addAccount(acc);
                    }
                    accId = acc.id;
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error on looping over sip profiles", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        // Stored so that updateRegistrationsState can apply the same acquire or release choice
        // later without querying again.
        hasSomeActiveAccount = hasSomeAccValid;

        if (hasSomeAccValid) {
            mService.acquireResources();
        } else {
            mService.releaseResources();
            if (mService.notificationManager != null) {
                String notificationText = null;
                try {
                    byte[] cert = getLoggedCertificate();
                    byte[] data = getCNFromCertificate(cert);
                    notificationText = new String(data);
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "addAllAccounts_SRV: Encountered Exception: " + ex.toString());
                }
                // Same fallback as in unregisterAllAccounts: an exception on the common-name path
                // leaves the text null, so the offline string is used.
                if (notificationText != null)
                    mService.notificationManager.notifyUnregisteredAccount(notificationText);
                else
                    mService.notificationManager.notifyUnregisteredAccount(mService.getResources().getString(R.string.notification_status_offline));

            }
        }

        return hasSomeAccValid;
    }

    @Override
    public void removeAllAccounts() throws RemoteException {

        // Queued with lockWifi true, so an unregistered notification is posted once the profiles
        // are updated.
        mService.getExecutor().execute(new SipRunnable("unregisterAllAccounts") {
            @Override
            public void doRun() throws SameThreadException {
                unregisterAllAccounts(true);
            }
        });
    }

    @Override
    public void reAddAllAccounts() throws RemoteException {
        mService.getExecutor().execute(new SipRunnable("reAddAllAccounts_SRV") {
            @Override
            public void doRun() throws SameThreadException {
                reAddAllAccounts_SRV();
            }
        });

    }

    /**
     * The order matters. Unregistering first releases resources, and the add that follows acquires
     * them again only if the profile is added. Passing false avoids an unregistered notification
     * at the first step, although addAllAccounts_SRV still posts one if the add fails.
     */
    private void reAddAllAccounts_SRV() throws SameThreadException {
        Log.d(getClass().getName(), "RE REGISTER ALL ACCOUNTS");
        unregisterAllAccounts(false);
        addAllAccounts_SRV();
    }

    @Override
    public void setAccountRegistration(final int accountId, final int renew) throws RemoteException {
        Log.e(getClass().getName(), "setAccountRegistration: BINDER ACCOUNT REGISTRATION");
        final SipProfile acc = getAccount(accountId);
        if (acc != null) {
            mService.getExecutor().execute(new SipRunnable("setAccountRegistration") {
                @Override
                public void doRun() throws SameThreadException {
                    mService.setAccountRegistration(acc, renew, false);
                }
            });
        }
    }

    @Override
    public SipProfileState getSipProfileState(int accountId)
            throws RemoteException {
        SipProfile acc = getAccount(accountId);
        if (SipService.pjService == null || acc == null) {
            return null;
        }
        return SipService.pjService.getProfileState(acc);
    }

    /**
     * Return account matching an id from db
     *
     * @param accountId the id of the account in the db
     * @return a SipProfile object
     */
    public SipProfile getAccount(long accountId) {
        return SipProfile.getProfileFromDbId(mService, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
    }

    /**
     * Shows the registered notification only when at least one profile is valid for calls and the
     * icon_in_status_bar preference is on; otherwise it shows the unregistered one. The resource
     * choice at the end follows the flag saved by the last addAllAccounts_SRV, not the list read
     * here.
     */
    public void updateRegistrationsState() {
        Log.d(getClass().getName(), "Update registration state");
        String notificationText = null;
        ArrayList<SipProfileState> activeProfileList = getAllProfiles();

        try {
            byte[] cert = getLoggedCertificate();
            byte[] data = getCNFromCertificate(cert);
            notificationText = new String(data);
        } catch (Exception ex) {
            mService.getResources().getString(R.string.notification_status_online);
            // Clearing the text makes the unregistered branch fall back to the offline string.
            notificationText = null;
        }

        if (activeProfileList.size() > 0 && mService.prefsWrapper
                .getPreferenceBooleanValue("icon_in_status_bar")) {
            mService.notificationManager.notifyRegisteredAccounts(notificationText,
                    mService.prefsWrapper.getPreferenceBooleanValue("icon_in_status_bar_nbr"));
        } else {
            if (notificationText != null)
                mService.notificationManager.notifyUnregisteredAccount(notificationText);
            else
                mService.notificationManager.notifyUnregisteredAccount(mService.getResources().getString(R.string.notification_status_offline));
        }

        if (hasSomeActiveAccount) {
            mService.acquireResources();
        } else {
            mService.releaseResources();
        }
    }

    /**
     * Reads the status rows and keeps those where isValidForCall holds, sorted with
     * SipProfileState's comparator. A null cursor or no rows gives an empty list. An exception
     * while reading keeps the rows collected so far and still closes the cursor.
     */
    private ArrayList<SipProfileState> getAllProfiles() {
        ArrayList<SipProfileState> activeInfos = new ArrayList<SipProfileState>();

        Cursor c = mService.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null,
                null, null, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {

                    // The count check above ensures that this move lands on a real row before the
                    // do-while reads it.
                    c.moveToFirst();
                    do {
                        SipProfileState aAccountInfo = new SipProfileState(c);

                        if (aAccountInfo.isValidForCall()) {
                            activeInfos.add(aAccountInfo);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }

        Collections.sort(activeInfos, SipProfileState.getComparator());

        return activeInfos;
    }

    @Override
    public byte[] getPrivateKey() throws RemoteException {
        ReturnStructure res = new ReturnStructure();
        int stat = SSessionJNI.getPrivateKey(res, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0) {
            return null;
        }
        return ret;
    }

    @Override
    public byte[] createP12FromCertAndKey(byte[] pCertificate, byte[] pPrivateKey, byte[] pTemporaryPassPhrase2Use) throws RemoteException {
        // The certificate, the key and the temporary passphrase must all be non-empty, or null is
        // returned without a native call.
        if (pCertificate == null || pCertificate.length <= 0 || pPrivateKey == null || pPrivateKey.length <= 0 || pTemporaryPassPhrase2Use == null || pTemporaryPassPhrase2Use.length <= 0)
            return null;
        ReturnStructure res = new ReturnStructure();
        int stat = AccountJNI.createP12FromCertAndKey(res, pCertificate, pCertificate.length, pPrivateKey, pPrivateKey.length, pTemporaryPassPhrase2Use, pTemporaryPassPhrase2Use.length, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0) {
            return null;
        }
        return ret;
    }

    @Override
    public byte[] getChain() throws RemoteException {
        ReturnStructure res = new ReturnStructure();
        // Reads the chain from native state; no input is passed.
        int stat = AccountJNI.getChain(res, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0) {
            return null;
        }
        return ret;
    }

    @Override
    public int getNumberOfCertificates() throws RemoteException {
        // The count presumably bounds the indices used by getCNAt, getSerialAt and getIssuerAt,
        // but those methods do not check against it.
        return SSessionJNI.getNumberOfCertificates();
    }

    @Override
    public String getCNAt(int index) throws RemoteException {

        // Only negative indices are rejected here. Indices past the count still reach the native
        // call, and a nonzero status or an empty result gives null; for example, -1 returns null
        // with no native call.
        if (index < 0)
            return null;

        ReturnStructure res = new ReturnStructure();
        int stat = SSessionJNI.getCNAt(res, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length, index);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0 || ret == null || ret.length == 0) {
            return null;
        }
        // Decoded with the platform default charset, as in the other two index accessors.
        return new String(ret);
    }

    @Override
    public String getSerialAt(int index) throws RemoteException {

        // Same index handling as getCNAt.
        if (index < 0)
            return null;

        ReturnStructure res = new ReturnStructure();
        int stat = SSessionJNI.getSerialAt(res, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length, index);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0 || ret == null || ret.length == 0) {
            return null;
        }
        return new String(ret);
    }

    @Override
    public String getIssuerAt(int index) throws RemoteException {
        // Same index handling as getCNAt.
        if (index < 0)
            return null;

        ReturnStructure res = new ReturnStructure();
        int stat = SSessionJNI.getIssuerAt(res, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length, index);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0 || ret == null || ret.length == 0) {
            return null;
        }
        return new String(ret);
    }

    @Override
    public int selectCertificate(String CN) throws RemoteException {
        // A null or empty common name returns -1; otherwise the native selection status is
        // returned as is.
        if (CN == null || CN.equalsIgnoreCase(""))
            return -1;
        return SSessionJNI.selectCertificate(CN.getBytes(), CN.getBytes().length);
    }

    @Override
    public byte[] getEncryptedCSRKey(byte[] buffer) throws RemoteException {
        // Beyond the status check, an empty native result is also turned into null.
        if (buffer == null || buffer.length <= 0)
            return null;
        ReturnStructure res = new ReturnStructure();
        int stat = AccountJNI.getEncryptedCSRKey(res, buffer, buffer.length, METHOD_DATA_1_NAME.getBytes(), METHOD_DATA_1_NAME.getBytes().length, METHOD_DATA_1_SIGNATURE.getBytes(), METHOD_DATA_1_SIGNATURE.getBytes().length);
        byte[] ret = res.getByteArrayData1();
        if (stat != 0 || ret == null || ret.length == 0)
            return null;
        return ret;
    }

    @Override
    public void destroyCSRKey() throws RemoteException {
        // Calls the native destroy with no arguments and ignores any result.
        AccountJNI.destroyCSRKey();
    }

    @Override
    public int getRemainingTries() throws RemoteException {
        if (mService == null)
            return -1;
        return -1;
    }

}
