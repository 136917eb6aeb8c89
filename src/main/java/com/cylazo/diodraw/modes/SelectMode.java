/*
 * Turns touch input into selecting, moving, resizing and deleting sprites on the stage, and draws
 * the selection overlay. A touch down hit-tests the stage's sprites and picks either moving, or
 * resizing from a handle of an image sprite. Touch moves apply live changes with a false flag, and
 * the touch up replays the gesture once as a single move or resize. The touch handlers share
 * selectionRect, lastPosition, deltaPosition and the isMoving/isDragging flags. onDraw refreshes
 * selectionRect and records deleteRect, so a delete-button tap depends on a prior draw. Releasing
 * with an empty selection switches the context to pen mode.
 */
package com.cylazo.diodraw.modes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.penmemo.R;
import com.cylazo.sketchmemo_engine.data.DioSlide;

import java.util.ArrayList;

/**
 * Implementation of the select mode.
 * Handles selection of the sprite and resizing.
 * Moving and resizing sprite though will be handled by AbstractStage.
 */
public class SelectMode implements IModeState {

    /**
     * The declaration order is relied on by index: INNER is index 0, the four edge handles are
     * indices 1 to 4, and the corners are 5 to 8. drawControlBox and hitTestFromBox loop over
     * values() by these positions.
     */
    public enum HitDirection {
        INNER,
        LEFT, TOP, RIGHT, BOTTOM,
        LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM
    }

    /**
     * Passed to hitTestFromBox from onTouchDown as the extra margin around each handle's touch
     * box.
     */
    protected static final int MIN_SELECTION_SIZE = 25;

    /**
     * Used by refineSelectionRect: a resize step that would make either side smaller than this is
     * dropped entirely.
     */
    private static final int IMAGE_MIN_SIZE = 100;
    private static final int IMAGE_MAX_SIZE = 600;

    /**
     * Held in stage (panned) coordinates. It is replaced from the stage on every draw and every
     * move step, and is reshaped directly only while resizing.
     */
    protected Rect selectionRect;
    /**
     * The panned point from the previous touch step. movingSprite computes each move delta from
     * it.
     */
    protected Point lastPosition;
    /**
     * Running total of the move applied during the current gesture. It is reset to zero on touch
     * down and replayed by endMoving.
     */
    protected Point deltaPosition;
    /**
     * Snapshot of selectionRect at the start of a resize. endDragging restores the sprite to it
     * before applying the final rect.
     */
    protected Rect originalRect;
    protected AbstractSprite selectedSprite;
    protected boolean isMoving;
    protected boolean isDragging;
    protected Bitmap cachedSprites;

    /**
     * Width divided by height of the selected sprite's bounds, taken on selection. Corner resizes
     * use it to derive one axis from the other.
     */
    private float mInitialAspectRatio;
    /**
     * Raw (unpanned) event coordinates from the last down or move. Only differences against them
     * are used, so the pan offset cancels out.
     */
    private float mLastX, mLastY;

    private Bitmap mHandle_Horizontal;
    private Bitmap mHandle_Vertical;

    /**
     * The handle grabbed at resize start; it decides which edges refineSelectionRect moves.
     */
    protected HitDirection hittedDirection;

    /**
     * Delete button bounds in stage coordinates, written by drawDeleteBtn and read by the
     * touch-down and touch-up hit tests.
     */
    protected Rect deleteRect = null;
    private Bitmap mDeleteBtn;
    
    
    /** variable for checking delete button is pressed **/
    private boolean isTapDeleteBtn = false;


