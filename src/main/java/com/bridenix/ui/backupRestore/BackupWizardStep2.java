/*
 * Second backup wizard step: switches choose which data to back up. validateStep packs the checked
 * choices into a compact array of backup type names and sends it to the next step, along with the
 * password carried over from step one. The change handlers keep a dependency rule in which
 * messages needs both certificate and contacts. On resume, options that have no data are disabled.
 * Only the contacts row is shown, because the other three containers are hidden when the view is
 * created.
 */
package com.bridenix.ui.backupRestore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.backup.BackupRestoreType;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessagesSummaryStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.utils.wizard.WizardStep;

import java.util.List;

public class BackupWizardStep2 extends WizardStep implements CompoundButton.OnCheckedChangeListener
{
	public static final String BUNDLE_PASSWORD_KEY = "BUNDLE_PASSWORD_KEY";

	TextView titleTextView;
	Switch myCertificateSwitch = null;
	Switch contactsSwitch = null;
	Switch messagesSwitch = null;
	Switch settingsSwitch = null;
	View myCertificateSwitchContainer = null;
	View contactsSwitchContainer = null;
	View messagesSwitchContainer = null;
	View settingsSwitchContainer = null;
	String backupPassword = null;

	public BackupWizardStep2(Context context)
	{
		super(context);
	}

	@Override
	public void validateStep()
	{
		if (mWizardController == null)
		{
			return;
		}

		// At least one switch must be checked; otherwise an error dialog is shown and the wizard
		// stays on this step.
		if (!myCertificateSwitch.isChecked() && !contactsSwitch.isChecked() && !messagesSwitch.isChecked() && !settingsSwitch.isChecked())
		{
			AlertDialogFactory.showErrorDialog(mContext, mContext.getString(R.string.wizardBackupStep2NoOptionSelectedTitle), mContext.getString(R.string.wizardBackupStep2NoOptionSelectedMessage), null);
			return;
		}

		// Four slots, one per switch. Checked types fill from index 0 in a fixed order:
		// certificate, contacts, messages, settings.
		String operationList[] = new String[4];
		int numOp = 0;
		if (myCertificateSwitch.isChecked())
		{
			operationList[numOp++] = BackupRestoreType.BACKUP_RESTORE_CERT_AND_KEY.toString();
		}

		if (contactsSwitch.isChecked())
		{
			operationList[numOp++] = BackupRestoreType.BACKUP_RESTORE_CONTACTS.toString();
		}

		if (messagesSwitch.isChecked())
		{
			operationList[numOp++] = BackupRestoreType.BACKUP_RESTORE_MESSAGES.toString();
		}

		if (settingsSwitch.isChecked())
		{
			operationList[numOp++] = BackupRestoreType.BACKUP_RESTORE_SETTINGS.toString();
		}

		// Remove null elements in case there are any
		final String opList[] = new String[numOp];
		// Copies the first numOp entries. With only contacts checked, numOp is 1, so opList holds
		// just the contacts type name.
		for (int i = 0; i < numOp; i++)
		{
			opList[i] = operationList[i];
		}

		Bundle bundle = new Bundle();
		bundle.putStringArray("BUNDLE_BACKUP_OPERATIONS_KEY", opList);
		// Passed on so that later steps still have the password from step one; it is null if no
		// resume bundle arrived.
		bundle.putString(BUNDLE_PASSWORD_KEY, backupPassword);
		mWizardController.goToNextStep(bundle);
	}

	@Override
	public void onResumeStep(Bundle bundle)
	{
		super.onResumeStep(bundle);
		if (bundle != null)
		{
			backupPassword = bundle.getString(BUNDLE_PASSWORD_KEY);
		}

		// Disable elements if needed
		List<ContactStruct> contacts = ServiceProvider.getDatabaseProvider().getContactsDBHelper().getBuddyList();
		if (contacts == null || contacts.size() <= 0)
		{
			contactsSwitch.setEnabled(false);
			messagesSwitch.setEnabled(false);
		}
		else
		{
			int countMessages = 0;
			// Sums message counts over all summaries; for example, summaries of 3 and 0 give 3,
			// which keeps messages enabled.
			for (MessagesSummaryStruct buddyMessages : ServiceProvider.getDatabaseProvider().getMessagesSummaryDBHelper().selectSummarizedMessages())
			{
				countMessages += buddyMessages.getAllMessagesCount();
			}

			if (countMessages <= 0)
			{
				messagesSwitch.setEnabled(false);
			}
		}
	}

