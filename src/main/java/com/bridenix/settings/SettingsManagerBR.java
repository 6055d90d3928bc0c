package com.bridenix.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridenix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This broadcast receiver fires whenever the application's settings database changes.<br>
 * If any listeners were registered, they will be notified using their callback method.
 */
public class SettingsManagerBR extends BroadcastReceiver {

	/**
	 * Created by the first addListener call; null means no listener has ever been added.
	 */
	List<ISettingsManagerListener> mListeners = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts without extras are ignored, with no reload and no listener callbacks.
		Bundle bundle = intent.getExtras();
		if (null == bundle)
			return;

		// the change came from another process, reload the settings
		if (bundle.getInt(SettingsManager.SETTINGS_PID) != android.os.Process.myPid()) {
			Log.e("SETTINGS_DB", "SELECT my pid:" + android.os.Process.myPid());
			// The reload runs before the callbacks, so listeners read the new values. A broadcast
			// lacking the PID extra reads as 0 and is reloaded too.
			SettingsManager.syncSettings(context);
		}

		if (null == mListeners)
			return;

		if (mListeners.size() <= 0)
			return;

		// A listener that adds or removes listeners from its callback changes this list mid-loop,
		// and the ArrayList iterator then throws ConcurrentModificationException.
		for (ISettingsManagerListener l : mListeners) {
			l.onSettingsChanged();
		}
	}

	/**
	 * Adds the provided callback listener to the list
	 * 
	 * @param listener
	 *            the listener to be added
	 * @return true if the listener was successfully added, false otherwise
	 */
	public boolean addListener(ISettingsManagerListener listener) {

		if (null == listener)
			return false;

		if (null == mListeners) {

			mListeners = new ArrayList<ISettingsManagerListener>();
		}

		// Duplicates are accepted, so a listener added twice is called twice and needs two
		// removeListener calls.
		return mListeners.add(listener);
	}

	/**
	 * Removes the provided callback listener, if present in the list
	 * 
	 * @param listener
	 *            the listener to be removed
	 * @return true if the listener was successfully removed, false otherwise
	 */
	public boolean removeListener(ISettingsManagerListener listener) {

		if (null == listener)
			return false;

		if (null == mListeners)
			return false;

		if (!mListeners.contains(listener))
			return false;

		return mListeners.remove(listener);
	}

}
