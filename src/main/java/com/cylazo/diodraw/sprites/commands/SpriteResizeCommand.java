/*
 * Records a resize of one sprite from its old bounds to its new bounds. Redo applies the new
 * bounds and undo restores the old ones. Either way, the area covering both rectangles is
 * repainted.
 */
package com.cylazo.diodraw.sprites.commands;

import android.graphics.Rect;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.sprites.AbstractSprite;

public class SpriteResizeCommand implements ISpriteCommand {

    public AbstractSprite currentSprite;
    public Rect oldRect;
    public Rect newRect;

    public SpriteResizeCommand(AbstractSprite sp, AbstractStage stage, Rect oldBounds,
            Rect newBounds) {
        currentSprite = sp;
        oldRect = oldBounds;
        newRect = newBounds;
    }

    @Override
    public void redo(AbstractStage stage) {
        // The repaint area is the union of both rectangles, so the area the sprite leaves and the
        // area it enters are both redrawn; old (0,0,10,10) and new (5,5,20,20) give (0,0,20,20).
        Rect refreshRect = new Rect(newRect);
        refreshRect.union(oldRect);

        stage.resizeSprite(currentSprite, newRect, false);

        stage.renderSprites(refreshRect, true);
    }

    @Override
    public void undo(AbstractStage stage) {
        Rect refreshRect = new Rect(newRect);
        refreshRect.union(oldRect);

        stage.resizeSprite(currentSprite, oldRect, false);

        stage.renderSprites(refreshRect, true);
    }

}
