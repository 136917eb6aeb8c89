/*
 * Keeps a selection flag that select() sets and deselect() clears; it starts false, so
 * isSelected() is false until the first select().
 */
package com.cylazo.diodraw.sprites;

/**
 * Selection behavior that keeps its own flag: selected from select() until deselect().
 */
public class SpriteSelecting implements ISelectable {

    private boolean selected;

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void select() {
        selected = true;
    }

    @Override
    public void deselect() {
        selected = false;
    }

}
