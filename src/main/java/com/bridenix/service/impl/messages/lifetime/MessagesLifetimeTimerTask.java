/*
 * Handler-driven job that deletes messages older than a cutoff derived from the message lifetime
 * setting, passing along one ignored user. Each run deletes through the auto-resend engine and the
 * messages database, broadcasts the database count when it is positive, then re-posts itself for
 * the next period. The manager ends the chain by disabling the task and removing its callbacks.
 */
package com.bridenix.service.impl.messages.lifetime;

import android.content.Intent;
import android.os.Handler;

import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.TimerTask;

public class MessagesLifetimeTimerTask extends TimerTask
{
	/**
	 * Held both in setIgnoredUser and around each sweep, so a sweep reads the id and URI as one
	 * consistent pair.
	 */
	private final Object timerLock = new Object();

	private SipService mService = null;
	private Handler mHandler = null;

	private boolean enabled = true;
    private int ignoredUserId = -1;
    private String ignoredUserUri = null;

	public MessagesLifetimeTimerTask(SipService service, Handler handler)
	{
		mService = service;
		mHandler = handler;
	}
	
	public void setEnabled(boolean en) { enabled = en; }

	public void setIgnoredUser(int userId, String userUri)
	{
		Log.e(getClass().getName(), "setIgnoredUser: userId = " + userId + "userUri = " + userUri);

		synchronized(timerLock)
		{
			ignoredUserId = userId;
			ignoredUserUri = userUri;
		}
	}

	public void run()
	{
		Log.e(getClass().getName(), "Method was invoked!");
		
		if(mService == null)
		{
			return;
		}

		if(mHandler == null)
		{
			return;
		}
		
		// A disabled run returns before re-posting, which ends the repeating chain.
		if(!enabled)
		{
			return;
		}

		int rowsAffected = 0;

		synchronized(timerLock)
		{
            rowsAffected = updateMessagesLifetime();
		}

		// The count comes only from the database deletion; the engine call's result is not
		// included.
		if(rowsAffected > 0)
		{
			Log.d(getClass().getName(), "run: Rows affected = " + rowsAffected);

			Intent bradcastIntent = new Intent();
			bradcastIntent.setAction("SMESSAGE_LIFETIME_UPDATED_BR");
			bradcastIntent.putExtra("SMESSAGE_DELETED_BR_PARAM_NUMBER_DELETED", rowsAffected);
			mService.sendBroadcast(bradcastIntent);
		}

		// reschedule the next check
		mHandler.postDelayed(this, MessagesLifetimeManager.MESSAGES_LIFETIME_TIMER_PERIOD);
	}
	
	private int updateMessagesLifetime()
	{
		Log.e(getClass().getName(), "Update messages lifetime");
			
		String lifetimeType = SettingsManager.getMessageLifetime(mService);
		Log.e(getClass().getName(), "Lifetime: " + lifetimeType);

		if(lifetimeType.equals("forever") == true)
		{
			return 0;
		}

		// Cutoffs are passed in seconds: for "5 minutes" at 1,700,000,000,000 ms the cutoff is
		// 1,699,999,700; "never" has no case, so it passes the current time.
		Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		switch(lifetimeType)
		{
			case "5 minutes":
				cl.add(Calendar.MINUTE, -5);
			break;

			case "12 hours":
				cl.add(Calendar.HOUR_OF_DAY, -12);
			break;

			case "24 hours":
				cl.add(Calendar.DATE, -1);
			break;
		}

		try
		{
		    AutoResendMessageEngine.getInstance().
                    deleteMessagesBeforeDate((int)(cl.getTimeInMillis() / 1000), ignoredUserUri);

			return mService
					.getDatabaseProvider()
					.getMessagesDBHelper()
                    .deleteReadMessagesBeforeDate((int) (cl.getTimeInMillis() / 1000), ignoredUserId);
		}
		catch(Exception ex)
		{
			// On failure the run reports 0, so no broadcast is sent, but run still re-posts the
			// next check.
			Log.e(getClass().getName(), "Encountered Exception: " + ex.toString());
				
			ex.printStackTrace();

			return 0;
		}
	}
}
