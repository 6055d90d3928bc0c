/*
 * Runs the final backup wizard step: it starts or resumes a backup through the backup service,
 * shows one of three panels (progress, error, finish) as process events arrive, and lets the user
 * write the finished backup bytes to a file on external storage. initializeStepView must run
 * before onResumeStep, because it creates the receiver that onResumeStep registers and onPauseStep
 * unregisters. Events reach onBackupRestoreEvent through that receiver. State is shared through
 * the fields: the operation list drives the step counter, and backupData, fetched when the process
 * reports done, is what the save action writes. A successful save resets the service state to
 * idle.
 */
package com.bridenix.ui.backupRestore;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.backup.BackupRestoreOperation;
import com.bridenix.backup.BackupRestoreType;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.ErrorDialogListener;
import com.bridenix.ui.alertdialog.InputDialogListener;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.utils.wizard.IWizardController.WizardControlButton;
import com.bridenix.ui.utils.wizard.WizardStep;
import com.bridenix.utils.Validator;

import java.io.File;
import java.io.FileOutputStream;

public class BackupWizardStep3 extends WizardStep implements IBackupRestoreProcessListener
																								
{
	/**
	 * Extras key for the ordered list of container names to back up; the same order numbers the
	 * progress counter.
	 */
	public final static String BUNDLE_BACKUP_OPERATIONS_KEY = "BUNDLE_BACKUP_OPERATIONS_KEY";

	/**
	 * Base name offered in the save prompt; ".t4m" is appended, giving "backup.t4m".
	 */
	String DEFAULT_FILE_NAME = "backup";

	BackupProcessReceiver mBackupProcessReceiver = null;

	/**
	 * Backup bytes from the service. If they are null or empty after a done event, updateView
	 * shows the error panel; the save action writes exactly these bytes.
	 */
	byte[] backupData = null;
	String backupPassword = null;
	String[] backupOperations = null;

	boolean backupSaved = false;

	LinearLayout loadingLayout = null;
	TextView loadingStepNameText = null;
	TextView loadingStepNumberText = null;

	LinearLayout errorLayout = null;
	TextView errorMessageText = null;

	LinearLayout finishLayout = null;

	public BackupWizardStep3 ( Context context )
	{
		super ( context );
	}

	@Override
	public void onResumeStep ( Bundle extras )
	{
		super.onResumeStep ( extras );
		// Registered first so that events raised while the step is visible reach
		// onBackupRestoreEvent.
		mBackupProcessReceiver.registerReceiver ();

		// Extras carry a new request (password and operations). Without extras the step
		// re-attaches to whatever the service already holds, reloading its operation list and any
		// finished data.
		if ( extras != null )
		{
			backupPassword = extras.getString ( "BUNDLE_PASSWORD_KEY" );
			backupOperations = extras.getStringArray ( BUNDLE_BACKUP_OPERATIONS_KEY );
		}
		else
		{
			try
			{
				backupOperations = ServiceProvider.getService ().getBackupService ().getCurrentOperations ();
				backupData = ServiceProvider.getService ().getBackupService ().getBackupData ();
			}
			catch ( Exception e )
			{
			}
		}

		// All panels start hidden; one of the branches below decides which one to show.
		mWizardController.setButtonVisibility ( WizardControlButton.WIZARD_CONTROL_BUTTON_FINISH, false );
		loadingLayout.setVisibility ( View.GONE );
		errorLayout.setVisibility ( View.GONE );
		finishLayout.setVisibility ( View.GONE );

		BackupRestoreEvent backupRestoreEvent = null;
		BackupRestoreOperation backupRestoreoperation = null;
		BackupRestoreType backupRestoreContainer = null;

		// Any failure here, such as a name that valueOf does not recognise, leaves the event null,
		// which is then handled like idle.
		try
		{
			backupRestoreEvent = BackupRestoreEvent.valueOf ( ServiceProvider.getService ().getBackupService ().getCurrentEventType () );
			backupRestoreoperation = BackupRestoreOperation.valueOf ( ServiceProvider.getService ().getBackupService ().getCurrentOperationType () );
			backupRestoreContainer = BackupRestoreType.valueOf ( ServiceProvider.getService ().getBackupService ().getCurrentContainerType () );
		}
		catch ( Exception e )
		{
			e.printStackTrace ();
		}

		// Null or idle means no process is running, so a new backup starts. Any other event
		// redraws the view for the process already under way, for example after the step was
		// paused and resumed.
		if ( ( backupRestoreEvent == null ) || ( backupRestoreEvent == BackupRestoreEvent.BACKUP_RESTORE_IDLE ) )
		{
			startBackupProcess ();
			backupSaved = false;
		}
		else
			updateView ( backupRestoreoperation, backupRestoreEvent, backupRestoreContainer );

	}

