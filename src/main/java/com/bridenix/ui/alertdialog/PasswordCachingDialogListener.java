/*
 * Password dialog callback that reports the entered password and whether caching was chosen.
 */
package com.bridenix.ui.alertdialog;

public interface PasswordCachingDialogListener 
{
	void OnPasswordDialogActionPositive(String password, boolean cachingPasswordSelected);
	void OnPasswordDialogActionCancel();
}
