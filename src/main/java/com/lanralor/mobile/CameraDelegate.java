package com.lanralor.mobile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.util.DbLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Capture flow: takePhoto autofocuses in auto or macro mode, then onAutoFocus calls takePicture,
 * then onPictureTaken starts a TimestampPhotoTask, and the task reports back through onPhotoSaved
 * or onPhotoError.
 */
public class CameraDelegate implements Camera.AutoFocusCallback,
		Camera.PictureCallback, TimestampCallback {

	/** The camera object. */
	public Camera camera;

	/** Reference to the host activity. */
	Context context;

	/**
	 * The photo-taking listener set by the host activity to receive photos as
	 * they are processed.
	 */
	PhotoResultListener photoResultListener;

	/** Audio manager, for getting sound mode settings. */
	private AudioManager audioManager;

	/** Are we ready to take a picture? */
	boolean previewReady = false;

	/** Are we busy capturing? */
	boolean capturing = false;

	/** The photo metadata to include with the photo that we are about to take. */
	private PicMetaData pendingMetaData;

	/** Should we add a timestamp to photos? */
	private boolean timestampPhoto = false;

	/** Date formatter for the photo timestamp. */
	private SimpleDateFormat timestampFormat;

	/** Photo rotation amount, for correcting some photo orientations. */
	private int orientation = 0;

	/** Camera zoom level... */
	int zoomLevel = 0;

	/** Does this camera support zoom? */
	private boolean zoomSupported = false;

	/**
	 * Does this camera support smooth (continuous) zoom? (Just interested in
	 * knowing.)
	 */
	private boolean smoothZoomSupported = false;

	/** Should we bother checking for zoomSupported? */
	boolean zoomEnabled = true;

	/** Samsung models that need camera workarounds. */
	boolean samsungDevice;

	/** Shutter callback; null when the ringer is silent or on vibrate. */
	private CameraShutterCallback shutterCallback = new CameraShutterCallback(
			this);

	/**
	 * The camera's parameters are read once and reused until paramsDirty is set. Callers change
	 * this shared object and then pass it to applyParameters.
	 */
	private Camera.Parameters cachedParams;

	private boolean paramsDirty = true;

	private int pictureWidth = 0;
	private int pictureHeight = 0;

	/** Listens for camera "zoom changed events". */
	private Camera.OnZoomChangeListener zoomChangeListener = new CameraZoomListener(this);

	/** Listens for camera "focus changed events". */
	private Camera.AutoFocusCallback autoFocusListener = new CameraAutoFocusCallback(this);

	/** Camera preview callback. */
	private Camera.PreviewCallback previewCallback = new CameraPreviewCallback(this);

	/** Called whenever a camera error occurs while taking a picture. */
	private Camera.ErrorCallback errorCallback = new CameraErrorCallback(this);

	/**
	 * Construct an instance of CameraDelegate.
	 * 
	 * @param context
	 *            the activity containing the camera surface.
	 * @param photoResultListener
	 *            who to send the photo information to.
	 */
	public CameraDelegate(Context context,
			PhotoResultListener photoResultListener) {

		this.context = context;
		this.photoResultListener = photoResultListener;

		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// The ringer mode is checked only here. A later change to silent or vibrate does not drop
		// the shutter callback.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			shutterCallback = null;

		timestampFormat = new SimpleDateFormat("M/d/yy h:mm a");
		// Timestamps always use this fixed zone, not the device's zone.
		timestampFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"));

		try {
			// The second read overwrites the first, so the value from the literal
			// "photo_timestamp" key is the one used. If the second read throws, the first value
			// stays.
			timestampPhoto = PreferenceManager.getDefaultSharedPreferences(
					this.context).getBoolean(
					ConfigKey.photo_timestamp.toString(), false);
			Log.d("CameraDelegate", "mTimestampPhoto: " + timestampPhoto);
			timestampPhoto = PreferenceManager.getDefaultSharedPreferences(
					this.context).getBoolean("photo_timestamp", false);
			Log.d("CameraDelegate", "mTimestampPhoto: " + timestampPhoto);
		} catch (ClassCastException e) {
			Toast.makeText(
					this.context,
					"Error: timestamp_on_photo_textsize_dip must be an integer!",
					Toast.LENGTH_LONG).show();
			DbLogger.addLog(this.context.getContentResolver(),
					"Error: timestamp_on_photo_textsize_dip must be an integer!");
		}

		// Only exact model strings match. The flag gates the 2048x1536 size, the crop in
		// onPictureTaken, the torch workaround and the autofocus cancel after focusing.
		samsungDevice = Build.MODEL.equals("GT-I9500")
				|| Build.MODEL.equals("GT-I9505")
				|| Build.MODEL.equals("SCH-I545")
				|| Build.MODEL.equals("SGH-I337")
				|| Build.MODEL.equals("SGH-M919")
				|| Build.MODEL.equals("SPH-L720")
				|| Build.MODEL.equals("SAMSUNG-SGH-I337")
				|| Build.MODEL.equals("SCH-R970");
	}

	/**
	 * Does nothing without a camera. A rejected parameter set is only logged and never thrown.
	 * paramsDirty is set even on failure, so the next read shows what the camera actually holds.
	 */
	private void applyParameters(Camera.Parameters p) {
		if (camera != null) {
			try {
				camera.setParameters(p);
			} catch (RuntimeException e) {
				DbLogger.addLog(context.getContentResolver(),
						"Error setting camera params.");
				e.printStackTrace();
			}
			paramsDirty = true;
		}
	}

	/**
	 * The request is first turned to landscape, with r = long side / short side. Sizes within
	 * about 10% of r that fit inside the request are kept, and the largest of these wins. For
	 * example, a 1280x720 request has r = 1.778, so 1280x720 is kept and 640x480 (d = 1.333) is
	 * skipped. If nothing matches, the request is set unchanged. If the camera lists no sizes, 0x0
	 * is set. This method always returns true.
	 */
	private boolean choosePreviewSize(int setWidth, int setHeight,
			Camera.Parameters params) {

		int width, height, resizeWidth, resizeHeight, sizeWidth, sizeHeight;
		float r, d;

		if (setWidth > setHeight) {
			width = setWidth;
			height = setHeight;
			r = (float) setWidth / (float) setHeight;
		} else {
			width = setHeight;
			height = setWidth;
			r = (float) setHeight / (float) setWidth;
		}

		resizeWidth = 0;
		resizeHeight = 0;
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes == null) {
			setWidth = 0;
			setHeight = 0;
		} else {
			Camera.Size psize = null;
			for (Camera.Size size : sizes) {
				sizeWidth = size.width;
				sizeHeight = size.height;
				d = r / ((float) sizeWidth / (float) sizeHeight);

				if (d > 1.1 || d < 0.9)
					continue;

				if (sizeWidth <= width && sizeHeight <= height) {
					// A size replaces the current pick only if it is at least as large in both
					// dimensions.
					if (psize == null
							|| (sizeWidth >= resizeWidth && sizeHeight >= resizeHeight)) {
						resizeWidth = sizeWidth;
						resizeHeight = sizeHeight;
						psize = size;
					}
				}
			}
			if (psize != null) {
				setWidth = resizeWidth;
				setHeight = resizeHeight;
			}
		}

		params.setPreviewSize(setWidth, setHeight);

		Log.d("CameraDelegate", "previewSize: " + setWidth + "x" + setHeight);

		return true;
	}

	private void takePicture(PicMetaData metaData) {
		capturing = true;
		if (camera == null) {
			DbLogger.addLog(context.getContentResolver(),
					"mCamera is NULL, could not takePic");
			Toast.makeText(
					context,
					"Could not access camera, you may need to restart the application.",
					Toast.LENGTH_LONG).show();
			capturing = false;
		} else if (!previewReady) {
			Toast.makeText(context, "Please wait for the preview to initialize.",
					Toast.LENGTH_SHORT).show();
			capturing = false;
		} else {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"doCapture(): cannot get camera params!");
			} else {
				// set the coordinates which may have changed...
				if (metaData != null && metaData.location != null) {
					p.setGpsLatitude(metaData.location.getLatitude());
					p.setGpsLongitude(metaData.location.getLongitude());
					p.setGpsAltitude(metaData.location.getAltitude());
					p.setGpsTimestamp(System.currentTimeMillis());
				}
				applyParameters(p);
				pendingMetaData = metaData;
				camera.setErrorCallback(errorCallback);
				// This object is registered as both the raw and the JPEG callback, so
				// onPictureTaken can run twice per shot. pendingMetaData must be set before this
				// call so those callbacks see it, and previewReady is cleared because the preview
				// stops once a picture is taken.
				camera.takePicture(shutterCallback, this, this);
				previewReady = false;
			}
		}
	}

	/**
	 * A saved photoWidth/photoHeight of at least 640x480 wins. Otherwise the method picks the
	 * supported size that is closest to, but not below, the configured defaults, or else the
	 * smallest size that is at least 640 wide. Either choice is saved, so the next call takes the
	 * saved path. The method returns false only when no sizes are offered.
	 */
	private boolean pickPhotoResolution(Camera.Parameters p) {
		boolean result = false;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		int width = settings.getInt("photoWidth", 0);
		int height = settings.getInt("photoHeight", 0);

		if (width >= 640 && height >= 480) {
			Log.i("CameraDelegate", "Chose saved resolution: " + width + " "
					+ height);
			// For the listed Samsung models, a saved width below 2048 is raised to 2048x1536 on
			// the camera, but the saved values are left as they were.
			if (samsungDevice && width < 2048)
				p.setPictureSize(2048, 1536);
			else
				p.setPictureSize(width, height);
			pictureWidth = width;
			pictureHeight = height;
			result = true;
		} else {
			int defaultWidth = settings.getInt(
					ConfigKey.default_photo_res_width.toString(), 0);
			int defaultHeight = settings.getInt(
					ConfigKey.default_photo_res_height.toString(), 0);
			Log.d("CameraDelegate", "Default resolution is: " + defaultWidth
					+ " " + defaultHeight);

			Camera.Size smallest = null;

			Camera.Size[] resolutions = getPhotoSizes();
			if (resolutions != null) {
				Camera.Size closest = null;
				for (Camera.Size size : resolutions) {
					// Unset defaults read as 0, so every size qualifies and the smaller one is
					// kept.
					if (size.width >= defaultWidth
							&& size.height >= defaultHeight) {
						if (closest == null)
							closest = size;
						else if (size.width < closest.width
								|| size.height < closest.height)
							closest = size;
					}
					// smallest size with a width of at least 640, if any
					if (smallest == null)
						smallest = size;
					else if (size.width >= 640
							&& (size.width < smallest.width || smallest.width < 640))
						smallest = size;
				}
				settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				if (closest != null) {
					Log.i("CameraDelegate", "Chose closest resolution: "
							+ closest.width + " " + closest.height);
					p.setPictureSize(closest.width, closest.height);
					pictureWidth = closest.width;
					pictureHeight = closest.height;
					editor.putInt("photoWidth", closest.width).commit();
					editor.putInt("photoHeight", closest.height).commit();
					result = true;
				} else if (smallest != null) {
					Log.i("CameraDelegate", "Chose smallest resolution: "
							+ smallest.width + " " + smallest.height);
					p.setPictureSize(smallest.width, smallest.height);
					pictureWidth = smallest.width;
					pictureHeight = smallest.height;
					editor.putInt("photoWidth", smallest.width).commit();
					editor.putInt("photoHeight", smallest.height).commit();
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the shared cached object, or null without a camera. The camera is read again only
	 * after applyParameters.
	 */
	final Camera.Parameters getParameters() {
		Camera.Parameters result;
		if (camera != null) {
			if (paramsDirty) {
				cachedParams = camera.getParameters();
			}
			paramsDirty = false;
			result = cachedParams;
		} else {
			result = null;
		}
		return result;
	}

	/** Open the camera and check zoom support. */
	public void openCamera() {
		try {
			// Any failure here is logged and shown, and the method returns without touching zoom
			// support.
			camera = Camera.open();
		} catch (Exception e) {
			DbLogger.addLog(context.getContentResolver(),
					"Camera.open() failed: " + e.getMessage());
			Toast.makeText(
					context,
					"Camera access failed, you may need to restart this application.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (camera != null) {

			// Check zoom support.
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot check zoom support: cannot get camera params!");
				zoomSupported = false;
				smoothZoomSupported = false;
			} else {
				zoomSupported = p.isZoomSupported();
				smoothZoomSupported = p.isSmoothZoomSupported();
			}

			// Set listener for zoom change events.
			camera.setZoomChangeListener(zoomChangeListener);
		}
	}

	/**
	 * Set the camera zoom level.
	 * 
	 * @param zoomLevel
	 *            the new zoom level in the range [0, the maximum zoom level].
	 */
	public void setZoom(int zoomLevel) {
		try {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot set zoom: cannot get camera params!");
			} else if (zoomEnabled && zoomSupported) {
				int maxZoom = p.getMaxZoom();
				// An out-of-range level is silently ignored and zoomLevel keeps its old value.
				if (zoomLevel <= maxZoom && zoomLevel >= 0) {

					// The focus is reset before the zoom changes, unless a shot or focus call waits
					// on its callback.
					if (!capturing)
						camera.cancelAutoFocus();

					this.zoomLevel = zoomLevel;

					p.setZoom(this.zoomLevel);
					applyParameters(p);
				}
			}
		} catch (Exception e) {
			DbLogger.addLog(context.getContentResolver(),
					"Camera zoomIn failed: " + e.getMessage());
			return;
		}
	}

	/**
	 * Set the photo size.
	 * 
	 * @param width
	 *            the new photo width.
	 * @param height
	 *            the new photo height.
	 */
	public void setPhotoSize(int width, int height) {
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot set photo size: cannot get camera params!");
			} else {
				p.setPictureSize(width, height);
				applyParameters(p);

				// Save the photo size for the next time the camera is opened:
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();

				// Saved here so that pickPhotoResolution restores this size the next time the
				// camera is configured.
				editor.putInt("photoWidth", width)
						.commit();
				editor.putInt("photoHeight", height)
						.commit();

				// These values drive the crop decision in onPictureTaken.
				this.pictureWidth = width;
				this.pictureHeight = height;
			}
		}
	}

	/**
	 * Configure the camera.
	 * 
	 * @param width
	 *            the preview width.
	 * @param height
	 *            the preview height.
	 * @param rotation
	 *            the display rotation, used for the display orientation.
	 */
	public void configureCamera(int width, int height, int rotation) {
		// Obtain the default values for camera parameters.
		if (camera == null)
			Log.e("CameraDelegate", "mCamera is NULL, cannot setParameters()!");
		else {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot set default params: cannot get camera params!");
			} else {
				// flash mode and focus mode must be kept by user settings.

				// no thumbnail please
				p.setJpegThumbnailSize(0, 0);

				// photo format
				p.setPictureFormat(ImageFormat.JPEG);

				// photo quality - 80% or 90% if timestamping
				if (timestampPhoto)
					p.setJpegQuality(90);
				else
					p.setJpegQuality(80);

				// reset the previous user-set flash mode:
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				// A saved flash mode is restored. Without one, the camera's current mode is saved
				// so that later opens reuse it.
				String flashmode = settings.getString("flashMode", null);
				if (flashmode != null)
					p.setFlashMode(flashmode);
				else {
					flashmode = p.getFlashMode();
					if (flashmode != null) {
						settings.edit()
								.putString("flashMode", flashmode).commit();
					}
				}

				// reset the previous user-set focus mode:
				String focusmode = settings.getString("focus_mode", null);
				// Focus mode follows the same restore-or-save rule as flash mode.
				if (focusmode != null)
					p.setFocusMode(focusmode);
				else {
					isAutoFocusSupported();
					focusmode = p.getFocusMode();
					if (focusmode != null) {
						settings.edit()
								.putString("focus_mode", focusmode).commit();
					}
				}

				// preview size: choose a consistent aspect ratio for the given
				// target ratio (++ sizes < target ++ number of pixels)
				choosePreviewSize(width, height, p);

				// Choose a resolution.
				if (!pickPhotoResolution(p)) {
					DbLogger.addLog(context.getContentResolver(),
							"pickPhotoResolution returned false");
					Toast.makeText(context,
							"Could not pick a valid camera resolution",
							Toast.LENGTH_LONG).show();
				}

				// Check the orientation.
				orientation = CameraOrientationHelper.create(context)
						.computeDisplayOrientation(rotation, 0, camera);

				try {
					// All changes from this method are applied together in this single call.
					applyParameters(p);
				} catch (RuntimeException e) {
					String message = "Invalid camera parameter, MESSAGE: "
							+ e.getMessage() + ", CAUSE: " + e.getCause();
					DbLogger.addLog(context.getContentResolver(), message);
					StackTraceElement[] stackTrace = e.getStackTrace();
					if (stackTrace != null && stackTrace.length > 0)
						message += ", STACKTRACE: "
								+ stackTrace[0].toString();
					Log.e("CameraDelegate", message);
				}
			}
		}
	}

	@Override
	public void onPhotoSaved(long processedPhotoId, Bitmap photo,
			byte[] jpegData, String errorMessage) {
		if (errorMessage != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(errorMessage);
			builder.setPositiveButton("OK", new DismissDialogListener(this));
			builder.show();
		}
		// The listener always gets true, even when an error dialog was shown.
		photoResultListener.onPhotoReady(true, processedPhotoId, photo,
				jpegData);
	}

	/** Set the camera preview surface */
	public void setPreviewDisplay(SurfaceHolder sh) throws IOException {
		if (camera != null && sh != null) {
			camera.setPreviewDisplay(sh);
		}
	}

	/**
	 * Take a photo, pending successful focus if applicable.
	 * 
	 * @param metaData
	 *            the photo metadata.
	 */
	public void takePhoto(PicMetaData metaData) {
		pendingMetaData = metaData;

		String mode = null;
		// Calls made while a capture or focus is in progress are ignored.
		if (camera != null && !capturing) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"takePhoto(): cannot get camera params!");
			} else {
				mode = p.getFocusMode();
				if (mode == null) {
					DbLogger.addLog(context.getContentResolver(),
							"CameraDelegate.takePhoto() params.getFocusMode() returned null");
				}
				p.getFlashMode();
			}

			// Take the picture (after autofocusing if applicable).
			capturing = true;
			// Only auto and macro modes wait for focus. Every other mode shoots at once.
			if (mode != null
					&& (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode
							.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
				capturing = true;
				try {
					camera.autoFocus(this);
				} catch (Exception e) {
					DbLogger.addLog(context.getContentResolver(),
							"Auto focus failed while taking photo.");
					e.printStackTrace();
					// If autofocus cannot start, the photo is taken unfocused instead.
					takePicture(metaData);
				}
			} else {
				capturing = true;
				takePicture(metaData);
			}
		}
	}

	public void setFlashMode(String flashMode) {
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot set flash mode: cannot get camera params!");
			} else {
				// For the listed Samsung models, torch is reached by first switching to off, which
				// is also saved, and then to torch.
				if (samsungDevice
						&& flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH))
					setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				p.setFlashMode(flashMode);
				applyParameters(p);

				// save the user-set flash mode for the next time the camera
				// is opened:
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("flashMode", flashMode)
						.commit();
			}
		}
	}

	public String getFlashMode() {
		String flashMode = null;
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot get flash mode: cannot get camera params!");
			} else {
				flashMode = p.getFlashMode();
			}
		}
		return flashMode;
	}

	public void setFocusMode(String focusMode) {
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot set focus mode: cannot get camera params!");
			} else {
				p.setFocusMode(focusMode);
				applyParameters(p);

				// save the user-set focus mode for the next time the camera
				// is opened:
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("focus_mode", focusMode)
						.commit();

				// The focus is reset after a new focus mode is applied, unless a shot or focus
				// call waits on its callback.
				if (!capturing)
					this.camera.cancelAutoFocus();
			}
		}
	}

	public int getMaxZoom() {
		int maxZoom = 0;
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot set flash mode: cannot get camera params!");
			} else {
				maxZoom = p.getMaxZoom();
			}
		}
		return maxZoom;
	}

	@Override
	public void onPhotoError(String errorMessage) {
		if (errorMessage != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(errorMessage);
			builder.show();
		}
	}

	/** Is zoom supported? */
	public boolean isZoomSupported() {
		return zoomSupported;
	}

	/** Is auto focus supported? */
	public boolean isAutoFocusSupported() {
		boolean result = false;
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot check for auto focus support: cannot get camera params!");
			} else {
				List<String> modes = p.getSupportedFocusModes();
				result = modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
		return result;
	}

	/** Are we busy taking a photo? */
	public boolean isCapturing() {
		return capturing;
	}

	/** Start the preview, stopping a running one first. */
	public void startPreview() {
		try {
			if (camera != null) {
				// The preview is stopped first only if it was marked ready.
				if (previewReady) {
					camera.stopPreview();
				}
				// The one-shot callback is registered again on every start, because it fires for a
				// single frame only.
				camera.setOneShotPreviewCallback(previewCallback);
				camera.startPreview();
			}
		} catch (Exception e) {
			DbLogger.addLog(context.getContentResolver(),
					"Could not start camera preview.");
			Toast.makeText(
					context,
					"Could not start the camera preview.  "
							+ "You may need to disable the notification bar in the Lanralor preferences.",
					Toast.LENGTH_LONG).show();
		}
	}

	/** Stop the preview. */
	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
		previewReady = false;
	}

	/** Release the camera. */
	public void release() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/** Trigger camera autofocus. */
	public void focus() {
		if (camera != null && !capturing) {
			try {
				Camera.Parameters p = getParameters();
				if (p == null) {
					DbLogger.addLog(context.getContentResolver(),
							"Cannot focus camera: cannot get camera params!");
				} else {
					String mode = p.getFocusMode();
					if (mode == null) {
						DbLogger.addLog(context.getContentResolver(),
								"CameraDelegate.focus() params.getFocusMode() returned null");
					} else {
						if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
								|| mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
							// capturing stays set until something else clears it, and until then
							// it blocks takePhoto and focus.
							capturing = true;
							camera.autoFocus(autoFocusListener);
						}
					}
				}
			} catch (Exception e) {
				DbLogger.addLog(context.getContentResolver(),
						"CameraDelegate.focus() exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Get the current camera focus mode, or null if not set or if there is a
	 * problem.
	 * 
	 * @return the focus mode or null.
	 */
	public String getFocusMode() {
		String mode = null;
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot get focus mode: cannot get camera params!");
			} else {
				mode = p.getFocusMode();
				if (mode == null) {
					DbLogger.addLog(context.getContentResolver(),
							"CameraDelegate.getFocusMode() params.getFocusMode() returned null");
				}
			}
		}
		return mode;
	}

	/**
	 * Get the current photo size, or null if there is a problem.
	 * 
	 * @return the photo size or null.
	 */
	public Camera.Size getPictureSize() {
		Camera.Size res = null;
		if (camera != null) {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot get photo size: cannot get camera params!");
			} else {
				res = p.getPictureSize();
			}
		}
		return res;
	}

	/**
	 * Return a list of the supported saved picture flash modes.
	 * 
	 * @return the list of supported flash modes for saved pictures, or an
	 *         empty array if there is a problem.
	 */
	public String[] getFlashModes() {
		String[] flashOptions = new String[0];
		try {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot get flash options: cannot get camera params!");
			} else {
				List<String> modes = p.getSupportedFlashModes();
				if (modes != null)
					flashOptions = modes.toArray(new String[modes.size()]);
			}
		} catch (Exception e) {
			DbLogger.addLog(context.getContentResolver(),
					"CameraDelegate.getFlashOptions() exception: " + e.getMessage());
		}
		return flashOptions;
	}

	/**
	 * Get available focus modes.
	 * 
	 * @return list of available focus modes
	 */
	public String[] getFocusModes() {
		String[] focusModes = new String[0];
		try {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot get focus options: cannot get camera params!");
			} else {
				List<String> modes = p.getSupportedFocusModes();
				if (modes == null) {
					DbLogger.addLog(context.getContentResolver(),
							"CameraDelegate.getFocusOptions() params.getSupportedFocusModes() returned null");
				} else {
					// Only these five modes are offered, always in this order, and any other
					// supported mode is left out.
					List<String> supportedModes = new ArrayList<String>();
					if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
						supportedModes
								.add(Camera.Parameters.FOCUS_MODE_AUTO);
					if (modes.contains(Camera.Parameters.FOCUS_MODE_EDOF))
						supportedModes.add(Camera.Parameters.FOCUS_MODE_EDOF);
					if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
						supportedModes
								.add(Camera.Parameters.FOCUS_MODE_FIXED);
					if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
						supportedModes
								.add(Camera.Parameters.FOCUS_MODE_INFINITY);
					if (modes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
						supportedModes
								.add(Camera.Parameters.FOCUS_MODE_MACRO);
					focusModes = supportedModes.toArray(new String[supportedModes
							.size()]);
				}
			}
		} catch (Exception e) {
			DbLogger.addLog(context.getContentResolver(),
					"CameraDelegate.getFocusOptions() exception: " + e.getMessage());
		}
		return focusModes;
	}

	/**
	 * Get available photo sizes.
	 * 
	 * @return list of available photo sizes.
	 */
	public Camera.Size[] getPhotoSizes() {
		Camera.Size[] sizes;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean enable = settings.getBoolean(
				ConfigKey.enable_photo_res_selection.toString(), false);

		// When selection is disabled, only 640x480 is offered; without a camera, nothing is.
		if (!enable && camera != null)
			sizes = new Camera.Size[] { camera.new Size(640, 480) };
		else if (camera == null)
			sizes = new Camera.Size[0];
		else {
			Camera.Parameters p = getParameters();
			if (p == null) {
				DbLogger.addLog(context.getContentResolver(),
						"Cannot get photo sizes: cannot get camera params!");
				sizes = new Camera.Size[0];
			} else {

				List<Camera.Size> supportedPictureSizes = p
						.getSupportedPictureSizes();

				List<Camera.Size> list = new ArrayList<Camera.Size>();
				List<Camera.Size> list43 = new ArrayList<Camera.Size>();

				// Create a margin of error for determining 4:3 resolutions
				// and limit to a max of 5.1Mpixels.
				int maxPixels = 5100000;
				int mindim = 480;
				int minsize = 640;
				double ratio43 = 4. / 3.; // == 1.3333333333333
				double minMatch = 0.995; // at most 0.5% difference
				double error, ratio;
				int width, height, area;
				for (Camera.Size size : supportedPictureSizes) {
					if (size.width >= minsize && size.height >= mindim) {
						list.add(size);

						// error is the smaller ratio divided by the larger, so it is at most 1.
						// For example, 1920x1080 gives 1.333 / 1.778 = 0.75 and is rejected, while
						// 2592x1944 gives exactly 1.
						ratio = (double) size.width / (double) size.height;
						if (ratio > ratio43)
							error = ratio43 / ratio;
						else
							error = ratio / ratio43;

						width = size.width;
						height = size.height;
						area = width * height;

						if (error >= minMatch && area <= maxPixels) {
							list43.add(size);
							Log.i("CameraDelegate", "Found 4:3 resolution (VGA - 5M): "
									+ width + " x " + height + " (" + area + ")");
						}
					}
				}

				Camera.Size vga = camera.new Size(640, 480);
				// These 0x0 sizes have area 0, so the first size in a band always replaces them. A
				// band with no match stays 0x0 and is left out below.
				Camera.Size one = camera.new Size(0, 0); // 1Mpix
				Camera.Size three = camera.new Size(0, 0); // 3Mpix
				Camera.Size five = camera.new Size(0, 0); // 5Mpix

				// Determine the largest 4:3 sizes for resolutions
				// approximating 1Mpix, 3Mpix and 5Mpix. The VGA size is
				// always offered.
				double lowbound, upbound;
				// Bands are [900000, 2000000) for 1M, [2900000, 4000000) for 3M and [4900000,
				// 5100000) for 5M, and the largest size in each band wins. For example, 1600x1200
				// = 1920000 goes to 1M, 2048x1536 = 3145728 to 3M and 2592x1944 = 5038848 to 5M.
				// Sizes between the bands are never offered.
				for (Camera.Size size : list43) {

					// pixel bounds
					lowbound = 900000;
					upbound = 2000000;
					area = size.width * size.height;

					if (lowbound <= area && area < upbound) {
						if (area > one.width * one.height)
							one = size;
						continue;
					}

					lowbound += 2000000;
					upbound += 2000000;
					if (lowbound <= area && area < upbound) {
						if (area > three.width * three.height)
							three = size;
						continue;
					}

					lowbound += 2000000;
					upbound += 1100000;
					if (lowbound <= area && area < upbound) {
						if (area > five.width * five.height)
							five = size;
					}
				}

				Log.i("CameraDelegate",
						"4:3 sizes: 1M = " + one.width + " x " + one.height
								+ " (" + (one.width * one.height) + "), 3M = "
								+ three.width + " x " + three.height + " ("
								+ (three.width * three.height) + "), 5M = "
								+ five.width + " x " + five.height + " ("
								+ (five.width * five.height) + ")");

				list = new ArrayList<Camera.Size>();
				// VGA always comes first, followed by the 1M, 3M and 5M picks in that order.
				list.add(vga);
				if (one.width > 0 && one.height > 0)
					list.add(one);
				if (three.width > 0 && three.height > 0)
					list.add(three);
				if (five.width > 0 && five.height > 0)
					list.add(five);
				sizes = list.toArray(new Camera.Size[list.size()]);
			}
		}
		return sizes;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (this.samsungDevice) {
			this.camera.cancelAutoFocus();
		}
		// The picture is taken whether focusing succeeded or not.
		takePicture(this.pendingMetaData);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Without metadata the shot is dropped and capturing is cleared, so a new attempt can
		// start.
		if (pendingMetaData == null) {
			Log.e("CameraDelegate", "Could not save picture, missing metadata.");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Could not save picture, missing key1 metadata");
			builder.show();
			capturing = false;
		} else {
			// The raw callback delivers null data when no raw buffer is available, so this check
			// lets only a call that carries image bytes start processing.
			if (data != null) {
				// pictureWidth is the size last asked for through setPhotoSize or
				// pickPhotoResolution; listed Samsung models crop below 2048.
				boolean cropForDevice = samsungDevice && pictureWidth < 2048;
				
				TimestampPhotoTask task = new TimestampPhotoTask(this, context, data,
						timestampPhoto, cropForDevice, orientation, pictureWidth, pictureHeight);
				task.execute(this.pendingMetaData);

				ContentValues value = new ContentValues();
				value.put("unpublished", 1);
				// Marks the work order whose workOrderId equals key1 as unpublished once a shot is
				// taken.
				int numRowsUpdated = context.getContentResolver().update(
						WorkOrderProvider.contentUri, value,
						"workOrderId=?",
						new String[] { pendingMetaData.getKey1() });
				Log.d("CameraDelegate", "WorkOrder.unpublished updated rows count "
						+ numRowsUpdated);
				// We can start preview already.
				startPreview();

				// capturing is cleared while the task may still be running, so a new shot can
				// start before the previous photo is saved.
				capturing = false;
			}
		}
	}
}
