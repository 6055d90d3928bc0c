/*
 * Callback for an input dialog; the positive action receives the entered text.
 */
package com.bridenix.ui.alertdialog;

public interface InputDialogListener
{
	void OnInputDialogActionPositive(String inputText);
	void OnInputDialogActionCancel();
}
