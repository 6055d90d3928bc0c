/*
 * Receives the lifetime-updated broadcast and passes its deleted-message count to every registered
 * listener. Broadcasts with another action, or with a count of zero or less, are ignored.
 * Listeners are added and removed by the caller, and the list is created on the first add.
 */
package com.bridenix.smessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SMessagesLifetimeUpdatedBR extends BroadcastReceiver {

	public static final String SMESSAGE_LIFETIME_UPDATED_BR = "SMESSAGE_LIFETIME_UPDATED_BR";

	public static final String SMESSAGE_LIFETIME_UPDATED_BR_NUMBER_DELETED = "SMESSAGE_DELETED_BR_PARAM_NUMBER_DELETED";

	List<ISMessageLifetimeUpdatedListener> mListeners = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null) return;
		if(!intent.getAction().equals(SMESSAGE_LIFETIME_UPDATED_BR)) return;
    	int number = intent.getExtras().getInt(SMESSAGE_LIFETIME_UPDATED_BR_NUMBER_DELETED);
    	// A missing extra reads as 0 from the Bundle and is dropped here along with negative
    	// counts.
    	if(number <= 0) return;
    	if(mListeners == null) return;
    	if(mListeners.size() <= 0) return;
    	for(ISMessageLifetimeUpdatedListener listener : mListeners){
    		listener.OnMessagesLifetimeUpdated(number);
    	}
	}
	
	public void addListener(ISMessageLifetimeUpdatedListener listener) {
		// Duplicates are kept. A listener added twice is called twice per broadcast, and each
		// removeListener call drops only its first occurrence.
		if(mListeners == null) mListeners = new ArrayList<ISMessageLifetimeUpdatedListener>();
		mListeners.add(listener);
	}

	public void removeListener(ISMessageLifetimeUpdatedListener listener) {
		if(mListeners == null) return;
		mListeners.remove(listener);
	}
	
}
