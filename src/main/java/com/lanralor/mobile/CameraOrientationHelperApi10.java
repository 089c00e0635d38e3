/*
 * Uses the sensor mounting and facing that Camera.getCameraInfo reports for cameraId, then applies
 * the result to the camera and returns it.
 */
package com.lanralor.mobile;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

class CameraOrientationHelperApi10 extends CameraOrientationHelper {

	@Override
	public int computeDisplayOrientation(int rotation,
			int cameraId, Camera camera) {

		int result = 0;

		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		switch (rotation) {
		case Surface.ROTATION_90:
			result = 90;
			break;
		case Surface.ROTATION_180:
			result = 180;
			break;

		case Surface.ROTATION_270:
			result = 270;
			break;
		}

		// reverse angles for front cameras
		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// For a front camera, rotation 90 with sensor 270 gives (360-0)%360 = 0. The outer
			// modulo turns 360 into 0.
			result = (360 - (result + cameraInfo.orientation) % 360) % 360;
		} else {
			// For a back camera, sensor 90 at ROTATION_0 gives 90. Adding 360 keeps the value
			// non-negative.
			result = (cameraInfo.orientation - result + 360) % 360;
		}
		
		camera.setDisplayOrientation(result);
		
		return result;
	}

}
