/*
 * Records the removal of one sprite as a visibility toggle, so the sprite object stays in memory
 * for undo. Redo hides it and undo shows it again.
 */
package com.cylazo.diodraw.sprites.commands;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.sprites.AbstractSprite;

public class SpriteDestroyCommand implements ISpriteCommand {

    public AbstractSprite currentSprite;

    public SpriteDestroyCommand(AbstractSprite sp, AbstractStage stage) {
        currentSprite = sp;
    }

    @Override
    public void redo(AbstractStage stage) {
        currentSprite.setVisible(false);

        // Only the sprite's own bounds are repainted.
        stage.renderSprites(currentSprite.getBounds(), true);
    }

    @Override
    public void undo(AbstractStage stage) {
        currentSprite.setVisible(true);

        stage.renderSprites(currentSprite.getBounds(), true);
    }

}
