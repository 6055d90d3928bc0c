/*
 * Callback for a message dialog: a positive action or a cancel, with no arguments.
 */
package com.bridenix.ui.alertdialog;

public interface MessageDialogListener
{
	void OnMessageDialogActionPositive();
	void OnMessageDialogActionCancel();
}
