/*
 * Loads one media-store image's micro thumbnail on a background thread and hands it to an
 * ImageCallback on the main thread, along with the image view given at construction.
 * doInBackground delegates to loadThumbnail and onPostExecute to deliverThumbnail, so the callback
 * runs after the load finishes. The callback receives null when memory ran out.
 */
package com.lanralor.mobile.view;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.security.InvalidParameterException;

public class ImageLoadTask extends AsyncTask {
	private ContentResolver resolver;
	private ImageCallback callback;
	private Bitmap thumbnail = null;
	private ImageView imageView = null;
	
	public ImageLoadTask(ContentResolver resolver, ImageView imageView, ImageCallback callback)
	{
		this.resolver = resolver;
		this.callback = callback;
		this.imageView = imageView;
	}
	
	/**
	 * More than one id is rejected; the first id names the image whose thumbnail is fetched.
	 */
	protected Bitmap loadThumbnail(Long... imageIds) {
		if (imageIds.length > 1) {
			throw new InvalidParameterException("ImageLoaderTask: Incorrect number of arguments. 1 required.");
		}
		
		try
		{
			thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageIds[0], MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
		catch (OutOfMemoryError e)
		{
			thumbnail = null;
		}
		
		return thumbnail;
	}
	
	protected void deliverThumbnail(Bitmap result) {		
		callback.onThumbnailReady(result, imageView);
	}

	@Override
	protected Object doInBackground(Object... args) {
		return loadThumbnail((Long[])args);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		deliverThumbnail((Bitmap) result);
	}
}
