package com.lanralor.mobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * This fragment displays an alert dialog somewhere in the activity.
 *
 * Use the provided "newInstance" methods to create a dialog. Otherwise
 * the dialog won't work.
 */
public class MessageDialogFragment extends DialogFragment {
	
	// Listener is kept as a field rather than in the arguments bundle
	protected DialogListener listener;
	
	// Whether the dialog can be cancelled
	private boolean cancelable = true;
	
	// Set to true if adding a "Neutral" button to the dialog
	private boolean neutralButtonShown = false;
	
	// Determines if dialog buttons are enabled or not
	protected boolean neutralEnabled = true;
	protected boolean negativeEnabled = true;
	protected boolean positiveEnabled = true;
	
	/*
	 * Text displayed on the neutral button, default is "OK"
	 */
	private String neutralText = null;
	
	/*
	 * Creates a new instance of the dialog. You can show a simple confirmation message.
	 * 
	 * @param requestCode - Request code sent with DialogListener events
	 * @param message - Message displayed on dialog
	 * @param title - Header of dialog, may be null
	 * @param listener - Listener for user-interaction events
	 */
	public static MessageDialogFragment newInstance(int requestCode, String message, String title, DialogListener listener) {
		// Arguments hold only what the dialog needs to be rebuilt; the listener stays a field set
		// after construction.
		MessageDialogFragment f = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        args.putString("TITLE", title);
        args.putInt("ID", requestCode);
        f.setArguments(args);
        f.listener = listener;
        // A plain message gets the neutral button, labelled "OK" unless setNeutralText changes it.
        f.neutralButtonShown = true;
        return f;
	}
	
	/*
	 * Creates a new instance of the dialog. You can show YES/NO confirm messages.
	 * 
	 * Positive/Negative message can be null, in which case buttons don't show.
	 * 
	 * @param requestCode - Request code sent with DialogListener events
	 * @param message - Message displayed on dialog
	 * @param title - Header of dialog, may be null
	 * @param positive - Text of positive dialog button
	 * @param negative - Text of negative dialog button
	 * @param listener - Listener for user-interaction events
	 */
	public static MessageDialogFragment newConfirmInstance(int requestCode, String message, String title, String positive, String negative, DialogListener listener) {
		// Adds to the bundle newInstance created. A null positive or negative text leaves that
		// button out, so both null gives a dialog with no buttons.
		MessageDialogFragment f = newInstance(requestCode, message, title, listener);
        f.getArguments().putString("YES", positive);
        f.getArguments().putString("NO", negative);
        f.neutralButtonShown = false;
        return f;
	}
	
	/*
	 * Creates a new instance of the dialog. You can show a dialog with a
	 * list of single-select options to click.
	 * 
	 * @param requestCode - Request code sent with DialogListener events
	 * @param items - Items displayed in list
	 * @param listener - Listener for user-interaction events
	 */
	public static MessageDialogFragment newListInstance(int requestCode, String[] items, DialogListener listener) {
		// With ITEMS present, onCreateDialog ignores message, title and every button.
		MessageDialogFragment f = newInstance(requestCode, null, null, listener);
        f.getArguments().putStringArray("ITEMS", items);
        f.neutralButtonShown = false;
        return f;
	}
	
	public void setListener(DialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Changes text on the neutral button and shows the button.
	 * 
	 * @param text - New text on neutral button
	 */
	public void setNeutralText(String text) {
		// Must be called before the dialog is created, since onCreateDialog reads these fields
		// then.
		this.neutralText = text;
		this.neutralButtonShown = true;
	}
	
	/**
	 * Sets if positive button is enabled, disabled button cannot be clicked.
	 * WARNING: Do not call this from parent if we cannot get dialog
	 */
	public void setPositiveEnabled(boolean enabled) {
		// Only read in onResume, so a change made later takes effect at the next resume.
		this.positiveEnabled = enabled;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeping the instance across configuration changes is what preserves the listener field,
        // which is not in any bundle.
        setRetainInstance(true);
        
        Bundle args = this.getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int id;
        String message = null;
        String yesText = null;
        String noText = null;
        String title = null;
        String[] items = null;
        int icon = 0;
        
        // Extract arguments
    	title = args.getString("TITLE");
    	message = args.getString("MESSAGE");
    	yesText = args.getString("YES");
    	noText = args.getString("NO");
    	id = args.getInt("ID");
    	items = args.getStringArray("ITEMS");
    	// None of the factories put ICON, so it reads as 0.
    	icon = args.getInt("ICON");
        
        // Retrieve instance state
        if (savedInstanceState != null) {
        	// onSaveInstanceState always writes all six keys together, so none falls back to
        	// getBoolean's false default.
        	neutralText = savedInstanceState.getString("OK");
        	cancelable = savedInstanceState.getBoolean("CANCELABLE");
        	neutralButtonShown = savedInstanceState.getBoolean("NEUTRAL_BTN");
        	neutralEnabled = savedInstanceState.getBoolean("NEUTRAL");
        	positiveEnabled = savedInstanceState.getBoolean("POSITIVE");
        	negativeEnabled = savedInstanceState.getBoolean("NEGATIVE");
        }

        // List may be used instead of a Yes/No/Neutral choice
        if (items == null) {
        	
        	// Only set message if one exists
        	if (message != null) builder.setMessage(message);
        	
        	// Only set title if one exists
        	if (title != null) builder.setTitle(title);
        	
        	// Default neutral button text
        	if (neutralText == null) neutralText = "OK";
        	
        	// Setup the dialog buttons listeners
        	if (yesText != null) builder.setPositiveButton(yesText, new PositiveClickListener(this, id));
        	if (noText != null) builder.setNegativeButton(noText, new NegativeClickListener(this, id));
        	if (neutralButtonShown) builder.setNeutralButton(neutralText, new NeutralClickListener(this, id));
                	
        } else {
        	// Make the list callbacks
        	builder.setItems(items, new ItemClickListener(this, id));
        	
        }
        
        // cancelable is only ever reassigned from its own saved value, so it stays true.
        builder.setCancelable(cancelable);
        builder.setIcon(icon);
        return builder.create();
    }
	
	@Override
	public void onResume() {
		// DialogFragment shows the dialog in onStart, so its buttons exist by onResume; disabling
		// happens before super.onResume.
		AlertDialog dialog = (AlertDialog) getDialog();
		
		// Disable buttons now if not enabled
		if (!positiveEnabled) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		if (!neutralEnabled) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
		if (!negativeEnabled) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
		
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read back in onCreateDialog.
		outState.putString("OK", neutralText);
		outState.putBoolean("CANCELABLE", cancelable);
		outState.putBoolean("NEUTRAL", neutralEnabled);
		outState.putBoolean("NEUTRAL_BTN", neutralButtonShown);
		outState.putBoolean("NEGATIVE", negativeEnabled);
		outState.putBoolean("POSITIVE", positiveEnabled);
		super.onSaveInstanceState(outState);
	}
    
}
