/*
 * Starts the platform speech recognizer from the input dialog's microphone button; because the
 * fragment starts it with speechRequestCode, the result returns to
 * InputDialogFragment.onActivityResult, which writes the first match into the EditText.
 */
package com.lanralor.mobile.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import com.lanralor.mobile.util.DbLogger;

class SpeechButtonListener implements View.OnClickListener {
	final InputDialogFragment fragment;
	private final ImageView speechButton;
	
	SpeechButtonListener(InputDialogFragment fragment, ImageView speechButton) {
		this.fragment = fragment;
		this.speechButton = speechButton;
	}
	
	@Override
	public void onClick(View v) {
		Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		try {
			fragment.startActivityForResult(speechIntent, InputDialogFragment.speechRequestCode);
		} catch (ActivityNotFoundException e) {
			DbLogger.addLog(fragment.getActivity().getContentResolver(), "InputDialogFragment: No speech recognizer found!");
			// Hiding the button stops further taps on a device that has no recognizer.
			speechButton.setVisibility(View.GONE);
		}
	}
}
