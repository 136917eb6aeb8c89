/*
 * Builds image sprites from a bitmap, and stroke sprites from a type, width and color.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;

public interface ISpriteFactory {
    public ImageSprite createImageSprite(Bitmap surface);
    public StrokeSprite createStrokeSprite(StrokeSprite.Type type, int strokeWidth, int strokeColor);
}
