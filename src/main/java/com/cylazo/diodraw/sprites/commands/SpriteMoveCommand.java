/*
 * Records a move of a group of sprites by one offset. Redo applies the offset and undo applies its
 * negation, each followed by a full stage redraw.
 */
package com.cylazo.diodraw.sprites.commands;

import android.graphics.Point;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.sprites.AbstractSprite;

import java.util.ArrayList;

public class SpriteMoveCommand implements ISpriteCommand {

    public Point currentPosition;
    public ArrayList<AbstractSprite> listOfSprites;

    public SpriteMoveCommand(ArrayList<AbstractSprite> sprites, AbstractStage stage, Point offset) {
        listOfSprites = sprites;
        currentPosition = offset;
    }

    @Override
    public void redo(AbstractStage stage) {
        stage.moveSprites(listOfSprites, currentPosition, false);

        stage.renderSprites(true);
    }

    @Override
    public void undo(AbstractStage stage) {
        // The offset is copied before negate(), which changes the Point in place; negating the
        // stored offset would make a later redo move the wrong way. For example, an offset of (5,
        // -3) is applied as (-5, 3) on undo.
        Point currentPosition_negate = new Point(currentPosition);
        currentPosition_negate.negate();

        stage.moveSprites(listOfSprites, currentPosition_negate, false);

        stage.renderSprites(true);
    }

}
