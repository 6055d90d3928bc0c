package com.bridenix.application_state;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.service.BugDetector;
import com.bridenix.service.SipService;
import com.bridenix.service.firebase.FirebaseDataService;
import com.bridenix.settings.SettingsManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks the last lifecycle state of each activity, to sign the profile in when an activity
 * resumes and out when every tracked activity is destroyed.
 */
public class Trust4MobileApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Keyed by activity instance, weakly, so an entry goes once its activity is collected.
     */
    private Map<Activity, ACTIVITY_STATE> activitiesStateMap;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(getClass().getName(),"Trust4Mobile - Application Started");

        // Initialize Firebase
        FirebaseApp.initializeApp(this);

        FirebaseDataService.initBroadcastReceiver(this);

        // Logcat capture while the logging setting is on
        BugDetector.getInstance(this);

        // Install an empty VM policy
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Must exist before the callbacks are registered, because every callback writes to it.
        activitiesStateMap = new WeakHashMap<>();
        registerActivityLifecycleCallbacks(this);

        SipService.startSipService(getApplicationContext());
        // Installed last, so exceptions thrown earlier in onCreate never reach this handler.
        Thread.UncaughtExceptionHandler handler = new TopExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Counts the activity instances not yet destroyed.
     */
    private int runningActivities() {
        int noOfRunningActivities = 0;
        for(Map.Entry<Activity, ACTIVITY_STATE> activityStateEntry : activitiesStateMap.entrySet()) {
            if(activityStateEntry.getValue() != null && activityStateEntry.getValue() != ACTIVITY_STATE.DESTROYED) {
                noOfRunningActivities++;
            }
        }
        return noOfRunningActivities;
    }


    private enum ACTIVITY_STATE {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(getClass().getName(),"onActivityCreated: " + activity.getLocalClassName());
        activitiesStateMap.put(activity, ACTIVITY_STATE.CREATED);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(getClass().getName(),"onActivityStarted: " + activity.getLocalClassName());
        activitiesStateMap.put(activity, ACTIVITY_STATE.STARTED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(getClass().getName(),"onActivityResumed: " + activity.getLocalClassName());
        activitiesStateMap.put(activity, ACTIVITY_STATE.RESUMED);
        // Only a count of exactly 1 triggers this. With two activities alive no sign-in happens, and
        // resuming the sole activity again retries while the profile is still signed out.
        if(runningActivities() == 1 && AccountConnectivity.getInstance(getApplicationContext()).getProfileState() == AccountConnectivity.PROFILE_STATE_SIGNED_OUT) {
            Log.d(getClass().getName(),"We have at least one active activity. Perform Sign in!");
            AccountConnectivity.getInstance(this).signInProfileWithUri(SettingsManager.getUserUri(this));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(getClass().getName(),"onActivityPaused: " + activity.getLocalClassName());
        activitiesStateMap.put(activity, ACTIVITY_STATE.PAUSED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(getClass().getName(),"onActivityStopped: " + activity.getLocalClassName());
        activitiesStateMap.put(activity, ACTIVITY_STATE.STOPPED);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(getClass().getName(),"onActivitySaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(getClass().getName(),"onActivityDestroyed: " + activity.getLocalClassName());
        activitiesStateMap.put(activity, ACTIVITY_STATE.DESTROYED);
        // Fires on the destroy that leaves no activity counted, and only while the profile is
        // signed in.
        if(runningActivities() == 0 && AccountConnectivity.getInstance(getApplicationContext()).getProfileState() == AccountConnectivity.PROFILE_STATE_SIGNED_IN) {
            Log.d(getClass().getName(),"All activities are destroyed. Perform Sign out!");
            AccountConnectivity.getInstance(this).signOutProfileWithUri(SettingsManager.getUserUri(this), false);
        }
    }
}
