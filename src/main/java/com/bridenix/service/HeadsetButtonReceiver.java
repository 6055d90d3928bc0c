/*
 * Passes headset hook presses to the UA state receiver supplied through setService, and stops the
 * ordered broadcast when that receiver reports it handled the press.
 */
package com.bridenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.bridenix.pjsip.UAStateReceiver;
import com.bridenix.utils.Log;

public class HeadsetButtonReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "HeadsetButtonReceiver";

	private static UAStateReceiver uaReceiver;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(THIS_FILE, "onReceive");
		
		// Until setService supplies a receiver, every media button broadcast is ignored.
		if (uaReceiver == null) {
			return;
		}
		
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = 
				intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null) {
				Log.d(THIS_FILE, "Key : " + event.getKeyCode());
			}
			if (event != null
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
				
				if (uaReceiver.handleHeadsetButton()) {
					// Keeps lower-priority receivers from also getting this press.
					abortBroadcast();
				}
			}
			
		}
	}
	
	public static void setService(UAStateReceiver uaReceiver ) { 
		HeadsetButtonReceiver.uaReceiver = uaReceiver;
	}

}