    /**
     * Returns the rect representing the handle area for the given direction.
     */
    protected Rect calculateDirectionArea(HitDirection hit, int nHitBoundaryOfHandleRect) {
        // Each handle area is a square with half-side n, centred on a corner or an edge midpoint;
        // INNER falls through and returns a copy of selectionRect. Example: selectionRect
        // (100,100,300,200) with n=10 and LEFT gives centerVertical 50 and the area
        // (90,140,110,160).
        Rect rect = new Rect(selectionRect);
        int centerVertical = selectionRect.height() / 2;
        int centerHorizontal = selectionRect.width() / 2;
        switch (hit) {
            case LEFT:
                rect = new Rect(selectionRect.left - nHitBoundaryOfHandleRect,
                        selectionRect.top + centerVertical - nHitBoundaryOfHandleRect,
                        selectionRect.left + nHitBoundaryOfHandleRect,
                        selectionRect.top + centerVertical + nHitBoundaryOfHandleRect);
                break;
            case TOP:
                rect = new Rect(selectionRect.left + centerHorizontal - nHitBoundaryOfHandleRect,
                        selectionRect.top - nHitBoundaryOfHandleRect,
                        selectionRect.left + centerHorizontal + nHitBoundaryOfHandleRect,
                        selectionRect.top + nHitBoundaryOfHandleRect);
                break;
            case RIGHT:
                rect = new Rect(selectionRect.right - nHitBoundaryOfHandleRect,
                        selectionRect.top + centerVertical - nHitBoundaryOfHandleRect,
                        selectionRect.right + nHitBoundaryOfHandleRect,
                        selectionRect.top + centerVertical + nHitBoundaryOfHandleRect);
                break;
            case BOTTOM:
                rect = new Rect(selectionRect.left + centerHorizontal - nHitBoundaryOfHandleRect,
                        selectionRect.bottom - nHitBoundaryOfHandleRect,
                        selectionRect.left + centerHorizontal + nHitBoundaryOfHandleRect,
                        selectionRect.bottom + nHitBoundaryOfHandleRect);
                break;
            case LEFT_TOP:
                rect = new Rect(selectionRect.left - nHitBoundaryOfHandleRect,
                        selectionRect.top - nHitBoundaryOfHandleRect,
                        selectionRect.left + nHitBoundaryOfHandleRect,
                        selectionRect.top + nHitBoundaryOfHandleRect);
                break;
            case RIGHT_TOP:
                rect = new Rect(selectionRect.right - nHitBoundaryOfHandleRect,
                        selectionRect.top - nHitBoundaryOfHandleRect,
                        selectionRect.right + nHitBoundaryOfHandleRect,
                        selectionRect.top + nHitBoundaryOfHandleRect);
                break;
            case LEFT_BOTTOM:
                rect = new Rect(selectionRect.left - nHitBoundaryOfHandleRect,
                        selectionRect.bottom - nHitBoundaryOfHandleRect,
                        selectionRect.left + nHitBoundaryOfHandleRect,
                        selectionRect.bottom + nHitBoundaryOfHandleRect);
                break;
            case RIGHT_BOTTOM:
                rect = new Rect(selectionRect.right - nHitBoundaryOfHandleRect,
                        selectionRect.bottom - nHitBoundaryOfHandleRect,
                        selectionRect.right + nHitBoundaryOfHandleRect,
                        selectionRect.bottom + nHitBoundaryOfHandleRect);
                break;
            default:
                break;
        }
        return rect;
    }

    /**
     * Calculates the offset for drawing the handle bitmap of the given direction.
     */
    protected Rect calculateDrawOffset(HitDirection hit, Rect rect) {
        // Shifts the rect by 4 to 6 pixels per axis depending on the side, keeping its size. INNER
        // returns the passed rect object itself.
        switch (hit) {
            case LEFT:
                rect = new Rect((rect.left + 6), (rect.top + 5), (rect.right + 6), (rect.bottom + 5));
                break;
            case TOP:
                rect = new Rect((rect.left + 5), (rect.top + 6), (rect.right + 5), (rect.bottom + 6));
                break;
            case RIGHT:
                rect = new Rect((rect.left + 4), (rect.top + 5), (rect.right + 4), (rect.bottom + 5));
                break;
            case BOTTOM:
                rect = new Rect((rect.left + 5), (rect.top + 4), (rect.right + 5), (rect.bottom + 4));
                break;
            case LEFT_TOP:
                rect = new Rect((rect.left + 6), (rect.top + 6), (rect.right + 6), (rect.bottom + 6));
                break;
            case RIGHT_TOP:
                rect = new Rect((rect.left + 4), (rect.top + 6), (rect.right + 4), (rect.bottom + 6));
                break;
            case LEFT_BOTTOM:
                rect = new Rect((rect.left + 6), (rect.top + 4), (rect.right + 6), (rect.bottom + 4));
                break;
            case RIGHT_BOTTOM:
                rect = new Rect((rect.left + 4), (rect.top + 4), (rect.right + 4), (rect.bottom + 4));
                break;
            default:
                break;
        }
        return rect;
    }

