/*
 * Android receiver that, on any broadcast it is registered for, asks its listener to re-evaluate
 * file lifetime monitoring; with no listener it does nothing.
 */
package com.bridenix.service.impl.files.lifetime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FilesLifetimeChangedBR  extends BroadcastReceiver
{
	IFilesLifetimeChangedListener mListener = null;
	
	public FilesLifetimeChangedBR(IFilesLifetimeChangedListener listener)
	{
		mListener = listener;
	};
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(mListener == null)
		{
			return;
		}
		
		mListener.updateLifetimeMonitoringState();
	}
}
