package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;

import java.util.ArrayList;

/**
 * This fragment displays an alert dialog that has a text input field. It
 * also includes the ability to parse speech to text.
 *
 */
public class InputDialogFragment extends MessageDialogFragment {
	
	// RequestCode Id given to started activity
	public static int speechRequestCode = 1;
	/**
	 * Key for preset text; being in the arguments, it survives recreation of the fragment.
	 */
	private static String textKey = "TEXT";
	
	/**
	 * Creates an AlertDialog with arguments supplied to this constructor.
	 * 
	 * Negative message can be null, in which case the button doesn't show.
	 * 
	 * @param requestCode - Dialog request Id
	 * @param message - Text to be displayed above EditText
	 * @param positive - Text of the positive button
	 * @param negative - Text of the negative button
	 * @param callback - Listener to handle dialog events
	 */
	public static InputDialogFragment newInstance(int requestCode, String message, String positive, String negative, DialogListener callback) {
		// neutralButtonShown is not set, because this class's onCreateDialog builds its own
		// buttons and ignores it.
		InputDialogFragment f = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ID", requestCode);
        args.putString("MESSAGE", message);
        args.putString("YES", positive);
        args.putString("NO", negative);
        f.setArguments(args);
        f.listener = callback;
        return f;
	}
	
	/**
	 * Sets value of the edit text
	 */
	public void setText(CharSequence text) {
		// Needs arguments to exist, so call it only on an instance from newInstance.
		this.getArguments().putCharSequence(textKey, text);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other requests and cancelled recognition are ignored, and a result is
		// dropped if the dialog is no longer showing.
		if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK) {
			Dialog dialog = getDialog();
			if (dialog != null && dialog.isShowing()) {
				EditText input = (EditText) dialog.findViewById(ResourceIds.inputEdit);
				ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first recognition result is used.
				input.setText(result.get(0));
			}
		}
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Replaces the parent's dialog entirely: no retained instance and no saved button state
		// are read here.
		Bundle args = this.getArguments();
		String positive = null;
		int requestCode = 0;
		String negative = null;
		String message = null;
		
		message = args.getString("MESSAGE");
		positive = args.getString("YES");
		negative = args.getString("NO");
		requestCode = args.getInt("ID");
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(ResourceLayouts.dialog_input, null);
        EditText input = (EditText) v.findViewById(ResourceIds.inputEdit);
        
        // Restore saved input
        if (args.containsKey(textKey)) {
        	input.setText(args.getCharSequence(textKey));
        }
        
        // Setup speech to text listener
        ImageView speechButton = (ImageView) v.findViewById(ResourceIds.btnSpeech);
        // The listener hides the button if no recognizer is installed.
        speechButton.setOnClickListener(new SpeechButtonListener(this, speechButton));
        
        builder.setView(v);
        
        // Add the buttons
        builder.setMessage(message);
        // The positive button is always added; the text is read from the field when it is clicked.
        builder.setPositiveButton(positive, new InputOkListener(this, requestCode, input));
        if (negative != null) builder.setNegativeButton(negative, new InputNegativeListener(this, requestCode));
        builder.setNeutralButton("Clear", new NoOpClickListener(this));
        
        AlertDialog dialog = builder.create();
        
        // Attach further button handling once the dialog is shown
        dialog.setOnShowListener(new DialogShowListener(this, dialog, input));

        return dialog;
    }
    
}
