/*
 * Drag behavior for image sprites that edits their position and size points directly;
 * AbstractSprite recomputes the bounds afterwards.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public class ImageBasedDragging implements IDraggable {
    private ImageSprite imageSprite;

    public ImageBasedDragging(ImageSprite imageSprite) {
        this.imageSprite = imageSprite;
    }

    @Override
    public void moveBy(Point delta) {
        imageSprite.spritePosition.offset(delta.x, delta.y);
    }

    @Override
    public void resizeTo(Rect size) {
        // Only width and height are taken here; the new corner comes from the moveTo that follows
        // in AbstractSprite.resizeTo.
        imageSprite.spriteSize.x = size.width();
        imageSprite.spriteSize.y = size.height();
    }
}
