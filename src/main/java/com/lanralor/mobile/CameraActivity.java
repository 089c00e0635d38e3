/*
 * Runs a camera screen that takes photos tagged with business metadata from the launching intent,
 * and reports whether each photo's time and location can be certified. onCreate parses the intent
 * into picMetaData and builds the option buttons, icons and controls. Each onResume opens a fresh
 * CameraDelegate, registers broadcast receivers and the location callback, and onPause tears all
 * of that down again. The preview SurfaceView is built by initPreview once the frame has a real
 * size, and surfaceCreated configures the camera from the size and rotation that initPreview
 * stored. A capture goes through takePicture, which checks auto time and mock location first, and
 * comes back through onPictureTaken and onPhotoReady; a timed series keeps going by posting
 * timerRunnable on handler. checkLocationStatus folds time and location state into the GPS icon
 * and timeStatusDialog, and most dialogs are managed ones that are built in onCreateDialog and
 * refreshed in onPrepareDialog.
 */
package com.lanralor.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.mobile.dialogs.DialogFactory;
import com.lanralor.mobile.dialogs.LocationPanel;
import com.lanralor.mobile.dialogs.LanralorController;
import com.lanralor.mobile.fragment.DialogListener;
import com.lanralor.mobile.fragment.InputDialogFragment;
import com.lanralor.mobile.fragment.MessageDialogFragment;
import com.lanralor.mobile.fragment.TimerDialogFragment;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.resources.ArrayResources;
import com.lanralor.mobile.resources.Drawables;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.CertifiedLocationManager;
import com.lanralor.mobile.service.GpsTrackingManager;
import com.lanralor.mobile.service.LocationCallback;
import com.lanralor.mobile.service.UploadService;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.view.CameraFrameLayout;
import com.lanralor.mobile.view.CameraFrameListener;
import com.lanralor.mobile.view.OptionButton;
import com.lanralor.mobile.view.WorkOrderMapActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for text-to-speech start-up, preview surface events, photo results,
 * location fixes and frame size changes. The many small listener and receiver objects in this
 * class are all built with this activity as an argument, and the package-private fields and
 * methods are the members those objects can reach.
 */
