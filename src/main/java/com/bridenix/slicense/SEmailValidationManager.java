package com.bridenix.slicense;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridenix.httprequest.CheckEmail;
import com.bridenix.httprequest.CheckEmailResponse;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.httprequest.IHttpCheckEmailListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;
import com.bridenix.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The e-mail activation step of enrolment. The serial, secret and licence code the payment check
 * gave, and the e-mail address the user typed, are kept in the settings until enrolment is
 * cancelled. While started, the server is asked every few seconds whether the address has been
 * confirmed (/public/t4mIsActivated); once it has, the listener is told and polling stops.
 */
public class SEmailValidationManager implements IHttpCheckEmailListener {

    /**
     * Codes that need an e-mail activation start with this letter (any case). The server is asked
     * with the code in lower case, so the rule must not depend on case.
     */
    private static final String ACTIVATION_CODE_PREFIX = "e";
    private static final long POLL_INTERVAL_MS = 5000;

    private static final String SERIAL_KEY = "serial";
    private static final String EMAIL_KEY = "email";
    private static final String SECRET_KEY = "secret";
    private static final String LICENSE_KEY = "license";
    private static final String ACTIVATED_KEY = "activated";

    private static SEmailValidationManager instance = null;

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ISEmailActivationListener listener = null;
    private boolean started = false;
    private boolean requestPending = false;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkNow();
        }
    };

    private SEmailValidationManager(Context context) {
        this.context = context;
    }

    public static synchronized SEmailValidationManager getInstance(Context context) {
        if (instance == null) {
            instance = new SEmailValidationManager(context.getApplicationContext());
        } else {
            // The settings are read and written through the latest context given.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public boolean codeNeedsActivation(String code) {
        return code != null && code.trim().toLowerCase(Locale.ROOT).startsWith(ACTIVATION_CODE_PREFIX);
    }

    /**
     * Keeps the data of an enrolment waiting for its e-mail activation. Nothing is kept, and false
     * returned, when a value is missing.
     *
     * @param activated the address is already confirmed: the next start reports it at once
     */
    public boolean saveEmailActivationData(String serial, String email, String secret, String license, boolean activated) {
        if (StringUtil.areEmpty(serial, email, secret, license)) {
            Log.e(getClass().getName(), "saveEmailActivationData: incomplete data");
            return false;
        }
        try {
            JSONObject data = new JSONObject();
            data.put(SERIAL_KEY, serial).put(EMAIL_KEY, email).put(SECRET_KEY, secret)
                    .put(LICENSE_KEY, license).put(ACTIVATED_KEY, activated);
            SettingsManager.setEmailActivationData(data.toString(), context);
            return true;
        } catch (JSONException e) {
            Log.e(getClass().getName(), "saveEmailActivationData: " + e.getMessage());
            return false;
        }
    }

    public void removeEmailActivationData() {
        stopEmailValidationCheck();
        SettingsManager.setEmailActivationData("", context);
    }

    /** The e-mail address waiting for activation, "" when there is none. */
    public String getUserEmail() {
        return data().optString(EMAIL_KEY, "");
    }

    /** The licence (payment) code of the enrolment waiting for activation, "" when there is none. */
    public String getUserLicense() {
        return data().optString(LICENSE_KEY, "");
    }

    /**
     * Starts polling (or, when already started, only changes the listener).
     */
    public synchronized void startEmailValidationCheck(ISEmailActivationListener listener) {
        this.listener = listener;
        if (started) {
            return;
        }
        started = true;
        handler.post(poll);
    }

    public synchronized void stopEmailValidationCheck() {
        started = false;
        listener = null;
        handler.removeCallbacks(poll);
    }

    private synchronized void checkNow() {
        if (!started || requestPending) {
            return;
        }
        JSONObject data = data();
        if (data.optBoolean(ACTIVATED_KEY, false)) {
            activated(data);
            return;
        }
        requestPending = true;
        new CheckEmail(ServiceProvider.getSSLProvider()).checkEmailValidation(this,
                data.optString(SERIAL_KEY, ""), data.optString(SECRET_KEY, ""));
    }

    @Override
    public void onEmailChecked(CheckEmailResponse response) {
        synchronized (this) {
            requestPending = false;
            if (!started) {
                return;
            }
            Log.d(getClass().getName(), "onEmailChecked: " + response.getStatus() + ", activated=" + response.getActivated());
            if (response.getStatus() != HTTP_REQUEST_STATUS.OK || !response.getActivated()) {
                handler.postDelayed(poll, POLL_INTERVAL_MS);
                return;
            }
        }
        activated(data());
    }

    private void activated(JSONObject data) {
        ISEmailActivationListener activationListener;
        synchronized (this) {
            activationListener = listener;
            stopEmailValidationCheck();
        }
        if (activationListener != null) {
            activationListener.onEmailActivated(data.optString(EMAIL_KEY), data.optString(SERIAL_KEY),
                    data.optString(SECRET_KEY), data.optString(LICENSE_KEY));
        }
    }

    private JSONObject data() {
        String stored = SettingsManager.getEmailActivationData(context);
        if (StringUtil.isEmpty(stored)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Stored activation data unreadable: " + e.getMessage());
            return new JSONObject();
        }
    }
}
