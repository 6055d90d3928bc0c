/*
 * Collects a user's name and PIN, asks a shared certificate manager to create a certificate, and
 * stores the result as a .p12 file on external storage before closing the activation screens.
 * OnCreateCertificate validates the form and starts the request. The manager then reports the
 * generated request and key to onCreateCertificateStarted, asks for a PIN through onAskForPin and
 * onInvalidPin, and delivers the result to onCertificateCreated, which moves to the UI thread to
 * ask for a file name. onPause pauses generation and writes any unsaved certificate, while
 * onServiceConnectionChanged resumes a paused request once the service reconnects. The request,
 * key, PIN and user data survive recreation through onSaveInstanceState and the matching keys read
 * in onCreateView.
 */
package com.bridenix.ui.createcertificate;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.httprequest.CheckPaymentResponse;
import com.bridenix.scertificate.CreateCertificateToken;
import com.bridenix.scertificate.ISCertificateListener;
import com.bridenix.scertificate.ISPinProviderListener;
import com.bridenix.scertificate.SCertificateManager;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ssession.SSession;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.ConfirmationDialogListener;
import com.bridenix.ui.alertdialog.ErrorDialogListener;
import com.bridenix.ui.alertdialog.InputDialogListener;
import com.bridenix.ui.alertdialog.PasswordDialogListener;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.utils.Log;
import com.bridenix.utils.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Serves as both the listener for certificate-manager callbacks and the service-connection
 * observer, so every callback arrives on this one instance and shares its fields.
 */
public class CreateCertificateFragment extends Fragment implements ISCertificateListener, IServiceConnectivityChangedListener{

	/**
	 * Appended to a typed file name when it is missing, and combined with DEFAULT_CERTIFICATE_NAME
	 * to prefill the file-name prompt as certificate.p12.
	 */
	public final String CERTIFICATE_FILE_EXTENSION = "p12";
	public final String DEFAULT_CERTIFICATE_NAME = "certificate";
    /**
     * Default save path. onPause writes here if the user leaves before picking a name, and a name
     * typed in the prompt replaces it.
     */
    private String certificatePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/certificate.p12";
	/**
	 * Copy of the created certificate, kept until it is written or declined. While it is non-null
	 * and not yet saved, onPause writes it out.
	 */
	private byte[] certPKCS12 = null;
    /**
     * Set only after a successful write in onFileNameVerified, so onPause does not write the same
     * certificate a second time.
     */
    private boolean certificateSaved = false;
    /**
     * PIN sent with each request token and later used to log in. It comes from saved state, from
     * the form, or from the value the manager returns with the certificate.
     */
    private String checkPin = null;

	// UI definitions 
	// Main container
	private View userDataContainer = null;
    private View certLoading = null;
	// Translations
	private TextView welcomeMessageTextView =null;
	// User data components
	private EditText firstNameEditText = null;
	private EditText lastNameEditText = null;
	private EditText pinEditText = null;
	private EditText checkPinEditText = null;
	private View pinContainer = null;
	private View pinCheckContainer = null;
    private Button cancelButton;

	// From Arguments
	private String firstNameArg=null;
	private String lastNameArg=null;
    private String serialArg=null;
    private String secretArg=null;
    private String licenseArg=null;
    /**
     * Selects the e-mail variant of the welcome text and is passed into every request token.
     */
    private Boolean emailActivationArg=false;
    private String mailArg=null;
    /**
     * Request and key bytes reported by the manager once creation starts. A non-null request marks
     * a creation that can be resumed.
     */
    private byte[] csrArg = null;
    private byte[] keyArg = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // A recreated screen goes on from its saved state, which holds a request already made.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : this.getArguments();

        // Keeps the device awake while generation runs, so the screen does not sleep and pause the
        // generation through onPause.
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // These keys must match those written in onSaveInstanceState. A missing key reads as null,
        // or as false for emailActivation.
        checkPin = arguments.getString("pin");
        serialArg = arguments.getString("serial");
        secretArg = arguments.getString("secret");
        licenseArg = arguments.getString("license");
        emailActivationArg = arguments.getBoolean("emailActivation");
        mailArg = arguments.getString("mail");
        csrArg = arguments.getByteArray("request");
        keyArg = arguments.getByteArray("key");
        firstNameArg = arguments.getString("firstName");
        lastNameArg = arguments.getString("lastName");

