package com.lanralor.mobile.view;

/**
 * Notifies the receiver when the frame size is changed
 */
public interface CameraFrameListener {
	/**
	 * width and height are the new frame dimensions from the sender.
	 */
	public void onSizeChanged(int width, int height);
}
