/*
 * Sets the camera preview's display orientation for a screen rotation and returns it. create picks
 * the API 10 subclass on GINGERBREAD_MR1 or later and the legacy one otherwise.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraOrientationHelper {
	public static CameraOrientationHelper create(final Context ctx) {
		CameraOrientationHelper helper;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			helper = new CameraOrientationHelperApi10();
		} else {
			helper = new CameraOrientationHelperLegacy();
		}
		
		return helper;
	}
	
	public int computeDisplayOrientation(int rotation, int cameraId, Camera camera) {
		int result = 0;

		// Unknown rotations stay 0. The formula below equals the API 10 back-camera formula with a
		// sensor orientation of 90: ROTATION_0 gives 90, ROTATION_90 gives 0, and ROTATION_270
		// gives (90-270+360)%360 = 180.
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

		// let the camera know how we're rotated
		result = (90 - result + 360) % 360;

		camera.setDisplayOrientation(result);
		
		return result;
	}
}