    /**
     * Clears the fixed-stroke bitmap to transparent.
     */
    @Override
    public void clearOffscreenBuffer(AbstractModeContext modeContext) {
        modeContext.stage.getFixedStroke().eraseColor(Color.TRANSPARENT);
    }

    /**
     * Correct moving position to not move out of canvas.
     * Keeps a 34 pixel margin on the left and right sides.
     */
    private void correctMovingPosition(AbstractModeContext modeContext, Point absolutePoint, Point point) {
        // Tests where the selection would land after the offset and pulls the delta back by any
        // overshoot. Horizontally the limits are DEFAULT_PADDING from each side; vertically they
        // are the full stage height. Example: if the moved rect's top is -15, both points gain 15
        // in y.
        Rect rect = new Rect(selectionRect);
        rect.offset(point.x, point.y);
        int canvasWidth = modeContext.stage.getWidth();
        int canvasHeight = modeContext.stage.getHeight();
        if (rect.left < DioSlide.DEFAULT_PADDING) {
            point.x -= rect.left - DioSlide.DEFAULT_PADDING;
            // absolutePoint is shifted by the same amount because movingSprite stores it as
            // lastPosition. While the finger is past an edge, the sprite stays put and resumes
            // only once the finger comes back, so the grab offset is kept.
            absolutePoint.x -= rect.left - DioSlide.DEFAULT_PADDING;
        }
        if (rect.top < 0) {
            point.y -= rect.top;
            absolutePoint.y -= rect.top;
        }
        if (rect.right > canvasWidth - DioSlide.DEFAULT_PADDING) {
            int diffPosition = rect.right - canvasWidth + DioSlide.DEFAULT_PADDING;
            point.x -= diffPosition;
            absolutePoint.x -= diffPosition;
        }
        if (rect.bottom > canvasHeight) {
            int diffPosition = rect.bottom - canvasHeight;
            point.y -= diffPosition;
            absolutePoint.y -= diffPosition;
        }
    }

    /**
     * Adjusts the selection rect to the bounds of the resized sprite.
     *
     * @param modeContext modeContext
     */
    private void correctSelectionRect(AbstractModeContext modeContext) {
        // The vertical edges follow the resized sprite exactly. The horizontal edges only widen to
        // cover it, so a sprite narrower than the requested rect leaves the selection wider.
        Rect changedRect = modeContext.stage.getRectOfSelectedSprite();
        selectionRect.left = Math.min(selectionRect.left, changedRect.left);
        selectionRect.top = changedRect.top;
        selectionRect.right = Math.max(selectionRect.right, changedRect.right);
        selectionRect.bottom = changedRect.bottom;
    }

    private void draggingSprite(AbstractModeContext modeContext, Point point) {
        // Order matters: first reshape the rect from the finger delta, then resize the sprite live
        // with a false flag, then read its actual bounds back.
        refineSelectionRect(modeContext, point);
        modeContext.stage.resizeSprite(selectedSprite, new Rect(selectionRect), false);
        correctSelectionRect(modeContext);
    }

