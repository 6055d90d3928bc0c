/*
 * Keeps one shared instance that owns the logcat worker thread and starts or stops that thread to
 * match the logging setting. The constructor reads the setting, registers itself for the
 * logging-change action and attaches a static listener. When that listener fires, it re-reads the
 * setting. If logging is on, it starts a fresh worker when none exists or the current one was told
 * to stop; if logging is off, it flags the current worker to stop.
 */
package com.bridenix.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridenix.settings.ISettingsManagerListener;
import com.bridenix.settings.SettingsManager;
import com.bridenix.settings.SettingsManagerBR;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

public class BugDetector extends SettingsManagerBR {
	private static BugDetector instance;
	/**
	 * Static so the static listener can re-read the setting; only the constructor sets it, so the
	 * listener depends on an instance having been built first.
	 */
	private static Context context;
	private static BugDetectorWorker mThread;
	private static boolean isLoggingEnabled;
	


	public BugDetector(Context theContext) {
		// initialize settings
		context = theContext;
		SettingsManager.initializeSettings(theContext);
		isLoggingEnabled = SettingsManager.isLoggingEnable(theContext);
		
		// add an intent filter to enable the broadcast receiver on logging change
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SETTINGS.LOGGING.TYPE");
		// register the receiver
		Receivers.registerNotExported(theContext, this, intentFilter);
		addListener(listener);
		
		// call the thread.
		if (isLoggingEnabled) {
			mThread = new BugDetectorWorker();
			mThread.start();
		}
	}
	
	public static BugDetector getInstance(Context theContext){
		if (instance == null){
			instance = new BugDetector(theContext);
		}
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	private static ISettingsManagerListener listener = new  ISettingsManagerListener() {
		
		@Override
		public void onSettingsChanged() {
			isLoggingEnabled = SettingsManager.isLoggingEnable(context);
			if (isLoggingEnabled){
				if (mThread == null || mThread.isShouldStop()){ // thread in stop
					mThread = new BugDetectorWorker();
					mThread.start();
				}
			}else{
				if (mThread == null){ // thread never started
					return;
				}
				mThread.setShouldStop(true); // stop logging
				Log.e("BUGDETECTOR", "SHOULD STOP");
			}
			
		}
	};
	
}
