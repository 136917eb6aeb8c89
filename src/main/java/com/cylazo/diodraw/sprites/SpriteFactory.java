/*
 * Builds sprites with their behavior sets. Image sprites get bounds-based hit testing, position
 * and size dragging, and SpriteSelecting. Stroke sprites get stroke dragging, with hit testing and
 * selection disabled. Behaviors are attached before each sprite is initialized.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;
import android.graphics.Point;

public class SpriteFactory implements ISpriteFactory {

    public SpriteFactory() {
    }

    @Override
    public ImageSprite createImageSprite(Bitmap surface) {
        ImageSprite sprite = new ImageSprite();

        IHittable hitBehavior = new BoundBasedHitTesting(sprite);
        IDraggable dragBehavior = new ImageBasedDragging(sprite);
        ISelectable selectBehavior = new SpriteSelecting();
        sprite.setBehavior(hitBehavior, dragBehavior,selectBehavior);
        // A surface whose config is not RGB_565 is recycled here after conversion.
        sprite.initializeImage(surface);

        return sprite;
    }
    
    /**
     * Declared only on this class, not on the interface; it makes a sprite with no bitmap at x,y
     * with size w by h.
     */
    public ImageSprite createImageSprite(int x,int y,int w, int h) {
        ImageSprite sprite = new ImageSprite();

        IHittable hitBehavior = new BoundBasedHitTesting(sprite);
        IDraggable dragBehavior = new ImageBasedDragging(sprite);
        ISelectable selectBehavior = new SpriteSelecting();
        sprite.setBehavior(hitBehavior, dragBehavior,selectBehavior);

        sprite.initializeImage(x,y,w,h);

        return sprite;
    }

    @Override
    public StrokeSprite createStrokeSprite(StrokeSprite.Type type, int strokeWidth,
            int strokeColor) {
        StrokeSprite sprite = new StrokeSprite();

        IHittable hitBehavior = new DisabledHitTesting();
        IDraggable dragBehavior = new StrokeBasedDragging(sprite);
        ISelectable selectBehavior = new DisabledSelecting();
        sprite.setBehavior(hitBehavior, dragBehavior,selectBehavior);
        sprite.setType(type);
        sprite.setWidth(strokeWidth);
        sprite.setColor(strokeColor);
        // Seeds the stroke with a point at the origin, with 0 as the second argument.
        sprite.addPoint(new Point(0, 0), 0L);

        return sprite;
    }
}
