/*
 * Starts or stops a repeating message lifetime check on the main thread's Handler according to the
 * message lifetime setting. The constructor evaluates the setting once, and the registered
 * receiver re-evaluates it whenever the settings action is broadcast. Starting posts a fresh
 * MessagesLifetimeTimerTask, which re-posts itself after each run; stopping disables and removes
 * it. A non-null handler marks monitoring as active, so repeated starts post nothing new.
 */
package com.bridenix.service.impl.messages.lifetime;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

public class MessagesLifetimeManager implements IMessageLifetimeChangedListener
{
	// start immediately, then check every 10 sec
	private static int MESSAGES_LIFETIME_TIMER_START;
	/**
	 * Protected so the task can use it as the delay before re-posting itself.
	 */
	protected static int MESSAGES_LIFETIME_TIMER_PERIOD = 1000 * 10;
	
	private SipService mService = null;
	
	private MessagesLifetimeTimerTask mTimerTask = null;
	private MessagesLifetimeChangedBR messagesLifteimeBR = null;
	
	private Handler handler;
	
	@Override
	public void updateLifetimeMonitoringState()
	{
		Log.d(getClass().getName(), "Update Lifetime Monitoring State");
			
		if(mService == null)
		{
			return;
		}
		
		boolean isMonitoring = false;
		String property = SettingsManager.getMessageLifetime(mService);
		
		// Unknown values stop monitoring; "never" keeps it on with no offset, so the task uses the
		// current time as its cutoff.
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
	
	public MessagesLifetimeManager(SipService service)
	{
		Log.d(getClass().getName(), "Constructor was invoked!");

		mService = service;
		
		messagesLifteimeBR = new MessagesLifetimeChangedBR(this);
		updateLifetimeMonitoringState();
	}
	
	private void startMonitoring()
	{
		Log.d(getClass().getName(), "Start Monitoring");

		if(handler == null)
		{
			handler = new Handler(Looper.getMainLooper());
			mTimerTask = new MessagesLifetimeTimerTask(mService, handler);

			Log.e(getClass().getName(), "Perform message lifeTime checking task every " +
										MESSAGES_LIFETIME_TIMER_PERIOD / 1000 + " seconds");

			handler.postDelayed(mTimerTask, MESSAGES_LIFETIME_TIMER_START);
		}
	}
	
	private void stopMonitoring()
	{
		Log.d(getClass().getName(), "Stop Monitoring");
			
		if(handler != null)
		{
			if(mTimerTask != null)
			{
				// Disabling first makes a run that still starts return before re-posting, and
				// removeCallbacks drops the pending post, so the chain ends.
				mTimerTask.setEnabled(false);
				mTimerTask.cancel();

				handler.removeCallbacks(mTimerTask);

				mTimerTask = null;

				handler = null;
			}
		}
	}

	public void setIgnoredUser(int ignoredUserId, String ignoredUserUri)
	{
		// Only reaches a running task; a task created by a later start begins again with no
		// ignored user set.
		if(mTimerTask == null)
		{
			return;
		}

		mTimerTask.setIgnoredUser(ignoredUserId, ignoredUserUri);

	}

	public void registerBroadcastReceivers()
	{
		Log.d(getClass().getName(), "Register BroadcastReceivers");
				
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SETTINGS.MESSAGE.LIFETIME.TYPE");
		
		try
		{
			Receivers.registerNotExported(mService, messagesLifteimeBR, intentFilter);
		}
		catch(Exception e){
			Log.e(getClass().getName(), "Encountered Exception: " + e.toString());
		}

	}
	
	public void unregisterBroadcastReceivers()
	{
		Log.d(getClass().getName(), "Unregister BroadcastReceivers");
			
		try
		{
			mService.unregisterReceiver(messagesLifteimeBR);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Encountered Exception: " + e.toString());
		};

		stopMonitoring();
	}
}
