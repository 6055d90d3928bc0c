/*
 * Keeps the user's licence days in step with the server and in the settings. Each
 * addLicenseListener call, and each accepted renewal, starts a check. onLicenseChecked writes the
 * answer to the settings as JSON and to memory, then tells every listener. getLicenseDays reads
 * the settings only on its first call and after that returns the value in memory. Because
 * onLicenseChecked also marks that value as loaded, a later getLicenseDays call never replaces a
 * newer server answer with older stored data.
 */
package com.bridenix.slicense;

import android.content.Context;

import com.bridenix.api.ISipSSLProvider;
import com.bridenix.httprequest.CheckLicense;
import com.bridenix.httprequest.CheckLicenseResponse;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.httprequest.IHttpCheckLicenseListener;
import com.bridenix.httprequest.IHttpReqCallBack;
import com.bridenix.httprequest.RenewLicenseListener;
import com.bridenix.httprequest.RenewLicenseResponse;
import com.bridenix.httprequest.UserInfoValidation;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's licence days, as the server gives them for the user's serial and secret
 * (/personal/t4mGetDays), and the licence renewal (/public/t4mExtend).
 * <p>
 * Each listener added starts a check. Days the server gave are kept in the settings and stay
 * until the server answers again; a refused licence leaves no days (null), a failed request keeps
 * the last known ones.
 */
public class SLicenseManager implements IHttpCheckLicenseListener {

    /**
     * Licence days: loginDays below 0 means expired.
     */
    public static class SLicenseDays {
        /**
         * Filled either from the server answer in onLicenseChecked or from stored JSON in
         * fromJson; the three values are written and read under the keys below.
         */
        public int loginDays;
        public int renewDays;
        public int warningDays;
    }

    private static final String LOGIN_DAYS_KEY = "loginDays";
    private static final String RENEW_DAYS_KEY = "renewDays";
    private static final String WARNING_DAYS_KEY = "warningDays";
    /**
     * Returned by the renewal callback as its caller name, e.g.
     * "com.bridenix.slicense.SLicenseManager.renewLicense".
     */
    private static final String RENEW_CALLER_NAME = SLicenseManager.class.getName() + ".renewLicense";

    private static SLicenseManager instance = null;

    private final Context context;
    /**
     * Copy-on-write, so onLicenseChecked can walk the list while listeners are added or removed on
     * another thread, and a listener may remove itself inside onLicenseUpdated.
     */
    private final List<ISLicenseListener> listeners = new CopyOnWriteArrayList<ISLicenseListener>();
    /**
     * Guarded by this object's lock. It can be null either because there is no licence or because
     * nothing has been loaded yet; loaded tells the two cases apart.
     */
    private SLicenseDays licenseDays = null;
    private boolean loaded = false;

    private SLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized SLicenseManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new SLicenseManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addLicenseListener(ISLicenseListener listener) {
        // A repeated add does not register the listener twice, but it still starts a fresh check.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        checkLicense();
    }

    public void removeLicenseListener(ISLicenseListener listener) {
        listeners.remove(listener);
    }

    /**
     * The last licence days the server gave, or null when none are known.
     */
    public synchronized SLicenseDays getLicenseDays() {
        if (!loaded) {
            // fromJson gives null for an empty or unreadable value, and loaded is set anyway, so
            // bad data is not parsed again on each call.
            licenseDays = fromJson(SettingsManager.getLicenseCheckData(context));
            loaded = true;
        }
        return licenseDays;
    }

    /**
     * Asks the server to extend the user's licence with the code; the answer goes to the listener.
     * An accepted renewal is followed by a new licence days check.
     */
    public void renewLicense(final RenewLicenseListener listener, String code) {
        IHttpReqCallBack callBack = new IHttpReqCallBack() {
            @Override
            public String getHttpCallerName() {
                return RENEW_CALLER_NAME;
            }

            @Override
            public void onHttpResponse(int status, byte[] data, String callerName) {
                // A non-zero status or a missing body becomes a LOCAL_ERROR response, so the
                // listener always gets a response object.
                RenewLicenseResponse response = (status != 0 || data == null)
                        ? new RenewLicenseResponse(HTTP_REQUEST_STATUS.LOCAL_ERROR)
                        : new RenewLicenseResponse(new String(data));
                Log.d(SLicenseManager.class.getName(), "renewLicense: " + response.getStatus());
                if (response.getStatus() == HTTP_REQUEST_STATUS.OK) {
                    // This only starts the check; its answer arrives later through
                    // onLicenseChecked, usually after the listener below has run.
                    checkLicense();
                }
                listener.onRenewLicenseChecked(response);
            }
        };
        // The serial is read from the settings at the moment of the call.
        new UserInfoValidation().renewLicense(callBack, ServiceProvider.getSSLProvider(), code, SettingsManager.getUserSerial(context));
    }

    /**
     * Without a running service nothing is asked and the last known days stay.
     */
    private void checkLicense() {
        ISipSSLProvider sslProvider = ServiceProvider.getSSLProvider();
        if (sslProvider == null) {
            return;
        }
        new CheckLicense(sslProvider).checkUserLicense(this,
                SettingsManager.getUserSerial(context), SettingsManager.getUserSecret(context));
    }

    @Override
    public void onLicenseChecked(CheckLicenseResponse response) {
        Log.d(getClass().getName(), "onLicenseChecked: " + response.getStatus());
        SLicenseDays days;
        // Only OK and INVALID_LICENSE change anything. Any other status returns here, before the
        // settings, the cache or the listeners are touched.
        switch (response.getStatus()) {
            case OK:
                days = new SLicenseDays();
                days.loginDays = response.getLoginDays();
                days.renewDays = response.getRenewDays();
                days.warningDays = response.getWarningDays();
                SettingsManager.setLicenseCheckData(toJson(days), context);
                break;
            case INVALID_LICENSE:
                days = null;
                // An empty string makes fromJson return null on a later reload.
                SettingsManager.setLicenseCheckData("", context);
                break;
            default:
                return;
        }
        // Set before the listeners run, so a listener that calls getLicenseDays sees the new
        // value.
        synchronized (this) {
            licenseDays = days;
            loaded = true;
        }
        // Listeners are called outside the lock, on the thread that delivered the response.
        for (ISLicenseListener listener : listeners) {
            listener.onLicenseUpdated(days);
        }
    }

    private static String toJson(SLicenseDays days) {
        try {
            return new JSONObject().put(LOGIN_DAYS_KEY, days.loginDays).put(RENEW_DAYS_KEY, days.renewDays)
                    .put(WARNING_DAYS_KEY, days.warningDays).toString();
        } catch (JSONException e) {
            // An empty result is stored as if no days were known, so a reload gives null.
            return "";
        }
    }

    private static SLicenseDays fromJson(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            SLicenseDays days = new SLicenseDays();
            // getInt throws when a key is missing, so partial data gives null rather than zeros.
            days.loginDays = object.getInt(LOGIN_DAYS_KEY);
            days.renewDays = object.getInt(RENEW_DAYS_KEY);
            days.warningDays = object.getInt(WARNING_DAYS_KEY);
            return days;
        } catch (JSONException e) {
            Log.e(SLicenseManager.class.getName(), "Stored licence days unreadable: " + e.getMessage());
            return null;
        }
    }
}
