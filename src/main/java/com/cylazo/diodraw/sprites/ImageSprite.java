/*
 * Image sprite whose bounds come from a position and a size, with its bitmap stretched to fill
 * them when drawn. Bitmaps are stored as RGB_565, and any other config is converted and its source
 * recycled. Without a bitmap the sprite still has bounds but draws nothing.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class ImageSprite extends AbstractSprite {
    public Point spritePosition = new Point();
    public Point spriteSize = new Point(); 
    private Bitmap spriteBitmap;

    public ImageSprite()
    {
    }

    public void initializeImage(Bitmap surface) {
        setBitmap(surface);

        spriteSize.x = spriteBitmap.getWidth();
        spriteSize.y = spriteBitmap.getHeight();
    }

    /**
     * Sets up a rectangle with no bitmap and computes bounds at once, which the bitmap version
     * does not do.
     */
    public void initializeImage(int x, int y, int w, int h) {
        spriteBitmap = null;
        spritePosition.x = x;
        spritePosition.y = y;
        spriteSize.x = w;
        spriteSize.y = h;

        computeBounds();
    }

    @Override
    public Rect computeBounds() {
        // Rebuilt from position and size on each call, replacing the cached Rect; position (5,7)
        // with size (20,10) gives (5,7,25,17).
        bounds = new Rect(0, 0, spriteSize.x, spriteSize.y);
        bounds.offset(spritePosition.x, spritePosition.y);
        return bounds;
    }

    public final Bitmap getBitmap() {
        return spriteBitmap;
    }

    public void setBitmap(Bitmap surface) {
        // A null surface leaves the current bitmap in place.
        if (surface != null) {
            if (surface.getConfig() != Bitmap.Config.RGB_565) {
                // Convert to RGB_565 and release the source bitmap
                Canvas canvas = new Canvas();

                spriteBitmap = Bitmap.createBitmap(surface.getWidth(),
                        surface.getHeight(), Bitmap.Config.RGB_565);
                canvas.setBitmap(spriteBitmap);
                canvas.drawBitmap(surface, 0, 0, new Paint());
                // The source is recycled, so callers must not use it after passing it in; RGB_565
                // keeps no alpha channel.
                surface.recycle();
            } else {
                spriteBitmap = surface;
            }

        }
    }

    @Override
    public Rect render(Canvas canvas, Bitmap buffer, Rect refreshRect) {
        // Skips drawing when the tolerance-widened hit area misses the refresh rect or there is no
        // bitmap, and reports an empty dirty area.
        if (!isHitted(refreshRect, false) || spriteBitmap == null) {
            return new Rect();
        } else {
            Rect src = new Rect(0, 0, spriteBitmap.getWidth(),
                    spriteBitmap.getHeight());
            Rect dst = new Rect(spritePosition.x, spritePosition.y,
                    spritePosition.x + spriteSize.x, spritePosition.y
                            + spriteSize.y);

            canvas.drawBitmap(spriteBitmap, src, dst, new Paint());

            // Reports the whole refresh rect as redrawn, not just dst.
            return refreshRect;
        }
    }

    @Override
    public void render(Canvas canvas) {
        // Draws whenever a bitmap exists, ignoring visibility and any refresh rect.
        if (spriteBitmap != null) {
            Rect src = new Rect(0, 0, spriteBitmap.getWidth(),
                    spriteBitmap.getHeight());
            Rect dst = new Rect(spritePosition.x, spritePosition.y,
                    spritePosition.x + spriteSize.x, spritePosition.y
                            + spriteSize.y);

            canvas.drawBitmap(spriteBitmap, src, dst, new Paint());
        }
    }

    @Override
    public Bitmap renderOffscreen() {
        // Returns the held bitmap itself, not a copy.
        return spriteBitmap;
    }

    @Override
    public void dispose() {
        if (spriteBitmap != null) {
            spriteBitmap.recycle();
        }

        // Position and size are cleared as well, so the sprite cannot be used after dispose.
        spriteBitmap = null;
        spritePosition = null;
        spriteSize = null;
    }

}
