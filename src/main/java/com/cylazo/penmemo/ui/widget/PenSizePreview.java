/*
 * Previews a pen's size and colour as a filled, anti-aliased circle in the middle of the view,
 * whose diameter equals the pen size. Each setter stores its value and calls invalidate so the
 * next draw shows it.
 */
package com.cylazo.penmemo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PenSizePreview extends View{
	
	private int width = 0;
	private int height = 0;
	float center_x = 0;
	float center_y = 0;
	private int penSize = 0;
	private int penColor = 0;
	
	public PenSizePreview(Context context) {
		super(context);
	}
	
	public PenSizePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);		
		// The centre is only recomputed when the bounds change; before the first layout it stays
		// at 0,0.
		if(changed) {
			width = right - left;
			height = bottom - top;
			center_x = width/2.0f;
			center_y = height/2.0f;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(penColor);		
		paint.setAntiAlias(true);	
		// The size is a diameter, e.g. a size of 9 gives a radius of 4.5.
		float radius = penSize/2.0f; 
		canvas.drawCircle(center_x, center_y, radius, paint);
	}
	
	public void setPenSize(int size) {
		this.penSize = size;
		invalidate();
	}
	
	public void setPenColor(int color) {
		this.penColor = color;
		invalidate();
	}
}
