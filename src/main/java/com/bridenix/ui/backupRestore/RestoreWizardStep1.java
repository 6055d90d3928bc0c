/*
 * Runs the first restore wizard step: the user picks a backup file through the file browser, which
 * loads its bytes, and enters the password. validateStep passes both to the backup service's
 * restore call, which returns the container names found in the backup. On success a progress
 * dialog stays up until the receiver delivers hmacVerified. That callback checks the result and,
 * when a certificate is required, that one of the containers holds it, then passes the password
 * and container list to the next step.
 */
package com.bridenix.ui.backupRestore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.backup.BackupRestoreType;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.filebrowser.IFileBrowserListener;
import com.bridenix.ui.utils.wizard.WizardStep;
import com.bridenix.utils.IO;
import com.bridenix.utils.Validator;

public class RestoreWizardStep1 extends WizardStep implements IFileBrowserListener,
																											IRestoreHMACListener
{
	EditText password = null;
	ScrollView scrollView = null;

	LinearLayout backupFileLayout = null;
	TextView backupFileName = null;

	/**
	 * When true, the backup must contain the certificate-and-key container before the wizard moves
	 * on; this is checked only in hmacVerified.
	 */
	boolean mustHaveCertificate = false;

	/**
	 * Bytes of the chosen backup file, set by onFilePathSelected and read by validateStep.
	 */
	byte[] backupFileData = null;
	/**
	 * Container names returned by the restore call. They are set only when validateStep succeeds
	 * and are read by hmacVerified.
	 */
	String[] availableContainers = null;

	BackupProcessReceiver mBackupProcessReceiver = null;

	public RestoreWizardStep1 ( Context context, boolean mustHaveCertificate )
	{
		super ( context );
		this.mustHaveCertificate = mustHaveCertificate;
	}

	@Override
	public void validateStep ()
	{
		// Both early returns silently skip validation when the view or the controller is not yet
		// set up.
		if ( password == null )
		{
			return;
		}

		if ( mWizardController == null )
		{
			return;
		}

		String errorTitle = null;
		String errorMessage = null;
		boolean validationError = true;

		// Checks run in order: a selected, non-empty file, then a non-empty password, then the
		// restore call. The first check that fails picks the dialog text.
		if ( backupFileData == null || backupFileData.length <= 0 )
		{
			errorTitle = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorBackupFileTitle );
			errorMessage = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorBackupFileNotSelectedMessage );
		}
		else
			if ( password == null || password.getText ().toString () == null || password.getText ().toString ().equalsIgnoreCase ( "" ) )
			{
				errorTitle = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorPasswordTitle );
				errorMessage = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorPasswordMessage );
			}
			else
			{
				String[] containers = null;

				try
				{
					// Restore returns the containers found in the file. An exception and an empty
					// result are treated alike and get the same backup file error.
					containers = ServiceProvider.getService ().getBackupService ().restore ( password.getText ().toString ().getBytes (), backupFileData );
				}
				catch ( Exception e )
				{
					containers = null;
				}

				if ( containers == null || containers.length <= 0 )
				{
					errorTitle = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorBackupFileTitle );
					errorMessage = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorBackupFileMessage );
				}
				else
				{
					validationError = false;
					availableContainers = containers;
				}
			}

		if ( validationError == true )
		{
			// On any validation error the password field is cleared and the container list
			// dropped, so nothing stale reaches hmacVerified.
			resetPassword ();
			availableContainers = null;

			AlertDialogFactory.showErrorDialog ( mContext, errorTitle, errorMessage, null );
		}
		else
		{
			// Success does not advance the wizard; the progress dialog stays up until hmacVerified
			// arrives through the receiver and dismisses it.
			AlertDialogFactory.showProgressDialog ( mContext, null, mContext.getString ( R.string.wizardRestoreStep1Validating ) );
		}

	}

	@Override
	protected void initializeStepView ()
	{
		LayoutInflater inflater = ( LayoutInflater ) mContext.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );

		mStepView = inflater.inflate ( R.layout.shellsafe_wizard_restore_step_1, null );

		password = ( EditText ) mStepView.findViewById ( R.id.wizardRestorePassword );
		scrollView = ( ScrollView ) mStepView.findViewById ( R.id.wizardRestoreStep1ScrollView );

		backupFileLayout = ( LinearLayout ) mStepView.findViewById ( R.id.wizardRestoreBackupFileContainer );
		backupFileLayout.setVisibility ( View.GONE );

		Button browseButton = ( Button ) mStepView.findViewById ( R.id.wizardRestoreBrowseFileButton );
		browseButton.setOnClickListener ( new View.OnClickListener ()
		{
			@Override
			public void onClick ( View v )
			{
				onBrowseFileAction ();
			}
		} );

		backupFileName = ( TextView ) mStepView.findViewById ( R.id.wizardRestoreBackupFileTitle );

		// Registers this step only as the HMAC listener, so process events are not delivered here.
		mBackupProcessReceiver = new BackupProcessReceiver ( mContext, null, this );
	}

	@Override
	public void onResumeStep ( Bundle extras )
	{
		super.onResumeStep ( extras );

		// Clearing the password on every resume means it must be entered again after returning to
		// this step.
		resetPassword ();
		mBackupProcessReceiver.registerReceiver ();
	}

	@Override
	public void onPauseStep ()
	{
		// Exceptions from unregistering are swallowed so the base pause still runs.
		try
		{
			mBackupProcessReceiver.unRegisterReceiver ();
		}
		catch ( Exception e )
		{
		}
		super.onPauseStep ();
	}

	private void resetPassword ()
	{
		if ( password != null )
		{
			password.setText ( "" );
		}
	}

	@Override
	public void OnKeyboardShow ()
	{
		// Posting runs the scroll on the view's message queue after pending work, then moves to
		// the bottom of the form.
		scrollView.post ( new Runnable ()
		{
			@Override
			public void run ()
			{
				scrollView.scrollTo ( 0, scrollView.getBottom () );
			}
		} );
	}

	private void onBrowseFileAction ()
	{
		mWizardController.openFileBrowserWithListener ( this );
	}

	@Override
	public FILE_BROWSER_TYPE getFileBrowserType ()
	{
		return FILE_BROWSER_TYPE.FILE_BROWSER_TYPE_FILE;
	}

	@Override
	public String getDefaultPath ()
	{
		return null;
	}

	/**
	 * Accepts or rejects a browsed file by the extension check on its full path.
	 */
	@Override
	public Boolean onFilePathValidate ( String filePath, String fileName )
	{
		/* validate the extension for t4m here */

		return Validator.validateBackupFileExtension ( filePath );
	}

	@Override
	public void onFilePathSelected ( String selectedFilePath, String name )
	{

		try
		{
			// An empty or null result, or a failed read, shows an error and leaves the file panel
			// unchanged; no earlier file's data stays.
			backupFileData = IO.readFromFile ( selectedFilePath );
		}
		catch ( Exception e )
		{
			backupFileData = null;
		}

		if ( backupFileData == null || backupFileData.length == 0 )
		{
			AlertDialogFactory.showErrorDialog ( mContext, mContext.getString ( R.string.wizardRestoreStep1ErrorBackupFileSelectedTitle ), mContext.getString ( R.string.wizardRestoreStep1ErrorBackupFileSelectedMessage ), null );

			return;
		}

		backupFileLayout.setVisibility ( View.VISIBLE );
		backupFileName.setText ( name );

		return;
	}

	@Override
	public void hmacVerified ( boolean result )
	{
		// The progress dialog from validateStep is dismissed whatever the result.
		AlertDialogFactory.dismissProgressDialog ();

		if ( result == true )
		{
			boolean hasCertificate = false;

			if ( mustHaveCertificate == true )
			{
				// Relies on availableContainers from a successful validateStep; each entry must be
				// an exact BackupRestoreType name for valueOf.
				for ( int i = 0; i < availableContainers.length; i++ )
				{
					if ( BackupRestoreType.valueOf ( availableContainers[i] ) == BackupRestoreType.BACKUP_RESTORE_CERT_AND_KEY )
					{
						hasCertificate = true;
						break;
					}
				}
			}
			else
				hasCertificate = true;

			if ( hasCertificate == true )
			{
				// The next step reads the password and the container list from these two keys.
				Bundle extras = new Bundle ();

				extras.putString ( "BUNDLE_BACKUP_FILE_PASSOWRD_KEY", password.getText ().toString () );
				extras.putStringArray ( "BUNDLE_AVAILABLE_CONTAINERS_KEY", availableContainers );

				mWizardController.goToNextStep ( extras );
			}
			else
			{
				// A backup without the certificate is rejected like a failed validation: the
				// password is cleared and the containers are dropped.
				resetPassword ();
				availableContainers = null;

				String errorTitle = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorBackupFileTitle );
				String errorMessage = mContext.getResources ().getString ( R.string.wizardRestoreStep1ErrorBackupFileMessageNoCertificate );

				AlertDialogFactory.showErrorDialog ( mContext, errorTitle, errorMessage, null );
			}
		}
		else
		{
			AlertDialogFactory.showErrorDialog ( mContext, mContext.getString ( R.string.wizardRestoreStep1ErrorBackupFileTitle ), mContext.getString ( R.string.wizardRestoreStep1ErrorBackupFileMessage ), null );
		}
	}
}
