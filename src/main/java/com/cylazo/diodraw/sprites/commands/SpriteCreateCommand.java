/*
 * Records one sprite creation so it can be undone by hiding the sprite and redone by showing it
 * again. The stage passed to the constructor is not kept; each call receives the stage to repaint.
 */
package com.cylazo.diodraw.sprites.commands;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;

public class SpriteCreateCommand implements ISpriteCommand {

    public AbstractSprite currentSprite;

    public SpriteCreateCommand(AbstractSprite sp, AbstractStage stage) {
        currentSprite = sp;
    }

    @Override
    public void redo(AbstractStage stage) {
        currentSprite.setVisible(true);

        // An ImageSprite is only made visible here, with no render call; other sprites are drawn
        // into their own bounds.
        if ((currentSprite instanceof ImageSprite) == false) {
            stage.renderSprite(currentSprite, currentSprite.getBounds(), true);
        }
    }

    @Override
    public void undo(AbstractStage stage) {
        currentSprite.setVisible(false);

        // Undo redraws the whole stage, not just the sprite's bounds.
        stage.renderSprites(true);
    }
}
