/*
 * Photo viewer that loads picture uploads from the uploads provider, newest first and optionally
 * limited to one work order, then pages through them with a ViewPager. onCreate fills the file
 * path and upload lists and works out the starting page from an optional upload id. onResume
 * builds a new PhotoPagerAdapter and jumps to that page, and onPause saves the current page and
 * has the adapter recycle its bitmaps, so the pages are rebuilt on every resume.
 */
package com.lanralor.mobile.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewPagerActivity extends SherlockActivity
{
	Context activityContext;
	private ViewPager pager;
	/**
	 * Raw lists filled in onCreate; they stay null when the query returns no cursor.
	 */
	List filePaths;
	List uploadVos;
	private String workOrderLabel = "Work Order";
	private String workOrderId = null;
	private int startPosition = 0;
	/**
	 * Stays -1 when no upload id extra is given, and the start page then stays at 0.
	 */
	private long uploadId = -1L;

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Photo Viewer");

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		workOrderLabel = prefs.getString(ConfigKey.wo_label.toString(),
				"Work Order");

		setContentView(ResourceLayouts.photo_view_pager);
		this.activityContext = this;
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			Bundle businessDataBundle = extras
					.getBundle("BUSINESS_DATA");
			if (businessDataBundle != null)
			{
				workOrderId = businessDataBundle
						.getString("WORK_ORDER_ID");
			}

			if (extras.containsKey("UPLOAD_ID"))
			{
				uploadId = extras
						.getLong("UPLOAD_ID");
			}
		}

		int startPos = 0;
		// Filters to picture uploads; with a work order id, the key1 column must also match,
		// giving the selection arguments picture and that id.
		String where = "fileType=?";
		String[] selectionArray = new String[] { "picture" };
		if (workOrderId != null)
		{
			where += " AND key1=?";
			selectionArray = new String[] { "picture",
					workOrderId };
		}

		ContentResolver cr = this.getContentResolver();
		Cursor cursor = cr.query(UploadsProvider.contentUri, null, where,
				selectionArray, "_id DESC");
		// A null cursor shows a toast, but an empty cursor shows nothing and leaves both lists
		// empty.
		if (cursor != null)
		{
			this.uploadVos = new ArrayList(cursor.getCount());
			this.filePaths = new ArrayList(cursor.getCount());
			for (int i = 0; cursor.moveToNext(); ++i)
			{
				UploadVO upload = UploadsProvider.cursorToUpload(cursor);
				uploadVos.add(upload);
				// Column 64 holds the photo's file path
				filePaths.add(cursor.getString(64));

				// Column 0 is compared with the requested upload id; on a match, the start page
				// becomes that row's index in the newest-first order.
				if (cursor.getInt(0) == uploadId)
				{
					startPos = i;
				}
			}

			cursor.close();
		}
		else if (workOrderId != null)
		{
			Toast.makeText(
					this.getBaseContext(),
					"No photos available currently for the selected "
							+ workOrderLabel + ".", Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this.getBaseContext(),
					"No photos available currently.", Toast.LENGTH_LONG)
					.show();
		}

		this.startPosition = startPos;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consume the camera key
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
		}
		// Every menu item is reported as handled, including items other than home.
		return true;
	}

	@Override
	public void onPause()
	{
		// The page index is saved so the next onResume, which builds a new adapter, returns to the
		// same photo.
		startPosition = pager.getCurrentItem();
		pager.removeAllViews();
		PhotoPagerAdapter adapter = (PhotoPagerAdapter) pager
				.getAdapter();
		adapter.recycleBitmaps();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(this);
		pager = (ViewPager) findViewById(ResourceIds.photoViewPager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(startPosition);
		super.onResume();
	}
}
