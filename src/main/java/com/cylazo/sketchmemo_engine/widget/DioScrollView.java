/*
 * After every scroll change it invalidates the ScrollThumbView that the owner puts in the public
 * field; with none assigned it only scrolls.
 */
package com.cylazo.sketchmemo_engine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that redraws its scroll thumb whenever it scrolls; the thumb reads getScrollY().
 */
public class DioScrollView extends ScrollView {

	public ScrollThumbView mScrollThumbView;

	public DioScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The field is filled from outside after construction, so scroll events that come earlier
		// find it null.
		if (mScrollThumbView != null) {
			mScrollThumbView.invalidate();
		}
	}
}
