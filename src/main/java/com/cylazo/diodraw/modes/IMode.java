package com.cylazo.diodraw.modes;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.cylazo.diodraw.sprites.StrokeSprite;

/**
 * Mode interface with no context argument, in contrast to IModeState, whose methods receive the
 * owning AbstractModeContext. ModeContext implements both this and IModeTransition.
 */
public interface IMode {
    /**
     * This methods will be called each time when the UI has to be refreshed.
     * IMode instances should draw their content on the canvas passed in the
     * method signature
     * 
     * @param canvas
     *            the canvas that will be drawn to the screen
     */
    void onDraw(Canvas canvas);

    /**
     * Processes a touch event.
     * 
     * @param event
     *            the touch event
     * @return true if the event has been processed, false otherwise
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * Activates or deactivates this mode.
     * 
     * @param isActive
     *            true to activate, false to deactivate
     */
    void onActivate(boolean isActive);

    /**
     * Retrieve the stroke being drawn.
     * 
     * @return the stroke sprite being drawn (not ended)
     */
    StrokeSprite getCurrentStroke();

    /**
     * Tells if the mode draws on the fixed buffer
     */
    boolean isFixedBuffer();

    /**
     * Clears a buffer that was used by the mode
     * 
     * @see {@link #isFixedBuffer()}
     */
    void clearOffscreenBuffer();
}
