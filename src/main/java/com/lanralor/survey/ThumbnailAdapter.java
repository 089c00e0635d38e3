/*
 * Cursor-backed list adapter that shows each row as a small image. newView creates a bare
 * ImageView that is at least 140 pixels wide. bindView reads the row's thumbnail id, loads the
 * micro-size thumbnail for it from the media store and sets it on that view.
 */
package com.lanralor.survey;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;

public class ThumbnailAdapter extends CursorAdapter implements Filterable {

	final SurveyActivity activity;
	
	public ThumbnailAdapter(SurveyActivity activity, Context context, Cursor c) {
		super(context, c);
		this.activity = activity;
	}
	
    public ImageView createImageView(Context context, Cursor cursor, ViewGroup parent) {
    	ImageView imageView = new ImageView(context);
    	imageView.setMinimumWidth(140);
    	return imageView;
    }	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The thumbnail id is read from column 1, so the cursor's projection must put that id
		// second.
		long thumbId = cursor.getLong(1);
		Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		// This cast holds because newView only ever creates ImageViews.
		ImageView imageView = (ImageView)view;
		imageView.setImageBitmap(thumb);
		

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return createImageView(context, cursor, parent);
	}
	


}
