/*
 * Interface with three drawing callbacks, each given a Canvas to paint on, and a getter returning
 * a Rect.
 */
package com.cylazo.diodraw;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface IBackgroundDrawable {
	public void drawBackground(Canvas canvas);
	public void drawBackgroundForThumb(Canvas canvas);
	public void drawTextLine(Canvas canvas, boolean isLandScape);
	
	public Rect getCurrentRect();
}
