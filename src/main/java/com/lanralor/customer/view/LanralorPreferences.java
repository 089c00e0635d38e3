/*
 * Settings screen built from the preferences XML, with some entries retitled, disabled or removed
 * according to stored configuration flags. When photo-resolution selection is enabled, it briefly
 * opens the camera and reduces the supported picture sizes to VGA plus the largest near-4:3 size
 * in each of three megapixel bands. It then fills the resolution list from that. Choosing a wide
 * resolution shows a memory warning dialog, and changing the nickname sets a flag so that leaving
 * the screen broadcasts a local revalidation request.
 */
package com.lanralor.customer.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.R;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.util.DbLogger;

import java.util.ArrayList;
import java.util.List;

public class LanralorPreferences extends SherlockPreferenceActivity
{
	/**
	 * Held only while sizes are read; getSupportedResolutions opens it and releases it before
	 * returning.
	 */
	private Camera camera = null;
	/**
	 * Parallel arrays: index i of the labels, values and sizes all describe the same resolution.
	 */
	private String[] resolutionLabels = null;
	private String[] resolutionValues = null;
	private Camera.Size[] resolutionSizes = null;

	/**
	 * Set by the nickname listener; onPause sends one REVALIDATE broadcast and clears it.
	 */
	boolean revalidateOnPause = false;

