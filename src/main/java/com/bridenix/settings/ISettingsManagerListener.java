package com.bridenix.settings;

/**
 * Settings Manager callback listener
 */
public interface ISettingsManagerListener {

	/**
	 * Called when one or more settings have been updated
	 */
	public void onSettingsChanged();

}
