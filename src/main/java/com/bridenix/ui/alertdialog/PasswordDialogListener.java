/*
 * Password dialog callback that reports the entered password or a cancel.
 */
package com.bridenix.ui.alertdialog;

public interface PasswordDialogListener
{
	void OnPasswordDialogActionPositive(String password);
	void OnPasswordDialogActionCancel();
}
