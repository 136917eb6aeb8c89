/*
 * Drag behavior for stroke sprites: a move shifts the drawing path and every recorded point
 * together, so the two stay in step, and a resize is ignored, so resizeTo only relocates a stroke.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public class StrokeBasedDragging implements IDraggable {
    private StrokeSprite strokeSprite;

    public StrokeBasedDragging(StrokeSprite strokeSprite) {
        this.strokeSprite = strokeSprite;
    }

    @Override
    public void moveBy(Point delta) {
        strokeSprite.strokePath.offset(delta.x, delta.y);

        for (StrokeSprite.Data data : strokeSprite.strokeSeries) {
            Point p = data.point;

            p.offset(delta.x, delta.y);
        }
    }

    @Override
    public void resizeTo(Rect size) {
    }

}
