/*
 * Base sprite that hands hit testing, dragging and selection to three pluggable behavior objects
 * and caches a bounds rectangle that subclasses fill in computeBounds. A move runs the drag
 * behavior, then shifts the hit area, then recomputes bounds, so all three stay aligned. A resize
 * sets the size first and then moves to the new corner. All three behaviors must be assigned
 * through setBehavior before any hit, drag or select call, because those calls go straight to
 * them.
 */
package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import com.cylazo.diodraw.Setting;

public abstract class AbstractSprite implements IRenderable, IHittable,
        IDraggable, ISelectable {

    public IHittable hitBehavior;
    public IDraggable dragBehavior;
    public ISelectable selectBehavior;

    protected boolean isVisible;
    protected boolean isSelected;

    /**
     * Holds the last result of computeBounds; moveTo reads its left and top, so it must be current
     * before a move.
     */
    protected Rect bounds = new Rect();

    public AbstractSprite() {
        super();

        setVisible(true);
    }

    public void setBehavior(IHittable hitBehavior, IDraggable dragBehavior,
            ISelectable selectBehavior) {
        this.hitBehavior = hitBehavior;
        this.dragBehavior = dragBehavior;
        this.selectBehavior = selectBehavior;
    }

    public final Rect getBounds() {
        return bounds;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    public Rect render(Canvas canvas, Bitmap buffer) {
        // An invisible sprite draws nothing and reports an empty dirty area; otherwise its own
        // bounds serve as the refresh rect.
        if (!isVisible) {
            return new Rect();
        } else {
            return render(canvas, buffer, getBounds());
        }
    }

    @Override
    public boolean isHitted(Point point) {
        return hitBehavior.isHitted(point);
    }

    @Override
    public boolean isHitted(Region region) {
        return hitBehavior.isHitted(region);
    }

    /**
     * Rectangle test used when redrawing: with containsAll the rect must enclose the whole hit
     * area, otherwise any overlap counts, and an invisible sprite never hits.
     */
    public boolean isHitted(Rect rect, boolean containsAll) {
        if (!isVisible()) {
            return false;
        } else {
            Rect hitArea = new Rect(bounds);
            if (this instanceof ImageSprite) {
                Rect canvasRect = Setting.getInstance().getCanvasRect();
                // Image sprites widen their bounds by a tolerance, 25 when selected and the
                // Setting hit tolerance otherwise, clamped to the canvas; bounds (10,10,50,50)
                // with tolerance 25 on an 800x600 canvas give (0,0,75,75).
                int tolerance = isSelected() ? 25 : Setting.getInstance().getHitTolerance();
                hitArea.left = Math.max(0, hitArea.left - tolerance);
                hitArea.top = Math.max(0, hitArea.top - tolerance);
                hitArea.right = Math.min(canvasRect.width() - 1, hitArea.right + tolerance);
                hitArea.bottom = Math.min(canvasRect.height() - 1, hitArea.bottom + tolerance);
            }

            if (containsAll) {
                return rect.contains(hitArea);
            } else {
                return hitArea.intersects(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }

    @Override
    public void calculateHitArea() {
        hitBehavior.calculateHitArea();
    }

    @Override
    public void translateHitArea(Point delta) {
        hitBehavior.translateHitArea(delta);
    }

    @Override
    public void moveBy(Point delta) {
        // Subclasses can veto a move, while the base check accepts every move; bounds are
        // recomputed last so they reflect the new position.
        if (isMovedBoundsValid(delta)) {
            dragBehavior.moveBy(delta);
            translateHitArea(delta);
            computeBounds();
        }
    }

    public boolean isMovedBoundsValid(Point delta) {
        return true;
    }

    public void moveTo(Point position) {
        // Moves back to the origin by the negated top-left, then forward by the target; bounds at
        // (30,40) with position (100,50) run moveBy(-30,-40), then moveBy(100,50).
        Point delta = new Point(bounds.left, bounds.top);
        delta.negate();
        moveBy(delta);
        moveBy(position);
    }

    @Override
    public void resizeTo(Rect size) {
        // sort swaps edges so that left <= right and top <= bottom, and it changes the caller's
        // Rect in place.
        size.sort();

        dragBehavior.resizeTo(size);
        moveTo(new Point(size.left, size.top));
    }

    @Override
    public boolean isSelected() {
        return selectBehavior.isSelected();
    }

    @Override
    public void select() {
        selectBehavior.select();
    }

    @Override
    public void deselect() {
        selectBehavior.deselect();
    }

    public abstract void dispose();

}
