/*
 * Shows the screen where a user enters a payment code, and sometimes an email address, sends it
 * for checking, and moves on based on the reply. Typing a code decides whether the email field is
 * shown. The send button validates the input and starts a CheckPayment request. onPaymentChecked
 * receives the reply, moves it to the main thread, and either opens email activation or stores
 * contact details and opens certificate creation. The QR button and the back key swap in other
 * fragments, and the fragment also handles file-browser and settings callbacks through a receiver
 * that lives from onCreate to onDestroy.
 */
package com.bridenix.ui.createcertificate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bridenix.R;
import com.bridenix.httprequest.CheckPayment;
import com.bridenix.httprequest.CheckPaymentResponse;
import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.IHttpCheckPaymentListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.slicense.SEmailValidationManager;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.filebrowser.FileBrowser;
import com.bridenix.ui.filebrowser.FileBrowserManager;
import com.bridenix.ui.filebrowser.IFileBrowserListener;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.intro.IntroFragment;
import com.bridenix.ui.settings.ISettingsChanged;
import com.bridenix.ui.settings.SettingsListener;
import com.bridenix.ui.utils.wizard.WizardFactory;
import com.bridenix.ui.utils.wizard.WizardFragment;
import com.bridenix.utils.IO;
import com.bridenix.utils.Receivers;
import com.bridenix.utils.Validator;

public class CheckPaymentFragment extends Fragment implements IHttpCheckPaymentListener, IFileBrowserListener, ISettingsChanged
{
	private EditText paymentCodeEditText = null;
	private EditText emailEditText = null;
	/**
	 * The visibility of this container is the state that decides, in onSendCodeAction, whether the
	 * typed email is sent at all.
	 */
	private View emailContainer = null;
	private LinearLayout checkPaymentView = null;
	private View orView = null;

	private View restoreView = null;
	private ImageButton scanQrCodeButton;

	@Override
	public String getDefaultPath()
	{
		return null;
	}


