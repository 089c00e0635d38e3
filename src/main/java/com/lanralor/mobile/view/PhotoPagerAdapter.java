/*
 * Pages through full-size photos of the owning activity's uploads, one page per entry.
 * instantiateItem decodes a downsampled bitmap from the upload's file path and inflates a page
 * with the image and a details table. The table lists file name, key2, key4, evidence type, GPS
 * time and note, and a checkbox toggles its visibility. destroyItem removes the page and recycles
 * its bitmap, and every decoded bitmap is also remembered so recycleBitmaps can release them all
 * at once. The page count comes from the owner's file paths while page data comes from its upload
 * list, so both lists must be index-aligned.
 */
package com.lanralor.mobile.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;
import com.lanralor.mobile.util.DbLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PhotoPagerAdapter extends PagerAdapter {
	final PhotoViewPagerActivity owner;
	
	/**
	 * Holds every bitmap decoded by instantiateItem; recycleBitmaps walks this set.
	 */
	private Set loadedBitmaps = new HashSet();
	
	private TableRow createDetailRow(String text)
	{
		TableRow row = new TableRow(owner.activityContext);
		TextView textView = new TextView(owner.activityContext);
		textView.setText(text);
		textView.setTextColor(Color.parseColor("#ffffff"));
		row.addView(textView);

		return row;
	}

	/**
	 * Returns null when the file is missing or decoding runs out of memory; in the out-of-memory
	 * case an alert is also shown.
	 */
	private Bitmap loadBitmap(int position)
	{
		String filepath = ((UploadVO) owner.uploadVos.get(position)).filePath;
		Bitmap bitmap = null;
		File file = new File(filepath);
		if (file == null || !file.exists())
		{
			DbLogger.addLog(owner.getContentResolver(), "PhotoViewPager file does not exist: " + filepath);
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first guess comes from file size, one sample step per 120000 bytes, so a
			// 600000-byte file starts at 5; files under 120000 bytes give 0, which the decoder
			// treats like 1.
			options.inSampleSize = (int)(file.length() / 120000);

			WindowManager wm = (WindowManager) owner.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// out* fields are only outputs: a bounds-only decode reads the photo's size, and the
			// sample size is raised to how many times the photo's height holds the screen's height,
			// or its width a 4:3 width of that.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options);
			options.inJustDecodeBounds = false;
			// For example, a 2448x3264 photo on an 800-pixel-high display gives 3264/800 = 4 and
			// 2448/1066 = 2, so the size is 4 unless the file-size guess above was larger.
			options.inSampleSize = Math.max(options.inSampleSize, Math.max(options.outHeight / display.getHeight(),
					options.outWidth / (display.getHeight() * 4 / 3)));
			
			try {
				bitmap = BitmapFactory.decodeFile(filepath, options);
			} catch (OutOfMemoryError e) {
				// Catching the error keeps the pager running, and the page for this position is
				// then not created.
				DbLogger.addLog(owner.activityContext.getContentResolver(), "Out of memory trying to add photo timestamp.");
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(owner.activityContext)
				.setTitle("Out of memory")
				.setMessage("Your phone has insufficient memory available to view photos.  To correct this please try closing other applications " +
						"and disabling any animated backgrounds on your home screen.\n\nIf you still have problems, please consider " +
						"upgrading to a phone with more memory.")
				.setPositiveButton("OK", new DismissClickListener(this));
				dialog.create().show();
				
				return null;
			}
			
			if (bitmap != null)
			{
				DbLogger.addLog(owner.getContentResolver(), "PhotoViewPager inSampleSize: " + options.inSampleSize +
						", width: " + bitmap.getWidth());
			}
		}
		
		return bitmap;
	}
	
	public PhotoPagerAdapter(PhotoViewPagerActivity activity) {
		super();
		owner = activity;
	}

	@Override
	public int getCount() {
		if(owner.filePaths != null)
		{
			return owner.filePaths.size();
		}
		return 0;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Bitmap bitmap = loadBitmap(position);
		if (bitmap == null)
		{
			return null;
		}
		
		// The bitmap is kept so recycleBitmaps can free it even if destroyItem never runs for this
		// page.
		loadedBitmaps.add(bitmap);
		
		LayoutInflater inflater = (LayoutInflater)owner.activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View adapterView = inflater.inflate(ResourceLayouts.photo_view_adapter, null);

		ImageView photoImage = (ImageView)adapterView.findViewById(ResourceIds.photoView);
		photoImage.setImageBitmap(bitmap);
		
		UploadVO vo = (UploadVO) owner.uploadVos.get(position);
		TableLayout detailsLayout = (TableLayout)adapterView.findViewById(ResourceIds.photoDetails);
		
		// Load the filename
		File file = new File(vo.filePath);
		detailsLayout.addView(createDetailRow(file.getName()));
		
		detailsLayout.addView(createDetailRow(vo.key2 + " / " + vo.key4 + " / " + vo.evidenceType));

		// Values shorter than 10 characters count as unknown; longer ones are read as epoch
		// milliseconds, and non-digit text there makes parseLong throw NumberFormatException.
		if (TextUtils.isEmpty(vo.gpsTimestamp) || vo.gpsTimestamp.length() < 10)
		{
			detailsLayout.addView(createDetailRow("Unknown time"));
		}
		else
		{
			Long timeMillis = Long.parseLong(vo.gpsTimestamp);
			
			Date date = new Date(timeMillis);
			// hh with the a marker gives 12-hour time with AM/PM, in the device's default time
			// zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
			String timestamp = df.format(date);
			
			detailsLayout.addView(createDetailRow(timestamp));
		}
		
		if (!TextUtils.isEmpty(vo.notes))
		{
			detailsLayout.addView(createDetailRow("Note: " + vo.notes));
		}
		
		CheckBox detailsToggle = (CheckBox)adapterView.findViewById(ResourceIds.detailsToggle);
		detailsToggle.setOnCheckedChangeListener(new DetailsToggleListener(this, detailsLayout));
		
		container.addView(adapterView, 0);
		
		// The returned page view is itself the key object, which isViewFromObject matches by
		// identity.
		return adapterView;
	}
	
	/**
	 * Recycles every decoded bitmap not yet recycled; the check is needed because destroyItem has
	 * already recycled the bitmaps of pages it removed.
	 */
	public void recycleBitmaps()
	{
		Iterator bmpIterator = loadedBitmaps.iterator();
		while (bmpIterator.hasNext())
		{
			Bitmap bitmap = (Bitmap) bmpIterator.next();			
			if (!bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Removes the page from the pager, recycles the bitmap it showed and clears the image view.
	 * The drawable cast holds because instantiateItem set the image with setImageBitmap.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		View adapterView = ((View)object);
		ImageView photoImage = null;
		
		if (adapterView != null)
		{
			if (container != null)
			{
				((ViewPager) container).removeView(adapterView);
			}
			
			photoImage = (ImageView)adapterView.findViewById(ResourceIds.photoView);
		}
		
		if (photoImage != null)
		{
			BitmapDrawable drawable = (BitmapDrawable)photoImage.getDrawable();
			Bitmap bitmap = drawable.getBitmap();
			if (!bitmap.isRecycled())
			{
				bitmap.recycle();
			}
			
			photoImage.setImageBitmap(null);
		}
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
