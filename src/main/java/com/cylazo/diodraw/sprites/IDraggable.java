/*
 * Drag behavior: moves a sprite by an offset or resizes it to a rect.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Point;
import android.graphics.Rect;

public interface IDraggable {
    public void moveBy(Point offset);
    public void resizeTo(Rect size);
}
