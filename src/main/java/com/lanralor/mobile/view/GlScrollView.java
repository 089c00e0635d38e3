/*
 * Scroll view that requests a new layout pass on every scroll position change, before the normal
 * ScrollView handling, so the children are laid out again as the content scrolls.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class GlScrollView extends ScrollView
{
    public GlScrollView(Context context)
    {
        super(context);
    }

    public GlScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GlScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        requestLayout();
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
