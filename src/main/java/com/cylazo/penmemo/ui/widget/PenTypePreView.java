/*
 * Previews a pen type, width and colour by rendering a fixed sample stroke into an off-screen
 * bitmap, which onDraw then copies onto the view. The bitmap is created in onSizeChanged. Every
 * setter changes the shared stroke paint and then re-renders through updateImage, which does
 * nothing until the bitmap exists, so settings made earlier are kept in the paint and applied once
 * the view has a size.
 */
package com.cylazo.penmemo.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class PenTypePreView extends View{
	Point[] p;
	Path path;
	private Bitmap bmp = null;
	private Paint strokePaint;
	private int mPenType;
	private int bgColor = 0xffffffff;
	private int frameColor = 0x00ffffff;
	
	/**
	 * EmbossMaskFilter arguments are the light direction, ambient light 0.4, specular 6 and blur
	 * radius 3.5.
	 */
	private static final MaskFilter mEmboss = new EmbossMaskFilter(
	        new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
	
	private static final BlurMaskFilter highlighter = new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL);
	private static final BlurMaskFilter outblur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
	
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_INNER = 1;
	public static final int TYPE_OUTTER = 2;
	public static final int TYPE_EMBOSSING = 3;
    public static final int ColorEmbossBlack = 0xFF676767;
    public static final int ColorEmbossBlack2 = 0xFF282828;
	
	public PenTypePreView(Context context) {
		super(context);
		initializeStrokeAttributes();
	}
	
	public PenTypePreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeStrokeAttributes();
	}
	
	private void initializeStrokeAttributes() {
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(20.0F);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		// Creates a sample stroke
		p = new Point[4];
		// The sample points are fixed pixel positions and do not scale with the view size.
		p[0] = new Point(20, 45);
		p[1] = new Point(40, 35);
		p[2] = new Point(55, 50);
		p[3] = new Point(80, 45);
		
		path = new Path();
		path.moveTo(p[0].x, p[0].y);
		Point tp = new Point(p[0]);
		// Each curve uses the previous point as its control point and ends halfway to the next
		// point, with integer division. For example, i=1 has control point (20,45) and ends at
		// (30,40).
		for(int i = 1; i < 4; i++) {
			tp.set((p[i-1].x + p[i].x)/2, (p[i-1].y+p[i].y)/2);
			path.quadTo(p[i-1].x, p[i-1].y, tp.x, tp.y);
		}
		// Finishes with a straight segment to (80,40), 5 pixels above the last sample point.
		path.lineTo(p[3].x, p[3].y-5);

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// RGB_565 has no alpha channel. A new bitmap replaces the old one on every size change and
		// is redrawn right away.
		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		updateImage();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x00000000);
		canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
		
		if(bmp != null) {
			canvas.drawBitmap(bmp, 0, 0, null);
		}
		
		super.onDraw(canvas);
	}
	
	public void setType(int type) {
		mPenType = type;
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		// Cap, join and alpha are reset first, so leaving TYPE_INNER restores the round
		// square-free stroke and full opacity. The mask filter is replaced in every case.
		strokePaint.setAlpha(255);
		switch(type) {
		case TYPE_EMBOSSING : 
			strokePaint.setMaskFilter(mEmboss);
			break;
		case TYPE_INNER :
			strokePaint.setStrokeCap(Paint.Cap.SQUARE);
			strokePaint.setStrokeJoin(Paint.Join.MITER);
			strokePaint.setAlpha(150);
			strokePaint.setMaskFilter(highlighter);
			break;
		case TYPE_OUTTER :
			strokePaint.setMaskFilter(outblur);
			break;
		default :
			strokePaint.setMaskFilter(null);
			break;
		}
		if( ( type != TYPE_EMBOSSING ) && strokePaint.getColor() == 0xFF000000 ) {
    		strokePaint.setColor(ColorEmbossBlack2);
    	} else if( ( type == TYPE_EMBOSSING ) && ( strokePaint.getColor() == ColorEmbossBlack || strokePaint.getColor() == ColorEmbossBlack2 )) {
    		strokePaint.setColor(0xFF000000);
    	}
		updateImage();
	}
	public void setPenWidth(int width) {
		strokePaint.setStrokeWidth(width);
		updateImage();
	}
	public void setPenColor(int color) {
		// A white pen gets a grey background so the white stroke stays visible.
		if(color == 0xFFFFFFFF) {
			bgColor = 0xFFD0D0D0;
			frameColor = 0x00DCDCDC;		
		}else {
			bgColor = 0xffffffff;
			frameColor = 0x00ffffff;
		}
		// In embossing mode, pure black is swapped for the darker emboss grey. In any other mode,
		// either emboss grey becomes pure black.
		if(mPenType == TYPE_EMBOSSING){
           color = (color == 0xFF000000)?ColorEmbossBlack2:color;
		}else{
           color = (color == ColorEmbossBlack || color == ColorEmbossBlack2)?0xFF000000:color;
		}
		strokePaint.setColor(color);
		updateImage();
	}
	
	private void updateImage() {
		if(bmp != null) {
			Paint bmpPaint = new Paint();
			bmpPaint.setColor(frameColor);
			bmpPaint.setStrokeWidth(1);
			strokePaint.setStyle(Paint.Style.STROKE);
			Canvas bmpCanvas = new Canvas(bmp);
			bmpCanvas.drawColor(bgColor);
			// setColor also overwrites the paint's alpha with the colour's own, so TYPE_INNER's
			// reduced alpha is applied again before every render.
			if(mPenType == TYPE_INNER) strokePaint.setAlpha(150);
			bmpCanvas.drawPath(path, strokePaint);
			bmpCanvas.drawLine(0, 0, this.getWidth(), 1, bmpPaint);
			bmpCanvas.drawLine(0, 0, 1, this.getHeight(), bmpPaint);
			bmpCanvas.drawLine(0, this.getHeight()-1, 0, this.getHeight(), bmpPaint);
			bmpCanvas.drawLine(this.getWidth()-1, 0, this.getWidth(), this.getHeight(), bmpPaint);
		}
	}
}
