/*
 * Starts or stops a periodic sweep of decrypted files according to the file lifetime setting. The
 * constructor evaluates the setting once, and the receiver, once registered for the settings
 * action, re-evaluates it on each change. Each start creates a fresh Timer and
 * FilesLifetimeTimerTask, and each stop cancels and drops both, so start and stop can alternate
 * freely. unregisterBroadcastReceivers also stops the sweep.
 */
package com.bridenix.service.impl.files.lifetime;

import android.content.IntentFilter;

import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

import java.util.Timer;

public class FilesLifetimeManager implements IFilesLifetimeChangedListener
{
	// start immediately, then check every 10 sec
	private static int FILES_LIFETIME_TIMER_START;
	private static int FILES_LIFETIME_TIMER_PERIOD = 1000 * 10;
	
	SipService mService = null;
	
	Timer mTimer = null;
	FilesLifetimeTimerTask mTimerTask = null;
	FilesLifetimeChangedBR filesLifteimeBR = null;
	
	@Override
	public void updateLifetimeMonitoringState()
	{		
		Log.e(getClass().getName(), "updateLifetimeMonitoringState");
			
		if(mService == null)
		{
			return;
		}
		
		boolean isMonitoring = false;
		String property = SettingsManager.getFileEncryptionLifetime(mService);
		
		// Any value other than the four known ones leaves isMonitoring false and stops the sweep;
		// "never" keeps monitoring on with no offset, so the task's cutoff is the current time.
		if(property.equals("forever") == true)
		{
			isMonitoring = false;
		}
		else if(
				property.equals("5 minutes") == true || 
				property.equals("12 hours") == true ||
				property.equals("24 hours") == true
			   )
		{
			isMonitoring = true;
		}
		else if(property.equals("never") == true)
		{
			isMonitoring = true;
		}
			
		// update timer according to new setting
		if(isMonitoring == true)
		{
			startMonitoring();
		}
		else
		{
			stopMonitoring();
		}
	}
	
	public FilesLifetimeManager(SipService service)
	{
		mService = service;
		
		filesLifteimeBR = new FilesLifetimeChangedBR(this);
		updateLifetimeMonitoringState();
	}
	
	private void startMonitoring()
	{
		Log.e(getClass().getName(), "startMonitoring");
			
		// A TimerTask cannot be scheduled again once cancelled, so each start builds a new one; an
		// already running timer is left as is.
		if(mTimer == null)
		{	
			mTimer = new Timer();
			mTimerTask = new FilesLifetimeTimerTask(mService);
			
			mTimer.schedule(mTimerTask, FILES_LIFETIME_TIMER_START, FILES_LIFETIME_TIMER_PERIOD);
		}
	}
	
	private void stopMonitoring()
	{
		Log.e(getClass().getName(), "stopMonitoring");
			
		if(mTimer != null)
		{
			mTimerTask.setEnabled(false);
			mTimerTask.cancel();
			
			mTimer.cancel();
			mTimer.purge();
			
			mTimerTask = null;
			mTimer = null;
		}
	}
	
	public void registerBroadcastReceivers()
	{
		Log.e(getClass().getName(), "registerBroadcastReceivers");
				
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SETTINGS.FILE.ENCRYPTION.LIFETIME.TYPE");
		
		try
		{
			Receivers.registerNotExported(mService, filesLifteimeBR, intentFilter);
		}
		catch(Exception e){};
	}
	
	public void unregisterBroadcastReceivers()
	{
		Log.e(getClass().getName(), "unregisterBroadcastReceivers");
			
		try
		{
			mService.unregisterReceiver(filesLifteimeBR);
		}
		catch(Exception e){};

		stopMonitoring();
	}
}
