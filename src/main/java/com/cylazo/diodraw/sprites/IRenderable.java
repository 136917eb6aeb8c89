/*
 * Drawing contract for sprites: bounds, an offscreen bitmap used for hit scanning, direct drawing,
 * and drawing limited to a refresh rect that returns the dirty area.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public interface IRenderable {
    public Rect computeBounds();
    public Bitmap renderOffscreen();
    public void render(Canvas canvas);
    public Rect render(Canvas canvas, Bitmap buffer, Rect refreshRect);
    public Rect render(Canvas canvas, Bitmap buffer);
    public boolean isVisible();
    public void setVisible(boolean visible);
}
