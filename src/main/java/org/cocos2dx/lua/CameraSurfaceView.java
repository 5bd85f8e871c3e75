/*
 * Shows the back camera's preview: the camera is opened when the surface is created and released
 * when it is destroyed. The preview is turned to follow the landscape side the screen is on.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Camera _camera = null;

	public CameraSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_camera = Camera.open();
		try {
			_camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		_camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (_camera != null) {
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}

	public void onResume() {
		if (_camera != null)
			_camera.startPreview();
	}

	public void onOrientationChanged(int orientation) {
		if (_camera == null)
			return;
		if (orientation == SystemManager.ORIENTATION_LEFT)
			_camera.setDisplayOrientation(180);
		else if (orientation == SystemManager.ORIENTATION_RIGHT)
			_camera.setDisplayOrientation(0);
	}
}
