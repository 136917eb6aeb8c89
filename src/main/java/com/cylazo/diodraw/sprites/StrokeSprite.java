package com.cylazo.diodraw.sprites;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.sketchmemo_engine.data.DioSlide;

import java.util.ArrayList;

/**
 * A freehand stroke. Points are smoothed into a quadratic Path as they arrive, and setType
 * reconfigures the same Paint before every screen render.
 */
public class StrokeSprite extends AbstractSprite {
    public class Data {
        // Stroke data
        public Point point;
        // Creation time
        public long timestamp;
        
        Data(Point aPoint, long time) {
            point = aPoint;
            timestamp = time;
        }
    }
    
    public enum Type {
        WRITE,
        MARK,
        FILL,
        TEXT,
        HIGHLIGHTER,
        OUTBLUR,
        EMBOSS;
        
        
        
        /**
         * Lower-case constant names. WRITE falls through to the "write" default.
         */
        @Override
        public String toString() {
            String result = "write";
            
            switch (this) {
            case MARK:
                result = "mark";
                break;
            case FILL:
                result = "fill";
                break;
            case TEXT:
                result = "text";
                break;
            case HIGHLIGHTER:
                result = "highlighter";
                break;
            case OUTBLUR:
                result = "outblur";
                break;
            case EMBOSS:
                result = "emboss";
                break;
            default:
                break;
            }
            
            return result;
        }
    }
    
    // Stroke: series of points between touch-down and touch-up
    public ArrayList<Data> strokeSeries;
    public Path strokePath;
    
    /**
     * Set once by endStroke. After that, render draws strokePath alone instead of extending it to
     * the last point.
     */
    public boolean completeStroke; // complete stroke: not attached with the next, emboss stroke.
    
