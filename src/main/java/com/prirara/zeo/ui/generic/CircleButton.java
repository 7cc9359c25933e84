/*
 * Draws a filled green circle across the view's smaller side, then the image on top of it. When
 * there is no image, the content description is drawn as white centred text instead.
 */
package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round button: its image drawn on a filled circle, or its description as a word when it has no image.
 */
public class CircleButton extends ImageView {

	public Paint circlePaint;
	public Paint textPaint;

	public CircleButton(Context context) {
		super(context);
		init();
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(Color.rgb(0x2e, 0x9d, 0x4f));
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Given in scaled pixels, so the label follows the user's font size.
		textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Radius is half the smaller side, so 120 by 80 gives a circle of radius 40, centred.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
		// Called after the circle so that the image lies on top of it.
		super.onDraw(canvas);
		if (getDrawable() == null && getContentDescription() != null) {
			// Since ascent is negative, a baseline at (height - ascent - descent) / 2 centres the
			// glyphs vertically.
			canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
					(getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
		}
	}
}
