package com.bridenix.ui.utils.wizard;

import android.content.Context;

import com.bridenix.R;
import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.backupRestore.BackupWizardStep1;
import com.bridenix.ui.backupRestore.BackupWizardStep2;
import com.bridenix.ui.backupRestore.BackupWizardStep3;
import com.bridenix.ui.backupRestore.RestoreWizardStep1;
import com.bridenix.ui.backupRestore.RestoreWizardStep2;
import com.bridenix.ui.home.ShellsafeHomeActivity;

import java.util.ArrayList;

/**
 * Builds the backup and restore wizards and closes them.
 */
public class WizardFactory {

	public enum WizardType {
		WIZARD_BACKUP,
		WIZARD_RESTORE,
		/** Restore during enrolment: the backup must hold a certificate. */
		WIZARD_RESTORE_CERTIFICATE
	}

	/**
	 * Sets up WizardFragment with the steps of the given wizard. The backup and restore wizards are
	 * pushed on the navigation stack on screen (the settings'); for the certificate restore the
	 * caller (CheckPaymentFragment) shows the WizardFragment itself.
	 */
	public static void showWizard(WizardType type) {
		Context context = ShellsafeHomeActivity.thisActivity;
		ArrayList<WizardStep> steps = new ArrayList<WizardStep>();
		String title;

		switch (type) {
			case WIZARD_BACKUP:
				steps.add(new BackupWizardStep1(context));
				steps.add(new BackupWizardStep2(context));
				steps.add(new BackupWizardStep3(context));
				title = context.getString(R.string.wizardBackupTitle);
				break;
			case WIZARD_RESTORE_CERTIFICATE:
				steps.add(new RestoreWizardStep1(context, true));
				steps.add(new RestoreWizardStep2(context));
				title = context.getString(R.string.wizardRestoreTitle);
				break;
			default:
				steps.add(new RestoreWizardStep1(context, false));
				steps.add(new RestoreWizardStep2(context));
				title = context.getString(R.string.wizardRestoreTitle);
				break;
		}

		// A wizard left earlier (back key) may have left the service in a finished state.
		resetBackupService();

		WizardFragment.setParameters(type, title, steps);

		if (type != WizardType.WIZARD_RESTORE_CERTIFICATE) {
			FragmentNavigationController.currentNavigationController.replaceContent(WizardFragment.class, null);
		}
	}

	/**
	 * Closes the wizard on screen. A committed certificate restore ends the enrolment (the restored
	 * certificate is stored), so the home tabs show; otherwise the screen that opened the wizard
	 * comes back.
	 *
	 * @param commitChanges true when a restore wizard finished restoring
	 */
	public static void userConfirmCloseWizzard(boolean commitChanges) {
		// The restored data is in place; the service lets go of the backup file and password.
		resetBackupService();

		if (commitChanges && WizardFragment.mType == WizardType.WIZARD_RESTORE_CERTIFICATE) {
			ShellsafeHomeActivity.thisActivity.removeIntroFragment();
			return;
		}

		// The settings stopped the stack before the backup or restore wizard; it starts again.
		if (WizardFragment.mType != WizardType.WIZARD_RESTORE_CERTIFICATE) {
			try {
				ServiceProvider.getService().sipStart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		FragmentNavigationController.currentNavigationController.popBackStack();
	}

	private static void resetBackupService() {
		try {
			ServiceProvider.getService().getBackupService().setEventState(BackupRestoreEvent.BACKUP_RESTORE_IDLE.name());
		} catch (Exception e) {
			// No service: nothing is held.
		}
	}
}
