package com.aldenor.orpheodroidui.stop.ar;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live preview of the back camera behind the AR labels. The preview starts when the surface exists
 * and turns with the screen; stop() ends it and releases the camera.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraView";

	private Activity activity;
	private Camera camera;

	public CameraView(Activity activity, Context context, Camera camera) {
		super(context);
		this.activity = activity;
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.setDisplayOrientation(getDisplayOrientation());
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Could not start the camera preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The screen may have turned since the preview started.
		if (camera != null) {
			camera.setDisplayOrientation(getDisplayOrientation());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Stops the preview and releases the camera; the view shows nothing afterwards.
	 */
	public void stop() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Clockwise rotation to give the preview so it is upright on screen: the back camera's mounting
	 * angle minus the screen rotation. A sensor mounted at 90 degrees gives 90 in portrait and 0 in
	 * landscape (rotation 90).
	 */
	private int getDisplayOrientation() {
		int screenDegrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				screenDegrees = 90;
				break;
			case Surface.ROTATION_180:
				screenDegrees = 180;
				break;
			case Surface.ROTATION_270:
				screenDegrees = 270;
				break;
		}
		// The last back camera, the one StopARActivity.getCameraInstance() ends up with
		int cameraDegrees = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraDegrees = info.orientation;
			}
		}
		return (cameraDegrees - screenDegrees + 360) % 360;
	}
}