    // Filter
    private static final MaskFilter mEmboss = new EmbossMaskFilter(new float[] {1, 1, 1}, 0.4f, 6, 3.5f);
    /**
     * Every stroke's paint shares these filters. setType only swaps which one is attached.
     */
    private static final BlurMaskFilter highlighter = new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL);
    private static final BlurMaskFilter outblur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
    private static final BlurMaskFilter norblur = new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL);
    
    // Rectangle used for rendering
    private static final Rect emboss_refreshRect = new Rect();
    private static final Rect old_refreshRect = new Rect();
    private static RectF strokeBounds = new RectF();
    
    // Actual type of the stroke
    private Type strokeType;
    // parameters used to compute filtering
    private Paint strokePaint;
    /**
     * A new point is stored only if it moves at least this many pixels on one axis. A nearer point
     * still returns a refresh rect but leaves the path and series untouched.
     */
    private static final float TOUCH_TOLERANCE = 4;
    // used in addPoint()
    private static final Point lastQpoint = new Point();
    
    
    public StrokeSprite() {
        super();
        
        // Initialize stroke paths and points
        initializePathSeries();
        
        // Initialize stroke type and color
        initializeStrokeAttributes();
    }
    
    /**
     * Add a point to the stroke, and return the rectangle to refresh
     * @param aPoint point to add
     * @param time time of the point
     * @return rectangle to refresh, or null if the stroke was disposed
     */
    public Rect addPoint(Point aPoint, long time) {
        return addPoint(null, aPoint, time);
    }
    
    /**
     * Returns null once dispose has nulled the series. The path always ends at the midpoint of the
     * last two stored points, so render adds the tail up to the last point itself.
     */
    public Rect addPoint(AbstractStage stg, Point aPoint, long time) {
        Rect result = null;
        
        if (strokeSeries == null)
            return result;
        
        // Retrieve stroke information
        int nStrokeSize = strokeSeries.size();
        int dx, dy;
        Point lastPoint = null;
        
        // Get the last point
        if (nStrokeSize > 0) 
            lastPoint = strokeSeries.get(nStrokeSize - 1).point;
        
        // On the first point, old_refreshRect is reset so the previous stroke's last segment is
        // not unioned into this one.
        if (nStrokeSize == 0) {
            // First touch (touch-down): this is a stroke's first point
            strokePath.moveTo(aPoint.x, aPoint.y);
            
            // Start the stroke refresh region
            old_refreshRect.set(0, 0, 0, 0);                
            
            // Add current point to the series
            strokeSeries.add(new Data(aPoint, time));
        } else {
            // Check the distance between last point and current point
            dx = Math.abs(lastPoint.x - aPoint.x);
            dy = Math.abs(lastPoint.y - aPoint.y);
            
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Midpoint smoothing: the stored point becomes the curve's control point, and the
                // curve ends halfway to the new one. Last (10,20), new (16,20): control (10,20),
                // end (13,20). Integer division truncates.
                lastQpoint.set((lastPoint.x + aPoint.x)/2, (lastPoint.y + aPoint.y)/2);
                strokePath.quadTo(lastPoint.x, lastPoint.y, lastQpoint.x, lastQpoint.y);
                strokeSeries.add(new Data(aPoint, time));
            }
        }
        
        // this is our rectangle to refresh
        int nWidth = (int) strokePaint.getStrokeWidth();
        // The segment box grows by the full stroke width on each side. Last (10,20), new (4,30),
        // width 3: sorted (4,20,10,30), grown to (1,17,13,33). On the first point the result stays
        // empty.
        if (nStrokeSize >= 1) {
            result = new Rect(lastPoint.x, lastPoint.y, aPoint.x, aPoint.y);
            result.sort();
            result.left-=nWidth;
            result.top-=nWidth;
            result.right+=nWidth;
            result.bottom+=nWidth;
        } else {
        	result = new Rect();
        }
        
        // Apply union of old rect
        final Rect r = new Rect();
        // Union with the previous segment's box, then keep this one unchanged. Each refresh
        // therefore spans the last two segments and the redrawn tail between them.
        r.set(result);
        result.union(old_refreshRect);
        old_refreshRect.set(r);
        
        return result;
    }
    
    @Override
    public Rect computeBounds() {
        // Use projected path: stroke width is not considered
        strokePath.computeBounds(strokeBounds, false);
        
        // The casts truncate the float bounds toward zero. The margin of one full stroke width
        // covers the round caps, which the path's own bounds leave out.
        bounds.set((int)strokeBounds.left, (int)strokeBounds.top, (int)strokeBounds.right, (int)strokeBounds.bottom);
        
        // Enlarge bounding box by the stroke width
        int tolerance = (int)strokePaint.getStrokeWidth();
        bounds.sort();
        bounds.left -= tolerance;
        bounds.top -= tolerance;
        bounds.right += tolerance;
        bounds.bottom += tolerance;            
        
        return bounds;
    }
    
    /**
     * Complete stroke series by appending another point
     */
    public void endStroke() {
        // Requires at least one stored point. offset moves the stored Point itself, the same
        // object the caller passed to addPoint, so a one-point stroke still gets a segment of
        // non-zero length. Bounds are fixed here because MARK then empties its series and only the
        // path remains.
        if (strokeSeries != null) {
            // Get the last point
            Point lastPoint = (strokeSeries.get(strokeSeries.size() - 1)).point;
            
            // Shift it by one pixel and close the path there
            lastPoint.offset(1, 0);
            strokePath.lineTo(lastPoint.x, lastPoint.y);
            
            completeStroke = true;
            
            computeBounds();
            
            if ( strokeType == StrokeSprite.Type.MARK ) {
            	
            	strokeSeries.clear();
            	
            } 

            SpriteRegion.getInstance().addSprite(this);
            
        }
    }

    public int getColor() {
        return strokePaint.getColor();
    }
    
    public Paint getPaint() {
        return strokePaint;
    }

    public Type getType() {
        return strokeType;
    }
    public int getWidth() {
        return (int)strokePaint.getStrokeWidth();
    }
    
    private void initializePathSeries() {
        strokePath = new Path();
        strokeSeries = new ArrayList<Data>();               
    }
    
    private void initializeStrokeAttributes() {
        // Create and initialize paint
        strokePaint = new Paint();
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Not a complete stroke (i.e. we can add point)
        completeStroke = false;
    }
    
    /**
     * Render stroke sprite within refresh rectangle.
     * @param canvas Canvas to use
     * @param bmp Screen bitmap
     * @param refreshRect Rectangle to use
     * @return Refresh rectangle, including effect sizes
     */
    @Override
    public Rect render(Canvas canvas, Bitmap bmp, Rect refreshRect) {
        // Bounding box
        Rect updateRect = null;
        
        if (strokeSeries == null)
            return updateRect;
        
    	updateRect = new Rect(refreshRect);
    	
        canvas.save();
        
        // An unfinished emboss stroke has stale bounds, so they are recomputed on every frame
        // until endStroke.
        if (strokeType == Type.EMBOSS) {
            // Completed stroke: bounds are already computed. If not, need to compute here
            if (!completeStroke) {              
                computeBounds();
            }
            
            // Emboss need more space
            emboss_refreshRect.set(bounds);
            
            // The emboss area is kept at least 34 pixels from the left and right bitmap edges. It
            // is not added when the refresh rect already spans the bitmap width.
            if ( emboss_refreshRect.left < DioSlide.DEFAULT_PADDING )
            	emboss_refreshRect.left = DioSlide.DEFAULT_PADDING;
            
            if ( emboss_refreshRect.right > (bmp.getWidth()-DioSlide.DEFAULT_PADDING) )
            	emboss_refreshRect.right = bmp.getWidth()-DioSlide.DEFAULT_PADDING;
          	        
        	// union with the original
            if ( updateRect.width() < bmp.getWidth() )
            	updateRect.union(emboss_refreshRect);
        }
        
        // Add clip rectangle
        canvas.clipRect(updateRect);
        
        // Draw as WRITE if the color is 0
        if ( getColor() == Color.TRANSPARENT ) {
        	// setType runs on every render to restore alpha and filter after setColor. With color
        	// 0 it also turns strokeType into WRITE for good.
        	setType(Type.WRITE);
        } else {
        	setType(strokeType);
        }
        
        // Transparent color: use SRC transfer mode to erase
        Paint workPaint = strokePaint;
        // Color 0 erases: a copy with SRC writes transparent pixels instead of blending over them,
        // and the shared paint is left unchanged.
        if (getColor() == Color.TRANSPARENT) {
           workPaint = new Paint(workPaint);
           workPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
 
        // Stroke drawing
        final int nSize = strokeSeries.size();
        // A copy is drawn so the temporary line to the last point never enters strokePath. Erasing
        // strokes and completed ones draw strokePath as is.
        if (!completeStroke && nSize >= 2 && getColor() != Color.TRANSPARENT) {
            // Get last point we drew up to
            final Point lastPoint = (strokeSeries.get(nSize - 1)).point;
            
            // Add point temporarily
            final Path p = new Path(strokePath);
            p.lineTo(lastPoint.x, lastPoint.y);
            
            // Render paths
            canvas.drawPath(p, workPaint);
            p.reset();
        } else {
            canvas.drawPath(strokePath, workPaint);
        }
        
        canvas.restore();
        
        return updateRect;
    }
    
    
    /**
     * Render stroke sprite.
     * @param aCanvas Canvas to use
     */
    @Override
    public void render(Canvas aCanvas) {
        // Same paint setup as the clipped render, without the clip or the emboss area.
        if ( getColor() == Color.TRANSPARENT ) 
        	setType (Type.WRITE);
        else
        	setType(strokeType);
        
        Paint workPaint = strokePaint;
        if (getColor() == Color.TRANSPARENT) {
           workPaint = new Paint(workPaint);
           workPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        
      // Stroke drawing
        final int nSize = strokeSeries.size();
        if (!completeStroke && nSize >= 2 && getColor() != Color.TRANSPARENT) {
            // Get last point we drew up to
            final Point lastPoint = (strokeSeries.get(nSize - 1)).point;
            
            // Add point temporarily
            final Path p = new Path(strokePath);
            p.lineTo(lastPoint.x, lastPoint.y);
            
            // Render paths
            aCanvas.drawPath(p, workPaint);
            p.reset();
        } else {
        	aCanvas.drawPath(strokePath, workPaint);
        }
    }
    
    @Override
    public Bitmap renderOffscreen() {
        // Draw the path moved to the bitmap origin
        Canvas tmpCanvas = new Canvas();
        // Bounds from the last computeBounds place the path at the bitmap origin, and the
        // stroke-width margin keeps it inside. Bounds must be non-empty, because createBitmap
        // rejects zero width or height. strokePaint is used as configured, with no SRC copy.
        Path pp = new Path(strokePath);
        pp.offset( -bounds.left, -bounds.top);
        
        Bitmap strokeBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        
        tmpCanvas.setBitmap(strokeBitmap);
        tmpCanvas.drawPath(pp, strokePaint);
        
        return strokeBitmap;
    }
    
    public void setColor(int color) {
        strokePaint.setColor(color);
    }
    
    /**
     * Cap, join and alpha are set before the switch so HIGHLIGHTER's SQUARE, MITER and alpha 150
     * override them. Those settings do not linger after a type change.
     */
    public void setType(Type type) {
        strokeType = type;
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin( Paint.Join.ROUND );
        
    	// Any alpha in the set color is replaced: 255 for non-zero colors, 0 for color 0.
    	if ( strokePaint.getColor() != Color.TRANSPARENT )
    		strokePaint.setAlpha(255);
    	else
    		strokePaint.setAlpha(0);
    	
        switch (type) {        
        case WRITE:
            strokePaint.setMaskFilter(null);
            break;
        case HIGHLIGHTER:
        {
            strokePaint.setStrokeCap(Paint.Cap.SQUARE);
            strokePaint.setStrokeJoin(Paint.Join.MITER);
            
		    strokePaint.setAlpha(150);
		    
		    strokePaint.setMaskFilter(highlighter);          
        }
        break;
        case OUTBLUR:
            strokePaint.setMaskFilter(outblur);
            break;
        case EMBOSS:
            strokePaint.setMaskFilter(mEmboss);
            break;
        case MARK: 
        case FILL:
        case TEXT:
        default:
            strokePaint.setMaskFilter(norblur);
            break;
        }
    }
    
    public void setWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }
    
    @Override
    public void dispose() {
        // Clear series
        strokeSeries.clear();
        strokePath.reset();
        
        // Delete them
        strokeSeries = null;
        // A null series marks the sprite as disposed. addPoint, the clipped render and
        // getLastPoint check for it.
        strokePath = null;
    }
    
    public Point getLastPoint() {
        // After dispose this returns a new (0,0) point. Otherwise the series must hold a point.
        Point lastPoint;
        if (strokeSeries != null)
            lastPoint = (strokeSeries.get(strokeSeries.size() - 1)).point;
        else
            lastPoint = new Point();
        
        return lastPoint;
    }
}
