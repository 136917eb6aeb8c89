/*
 * Fills the whole view with the current colour and outlines it in grey. setColor stores the
 * colour, with the two PenTypePreView emboss constants turned into black, and invalidates so
 * onDraw runs again.
 */
package com.cylazo.penmemo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the pen colour as a swatch filling the view, with a grey border so white stays visible.
 * The emboss greys are shown as the black they stand for.
 */
public class PenColorPreview extends View {

	private int penColor = Color.BLACK;

	public PenColorPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(penColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		// The outline ends at width-1 and height-1, so its right and bottom edges fall on the last
		// pixel inside the view.
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
	}

	public void setColor(int color) {
		this.penColor = (color == PenTypePreView.ColorEmbossBlack || color == PenTypePreView.ColorEmbossBlack2) ? Color.BLACK : color;
		invalidate();
	}
}
