/*
 * Handles erasing touches. A down event inside the canvas width creates a stroke sprite with the
 * erase width and a transparent color, and adds it to the stage. Move and up events feed the
 * tracked pointer's samples into that stroke and render it straight into the stage's fixed bitmap.
 * Cancel ends the stroke and rolls back the newest undo command. The in-progress stroke is the
 * only state held: it is set on down and cleared on up or cancel. onDraw just shows the fixed
 * bitmap, shifted by the panning position.
 */
package com.cylazo.diodraw.modes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;

public class EraserMode implements IModeState {

    /**
     * Stroke being drawn. It is non-null only from a down event inside the canvas width until the
     * matching up or cancel, and move and up events do nothing while it is null.
     */
    private StrokeSprite currentStroke;

    @Override
    public void clearOffscreenBuffer(AbstractModeContext owner) {

    }

    /**
     * Always true, since this mode renders only into the stage's fixed bitmap.
     */
    @Override
    public boolean isFixedBuffer(AbstractModeContext owner) {
        return true;
    }

    @Override
    public void onActivate(AbstractModeContext owner, boolean active) {

    }

    @Override
    public void onDraw(AbstractModeContext owner, Canvas canvas) {

        Point p = owner.stage.getPanningPosition();

        canvas.save();
        // Shifting by the negated panning position puts the bitmap pixel at the panning offset at
        // the view's top-left: with panning (100, 0), bitmap x 100 lands on screen x 0. Save and
        // restore keep the shift out of later drawing.
        canvas.translate(-p.x, -p.y);

        canvas.drawBitmap(owner.stage.getFixedStroke(), 0, 0, null);
        canvas.restore();


    }

    @Override
    public void onPreUndo(AbstractModeContext owner) {

    }

    @Override
    public boolean onTouchEvent(AbstractModeContext owner, MotionEvent ev) {

        // The down position comes from the event's first pointer, truncated to whole pixels; move
        // and up re-read positions from the tracked pointer index.
        Point point = new Point((int) ev.getX(), (int) ev.getY());

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(owner, point, ev.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(owner, ev, point);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(owner, ev, point);
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel(owner);
                break;
            default:
                break;
        }
        // Every action is reported as handled, so the view keeps delivering the rest of the
        // gesture.
        return true;

    }

    protected void onTouchCancel(AbstractModeContext owner) {

        // Cancel ends the stroke, calls clearCanvas(false), pops and undoes the newest undo
        // command when there is one, redraws the whole view, and drops the stroke.
        if (currentStroke != null && owner != null) {
            AbstractStage stage = owner.stage;
            currentStroke.endStroke();
            stage.clearCanvas(false);
            if (!stage.getUndoList().isEmpty()) {
                ISpriteCommand command = stage.getUndoList().pop();
                command.undo(owner.stage);
            }
            owner.invalidate();
            currentStroke = null;
        }
    }

    protected void onTouchDown(AbstractModeContext owner, Point point, long eventTime) {
        Point p = owner.stage.getPannedPoint(point);

        // A touch whose panned x lies outside 0 to the canvas width (inclusive) starts no stroke;
        // with a width of 800, a panned x of 801 is ignored.
        if (p.x >= 0 && p.x <= Setting.getInstance().getCanvasWidth()) {

            currentStroke = owner.getFactory().createStrokeSprite(StrokeSprite.Type.WRITE,
                    Setting.getInstance().getEraseWidth(), Color.TRANSPARENT);

            if (point.x == -1 && point.y == -1) {

            } else {
                owner.stage.addSprite(currentStroke, p, true);
            }

        }
    }

    protected void onTouchMove(AbstractModeContext owner, MotionEvent ev, Point point) {

        if (currentStroke != null) {
            Point p = owner.stage.getPannedPoint(point);
            Rect r = null;

            // The history holds the samples batched into this event before its current position.
            // Each sample is added in time order with its own timestamp, then the current position
            // is added.
            int numPoints = ev.getHistorySize();
            int idx = Setting.getInstance().mPenTouchIdx;

            if (idx >= 0 && idx < ev.getPointerCount()) {

                for (int i = 0; i < numPoints; i++) {
                    point.set((int) ev.getHistoricalX(idx, i),
                            (int) ev.getHistoricalY(idx, i));
                    p = owner.stage.getPannedPoint(point);

                    // r starts as the first dirty rectangle returned and grows by union with each
                    // later one, so it covers every added segment.
                    if (r == null) {
                        r = currentStroke.addPoint(owner.stage, p, ev.getHistoricalEventTime(i));
                    } else {
                        r.union(currentStroke.addPoint(owner.stage, p,
                                ev.getHistoricalEventTime(i)));
                    }
                }

                point.set((int) ev.getX(idx), (int) ev.getY(idx));
                p = owner.stage.getPannedPoint(point);

                if (r == null) {
                    r = currentStroke
                            .addPoint(owner.stage, p, ev.getEventTime());
                } else {
                    r.union(currentStroke.addPoint(owner.stage, p, ev.getEventTime()));
                }

                Canvas c = owner.stage.mFixedCanvas;
                // Only the area r of the fixed bitmap is rendered, and only r is invalidated.
                currentStroke.render(c, owner.stage.getFixedStroke(), r);

                owner.invalidate(r);
            }
        }
    }

    protected void onTouchUp(AbstractModeContext owner, MotionEvent ev, Point point) {
        if (currentStroke != null) {
            Point p = owner.stage.getPannedPoint(point);
            Rect r = null;

            int numPoints = ev.getHistorySize();
            int idx = Setting.getInstance().mPenTouchIdx;
            if (idx >= 0 && idx < ev.getPointerCount()) {
                for (int i = 0; i < numPoints; i++) {
                    point.set((int) ev.getHistoricalX(idx, i),
                            (int) ev.getHistoricalY(idx, i));
                    p = owner.stage.getPannedPoint(point);

                    if (r == null) {
                        r = currentStroke.addPoint(owner.stage, p, ev.getHistoricalEventTime(i));
                    } else {
                        r.union(currentStroke.addPoint(owner.stage, p,
                                ev.getHistoricalEventTime(i)));
                    }
                }

                point.set((int) ev.getX(idx), (int) ev.getY(idx));
                p = owner.stage.getPannedPoint(point);

                if (r == null) {
                    r = currentStroke.addPoint(owner.stage, p, ev.getEventTime());
                } else {
                    r.union(currentStroke.addPoint(owner.stage, p, ev.getEventTime()));
                }

                // The stroke is ended before its final render, and the invalidated area is the
                // stroke's whole bounds rather than the last segment.
                currentStroke.endStroke();

                Canvas c = owner.stage.mFixedCanvas;
                currentStroke.render(c, owner.stage.getFixedStroke(), r);

                owner.invalidate(currentStroke.getBounds());
                // Clearing the field closes the gesture; moves are ignored until the next accepted
                // down.
                currentStroke = null;
            }
        }
    }

    @Override
    public StrokeSprite getCurrentStroke() {
        return currentStroke;
    }

    @Override
    public void setSelectedSprite(AbstractModeContext owner) {
    
    }
}
