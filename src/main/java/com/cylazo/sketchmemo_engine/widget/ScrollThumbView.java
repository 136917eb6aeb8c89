/*
 * Vertical scroll bar that moves a ScrollView set through setControlView over a fixed content
 * height of MAX_CANVAS_HEIGHT. A touch also deselects the current sprite and switches the engine
 * to eraser or pen mode, but only when the canvas is not panning and the engine is initialised.
 * Each touch scrolls the ScrollView and redraws the bar. drawScroll then derives the filled track
 * and the handle position from the ScrollView's current offset.
 */
package com.cylazo.sketchmemo_engine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.cylazo.diodraw.modes.ModeContext;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.InkMemo;
import com.cylazo.sketchmemo_engine.DioDrawEngine;

public class ScrollThumbView extends View {
	
	public static final int MAX_CANVAS_HEIGHT = 2036;
	public static final int PORT_SCREEN_HEIGHT = 1039;
	public static final int LAND_SCREEN_HEIGHT = 544; 
	private CanvasView mCanvasView;
	private ScrollView mScrollView; 
	private InkMemo mInkMemo;
	private DioDrawEngine m_DrawEngine = DioDrawEngine.getInstance();
	
	Bitmap scrollHandler = BitmapFactory.decodeResource(this.getResources(), R.drawable.penmemo_scroll_handler);
	Drawable scrollBg = this.getResources().getDrawable(R.drawable.penmemo_scroll_bg);
	Drawable scroll = this.getResources().getDrawable(R.drawable.penmemo_scroll);
	
	private int barWidth_V = 0;

	public boolean isTouchThumb = false;
	
	public ScrollThumbView(Context context) { 
	    super(context);
		if(context instanceof InkMemo){
			mInkMemo = (InkMemo) context;
		}			
	} 

	public ScrollThumbView(Context context, AttributeSet attrs) {    
		super(context, attrs);	    
		if(context instanceof InkMemo){
			mInkMemo = (InkMemo) context;;
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Thumb length scaled by visible over total height, e.g. a height of 1039 gives
		// 1039*1039/2036 = 530.
		barWidth_V = getHeight()*getHeight()/MAX_CANVAS_HEIGHT;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mCanvasView!=null&&
				mCanvasView.GetMode() != CanvasView.CANVAS_MODE.PANNING_MODE &&
				m_DrawEngine != null&&
				m_DrawEngine.isInitalized()){
			
			m_DrawEngine.deSelectSprite();
			int nMode = 0;
			// Without an InkMemo context the mode stays 0, which selects pen mode.
			if(mInkMemo == null){
				nMode = 0;
			}else{
				nMode = mInkMemo.getCurrentMode();
			}
			
			// mode 3 is the eraser mode of the memo screen
			if(nMode == 3){
				m_DrawEngine.setMode(ModeContext.ERASER_MODE);
			}else{
				m_DrawEngine.setMode(ModeContext.PEN_MODE);
			}
		}
		if(event.getAction() == MotionEvent.ACTION_UP){
			isTouchThumb = false;
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
			isTouchThumb = true;
		
		// Shifts the touch up by half the handle height so the finger sits at the handle's centre.
		event.offsetLocation(0, -scrollHandler.getHeight()/2);
		setCanvasScroll(getScrollPos(event.getY()));
		
		return true;
	}
	
	public void setControlView(CanvasView view, ScrollView sv){
		mCanvasView = view;
		mScrollView = sv;
	}
	private int getScrollPos(float y){
		// Maps y from 0 to height minus handle height onto 0 to MAX_CANVAS_HEIGHT minus height.
		// For example, with height 1000 and a 40-pixel handle, fScale is 0.96 and fRatio is
		// 1036/960, so y=960 gives 1036.
		float fScale = ((float)getHeight() - scrollHandler.getHeight())/(float)getHeight();
		int nHeightDiff = MAX_CANVAS_HEIGHT - getHeight();
		float fRatio = (float) nHeightDiff/(getHeight() * fScale);
		return (int) (fRatio * y);
	}
	
	private void setCanvasScroll(int ny) {
		if(mScrollView != null){
			mScrollView.scrollTo(0, ny);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(canvas != null){
					
			drawScroll(canvas);
		}
	}

	private void drawScroll(Canvas canvas){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		
		int cx = getWidth()/2;
		// With no ScrollView the bar is drawn as if scrolled to the top.
		int nScrollY = mScrollView == null ? 0 :mScrollView.getScrollY();
		int upperBarHeight = (getHeight()*nScrollY)/MAX_CANVAS_HEIGHT;
		float ratio = (float)nScrollY/(MAX_CANVAS_HEIGHT - getHeight());
		// Adds the thumb length in proportion to scroll progress, so at full scroll the position
		// reaches upperBarHeight plus barWidth_V.
		float selectBarHeight_V = upperBarHeight+ratio*barWidth_V;
		float fScale = ((float)getHeight() - scrollHandler.getHeight())/(float)getHeight();
		int barMin = scrollHandler.getHeight()/2;
		
		scrollBg.setBounds(cx-3, barMin, cx+3, getHeight()-barMin);
		scrollBg.draw(canvas);
		scroll.setBounds(cx-3, barMin, cx+3, (int) (selectBarHeight_V*fScale+barMin));
		// The filled track is drawn only when it is longer than 9 pixels.
		if((int) (selectBarHeight_V*fScale+barMin) - barMin > 9 )
			scroll.draw(canvas);
		// The handle's top follows the scaled position and is drawn 15 pixels left of centre.
		canvas.drawBitmap(scrollHandler, cx - 15, selectBarHeight_V * fScale, p);
	}
	
}
