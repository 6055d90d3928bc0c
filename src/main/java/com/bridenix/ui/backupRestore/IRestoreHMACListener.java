/*
 * Callback reporting whether a restored backup's HMAC check passed.
 */
package com.bridenix.ui.backupRestore;

public interface IRestoreHMACListener
{
	public void hmacVerified ( boolean result );
}
