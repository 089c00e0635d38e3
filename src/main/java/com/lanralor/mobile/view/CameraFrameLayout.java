/*
 * Frame layout that forwards each size change to an optional CameraFrameListener, passing only the
 * new width and height; with no listener set, size changes are simply ignored.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraFrameLayout extends FrameLayout
{
    private CameraFrameListener listener;

    public CameraFrameLayout(Context context)
    {
        super(context);
    }

    public CameraFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CameraFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CameraFrameListener getCameraFrameLayoutListener()
    {
        return listener;
    }

    /**
     * The old width and height are dropped, so the listener learns only the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (listener != null)
        {
            listener.onSizeChanged(w, h);
        }
    }

    public void setCameraFrameLayoutListener(CameraFrameListener listener)
    {
        this.listener = listener;
    }
}
