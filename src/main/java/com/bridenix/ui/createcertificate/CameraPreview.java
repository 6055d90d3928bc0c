package com.bridenix.ui.createcertificate;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bridenix.utils.Log;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera picture of a CameraSource while its surface exists; the source runs (and feeds
 * its detector) only as long.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final CameraSource cameraSource;

	public CameraPreview(Context context, CameraSource cameraSource) {
		super(context);
		this.cameraSource = cameraSource;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			cameraSource.start(holder);
		} catch (IOException | RuntimeException e) {
			// No camera, or no permission for it: the screen stays without a picture.
			Log.e(getClass().getName(), "Camera not started: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		cameraSource.stop();
	}
}
