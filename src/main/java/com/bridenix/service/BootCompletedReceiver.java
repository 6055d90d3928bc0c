/*
 * Starts the SIP service when the device finishes booting, and ignores any other broadcast action
 * delivered to this receiver.
 */
package com.bridenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		if(! aIntent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
			return;
		}
		
		// Simply start the service
		SipService.startSipService(aContext);
	}
}