	@Override
	protected void initializeStepView()
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStepView = inflater.inflate(R.layout.shellsafe_wizard_backup_step_2, null);
		titleTextView = (TextView) mStepView.findViewById(R.id.wizardBackupStep2Text);
		myCertificateSwitch = (Switch) mStepView.findViewById(R.id.wizardBackupMyCertificateSwitch);
		// All four switches report to onCheckedChanged, including the ones whose rows are hidden
		// below.
		myCertificateSwitch.setOnCheckedChangeListener(this);
		contactsSwitch = (Switch) mStepView.findViewById(R.id.wizardBackupContactsSwitch);
		contactsSwitch.setOnCheckedChangeListener(this);
		messagesSwitch = (Switch) mStepView.findViewById(R.id.wizardBackupMessagesSwitch);
		messagesSwitch.setOnCheckedChangeListener(this);
		settingsSwitch = (Switch) mStepView.findViewById(R.id.wizardBackupSettingsSwitch);
		settingsSwitch.setOnCheckedChangeListener(this);
		myCertificateSwitchContainer = mStepView.findViewById(R.id.wizardBackupMyCertificateSwitchContainer);
		contactsSwitchContainer = mStepView.findViewById(R.id.wizardBackupContactsSwitchContainer);
		messagesSwitchContainer = mStepView.findViewById(R.id.wizardBackupMessagesSwitchContainer);
		settingsSwitchContainer = mStepView.findViewById(R.id.wizardBackupSettingsSwitchContainer);

		// Only the contacts option is shown
		myCertificateSwitchContainer.setVisibility(View.GONE);
		messagesSwitchContainer.setVisibility(View.GONE);
		settingsSwitchContainer.setVisibility(View.GONE);
		titleTextView.setText(R.string.wizardBackupStep2TextTemp);
	}

	/**
	 * Dispatches by identity to the rule for the switch that changed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView == myCertificateSwitch)
		{
			onMyCertificateChanged(isChecked);
		}
		else if (buttonView == contactsSwitch)
		{
			onContactsChanged(isChecked);
		}
		else if (buttonView == messagesSwitch)
		{
			onMessagesChanged(isChecked);
		}
		else if (buttonView == settingsSwitch)
		{
			onSettingsChanged(isChecked);
		}
	}

	/**
	 * setChecked here fires onCheckedChanged again, but only when the state actually changes, so
	 * the cascade ends. For example, unchecking certificate while messages is on unchecks
	 * messages, and the messages handler then does nothing for false.
	 */
	private void onMyCertificateChanged(boolean isChecked)
	{
		// If unchecking certificate backup but messages backup is checked, then uncheck messages backup
		if (!isChecked && messagesSwitch.isChecked())
		{
			messagesSwitch.setChecked(false);
		}
	}

	private void onContactsChanged(boolean isChecked)
	{
		// If unchecking contacts backup but messages backup is checked, then uncheck messages backup
		if (!isChecked && messagesSwitch.isChecked())
		{
			messagesSwitch.setChecked(false);
		}
	}

	/**
	 * Checking messages also checks contacts and certificate when needed. Their handlers then see
	 * true and change nothing, so no loop follows.
	 */
	private void onMessagesChanged(boolean isChecked)
	{
		// If checking messages and contacts backup is unchecked, then check contacts backup
		if (isChecked && !contactsSwitch.isChecked())
		{
			contactsSwitch.setChecked(true);
		}

		// If checking messages and certificate backup is unchecked, then check certificate backup
		if (isChecked && !myCertificateSwitch.isChecked())
		{
			myCertificateSwitch.setChecked(true);
		}
	}

	/**
	 * Settings has no dependency on the other options.
	 */
	private void onSettingsChanged(boolean isChecked)
	{

	}
}
