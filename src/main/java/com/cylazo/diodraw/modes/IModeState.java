/*
 * Operations every drawing mode state implements. Each call receives the AbstractModeContext that
 * owns the stage, view and factory, so the state gets them from the caller.
 */
package com.cylazo.diodraw.modes;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.cylazo.diodraw.sprites.StrokeSprite;

public interface IModeState {
    void onDraw(AbstractModeContext owner, Canvas c);

    boolean onTouchEvent(AbstractModeContext owner, MotionEvent event);

    void onActivate(AbstractModeContext owner, boolean active);

    void onPreUndo(AbstractModeContext owner);

    StrokeSprite getCurrentStroke();

    boolean isFixedBuffer(AbstractModeContext owner);

    void setSelectedSprite(AbstractModeContext owner);

    void clearOffscreenBuffer(AbstractModeContext owner);
}
