/*
 * Drives the camera screen under Robolectric and reaches it the way a user does. setUp seeds the
 * device settings, a GPS provider, login preferences and one work order with two services.
 * cameraIntent clicks a service on the details screen to get the camera's intent, and openCamera
 * starts the screen and feeds it a surface, a preview frame and a GPS fix. Each shot completes
 * through the shadow camera's autofocus callback; focusAndSave then polls until the uploads table
 * and the review image change, because the save finishes off the main thread. DeviceCamera reads
 * the static jpeg that setUp fills, so setUp must run before any shot.
 */
package com.lanralor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.SurveyProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.dialogs.DialogFactory;
import com.lanralor.mobile.model.ConfigLoader;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.GpsTrackingManager;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.CryptoUtil;
import com.lanralor.mobile.view.PhotoViewPagerActivity;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;
import com.lanralor.mobile.view.WorkOrderMapActivity;
import com.lanralor.survey.SurveyActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanralor.survey.ShadowManagedDialogs;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J13 and J14: the camera screen as the details screen opens it, with Robolectric's camera as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraActivityTest.DeviceCamera.class, ShadowManagedDialogs.class})
public class CameraActivityTest
{
	/** The device's camera: zoom, three focus modes and torch; a shot gives no raw buffer and a JPEG. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera
	{
		/**
		 * Filled once per test by setUp; every JPEG callback receives this same array, so each
		 * shot in a test saves the same 640x480 image.
		 */
		static byte[] jpeg;
		/**
		 * Robolectric injects the Camera this shadow stands for; takePicture hands it back to the
		 * callbacks as their camera argument.
		 */
		@RealObject Camera camera;

