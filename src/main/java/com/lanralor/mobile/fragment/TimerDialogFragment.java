/*
 * Builds a camera timer dialog with two spinners, exposure and interval. Each spinner shows
 * entries from one string array and stands for the matching item of a parallel values array.
 * Spinner listeners write the chosen position and value into this fragment's package-private
 * fields. The confirm button's listener then saves the positions to preferences and reports the
 * values. Positions saved earlier are read back when the dialog is built, so the spinners reopen
 * on the last confirmed choice.
 */
package com.lanralor.mobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lanralor.mobile.resources.ArrayResources;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;

public class TimerDialogFragment extends MessageDialogFragment {
	// For saving to shared preferences
	SharedPreferences preferences;
	/**
	 * Spinner positions. They stay 0 on a new fragment unless restored from preferences or changed
	 * by a spinner.
	 */
	int exposureIndex;
	int intervalIndex;
	// For actual timer values from the arrays
	String selectedExposure;
	/**
	 * These stay null until a spinner reports a selection.
	 */
	String selectedInterval;

	public static TimerDialogFragment newInstance(
			int id, SharedPreferences preferences, String positiveText, String negativeText, DialogListener listener) {
			TimerDialogFragment frag = new TimerDialogFragment();
			Bundle args = new Bundle();
			args.putString("YES", positiveText);
			args.putString("NO", negativeText);
			args.putInt("ID", id);
			frag.setArguments(args);
			// The listener and preferences are held only in fields, while the button texts and
			// request code go in the arguments Bundle.
			frag.listener = listener;
			frag.preferences = preferences;
			return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		String positiveText = b.getString("YES");
		String negativeText = b.getString("NO");
		int id = b.getInt("ID");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView;
		// Devices at API level 11 or later get one layout and older ones get the pre-11 layout.
		// Both must contain both spinner ids.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialogView = inflater.inflate(ResourceLayouts.dialog_timer, null);
		} else {
			dialogView = inflater.inflate(ResourceLayouts.dialog_timer_pre11, null);
		}
		builder.setView(dialogView);

		ArrayAdapter<CharSequence> exposureAdapter = ArrayAdapter.createFromResource(
				getActivity(), ArrayResources.cameraExposureEntries,
				android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(
				getActivity(), ArrayResources.cameraIntervalEntries,
				android.R.layout.simple_spinner_item);

		Spinner exposureSpinner = (Spinner) dialogView.findViewById(
				ResourceIds.spinnerExposure);
		Spinner intervalSpinner = (Spinner) dialogView.findViewById(
				ResourceIds.spinnerInterval);

		exposureSpinner.setAdapter(exposureAdapter);
		intervalSpinner.setAdapter(intervalAdapter);

		// Restore the last saved positions, falling back to the first entry when out of range
		if (preferences != null) {
			exposureIndex = preferences.getInt("CAMERA_EXPOSURES", 0);
			// Example: a saved exposure index of 7 with 5 entries falls back to 0, so setSelection
			// never receives a position outside the adapter.
			if (exposureIndex < 0 || exposureIndex >= exposureAdapter.getCount())
				exposureIndex = 0;
			intervalIndex = preferences.getInt("CAMERA_INTERVAL", 0);
			if (intervalIndex < 0 || intervalIndex >= intervalAdapter.getCount())
				intervalIndex = 0;
		}
		// With no preferences, this uses whatever the fields hold.
		exposureSpinner.setSelection(exposureIndex);
		intervalSpinner.setSelection(intervalIndex);

		Resources res = getResources();
		String[] exposureValues = res.getStringArray(ArrayResources.cameraExposureValues);
		String[] intervalValues = res.getStringArray(ArrayResources.cameraIntervalValues);

		// The values arrays must match the entries arrays position for position, since the
		// listeners index them with the spinner position.
		exposureSpinner.setOnItemSelectedListener(new ExposureSelectedListener(this, exposureValues));
		intervalSpinner.setOnItemSelectedListener(new IntervalSelectedListener(this, intervalValues));

		// Only the confirm button reports anything. The request code id lets the listener tell
		// this dialog's answer apart.
		builder.setPositiveButton(positiveText, new ConfirmClickListener(this, id));
		builder.setNegativeButton(negativeText, new CancelClickListener(this));
		return builder.create();
	}
}
