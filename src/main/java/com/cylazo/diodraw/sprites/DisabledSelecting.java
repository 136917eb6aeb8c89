/*
 * Selection behavior that is never selected; select and deselect have no effect.
 */
package com.cylazo.diodraw.sprites;

public class DisabledSelecting implements ISelectable {

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void select() {
    }

    @Override
    public void deselect() {
    }

}