    /**
     * Renders handles at the edges of boundary rect for image sprites.
     *
     * @param modeContext Owner of this mode.
     * @param canvas      Canvas to be drawn.
     * @param paint       Paint to be used. Consider using the same paint object used in drawOutline() as it holds values from
     *                    before.
     */
    protected void drawControlBox(AbstractModeContext modeContext, Canvas canvas, Paint paint) {
        // The handle bitmaps are decoded once, on first draw, and then reused.
        if (mHandle_Horizontal == null)
            mHandle_Horizontal = BitmapFactory.decodeResource(modeContext.getParent().getResources(), R.drawable.penmemo_handle_horizontal);

        if (mHandle_Vertical == null)
            mHandle_Vertical = BitmapFactory.decodeResource(modeContext.getParent().getResources(), R.drawable.penmemo_handle_vertical);

        paint.setStyle(Paint.Style.FILL);
        HitDirection[] values = HitDirection.values();

        // Half of the horizontal handle's width serves as the half-size of all four handle areas,
        // so each bitmap is drawn from the top-left of its area.
        int nHitBoundaryOfHandleRect = mHandle_Horizontal.getWidth() / 2;

        if (selectedSprite instanceof ImageSprite) {
            // Only indices 1 to 4 (LEFT, TOP, RIGHT, BOTTOM) get a drawn handle. LEFT and RIGHT
            // use the horizontal bitmap, and TOP and BOTTOM use the vertical one.
            for (int i = 1; i < 5; i++) {
                Rect resultRect = calculateDirectionArea(values[i], nHitBoundaryOfHandleRect);

                if (i == 1 || i == 3) {
                    canvas.drawBitmap(mHandle_Horizontal, resultRect.left, resultRect.top, paint);
                } else {
                    canvas.drawBitmap(mHandle_Vertical, resultRect.left, resultRect.top, paint);
                }

                //debug mode Hit range Test
                if (Setting.getInstance().isDebugMode()) {
                    Paint paint2 = new Paint();
                    paint2.setColor(Color.GREEN);
                    paint2.setStyle(Paint.Style.STROKE);
                    paint2.setStrokeWidth(1.0F);
                    paint2.setStrokeCap(Paint.Cap.SQUARE);
                    paint2.setStrokeJoin(Paint.Join.MITER);

                    int tolerance = Setting.getInstance().getTouchTolerance();

                    // Debug overlay only: outlines each handle area grown by the touch tolerance
                    // and clamped to the canvas size from Setting.
                    Rect rectRange = new Rect(calculateDirectionArea(values[i], nHitBoundaryOfHandleRect));
                    rectRange.left = Math.max(0, rectRange.left - tolerance);
                    rectRange.top = Math.max(0, rectRange.top - tolerance);
                    rectRange.right = Math.min(Setting.getInstance().getCanvasWidth() - 1, rectRange.right + tolerance);
                    rectRange.bottom = Math.min(Setting.getInstance().getCanvasHeight() - 1, rectRange.bottom + tolerance);

                    canvas.drawRect(rectRange, paint2);
                }
            }
        }
    }

    protected void drawDeleteBtn(AbstractModeContext modeContext, Canvas canvas, Paint paint) {

        if (mDeleteBtn == null)
            mDeleteBtn = BitmapFactory.decodeResource(modeContext.getParent().getResources(), R.drawable.del_n);
        
        // The button is centred on the selection's top-right corner. If its right half would pass
        // the stage width, it moves to the top-left corner instead. Example: stage width 1000, a
        // button 60 wide and rect.right 990 give 990+30 > 1000, so startX becomes left-30.
        Bitmap tempDelBtn = mDeleteBtn; 

        int deleteWidth = tempDelBtn.getWidth();
        int deleteHeight = tempDelBtn.getHeight();

        int startX = selectionRect.right - deleteWidth / 2;
        int startY = selectionRect.top - deleteHeight / 2;

        if (selectionRect.right + deleteWidth / 2 > modeContext.stage.getWidth())
            startX = selectionRect.left - deleteWidth / 2;

        // Saved in the translated (stage) space that onDraw sets up, matching the panned points
        // the touch handlers test against it.
        deleteRect = new Rect(startX, startY, startX + tempDelBtn.getWidth(), startY + tempDelBtn.getHeight());

        canvas.drawBitmap(tempDelBtn, startX, startY, paint);

    }
    
    /**
     * Renders outline of boundary rect.
     *
     * @param canvas Canvas to be drawn.
     * @param paint  Paint to be used in rendering. Save the paint since it can be reused in drawControlBox.
     * @return Refer to the paint passed in since it's set with already used colors and styles.
     */
    protected Paint drawOutline(Canvas canvas, Paint paint) {
        // Leaves the paint in STROKE style with this colour; drawControlBox then switches it to
        // FILL before drawing bitmaps.
        paint.setColor(0xFF0189FC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0F);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setAntiAlias(false);
        canvas.drawRect(selectionRect, paint);
        return paint;
    }

    private void endDragging(AbstractModeContext modeContext) {
        ArrayList<AbstractSprite> list = modeContext.stage.getSelectedSprites();
        // Same pattern as endMoving: restore the rect from touch down, then apply the final rect
        // once, recorded only when it changed. Needs at least one selected sprite, as get(0)
        // throws on an empty list.
        modeContext.stage.resizeSprite(list.get(0), originalRect, false);
        modeContext.stage.resizeSprite(list.get(0), selectionRect, !selectionRect.equals(originalRect));
        // Clearing the flag ends the resize, so later moves in the same gesture are ignored.
        isDragging = false;

    }

