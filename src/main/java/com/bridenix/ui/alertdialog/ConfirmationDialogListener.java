package com.bridenix.ui.alertdialog;

/**
 * Callbacks for the confirmation dialog's positive and cancel actions.
 */
public interface ConfirmationDialogListener
{
	void OnConfirmationDialogActionPositive();

	void OnConfirmationDialogActionCancel();
}
