/*
 * Routes dialog results to the work-order activity by dialog id; ids other than the ones matched
 * below are ignored.
 */
package com.lanralor.customer.view;

import com.lanralor.mobile.fragment.NoOpDialogListener;

class DialogCallback extends NoOpDialogListener {
	final WorkOrderActivity activity;

	DialogCallback(WorkOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPositive(int dialogId) {
		switch (dialogId) {
			case 4:
				activity.deleteListedWorkOrders();
				break;
		}
	}

	@Override
	public void onTextEntered(int dialogId, String text) {
		switch (dialogId) {
			case 19:
				// Text from dialog 19 is split into words, and those words drive the list refresh.
				activity.refreshWorkOrders(activity.splitWords(text));
				break;
		}
	}
}