    private void endMoving(AbstractModeContext modeContext) {
        // A copy is needed because negate changes the point in place, and deltaPosition is still
        // used for the final move.
        Point point = new Point(deltaPosition);
        point.negate();
        ArrayList<AbstractSprite> list = modeContext.stage.getSelectedSprites();
        modeContext.stage.moveSprites(list, point, false);
        // The live moves were applied with false; the sprites are first moved back by the negated
        // total, then moved once by the whole delta, so the final call sees a single move from the
        // gesture's start position. A tap that moved nothing records no step.
        modeContext.stage.moveSprites(list, deltaPosition, !list.isEmpty() && (deltaPosition.x != 0 || deltaPosition.y != 0));
        isMoving = false;
    }


    
    /**
     * Checks the point one by one against each direction handling area of an image sprite.
     * Returns the position of the hit, or INNER if no handle is hit.
     */
    protected HitDirection hitTestFromBox(Point point, int nHitBoundaryOfHandleRect) {
        // Any sprite other than an image sprite always yields INNER. Each of the eight handle
        // areas is built from the touch box size plus the given margin. Areas are tried in enum
        // order, so where an edge and a corner overlap, the edge wins. Example: a touch box size
        // of 20 and a margin of 25 give a 90x90 square per handle.
        HitDirection[] values = HitDirection.values();
        if (selectedSprite instanceof ImageSprite) {
            for (int i = 1; i < values.length; i++) {
                Rect result = calculateDirectionArea(values[i], Setting.getInstance().getTouchBoxSize());
                result.left = result.left - nHitBoundaryOfHandleRect;
                result.top = result.top - nHitBoundaryOfHandleRect;
                result.right = result.right + nHitBoundaryOfHandleRect;
                result.bottom = result.bottom + nHitBoundaryOfHandleRect;

                if (result.contains(point.x, point.y))
                    return values[i];
            }
        }

        return values[0];
    }

    @Override
    public boolean isFixedBuffer(AbstractModeContext modeContext) {
        // Always false in this mode.
        return false;
    }

    private void movingSprite(AbstractModeContext modeContext, Point point) {
        // Delta is the current panned point minus lastPosition. Example: last (100,100) and now
        // (130,90) give (30,-10) before clamping.
        Point tempPoint = new Point(point);
        tempPoint.offset(-lastPosition.x, -lastPosition.y);
        correctMovingPosition(modeContext, point, tempPoint);
        modeContext.stage.moveSelectedSprites(tempPoint);
        // The rect is re-read from the stage after the move, so the outline matches where the
        // sprites actually went.
        selectionRect = modeContext.stage.getRectOfSelectedSprite();
        deltaPosition.offset(tempPoint.x, tempPoint.y);
        // point may have been pulled back by correctMovingPosition, so the next delta is measured
        // from the clamped position.
        lastPosition = point;
    }

    @Override
    public void onActivate(AbstractModeContext modeContext, boolean isActive) {
        // Leaving the mode drops the selection and redraws every sprite. Entering only re-renders.
        // Both paths clear any gesture flags.
        if (!isActive) {
            selectedSprite = null;
            modeContext.stage.deselectSprites();
            modeContext.stage.clearCanvas(false);
            modeContext.stage.renderSprites(true);
            modeContext.invalidate();
        } else {
            modeContext.stage.renderSprites(true);
            modeContext.invalidate();
        }
        isMoving = false;
        isDragging = false;
    }

