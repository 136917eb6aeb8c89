/*
 * Handles pen drawing. A down event inside the canvas width picks a stroke type from the pen-type
 * setting and creates a stroke with the configured width and color. Move events add the tracked
 * pointer's samples and draw the unfinished stroke into the fluid layer, and up finishes the
 * stroke and renders it onto the stage. onDraw shows the fixed bitmap under the panning shift,
 * plus the fluid bitmap while a stroke is unfinished. Cancel ends the stroke and rolls back the
 * newest undo command.
 */
package com.cylazo.diodraw.modes;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;

/**
 * Implements the behavior of the pen mode
 *
 */
public class PenMode implements IModeState {

	/**
	 * Stroke being drawn. It is set on a down inside the canvas width and cleared on up or cancel,
	 * so move and up events need an accepted down before them.
	 */
	private StrokeSprite currentStroke;

	@Override
	public void onDraw(AbstractModeContext owner, Canvas canvas) {
		Point p = owner.stage.getPanningPosition();
		canvas.save();
		canvas.translate(-p.x, -p.y);
		canvas.drawBitmap(owner.stage.getFixedStroke(), 0, 0, null);
		canvas.restore();

		// The fluid bitmap is drawn after the restore, without the panning shift, and only while
		// an incomplete stroke exists; once up clears the field it is no longer shown.
		if (currentStroke != null && !currentStroke.completeStroke) {
			canvas.drawBitmap(owner.stage.getFluidStroke(), 0, 0, null);
		}
	}

	@Override
	public void onPreUndo(AbstractModeContext owner) {

	}

	@Override
	public boolean onTouchEvent(AbstractModeContext owner, MotionEvent event) {
		// The tracked pointer's position: the pen's when it came down as the second pointer.
		int idx = Setting.getInstance().mPenTouchIdx;
		// An index of 0 takes the second branch, which reads pointer 0 just the same.
		Point point = idx > 0 && idx < event.getPointerCount() ? new Point((int) event.getX(idx), (int) event.getY(idx))
				: new Point((int) event.getX(), (int) event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(owner, point, event.getEventTime());
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(owner, event, point);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(owner, event, point);
			break;
		case MotionEvent.ACTION_CANCEL:
			onTouchCancel(owner);
			break;
		default:
			break;
		}
		return true;
	}

	protected void onTouchCancel(AbstractModeContext owner) {

		if (currentStroke != null && owner != null) {
			AbstractStage stage = owner.stage;
			currentStroke.endStroke();
			// After ending the stroke, rolls back the newest undo command (if any), then redraws
			// the whole view.
			stage.clearCanvas(false);
			if (!stage.getUndoList().isEmpty()) {
				ISpriteCommand command = stage.getUndoList().pop();
				command.undo(owner.stage);
			}
			owner.invalidate();
			currentStroke = null;
		}
	}

	protected void onTouchDown(AbstractModeContext owner, Point point,
			long eventTime) {
		Point p = owner.stage.getPannedPoint(point);
		if (p.x >= 0 && p.x <= Setting.getInstance().getCanvasWidth()) {
			StrokeSprite.Type type = StrokeSprite.Type.WRITE;
			// Pen types other than highlighter, outer blur and emboss fall back to WRITE.
			if (Setting.getInstance().getPenType() == Setting.PEN_TYPE_HIGHLIGHTER)
				type = StrokeSprite.Type.HIGHLIGHTER;
			else if (Setting.getInstance().getPenType() == Setting.PEN_TYPE_BLUR_OUTTER)
				type = StrokeSprite.Type.OUTBLUR;
			else if (Setting.getInstance().getPenType() == Setting.PEN_TYPE_EMBOSS)
				type = StrokeSprite.Type.EMBOSS;

			currentStroke = owner
					.getFactory()
					.createStrokeSprite(type,
							Setting.getInstance().getStrokeWidth(),
							Setting.getInstance().getStrokeColor());
			if (point.x == -1 && point.y == -1) {

			} else {
				owner.stage.addSprite(currentStroke, p, true);
			}
			// clearCanvas(false) runs after the stroke is created, and only when the touch was
			// accepted.
			owner.stage.clearCanvas(false);
		}
	}

