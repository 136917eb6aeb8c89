/*
 * calculateHitArea scans the sprite's offscreen bitmap into a Region made of its non-zero pixels,
 * placed at the top-left corner of the bounds. Later moves shift that region instead of scanning
 * again. Until a scan has run, the region is null and the bounds stand in for it.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class PixelBasedHitTesting implements IHittable {
    private IRenderable spriteRenderable;
    private Region spriteRegion;

    public PixelBasedHitTesting(IRenderable renderable) {
        spriteRenderable = renderable;
        spriteRegion = null;
    }

    @Override
    public boolean isHitted(Point point) {
        Rect bounds = spriteRenderable.computeBounds();
        if ((!spriteRenderable.isVisible()) || (!bounds.contains(point.x, point.y))) {
            return false;
        } else {
            // The bounds act as a cheap first filter; a null region means no scan has run yet, so
            // any point inside the bounds hits.
            return (spriteRegion == null) || spriteRegion.contains(point.x, point.y);
        }
    }
    
    @Override
    public boolean isHitted(Region region) {
        if (!spriteRenderable.isVisible()) {
            return false;
        } else {
            Region hitRegion = new Region(region);
            // Until calculateHitArea has built a region, the bounds stand for it, as in isHitted(Point).
            if (spriteRegion == null)
                return hitRegion.op(spriteRenderable.computeBounds(), Region.Op.INTERSECT);
            return hitRegion.op(spriteRegion, Region.Op.INTERSECT);
        }
    }

    @Override
    public void calculateHitArea() {
        Bitmap buffer = spriteRenderable.renderOffscreen();
        Rect bounds = spriteRenderable.computeBounds();
        
        if (!bounds.isEmpty()) {
            int width = buffer.getWidth();
            int height = buffer.getHeight();

            IntBuffer imageBuffer = IntBuffer.allocate((buffer.getRowBytes() / 4)
                    * height);
            buffer.copyPixelsToBuffer(imageBuffer);
            // The offscreen bitmap is recycled once its pixels are copied, so the renderable
            // cannot draw from it afterwards.
            buffer.recycle();
            ((Buffer) imageBuffer).rewind();

            spriteRegion = new Region();

            int runColor;
            Rect runRect = new Rect();
            // runRect is a band one pixel high that moves down one row at the end of each line.
            runRect.bottom = 1;

            // scan line on y axis
            for (int iY = 0; iY < height; iY++) {
                runColor = imageBuffer.get();
                runRect.left = 0;
                runRect.right = 1;

                // check same color scan on x axis
                for (int iX = 1; iX < width; ++iX) {
                    int newColor = imageBuffer.get();
                    // A run closes when the value changes, and only runs whose value is not zero
                    // join the region; the row 0,0,A,A,B,0 adds [2,4) and [4,5), covering x from 2
                    // to 4.
                    if (runColor != newColor) {
                        if (runColor != 0) {
                            spriteRegion.op(runRect, Region.Op.UNION);
                        }

                        runColor = newColor;
                        // left takes the old right, then right grows by one, so the new run covers
                        // exactly the current pixel.
                        runRect.left = runRect.right++;
                    } else {
                        runRect.right++;
                    }
                }

                if (runColor != 0) {
                    spriteRegion.op(runRect, Region.Op.UNION);
                }
                runRect.top = runRect.bottom++;
            }

            ((Buffer) imageBuffer).clear();

            // Scan coordinates start at 0, so shifting by the corner of the bounds puts the region
            // in canvas space.
            spriteRegion.translate(bounds.left, bounds.top);
        } else {
            // Empty bounds give an empty region, so region tests find no overlap.
            spriteRegion = new Region();
        }
    }

    @Override
    public void translateHitArea(Point delta) {
        // A null region needs no shift, because the bounds, recomputed on each test, stand in for
        // it.
        if (spriteRegion != null) {
            spriteRegion.translate(delta.x, delta.y);
        }
    }
}
