/*
 * Drag behavior that ignores every move and resize, so a sprite using it stays in place.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public class DisabledDragging implements IDraggable {
    
    public DisabledDragging() {
    }

    @Override
    public void moveBy(Point offset) {
    }

    @Override
    public void resizeTo(Rect size) {
    }

}
