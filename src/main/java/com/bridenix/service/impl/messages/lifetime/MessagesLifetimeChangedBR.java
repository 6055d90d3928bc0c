/*
 * Android receiver that calls its listener to re-evaluate message lifetime monitoring on every
 * broadcast it receives; a null listener turns each broadcast into a no-op.
 */
package com.bridenix.service.impl.messages.lifetime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessagesLifetimeChangedBR  extends BroadcastReceiver
{
	IMessageLifetimeChangedListener mListener = null;
	
	public MessagesLifetimeChangedBR(IMessageLifetimeChangedListener listener)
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
