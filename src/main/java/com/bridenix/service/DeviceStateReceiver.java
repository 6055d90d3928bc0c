package com.bridenix.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bridenix.api.SipProfile;
import com.bridenix.sip.utils.CallHandlerPlugin;
import com.bridenix.sip.utils.ExtraPlugins;
import com.bridenix.sip.utils.PhoneCapabilityTester;
import com.bridenix.sip.utils.PreferencesProviderWrapper;
import com.bridenix.utils.Log;

public class DeviceStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		PreferencesProviderWrapper prefProvider = new PreferencesProviderWrapper(aContext);
		
		String action = aIntent.getAction();
		
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) 
				|| action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// If our connection state is ok and UA not already started
			// Let's try to start sip stack
			if(prefProvider.isValidConnectionForIncoming()) {
				// We have to be able to check if user did not exactly chose to quit !
				if(!prefProvider.getPreferenceBooleanValue("has_been_quit")) {
					Log.e("T4M_NETWORK", "Try to start service if not already started");
					SipService.startSipService(aContext);
				}
			}
		}
		else if(action.equals("com.bridenix.accounts.activate")) {
			aContext.enforceCallingOrSelfPermission("com.bridenix.enterprise.permission.CONFIGURE_SIP", null);
			long accountId = aIntent.getLongExtra("id", -1);
			if(accountId == -1) {
				accountId = aIntent.getIntExtra("id", -1);
			}
			if(accountId != -1) {
				int active = aIntent.getIntExtra("active", 1);
				ContentValues cv = new ContentValues();
				cv.put("active", active);
				if (aContext.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
						cv, null, null) > 0) {
					if(prefProvider.isValidConnectionForIncoming()) {
						// Restart sip service
						SipService.startSipService(aContext);
					}
				}
			}
			
		}
		else if(Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)
				|| Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
			// Regenerate lists cause some pkg changes while it's running
			CallHandlerPlugin.clearAvailableCallHandlers();
			ExtraPlugins.clearDynPlugins();
			PhoneCapabilityTester.deinit();
		}
	}

}
