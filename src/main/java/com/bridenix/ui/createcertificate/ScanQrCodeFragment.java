package com.bridenix.ui.createcertificate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.bridenix.R;

import java.util.regex.Pattern;

/**
 * Scans a QR code with the camera and passes its text as "qr_license" to CheckPaymentFragment.
 */
public class ScanQrCodeFragment extends Fragment{

	private CameraSource cameraSource;
	private CameraPreview cameraPreview;
	private FrameLayout cameraLayout;
	private BarcodeDetector barcodeDetector;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.shellsafe_qr_code_scanner, container, false);

		ImageView logoImageView = rootView.findViewById(R.id.statusBarLogoImageView);
		logoImageView.setImageResource(R.drawable.shellsafe_hw_statusbar_logo);

		cameraLayout = rootView.findViewById(R.id.camera_layout);

		barcodeDetector = new BarcodeDetector.Builder(getContext())
				.setBarcodeFormats(Barcode.QR_CODE)
				.build();

		// Detections are delivered off the UI thread. The release() below belongs to this
		// processor: after the first code it takes no more.
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
			private boolean released = false;

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				SparseArray<Barcode> qr_codes = detections.getDetectedItems();

				if(qr_codes.size() > 0 && !released) {
					Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(300);

					String code = qr_codes.valueAt(0).displayValue.replaceFirst(Pattern.quote("http://"), ""); //Remove http from QR code

					saveLicense(code);
					release();
				}
			}
			@Override
			public void release() {
				released = true;
			}
		});
		initializeCamera();
		return rootView;
	}

	private void saveLicense(String qr_code) {
		Bundle bundle = new Bundle();
		bundle.putString("qr_license", qr_code);
		final Fragment fragment = new CheckPaymentFragment();
		fragment.setArguments(bundle);
		// The transaction is not added to the back stack, so this fragment is destroyed and
		// onDestroy frees the camera. It is made on the UI thread while this screen is still
		// there, and may follow a saved state (app left meanwhile).
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(isAdded())
					getFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Needs cameraLayout and barcodeDetector to be set first, so it runs at the end of
	 * onCreateView.
	 */
	private void initializeCamera() {
		//Create CameraSource and CameraPreview objects
		cameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
				.setRequestedPreviewSize(640, 480)
				.setAutoFocusEnabled(true)
				.build();
		cameraPreview = new CameraPreview(getContext(), cameraSource);

		//Add camera preview to the UI
		cameraLayout.addView(cameraPreview);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(cameraSource != null) {
			cameraSource.release();
		}
		// The detector is released only while it reports itself operational.
		if((barcodeDetector != null) && (barcodeDetector.isOperational())){
			barcodeDetector.release();
		}

		// Nulling both fields stops a second onDestroy from releasing them again.
		cameraSource = null;
		barcodeDetector = null;
	}
}
