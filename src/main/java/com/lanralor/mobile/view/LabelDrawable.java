/*
 * Draws a short text label as white, centered 14sp text on a rounded, filled badge that covers the
 * drawable's bounds. setBounds stores the rectangle that draw then reads. Sizes are converted from
 * sp and dp through the given resources, so the badge scales with screen density.
 */
package com.lanralor.mobile.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;

public class LabelDrawable extends ShapeDrawable {
	/**
	 * The text to draw
	 */
	private final String label;
	/**
	 * The paint used to draw the white text on the badge
	 */
	private final Paint textPaint;
	/**
	 * The paint used to draw the badge background
	 */
	private final Paint  backgroundPaint;
	private final Resources resources;
	private Rect bounds;

	/**
	 * Initialize the drawable with the specified label
	 */
	public LabelDrawable(String label, Resources resources) {
		this.resources = resources;
		this.label = label;

		textPaint  = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, resources.getDisplayMetrics ()));

		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.FILL);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.rgb(135, 153, 188));
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setStrokeWidth(10);
}

	@Override
	public void draw(Canvas canvas)
	{
	    // The 5dp corner radius is converted to pixels again on every draw.
	    float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics ());

	    float left = bounds.left;
	    float right = bounds.right;
	    float bottom = bounds.bottom;

	    canvas.drawRoundRect(new RectF(bounds), radius, radius, backgroundPaint);
	    // The text is centered between left and right, with its baseline at half the bottom
	    // coordinate; for bounds 0,0,100,40 it sits at x 50 with its baseline at y 20.
	    canvas.drawText(label, (float) (left*0.5 + right*0.5), (float)(bottom * 0.5), textPaint);
	}

	@Override
	public void setBounds(Rect bounds) {
		// draw reads this field, so the bounds must arrive through this Rect overload before the
		// first draw.
		this.bounds = bounds;

		super.setBounds(bounds);
	}
}