		View certificateView = inflater.inflate(R.layout.shellsafe_create_certificate,container,false);
		
		((ImageView)certificateView.findViewById(R.id.statusBarLogoImageView)).setImageResource(R.drawable.shellsafe_hw_statusbar_logo);
		
		// User Data Container
		userDataContainer = certificateView.findViewById(R.id.createCertUserDataContainer);
        certLoading = certificateView.findViewById(R.id.createCertLoadingContainer);
        // User data components
		// Welcome message
		welcomeMessageTextView = ((TextView)certificateView.findViewById(R.id.createCertWelcomeMessageText));
		if(emailActivationArg){
			welcomeMessageTextView.setText(getString(R.string.CERTIFICATE_CREATE_WELCOME_MESAGE_EMAIL));
		}
		// First Name
		firstNameEditText = ((EditText)certificateView.findViewById(R.id.createCertFirstName));
		// A name already known from the payment check is shown and locked. An argument name then
		// replaces the text but leaves the field locked.
		if(CheckPaymentResponse.getFirstName() != null){
			firstNameEditText.setText(CheckPaymentResponse.getFirstName());
			firstNameEditText.setEnabled(false);
		}
		if(firstNameArg != null){
			firstNameEditText.setText(firstNameArg);
		}
		// Last Name
		lastNameEditText = ((EditText)certificateView.findViewById(R.id.createCertLastName));
		if(CheckPaymentResponse.getLastName() != null){
			lastNameEditText.setText(CheckPaymentResponse.getLastName());
			lastNameEditText.setEnabled(false);
		}
		if(lastNameArg != null){
			lastNameEditText.setText(lastNameArg);
		}
		pinEditText = ((EditText)certificateView.findViewById(R.id.createCertPin));
		checkPinEditText = ((EditText)certificateView.findViewById(R.id.createCertCheckPin));
		
