/*
 * Runs the restore as the last wizard step. onResumeStep reads the password and container list
 * handed over in the extras, asks the backup service for its current state, and either starts the
 * restore or redraws the step for a restore already under way. Progress then arrives through
 * BackupProcessReceiver, which is registered on resume and unregistered on pause.
 * onBackupRestoreEvent feeds restore events into updateView, which switches between the loading,
 * error and finished panels.
 */
package com.bridenix.ui.backupRestore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.backup.BackupRestoreOperation;
import com.bridenix.backup.BackupRestoreType;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.utils.wizard.IWizardController.WizardControlButton;
import com.bridenix.ui.utils.wizard.WizardStep;

/**
 * Last restore step: restores the containers RestoreWizardStep1 found in the checked backup file,
 * with the password it was checked with, and shows the progress. Finish shows once the restore is
 * over; a finished restore is committed when the wizard closes.
 */
public class RestoreWizardStep2 extends WizardStep implements IBackupRestoreProcessListener
{
	/** Keys RestoreWizardStep1 passes on. */
	public static final String BUNDLE_BACKUP_FILE_PASSOWRD_KEY = "BUNDLE_BACKUP_FILE_PASSOWRD_KEY";
	public static final String BUNDLE_AVAILABLE_CONTAINERS_KEY = "BUNDLE_AVAILABLE_CONTAINERS_KEY";

	/**
	 * Set from the extras on each resume that has them; a missing key sets null.
	 */
	String restorePassword = null;
	String[] restoreContainers = null;

	BackupProcessReceiver mBackupProcessReceiver = null;

	LinearLayout loadingLayout = null;
	TextView loadingStepNameText = null;
	TextView loadingStepNumberText = null;
	LinearLayout errorLayout = null;
	LinearLayout finishLayout = null;

	public RestoreWizardStep2(Context context)
	{
		super(context);
	}

	@Override
	protected void initializeStepView()
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStepView = inflater.inflate(R.layout.shellsafe_wizard_restore_step_2, null);

		loadingLayout = (LinearLayout) mStepView.findViewById(R.id.wizardRestoreStep2LoadingLayout);
		loadingStepNameText = (TextView) mStepView.findViewById(R.id.wizardRestoreStep2StepMessageText);
		loadingStepNumberText = (TextView) mStepView.findViewById(R.id.wizardRestoreStep2StepNumberText);
		errorLayout = (LinearLayout) mStepView.findViewById(R.id.wizardRestoreStep2ErrorLayout);
		finishLayout = (LinearLayout) mStepView.findViewById(R.id.wizardRestoreStep2FinishLayout);

		// Created once, with the view; registration follows the step's resume and pause.
		mBackupProcessReceiver = new BackupProcessReceiver(mContext, this, null);
	}

	@Override
	public void onResumeStep(Bundle extras)
	{
		super.onResumeStep(extras);
		// Registered before the restore is started below, so its first events reach this step.
		mBackupProcessReceiver.registerReceiver();

		if (extras != null)
		{
			restorePassword = extras.getString(BUNDLE_BACKUP_FILE_PASSOWRD_KEY);
			restoreContainers = extras.getStringArray(BUNDLE_AVAILABLE_CONTAINERS_KEY);
		}

		BackupRestoreEvent event = null;
		BackupRestoreType container = null;
		try
		{
			// Any failure here, such as no service or a name that no enum constant matches, leaves
			// event (or just container) null and is ignored.
			event = BackupRestoreEvent.valueOf(ServiceProvider.getService().getBackupService().getCurrentEventType());
			container = BackupRestoreType.valueOf(ServiceProvider.getService().getBackupService().getCurrentContainerType());
		}
		catch (Exception e)
		{
		}

		// The checked file waits (idle) for its restore; a restore already started or over (the
		// step resumed again) is only shown.
		if (event == null || event == BackupRestoreEvent.BACKUP_RESTORE_IDLE)
		{
			startRestoreProcess();
		}
		else
		{
			updateView(event, container);
		}
	}

	@Override
	public void onPauseStep()
	{
		mBackupProcessReceiver.unRegisterReceiver();
		super.onPauseStep();
	}

	private void startRestoreProcess()
	{
		boolean restoreStarted = false;

		try
		{
			// Any exception, including one from a null restorePassword, counts as not started and
			// shows the error panel.
			restoreStarted = ServiceProvider.getService().getBackupService().startRestore(restorePassword.getBytes(), restoreContainers);
		}
		catch (Exception e)
		{
		}

		// There is no container yet, so the loading panel shows without a step name or number
		// until the first START event from the service.
		updateView(restoreStarted ? BackupRestoreEvent.BACKUP_RESTORE_START_EVENT : BackupRestoreEvent.BACKUP_RESTORE_GENERAL_ERROR_EVENT, null);
	}

	@Override
	public void onBackupRestoreEvent(BackupRestoreOperation backupRestoreoperation, BackupRestoreType backupRestoreContainerType, BackupRestoreEvent backupRestoreEvent)
	{
		// Backup events from the same receiver are ignored.
		if (backupRestoreoperation == BackupRestoreOperation.RESTORE_OPERATION)
		{
			updateView(backupRestoreEvent, backupRestoreContainerType);
		}
	}

	/**
	 * START shows the container being restored (as "2/3"), DONE the finished panel, any other event
	 * the error panel; Finish shows once the restore is over either way.
	 */
	private void updateView(BackupRestoreEvent event, BackupRestoreType container)
	{
		boolean loading = event == BackupRestoreEvent.BACKUP_RESTORE_START_EVENT;

		loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
		finishLayout.setVisibility(event == BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT ? View.VISIBLE : View.GONE);
		errorLayout.setVisibility(!loading && event != BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT ? View.VISIBLE : View.GONE);
		// Finish is hidden only while a restore is running.
		mWizardController.setButtonVisibility(WizardControlButton.WIZARD_CONTROL_BUTTON_FINISH, !loading);

		// Without a container or a container list only the panels change; the step texts keep what
		// they showed last.
		if (!loading || container == null || restoreContainers == null)
		{
			return;
		}

		int message;
		switch (container)
		{
			case BACKUP_RESTORE_CERT_AND_KEY:
				message = R.string.wizardRestoreStep2RestoringCertificateMessage;
				break;
			case BACKUP_RESTORE_CONTACTS:
				message = R.string.wizardRestoreStep2RestoringContactsMessage;
				break;
			case BACKUP_RESTORE_MESSAGES:
				message = R.string.wizardRestoreStep2RestoringMessagesMessage;
				break;
			// Any other container type is shown as settings.
			default:
				message = R.string.wizardRestoreStep2RestoringSettingsMessage;
				break;
		}
		loadingStepNameText.setText(message);

		// The container's position in the handed-over list, matched by enum name: for
		// ["BACKUP_RESTORE_CONTACTS", "BACKUP_RESTORE_MESSAGES"] and MESSAGES the index is 1 and
		// the text reads "2/2"; a name not in the list shows as "1/n".
		int containerNumber = 0;
		for (int i = 0; i < restoreContainers.length; i++)
		{
			if (container.name().equals(restoreContainers[i]))
			{
				containerNumber = i;
				break;
			}
		}
		loadingStepNumberText.setText((containerNumber + 1) + "/" + restoreContainers.length);
	}
}
