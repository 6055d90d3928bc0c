/*
 * Shows the user that a validation mail was sent to their stored address, and waits for that
 * address to be confirmed. While the fragment is resumed, it registers for service connection
 * changes and asks SEmailValidationManager to run its validation check, with itself as the
 * listener. onPause stops the check and unregisters, so checks only run while the screen is
 * visible. The resend button repeats the payment check with the stored license serial and email.
 * Confirmation arrives in onEmailActivated, which passes the serial, license, secret and email to
 * the certificate creation screen; cancelling deletes the stored activation data.
 */
package com.bridenix.ui.createcertificate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.httprequest.CheckPayment;
import com.bridenix.httprequest.CheckPaymentResponse;
import com.bridenix.httprequest.HttpRequestUtils;
import com.bridenix.httprequest.IHttpCheckPaymentListener;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.slicense.ISEmailActivationListener;
import com.bridenix.slicense.SEmailValidationManager;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.alertdialog.ConfirmationDialogListener;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.utils.Log;

public class EmailValidationFragment extends Fragment implements ISEmailActivationListener, IHttpCheckPaymentListener, IServiceConnectivityChangedListener{


	/**
	 * Read from SEmailValidationManager in onCreateView. It is reused for the resend request and
	 * when saving the activation data, so both use the same address shown in the message.
	 */
	private String email = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.shellsafe_email_validation, container, false);

		ImageView logoImageView = rootView.findViewById(R.id.statusBarLogoImageView);
		logoImageView.setImageResource(R.drawable.shellsafe_hw_statusbar_logo);

		SEmailValidationManager sEmailValidationManager = SEmailValidationManager.getInstance(getActivity());
		email = sEmailValidationManager.getUserEmail();

		TextView messageTextView = rootView.findViewById(R.id.emailValidationMessageTextView);
		// The emailValidationEmailParam placeholder in the message is replaced by the stored
		// email. getUserEmail must not return null here, because String.replace throws on a null
		// replacement.
		String messageTxt = getString(R.string.emailValidationMessage1).replace(getString(R.string.emailValidationEmailParam), email);
		messageTextView.setText(messageTxt);

		// Resend email button

		Button resendEmailButton = rootView.findViewById(R.id.emailValidationButtonResend);

		resendEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onResendEmailAction();
			}
		});

		// Cancel button

		Button cancelButton = rootView.findViewById(R.id.emailValidationButtonCancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelEnrollmentAction();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		ServiceProvider.addServiceConnectionListener(this);

		// The check starts right away only if the service is already available. Otherwise
		// onServiceConnectionChanged starts it when the connection changes, since the listener was
		// registered just above.
		if(ServiceProvider.getService() != null){
			SEmailValidationManager.getInstance(getActivity()).startEmailValidationCheck(this);
		}

	}

	@Override
	public void onPause(){
		// Stops the check started in onResume or onServiceConnectionChanged before unregistering,
		// so no validation callbacks reach a paused fragment.
		SEmailValidationManager.getInstance(getActivity()).stopEmailValidationCheck();
		ServiceProvider.removeServiceConnectionListener(this);
		super.onPause();
	}

	private void onResendEmailAction(){
		SEmailValidationManager sEmailValidationManager = SEmailValidationManager.getInstance(getActivity());
		String serial = sEmailValidationManager.getUserLicense();

		// The result comes back through onPaymentChecked, not here. That callback dismisses the
		// progress dialog opened below, on every path.
		CheckPayment checkPayment = new CheckPayment(ServiceProvider.getSSLProvider());

		checkPayment.checkPaymentCode(this, serial, email);

		AlertDialogFactory.showProgressDialog(
				getActivity(),
				getString(R.string.certificateCreatePaymentCheckLoadingTitle),
				getString(R.string.certificateCreatePaymentCheckLoadingMessage));

	}

	//------------------------Check payment API--------------------------------

	@Override
	public void onPaymentChecked(final CheckPaymentResponse response) {

		// The work is posted to the home activity's UI thread, so dialogs are dismissed and shown
		// there whatever thread delivered the response.
		ShellsafeHomeActivity.thisActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Context thisContext = ShellsafeHomeActivity.thisActivity;

				AlertDialogFactory.dismissProgressDialog();

				HttpRequestUtils.EnrollmentErrorMessage errorMessage = null;

				// A missing response, or a null or empty serial, counts as a local error whatever
				// the status. Otherwise any status other than OK maps to the error message for
				// that status.
				if ((response == null) || (response.getSerial() == null) || response.getSerial().equalsIgnoreCase("")) {
					errorMessage = HttpRequestUtils.getErrorMessageForStatus(HttpRequestUtils.HTTP_REQUEST_STATUS.LOCAL_ERROR);

				} else {
					if (response.getStatus() != HttpRequestUtils.HTTP_REQUEST_STATUS.OK) {
						errorMessage = HttpRequestUtils.getErrorMessageForStatus(response.getStatus());
					}
				}

				if (errorMessage != null) {
					// Error response, show message
					AlertDialogFactory.showErrorDialog(
							thisContext,
							EmailValidationFragment.this.getString(errorMessage.title),
							EmailValidationFragment.this.getString(errorMessage.message),
							null);
				}else{

					// OK response
					SEmailValidationManager sEmailValidationManager = SEmailValidationManager.getInstance(getActivity());

					// Stores the returned serial, secret and license with the current email,
					// passing false as the last flag. The resend confirmation is shown only when
					// saving returns true; otherwise no dialog follows.
					if(sEmailValidationManager.saveEmailActivationData(response.getSerial(), EmailValidationFragment.this.email, response.getSecret(), response.getLicense(), false)){
						AlertDialogFactory.showMessageDialog(
								thisContext,
								thisContext.getString(R.string.emailValidationResendTitle),
								thisContext.getString(R.string.emailValidationResendMessage),
								null);
					}
				}

			}
		});
	}


	private void onCancelEnrollmentAction(){

		// Only the positive action does anything: it deletes the stored activation data and
		// removes this fragment from the home activity. Cancelling leaves the screen unchanged.
		ConfirmationDialogListener dialogListener = new ConfirmationDialogListener() {
			@Override
			public void OnConfirmationDialogActionPositive() {
				SEmailValidationManager sEmailValidationManager = SEmailValidationManager.getInstance(getActivity());
				sEmailValidationManager.removeEmailActivationData();
				ShellsafeHomeActivity.thisActivity.removeEmailActivationFragment();
			}

			@Override
			public void OnConfirmationDialogActionCancel() {

			}
		};

		AlertDialogFactory.showConfirmationDialog(
				getActivity(),
				getString(R.string.emailValidationCancelTitle),
				getString(R.string.emailValidationCancelMessage),
				dialogListener);
	}

	@Override
	public void onEmailActivated(final String userEmail, final String userSerial, final String userSecret, final String licenseCode) {

		ShellsafeHomeActivity.thisActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Log.e(getClass().getName(), "onEmailActivated");

				Bundle bundle = new Bundle();

				// The certificate creation screen reads these keys: "serial", "license", "secret",
				// "mail" and the emailActivation flag set to true. This fragment is removed before
				// that screen is shown.
				bundle.putString("serial", userSerial);
				bundle.putString("license", licenseCode);
				bundle.putString("secret", userSecret);
				bundle.putBoolean("emailActivation", true);
				bundle.putString("mail", userEmail);

				ShellsafeHomeActivity.thisActivity.removeEmailActivationFragment();

				ShellsafeHomeActivity.thisActivity.showCreateCertificateFragment(bundle);

			}
		});
	}

	@Override
	public void onServiceConnectionChanged(boolean connected) {
		// Called for each connectivity change while registered, between onResume and onPause. The
		// check is started whatever the value of connected.
		SEmailValidationManager.getInstance(getActivity()).startEmailValidationCheck(this);
	}
}
