/*
 * Records the removal of several sprites at once by toggling visibility on every sprite in the
 * list. Redo hides them all and undo shows them all, and each is followed by one full stage
 * redraw. With an empty list, only the redraw happens.
 */
package com.cylazo.diodraw.sprites.commands;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.sprites.AbstractSprite;

import java.util.ArrayList;
import java.util.Iterator;

public class SpritesDestroyCommand implements ISpriteCommand {

    public ArrayList<AbstractSprite> currentSprites;

    public SpritesDestroyCommand(ArrayList<AbstractSprite> sprites, AbstractStage stage) {
        currentSprites = sprites;
    }

    @Override
    public void redo(AbstractStage stage) {
        Iterator<AbstractSprite> iter = currentSprites.iterator();
        while (iter.hasNext()) {
            iter.next().setVisible(false);
        }

        // A single full redraw follows the loop, rather than one repaint per sprite.
        stage.renderSprites(true);
    }

    @Override
    public void undo(AbstractStage stage) {
        Iterator<AbstractSprite> iter = currentSprites.iterator();
        while (iter.hasNext()) {
            iter.next().setVisible(true);
        }

        stage.renderSprites(true);
    }

}