	/**
	 * Receiver for settings change broadcasts
	 */
	private SettingsListener settingsListener = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The settings receiver is registered here and unregistered in onDestroy, so its lifetime
		// matches the fragment's create/destroy pair.
		registerCallback();
		onSaveInstanceState(savedInstanceState);
	}


	@Override
	public void onDestroy()
	{
		unregisterCallback();
		super.onDestroy();
	} // onDestroy


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Clearing and then requesting focus in touch mode lets the root view receive key events,
		// which the back-key listener below depends on.
		getView().clearFocus();
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Acting only on ACTION_UP means one back press replaces the content once rather
				// than on both down and up. Returning true stops the activity from also handling
				// that press.
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.fragment_content, new IntroFragment());
						fragmentTransaction.commit();

						return (true);
					} // if
				} // if

				return (false);
			}
		});
	} // onActivityCreated


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.shellsafe_create_certificate_check_payment_code, container, false);

		ImageView logoImage = (ImageView) ret.findViewById(R.id.statusBarLogoImageView);
		logoImage.setImageResource(R.drawable.shellsafe_hw_statusbar_logo);

		paymentCodeEditText = (EditText) ret.findViewById(R.id.checkPaymentSerialEditText);
		paymentCodeEditText.setText("");

		// A non-blank "qr_license" argument prefills the code. A blank or missing one leaves the
		// field empty.
		Bundle bundle = getArguments();
		if(bundle!=null){
			String qrLicense = bundle.getString("qr_license");
			if (qrLicense != null && qrLicense.trim().length() != 0)
				paymentCodeEditText.setText(qrLicense);
		}

		// The watcher is attached after the prefill, so the prefill does not trigger it. The
		// explicit update once emailContainer is found covers that case.
		paymentCodeEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Only edits that begin at the first character re-check the code, such as typing
				// the first character, pasting over the whole field or calling setText. Typing "b"
				// after "a" starts at 1 and leaves visibility unchanged.
				if (start == 0)
					updateEmailContainer(s.toString());

			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}


			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		emailEditText = (EditText) ret.findViewById(R.id.checkPaymentEmailEditText);
		emailEditText.setText("");

		emailContainer = ret.findViewById(R.id.checkPaymentEmailContainer);
		// The email field is shown only when the code already in the field needs activation.
		updateEmailContainer(paymentCodeEditText.getText().toString());

		Button checkPaymentButton = (Button) ret.findViewById(R.id.checkPaymentSerialSendButton);
		checkPaymentButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onSendCodeAction();
			}
		});

		checkPaymentView = (LinearLayout) ret.findViewById(R.id.checkPaymentCheckPaymentView);
		orView = ret.findViewById(R.id.checkPaymentORView);

		restoreView = ret.findViewById(R.id.checkPaymentRestoreView);

		TextView welcomeTV = (TextView) ret.findViewById(R.id.TextView02);
		TextView checkPaymentTV = (TextView) ret.findViewById(R.id.TextView01);

		Button browseCertificateButton = (Button) ret.findViewById(R.id.checkPaymentSerialBrowseButton);
		browseCertificateButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				onBrowseCertificateAction();
			}
		});

		Button restoreButton = (Button) ret.findViewById(R.id.checkPaymentSerialRestoreButton);
		restoreButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				onRestoreDataAction();
			}
		});


		//hide browse certificate and restore buttons
		browseCertificateButton.setVisibility(View.GONE);
		// Both hidden buttons keep their click handlers, so onBrowseCertificateAction and
		// onRestoreDataAction run only if the buttons are made visible again.
		restoreButton.setVisibility(View.GONE);

		//change welcome message
		welcomeTV.setText(getString(R.string.WELCOME_MESSAGE));
		checkPaymentTV.setVisibility(View.GONE);

		setupQrScanner(ret);

		return (ret);
	}

	private void setupQrScanner(View v) {
		//open button that opens fragment with scanner
		Log.e(getClass().getName(), "QR Scanner is Active");
		scanQrCodeButton = (ImageButton) v.findViewById(R.id.scan_qrcode_button);
		scanQrCodeButton.setVisibility(View.VISIBLE);
		// The scanner replaces this fragment without a back-stack entry, so this fragment is
		// destroyed and its settings receiver unregistered.
		scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_content, new ScanQrCodeFragment());
				fragmentTransaction.commit();
			}
		});
	}

	private void updateEmailContainer(String code)
	{
		// SEmailValidationManager decides from the code alone whether activation is needed. The
		// same check runs again at send time and, on the reply, against the returned license.
		if (SEmailValidationManager.getInstance(getActivity()).codeNeedsActivation(code))
			emailContainer.setVisibility(View.VISIBLE);
		else
			emailContainer.setVisibility(View.GONE);
	}


	private void onSendCodeAction()
	{
		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(paymentCodeEditText.getWindowToken(), 0);

		// Check valid code
		String code = paymentCodeEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String errorTitle = null;
		String errorMessage = null;

		// Each failing check overwrites the title and message, so when the code is blank and the
		// email check also fails, the email error is the one shown.
		if (code.trim().length() == 0)
		{
			errorTitle = getResources().getString(R.string.certificateCreatePaymentCheckInvalidSerialTitle);
			errorMessage = getResources().getString(R.string.certificateCreatePaymentCheckNoSerialMessage);
		}

		// check valid email
		if (SEmailValidationManager.getInstance(getActivity()).codeNeedsActivation(code) && !Validator.validateEmail(emailEditText.getText()))
		{
			errorTitle = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_EMAIL_TITLE);
			errorMessage = getResources().getString(R.string.CERTIFICATE_CREATE_INVALID_EMAIL_MESSAGE);
		}

		if (errorTitle != null && errorMessage != null)
		{
			AlertDialogFactory.showErrorDialog(getActivity(), errorTitle, errorMessage, null);
		}
		else
		{
			CheckPayment payment = new CheckPayment(ServiceProvider.getSSLProvider());
			// Both code and email are lowercased. The email is sent only while its container is
			// visible and is null otherwise, so an address typed before the container was hidden
			// is ignored.
			payment.checkPaymentCode(this, code.toLowerCase(), emailContainer.getVisibility() == View.VISIBLE ? email.toLowerCase() : null);
			// The progress dialog opens after the request is started and is closed at the start of
			// onPaymentChecked's posted work.
			AlertDialogFactory.showProgressDialog(getActivity(), getString(R.string.certificateCreatePaymentCheckLoadingTitle), getString(R.string.certificateCreatePaymentCheckLoadingMessage));
		}// if
	}// onSendCodeAction


	/**
	 * The listener is set on FileBrowserManager before the browser is shown so the browser
	 * callbacks below reach this fragment. The parent fragment must be a
	 * FragmentNavigationController for the cast to succeed.
	 */
	private void onBrowseCertificateAction()
	{
		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(paymentCodeEditText.getWindowToken(), 0);

		// Launch the file browser
		FileBrowserManager.getInstance().setFileBrowserListener(this);
		((FragmentNavigationController) getParentFragment()).replaceContent(FileBrowser.class, null);
	}// onBrowseCertificateAction


	private void onRestoreDataAction()
	{
		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(paymentCodeEditText.getWindowToken(), 0);

		// The restore wizard type is set before the WizardFragment is placed. Unlike the other
		// navigation here, this transaction is added to the back stack.
		WizardFactory.showWizard(WizardFactory.WizardType.WIZARD_RESTORE_CERTIFICATE);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_content, new WizardFragment());
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}// onRestoreDataAction


	@Override
	public void onPaymentChecked(final CheckPaymentResponse response)
	{
		// The listener may be called off the UI thread, so all view and dialog work is posted to
		// it. A screen left meanwhile (back pressed) drops the reply.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// Error dialogs use the static ShellsafeHomeActivity.thisActivity, while
				// preferences and activation data go through getActivity().
				final Activity activity = ShellsafeHomeActivity.thisActivity;
				// Dismissing before the isAdded check means the progress dialog closes even when
				// the reply arrives after this fragment was removed.
				AlertDialogFactory.dismissProgressDialog();
				if (!isAdded())
					return;

				HttpRequestUtils.EnrollmentErrorMessage message = null;
				// A null response is reported as LOCAL_ERROR, and any non-OK status maps to its
				// own message. Only an OK reply reaches the branch below.
				if (response == null)
					message = HttpRequestUtils.getErrorMessageForStatus(HttpRequestUtils.HTTP_REQUEST_STATUS.LOCAL_ERROR);
				else if (response.getStatus() != HttpRequestUtils.HTTP_REQUEST_STATUS.OK)
					message = HttpRequestUtils.getErrorMessageForStatus(response.getStatus());

				if (message != null)
					AlertDialogFactory.showErrorDialog(activity, getString(message.title), getString(message.message), null);
				else
				{
					String email = emailEditText.getText().toString();

					// Here the activation decision uses the license returned in the reply, not the
					// typed code, so it can differ from the check in onSendCodeAction. If
					// saveEmailActivationData returns false, neither a screen change nor an error
					// follows.
					if (SEmailValidationManager.getInstance(getActivity()).codeNeedsActivation(response.getLicense()))
					{
						if (SEmailValidationManager.getInstance(getActivity()).saveEmailActivationData(response.getSerial(), email, response.getSecret(), response.getLicense(), false))
						{
							ShellsafeHomeActivity.thisActivity.showEmailActivationFragment();
						}
					}
					else
					{
						// The bundle passes serial, license and secret, with emailActivation
						// false, to showCreateCertificateFragment.
						Bundle bundleCreate = new Bundle();
						bundleCreate.putString("serial", response.getSerial());
						bundleCreate.putString("license", response.getLicense());
						bundleCreate.putString("secret", response.getSecret());
						bundleCreate.putBoolean("emailActivation", false);

						// Contact details go to the private "ContactInfo" preferences, with a
						// separate editor and apply for each key. First and last name come from
						// static getters on CheckPaymentResponse rather than from this response
						// object.
						SharedPreferences contactPreferences = getActivity().getSharedPreferences("ContactInfo", Context.MODE_PRIVATE);
						contactPreferences.edit().putString("organization", response.getOrganization()).apply();
						contactPreferences.edit().putString("organizationUnit", response.getOrganizationUnit()).apply();
						contactPreferences.edit().putString("city", response.getCity()).apply();
						contactPreferences.edit().putString("title", response.getTitle()).apply();
						contactPreferences.edit().putString("mail", response.getMail()).apply();
						contactPreferences.edit().putString("code", response.getCode()).apply();
						contactPreferences.edit().putString("firstName", CheckPaymentResponse.getFirstName()).apply();
						contactPreferences.edit().putString("lastName", CheckPaymentResponse.getLastName()).apply();

						ShellsafeHomeActivity.thisActivity.showCreateCertificateFragment(bundleCreate);
					}
				}
			} // run
		});

	} // onPaymentChecked

	@Override
	public IFileBrowserListener.FILE_BROWSER_TYPE getFileBrowserType()
	{
		return IFileBrowserListener.FILE_BROWSER_TYPE.FILE_BROWSER_TYPE_FILE;
	}

	@Override
	public Boolean onFilePathValidate(final String absolutePath, final String selectedFileName)
	{
		// Validation looks at absolutePath alone, through its PKCS12 extension check.
		return Validator.validatePKCS12Extension(absolutePath);
	}


	@Override
	public void onFilePathSelected(String absolutePath, String selectedFileName)
	{
		byte[] certificateData = null;

		try
		{
			// Read failures are logged and leave certificateData null, so they reach the same
			// invalid-PKCS12 dialog as an empty file.
			certificateData = IO.readFromFile(absolutePath);
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "Certificate Path Exception: " + e.getMessage());
		}

		if (certificateData == null || certificateData.length == 0)
		{
			AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.INVALID_PKCS12_TITLE), getString(R.string.INVALID_PKCS12_MESSAGE), null);
		}
		else
		{
			// The file bytes and the current encryption type travel in a broadcast that setPackage
			// limits to this app's own package.
			Intent localIntent = new Intent();
			localIntent.putExtra("SETTINGS.CERTIFICATE.FILE.DATA.VALUE", certificateData);
			localIntent.putExtra("SETTINGS.ENCRYPTION.TYPE.VALUE", SettingsManager.getEncryptionType(getActivity()));
			localIntent.setAction("SETTINGS.ENCRYPTION.CERTIFICATE.FILE.DATA.TYPE");
			localIntent.setPackage(getActivity().getPackageName());
			getActivity().sendBroadcast(localIntent);
		}// if-else
	}// onFilePathSelected


	@Override
	public void onFileSelected(byte[] fileData)
	{
		// Null or empty data is ignored. Otherwise the bytes are stored as the encryption
		// certificate and the intro fragment is removed.
		if (fileData == null)
			return;

		if (fileData.length == 0)
			return;

		SettingsManager.setEncryptionCertificateFileData(fileData, getActivity());
		ShellsafeHomeActivity.thisActivity.removeIntroFragment();
	}// onFileSelected


	@Override
	public void onEncryptionSelected(String newEncryption)
	{
		// Null and empty values change nothing. Any other value is stored, but only "HARD",
		// compared ignoring case, also removes the intro fragment: "hard" does, "SOFT" does not.
		if (newEncryption == null)
			return;

		if (newEncryption.equalsIgnoreCase(""))
			return;

		SettingsManager.setEncryptionType(newEncryption, getActivity());

		if (newEncryption.equalsIgnoreCase("HARD"))
			ShellsafeHomeActivity.thisActivity.removeIntroFragment();
	}// onEncryptionSelected


	// registerCallback
	private void registerCallback()
	{
		settingsListener = new SettingsListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("SETTINGS.LISTENER.IDENTIFIER.BR");
		// The receiver listens for the "SETTINGS.LISTENER.IDENTIFIER.BR" action through
		// Receivers.registerNotExported. It needs a non-null getActivity(), which holds once
		// onCreate runs on an attached fragment.
		Receivers.registerNotExported(getActivity(), settingsListener, filter);
	} // registerCallback


	// unregisterCallback
	private void unregisterCallback()
	{
		// The null check and the reset to null make a second call do nothing, rather than
		// unregistering the same receiver twice.
		if (settingsListener != null)
			getActivity().unregisterReceiver(settingsListener);

		settingsListener = null;
	} // unregisterCallback

} // CheckPaymentFragment
