/*
 * Timer job that deletes folders under the decrypted files directory whose last-modified time is
 * older than a cutoff derived from the file lifetime setting. Each run re-reads the settings, so a
 * change takes effect on the next tick, and the enabled flag lets the manager silence a run
 * already queued.
 */
package com.bridenix.service.impl.files.lifetime;

import com.bridenix.sFileEncryption.SFileEncryption;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.IO;
import com.bridenix.utils.Log;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TimerTask;

public class FilesLifetimeTimerTask extends TimerTask
{
	Object timerLock = new Object();
	SipService mService = null;
	boolean enabled = true;

	public FilesLifetimeTimerTask(SipService service)
	{
		mService = service;
	}
	
	public void setEnabled(boolean en)
	{
		enabled = en;
	}

	public void run()
	{
		Log.e(getClass().getName(), "timerTaskRun");
		
		if(mService == null)
		{
			return;
		}
		
		if(enabled == false)
		{
			return;
		}

		synchronized(timerLock)
		{
			updateFilesLifetime();
		}
	}
	
	private void updateFilesLifetime()
	{
		Log.e(getClass().getName(), "updateFilesLifetime");
		
		String folder = SettingsManager.getFileEncryptionFolder(mService);
		
		// The folder setting only gates the sweep; the directory actually swept comes from
		// SFileEncryption.
		if(folder == null || folder.equalsIgnoreCase(""))
		{
			Log.e(getClass().getName(), "undefined files folder");
			return;	
		}
		
		String lifetimeType = SettingsManager.getFileEncryptionLifetime(mService);
		if(lifetimeType.equals("forever") == true)
		{
			return;
		}		
				
		// In UTC the hour and date offsets shift by exactly 12 and 24 hours; for "never" no offset
		// applies, so every folder modified before now is deleted.
		Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		if(lifetimeType.equals("5 minutes") == true)
		{
			cl.add(Calendar.MINUTE, -5);
		}
		else if(lifetimeType.equals("12 hours") == true)
		{
			cl.add(Calendar.HOUR_OF_DAY, -12);
		}
		else if(lifetimeType.equals("24 hours") == true)
		{
			cl.add(Calendar.DATE, -1);
		}
		
		try
		{
			String userRootFolder = SFileEncryption.getInstance(mService).getDecryptedFilesFolder();
			
			File userRoot = new File(userRootFolder);
			
			// for message folders
			for(File folderNode : userRoot.listFiles())
			{
				if(folderNode.lastModified() < cl.getTimeInMillis())
				{
					Log.e(getClass().getName(), "delete folder: " + folderNode.getPath());
					
					IO.DeleteRecursive(folderNode);
				}	
			}	
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "delete files exception");
			e.printStackTrace();
		}		
	}
}
