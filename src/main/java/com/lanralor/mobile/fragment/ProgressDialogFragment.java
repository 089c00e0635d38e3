/*
 * Wraps a progress dialog in a dialog fragment. newInstance packs the message, title and
 * indeterminate flag into the arguments Bundle, and onCreateDialog reads them back to build the
 * dialog.
 */
package com.lanralor.mobile.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogFragment newInstance(
			String message, String title, boolean indeterminate) {
		ProgressDialogFragment frag = new ProgressDialogFragment();
		// Arguments survive fragment recreation, so a rebuilt dialog gets the same text.
		Bundle args = new Bundle();
		args.putString("MESSAGE", message);
		args.putString("TITLE", title);
		args.putBoolean("INDETERMINATE", indeterminate);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		String title = b.getString("TITLE");
		String message = b.getString("MESSAGE");
		boolean indeterminate = b.getBoolean("INDETERMINATE");
		// ProgressDialog.show creates and shows the dialog at once and returns it for the fragment
		// to manage.
		return ProgressDialog.show(getActivity(), title, message, indeterminate);
	}
}
