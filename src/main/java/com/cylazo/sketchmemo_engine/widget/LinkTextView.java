package com.cylazo.sketchmemo_engine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cylazo.penmemo.R;

public class LinkTextView extends TextView {
	private Paint mPaint;
	public boolean mIsTop = true;
	public boolean isSpanClicked = false;
	public boolean isFling ;
	
	int mLineStart;
	int mLineEnd;
	int mLineStartY;
	
	onDrawListener mDrawListener;
	CanvasView.OnLayoutListener mLayoutListener;
	public LinkTextView(Context context) {
		super(context);
		initView();
	}

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView(){
		final int nSpace = 45;
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(this.getTextSize());
		// Measures one line's height at the current text size so the spacing below can bring the
		// pitch to nSpace.
		final int nHeight = new DynamicLayout("\uac08\ube44", textPaint, 100, null ,1, 0, false).getHeight();
		
		setPadding(this.getPaddingLeft(), 6, this.getPaddingRight(), this.getPaddingBottom());
		// Adds nSpace minus the measured height, e.g. a 30-pixel line gets 15 extra pixels for a
		// 45-pixel pitch.
		setLineSpacing(nSpace - nHeight, 1);
		
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xffcbbba6);
		setBackgroundResource(R.drawable.btn_p_normal);
		isSpanClicked = false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mLineStart = 0;
		// Ruled lines end at the view's own width, right minus left.
		mLineEnd = right - left;
		if(mLayoutListener != null){
			mLayoutListener.onLayout(changed, left, top, right, bottom);
		}
		mLineStartY = 0;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsTop == false) {
			final int LINE_HEIGHT = 45;
			int nLineCount = getLineCount();
			Paint p = mPaint;
			
			// A floor of 15 keeps a short or empty text showing a full ruled page; lines are drawn
			// for i from 1 to the count minus 1.
			if(nLineCount<=15){
				nLineCount = 15;
			}
		
			for (int i = 1; i < nLineCount; i++) {	
				canvas.drawLine(mLineStart, mLineStartY+i*LINE_HEIGHT, mLineEnd, mLineStartY+i*LINE_HEIGHT, p); 
			}	
		}
		
		super.onDraw(canvas);
		
		if(mDrawListener != null){
			mDrawListener.onDraw(this.getScrollX(), this.getScrollY());
		}
	}
	
	public void setTop(boolean bSet) {
		mIsTop = bSet;
	}
	
	public interface onDrawListener{
		public void onDraw(int x, int y);
	}
	
	public void setDrawListener(onDrawListener l){
		mDrawListener = l;
	}
	
	public void setLayoutListener(CanvasView.OnLayoutListener l){
		mLayoutListener = l;
	}
	
	public int getLineStartX(){
		return this.getLeft() + mLineStart;
	}
	
	public int getLineWidth(){
		return mLineEnd - mLineStart;
	}
	
	public int getLineStartY(){
		return this.getTop() + mLineStartY;
	}
	
	public Editable getParagraphText(){
		// A copy, so the view's own text keeps its wrapping.
		Editable et = new SpannableStringBuilder(this.getText());
		char c = 'a';
		
		int nCount = this.getLineCount();
		// Walks from the last line backwards, so inserting into the copy never shifts the offsets
		// of lines still to be read.
		for(int i = nCount - 1;i>0; i--){
			int nStart = this.getLayout().getLineStart(i);
			// Reads the view's text, not the copy, because the layout offsets refer to it.
			if(nStart > 0) c = this.getText().charAt(nStart - 1);
			
			if(c != '\n'){
				et.insert(nStart, "\n");
			}
		}
		
		return et;
	}
	
}