    @Override
    public void onDraw(AbstractModeContext modeContext, Canvas canvas) {
        Paint workPaint = new Paint();
        // The fixed-stroke bitmap and the overlay are drawn shifted by the panning offset, while
        // the fluid-stroke bitmap is drawn untranslated.
        Point point = modeContext.stage.getPanningPosition();

        canvas.save();
        canvas.translate(-point.x, -point.y);

        canvas.drawBitmap(modeContext.stage.getFixedStroke(), 0, 0, workPaint); 
        canvas.restore();
        
        canvas.drawBitmap(modeContext.stage.getFluidStroke(), 0, 0, workPaint); 

        canvas.save();
        canvas.translate(-point.x, -point.y);
        // The rect is refreshed from the stage every frame. The outline, handles and delete button
        // appear only when both sides are non-zero, and otherwise deleteRect keeps its old value.
        selectionRect = modeContext.stage.getRectOfSelectedSprite();
        if (selectionRect.width() != 0 && selectionRect.height() != 0) {
            workPaint = drawOutline(canvas, workPaint);
            drawControlBox(modeContext, canvas, workPaint);
            drawDeleteBtn(modeContext, canvas, workPaint);
        }

        if (Setting.getInstance().isDebugMode()) {
            //For touch area debugging
            ArrayList<AbstractSprite> listOfSprites = modeContext.stage.getSprites();
            for (AbstractSprite sprite : listOfSprites) {
                // Stroke sprites are skipped. Every other sprite gets a red outline at the
                // selected-hit tolerance and a blue one at the hit tolerance, each clamped to the
                // canvas.
                if (sprite instanceof StrokeSprite) ;
                else {
                    Paint paint = new Paint();
                    Rect rect = new Rect(sprite.getBounds());

                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.0F);
                    paint.setStrokeCap(Paint.Cap.SQUARE);
                    paint.setStrokeJoin(Paint.Join.MITER);

                    int selectedHitTolerance = Setting.getInstance().getSelectedHitTolerance();

                    rect.left = Math.max(0, rect.left - selectedHitTolerance);
                    rect.top = Math.max(0, rect.top - selectedHitTolerance);
                    rect.right = Math.min(Setting.getInstance().getCanvasWidth() - 1, rect.right + selectedHitTolerance);
                    rect.bottom = Math.min(Setting.getInstance().getCanvasHeight() - 1, rect.bottom + selectedHitTolerance);

                    //select area outlining
                    canvas.drawRect(rect, paint);

                    rect = new Rect(sprite.getBounds());

                    paint.setColor(Color.BLUE);
                    selectedHitTolerance = Setting.getInstance().getHitTolerance();

                    rect.left = Math.max(0, rect.left - selectedHitTolerance);
                    rect.top = Math.max(0, rect.top - selectedHitTolerance);
                    rect.right = Math.min(Setting.getInstance().getCanvasWidth() - 1, rect.right + selectedHitTolerance);
                    rect.bottom = Math.min(Setting.getInstance().getCanvasHeight() - 1, rect.bottom + selectedHitTolerance);

                    //hit area outlining
                    canvas.drawRect(rect, paint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public void onPreUndo(AbstractModeContext modeContext) {
        // Drops the selection and any gesture in progress so no stale rect or sprite is used after
        // the undo changes the stage.
        modeContext.stage.deselectSprites();
        selectionRect = new Rect();
        selectedSprite = null;
        isMoving = false;
        isDragging = false;
    }

    /**
     * Works in panned coordinates. A press on the delete button only arms the tap. Any other press
     * picks a sprite and starts either a move or a resize. Either way, lastPosition and
     * deltaPosition are reset for the new gesture.
     */
    protected void onTouchDown(AbstractModeContext modeContext, Point point) {


        AbstractStage stage = modeContext.stage;

        Point absolutePoint = stage.getPannedPoint(point);


        // Lazily initialised on the first touch, in case no draw has set it yet.
        if (selectionRect == null)
            selectionRect = modeContext.stage.getRectOfSelectedSprite();

        // A press on the delete button only arms isTapDeleteBtn; deleteRect remains from the last
        // draw, so a positive selection size is required to avoid hitting a button that is no
        // longer shown.
        if (selectionRect.width() > 0 && selectionRect.height() > 0
                && deleteRect != null && deleteRect.contains(absolutePoint.x, absolutePoint.y)) {
        	isTapDeleteBtn = true;
        } else {
            // hittedSprite ends as the last non-stroke hit, but the loop stops at the current
            // selection. So a press that lands on the selected sprite keeps it, even if other hit
            // sprites overlap it.
            AbstractSprite hittedSprite = null;
            ArrayList<AbstractSprite> list = stage.getHits(absolutePoint, false);
            for (AbstractSprite sprite : list) {
                if (!(sprite instanceof StrokeSprite))
                    hittedSprite = sprite;
                if (selectedSprite == null)
                    continue;
                if (selectedSprite == sprite) {
                    break;
                }
            }
            boolean isHitOther = true;
            if (selectedSprite == hittedSprite && hittedSprite != null)
                isHitOther = false;

            // A press on the current selection tests the handles: INNER moves the sprite, and any
            // handle resizes it.
            if (selectedSprite != null && !isHitOther) {
                HitDirection hit = hitTestFromBox(absolutePoint, MIN_SELECTION_SIZE);
                if (hit == HitDirection.INNER)
                    startMoving(absolutePoint);
                else {
                    startDragging(hit);
                }
            } else if (isHitOther) {
                stage.deselectSprites();
                selectedSprite = hittedSprite;
                if (hittedSprite != null) {
                    hittedSprite.select();
                }
                selectionRect = stage.getRectOfSelectedSprite();
                startMoving(absolutePoint);
            }
            lastPosition = absolutePoint;
            deltaPosition = new Point(0, 0);

            stage.renderSprites(true);
            if (selectedSprite != null) {
                stage.renderSprite(selectedSprite, false);
                // The aspect ratio is captured here, on every press, for refineSelectionRect's
                // corner resizes.
                Rect r = selectedSprite.computeBounds();
                mInitialAspectRatio = (float) r.width() / (float) r.height();
            }
            modeContext.invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(AbstractModeContext modeContext, MotionEvent event) {
        // Raw view coordinates. Each handler converts them to panned coordinates itself where it
        // needs them.
        Point point = new Point((int) event.getX(), (int) event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(modeContext, point);
                // The last raw position is stored after the handler runs, so refineSelectionRect
                // sees the previous step's position. Any other action is ignored, and every event
                // is reported as consumed.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(modeContext, point);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(modeContext, point);
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        return true;
    }

    protected void onTouchMove(AbstractModeContext modeContext, Point point) {

        Point absolutePoint = modeContext.stage.getPannedPoint(point);


        // Moving uses the panned point, while resizing passes the raw point because
        // refineSelectionRect measures it against the raw mLastX/mLastY.
        if (selectedSprite != null) {
            if (isMoving) {
                movingSprite(modeContext, absolutePoint);
                modeContext.stage.clearCanvas(false);
                modeContext.stage.renderSprite(selectedSprite, false);
                modeContext.invalidate();

            } else if (isDragging) {
                draggingSprite(modeContext, point);
                modeContext.stage.clearCanvas(false);
                modeContext.stage.renderSprite(selectedSprite, false);
                modeContext.invalidate();
            }
        }
    }

    protected void onTouchUp(AbstractModeContext modeContext, Point point) {


        // The gesture is finished first, so moves or resizes are applied before the delete check
        // and the empty-selection check below.
        if (isMoving)
            endMoving(modeContext);
        else if (isDragging)
            endDragging(modeContext);

        AbstractStage stage = modeContext.stage;

        Point absolutePoint = stage.getPannedPoint(point);


        // Deleting needs both the press (isTapDeleteBtn) and the release to land inside
        // deleteRect, and a non-empty selection.
        if (selectionRect.width() > 0 && selectionRect.height() > 0
                && deleteRect != null && deleteRect.contains(absolutePoint.x, absolutePoint.y) && isTapDeleteBtn) {
            stage.deleteSelectedSprites();
            stage.deselectSprites();
            stage.clearCanvas(false);
            stage.renderSprites(true);
            selectionRect.setEmpty();
            selectedSprite = null;
            isTapDeleteBtn = false;

        }
        
        // Reset whether or not a delete happened, so an armed press never carries over to the next
        // gesture.
        isTapDeleteBtn = false;

        // An empty selection, after a tap on empty space or after deleting, hands control to pen
        // mode.
        if (selectionRect.width() <= 0 || selectionRect.height() <= 0)
            modeContext.changeModeTo(ModeContext.PEN_MODE);

        modeContext.invalidate();

    }

    /**
     * Modifies selection rect size based on the given point.
     */
    protected void refineSelectionRect(AbstractModeContext modeContext, Point point) {
        // dx and dy are raw finger deltas since the last step. Edge handles zero the axis they
        // cannot move.
        float dx = point.x - mLastX;
        float dy = point.y - mLastY;

        if (hittedDirection == HitDirection.TOP || hittedDirection == HitDirection.BOTTOM)
            dx = 0;
        if (hittedDirection == HitDirection.LEFT || hittedDirection == HitDirection.RIGHT)
            dy = 0;

        RectF rectf = new RectF(selectionRect);

        {
            // keep the initial aspect ratio when resizing from a corner
            if (dx != 0)
                dy = dx / mInitialAspectRatio;
            else if (dy != 0)
                dx = dy * mInitialAspectRatio;

            // The sign flips keep each corner consistent: for LEFT_BOTTOM, dx=-30 at ratio 2 gives
            // dy=-15, so left moves -30 and bottom moves +15, and both sides grow.
            if (hittedDirection == HitDirection.LEFT_BOTTOM || hittedDirection == HitDirection.LEFT_TOP) {
                rectf.left += dx;
                if (hittedDirection == HitDirection.LEFT_TOP)
                    rectf.top += dy;
                else
                    rectf.bottom -= dy;
            } else if (hittedDirection == HitDirection.RIGHT_BOTTOM || hittedDirection == HitDirection.RIGHT_TOP) {
                rectf.right += dx;
                if (hittedDirection == HitDirection.RIGHT_TOP)
                    rectf.top -= dy;
                else
                    rectf.bottom += dy;
            } else {
                if (hittedDirection == HitDirection.LEFT)
                    rectf.left += dx;
                else if (hittedDirection == HitDirection.RIGHT)
                    rectf.right += dx;
                else if (hittedDirection == HitDirection.TOP)
                    rectf.top += dy;
                else if (hittedDirection == HitDirection.BOTTOM)
                    rectf.bottom += dy;
            }
        }

        // A step that would shrink either side below IMAGE_MIN_SIZE is dropped. Because
        // mLastX/mLastY still advance, that movement is lost rather than saved up.
        if (rectf.width() < IMAGE_MIN_SIZE || rectf.height() < IMAGE_MIN_SIZE)
            ;
        else {
            selectionRect.set((int) rectf.left, (int) rectf.top,
                    (int) rectf.right, (int) rectf.bottom);

            // After the size check, each edge is clamped to the stage: left and right within
            // DEFAULT_PADDING of the sides, and top and bottom within the full height.
            selectionRect.left = Math.max(DioSlide.DEFAULT_PADDING, selectionRect.left);
            selectionRect.left = Math.min(modeContext.stage.getWidth(), selectionRect.left);

            selectionRect.top = Math.max(0, selectionRect.top);
            selectionRect.top = Math.min(modeContext.stage.getHeight(), selectionRect.top);

            selectionRect.right = Math.max(0, selectionRect.right);
            selectionRect.right = Math.min(modeContext.stage.getWidth() - DioSlide.DEFAULT_PADDING, selectionRect.right);

            selectionRect.bottom = Math.max(0, selectionRect.bottom);
            selectionRect.bottom = Math.min(modeContext.stage.getHeight(), selectionRect.bottom);
        }
    }

    private void startDragging(HitDirection hit) {
        isDragging = true;
        // Snapshot taken before any live resize so endDragging can restore it.
        originalRect = new Rect(selectionRect);
        hittedDirection = hit;
    }

    private void startMoving(Point point) {
        // The point is not used; the caller sets lastPosition itself.
        isMoving = true;
    }

    @Override
    public StrokeSprite getCurrentStroke() {
        // No stroke is drawn in this mode.
        return null;
    }

    @Override
    public void setSelectedSprite(AbstractModeContext modeContext) {
        modeContext.stage.deselectSprites();
        // Any selection is cleared first. The last sprite in the stage's list is selected only if
        // it is an ImageSprite. An empty sprite list makes get throw.
        AbstractSprite lastSprite = modeContext.stage.getSprites().get(modeContext.stage.getSprites().size() - 1);

        if (lastSprite != null && lastSprite instanceof ImageSprite) {
            selectedSprite = lastSprite;
            if (lastSprite != null) {
                lastSprite.select();  
            }
            selectionRect = modeContext.stage.getRectOfSelectedSprite();
            modeContext.stage.renderSprites(true);
            if (selectedSprite != null) {
                modeContext.stage.renderSprite(selectedSprite, false);
                // Same aspect-ratio capture as in onTouchDown, so a corner resize right after this
                // call keeps the sprite's proportions.
                Rect r = selectedSprite.computeBounds();
                mInitialAspectRatio = (float) r.width() / (float) r.height();
            }
            modeContext.invalidate();
        }
    }
}
