/*
 * Hosts the upload manager layout, sends the home button back to the work order screen, swallows
 * the camera key, and sends an upload check broadcast every time the activity pauses.
 */
package com.lanralor.mobile.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.customer.view.WorkOrderActivity;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.service.UploadService;

public class UploadListActivity extends SherlockFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setContentView(ResourceLayouts.upload_manager);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			// Consume the camera key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent(this, WorkOrderActivity.class);
				// CLEAR_TOP removes any activities above an existing work order screen in the
				// task, so that screen is reused instead of being stacked again.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				finish();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The broadcast uses the check uploads action and carries a true flag keyed by the
		// uploader status action name.
		Intent intent = new Intent(UploadService.checkUploadsAction);
		intent.putExtra(UploadService.uploaderStatusAction, true);
		this.sendBroadcast(intent);
	}
}
