/*
 * Callback that receives a loaded thumbnail bitmap together with the image view the load was
 * started for.
 */
package com.lanralor.mobile.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageCallback {
	public void onThumbnailReady(Bitmap result, ImageView image);
}