	@Override
	public void onPauseStep ()
	{
		// Unregisters the receiver registered in onResumeStep, so no events reach this step while
		// it is paused.
		mBackupProcessReceiver.unRegisterReceiver ();
		super.onPauseStep ();
	}

	@Override
	protected void initializeStepView ()
	{
		LayoutInflater inflater = ( LayoutInflater ) mContext.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );

		mStepView = inflater.inflate ( R.layout.shellsafe_wizard_backup_step_3, null );

		loadingLayout = ( LinearLayout ) ( mStepView.findViewById ( R.id.wizardBackupStep3LoadingLayout ) );
		loadingStepNameText = ( TextView ) ( mStepView.findViewById ( R.id.wizardBackupStep3StepMessageText ) );
		loadingStepNumberText = ( TextView ) ( mStepView.findViewById ( R.id.wizardBackupStep3StepNumberText ) );

		errorLayout = ( LinearLayout ) ( mStepView.findViewById ( R.id.wizardBackupStep3ErrorLayout ) );
		errorMessageText = ( TextView ) ( mStepView.findViewById ( R.id.wizardBackupStep3ErrorText ) );

		finishLayout = ( LinearLayout ) ( mStepView.findViewById ( R.id.wizardBackupStep3FinishLayout ) );

		Button saveFileButton = ( Button ) ( mStepView.findViewById ( R.id.wizardBackupSaveFileButton ) );
		saveFileButton.setOnClickListener ( new View.OnClickListener ()
		{
			@Override
			public void onClick ( View v )
			{
				onSaveFileAction ();
			}
		} );