		@Implementation
		protected Camera.Parameters getParameters()
		{
			// The extra keys are written only while max-zoom is missing, so a later read does not
			// write the capability lists over again.
			Camera.Parameters p = super.getParameters();
			if (p.get("max-zoom") == null) {
				p.set("zoom-supported", "true");
				// A max-zoom of 4 becomes the zoom bar's maximum, which cameraControls checks
				// before moving it to 3.
				p.set("max-zoom", "4");
				// cameraControls relies on this order: item 2 of the focus list gives macro, and
				// item 3 of the flash list below gives torch.
				p.set("focus-mode-values", "auto,infinity,macro");
				p.set("flash-mode-values", "auto,on,off,torch");
			}
			return p;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg)
		{
			// The three callbacks run at once, on the calling thread, in the order shutter, raw,
			// jpeg; none may be null here, and the raw one always gets null data.
			shutter.onShutter();
			raw.onPictureTaken(null, camera);
			jpg.onPictureTaken(jpeg, camera);
		}
	}

	// app and locationManager are set in setUp; camera and controller only once openCamera or the
	// survey test has built the screen, which surfaceUp, previewFrame and focusAndSave all need.
	private Application app;
	private LocationManager locationManager;
	private CameraActivity camera;
	private ActivityController<CameraActivity> controller;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The singletons would keep the previous test's application.
		for (Class<?> c : new Class<?>[] {CertifiedLocationManager.class, GpsTrackingManager.class, DialogFactory.class, UserInfo.class}) {
			// Each of these classes must declare a static field named instance, or
			// ReflectionHelpers throws before any test runs.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		// A sensor mounted at 90 degrees: takeStampedPhoto expects the 640x480 JPEG to be saved
		// 480 wide after rotation.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// A new TYPE_INT_RGB image is all zero pixels, so the JPEG is a plain black frame; only
		// its size matters to the assertions.
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		DeviceCamera.jpeg = jpeg.toByteArray();
		// Mock locations off, automatic time and time zone on, airplane mode off: the state in
		// which the screen accepts a shot. The refusal test turns each of these the other way.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
		setting("auto_time", 1);
		setting("auto_time_zone", 1);
		setting("airplane_mode_on", 0);
		locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// With GPS enabled, the fix that openCamera simulates reaches the screen's location
		// listener.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// As the login leaves them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("created_by", "acme")
				.putString("created_by_subuser", "tech1@example.com").commit();

		// The work order's own point, 30.2672 and -97.7431, is the one the map intent carries in
		// cameraControls; the photo row gets the device's fix instead.
		app.getContentResolver().insert(WorkOrderProvider.contentUri, values("workOrderId", "WO-1", "workOrderNumber", "WO-1",
				"status", "New", "address1", "1 Main St", "city", "Austin", "state", "TX", "zip", "78701",
				"gpsLatitude", "30.2672", "gpsLongitude", "-97.7431"));
		// Lawn, with HTML instructions, is the first child of the details screen's service group,
		// which cameraIntent clicks; Pool is the second, used by the option and survey tests.
		app.getContentResolver().insert(ServiceProvider.contentUri, values("workOrderId", "WO-1", "workOrderNumber", "WO-1",
				"serviceId", "S1", "serviceName", "Lawn", "instructions", "<b>Mow the lawn</b>"));
		app.getContentResolver().insert(ServiceProvider.contentUri, values("workOrderId", "WO-1", "workOrderNumber", "WO-1",
				"serviceId", "S2", "serviceName", "Pool", "instructions", "Skim the pool"));
	}

	private static ContentValues values(String... pairs)
	{
		ContentValues values = new ContentValues();
		// Reads the arguments as key, value pairs; an odd count makes pairs[i + 1] throw. Every
		// value, coordinates included, is stored as a string.
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/** auto_time and the others moved to Settings.Global, which the platform reads through Settings.System; Robolectric's System does not forward them. */
	private void setting(String name, int value)
	{
		// Tests call this again mid-run and then pause and resume the screen, press a button or
		// send a broadcast, so the screen re-reads the value.
		Settings.System.putInt(app.getContentResolver(), name, value);
	}

	/** The details screen's Lawn button sends the camera intent. */
	private Intent cameraIntent()
	{
		// The details screen is built and fully set up for WO-1, so the intent comes out of the
		// real click path with the BUSINESS_DATA bundle the camera validates.
		WorkOrderDetailsActivity details = Robolectric.buildActivity(WorkOrderDetailsActivity.class,
				new Intent(app, WorkOrderDetailsActivity.class).putExtra("WO_NUMBER", "WO-1")).setup().get();
		((ViewGroup) details.findViewById(ResourceIds.servicesGroup)).getChildAt(0).performClick();
		IntentForResult sent = shadowOf(details).getNextStartedActivityForResult();
		// Request code 1, plus resolving the intent to CameraActivity, proves the Lawn click is
		// the one that opens the camera.
		assertEquals(1, sent.requestCode);
		assertEquals(CameraActivity.class.getName(),
				app.getPackageManager().resolveActivity(sent.intent, 0).activityInfo.name);
		return sent.intent;
	}

	/** Opens the camera, closes the service's instructions, lets the surface come up, a preview frame and a fix arrive. */
	private void openCamera(Intent intent)
	{
		// setup runs create, start, resume and visible; the instructions dialog can be seen only
		// after the main looper has been idled.
		controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		camera = controller.get();
		ShadowLooper.idleMainLooper();
		// The first service's instructions open by themselves. Dismissing them means the next
		// latestDialog call finds the dialog the test opens, not this one.
		assertEquals("Service Instructions", shadowOf(latestDialog()).getTitle());
		latestDialog().dismiss();
		surfaceUp();
		// The fix is 0.0001 degrees from the work order's point on each axis, with 5 m accuracy
		// and the current time; cameraControls later finds the GPS status Certified.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2673);
		fix.setLongitude(-97.7432);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		// Idling delivers the simulated fix to the screen's listener on the main thread.
		ShadowLooper.idleMainLooper();
	}

	private void surfaceUp()
	{
		// The preview SurfaceView is taken as the first child of the camera frame layout. Each
		// registered holder callback gets surfaceCreated and then surfaceChanged at 640x480, in
		// that order.
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(ResourceIds.camFrameLayout)).getChildAt(0);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		// Tests call surfaceUp again after pause and resume, before pressing buttons that need the
		// camera.
		previewFrame();
	}

	private void previewFrame()
	{
		// Sends an 8-byte dummy frame to the preview callback of whichever device cameraManager
		// holds now; after a pause and resume that is the reopened camera.
		shadowOf(camera.cameraManager.camera).invokePreviewCallback(new byte[8]);
	}

	/** The lens focuses, the shot is saved in the background, and the preview delivers its next frame. */
	private void focusAndSave(int uploads) throws Exception
	{
		// The review drawable is captured before focus succeeds. The wait then needs both the
		// expected row count and a new thumbnail, because the row and the picture appear at
		// different moments of the save.
		Camera device = camera.cameraManager.camera;
		ImageView review = (ImageView) camera.findViewById(ResourceIds.photoReviewImg);
		Object shown = review.getDrawable();
		// Shows the shot was started and now waits on focus; in the timer test this becomes true
		// only after the five-second delay has passed.
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		shadowOf(device).invokeAutoFocusCallback(true, device);
		// The count is exact: with uploads = 2 the wait holds until the second row exists, not
		// merely any row.
		waitFor(() -> uploadCount() == uploads && review.getDrawable() != shown);
		// The next preview frame comes after the save and before the test starts another shot.
		previewFrame();
		ShadowLooper.idleMainLooper();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Up to 500 rounds of idling and a 20 ms sleep, about 10 seconds. Idling lets results
		// posted from the background thread run on the main looper.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One last check after the loop, so a timeout fails as an assertion rather than passing
		// silently.
		assertTrue(condition.getAsBoolean());
	}

	private Cursor uploads()
	{
		// Sorted by _id, so moveToFirst reaches the oldest upload and moveToLast the newest.
		return app.getContentResolver().query(UploadsProvider.contentUri, null, null, null, "_id");
	}

	private int uploadCount()
	{
		// try-with-resources closes the cursor on each poll, which waitFor repeats many times.
		try (Cursor c = uploads()) {
			return c.getCount();
		}
	}

	private static String col(Cursor row, String column)
	{
		// An unknown column gives index -1, and getString then fails rather than returning null.
		return row.getString(row.getColumnIndex(column));
	}

	private static AlertDialog latestDialog()
	{
		// The cast assumes the newest dialog is an AlertDialog; a null result gives null, which
		// the callers then dereference.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static int imageOf(View view)
	{
		// Gives the resource id the shown drawable was created from; tests compare it with
		// Drawables constants to tell which icon is showing.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void takeStampedPhoto() throws Exception
	{
		// Set before the screen opens, so it is already in place when the photo is written.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("photo_timestamp", true).commit();
		openCamera(cameraIntent());
		// Previewing is true only once surfaceUp has delivered the surface callbacks.
		assertTrue(shadowOf(camera.cameraManager.camera).isPreviewing());
		assertEquals("WO-1", ((android.widget.TextView) camera.findViewById(ResourceIds.camWorkOrderNumber)).getText().toString());

		// Pressing the button requests autofocus; the shot waits until focusAndSave fires the
		// focus callback.
		camera.findViewById(ResourceIds.takePicBtn).performClick();
		// Zooming or picking a focus mode while the lens focuses leaves the shot to go on.
		((SeekBar) camera.findViewById(ResourceIds.zoomSeekBar)).setProgress(2);
		// Item 0 of the focus list is auto, picked while the focus request is still pending.
		camera.findViewById(ResourceIds.autoFocusIcon).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		// Exactly one row, and a new review thumbnail, after the single shot.
		focusAndSave(1);

		try (Cursor row = uploads()) {
			row.moveToFirst();
			// key1 is the work order, key3 and key4 the chosen service's id and name; evidence
			// starts at Before, and createdBy comes from the created_by preference set in setUp.
			assertEquals("WO-1", col(row, "key1"));
			assertEquals("S1", col(row, "key3"));
			assertEquals("Lawn", col(row, "key4"));
			assertEquals("Before", col(row, "evidenceType"));
			assertEquals("PENDING_UPLOAD", col(row, "uploadStatus"));
			// 30.2673 is the simulated fix, not the work order's 30.2672, so the photo carries the
			// device's position.
			assertEquals("30.2673", col(row, "gpsLatitude"));
			assertEquals("acme", col(row, "createdBy"));
			assertNotNull(col(row, "key0"));
			File photo = new File(col(row, "filePath"));
			// Photos are written to a LANRALOR-DEV folder directly under external storage.
			assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "LANRALOR-DEV"), photo.getParentFile());
			// The signature is the SHA-256 hex of the bytes now on disk, so any write to the file
			// after hashing would break this equality.
			assertEquals(CryptoUtil.sha256FileHex(photo), col(row, "securitySignature"));
			// The sensor is mounted at 90 degrees, so the 640x480 shot is saved upright.
			assertEquals(480, ImageIO.read(photo).getWidth());

			ShadowContentResolver.InsertStatement media = null;
			// Keeps the last insert made into the media store's external images; if there is none,
			// media stays null and the next line throws.
			for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements()) {
				media = s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? s : media;
			}
			assertEquals(photo.getAbsolutePath(), media.getContentValues().getAsString("_data"));
			assertEquals("image/jpeg", media.getContentValues().getAsString("mime_type"));
			// The newest broadcast asks the upload service to check for work, naming the media URI
			// that the row's recNo completes.
			Intent check = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
			assertEquals(UploadService.checkUploadsAction, check.getAction());
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + col(row, "recNo"),
					check.getStringExtra("ImageUri"));
		}
		View review = camera.findViewById(ResourceIds.photoReviewImg);
		assertEquals(View.VISIBLE, review.getVisibility());
		assertNotNull(((ImageView) review).getDrawable());
		// A save that brings no thumbnail leaves no recycled bitmap in the review.
		camera.onPhotoReady(true, -1, null, null);
		// Called straight on the activity with a save result of -1 and no thumbnail.
		assertNull(((ImageView) review).getDrawable());

		// The camera key and the camera button broadcast take pictures too.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// Counts are cumulative across the test: the key press makes the second row and the
		// broadcast the third.
		focusAndSave(2);
		app.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
		// The camera button broadcast reaches the screen's receiver only after the looper runs,
		// and the shot then waits on focus like the others.
		ShadowLooper.idleMainLooper();
		focusAndSave(3);
	}

	@Test
	public void cameraControls() throws Exception
	{
		// Registers a scanner activity with a default-category SCAN filter, so the SCAN intent the
		// notes dialog sends resolves to an installed app.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scan);
		// With text to speech on, the screen creates one TextToSpeech engine, captured at open for
		// the reuse and shutdown checks at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("text_to_speech", true).commit();
		openCamera(cameraIntent());
		Camera device = camera.cameraManager.camera;
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

		// Flash and focus lists
		camera.findViewById(ResourceIds.flashIcon).performClick();
		assertEquals("Flash Mode", shadowOf(latestDialog()).getTitle());
		// The flash choice is written into the camera parameters and also changes the flash icon.
		shadowOf(latestDialog()).clickOnItem(3);
		assertEquals("torch", device.getParameters().getFlashMode());
		assertEquals(Drawables.flash_torch, imageOf(camera.findViewById(ResourceIds.flashIcon)));
		camera.findViewById(ResourceIds.autoFocusIcon).performClick();
		shadowOf(latestDialog()).clickOnItem(2);
		assertEquals("macro", device.getParameters().getFocusMode());
		assertEquals(Drawables.focus_macro, imageOf(camera.findViewById(ResourceIds.autoFocusIcon)));

		// Zoom bar
		SeekBar zoom = (SeekBar) camera.findViewById(ResourceIds.zoomSeekBar);
		// The bar's maximum follows max-zoom from DeviceCamera, and progress 3 becomes zoom index
		// 3 on the device.
		assertEquals(4, zoom.getMax());
		zoom.setProgress(3);
		assertEquals(3, device.getParameters().getZoom());

		// Notes: speech into the dialog and Save, then a QR code
		camera.findViewById(ResourceIds.notesIcon).performClick();
		// The notes dialog appears only after idling, and is then the latest dialog.
		ShadowLooper.idleMainLooper();
		AlertDialog notes = latestDialog();
		notes.findViewById(ResourceIds.btnSpeech).performClick();
		// The speech button starts recognition for a result; receiveResult feeds back one phrase,
		// which lands in the dialog's edit field.
		IntentForResult speech = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		ArrayList<String> said = new ArrayList<>();
		said.add("gate locked");
		shadowOf(camera).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		assertEquals("gate locked", ((EditText) notes.findViewById(ResourceIds.inputEdit)).getText().toString());
		// Saving the dialog copies its text into notesText on the screen.
		notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("gate locked", camera.notesText.getText().toString());
		// Tapping the shown notes reopens the dialog; its negative button starts the SCAN intent
		// registered above.
		camera.notesText.performClick();
		ShadowLooper.idleMainLooper();
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		IntentForResult qr = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", qr.intent.getAction());
		// The scan result takes the place of the spoken note, and the last upload row later
		// carries this text.
		shadowOf(camera).receiveResult(qr.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Gate code 1234"));
		assertEquals("Gate code 1234", camera.notesText.getText().toString());

		// Instructions dialog
		camera.findViewById(ResourceIds.instructionsIcon).performClick();
		assertEquals("Service Instructions", shadowOf(latestDialog()).getTitle());
		latestDialog().dismiss();

		// Timer: two exposures five seconds apart, then the counter settles
		camera.timerIcon.performClick();
		// The timer dialog is shown after idling; spinner index 1 sets two exposures, as the 0/2
		// counter below shows.
		ShadowLooper.idleMainLooper();
		((Spinner) latestDialog().findViewById(ResourceIds.spinnerExposure)).setSelection(1);
		ShadowLooper.idleMainLooper();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0/2", camera.timerCounterText.getText().toString());
		camera.findViewById(ResourceIds.takePicBtn).performClick();
		// For each shot, no focus is requested until five seconds of looper time pass; focus and
		// save then produce row 1 or 2 and raise the counter to that number.
		for (int shot = 1; shot <= 2; shot++) {
			assertFalse(shadowOf(device).hasRequestedAutoFocus());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			focusAndSave(shot);
			assertEquals(shot + "/2", camera.timerCounterText.getText().toString());
		}
		// After the last exposure the take button is enabled again and the wake lock is no longer
		// held.
		assertTrue(camera.takePicButton.isEnabled());
		assertFalse(camera.wakeLock.isHeld());
		try (Cursor row = uploads()) {
			// The newest row is the timer's second shot, which carries the scanned note.
			row.moveToLast();
			assertEquals("Gate code 1234", col(row, "notes"));
		}
		// Tapping the timer icon again turns the timer off and hides its counter.
		camera.timerIcon.performClick();
		assertEquals(View.GONE, camera.timerCounterText.getVisibility());

		// Photo review opens the photo viewer for the work order
		shadowOf(camera).clearNextStartedActivities();
		// Earlier started activities are cleared first, so getNextStartedActivity returns the
		// viewer's intent.
		camera.findViewById(ResourceIds.photoReviewImg).performClick();
		Intent viewer = shadowOf(camera).getNextStartedActivity();
		assertEquals(PhotoViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("WO-1", viewer.getBundleExtra("BUSINESS_DATA").getString("WORK_ORDER_ID"));

		// GPS status: certified, and its Location Status button opens the map
		assertEquals(Drawables.signal_3, imageOf(camera.findViewById(ResourceIds.gpsIcon)));
		// signal_3 comes from the fix simulated in openCamera; the status dialog's positive button
		// opens the map with the work order's latitude.
		camera.findViewById(ResourceIds.gpsIcon).performClick();
		assertEquals("Certified", shadowOf(latestDialog()).getTitle());
		shadowOf(camera).clearNextStartedActivities();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent map = shadowOf(camera).getNextStartedActivity();
		assertEquals(WorkOrderMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(30.2672, map.getDoubleExtra("WO_GPS_LAT", 0), 1e-6);

		// Auto time off: its dialog leads to the date settings, and coming back re-checks
		setting("auto_time", 0);
		// Pausing and resuming makes the screen check automatic time again and reopen the camera,
		// hence surfaceUp before the next click.
		controller.pause().resume();
		// The same engine instance survives the pause and resume; no second TextToSpeech was
		// created.
		assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
		surfaceUp();
		camera.findViewById(ResourceIds.gpsIcon).performClick();
		assertEquals("Auto Time Disabled", shadowOf(latestDialog()).getTitle());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button leads to the date settings, started for a result.
		ShadowLooper.idleMainLooper();
		IntentForResult dateSettings = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_DATE_SETTINGS, dateSettings.intent.getAction());
		setting("auto_time", 1);
		// Turning auto time back on before the canceled result arrives lets the re-check restore
		// the certified icon.
		shadowOf(camera).receiveResult(dateSettings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Drawables.signal_3, imageOf(camera.findViewById(ResourceIds.gpsIcon)));

		// One speech engine for the screen's life, shut down with it.
		controller.pause().stop().destroy();
		// Destroying the screen shuts down the engine it created at open.
		assertTrue(shadowOf(engine).isShutdown());
	}

	@Test
	public void photoSizesWithoutSetPhotoSize() throws Exception
	{
		// With size selection off, a camera that is not open offers no sizes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_photo_res_selection", false).commit();
		// A CameraDelegate made from the application with a null second argument, before any
		// camera is open.
		assertEquals(0, new CameraDelegate(app, null).getPhotoSizes().length);

		// A listed model restores a saved 2048x1536 when the camera is configured, and saves the shot.
		openCamera(cameraIntent());
		// The model is changed after the screen is open, so only the new delegate below sees it.
		ShadowBuild.setModel("GT-I9500");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("photoWidth", 2048).putInt("photoHeight", 1536).commit();
		// A second delegate on the same activity, apart from cameraManager; it gets no surface
		// callbacks, so previewReady is set by hand before takePhoto.
		CameraDelegate delegate = new CameraDelegate(camera, camera);
		delegate.openCamera();
		delegate.configureCamera(640, 480, 0);
		delegate.previewReady = true;
		delegate.takePhoto(camera.picMetaData);
		// Focus success is fired on the delegate's own device, and the wait is on the row count
		// alone, because this path does not touch the screen's review image.
		shadowOf(delegate.camera).invokeAutoFocusCallback(true, delegate.camera);
		waitFor(() -> uploadCount() == 1);
	}

	@Test
	public void picturesRefusedWithoutAutoTimeOrWithMockLocations() throws Exception
	{
		// Automatic time zone off is enough for the screen to refuse a shot.
		setting("auto_time_zone", 0);
		openCamera(cameraIntent());
		camera.findViewById(ResourceIds.takePicBtn).performClick();
		assertEquals("You must configure your device to use automatic time.", shadowOf(latestDialog()).getTitle());
		latestDialog().dismiss();
		// Airplane mode going off does not make up for the time zone setting...
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		// The airplane mode broadcast makes the screen re-check; signal_1 shows it still counts
		// automatic time as off.
		ShadowLooper.idleMainLooper();
		assertEquals(Drawables.signal_1, imageOf(camera.findViewById(ResourceIds.gpsIcon)));
		// ...and airplane mode on counts as no automatic time.
		setting("auto_time_zone", 1);
		// Airplane mode on, with time zone restored, still brings up a refusal dialog.
		setting("airplane_mode_on", 1);
		camera.findViewById(ResourceIds.takePicBtn).performClick();
		assertTrue(latestDialog().isShowing());
		latestDialog().dismiss();
		setting("airplane_mode_on", 0);
		// Allowing mock locations takes effect once pause and resume make the screen check the
		// settings again.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		controller.pause().resume();
		surfaceUp();
		camera.findViewById(ResourceIds.takePicBtn).performClick();
		assertEquals("You must configure your device to disable mock locations.", shadowOf(latestDialog()).getTitle());
		// A refused shot never requests focus and writes no upload row.
		assertFalse(shadowOf(camera.cameraManager.camera).hasRequestedAutoFocus());
		assertEquals(0, uploadCount());
	}

	@Test
	public void missingKeysOrUnvalidatedUserCloseTheCamera()
	{
		Intent intent = cameraIntent();
		// Removing one key from the bundle finishes the screen in create, with a toast naming that
		// key.
		intent.getBundleExtra("BUSINESS_DATA").remove("LANRALOR_UPLOAD_URL");
		CameraActivity missing = Robolectric.buildActivity(CameraActivity.class, intent).create().get();
		assertTrue(missing.isFinishing());
		assertEquals("Error, Required Keys Missing:  LANRALOR_UPLOAD_URL", ShadowToast.getTextOfLatestToast());

		intent.removeExtra("BUSINESS_DATA");
		// The same intent without the bundle at all finishes the screen with its own toast.
		assertTrue(Robolectric.buildActivity(CameraActivity.class, intent).create().get().isFinishing());
		assertEquals("Error, missing BUSINESS_DATA bundle.", ShadowToast.getTextOfLatestToast());

		// After a logout the user is no longer validated.
		ConfigLoader.resetPreferences(app);
		// After resetPreferences the details screen still yields an intent, but the camera
		// finishes and starts the login screen with error set to true.
		CameraActivity unvalidated = Robolectric.buildActivity(CameraActivity.class, cameraIntent()).create().get();
		assertTrue(unvalidated.isFinishing());
		Intent login = shadowOf(unvalidated).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("error", false));
	}

	@Test
	public void optionButtonsStepOrList() throws Exception
	{
		openCamera(cameraIntent());
		ViewGroup controls = (ViewGroup) camera.findViewById(ResourceIds.controlsLayout);
		// Two evidence types step in place and wrap; their label picks the colours.
		Button evidence = (Button) controls.getChildAt(0);
		// The first child is the evidence button: white text for Before, black for After; each
		// press steps to the next type, wraps around and updates the pending upload.
		assertEquals("Before", evidence.getText().toString());
		assertEquals(Color.WHITE, evidence.getCurrentTextColor());
		evidence.performClick();
		assertEquals("After", evidence.getText().toString());
		assertEquals(Color.BLACK, evidence.getCurrentTextColor());
		assertEquals("After", camera.picMetaData.getUpload().evidenceType);
		evidence.performClick();
		assertEquals("Before", evidence.getText().toString());
		assertEquals("Before", camera.picMetaData.getUpload().evidenceType);

		// Services are chosen from a list; a service's instructions pop up the first time only.
		Button service = (Button) controls.getChildAt(1);
		// The second child is the service button, which opens a Select One list instead of
		// stepping.
		service.performClick();
		assertEquals("Select One", shadowOf(latestDialog()).getTitle());
		// Item 1 is Pool: its id and name go into key3 and key4, and its instructions, not yet
		// seen, open at once.
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals("Pool", service.getText().toString());
		assertEquals("S2", camera.picMetaData.getUpload().key3);
		assertEquals("Pool", camera.picMetaData.getUpload().key4);
		AlertDialog instructions = latestDialog();
		assertEquals("Service Instructions", shadowOf(instructions).getTitle());
		instructions.dismiss();
		// Choosing Lawn and then Pool again leaves the selection list as the latest dialog, so
		// neither service's instructions open a second time.
		service.performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		service.performClick();
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals("Select One", shadowOf(latestDialog()).getTitle());
	}

	@Test
	public void surveyQuestionOpensCamera() throws Exception
	{
		// The template JSON is read from a path relative to the working directory, so the test
		// must run from the project root.
		ContentValues template = new ContentValues();
		template.put("surveyTemplateId", "TPL-100");
		template.put("surveyName", "Property Check");
		template.put("surveyJSON", new String(Files.readAllBytes(new File("stubs/server/data/surveys/TPL-100.json").toPath())));
		app.getContentResolver().insert(SurveyProvider.contentUri, template);
		ContentValues survey = new ContentValues();
		survey.put("surveyTemplateId", "TPL-100");
		// Attaching the template to S2 makes the details screen's second service open the survey
		// instead of the camera.
		app.getContentResolver().update(ServiceProvider.contentUri, survey, "serviceId=?", new String[] {"S2"});
		WorkOrderDetailsActivity details = Robolectric.buildActivity(WorkOrderDetailsActivity.class,
				new Intent(app, WorkOrderDetailsActivity.class).putExtra("WO_NUMBER", "WO-1")).setup().get();
		((ViewGroup) details.findViewById(ResourceIds.servicesGroup)).getChildAt(1).performClick();
		// The survey screen is built from the intent the details screen started, and its
		// take-photos button starts the camera for a result.
		SurveyActivity surveyScreen = Robolectric.buildActivity(SurveyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		surveyScreen.findViewById(ResourceIds.takePhotosBtn).performClick();
		controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(surveyScreen).getNextStartedActivityForResult().intent).setup();
		camera = controller.get();
		surfaceUp();
		// The survey hides the service and evidence buttons; its photo is held for the survey.
		assertEquals(0, ((ViewGroup) camera.findViewById(ResourceIds.controlsLayout)).getChildCount());
		// The shot runs through the same focus and save path; count 1 means the survey photo wrote
		// a row.
		camera.findViewById(ResourceIds.takePicBtn).performClick();
		focusAndSave(1);
		try (Cursor row = uploads()) {
			row.moveToFirst();
			// The survey photo is tagged Survey and held with PENDING_SURVEY_COMPLETE, with the
			// template, question Q1 and the service Pool.
			assertEquals("Survey", col(row, "evidenceType"));
			assertEquals("PENDING_SURVEY_COMPLETE", col(row, "uploadStatus"));
			assertEquals("TPL-100", col(row, "surveyTemplateId"));
			assertEquals("Q1", col(row, "surveyQuestionId"));
			assertEquals("Pool", col(row, "key4"));
		}
	}
}
