/*
 * First backup wizard step: the user types a backup password twice. Only when both entries match
 * and the password passes the backup validator is it handed to the next step in a bundle. Both
 * fields are cleared each time the step resumes and after any failed check.
 */
package com.bridenix.ui.backupRestore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.utils.wizard.WizardStep;
import com.bridenix.utils.Validator;

public class BackupWizardStep1 extends WizardStep
{
	private EditText password = null;
	private EditText passwordCheck = null;
	private ScrollView scrollView = null;

	public BackupWizardStep1(Context context)
	{
		super(context);
	}

	@Override
	public void validateStep()
	{
		if (password == null)
		{
			return;
		}

		if (passwordCheck == null)
		{
			return;
		}

		if (mWizardController == null)
		{
			return;
		}

		boolean error = false;
		String errorTitle = null;
		String errorMessage = null;

		// Verify password fields
		if (passwordCheck.getText() == null || !passwordCheck.getText().toString().equals(password.getText().toString()))
		{
			errorTitle = mContext.getResources().getString(R.string.wizardBackupStep1TInvalidPasswordCheckTitle);
			errorMessage = mContext.getResources().getString(R.string.wizardBackupStep1TInvalidPasswordCheckMessage);
			error = true;
		}

		// This check runs even when the match check has already failed, so when both fail, this
		// title and message replace the mismatch ones.
		if (!Validator.validateBackupPassword(password.getText()))
		{
			errorTitle = mContext.getResources().getString(R.string.wizardBackupStep1TInvalidPasswordTitle);
			errorMessage = mContext.getResources().getString(R.string.wizardBackupStep1TInvalidPasswordMessage);
			error = true;
		}

		// If there was an error, alert to the user
		if (error)
		{
			resetPassword();
			AlertDialogFactory.showErrorDialog(mContext, errorTitle, errorMessage, null);
			return;
		}

		Bundle resumeBundle = new Bundle();
		// The key string matches BackupWizardStep2.BUNDLE_PASSWORD_KEY, which reads the password
		// back on resume.
		resumeBundle.putString("BUNDLE_PASSWORD_KEY", password.getText().toString());
		mWizardController.goToNextStep(resumeBundle);
	}

	@Override
	protected void initializeStepView()
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStepView = inflater.inflate(R.layout.shellsafe_wizard_backup_step_1, null);
		TextView backupText = (TextView) mStepView.findViewById(R.id.wizardBackupStep1TextPasswordRequirements);
		// Fills the min and max placeholders with 8 and 20 for display. This text does not feed
		// the check, which is done by Validator.validateBackupPassword.
		backupText.setText(mContext.getString(R.string.wizardBackupStep1TextPasswordRequirements).replace(mContext.getString(R.string.wizardBackupStep1TextCharacatersMinNumberParam), "8")
				.replace(mContext.getString(R.string.wizardBackupStep1TextCharacatersMaxNumberParam), "20"));

		password = (EditText) mStepView.findViewById(R.id.wizardBackupPassword);
		passwordCheck = (EditText) mStepView.findViewById(R.id.wizardBackupPasswordCheck);
		scrollView = (ScrollView) mStepView.findViewById(R.id.wizardBackupStep1ScrollView);
	}

	@Override
	public void onResumeStep(Bundle bundle)
	{
		super.onResumeStep(bundle);
		resetPassword();
	}

	private void resetPassword()
	{
		if (password != null)
		{
			password.setText("");
		}

		if (passwordCheck != null)
		{
			passwordCheck.setText("");
		}
	}

	@Override
	public void OnKeyboardShow()
	{
		// Posting runs the scroll later on the UI thread's queue, after work already queued there
		// such as a layout pass. scrollTo uses the view's bottom edge as the target offset.
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});
	}
}
