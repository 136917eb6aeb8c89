/*
 * Selection behavior: reads the flag and turns it on or off.
 */
package com.cylazo.diodraw.sprites;

public interface ISelectable {
    public boolean isSelected();
    public void select();
    public void deselect();
}
