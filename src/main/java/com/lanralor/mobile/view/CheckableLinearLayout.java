/*
 * Linear layout that acts as a Checkable by handing its checked state to a CheckedTextView child
 * found after inflation. Until such a child is found, or if there is none, it reports unchecked
 * and setChecked and toggle do nothing.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable
{
    private CheckedTextView checkedView;

    public CheckableLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean isChecked()
    {
        return checkedView != null ? checkedView.isChecked() : false;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Only direct children are scanned; if several are CheckedTextView, the last one found is
        // used.
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View v = getChildAt(i);
            if (v instanceof CheckedTextView)
            {
                checkedView = (CheckedTextView) v;
            }
        }
    }

    @Override
    public void setChecked(boolean checked)
    {
        if (checkedView != null)
        {
            checkedView.setChecked(checked);
        }
    }

    @Override
    public void toggle()
    {
        if (checkedView != null)
        {
            checkedView.toggle();
        }
    }
}