public class CameraActivity extends SherlockFragmentActivity implements
TextToSpeech.OnInitListener, SurfaceHolder.Callback, PhotoResultListener, LocationCallback, CameraFrameListener {

	/**
	 * Created only in onCreate when the debug preference is on. onResume starts its updates and
	 * onPause stops them, so it is null in normal mode and every use checks for that.
	 */
	private LocationPanel debugOverlay;
	/**
	 * Created by initPreferences only when the text_to_speech preference is set and no engine
	 * exists yet. It can be spoken through only after onInit reports success, and onDestroy shuts
	 * it down.
	 */
	private TextToSpeech tts;
	
	private boolean debugMode;
	private SharedPreferences prefs;

	/**
	 * This label and the two below come from preferences with fixed defaults, and they are spliced
	 * into the help and instruction texts shown to the user.
	 */
	private String evidenceTypeLabel; 
	String serviceLabel;
	private String workOrderLabel;

	/**
	 * Counts the exposures still to take in a timed series. takePicture resets it to
	 * timerExposures when a run starts with nothing taken yet, and onCreate restores it as total
	 * minus taken, for example 10 - 3 = 7.
	 */
	CountDownTimer countDownTimer;
	int remainingExposures;

	/**
	 * Runs timerRunnable for timed series; onPause removes any pending post. Delayed preview work
	 * goes through uiHandler instead.
	 */
	Handler handler;
	/**
	 * Both timer settings are parsed from resource value arrays indexed by a stored preference.
	 * They are then overridden from saved state only when both saved keys exist.
	 */
	int timerExposures;
	int timerInterval;
	LanralorController workOrderLookup;
	CountdownRunnable timerRunnable;
	String timerText;	
	/**
	 * Acquired in takePicture when a timed run starts, and released in onPause if it is still
	 * held. Its held state is what onPause uses to tell that a timed run is in progress.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Replaced on every initPreview. onPause removes it from the frame, so a resumed activity
	 * always gets a new surface.
	 */
	private SurfaceView cameraPreview = null;  
	private SurfaceHolder previewHolder = null;
	/**
	 * A new instance is made on every onResume and released in onPause. Several methods check for
	 * null because dialogs and icon updates can run before the first resume or after a failed
	 * open.
	 */
	CameraDelegate cameraManager;
	/**
	 * These three arrays are refilled from cameraManager each time the matching dialog is created
	 * or prepared, so the rows shown in a dialog line up with the array indexes.
	 */
	String[] flashModes;
	String[] focusModes;
	Camera.Size[] photoSizes;
	/**
	 * Replaced by the object parsed from the intent in readIntentExtras. It carries the notes,
	 * current location, target location and the upload fields that the option buttons write into.
	 */
	PicMetaData picMetaData;

	/**
	 * Written only by checkAutoTime. takePicture refuses to capture and shows
	 * AUTO_TIME_REQUIRED_DIALOG while this is false.
	 */
	Boolean autoTimeEnabled = false;
	/**
	 * Read from the secure mock-location setting on every onResume. While it is true, takePicture
	 * shows MOCK_LOCATION_DIALOG instead of capturing.
	 */
	private Boolean mockLocationAllowed = false;
	/**
	 * Set from the INSTRUCTION_SERVICE flag. onCreate marks it as already shown so the start-up
	 * instructions do not appear a second time for the same group.
	 */
	private String serviceName = "";

	/**
	 * showHelp clears this before it shows the help dialog, so help mode lasts for one tap only.
	 */
	Boolean helpMode = false;

	/**
	 * helpTitle and helpText are filled by showHelp and read by HELP_DIALOG, both when the dialog
	 * is first created and on every later showing.
	 */
	private String helpText = "";
	private String helpTitle = "";

	/**
	 * Index 0 holds the selected position of the first option button and index 1 that of the
	 * second, because createOptionButtons passes group indexes 0 and 1. It is seeded from
	 * picMetaData, replaced by the saved list on recreation, and updated by selectOption.
	 */
	ArrayList selectedButtonPositions = new ArrayList();
	/**
	 * Both flags come from the CAMERA_FLAGS bundle and decide whether createOptionButtons adds
	 * each option button.
	 */
	private Boolean showServices = true; 
	private Boolean showEvidenceTypes = true;

	/**
	 * One listener is shared by the fragment dialogs. onCreate creates it before looking up a
	 * restored fragment, so that fragment can be given this instance.
	 */
	private DialogListener dialogListener;

	@Override
	public void onPictureTaken() {
		// re-enable the take photo button unless a timer is running
		if(!timerEnabled) {
			takePicButton.setEnabled(true);
		}
		// During a timed run that has not gone idle, the next step is posted to handler. Otherwise
		// the orientation preference is applied again, which undoes the lock that takePicture set
		// in auto mode.
		if (timerEnabled && !timerIdle)
			handler.post(timerRunnable);
		else
			initCameraOrientation();
	}

	@Override
	public void onSizeChanged(int width, int height) {
		Log.d("LumoraCameraActivity", "onCameraFrameLayoutChanged, width: " + width + ", height: " + height);
		// A zero width or height means the frame has not been laid out yet, and a preview built
		// then would have no area. onResume calls initPreview itself only after the first
		// successful build.
		if (width > 0 && height > 0) {
			Log.d("LumoraCameraActivity", "initCameraLayoutAndPreview called by onCameraFrameLayoutChanged");
			initPreview();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every new fix refreshes picMetaData.location, the GPS icon and which status dialog the
		// icon opens.
		checkLocationStatus();
	}

	@Override
	public void onPhotoReady(Boolean success, long imageId, Bitmap thumbnail, byte[] jpeg) {
		// recycle the previous image if we have one to prevent OOM errors
		recyclePhotoReview();
		// Only one thumbnail source is used, in priority order: a ready bitmap, then JPEG bytes,
		// then a media store id of zero or more. If none applies, the old image has already been
		// recycled and the view is still made visible.
		if(thumbnail != null) {
			// if we passed in the thumb as a bitmap
			try
			{
				// An OutOfMemoryError while showing the thumbnail is logged and swallowed, so a
				// failed preview does not end the activity. The same is done in each branch below.
				photoReview.setImageBitmap(thumbnail);
			}
			catch(OutOfMemoryError e)
			{
				DbLogger.addLog(getContentResolver(), "Could not decode and display photo review thumbnail.");
				e.printStackTrace();
			}
		} else if(jpeg != null) {
			try
			{
				// first decode the bounds of the bitmap
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				// With inJustDecodeBounds set, the decoder only fills in the dimensions and does
				// not allocate pixels, so the full JPEG is never held as a bitmap just to measure
				// it.
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);

				// set the size of the image to ~80 pixels
				int orig_width = bounds.outWidth;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The sample size is chosen to bring the width near 80 pixels, for example 2048 /
				// 80 = 25. Widths under 80 give 0, which the decoder treats as 1, that is, no
				// scaling.
				options.inSampleSize = orig_width/80;
				options.outWidth = 80;
				options.outHeight = 60;
				Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options); 
				DbLogger.addLog(getContentResolver(), "Photo review thumb width: " + thumb.getWidth());
				photoReview.setImageBitmap(thumb);
			}
			catch(OutOfMemoryError e)
			{
				DbLogger.addLog(getContentResolver(), "Could not decode and display photo review thumbnail.");
				e.printStackTrace();
			}

		} else if(imageId >= 0) {
			// if we are loading from the media store db
			try {
				// Asks the media store for its small MINI_KIND thumbnail of the saved image
				// instead of decoding the full file.
				photoReview.setImageBitmap(
						MediaStore.Images.Thumbnails.getThumbnail(
								getContentResolver(), imageId,
								MediaStore.Images.Thumbnails.MINI_KIND, null ));
			}
			catch(OutOfMemoryError e)
			{
				DbLogger.addLog(getContentResolver(), "Could not decode and display photo review thumbnail.");
				e.printStackTrace();
			}
		} 

		// The view is shown even when no branch set an image, as the last step of every call.
		photoReview.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		Log.d("LumoraCameraActivity", "onActivityResult requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Results that return no Intent are ignored, except the date settings request (3).
		if (data != null || requestCode == 3) {
			switch (requestCode)
			{
			// Request code 2 returns recognizer results; the first result becomes the notes.
			// Removing ANNOTATION_DLG makes the next showing rebuild its text field from
			// notesText, which now holds the new notes.
			case SPEECH_INTENT:
				if (resultCode == RESULT_OK)
				{
					ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); 
					setNotes(thingsYouSaid.get(0));
					removeDialog(ANNOTATION_DLG);
				}
				break;
			// Returning from the date settings screen rechecks time before location, because
			// checkLocationStatus reads autoTimeEnabled to choose the icon and the status dialog.
			case 3:
				checkAutoTime();
				checkLocationStatus();
				break;
			case IntentIntegrator.REQUEST_CODE:
				if (resultCode==RESULT_OK)
				{
					// The scanned text is shown in a toast and stored through setNotes, which cuts
					// it to 100 characters, then the cached notes dialog is dropped so it picks up
					// the new text.
					String contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();
					Toast.makeText(this,  contents, Toast.LENGTH_LONG).show();
					setNotes(contents);
					removeDialog(ANNOTATION_DLG);
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A fragment dialog left over from before recreation is found by the same "dialog" tag
		// that showSupportDialog uses, and it is handed the listener bound to this new activity
		// instance.
		dialogListener = new CameraDialogListener(this);
		FragmentManager fm = getSupportFragmentManager();
		MessageDialogFragment dialogFragment = (MessageDialogFragment)fm.findFragmentByTag("dialog");
		if (dialogFragment != null) {
			dialogFragment.setListener(dialogListener);
		}
		handler = new Handler();
		// The wake lock keeps the screen dimly on while a timed series runs, and ON_AFTER_RELEASE
		// resets the screen timeout when it is released.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.ON_AFTER_RELEASE |
				PowerManager.SCREEN_DIM_WAKE_LOCK,
				"TIMER_WAKE_LOCK");

		previewInitialized = false;

		// Must run before the timer settings below, which read prefs, and before the debugMode
		// check further down.
		initPreferences();

		picMetaData = new PicMetaData();
		// readIntentExtras returns false on any missing or invalid data, or when the user is not
		// validated; in those cases the activity is closed.
		if (!readIntentExtras())
			finish();

		// Seeds the first and second option positions from the intent data. Saved state may
		// replace the whole list a few lines below.
		selectedButtonPositions.add(picMetaData.list1InitialSelectedIndex);
		selectedButtonPositions.add(picMetaData.list2InitialSelectedIndex);

		// The stored preference is an index into a string array, for example a stored 2 selects
		// the third entry of cameraExposureValues, which is then parsed as an int.
		timerExposures = Integer.parseInt(getResources().getStringArray(ArrayResources.cameraExposureValues)[prefs.getInt("CAMERA_EXPOSURES", 0)]);
		timerInterval = Integer.parseInt(getResources().getStringArray(ArrayResources.cameraIntervalValues)[prefs.getInt("CAMERA_INTERVAL", 0)]);
		
		if(savedInstanceState != null) {
			mPrevSpeechMsg = savedInstanceState.getString("mPrevSpeechMsg");
			selectedButtonPositions = savedInstanceState.getIntegerArrayList("selectedButtonPositions");
			// onSaveInstanceState always writes this key, so after any recreation the start-up
			// instructions and their service name are cleared and not shown again.
			if(savedInstanceState.containsKey("mInitInstructions")) {
				serviceName = "";
				initInstructions = "";
			}
			if(savedInstanceState.containsKey("notes") && picMetaData != null) {
				picMetaData.notes = savedInstanceState.getString("notes");
			}
			// Groups whose instructions were already shown are put back, so updateInstructions
			// will not pop them up again without force.
			String[] shown = savedInstanceState.getStringArray("mShownInstructions");
			for(String serv : shown) {
				mShownInstructions.add(serv);
			}
			
			// timer related stuff
			if (savedInstanceState.containsKey("TIMER_ENABLED")) {
				timerEnabled = savedInstanceState.getBoolean("TIMER_ENABLED");
				// A fresh runnable is needed because the old one belonged to the destroyed
				// activity, and one is made only when the timer was on.
				if (timerEnabled)
					timerRunnable = new CountdownRunnable(this);
			}
			if (savedInstanceState.containsKey("TIMER_EXPOSURES") && savedInstanceState.containsKey("TIMER_INTERVAL")) {
				timerExposures = savedInstanceState.getInt("TIMER_EXPOSURES");
				timerInterval = savedInstanceState.getInt("TIMER_INTERVAL");
			}
			// Rebuilds the remaining count from the restored totals, for example 10 exposures with
			// 4 taken leaves 6.
			if (savedInstanceState.containsKey("TIMER_EXPOSURES_TAKEN")) {
				exposuresTaken = savedInstanceState.getInt("TIMER_EXPOSURES_TAKEN");
				remainingExposures = timerExposures - exposuresTaken;
			}
		}

		// The window goes full screen for one device model named in the check, or when the user
		// preference asks to hide the notification bar.
		if (android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I727") || prefs.getBoolean("disable_camera_notification_bar", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The layout must be set before any findViewById below, since every view lookup after this
		// depends on it.
		setContentView(ResourceLayouts.camera);

		cameraFrame = (CameraFrameLayout)findViewById(ResourceIds.camFrameLayout);
		// Registering the listener is what later triggers onSizeChanged and, through it, the first
		// initPreview.
		cameraFrame.setCameraFrameLayoutListener(this);

		TextView workOrderNum = (TextView)findViewById(ResourceIds.camWorkOrderNumber);
		if (workOrderNum != null && picMetaData.getKey2() != null)
			workOrderNum.setText(picMetaData.getKey2());

		controlsLayout = (LinearLayout)findViewById(ResourceIds.controlsLayout);
		notesIcon = (ImageView)findViewById(ResourceIds.notesIcon);
		notesIcon.setOnClickListener(new CameraNotesIconListener(this));

		instructionsIcon = (ImageView)findViewById(ResourceIds.instructionsIcon);
		instructionsIcon.setOnClickListener(new ShowInstructionsListener(this));

		initCameraOrientation();
		// createOptionButtons needs controlsLayout from above, and bindMainControls assigns
		// takePicButton and notesText, which onResume and setNotes use later.
		createOptionButtons();
		bindCameraIcons();
		bindGpsIcon();
		setupZoomBar();
		bindMainControls();
		
		if(debugMode) {
			debugOverlay = new LocationPanel(this, CertifiedLocationManager.getInstance(getApplicationContext()),picMetaData.targetLocation);
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// The panel is sized from the display height in a 4:3 ratio. A 720 pixel tall display
			// gives 960 x 720 centred horizontally in landscape, or full width by 540 centred
			// vertically in portrait.
			int panelWidth  = display.getHeight() * 4/3;
			int panelHeight = display.getHeight() * 3/4;			
			FrameLayout.LayoutParams params;
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				params = new FrameLayout.LayoutParams(panelWidth, display.getHeight(), Gravity.CENTER_HORIZONTAL);
			else
				params = new FrameLayout.LayoutParams(display.getWidth(), panelHeight, Gravity.CENTER_VERTICAL);
			cameraFrame.addView(debugOverlay.getView(), params);
		}
		
		// The start-up service group is marked as shown before its instructions are displayed, so
		// selecting that group later does not show them again automatically.
		mShownInstructions.add(serviceName);
		if(!TextUtils.isEmpty(initInstructions)) {
			showInstructions(initInstructions, serviceName);
		}
		
		// The instructions icon is shown only when the provider has non-empty instructions for the
		// upload's key4 group.
		if(picMetaData.getUpload().key4 != null && !TextUtils.isEmpty(queryInstructions(picMetaData.getUpload().key4))) {
			instructionsIcon.setVisibility(View.VISIBLE);
		} else {
			instructionsIcon.setVisibility(View.GONE);
		}
	}


	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Managed dialogs are created here only on the first showDialog for an id, or after
		// removeDialog. The text and lists that change between showings are refreshed in
		// onPrepareDialog.
		AlertDialog.Builder builder;
		Dialog dialog = null;
		// The dialog factory is fetched lazily on first use and then kept for later dialogs.
		if (dialogFactory == null)
			dialogFactory = DialogFactory.getInstance(getBaseContext());
		switch (id) {
		case CERT_OK:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Certified");
			builder.setMessage("Your location has been verified and your photos will be certified.");
			// The positive button opens the location status view, and the neutral button simply
			// closes the dialog; both actions live in the small listener classes.
			builder.setPositiveButton("Location Status", new CameraCertifiedMapListener(this));
			builder.setNeutralButton("OK", new CameraCertifiedOkListener(this));
			dialog = builder.create();
			break;
		case OUT_OF_RANGE:
			StringBuilder s = new StringBuilder();
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Too Far From Address");
			s.append("You are too far away from this address.\n");
			s.append("Your photos will not be certified.");
			builder.setMessage(s.toString());
			builder.setPositiveButton("Improve Location", new CameraOutOfRangeMapListener(this));
			builder.setNeutralButton("OK", new CameraOutOfRangeOkListener(this));
			dialog = builder.create();
			break;
		case OUT_OF_RANGE_NO_COORDS:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Address Not Found");
			builder.setMessage("Cannot determine the location of this address.\nYour photos will only be certified if your GPS is locked and you " +
					"are close to the address of record.");
			builder.setPositiveButton("Improve Location", new CameraMapDialogListener(this, this));
			builder.setNeutralButton("OK", new CameraNoCoordsOkListener(this));
			dialog = builder.create();
			break;
		case OUT_OF_ACCURACY:
        	builder = new AlertDialog.Builder(this);
        	builder.setMessage("If you are inside, try walking closer to a window or stepping outside so that your photos will be location certified!");
        	builder.setTitle(" ");
        	builder.setPositiveButton("Improve Location", new CameraAccuracyMapListener(this));
        	builder.setNeutralButton("OK", new CameraAccuracyOkListener(this));
        	dialog = builder.create();
			break;
		case ANNOTATION_DLG:
			LayoutInflater factory = LayoutInflater.from(this);
			// The notes dialog is built from an inflated layout with its text field preset from
			// notesText, and it offers Save, Clear and QR Scanner buttons.
			final View view = factory.inflate(ResourceLayouts.text_speech_input, null);
			EditText txtEditText = (EditText)view.findViewById(ResourceIds.inputText);
			txtEditText.setText(notesText.getText());
			Button clearText = (Button)view.findViewById(ResourceIds.clearBtn);
			clearText.setOnClickListener(new CameraClearTextListener(this, view));

			final Button speech = (Button)view.findViewById(ResourceIds.speechBtn);
			// Speech input is offered only when some activity can handle the recognizer intent;
			// otherwise the button stays visible but disabled.
			if (hasSpeechRecognizer())
				speech.setOnClickListener(new CameraSpeechInputListener(this));
			else
				speech.setEnabled(false);

			builder = new AlertDialog.Builder(this);
			builder.setTitle("Picture Notes");
			builder.setView(view);
			builder.setNeutralButton("Save", new CameraTextInputDialogListener(this, view));
			builder.setNegativeButton("Clear", new CameraClearInputDialogListener(this, view));
			builder.setPositiveButton("QR Scanner", new CameraQrScannerListener(this));

			dialog = builder.create();
			break;
		case LOCATION_SERVICES_DISABLED:
			dialog = dialogFactory.createDialog(DialogFactory.DIALOG_LOCATION_CHECK, this);
			break;
		case AUTO_TIME_REQUIRED_DIALOG:
			dialog = dialogFactory.createDialog(DialogFactory.DIALOG_AUTO_TIME, this);
			break;
		case MOCK_LOCATION_DIALOG:
			dialog = dialogFactory.createDialog(DialogFactory.DIALOG_MOCK_LOCATION, this);
			break;
		case FLASH_MODE_DIALOG:
			// The flash, focus and size dialogs are built only when a camera manager exists.
			// Without one a null dialog is returned.
			if (cameraManager != null) {
				flashModes = cameraManager.getFlashModes();
				builder = new AlertDialog.Builder(this);
				builder.setTitle("Flash Mode");
				builder.setSingleChoiceItems(flashModes, 0, new FlashModeSelectListener(this));
				dialog = builder.create();
			}
			break;
		case FOCUS_MODE_DIALOG:
			if (cameraManager != null) {
				focusModes = cameraManager.getFocusModes();
				builder = new AlertDialog.Builder(this);
				builder.setTitle("Focus Mode");
				builder.setSingleChoiceItems(focusModes, 0, new FocusModeSelectListener(this));
				dialog = builder.create();
			}
			break;
		case PIX_SIZE_DIALOG:
			if (cameraManager != null) {
				photoSizes = cameraManager.getPhotoSizes();
				Camera.Size currentSize = cameraManager.getPictureSize();
				// currentIndex marks the list row whose width and height match the current picture
				// size, and it stays at 0 when none matches.
				int currentIndex = 0;
				String[] options = new String[photoSizes.length];
				for (int i=0; i<photoSizes.length; i++) {
					if (currentSize.width == photoSizes[i].width && currentSize.height == photoSizes[i].height)
						currentIndex = i;
					// The megapixel label is truncated to one decimal. For example 2592 x 1944 =
					// 5038848 pixels, / 100000 = 50.38848, floor gives 50, / 10 gives "5.0 Mp".
					double megapixels = ((double)photoSizes[i].width*photoSizes[i].height)/100000;
					megapixels = Math.floor(megapixels)/10;
					options[i] = photoSizes[i].width + " x " + photoSizes[i].height + " (" + megapixels + " Mp)";
				}
				builder = new AlertDialog.Builder(this);
				builder.setTitle("Photo Size");
				builder.setSingleChoiceItems(options, currentIndex, new PhotoSizeSelectListener(this));
				dialog = builder.create();
			}
			break;
		case HELP_DIALOG:
			dialog = dialogFactory.createDialog(DialogFactory.DIALOG_MESSAGE, this, helpTitle, helpText);
			break;
		case INSTRUCTIONS_DLG:
			// The instructions dialog reads its title and HTML body from the args bundle that
			// showInstructions passes in.
			dialog = dialogFactory.createDialog(DialogFactory.DIALOG_HTML_VIEW, this, args);
			break;
		case AUTO_TIME_DISABLED:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Please make sure Auto Time and Auto Time Zone are enabled, and that Airplane Mode is off. Your photos will not be certified.");
			builder.setTitle("Auto Time Disabled");
			// The positive button opens the time settings screen, whose result comes back with
			// request code 3; Ignore dismisses the dialog.
			builder.setPositiveButton("Time Settings", new OpenDateSettingsListener(this));
			builder.setNegativeButton("Ignore", new CameraAutoTimeIgnoreListener(this));
			dialog = builder.create();
			break;			
		}
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		// explicitly recycle the review thumbnail bitmap
		recyclePhotoReview();
		// The engine exists only when text-to-speech was enabled, so it is shut down only in that
		// case.
		if (tts != null)
			tts.shutdown();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Speech requested before the engine was ready was kept in pendingMessages, and
			// speak(null) plays it now.
			mTTSReady = true;
			speak(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The hardware camera key takes a photo exactly like the on-screen button, and the event
		// is consumed.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			takePicture();
			ret = true;
			// ignore the back key while the take photo button is disabled
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !takePicButton.isEnabled()) {
			// Back is swallowed while the take photo button is disabled, which is during a capture
			// or a timed series.
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on the menu key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();

		// stop a running timer
		if(wakeLock.isHeld()) {
			// A held lock means a timed series is running. The lock is released, any pending step
			// and countdown are cancelled, and the series is marked idle so onPictureTaken will
			// not post another step.
			wakeLock.release();
			handler.removeCallbacks(timerRunnable);
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			timerIdle = true;
		}

		if(debugMode && debugOverlay != null) {
			debugOverlay.stopUpdates();
		}

		// Dropping the managed dialogs makes each one rebuild from current state the next time it
		// is shown.
		removeOptionDialogs();
		restartButton.setVisibility(View.INVISIBLE);
		// Detaching the size listener stops layout changes during the pause from rebuilding the
		// preview against a released camera.
		cameraFrame.setCameraFrameLayoutListener(null);
		if (cameraManager != null) {
			// The camera is stopped and released here, and onResume builds a new CameraDelegate to
			// open it again.
			cameraManager.stopPreview();
			cameraManager.release();
		}
		// The surface is removed, but previewInitialized stays true so onResume knows to rebuild
		// it.
		if (cameraPreview != null) {cameraFrame.removeView(cameraPreview);}

		// de-register our receivers
		try
		{
			// Each unregister is wrapped on its own; an IllegalArgumentException for a receiver
			// that is not registered is only logged, so the rest of the teardown still runs.
			if(mCameraButtonReceiver != null) {
				unregisterReceiver(mCameraButtonReceiver);
			}
		}
		catch(IllegalArgumentException e) {
			DbLogger.addLog(getContentResolver(), "Could not unregister mCameraButtonReceiver:" + e.getMessage());
		}

		if(mSDInfoReceiver != null) {
			try {
				unregisterReceiver(mSDInfoReceiver);
			}
			catch(IllegalArgumentException e) {
				DbLogger.addLog(getContentResolver(), "Error unregistering mSDInfoReceiver: " + e.getMessage());
			}
		}
		
		if(mAirplaneModeReceiver != null) {
			try {
				unregisterReceiver(mAirplaneModeReceiver);
			}
			catch(IllegalArgumentException e) {
				DbLogger.addLog(getContentResolver(), "Error unregistering airplaneModeReceiver: " + e.getMessage());
			}
		}

		// turn off GPS updates
		CertifiedLocationManager.getInstance(getApplicationContext()).stop();
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The status text from the location manager is appended to the certified and out-of-range
		// messages below.
		String message = CertifiedLocationManager.getInstance(getApplicationContext()).getStatusMessage();
		switch (id) {
		case OUT_OF_ACCURACY:
			((AlertDialog)dialog).setTitle(locationStatus);
			break;
		case CERT_OK:
			StringBuilder s = new StringBuilder();
			s.append("Your location has been verified and your photos will be certified.\n\n");
			s.append(message);
			((AlertDialog)dialog).setMessage(s.toString());
			break;
		case OUT_OF_RANGE:
			s = new StringBuilder();
			s.append("You are too far away from this address.\n");
			s.append("Your photos will not be certified.\n\n");
			s.append(message);
			((AlertDialog)dialog).setMessage(s.toString());
			break;
		case FLASH_MODE_DIALOG:
			// The modes are read again and a new adapter is set on each showing, because the
			// cached dialog would otherwise keep the list from when it was created.
			flashModes = cameraManager.getFlashModes();
			AlertDialog flashDialog = ((AlertDialog)dialog);
			ArrayAdapter<CharSequence> filterAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.select_dialog_singlechoice,
					android.R.id.text1,
					flashModes);
			flashDialog.getListView().setAdapter(filterAdapter);
			String currentFlash = cameraManager.getFlashMode();
			// The selection stays at -1 when the current mode is null or is not in the list.
			int selectedFlash = -1;
			if (currentFlash != null) {
				for (int i=0; i<flashModes.length; i++) {
					if (currentFlash.equalsIgnoreCase(flashModes[i])) {
						selectedFlash = i;
						break;
					}
				}
			}
			flashDialog.getListView().setItemChecked(selectedFlash, true);
			break;
		case FOCUS_MODE_DIALOG:
			focusModes = cameraManager.getFocusModes();
			AlertDialog focusDialog = ((AlertDialog)dialog);
			ArrayAdapter<CharSequence> focusAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.select_dialog_singlechoice,
					android.R.id.text1,
					focusModes);
			focusDialog.getListView().setAdapter(focusAdapter);
			String currentFocus = cameraManager.getFocusMode();
			int selectedFocus = -1;
			if (currentFocus != null) {
				for (int i=0; i<focusModes.length; i++) {
					if (currentFocus.equalsIgnoreCase(focusModes[i])) {
						selectedFocus = i;
						break;
					}
				}
			}
			if (selectedFocus < focusAdapter.getCount())
				focusDialog.getListView().setItemChecked(selectedFocus, true);
			break;
		case PIX_SIZE_DIALOG:
			photoSizes = cameraManager.getPhotoSizes();
			Camera.Size pictureSize = cameraManager.getPictureSize();
			// A row is chosen by matching width and height, and then by matching the size object
			// itself when the current size is known.
			int selectedSize = -1;
			Camera.Size currentSize = cameraManager.getPictureSize();
			String[] options = new String[photoSizes.length];
			for (int i=0; i<photoSizes.length; i++) {
				if (currentSize.width == photoSizes[i].width && currentSize.height == photoSizes[i].height)
					selectedSize = i;
				double megapixels = ((double)photoSizes[i].width*photoSizes[i].height)/100000;
				megapixels = Math.floor(megapixels)/10;
				options[i] = photoSizes[i].width + " x " + photoSizes[i].height + " (" + megapixels + " Mp)";
			}
			AlertDialog pixelsDialog = ((AlertDialog)dialog);
			ArrayAdapter<CharSequence> pixelsAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.select_dialog_singlechoice,
					android.R.id.text1,
					options);
			pixelsDialog.getListView().setAdapter(pixelsAdapter);

			if (pictureSize != null) {
				for (int i=0; i<photoSizes.length; i++) {
					if (pictureSize == photoSizes[i]) {
						selectedSize = i;
						break;
					}
				}
			}

			if (selectedSize < pixelsAdapter.getCount())
				pixelsDialog.getListView().setItemChecked(selectedSize, true);
			break;
		case HELP_DIALOG:
			AlertDialog helpDialog = ((AlertDialog)dialog);
			helpDialog.setTitle(helpTitle);
			helpDialog.setMessage(helpText);
			break;
		default:
			// Any other dialog id is left to the default preparation.
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start-up instructions are cleared on every resume, so they can only be shown from
		// onCreate.
		initInstructions = "";

		// create a new camera manager
		cameraManager =  new CameraDelegate(this, this);

		if (!prefs.contains("photo_resolution"))
			prefs.edit().putString("photo_resolution", "640x480");
		try {
			// If the camera cannot be opened, the error is logged and a toast is shown, and the
			// rest of resume goes on with the unopened manager.
			cameraManager.openCamera();
		} catch (Exception e) {
			DbLogger.addLog(getContentResolver(), "Failed to open camera: " + e.getLocalizedMessage());
			Toast.makeText(getApplicationContext(), "Camera access failed.", Toast.LENGTH_LONG).show();
		}
		String resolution = prefs.getString("photo_resolution", "640x480");
		// A stored value such as "1280x720" splits into 1280 and 720. Any value that does not
		// split into exactly two parts falls back to 640 x 480.
		String[] dims = resolution.split("x");
		if (dims.length==2)
			setPhotoResolution(Integer.valueOf(dims[0]), Integer.valueOf(dims[1]));
		else
			setPhotoResolution(640, 480);

		// The upload service is started on every resume, and requestUpload below then asks it to
		// look for pending uploads.
		startService(new Intent(this, UploadService.class)); 
		// Preferences are read again so that changes made in a settings screen while paused take
		// effect. A text-to-speech engine is created only if none exists yet.
		initPreferences();
		updateFlashIcon();
		updateFocusIcon();
		updateSizeIcon();

		// setup our camera button receivers
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
		// The camera button receiver is created anew on each resume and unregistered in onPause.
		mCameraButtonReceiver = new CameraButtonReceiver(this);
		registerReceiver(mCameraButtonReceiver, iFilter);

		// Auto time is checked before the location status at the end of resume, since that status
		// depends on it.
		checkAutoTime();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(mAirplaneModeReceiver, ifilter);

		mockLocationAllowed = false;
		String allowMockLocation = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
		Log.i("LumoraCameraActivity", "ALLOW_MOCK_LOCATION = "+ allowMockLocation);
		// A setting value starting with "1" means mock locations are allowed, and takePicture then
		// refuses to capture.
		mockLocationAllowed = allowMockLocation.startsWith("1");

		// ask the upload service to check for pending uploads
		requestUpload();

		// Register to receive SDCard events
		IntentFilter sdInfoFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		// The unmount events are filtered to the file scheme, because media broadcasts carry a
		// data URI and would not match a filter without one.
		sdInfoFilter.addDataScheme("file");
		registerReceiver(mSDInfoReceiver, new IntentFilter(sdInfoFilter));
		// GPS tracking is grouped under the work order number held in key2.
		GpsTrackingManager.getInstance(getApplicationContext()).setTrackingGroup(picMetaData.getKey2());
		// This activity becomes the location callback, and the target location is set so that
		// isWithinRange compares against the work order's address.
		CertifiedLocationManager.getInstance(getApplicationContext()).setListener(this);
		CertifiedLocationManager.getInstance(getApplicationContext()).setTargetLocation(picMetaData.targetLocation);
		// With every location provider off, the user is shown the location services dialog.
		if (!CertifiedLocationManager.getInstance(getApplicationContext()).isAnyProviderEnabled())
			showDialog(LOCATION_SERVICES_DISABLED);

		// On the first resume the frame has not been measured yet, and onSizeChanged builds
		// the preview later. On later resumes onPause has already removed the old surface, so it
		// is rebuilt here.
		if(previewInitialized) {
			Log.d("LumoraCameraActivity", "initCameraLayoutAndPreview called by onResume");
			// The later-resume rebuild described above happens here; on the first resume
			// onSizeChanged does it instead.
			initPreview();
		}
		
		// start debug overlay updates
		if(debugMode && debugOverlay != null) {
			debugOverlay.startUpdates();
		}
		
		// The GPS icon and status dialog are brought up to date with the time and location state
		// that was just refreshed.
		checkLocationStatus();

		// run the preview-ready task after a second
		uiHandler.postDelayed(new CameraPreviewRunnable(this), 1000);
		
		if(timerEnabled) {
			// Restores the brighter timer icon and the taken/total counter after a pause.
			updateTimerDisplay();
		}
		
		// turn the take photo button back on in case we exited mid-timer
		takePicButton.setEnabled(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onCreate under the same name.
		savedInstanceState.putString("mPrevSpeechMsg", mPrevSpeechMsg);
		savedInstanceState.putIntegerArrayList("selectedButtonPositions", selectedButtonPositions);
		savedInstanceState.putString("mInitInstructions", initInstructions);
		savedInstanceState.putBoolean("TIMER_ENABLED", timerEnabled);
		savedInstanceState.putInt("TIMER_EXPOSURES", timerExposures);
		savedInstanceState.putInt("TIMER_INTERVAL", timerInterval);
		savedInstanceState.putInt("TIMER_EXPOSURES_TAKEN", exposuresTaken);

		if(picMetaData != null) {
			savedInstanceState.putString("notes", picMetaData.notes);			
		}
		// The shown-groups array is written only when at least one group was shown.
		if(mShownInstructions.size() > 0) {
			String[] shown = new String[mShownInstructions.size()];
			savedInstanceState.putStringArray("mShownInstructions", (String[])mShownInstructions.toArray(shown));
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("LumoraCameraActivity", "surfaceChanged width: " + width + " height: " + height);
		// The preview is restarted on every surface change, including the first one after
		// creation.
		cameraManager.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Marks the surface usable; initPreview clears this flag whenever it builds a new surface.
		surfaceReady = true;
		Log.d("LumoraCameraActivity", "surfaceCreated");

		if (!cameraManager.isAutoFocusSupported()) {
			autoFocusIcon.setVisibility(View.INVISIBLE);
		}
		// Uses the size and rotation stored by initPreview. That method always ran first, since
		// this surface exists only after initPreview added it to the frame.
		cameraManager.configureCamera(previewParams.width, previewParams.height, rotation);
		updateFlashIcon();
		updateFocusIcon();
		updateSizeIcon();
		// The zoom bar is shown only when the camera supports zoom, and its maximum matches the
		// camera's maximum zoom level.
		if (cameraManager.isZoomSupported()) {
			zoomSeekBar.setVisibility(View.VISIBLE);
			zoomSeekBar.setMax(cameraManager.getMaxZoom());
		} else
			zoomSeekBar.setVisibility(View.INVISIBLE);

		try {
			cameraManager.setPreviewDisplay(previewHolder);
			restartButton.setVisibility(View.INVISIBLE);
		} catch (IOException e) {
			// If the preview display cannot be attached, the camera is released and the restart
			// button is shown so the user can try again.
			if ( cameraManager != null ) { cameraManager.release(); }
			Log.e("LumoraCameraActivity", "Exception in setPreviewDisplay()", e);
			DbLogger.addLog(getContentResolver(), "Exception in setPreviewDisplay(): " + e.getMessage());
			restartButton.setVisibility(View.VISIBLE);
		}

		cameraFrame.requestLayout();
		cameraPreview.requestLayout();        
	}	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("LumoraCameraActivity", "surfaceDestroyed");
		cameraManager.stopPreview();
	}


	private boolean mTTSReady = false;
	/**
	 * Holds the display rotation captured by the last initPreview, starting at 90 degrees until
	 * then, and it is passed to configureCamera.
	 */
	private int rotation = Surface.ROTATION_90;
	/**
	 * Request code for the speech recognizer, matched in onActivityResult.
	 */
	private static final int SPEECH_INTENT = 2;
	/**
	 * Shares the value 5 with ANNOTATION_DLG. It is only passed to showSupportDialog, never to
	 * showDialog.
	 */
	static final int MEDIA_ANNOTATE_DLG = 5;
	/**
	 * Set by initPreview. onResume uses it to rebuild the surface that onPause removed.
	 */
	private boolean previewInitialized = false;

	/**
	 * True when the orientation preference fixes landscape or portrait, or when applying it threw.
	 * Only when this is false does takePicture pin the current orientation for the capture.
	 */
	private boolean orientationLocked = false;
	/**
	 * Both receivers are created once with the activity, registered on every onResume and
	 * unregistered in onPause.
	 */
	private BroadcastReceiver mSDInfoReceiver = new SdInfoReceiver(this);
	private BroadcastReceiver mAirplaneModeReceiver = new CameraAirplaneModeReceiver(this);

	/**
	 * Separate from handler; it carries only the delayed preview-ready task posted in onResume.
	 */
	private final Handler uiHandler = new Handler();
	private SeekBar zoomSeekBar;
	Button restartButton;
	ImageButton takePicButton;
	boolean surfaceReady = false;
	/**
	 * Holds the id of the dialog that showTimeStatusDialog opens, and checkLocationStatus rewrites
	 * it on every check.
	 */
	private int timeStatusDialog = CERT_OK;
	TextView notesText;
	private ViewGroup controlsLayout;

	// string displayed on notes or camera icon
	private String locationStatus = "";

	/**
	 * Set by initPreview and read by surfaceCreated to configure the camera's preview size.
	 */
	private FrameLayout.LayoutParams previewParams;
	private ImageView autoFocusIcon;
	private ImageView flashIcon;
	private ImageView notesIcon;
	private ImageView instructionsIcon;
	private ImageView photoSizeIcon;
	ImageView timerIcon;
	TextView timerCounterText;
	TextView timerTimeText;
	private ImageView photoReview;
	private ImageView gpsIcon;
	private String pendingMessages = "";
	private String mPrevSpeechMsg = "";

	OptionButton option1Button;
	private OptionButton option2Button;
	private CameraFrameLayout cameraFrame;
	/**
	 * Exposures taken in the current timed series, shown with the total as "taken/total" and saved
	 * across recreation.
	 */
	int exposuresTaken = 0;
	boolean timerEnabled = false;
	/**
	 * True when no timed series is running. takePicture clears it and onPause sets it back, and
	 * onPictureTaken continues a series only while it is false.
	 */
	boolean timerIdle = true;
	WorkOrder workOrder = null;
	private DialogFactory dialogFactory = null;

	private CameraButtonReceiver mCameraButtonReceiver;

	static final protected int CERT_OK = 1; // < Dialog visible if photos will be certified
	static final protected int OUT_OF_RANGE = 2;
	static final protected int OUT_OF_RANGE_NO_COORDS = 3;
	static final protected int OUT_OF_ACCURACY = 4;
	static final protected int ANNOTATION_DLG = 5;
	static final protected int LOCATION_SERVICES_DISABLED = 6;
	static final protected int AUTO_TIME_REQUIRED_DIALOG = 7;
	static final protected int MOCK_LOCATION_DIALOG = 8;
	static final protected int FLASH_MODE_DIALOG = 9;
	static final protected int FOCUS_MODE_DIALOG = 10;
	static final protected int PIX_SIZE_DIALOG = 11;
	static final protected int HIGH_RESOLUTION_DIALOG = 12;
	static final protected int HELP_DIALOG = 14;
	static final protected int INSTRUCTIONS_DLG = 15;	// < Dialog to display instructions
	static final protected int AUTO_TIME_DISABLED = 16;
	/**
	 * The timer dialog is a fragment shown through showSupportDialog, not a managed dialog.
	 */
	static final protected int TIMER_DIALOG = 17; 	// < Timer Dialog

	/**
	 * Start-up instructions from CAMERA_FLAGS; they are cleared on resume and after recreation.
	 */
	private String initInstructions = "";
	/**
	 * Service groups whose instructions have already been shown or announced. It is saved across
	 * recreation so automatic pop-ups happen once per group.
	 */
	private HashSet mShownInstructions = new HashSet();

	private OptionButton createOptionButton(int groupIndex, int selectedIndex, ArrayList messages, ArrayList messageValues, int helpCode, Boolean hero) {
		// A null item list means no button is made, and callers skip adding it.
		if (messages == null)
			return null;

		OptionButton optionButton = new OptionButton(this);

		// set layout
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// add some insets
		float scale = getResources().getDisplayMetrics().density;                 
		// The cast applies to the density before multiplying, so density 1.5 gives 1 * 10 = 10
		// pixels and density 2.0 gives 20 pixels.
		params.bottomMargin = params.rightMargin = (int)scale * 10;
		optionButton.setLayoutParams(params);

		// initialize values
		optionButton.items = messages;
		optionButton.itemValues = messageValues;
		// selectedIndex must be a valid position in messages, or get throws.
		optionButton.setText((CharSequence)messages.get(selectedIndex));
		optionButton.index = groupIndex;
		// Hero buttons are marked cyclic and get the label-based colours below.
		optionButton.cyclic = hero;

		// set a minimum width for the button
		optionButton.setMinimumWidth((int)scale * 100);

		// style the button if requested
		if(hero) styleOptionButton(optionButton);
		// helpCode is the showHelp case for this button: 6 for the first list and 7 for the
		// second, as createOptionButtons passes them.
		optionButton.setOnClickListener(new CameraOptionClickListener(this, helpCode));
		return optionButton;
	}

	private void removeDialogSafely(int id) {
		try {
			// Any exception from removeDialog is discarded, so one failing id does not stop
			// removeOptionDialogs from removing the rest.
			removeDialog(id);
		} catch (Exception e) { }
	}

	void applyPhotoSize(Camera.Size size) {
		// Goes through setPhotoResolution, so the size icon updates and large widths show the
		// high-resolution dialog.
		setPhotoResolution(size.width, size.height);
	}

	private void styleOptionButton(OptionButton button) {
		String labelMessage = button.getText().toString();
		// Labels are matched ignoring case: BEFORE gets the black background with white text,
		// AFTER gets grey with black text, and anything else gets blue with white text.
		if (labelMessage.equalsIgnoreCase("BEFORE")) {
			button.setBackgroundDrawable(getResources().getDrawable(Drawables.black_button));
			button.setTextColor(Color.WHITE);
		} else if (labelMessage.equalsIgnoreCase("AFTER")){
			button.setBackgroundDrawable(getResources().getDrawable(Drawables.grey_button));
			button.setTextColor(Color.BLACK);
		} else {
			button.setBackgroundDrawable(getResources().getDrawable(Drawables.blue_button));
			button.setTextColor(Color.WHITE);
		}
	}

	void selectOption(OptionButton optionButton, int selection) {
		// Records the new position by the button's group index, so the choice survives recreation
		// through onSaveInstanceState.
		selectedButtonPositions.set(optionButton.index, selection);
		optionButton.setText((CharSequence)optionButton.items.get(selection));
		// The upload fields mapped to the new choice are written into picMetaData before the
		// button is restyled.
		applyMetaData(optionButton, selection);
		styleOptionButton(optionButton);

		if(optionButton == option1Button) {
			// Only the first button drives instructions; its new label is used as the group,
			// without force, so each group pops up at most once.
			updateInstructions(optionButton.getText().toString(), false);
		}
	}

	void setNotes(String text)
	{
		picMetaData.notes = text;

		// limit the notes to 100 characters
		if(picMetaData.notes != null && picMetaData.notes.length() > 100) {
			// Notes are cut to their first 100 characters, for example 130 typed characters keep
			// only the first 100.
			picMetaData.notes = picMetaData.notes.substring(0, 100);
		}

		notesText.setText(picMetaData.notes);
		// The notes view is made visible when text exists but is not hidden here when the text
		// becomes empty.
		if (notesText.getText().toString().length()>0)
			notesText.setVisibility(View.VISIBLE);
	}

	private void showInstructions(String instructions, String group) {
		// The group is recorded as shown even when it has no instructions, so the "no
		// instructions" toast is not repeated by updateInstructions.
		mShownInstructions.add(group);
		if(!TextUtils.isEmpty(instructions)) {
			// Removing the old dialog forces onCreateDialog to run again with the new args; a
			// cached managed dialog would keep the title and HTML from its first creation.
			removeDialog(INSTRUCTIONS_DLG);
			Bundle args = new Bundle();
			args.putString("TITLE", serviceLabel + " Instructions");
			args.putString("HTML", instructions);
			showDialog(INSTRUCTIONS_DLG, args);
		} else {
			if(!TextUtils.isEmpty(group)) {
				// With no instructions, a toast names the group when one is given and falls back
				// to a generic message otherwise.
				Toast.makeText(getApplicationContext(), "There are no instructions for " + serviceLabel + " " + group, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "There are no instructions for this " + serviceLabel, Toast.LENGTH_LONG).show();
			}
		}

	}

	void updateInstructions(String group, boolean force) {

		// The icon always tracks whether instructions exist for the group, while the dialog is
		// shown only when forced or when the group has not been shown yet.
		String instructions = queryInstructions(group);
		if(TextUtils.isEmpty(instructions)) {
			instructionsIcon.setVisibility(View.GONE);
		} else {
			instructionsIcon.setVisibility(View.VISIBLE);
		}
		if(force || !mShownInstructions.contains(group)) {
			if(!TextUtils.isEmpty(instructions)) {
				showInstructions(instructions, group);
			}
		}
	}

	private void initPreferences() {
		// Runs in both onCreate and onResume, so the lookup helper and all labels are rebuilt on
		// each resume.
		workOrderLookup = new LanralorController(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		debugMode = prefs.getBoolean(ConfigKey.debug.toString(), false);
		workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(), "Work Order");		
		serviceLabel = prefs.getString(ConfigKey.service_label.toString(), "Service");
		evidenceTypeLabel  = prefs.getString(ConfigKey.evidence_type_label.toString(), "Evidence Type");

		if (tts == null && prefs.getBoolean("text_to_speech", false))
			tts = new TextToSpeech(this, this);
	}

	void showSupportDialog(int dialogId) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Any fragment already under the "dialog" tag is removed in its own committed transaction
		// before the new one is shown with the same tag, so at most one exists.
		Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        DialogFragment dialogFragment = null;
		switch (dialogId) {
	        case TIMER_DIALOG:
	            // The timer dialog gets prefs so it can read and store the timer settings itself.
	            dialogFragment = TimerDialogFragment.newInstance(TIMER_DIALOG, prefs, "OK", "Cancel", dialogListener);
	            break;
	        case MEDIA_ANNOTATE_DLG:
	        	// The notes fragment is prefilled with the current notes text.
	        	dialogFragment = InputDialogFragment.newInstance(MEDIA_ANNOTATE_DLG, "Picture Notes", "Save", "QR Code", dialogListener);
	        	((InputDialogFragment)dialogFragment).setText(notesText.getText());
	        	break;
		}
		if (dialogFragment != null) {
			// Show the dialog.
			dialogFragment.show(fm, "dialog");
		}
	}

    private void setPhotoResolution(int width, int height) {
    	cameraManager.setPhotoSize(width, height);
		updateSizeIcon();  	
    	// Any width over 640 asks for the high-resolution dialog, for example 1280 x 960 does and
    	// 640 x 480 does not.
    	if (width > 640) 
    		showDialog(HIGH_RESOLUTION_DIALOG);
    }

    /** Updates the upload fields of the metadata with the values mapped to the selected option. 
     */
	private void applyMetaData(OptionButton optionButton, int which) {
		try {
			// set each mapped field on the PicMetaData's upload object using reflection
			Map<String, Integer> fieldValues = (HashMap<String, Integer>)optionButton.itemValues.get(which);
			for(Map.Entry<String, Integer> pair : fieldValues.entrySet()) {
				// Fields are looked up by name and set on the upload object through reflection; an
				// exception ends the loop, so the remaining fields of that choice are left as they
				// were.
				PicMetaData.findUploadField(pair.getKey()).set(picMetaData.getUpload(), pair.getValue());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			Log.e("LumoraCameraActivity", "PicMetaData fields not syncing! " + e.getMessage());
			DbLogger.addLog(getContentResolver(), "Camera: PicMetaData NoSuchField: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d("LumoraCameraActivity", "PicMetaData illegal field access: " + e.getMessage());
			DbLogger.addLog(getContentResolver(), "Camera: Inaccessible field: " + e.getMessage());
		}		
	}


	private void speak(String message) {
		// A null message keeps the last pending text, which is how onInit replays speech requested
		// before the engine was ready.
		if(message != null)
			pendingMessages = message;

		// don't repeat the message that was spoken last
		if (mTTSReady && tts != null && pendingMessages != null && !pendingMessages.equals(mPrevSpeechMsg))
		{
			// Stops current speech so the new message starts right away.
			if (tts.isSpeaking())
				tts.stop();
			// The last-spoken text is updated only when the engine accepts the request, so a
			// failed message is tried again on the next call.
			if (tts.speak(pendingMessages, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.SUCCESS)
				mPrevSpeechMsg = pendingMessages;
		}
	}

	private String queryInstructions(String group) {
		// Asks the provider for instructions where the work order id equals key1 and the service
		// name equals the group.
		Cursor cursor = getContentResolver().query(ServiceProvider.contentUri, new String[]{"instructions"}, "workOrderId=? AND serviceName=?", new String[]{picMetaData.getKey1(),group}, null);
		String instructions = "";
		if(cursor == null) {
			return "";
		}

		// Only the first matching row is used, and an empty string comes back when the query fails
		// or finds nothing.
		if(cursor.moveToFirst()) {
			instructions = cursor.getString(0);
		}

		cursor.close();
		return instructions;
	}

	void showHelp(int whichButton) {

		switch (whichButton)
		{
		// Codes 1 to 14 each stand for one control; 6 and 7 come from the two option buttons.
		case 1:
			helpTitle = "GPS Status";
			helpText = "The icons here indicate whether your photos will be certified as being at the address indicated.  " +
			"Tapping on the icon will give a better description of the location status and any problems.";
			break;
		case 2:
			helpTitle = "Photo Resolution";
			helpText  = "Tapping here will let you select the size for your photos (based on what your camera supports).";
			break;
		case 3:
			helpTitle = "Focus Options";
			helpText  = "Tapping here will let you change the focus method of the camera.";
			break;
		case 4:
			helpTitle = "Flash Options";
			helpText  = "Tapping here will let you change the flash mode of your camera.";
			break;
		case 5:
			helpTitle="Take Photo";
			helpText = "Tapping this button will take a photo and upload it to Lumora servers.";
			break;
		case 6:
			helpTitle="Change " + serviceLabel;
			helpText = "Tap here to change the " + serviceLabel + " associated with your photos.";
			break;
		case 7:
			helpTitle="Change " + evidenceTypeLabel;
			helpText =  "Tap here to change the " + evidenceTypeLabel + " associated with your photos.";
			break;
		case 8:
			String button = prefs.getString(ConfigKey.mark_complete_button_label.toString(), "Complete");
			helpTitle= button + " Button";
			helpText = "Tap here to " + button + " the photos for this " + workOrderLabel + ".";
			break;
		case 9:
			helpTitle="Help Mode";
			helpText = "Tap here to enable Help Mode and then tap another control to view help on it.";
			break;
		case 10:
			helpTitle="Zoom Slider";
			helpText="Tap and drag the slider to zoom in or out with your camera.";
			break;
		case 11:
			helpTitle="Photo Review";
			helpText="Tap here to review the photos you've taken for the current " + workOrderLabel + ".";
			break;
		case 12:
			helpTitle="Photo Preview";
			helpText="Tap on the camera preview to auto-focus your camera.";
			break;
		case 13:
			helpTitle = "Restart";
			helpText = "Restart";
			break;
		case 14:
			helpTitle = "Edit Notes";
			helpText = "Tap to add or edit notes associated with your photos.";
			break;
		default:
			// no help for other controls, so no help dialog is shown
			return;
		}

		// Help mode is turned off before the dialog appears, and onPrepareDialog puts the new
		// title and text on a cached dialog.
		helpMode = false;
		showDialog(HELP_DIALOG);
	}

	/** Applies the camera orientation preference, returns true if we succeeded in 
	 * setting the requested orientation.
	 */
	final boolean initCameraOrientation()
	{
		// Three preference values are handled: landscape, portrait, and anything else, which
		// includes the auto default and leaves orientation free.
		final String camOrientation = 
			prefs.getString("camera_orientation", "camera_orientation_auto");

		DbLogger.addLog(getContentResolver(), "initCameraOrientation setOrientation: " + camOrientation);

		// Set before the try, so an exception from setRequestedOrientation leaves the orientation
		// counted as locked.
		orientationLocked = true;
		try
		{
			if ("camera_orientation_landscape".equals(camOrientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if ("camera_orientation_portrait".equals(camOrientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				orientationLocked = false;	// only allow orientation change on this case
			}
			return true;
		}
		catch (Throwable e)
		{
			DbLogger.addLog(getContentResolver(), "initCameraOrientation exception: " + e.getMessage());
			return false;
		}
	}
	/**
	 * Returns true only when the business bundle parses, has no error message and names a
	 * validated user. Every failure path shows a toast or opens login.
	 */
	private boolean readIntentExtras()
	{
		Intent i = getIntent();
		boolean success = false;
		Bundle extras = i.getExtras();
		if (extras != null)
		{
			Bundle bizData = extras.getBundle("BUSINESS_DATA");
			if (bizData == null)
			{
				Toast.makeText(getApplicationContext(), "Error, missing BUSINESS_DATA bundle.", Toast.LENGTH_LONG).show();
				finish();
			} 
			else 
			{
				// The business bundle is turned into picMetaData; a null result or an error
				// message set by the parse closes the activity.
				picMetaData = PicMetaData.fromBundle(bizData);

				if (picMetaData == null) {
					Toast.makeText(getApplicationContext(), "Error, missing BUSINESS_DATA bundle.", Toast.LENGTH_LONG).show();
					finish();
				} else if (picMetaData.errorMessage != null) {
					Toast.makeText(getApplicationContext(), picMetaData.errorMessage, Toast.LENGTH_LONG).show();
					finish();
				} else {
					// verify our BUSINESS bundle here
					if (picMetaData.getUpload().createdBy.equals("UNVALIDATED USER") || picMetaData.getUpload().createdBySubUser.equals("UNVALIDATED USER")) {
						// An unvalidated creator or sub-user sends the user to login with an error
						// flag, and success stays false so onCreate finishes this activity.
						startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("error", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					} else {
						Bundle cameraFlags = extras.getBundle("CAMERA_FLAGS");
						if (cameraFlags == null) 
						{
							Log.d("LumoraCameraActivity", "CAMERA_FLAGS bundle not found.");
							// With no flags bundle, services are shown and the evidence-type flag
							// keeps its field default of true.
							showServices = true;
						} else {
							showServices = cameraFlags.getBoolean("SHOW_SERVICES", true);
							showEvidenceTypes = cameraFlags.getBoolean("SHOW_EVIDENCE_TYPES", true);
							// When neither key is present, services are shown no matter what was
							// read above.
							if (!cameraFlags.containsKey("SHOW_SERVICES") && !cameraFlags.containsKey("SHOW_EVIDENCE_TYPES"))
								showServices = true;
							// Instructions passed in via CAMERA_FLAGS
							serviceName = cameraFlags.getString("INSTRUCTION_SERVICE");
							initInstructions = cameraFlags.getString("INSTRUCTIONS");
						}
						// Reached only when the user is validated, whether or not a flags bundle
						// was present.
						success = true;
					}
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "Error, Required extras not found in intent.", Toast.LENGTH_LONG).show();
			finish();
		}
		return success;
	}

	private void createOptionButtons()
	{
		if(showServices && picMetaData.list1 != null) {
			// The first button is never a hero button and uses help code 6.
			option1Button = createOptionButton(0, (Integer)selectedButtonPositions.get(0), picMetaData.list1, picMetaData.list1Values, 6, false);
			if (option1Button != null) {
				controlsLayout.addView(option1Button, 0);
				// Applying the initial choice here makes the upload fields match the displayed
				// label before any tap.
				applyMetaData(option1Button, (Integer)selectedButtonPositions.get(0));
				// The first button gets the blue background no matter what its label is.
				option1Button.setBackgroundDrawable(getResources().getDrawable(Drawables.blue_button));
			}
		}

		if(showEvidenceTypes && picMetaData.list2 != null) 
		{
			// A second list of three or fewer entries becomes a hero button with label-based
			// colours, for example a two-entry BEFORE / AFTER list.
			boolean petite = picMetaData.list2.size() <= 3;
			option2Button = createOptionButton(1, (Integer)selectedButtonPositions.get(1), picMetaData.list2, picMetaData.list2Values, 7, petite);
			if (option2Button != null) {
				// Both buttons are inserted at position 0, so the second one added ends up to the
				// left of the first.
				controlsLayout.addView(option2Button, 0);
				applyMetaData(option2Button, (Integer)selectedButtonPositions.get(1));
			}
		}
	}

	private void setupZoomBar()
	{
		zoomSeekBar = (SeekBar)findViewById(ResourceIds.zoomSeekBar);
		// Zoom changes are passed to the listener; surfaceCreated decides whether the bar is
		// visible at all.
		zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekBarListener(this));
	}

	private void bindMainControls()
	{
		takePicButton = (ImageButton) findViewById(ResourceIds.takePicBtn);
		photoReview = (ImageView) findViewById(ResourceIds.photoReviewImg);
		// The review thumbnail stays hidden until onPhotoReady shows it.
		photoReview.setVisibility(View.INVISIBLE);
		notesText = (TextView) findViewById(ResourceIds.notesTxt);
		notesText.setOnClickListener(new NotesTextClickListener(this));					
		// Notes restored from saved state or passed in the intent are shown through setNotes, so
		// the 100-character limit applies to them too.
		if (picMetaData != null && picMetaData.notes != null) {
			setNotes(picMetaData.notes);			
		}				

		photoReview.setOnClickListener(new PhotoViewClickListener(this));
		takePicButton.setOnClickListener(new TakePictureClickListener(this));
		restartButton = (Button)findViewById(ResourceIds.restartBtn);
		restartButton.setOnClickListener(new RestartClickListener(this));
	}

	private void bindCameraIcons() {
		autoFocusIcon = (ImageView) findViewById(ResourceIds.autoFocusIcon);
		autoFocusIcon.setOnClickListener(new CameraFocusIconListener(this));

		flashIcon = (ImageView) findViewById(ResourceIds.flashIcon);
		flashIcon.setOnClickListener(new CameraFlashIconListener(this));

		photoSizeIcon = (ImageView) findViewById(ResourceIds.photoSizeIcon);				
		// The size icon stays hidden, although updateSizeIcon still keeps its image current.
		photoSizeIcon.setVisibility(View.GONE);

		timerCounterText = (TextView) findViewById(ResourceIds.timerCounter);
		timerTimeText = (TextView) findViewById(ResourceIds.timerTime);
		timerIcon = (ImageView)findViewById(ResourceIds.btnTimer);
		// The timer icon starts at a lower alpha than the 255 that updateTimerDisplay sets once
		// the timer is on.
		timerIcon.setAlpha(102);
		timerIcon.setOnClickListener(new CameraTimerListener(this));

	}

	private void bindGpsIcon() {
		gpsIcon = (ImageView)findViewById(ResourceIds.gpsIcon);
		gpsIcon.setOnClickListener(new CameraGpsIconListener(this));
	}

	final void takePicture()
	{
		// Time settings are rechecked right before each capture, so a change made while the screen
		// was open is caught.
		checkAutoTime();
		if (autoTimeEnabled == false)
		{
			showDialog(AUTO_TIME_REQUIRED_DIALOG);
		} 
		else if(mockLocationAllowed)
		{

			showDialog(MOCK_LOCATION_DIALOG);
		} 
		else if (cameraManager != null && !cameraManager.isCapturing())
		{
			// A missing location does not block the capture; it only warns and sets the status
			// text.
			if (picMetaData.location == null) {
				locationStatus = "Cannot Determine Current Location";
				Toast.makeText(this, "Warning: Photo taken without location data.", Toast.LENGTH_SHORT).show();
			}

			// In auto mode the screen is pinned to its current orientation while the capture runs,
			// and onPictureTaken applies the preference again when the capture ends.
			if(!orientationLocked) {
				int orientation = getResources().getConfiguration().orientation;
				if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(orientation);
			}

			Log.d("LumoraCameraActivity", "Orientation: " + getResources().getConfiguration().orientation);
			// make sure our take photo button can't be accidentally pushed during operation
			takePicButton.setEnabled(false);
			
			if (timerEnabled) {
				// A timed run starts the wake lock and posts the first step to handler. The
				// remaining count resets only when nothing has been taken yet, so a resumed series
				// keeps its progress.
				timerCounterText.setText(exposuresTaken + "/" + timerText);
				timerIdle = false;
				wakeLock.acquire();
				if (exposuresTaken == 0)
					remainingExposures = timerExposures;
				handler.post(timerRunnable);
			} else {
				// A single capture goes straight to the camera manager with the current metadata.
				cameraManager.takePhoto(picMetaData);
			}
		}
	}

	private void requestUpload() {
		// Broadcasts the check-uploads action with the status flag set instead of calling the
		// service directly.
		Intent i = new Intent(UploadService.checkUploadsAction);
		i.putExtra(UploadService.uploaderStatusAction, true);
		this.sendBroadcast(i);
	}

	final void updateFlashIcon() {
		if (cameraManager != null) {
			// Unknown or null flash modes fall through to the flash-off icon.
			String flashMode = cameraManager.getFlashMode();
			if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode))
				flashIcon.setImageResource(Drawables.flash_auto);
			else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode))
				flashIcon.setImageResource(Drawables.flash_on);
			else if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode))
				flashIcon.setImageResource(Drawables.flash_torch);
			else
				flashIcon.setImageResource(Drawables.flash_off);
		}
	}

	final void updateFocusIcon() {
		if (cameraManager != null) {
			// Any mode containing "continuous" gets the continuous icon, and modes that are
			// unknown or null get the generic focus icon.
			String focusMode = cameraManager.getFocusMode();
			if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode))
				autoFocusIcon.setImageResource(Drawables.focus_auto);
			else if (Camera.Parameters.FOCUS_MODE_INFINITY.equals(focusMode))
				autoFocusIcon.setImageResource(Drawables.focus_infinite);
			else if (Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode))
				autoFocusIcon.setImageResource(Drawables.focus_macro);
			else if (Camera.Parameters.FOCUS_MODE_FIXED.equals(focusMode))
				autoFocusIcon.setImageResource(Drawables.focus_fixed);
			else if (Camera.Parameters.FOCUS_MODE_EDOF.equals(focusMode))
				autoFocusIcon.setImageResource(Drawables.focus_edof);
			else if (focusMode!=null && focusMode.contains("continuous")) 
				autoFocusIcon.setImageResource(Drawables.focus_continuous);
			else
				autoFocusIcon.setImageResource(Drawables.focus_mode);
		}
	}

	private void updateSizeIcon() {
		if (cameraManager != null) {
			Camera.Size cameraSize = cameraManager.getPictureSize();
			if (cameraSize != null) {
				// Icons are picked by total pixel count in whole-million bands, for example 640 x
				// 480 = 307200 shows the VGA icon and 2048 x 1536 = 3145728 shows the 3M icon.
				Integer pictureSize = cameraSize.width * cameraSize.height;
				if (pictureSize < 1000000)
					photoSizeIcon.setImageResource(Drawables.size_vga);
				else if (pictureSize >= 1000000 && pictureSize<2000000)
					photoSizeIcon.setImageResource(Drawables.size_1m);
				else if (pictureSize >= 2000000 && pictureSize<3000000)
					photoSizeIcon.setImageResource(Drawables.size_2m);
				else if (pictureSize >= 3000000 && pictureSize<4000000)
					photoSizeIcon.setImageResource(Drawables.size_3m);
				else if (pictureSize >= 4000000 && pictureSize<5000000)
					photoSizeIcon.setImageResource(Drawables.size_4m);
				else if (pictureSize >= 5000000)
					photoSizeIcon.setImageResource(Drawables.size_5mplus);
			}
		}
	}


	// check for settings.AutoTime enabled conditions to pass
	void checkAutoTime() {
		try {
			// Resetting to false first means a missing setting, which throws before the later
			// assignments, leaves auto time counted as disabled.
			autoTimeEnabled = false;
			autoTimeEnabled = (Settings.System.getInt(getContentResolver(), "auto_time") == 1);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// Auto time zone is also required from Honeycomb on, and airplane mode must be
				// off, so auto time 1, zone 1 with airplane mode 1 still gives false.
				autoTimeEnabled = (autoTimeEnabled && Settings.System.getInt(getContentResolver(), "auto_time_zone") == 1);
			}
			autoTimeEnabled = autoTimeEnabled && (Settings.System.getInt(getContentResolver(), "airplane_mode_on") == 0);
		} catch (Settings.SettingNotFoundException ex) {
			Log.e("LumoraCameraActivity", "Could not find AUTO_TIME System Setting, exception: " + ex.toString());
			DbLogger.addLog(getContentResolver(), "Could not find AUTO_TIME System Setting, exception: " + ex.toString());
		}
	}

	final void initPreview()
	{
		// The new surface is not usable until its surfaceCreated callback runs.
		surfaceReady = false;

		if (cameraPreview != null) {
			cameraFrame.removeView(cameraPreview);       
			Log.d("LumoraCameraActivity", "removeView mCamPreview");
		}

		cameraPreview = new SurfaceView(this);  
		previewHolder = cameraPreview.getHolder();   
		previewHolder.addCallback(this);   
		// Push buffers are the surface type that older camera preview APIs require.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);   
		
		// Retrieve the device orientation and set preview size accordingly
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		int previewWidth = cameraFrame.getWidth(), previewHeight = cameraFrame.getHeight();
		int verticalFill = previewHeight;
		// Landscape fills the frame height with a 4:3 width, for example a 1280 x 720 frame gives
		// a 960 x 720 preview. Rotations 0 and 180 fill the width instead, so 720 x 1280 gives 720
		// x 960.
		int horizontalFill = previewHeight * 4/3;

		rotation = display.getRotation();
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			verticalFill = previewWidth * 4/3;
			horizontalFill = previewWidth;   
		}  

		// darken the control bars when the preview doesn't fill the frame
		if (horizontalFill+20 < previewWidth || verticalFill+20 < previewHeight)
		{
			((ViewGroup)findViewById(ResourceIds.cameraIconsLayout)).setBackgroundColor(Color.parseColor("#EE222222"));
			((ViewGroup)findViewById(ResourceIds.cameraControlsLayout)).setBackgroundColor(Color.parseColor("#EE222222"));
		}

		// The preview sits centred at index 0, behind the overlays and controls added later.
		previewParams = new FrameLayout.LayoutParams(horizontalFill, verticalFill, Gravity.CENTER);
		cameraFrame.addView(cameraPreview, 0, previewParams);

		Log.d("LumoraCameraActivity", "mCamPreview: " + horizontalFill + "x" + verticalFill);
		// Taps on the preview are handled by a listener, and help code 12 describes them as
		// triggering auto-focus.
		cameraPreview.setOnClickListener(new CameraPreviewClickListener(this));
		// Set last, so onResume only rebuilds a preview that was fully built once.
		previewInitialized = true;
	}

	private void removeOptionDialogs()
	{
		// Every managed dialog except help, instructions and auto-time-disabled is dropped here.
		removeDialogSafely(CERT_OK);
		removeDialogSafely(OUT_OF_RANGE);
		removeDialogSafely(OUT_OF_RANGE_NO_COORDS);
		removeDialogSafely(OUT_OF_ACCURACY);
		removeDialogSafely(ANNOTATION_DLG);
		removeDialogSafely(LOCATION_SERVICES_DISABLED);
		removeDialogSafely(MOCK_LOCATION_DIALOG);
		removeDialogSafely(AUTO_TIME_REQUIRED_DIALOG);
		removeDialogSafely(FLASH_MODE_DIALOG);
		removeDialogSafely(FOCUS_MODE_DIALOG);
		removeDialogSafely(PIX_SIZE_DIALOG);
		removeDialogSafely(HIGH_RESOLUTION_DIALOG);
	}
	
	/** Updates the timer icon and the exposure counter.
	 */
	final void updateTimerDisplay()
	{
		timerIcon.setAlpha(255);
		timerCounterText.setVisibility(View.VISIBLE);
		// A total of -1 is shown as a special symbol instead of a count.
		if (timerExposures==-1)
			timerText = "\u221E";
		else
			timerText = String.valueOf(timerExposures);
		timerCounterText.setText(exposuresTaken + "/" + timerText);
	}
	
	final void startQrScanner()
	{
		// The scan result comes back in onActivityResult under the integrator's request code and
		// becomes the notes.
		new IntentIntegrator(this).initiateScan();
	}

	final void showTimeStatusDialog()
	{
		// The status is refreshed first, so the dialog shown matches the current icon.
		checkLocationStatus();
		showDialog(timeStatusDialog);
	}
	
	
	final void checkLocationStatus()
	{
		// update the GPS icon and the status dialog for the current location
		CertifiedLocationManager clm = CertifiedLocationManager.getInstance(getApplicationContext());
		// The best fix is copied into picMetaData, so each photo carries the location known at the
		// last check.
		picMetaData.location = clm.getBestLocation();
		gpsIcon.setImageResource(Drawables.signal_3);
		// The checks start from certified with full signal. Each failed check below lowers the
		// icon and picks another dialog, and the accuracy check at the end can override the
		// earlier result.
		timeStatusDialog = CERT_OK;
		if (!autoTimeEnabled) 
		{
			gpsIcon.setImageResource(Drawables.signal_1);
			// With auto time off, there is no early return, so a poor accuracy result below can
			// still replace this dialog.
			timeStatusDialog = AUTO_TIME_DISABLED;
			locationStatus = "Auto Time Disabled";
			speak("Unable to validate time");
		} 
		else if (picMetaData.location == null)
		{
			gpsIcon.setImageResource(Drawables.signal_1);
			timeStatusDialog = OUT_OF_ACCURACY;
			locationStatus = "Cannot Determine Current Location";
			speak("Could not acquire GPS fix.");
			// With no fix, this early return skips the range and accuracy checks.
			return;
		} 
		else 
		{
			// Without a target location the range cannot be checked, so the middle signal and the
			// no-coordinates dialog are used.
			if (picMetaData.targetLocation == null) {
				speak("Cannot determine current location.");
				gpsIcon.setImageResource(Drawables.signal_2);
				timeStatusDialog = OUT_OF_RANGE_NO_COORDS;
			} else if (!CertifiedLocationManager.getInstance(getApplicationContext()).isWithinRange(picMetaData.targetLocation)) {
				speak("Out of certified range.");
				timeStatusDialog = OUT_OF_RANGE;
				gpsIcon.setImageResource(Drawables.signal_2);
			}
		}

		// if the accuracy is outside the certify range, let the user know they might want to move around a bit.
		if( !CertifiedLocationManager.getInstance(getApplicationContext()).isWithinAccuracy()) {
			// Poor accuracy replaces any earlier status with the lowest signal icon and the
			// accuracy dialog.
			speak("Not within certified location accuracy.");
			gpsIcon.setImageResource(Drawables.signal_1);
			locationStatus = "Insufficient Location Accuracy";
			timeStatusDialog = OUT_OF_ACCURACY;			
		}
	}

	private void recyclePhotoReview()
	{
		// Expects the view to hold a BitmapDrawable when it holds anything, and an already
		// recycled bitmap is not recycled twice.
		BitmapDrawable drawable = (BitmapDrawable)photoReview.getDrawable();
		if(drawable != null) {
			Bitmap bitmap = drawable.getBitmap();
			if(!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			// The view must not draw the recycled bitmap.
			photoReview.setImageDrawable(null);
		}
	}

	final void showWorkOrderMap()
	{
		// The work order is looked up by key2 and its address, coordinates and certified range are
		// passed to the map.
		workOrder = workOrderLookup.findWorkOrder(picMetaData.getKey2());
		Location location = CertifiedLocationManager.getInstance(getApplicationContext()).getBestLocation();
		Intent intent = new Intent(getBaseContext(), WorkOrderMapActivity.class);
		intent.putExtra("ADDRESS", workOrder.getAddress());
		// Coordinates are added only when the work order has a latitude, and the device position
		// only when a fix exists.
		if (workOrder.latitude != null) {
			intent.putExtra("WO_GPS_LAT", Double.valueOf(workOrder.latitude));
			intent.putExtra("WO_GPS_LNG", Double.valueOf(workOrder.longitude));
		}
		intent.putExtra("WO_CERT_RANGE", CertifiedLocationManager.getInstance(getApplicationContext()).getRangeMeters());
		if (location != null) {
			intent.putExtra("GPS_LAT", location.getLatitude());
			intent.putExtra("GPS_LNG", location.getLongitude());
			intent.putExtra("GPS_ACCURACY", location.getAccuracy());
		}
		startActivity(intent);
	}

	private boolean hasSpeechRecognizer()
	{
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities( 
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// Speech input counts as available when at least one activity handles the recognizer
		// intent.
		if (activities.size() == 0)
		{
			return false;
		}
		return true;
	}


	final void startSpeechInput()
	{
		Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// ask the recognizer for a single free form result

		speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
		speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Notes for your photos");
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Only one result is requested, and onActivityResult reads index 0 of the returned list.
		speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

		startActivityForResult(speechIntent, SPEECH_INTENT);
	}
	
}
