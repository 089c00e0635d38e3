package com.lanralor.workorder.view;

import android.location.Address;

import com.lanralor.mobile.fragment.NoOpDialogListener;

/*
 * AddressSelectionCallback handles the dialog results of the address lookup.
 */

class AddressSelectionCallback extends NoOpDialogListener {

	final CreateWorkOrderActivity activity;
	
	AddressSelectionCallback(CreateWorkOrderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPositive(int tag) {
		switch (tag) {
			// dialog tag 6 opens the map
			case 6:
				activity.openMap();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemSelected(int tag, int position) {
		// dialog tag 5 lists the found addresses
		if (tag == 5) {
			// position indexes activity.addresses, so that list must keep the order shown in
			// dialog 5.
			activity.fillAddressFields((Address) activity.addresses.get(position));
		}
	}
	
}
