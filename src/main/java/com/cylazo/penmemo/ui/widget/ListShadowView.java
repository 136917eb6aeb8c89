package com.cylazo.penmemo.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a 3-pixel-high shadow strip across the view's full width. It is rebuilt on every layout
 * pass that has a width.
 */
public class ListShadowView extends View {
	private Bitmap shadowBmp;
	private Paint shadowPaint;
	private int spectrumColorsRev[] = { 0x64000000, 0x32000000, 0x0A000000 };

	public ListShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListShadowView(Context context) {
		super(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The shadow is rebuilt on each layout, so the strip width follows the current view width.
		// A view without width has no strip to build.
		if (getWidth() > 0)
			initShadow();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	private void initShadow() {
		SweepGradient sweepGrad = new SweepGradient(0, 0, spectrumColorsRev, null);
		// The vertical gradient spans exactly 3 px, from the darkest colour at the top to the
		// faintest at the bottom, matching the bitmap height.
		LinearGradient linearGrad = new LinearGradient(0.0f, 0.0f, 0, 3.0f, spectrumColorsRev, null, Shader.TileMode.MIRROR);
		ComposeShader composeShader = new ComposeShader(sweepGrad, linearGrad, PorterDuff.Mode.SRC_IN);
		
		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setShader(composeShader);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setDither(true);
		
		// The height is 3 px so the gradient runs top to bottom once.
		shadowBmp = Bitmap.createBitmap(this.getWidth(), 3, Bitmap.Config.ARGB_4444);
		Canvas mCanvas = new Canvas(shadowBmp);
		mCanvas.drawRect(new Rect(0, 0, this.getWidth(), 3), shadowPaint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the first layout has created the bitmap.
		if(shadowBmp != null) {
			canvas.drawBitmap(shadowBmp, 0, 0, null);
		}
		super.onDraw(canvas);
	}
}
