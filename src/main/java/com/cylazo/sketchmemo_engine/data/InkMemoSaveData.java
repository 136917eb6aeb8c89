/*
 * Keeps an editor's state so it can be restored. The constructor starts on slide 0 in drawing mode
 * with no file name. Alignment stays null and the text attribute stays 0.
 */
package com.cylazo.sketchmemo_engine.data;

import android.text.Layout;

import com.cylazo.sketchmemo_engine.widget.CanvasView;

public class InkMemoSaveData {
	public String currFileName;
	public int curSlideIndex;
	public CanvasView.CANVAS_MODE curMode;
	public Layout.Alignment mTextAlignment;
	public int mTextAttribute;
	public boolean isFillPenMode;
	public int mSelColor;
	public int mColor[];
	public int mSize[];
	public int mSelThick[];
	public boolean isConverted;
	public boolean beforeStatusSDcard;

	public InkMemoSaveData() {
		currFileName = null;
		curSlideIndex = 0;
		curMode = CanvasView.CANVAS_MODE.DRAWING_MODE;
		// Fixed sizes: four colour and size slots, and two thickness selections.
		mColor = new int[4];
		mSize = new int[4];
		mSelThick = new int[2];
		isConverted = false;
		beforeStatusSDcard = true;
	}
}