	/**
	 * A failure is not rethrown: it is written to the database log and a toast is shown, and
	 * callers check camera for null afterwards.
	 */
	private void openCamera() {
		try {
			camera = Camera.open();
		}
		catch(Exception e) {
			DbLogger.addLog(getBaseContext().getContentResolver(), "Camera.open() failed: " + e.getMessage());
			Toast.makeText(getBaseContext(), "Camera access failed, you may need to restart this application.", Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseCamera() {
		if (camera != null)
			camera.release();
	}

	/**
	 * A null size list becomes an empty array, so the list ends up with zero entries instead of
	 * failing.
	 */
	private void loadResolutionOptions() {
		resolutionSizes = getSupportedResolutions();
		if (resolutionSizes == null)
			resolutionSizes = new Camera.Size[0];
		resolutionLabels = new String[resolutionSizes.length];
		resolutionValues = new String[resolutionSizes.length];

		int i = 0;
		for(Camera.Size size : resolutionSizes) {
			// Megapixels are truncated to one decimal, e.g. 2048 x 1536 = 3,145,728 / 100000 =
			// 31.46, floor 31, / 10 = 3.1, giving the label "2048 x 1536 (3.1 Mp)".
			double mp = Math.floor((double)resolutionSizes[i].width * resolutionSizes[i].height / 100000.0) / 10d;
			resolutionLabels[i] = size.width + " x " + size.height + " (" + mp + " Mp)";
			// The stored value is "WxH" with no spaces, which ResolutionChangeListener splits on
			// x.
			resolutionValues[i] = size.width + "x" + size.height;
			++i;
		}
	}

	/**
	 * Opens the camera itself and releases it on each path where it opened; returns null only when
	 * the camera could not be opened.
	 */
	private Camera.Size[] getSupportedResolutions() {
		openCamera();

		Camera.Size[] result = null;
		if (camera == null) {
			Log.d("LanralorPreferences", "Camera is not initialized for getting resolutions");
			result = null;
		}
		else {
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			final boolean enableSelection = settings.getBoolean(ConfigKey.enable_photo_res_selection.toString(), false);
			// With selection disabled the only option offered is VGA 640x480.
			if (!enableSelection) {
				result = new Camera.Size[1];
				result[0] = camera.new Size(640, 480);
				releaseCamera();
			}
			else if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> sizes = params.getSupportedPictureSizes();
				List<Camera.Size> filteredSizes = new ArrayList<Camera.Size>();
				List<Camera.Size> aspect43Sizes = new ArrayList<Camera.Size>();
				for(Camera.Size size : sizes) {
					// Sizes smaller than 640 wide or 480 high are dropped.
					if (size.width >= 640 && size.height >= 480) {
						filteredSizes.add(size);
						// closeness to 4:3, always <= 1
						double aspect = (double)size.width / (double)size.height;
						// For 1600x1200 the ratio is exactly 4/3 and gives 1.0; for 1920x1080 it
						// is 1.78, giving (4/3)/1.78 = 0.75, which fails.
						if (aspect > (4d / 3d))
							aspect = (4d / 3d) / aspect;
						else
							aspect = aspect / (4d / 3d);
						// Accepts ratios within half a percent of 4:3, and only up to 5,100,000
						// pixels.
						if (aspect >= 0.995) {
							int mp = size.width * size.height;
							if (mp <= 5100000) {
								aspect43Sizes.add(size);
								Log.i("LanralorPreferences", "Found 4:3 resolution (VGA - 5M): " + size.width + " x " + size.height + " (" + (size.height * size.width) + ")");
							}
						}
					}
				}

				// The 0x0 placeholders lose to any real size and mark a band with no match; VGA is
				// always offered even if the device does not list it.
				Camera.Size resVGA = camera.new Size(640, 480);
				Camera.Size res1M  = camera.new Size(0, 0);
				Camera.Size res3M  = camera.new Size(0, 0);
				Camera.Size res5M  = camera.new Size(0, 0);

				// keep the largest 4:3 size within each of the 1M, 3M and 5M ranges
				for(Camera.Size size : aspect43Sizes) {
					double mp = size.width * size.height;
					// Example: 1280x960 (1,228,800) and 1600x1200 (1,920,000) are both in the 1M
					// band and the larger wins; 1920x1440 (2,764,800) falls between bands and is
					// not offered.
					if (900000.0 <= mp && mp < 2000000.0) {
						if (mp > res1M.width * res1M.height)
							res1M = size;
					}
					else if (2900000.0 <= mp && mp < 4000000.0) {
						if (mp > res3M.width * res3M.height)
							res3M = size;
					}
					else if (4900000.0 <= mp && mp < 5100000.0) {
						if (mp > res5M.width * res5M.height)
							res5M = size;
					}
				}
				Log.i("LanralorPreferences", "4:3 sizes: 1M = " + res1M.width + " x " + res1M.height + " (" + (res1M.width * res1M.height) + ")"
						       + ", 3M = " + res3M.width + " x " + res3M.height + " (" + (res3M.width * res3M.height) + ")"
						       + ", 5M = " + res5M.width + " x " + res5M.height + " (" + (res5M.width * res5M.height) + ")");

				List<Camera.Size> supportedSizes = new ArrayList<Camera.Size>();
				supportedSizes.add(resVGA);
				// Result order is VGA, then 1M, 3M and 5M, each only if its band found a size.
				if (res1M.width > 0 && res1M.height > 0)
					supportedSizes.add(res1M);
				if (res3M.width > 0 && res3M.height > 0)
					supportedSizes.add(res3M);
				if (res5M.width > 0 && res5M.height > 0)
					supportedSizes.add(res5M);

				releaseCamera();
				result = supportedSizes.toArray(new Camera.Size[supportedSizes.size()]);
			}
			else {
				releaseCamera();
				result = new Camera.Size[0];
			}
		}
		return(result);
	}

	/**
	 * Any result from a launched activity closes this screen.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preferences);

		final SharedPreferences startSettings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		final boolean timeStampEditable = startSettings.getBoolean(ConfigKey.photo_timestamp_user_editable.toString(), true);
		final CheckBoxPreference photoTimestamp = (CheckBoxPreference)this.findPreference("photo_timestamp");
		// The timestamp checkbox stays visible but can be locked by configuration.
		photoTimestamp.setEnabled(timeStampEditable);

		final String orderLabel = startSettings.getString(ConfigKey.wo_label.toString(), "Work Order");
		final CheckBoxPreference manualManagement = (CheckBoxPreference)this.findPreference("manual_work_order_mgmt");
		manualManagement.setTitle("Manual " + orderLabel + " Management");
		CharSequence woEnabledDesc = manualManagement.getSummaryOn();
		// The configured label replaces "work order" in any letter case; with label "Job" the
		// title becomes "Manual Job Management" and the summaries say "job".
		woEnabledDesc = woEnabledDesc.toString().replaceAll("(?i)work order", orderLabel.toLowerCase());
		CharSequence woDisabledDesc = manualManagement.getSummaryOff();
		woDisabledDesc = woDisabledDesc.toString().replaceAll("(?i)work order", orderLabel.toLowerCase());
		manualManagement.setSummaryOn(woEnabledDesc);
		manualManagement.setSummaryOff(woDisabledDesc);

		final ListPreference photoRes = (ListPreference)this.findPreference("photo_resolution");
		final boolean resSelectable = startSettings.getBoolean(ConfigKey.enable_photo_res_selection.toString(), false);
		// Unless selection is enabled the resolution entry is removed, and the camera is never
		// opened for this screen.
		if (!resSelectable) {
			final PreferenceCategory cameraCategory = (PreferenceCategory)this.findPreference("category_photos");
			cameraCategory.removePreference(photoRes);
		}
		else {
			// Must run before the setters below, which read the arrays it fills.
			loadResolutionOptions();
			photoRes.setEntries(resolutionLabels);
			photoRes.setEntryValues(resolutionValues);
			photoRes.setOnPreferenceChangeListener(new ResolutionChangeListener(this));
		}

		final Preference nicknameEdit = this.findPreference("device_nickname");
		// The listener is attached before the entry may be removed from its category.
		nicknameEdit.setOnPreferenceChangeListener(new NicknameChangeListener(this));
		final boolean useNickname = startSettings.getBoolean(ConfigKey.device_use_nickname.toString(), true);
		if (!useNickname) {
			final PreferenceCategory otherCategory = (PreferenceCategory)this.findPreference("category_other");
			otherCategory.removePreference(nicknameEdit);
		}
	}

	/**
	 * Only id 1, the memory warning, is built; other ids return null.
	 */
	@Override
	public Dialog onCreateDialog(final int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder;

		switch(id) {
			case 1:
				builder = new AlertDialog.Builder(this);
				builder.setTitle("WARNING");
				builder.setMessage("You have chosen a photo size that your phone may not have enough memory to support.  If you experience problems please use VGA size (640x480) and/or terminate any unnecessary applications.");
				builder.setNeutralButton("OK", new WarningDismissListener(this));
				dialog = builder.create();
				break;
		}
		return(dialog);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Intent intent;

		// Up navigation returns to LoginActivity, clearing activities above it, and closes this
		// screen; every item, handled or not, reports true.
		switch (item.getItemId()) {
			case android.R.id.home:
				intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
		}
		return true;
	}

	@Override
	protected void onPause() {
		if (this.revalidateOnPause) {
			// Sent through LocalBroadcastManager, so it reaches only receivers registered in this
			// app.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REVALIDATE"));
		}
		this.revalidateOnPause = false;
		super.onPause();
	}
}
