/*
 * Plain holder of convert-mode state: the last mode and scope starting at -1, the current slide
 * index, text alignment, attribute, size and color arrays, and four-entry color and width arrays,
 * with no behaviour of its own.
 */
package com.cylazo.sketchmemo_engine.data;

import android.text.Layout;

public class ConvertSaveData {
	/* for convert Mode */
	public int lastMode = -1;
	public int lastScope = -1;
	
	public int curSlideIndex = 0;
	public Object[] m_TextAttributeSpans = new Object[6];
	public Layout.Alignment[] m_TextAlignment;
	public int[] m_TextAttribute;
	public int[] mResultTextSize;
	public int[] mResultTextColor;
	public int[] mColors = new int[4];
	public int[] mWidths = new int[4];
	public boolean beforeStatusSDcard = true;
	public ConvertSaveData()
	{
	}
}
