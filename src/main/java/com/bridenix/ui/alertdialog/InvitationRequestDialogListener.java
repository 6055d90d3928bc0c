/*
 * Callback for an invitation dialog with positive, negative and later choices.
 */
package com.bridenix.ui.alertdialog;

public interface InvitationRequestDialogListener
{
	void OnInvitationDialogActionPositive();
	void OnInvitationDialogActionNegative();
	void OnInvitationDialogActionLater();
}