	protected void onTouchMove(AbstractModeContext owner, MotionEvent ev,
			Point point) {
		if (currentStroke != null) {
			Point p = owner.stage.getPannedPoint(point);
			Rect r = null;

			int numPoints = ev.getHistorySize();
			int idx = Setting.getInstance().mPenTouchIdx;
			// idx is the tracked pointer's index; a move without that pointer is ignored.
			if (idx >= 0 && idx < ev.getPointerCount()) {
				// Batched history samples are added in time order before the current position, and
				// r becomes the union of the dirty rectangles each addPoint returns.
				for (int i = 0; i < numPoints; i++) {
					point.set((int) ev.getHistoricalX(idx, i),
							(int) ev.getHistoricalY(idx, i));
					p = owner.stage.getPannedPoint(point);

					if (r == null)
						r = currentStroke.addPoint(owner.stage, p,
								ev.getHistoricalEventTime(i));
					else
						r.union(currentStroke.addPoint(owner.stage, p,
								ev.getHistoricalEventTime(i)));
				}

				point.set((int) ev.getX(idx), (int) ev.getY(idx));
				p = owner.stage.getPannedPoint(point);
				if (r == null)
					r = currentStroke
							.addPoint(owner.stage, p, ev.getEventTime());
				else {
					r.union(currentStroke
							.addPoint(owner.stage, p, ev.getEventTime()));
				}
				
				//current stroke is not ended. it is rendered in fluid layer.
				Canvas c = owner.stage.mFluidCanvas;

				//Canvas is translated by the panning position
				Point render_point = owner.stage.getPanningPosition();
				// The fluid canvas is shifted by the negated panning position for this drawing
				// only and restored afterwards, so stage coordinates in r map onto the fluid
				// bitmap.
				c.save();
				c.translate(-render_point.x, -render_point.y);
				
				// r is widened by 10 on every side: a dirty area of (50, 50, 60, 60) becomes (40,
				// 40, 70, 70). That padded area is filled with delPaint, re-rendered and
				// invalidated.
				r.left -= 10;
				r.right += 10;
				r.top -= 10;
				r.bottom += 10;

				c.drawRect(r, owner.stage.delPaint);
				currentStroke.render(c, owner.stage.getFluidStroke(), r);
				c.restore();
				owner.invalidate(r);
			}
		}
	}

	protected void onTouchUp(AbstractModeContext owner, MotionEvent ev,
			Point point) {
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

					if (r == null)
						r = currentStroke.addPoint(owner.stage, p,
								ev.getHistoricalEventTime(i));
					else
						r.union(currentStroke.addPoint(owner.stage, p,
								ev.getHistoricalEventTime(i)));
				}

				point.set((int) ev.getX(idx), (int) ev.getY(idx));
				p = owner.stage.getPannedPoint(point);
				if (r == null)
					r = currentStroke
							.addPoint(owner.stage, p, ev.getEventTime());
				else 
					r.union(currentStroke
							.addPoint(owner.stage, p, ev.getEventTime()));

				// The stroke is ended, clearCanvas(false) is called, and the stage renders the
				// stroke over its full bounds. Nulling the field afterwards stops onDraw from
				// showing the fluid bitmap.
				currentStroke.endStroke();
				AbstractStage stage = owner.stage;

				stage.clearCanvas(false);
				stage.renderSprite(currentStroke, currentStroke.getBounds(), true);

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

	@Override
	public void onActivate(AbstractModeContext owner, boolean active) {

	}

	@Override
	public boolean isFixedBuffer(AbstractModeContext owner) {
		// Always true for this mode.
		return true;
	}

	@Override
	public void clearOffscreenBuffer(AbstractModeContext owner) {

	}

}
