/*
 * Puts a loaded thumbnail into its ImageView; a null bitmap leaves whatever drawable the view
 * already shows.
 */
package com.lanralor.mobile.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

class ImageViewCallback implements ImageCallback
{
    final UploadCursorAdapter adapter;

    ImageViewCallback(UploadCursorAdapter cursorAdapter)
    {
        this.adapter = cursorAdapter;
    }

    @Override
    public void onThumbnailReady(Bitmap bitmap, ImageView imageView)
    {
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
    }
}
