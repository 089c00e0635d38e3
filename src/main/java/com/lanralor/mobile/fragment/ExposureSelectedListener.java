/*
 * Keeps the timer dialog's exposure choice in step with its spinner. It stores the position, which
 * is saved later, and the matching item of a parallel values array, which is reported.
 */
package com.lanralor.mobile.fragment;

import android.view.View;
import android.widget.AdapterView;

class ExposureSelectedListener implements AdapterView.OnItemSelectedListener {
	final TimerDialogFragment fragment;
	private final String[] values;
	ExposureSelectedListener(TimerDialogFragment fragment, String[] values) {
		this.fragment = fragment;
		this.values = values;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// values must have at least as many items as the spinner has entries, or this index
		// throws.
		fragment.selectedExposure = values[position];
		fragment.exposureIndex = position;
	}
	/**
	 * When nothing is selected, the last recorded choice stays in place.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}