		// This step passes itself as the process listener and null for the HMAC listener, the
		// reverse of the restore step.
		mBackupProcessReceiver = new BackupProcessReceiver ( mContext, this, null );
	}

	/**
	 * Asks the service to start a backup with the password bytes and the operation list; progress
	 * then arrives as events.
	 */
	private void startBackupProcess ()
	{
		boolean backupStarted = false;

		try
		{
			// Any exception thrown here is treated the same as a refused start.
			backupStarted = ServiceProvider.getService ().getBackupService ().startBackup ( backupPassword.getBytes (), backupOperations );
		}
		catch ( Exception e )
		{
		}

		// A refused or failed start shows the error panel directly, since no event will follow it.
		if ( backupStarted == false )
		{
			updateView ( BackupRestoreOperation.BACKUP_OPERATION, BackupRestoreEvent.BACKUP_RESTORE_GENERAL_ERROR_EVENT, null );
		}
	}

	/**
	 * Maps an operation and event to one visible panel. Error covers any operation other than
	 * backup, any event other than start or done, and done with no data. Finish covers done with
	 * data. Loading covers start and also fills in the container message and the counter.
	 */
	private void updateView ( BackupRestoreOperation backupRestoreoperation, BackupRestoreEvent backupRestoreEvent, BackupRestoreType backupRestoreContainerType )
	{
		boolean loading = true;
		boolean error = false;

		switch ( backupRestoreoperation )
		{
			case BACKUP_OPERATION:
				switch ( backupRestoreEvent )
				{
					case BACKUP_RESTORE_START_EVENT:
						loading = true;
						error = false;
						break;

					case BACKUP_RESTORE_DONE_EVENT:
						loading = false;
						if ( backupData == null || backupData.length <= 0 )
						{
							error = true;
						}
						else
						{
							error = false;
						}
						break;

					default:
						loading = false;
						error = true;
						break;
				}
				break;

			default:
				loading = false;
				error = true;
				break;
		}

		if ( error == true )
		{
			String message = mContext.getString ( R.string.wizardBackupStep3BackingUpGeneralErrorMessage );
			errorMessageText.setText ( message );

			loadingLayout.setVisibility ( View.GONE );
			errorLayout.setVisibility ( View.VISIBLE );
			finishLayout.setVisibility ( View.GONE );
			// The finish button is shown on error so the user can leave the wizard; after a
			// successful backup it stays hidden until the file is saved.
			mWizardController.setButtonVisibility ( WizardControlButton.WIZARD_CONTROL_BUTTON_FINISH, true );

			return;
		}
		else
			if ( loading == false )
			{
				loadingLayout.setVisibility ( View.GONE );
				errorLayout.setVisibility ( View.GONE );
				finishLayout.setVisibility ( View.VISIBLE );
				// Finish stays hidden until onFileNameVerified has written the file.
				mWizardController.setButtonVisibility ( WizardControlButton.WIZARD_CONTROL_BUTTON_FINISH, false );

				return;
			}

		// Only reached for a start event; a container type outside the four cases leaves the
		// message empty.
		String operation = "";
		switch ( backupRestoreContainerType )
		{
			case BACKUP_RESTORE_SETTINGS:
				operation = mContext.getString ( R.string.wizardBackupStep3BackingUpSettingsMessage );
				break;

			case BACKUP_RESTORE_CONTACTS:
				operation = mContext.getString ( R.string.wizardBackupStep3BackingUpContactsMessage );
				break;

			case BACKUP_RESTORE_CERT_AND_KEY:
				operation = mContext.getString ( R.string.wizardBackupStep3BackingUpCertificateMessage );
				break;

			case BACKUP_RESTORE_MESSAGES:
				operation = mContext.getString ( R.string.wizardBackupStep3BackingUpMessagesMessage );
				break;
		}

		loadingStepNameText.setText ( operation );

		int operationNumber = 0;
		// Finds the running container's position in the requested list by case-insensitive name
		// match. For example, a list of the settings and contacts names with container contacts
		// gives i = 1 and the text "2/2". If no name matches, the counter reads "1/n".
		for ( int i = 0; i < backupOperations.length; i++ )
		{
			if ( backupRestoreContainerType.name ().equalsIgnoreCase ( backupOperations[i] ) )
			{
				operationNumber = i;
				break;
			}
		}

		loadingStepNumberText.setText ( ( operationNumber + 1 ) + "/" + backupOperations.length );

		loadingLayout.setVisibility ( View.VISIBLE );
		errorLayout.setVisibility ( View.GONE );
		finishLayout.setVisibility ( View.GONE );
		mWizardController.setButtonVisibility ( WizardControlButton.WIZARD_CONTROL_BUTTON_FINISH, false );
	}

	@Override
	public void onBackupRestoreEvent ( BackupRestoreOperation backupRestoreoperation, BackupRestoreType backupRestoreContainerType, BackupRestoreEvent backupRestoreEvent )
	{
		// On done the data is cleared before refetching, so a failed fetch leaves null and
		// updateView shows the error panel instead of stale bytes.
		if ( backupRestoreEvent == BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT )
		{
			backupData = null;
			try
			{
				backupData = ServiceProvider.getService ().getBackupService ().getBackupData ();
			}
			catch ( Exception e )
			{
			}
		}

		updateView ( backupRestoreoperation, backupRestoreEvent, backupRestoreContainerType );
	}

	/**
	 * Prompts for a file name, forces the ".t4m" extension and saves under the external storage
	 * root. An invalid name shows an error whose buttons both reopen this prompt; cancelling the
	 * prompt itself does nothing.
	 */
	private void onSaveFileAction ()
	{
		ErrorDialogListener validationErrorListener = new ErrorDialogListener ()
		{

			@Override
			public void OnErrorDialogActionPositive ()
			{
				// retry get the file name
				onSaveFileAction ();
			}

			@Override
			public void OnErrorDialogActionCancel ()
			{
				// get the file name again
				onSaveFileAction ();
			}
		};

		InputDialogListener inputListener = new InputDialogListener ()
		{

			@Override
			public void OnInputDialogActionPositive ( String userInput )
			{
				// For example, "mybackup" becomes "mybackup.t4m", while "mybackup.t4m" is kept as
				// it is.
				if ( !userInput.endsWith ( ".t4m" ) )
				{
					userInput = userInput + ".t4m";
				}

				String fullName = Environment.getExternalStorageDirectory ().getAbsolutePath () + "/" + userInput;

				if ( Validator.validateFileName ( fullName ) == true )
				{
					// file name is valid, save the file
					onFileNameVerified ( fullName );
				}
				else
				{
					String title = ShellsafeHomeActivity.thisActivity.getResources ().getString ( R.string.CERTIFICATE_FILE_NAME_INVALID_TITLE );
					String message = ShellsafeHomeActivity.thisActivity.getResources ().getString ( R.string.CERTIFICATE_FILE_NAME_INVALID_MESSAGE );

					AlertDialogFactory.showErrorDialog ( ShellsafeHomeActivity.thisActivity, title, message, validationErrorListener );
				}
			}

			@Override
			public void OnInputDialogActionCancel ()
			{
				return;
			}
		};

		String title = ShellsafeHomeActivity.thisActivity.getResources ().getString ( R.string.CERTIFICATE_FILE_NAME_TITLE );
		// A placeholder string in the prompt text is replaced by the external storage path, so the
		// message shows the folder the file goes to.
		String message = ShellsafeHomeActivity.thisActivity.getResources ().getString ( R.string.CERTIFICATE_FILE_NAME_MESSAGE ).replace ( ShellsafeHomeActivity.thisActivity.getResources ().getString ( R.string.CERTIFICATE_FILE_NAME_PARAMETER ), Environment.getExternalStorageDirectory ().getAbsolutePath () );

		AlertDialogFactory.showInputDialog ( ShellsafeHomeActivity.thisActivity, title, message, DEFAULT_FILE_NAME + ".t4m", inputListener );
	}

	/**
	 * Writes backupData to the chosen path, replacing any existing file because append is false.
	 */
	private void onFileNameVerified ( String fullName )
	{
		Context context = ShellsafeHomeActivity.thisActivity;
		FileOutputStream outStream = null;

		try
		{
			File file = new File ( fullName );
			outStream = new FileOutputStream ( file, false );
			outStream.write ( backupData );
			outStream.flush ();
			outStream.close ();

			// allow finishing the wizard
			mWizardController.setButtonVisibility ( WizardControlButton.WIZARD_CONTROL_BUTTON_FINISH, true );
		}
		catch ( Exception e )
		{
			e.printStackTrace ();
			// On failure the stream is closed if it was opened and an error dialog is shown. The
			// method then returns before the state reset below, so the service keeps its done
			// state.
			if ( outStream != null )
			{
				try
				{
					outStream.close ();
				}
				catch ( Exception closeException )
				{
				}
			}
			AlertDialogFactory.showErrorDialog ( context, context.getResources ().getString ( R.string.CERTIFICATE_FILE_ERROR_TITLE ), context.getResources ().getString ( R.string.CERTIFICATE_FILE_ERROR_MESSAGE ), null );
			return;
		}

		try
		{
			// Resetting the service state to idle means a later onResumeStep sees idle and starts
			// a new backup instead of redrawing this finished one.
			ServiceProvider.getService ().getBackupService ().setEventState ( BackupRestoreEvent.BACKUP_RESTORE_IDLE.name () );
		}
		catch ( Exception e )
		{

		}
	}
}
