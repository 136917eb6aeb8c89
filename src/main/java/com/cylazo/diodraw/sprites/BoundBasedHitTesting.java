/*
 * Tests hits against the sprite's rectangular bounds, which are recomputed on every call, so there
 * is no cached area and the calculate and translate hooks do nothing.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

public class BoundBasedHitTesting implements IHittable {

    private IRenderable spriteRenderable;

    public BoundBasedHitTesting(IRenderable renderable) {
        spriteRenderable = renderable;
    }

    @Override
    public boolean isHitted(Point point) {
        Rect bounds = spriteRenderable.computeBounds();
        if ((!spriteRenderable.isVisible()) || (!bounds.contains(point.x, point.y))) {
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void calculateHitArea() {
    }

    @Override
    public void translateHitArea(Point delta) {
    }

    @Override
    public boolean isHitted(Region region) {
        if (!spriteRenderable.isVisible()) {
            return false;
        } else {
            Rect bounds = spriteRenderable.computeBounds();
            Region hitRegion = new Region(region);
            // Works on a copy so the caller's region is unchanged; op returns true when the
            // intersection with the bounds is not empty.
            return hitRegion.op(bounds, Region.Op.INTERSECT);
        }
    }
}
