/*
 * Refreshes a LocationPanel's labels every two seconds: scheduling first drops any pending message
 * 0, so at most one is queued, and each run reschedules through panel.updateTimer until that field
 * is null or cancelRefresh runs.
 */
package com.lanralor.mobile.dialogs;

import android.os.Handler;
import android.os.Message;

	class RefreshHandler extends Handler {
		
		final LocationPanel panel;
		
		RefreshHandler(LocationPanel panel) {
			this.panel = panel;
		}
		
		public void cancelRefresh() {
			this.removeMessages(0);
		}
	    public void scheduleRefresh(long delayMillis) {
	        this.removeMessages(0);
	        this.sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	panel.refreshLabels();
	    	if (panel.updateTimer != null) {
	    		panel.updateTimer.scheduleRefresh(2*1000);
	    	}
	    }
	}
