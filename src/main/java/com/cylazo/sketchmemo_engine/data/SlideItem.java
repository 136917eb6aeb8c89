/*
 * Holds one slide's number, thumbnail bitmap and background colour; only the colour can change
 * after construction.
 */
package com.cylazo.sketchmemo_engine.data;

import android.graphics.Bitmap;

public class SlideItem{
	private int mSlideNum;
	private Bitmap mSlideThumb;
	private int mSlideBgColor;
	
	public SlideItem(int nNum, Bitmap bm, int nColor){
		mSlideNum = nNum;
		// The bitmap reference is stored as given.
		mSlideThumb = bm;
		mSlideBgColor = nColor;
	}
	
	public int getSlideNum() {
		return mSlideNum;
	}
	
	public void setSlideBgColor(int nColor){
		mSlideBgColor = nColor;
	}
	
	public int getSlideBgColor() {
		return mSlideBgColor;
	}

	public Bitmap getSlideThumb() {
		return mSlideThumb;
	}
}
