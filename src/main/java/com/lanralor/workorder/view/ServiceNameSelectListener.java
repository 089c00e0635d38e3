/*
 * Puts the service name tapped in the picker dialog into the activity's name field, adds it as a
 * service and then closes the dialog.
 */
package com.lanralor.workorder.view;

import android.content.DialogInterface;

// Add the service name picked from the dialog list
class ServiceNameSelectListener implements DialogInterface.OnClickListener {
	
	final ServiceNamePickerClickListener owner;
	
	private final String[] names;
	
	ServiceNameSelectListener(ServiceNamePickerClickListener owner, String[] names) {
		this.owner = owner;
		this.names = names;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row's index into names.
		owner.activity.serviceNameText.setText(names[which]);
		owner.activity.addService(names[which]);
		dialog.dismiss();
	}

}
