/*
 * Tests the photo pager over picture rows inserted for two work orders. Opened with a work order
 * id, it shows only that order's pictures, newest first. Each page has a details table that the
 * toggle reveals. Opened with an upload id, it shows all pictures at that one's position and keeps
 * its page and bitmaps across a pause and resume.
 */
package com.lanralor.mobile.view;

import static com.lanralor.mobile.service.UploadTestSupport.insert;
import static com.lanralor.mobile.service.UploadTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.service.UploadTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewPagerActivityTest
{
	/** A work order's photos, newest first, with their details behind the toggle; from an upload, all photos at that one. */
	@Test
	public void pagesThroughPhotosWithDetails() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		UploadTestSupport.device(app);
		// The oldest picture for work order 10, with the details the table will show.
		UploadVO first = picture(app, "UPLOAD_COMPLETE", "10");
		first.key4 = "Lawn";
		first.evidenceType = "Before";
		first.notes = "gate open";
		long older = insert(app, first);
		// A picture for another work order and a completion for this one: neither may appear among
		// work order 10's photos.
		insert(app, picture(app, "PENDING_UPLOAD", "11"));
		UploadVO newest = picture(app, "PENDING_UPLOAD", "10");
		insert(app, newest);
		insert(app, UploadTestSupport.upload(app, "completion", "PENDING_UPLOAD", "10"));

		Bundle business = new Bundle();
		business.putString("WORK_ORDER_ID", "WO-10");
		PhotoViewPagerActivity activity = Robolectric.buildActivity(PhotoViewPagerActivity.class,
				new Intent(app, PhotoViewPagerActivity.class).putExtra("BUSINESS_DATA", business)).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(ResourceIds.photoViewPager);
		// Only the two pictures of WO-10 count, and page 0 is the newest.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(newest.filePath, ((UploadVO) activity.uploadVos.get(0)).filePath);

		pager.setCurrentItem(1);
		View page = null;
		TableLayout details = null;
		// The pager keeps only some pages as children, so the older photo's page is found by the
		// file name in its details table's first row.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TableLayout table = (TableLayout) pager.getChildAt(i).findViewById(ResourceIds.photoDetails);
			if (((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString().equals(new File(first.filePath).getName())) {
				details = table;
				page = pager.getChildAt(i);
			}
		}
		assertEquals(View.GONE, details.getVisibility());
		((CheckBox) page.findViewById(ResourceIds.detailsToggle)).performClick();
		assertEquals(View.VISIBLE, details.getVisibility());
		// Row 1 joins key2, key4 and evidenceType with " / ", giving "10 / Lawn / Before".
		assertEquals("10 / Lawn / Before", ((TextView) ((TableRow) details.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals("Note: gate open", ((TextView) ((TableRow) details.getChildAt(3)).getChildAt(0)).getText().toString());

		ActivityController<PhotoViewPagerActivity> opened = Robolectric.buildActivity(PhotoViewPagerActivity.class,
				new Intent(app, PhotoViewPagerActivity.class).putExtra("UPLOAD_ID", older)).setup();
		pager = (ViewPager) opened.get().findViewById(ResourceIds.photoViewPager);
		// Opened by upload id, all three pictures are shown; the oldest is last in newest-first
		// order, hence page 2.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		opened.pause().resume(); // left and back: the photos are loaded again at the same page
		assertEquals(2, pager.getCurrentItem());
		assertTrue(pager.getChildCount() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView photo = (ImageView) pager.getChildAt(i).findViewById(ResourceIds.photoView);
			// After the resume every shown page must still hold a usable bitmap, not a recycled
			// one.
			assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
		}
	}
}
