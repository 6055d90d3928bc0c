/*
 * Callback for an error dialog: a positive action or a cancel, with no arguments.
 */
package com.bridenix.ui.alertdialog;

public interface ErrorDialogListener
{
	void OnErrorDialogActionPositive();

	void OnErrorDialogActionCancel();
}