		// Create button
		((Button)certificateView.findViewById(R.id.createCertButton)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnCreateCertificate();
				}
			}
		);

        cancelButton = ((Button)certificateView.findViewById(R.id.createCertCancelEnrollmentButton));
        // Setup view visibility
        if(csrArg != null){
            userDataContainer.setVisibility(View.GONE);
            certLoading.setVisibility(View.VISIBLE);
        }else{
            userDataContainer.setVisibility(View.VISIBLE);
            certLoading.setVisibility(View.GONE);
            // Show the cancel enrollment button
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(cancelButtonListener);
        }

        return certificateView;
	}

    @Override
    public void onResume() {
        super.onResume();
        Log.e(getClass().getName(),"onResume: Add service listener");
        // Registers this fragment as service connection observer
        ServiceProvider.addServiceConnectionListener(this);
        Log.e(getClass().getName(),"onResume: Service : " + ServiceProvider.getService() );
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.e(getClass().getName(), "onPause: Method was invoked!");
        // Writes a created but unsaved certificate to certificatePath before the screen goes away,
        // so it is not lost if the user leaves during the file-name prompt.
        if(!certificateSaved && certPKCS12 != null){
            onFileNameVerified(certPKCS12, certificatePath);
        }
        // Remove the service connection observer
        ServiceProvider.removeServiceConnectionListener(this);

        // For the case of provisioning pause generation.
        SCertificateManager.getInstance(getActivity()).pauseCreateCertificate();
    }

    /**
     * Resumes a paused request only when the account service reports no certificates. Otherwise
     * the earlier run is treated as finished. If the count query throws, the count stays 0, so a
     * service error still leads to resuming with the stored request and key.
     */
    private void resumeCreateCertificate(){
        Log.e(getClass().getName(),"resumeCreateCertificate: Method was invoked!");
        int numberOfCertificates = 0;

        try {
            Log.e(getClass().getName(),"Check for certificates ");
            numberOfCertificates = ServiceProvider.getService().getUserAccountService().getNumberOfCertificates();
            Log.e(getClass().getName(),"Number of certificates on card: " + numberOfCertificates);
        } catch (Exception e) {
            Log.e(getClass().getName(),"resumeCreateCertificate Exception: "+e.getMessage());
        }

        if(numberOfCertificates != 0) {
            // Ends enrollment with null certificate data, since no certificate was delivered to
            // this screen.
            endEnrollmentRequest(null);
        }else {
            CreateCertificateToken certificateToken = new CreateCertificateToken(firstNameArg,lastNameArg,mailArg,checkPin,serialArg,licenseArg,secretArg,emailActivationArg);
            // Rebuilds the token from the stored fields and hands it back to the manager together
            // with the stored request and key.
            SCertificateManager.getInstance(this.getActivity()).resumeCreateCertificate(certificateToken,this,csrArg,keyArg);
        }
    }

    /**
     * Clears both PIN fields after a failed check or a failed generation, so the user retypes
     * them.
     */
    private void resetPin() {
        pinEditText.setText("");
        checkPinEditText.setText("");
    }

    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            OnCancelEnrollment();
        }
    };

    /**
     * Hides the keyboard, then asks for confirmation. Only a positive answer cancels the
     * enrollment.
     */
    private void OnCancelEnrollment() {
        // Hide the soft keyboard if it is visible
        InputMethodManager inputMM = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMM.hideSoftInputFromWindow(checkPinEditText.getWindowToken(), 0);

        ConfirmationDialogListener listener = new ConfirmationDialogListener() {
            @Override
            public void OnConfirmationDialogActionPositive() {
                cancelEnrollmentConfirmed();
            }

            @Override
            public void OnConfirmationDialogActionCancel() {
                // do nothing
            }
        };

        String title = ShellsafeHomeActivity.thisActivity.getString(R.string.emailValidationCancelTitle);
        String message = ShellsafeHomeActivity.thisActivity.getString(R.string.emailValidationCancelMessage);
        AlertDialogFactory.showConfirmationDialog(ShellsafeHomeActivity.thisActivity, title, message, listener);
    }

    /**
     * Cancels the enrollment in the manager first, then removes this screen from the home
     * activity.
     */
    private void cancelEnrollmentConfirmed() {
        SCertificateManager.getInstance(this.getActivity()).cancelEnrollmentProcess();
        // removing certificate creation screen
        ShellsafeHomeActivity.thisActivity.removeCreateCertificateFragment();
    }

    /**
     * Runs every check, and each failing check overwrites the error text. The last failure in the
     * order license, serial, PIN match, PIN rule, last name, first name is the one shown. For
     * example, with mismatched PINs and an invalid first name, only the first-name message
     * appears. When every check passes, creation starts and the form is swapped for the loading
     * view.
     */
    private void OnCreateCertificate() {
		// Hide the soft keyboard if it is visible
		InputMethodManager inputMM = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMM.hideSoftInputFromWindow(checkPinEditText.getWindowToken(), 0);

		boolean error = false;
		String errorTitle=null;
		String errorMessage=null;

        // Check license data
        if(Validator.validateLicenseCode(licenseArg) == false){
            error = true;
            errorTitle = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_LICENSE_TITLE);
            errorMessage = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_LICENSE_MESSAGE);
        }
        if(Validator.validateSerialId(serialArg) == false){
            error = true;
            errorTitle = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_SERIAL_TITLE);
            errorMessage = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_SERIAL_MESSAGE);
        }

		// Check the PIN matching
		if(checkPinEditText.getText()==null || checkPinEditText.getText().toString().equals(pinEditText.getText().toString())==false){
			error = true;
			errorTitle = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_PIN_CHECK_TITLE);
			errorMessage = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_PIN_CHECK_MESSAGE);
		}
		
		// Check PIN validity
		if(Validator.validatePin(pinEditText.getText()) == false){
			error = true;
			errorTitle = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_PIN_TITLE);
			// Substitutes 4 for the parameter placeholder in the PIN message text.
			errorMessage = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_PIN_MESSAGE).replaceFirst(getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_PIN_MESSAGE_PARAMETER), "4");
		}
		
		// Validate lastname
		if(Validator.validateName(lastNameEditText.getText()) == false){
			error = true;
			errorTitle = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_LASTNAME_TITLE);
			errorMessage = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_LASTNAME_MESSAGE);
		}
		
		// Validate firstname
		if(Validator.validateName(firstNameEditText.getText()) == false){
			error = true;
			errorTitle = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_FIRSTNAME_TITLE);
			errorMessage = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_FIRSTNAME_MESSAGE);
		}
		
		// Validation check
		if(error){
			resetPin();
			AlertDialogFactory.showErrorDialog(getActivity(),errorTitle, errorMessage, null);
		}else{
			// The form values replace the argument fields, so onSaveInstanceState and a later
			// resume reuse what was typed.
			firstNameArg=firstNameEditText.getText().toString();
			lastNameArg=lastNameEditText.getText().toString();
			checkPin = pinEditText.getText().toString();
			CreateCertificateToken certificateToken = new CreateCertificateToken(firstNameArg,lastNameArg,mailArg,checkPin,serialArg,licenseArg,secretArg,emailActivationArg);
			// The manager calls back on this fragment for the started request, the PIN prompts and
			// the final result.
			SCertificateManager.getInstance(this.getActivity()).createCertificate(certificateToken,this);
			userDataContainer.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            // Once a request is running, the cancel button is hidden and unhooked. It is hooked up
            // again only if generation fails.
            cancelButton.setOnClickListener(null);
			certLoading.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCertificateCreated(final CERTIFICATE_STATUS status,final byte[] p12, final String pin) {
        Log.e(getClass().getName(),"Certificate created response status: " + status );
		ShellsafeHomeActivity.thisActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				onCertificateCreatedOnUI(status,p12,pin);
			}
		});
	}

	/**
	 * On failure, restores the form and shows an error whose buttons both clear the PINs. On
	 * success, keeps a copy of the certificate and asks for a file name. An invalid name, or
	 * declining to skip saving, re-enters this method, which shows the prompt again.
	 */
	private void onCertificateCreatedOnUI(final CERTIFICATE_STATUS status,final byte[] p12, final String pin){
        // Takes the PIN the manager reports, which endEnrollmentRequest later uses to log in.
        checkPin = pin;
		// Check response
		if(status != CERTIFICATE_STATUS.OK){
            userDataContainer.setVisibility(View.VISIBLE);
            certLoading.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(cancelButtonListener);
			ErrorDialogListener listener = new ErrorDialogListener() {
				@Override
				public void OnErrorDialogActionPositive() {
					resetPin();	
				}
				
				@Override
				public void OnErrorDialogActionCancel() {
					resetPin();
				}
			};
			
			String errorTitle = ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_GENERATE_ERROR_TITLE);
			String errorMessage = ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_GENERATE_ERROR_MESSAGE);
            AlertDialogFactory.showErrorDialog(ShellsafeHomeActivity.thisActivity,errorTitle, errorMessage, listener);
            Log.e(getClass().getName(),"onCertificateCreatedOnUI: Status=" + status);
            return;
		}
        // The copy lets onPause save the certificate if the user leaves while one of these dialogs
        // is open.
        certPKCS12 = Arrays.copyOf(p12,p12.length);
        ErrorDialogListener fileNameDialogListener = new ErrorDialogListener() {
            @Override
            public void OnErrorDialogActionPositive() {
                // Both buttons of the invalid-name error show the file-name prompt again.
                onCertificateCreatedOnUI(status,p12,pin);
            }

            @Override
            public void OnErrorDialogActionCancel() {
                onCertificateCreatedOnUI(status,p12,pin);
            }
        };

        ConfirmationDialogListener confirmationDialogListener = new ConfirmationDialogListener() {
            @Override
            public void OnConfirmationDialogActionPositive() {
                // Declined: onPause must not save the file at the default path after all.
                certPKCS12 = null;
                // Enrollment still finishes with the certificate data; only the file is skipped.
                endEnrollmentRequest(p12);
            }

            @Override
            public void OnConfirmationDialogActionCancel() {
                // Declining to skip saving returns to the file-name prompt.
                onCertificateCreatedOnUI(status,p12,pin);
            }
        };

		InputDialogListener listener = new InputDialogListener() {
			@Override
			public void OnInputDialogActionPositive(String fileNameString) {
                Log.e(CreateCertificateFragment.class.getName(),"Creating certificate ... ");
				String extension = "."+CERTIFICATE_FILE_EXTENSION;

                // Adds .p12 when it is missing: mycert becomes the external storage path plus
                // /mycert.p12, while mycert.p12 is kept as typed.
                if(!fileNameString.endsWith(extension)){
                    fileNameString = fileNameString + extension;
                }
                // Updates the shared certificatePath, which onPause also uses for a certificate
                // not yet saved.
                certificatePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+fileNameString;
                Log.e(CreateCertificateFragment.class.getName(),"Validating path: " + certificatePath);
                if(Validator.validateFileName(certificatePath)){
                    onFileNameVerified(p12, certificatePath);
                }else{
					AlertDialogFactory.showErrorDialog(
                            ShellsafeHomeActivity.thisActivity,
							ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_FILE_NAME_INVALID_TITLE),
							ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_FILE_NAME_INVALID_MESSAGE),fileNameDialogListener);
                }
			}

			@Override
			public void OnInputDialogActionCancel() {
                AlertDialogFactory.showConfirmationDialog(
                        ShellsafeHomeActivity.thisActivity,
                        ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_FILE_SAVE_CANCEL_TITLE),
                        ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_FILE_SAVE_CANCEL_MESSAGE),
                        confirmationDialogListener);
			}
		};

		// Ask for the certificate file name
		String title = ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_FILE_NAME_TITLE);
		// Names the external storage directory in the prompt by replacing the message's parameter
		// placeholder.
		String message = ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_FILE_NAME_MESSAGE).replace(
                        ShellsafeHomeActivity.thisActivity.getResources().getString(R.string.CERTIFICATE_FILE_NAME_PARAMETER),
                        Environment.getExternalStorageDirectory().getAbsolutePath());
        AlertDialogFactory.showInputDialog(
                ShellsafeHomeActivity.thisActivity,
                title,
                message,
                DEFAULT_CERTIFICATE_NAME+"."+CERTIFICATE_FILE_EXTENSION,
                listener);
	}

    /**
     * Overwrites any file at the path, ends enrollment, and only then marks the certificate saved.
     * On any exception an error dialog appears and certificateSaved stays false, so the next
     * onPause attempts the same write again.
     */
    private void onFileNameVerified(byte[] p12,String fileName){
        Context context = ShellsafeHomeActivity.thisActivity;
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(new File(fileName),false);
            outStream.write(p12);
            outStream.flush();
            outStream.close();
            endEnrollmentRequest(p12);
            Log.e(getClass().getName(),"Certificate was saved in: "+ fileName );
            certificateSaved = true;
        } catch (Exception e) {
            Log.e(getClass().getName(),"Save Certificate Exception: "+e.getMessage());
            e.printStackTrace();
            // In case of error
            AlertDialogFactory.showErrorDialog(context,
                    context.getResources().getString(R.string.CERTIFICATE_FILE_ERROR_TITLE),
                    context.getResources().getString(R.string.CERTIFICATE_FILE_ERROR_MESSAGE),null);
        }
    }

    /**
     * Stores the user secret and the certificate data, logs in with checkPin, and removes the
     * intro, e-mail activation and certificate screens. p12 is null when it is called from
     * resumeCreateCertificate because certificates already exist.
     */
    private void endEnrollmentRequest(byte[] p12){

        // Save the user secret
        SettingsManager.setUserSecret(secretArg, getActivity());
        // Save the certificate
        SettingsManager.setEncryptionCertificateFileData(p12,getActivity());

        // Login to be able to retrieve messages
        SSession.loginForCreatedCertificate(getActivity(),p12,checkPin);

        // Remove ALL activation SCREENS screens.
        ShellsafeHomeActivity thisActivity = ShellsafeHomeActivity.thisActivity;
        thisActivity.removeIntroFragment();
        thisActivity.removeEmailActivationFragment();
        thisActivity.removeCreateCertificateFragment();
    }

	/**
	 * Prompts for a PIN on the UI thread. A non-empty entry goes to the manager's listener; a null
	 * or empty one goes through onInvalidPin, which prompts again. Cancel asks to confirm:
	 * confirming cancels enrollment, declining prompts again.
	 */
	@Override
	public void onAskForPin(final ISPinProviderListener pinListener) {
		getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Show the input dialog
				String title = getActivity().getResources().getString(R.string.askForPinTitle);
				String message = getActivity().getResources().getString(R.string.askForPinMessage);
				
				PasswordDialogListener pinDialogListener = new PasswordDialogListener(){
					@Override
					public void OnPasswordDialogActionPositive(String pin) {
						// Check for valid
						if(pin!=null && pin.length()>0&& pin.equalsIgnoreCase("")==false)
							pinListener.onPinProvided(pin);
						else
							onInvalidPin(pinListener);
						
					}

					@Override
					public void OnPasswordDialogActionCancel() {
						ConfirmationDialogListener listener = new ConfirmationDialogListener() {

                            @Override
                            public void OnConfirmationDialogActionPositive() {
                                cancelEnrollmentConfirmed();
                            }

                            @Override
                            public void OnConfirmationDialogActionCancel() {
                                onAskForPin(pinListener);
                            }
                        };

                        String title = ShellsafeHomeActivity.thisActivity.getString(R.string.emailValidationCancelTitle);
                        String message = ShellsafeHomeActivity.thisActivity.getString(R.string.emailValidationCancelMessage);
                        AlertDialogFactory.showConfirmationDialog(
                                ShellsafeHomeActivity.thisActivity,
                                title,
                                message,
                                listener);
					}
				};
				
				AlertDialogFactory.showPasswordDialog(getActivity(), title, message, pinDialogListener);			
			}
			
		});
	}

	@Override
	public void onInvalidPin(final ISPinProviderListener pinListener) {
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Show the PIN error dialog, then ask again
				ErrorDialogListener pinDialogListener = new ErrorDialogListener(){
					@Override
					public void OnErrorDialogActionPositive() {
						onAskForPin(pinListener);
					}
					
					@Override
					public void OnErrorDialogActionCancel() {
						onAskForPin(pinListener);
					}
				};
				
				AlertDialogFactory.showErrorDialog(
                        getActivity(),
						getActivity().getResources().getString(R.string.pinErrorTitle),
						getActivity().getResources().getString(R.string.pinErrorMessage),
						pinDialogListener);	
			}			
		});
	}

    /**
     * Ignores disconnects. With a stored request it resumes at once, unless the manager is already
     * busy. Without one, it waits CREATE_CSR_MAX_DELAY_TIME and resumes only if the fragment is
     * still attached, a request has been reported in the meantime, and the manager is idle.
     */
    @Override
    public void onServiceConnectionChanged(boolean connected) {
        Log.d(getClass().getName(), "onServiceConnectionChanged: connected="+connected);
        // Verify onResume service connected
        if(!connected){
            return;
        }
        if(csrArg == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // csrArg is checked again here because onCreateCertificateStarted can set it
                    // during the wait.
                    if(isAdded() && csrArg != null && !SCertificateManager.getInstance(getActivity()).requestInProgress()) {
                        resumeCreateCertificate();
                    }
                }
            }, CREATE_CSR_MAX_DELAY_TIME);
        }else{
            if(!SCertificateManager.getInstance(getActivity()).requestInProgress()) {
                Log.e(getClass().getName(),"onServiceConnectionChanged + resumeCreateCertificate is called ");
                resumeCreateCertificate();
            }
        }
    }

    /**
     * Delay in milliseconds for postDelayed: 30*1000 gives 30 seconds.
     */
    final private int CREATE_CSR_MAX_DELAY_TIME = 30*1000;

    @Override
    public void onCreateCertificateStarted(byte[] csr, byte[] key) {
        csrArg = csr;
        keyArg = key;
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(getClass().getName(), "onSaveInstanceState: Method was invoked!");
        outState.putString("serial", serialArg);
        outState.putString("secret", secretArg);
        outState.putString("license", licenseArg);
        outState.putBoolean("emailActivation", emailActivationArg);
        outState.putString("mail", mailArg);
        outState.putByteArray("request", csrArg);
        outState.putByteArray("key", keyArg);
        outState.putString("firstName", firstNameArg);
        outState.putString("lastName", lastNameArg);
        outState.putString("pin", checkPin);
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d(getClass().getName(), "onStop: Method was invoked!");
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(getClass().getName(), "onDestroy: Method was invoked!");
    }
}
