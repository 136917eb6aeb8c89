/*
 * Contract for an undoable sprite edit, reversed or reapplied on a stage.
 */
package com.cylazo.diodraw.sprites.commands;

import com.cylazo.diodraw.AbstractStage;

public interface ISpriteCommand {

    void undo(AbstractStage stage);

    void redo(AbstractStage stage);

}
