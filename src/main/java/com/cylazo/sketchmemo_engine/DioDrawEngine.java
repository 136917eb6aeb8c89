package com.cylazo.sketchmemo_engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import com.cylazo.diodraw.IBackgroundDrawable;
import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.modes.IModeState;
import com.cylazo.diodraw.modes.ModeContext;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.diodraw.sprites.SpriteFactory;
import com.cylazo.sketchmemo_engine.data.DioSlide;

import java.util.ArrayList;

/***
 * Singleton entry point of the drawing engine.
 *
 * Pen, text and canvas settings are forwarded to {@link Setting};
 * drawing, modes, undo/redo and capturing are forwarded to the current {@link ModeContext}.
 * Most accesses to the mode context are done inside "synchronized(this)", with the null check
 * inside the lock, so dispose cannot clear the context under a waiting caller.
 */
public class DioDrawEngine {

    /**
     * The JVM initializes EngineHolder on the first call to getInstance, so the single engine is
     * created lazily and only once, with no explicit locking.
     */
    private static class EngineHolder {
        private static final DioDrawEngine INSTANCE = new DioDrawEngine();
    }

    public static DioDrawEngine getInstance(){
        return EngineHolder.INSTANCE;
    }


    /**
     * Creates the mode context on the first call; later calls only update the rects.
     *
     * @param c           Application context
     * @param canvasRect  Canvas rect.
     * @param screenRect  Screen rect, which can be different to canvas size.
     */
    public void initialEngine(Context c, Rect canvasRect, Rect screenRect) {
        // On the first call there is no mode context yet, so copies of the rects go straight into
        // Setting. Later calls go through the setters, which ignore null and equal rects.
        if (m_CurrentMode == null) {
            setting.setCanvasRect(new Rect(canvasRect));
            setting.setScreenRect(new Rect(screenRect));
            m_CurrentMode = new ModeContext(null, new SpriteFactory());
        } else {
            setCanvasRect(canvasRect);
            setScreenRect(screenRect);
        }
    }

    public void dispose() {
        synchronized (this) {
            // The context is cleared while the engine's lock is held. After this, isInitalized
            // returns false and the next initialEngine builds a new context.
            if (m_CurrentMode != null) {
                m_CurrentMode.dispose();
                m_CurrentMode = null;
            }
        }
    }

    public boolean isInitalized() {
        return m_CurrentMode != null;
    }


    /**
     * Set the width of a pen.
     *
     * @param strokeWidth The pen width.
     */
    public void setStrokeWidth(int strokeWidth) {
        setting.setStrokeWidth(strokeWidth);
    }

    public void setEraseWidth(int eraseWidth) {
        setting.setEraseWidth(eraseWidth);
    }

    public int getStrokeWidth() {
        return setting.getStrokeWidth();
    }

    public  void setTextColor(int color) {
        setting.setTextColor(color);
    }

    public int getTextColor() {
        return setting.getTextColor();
    }

    public  void setTextSize(int textSize) {
        setting.setTextSize(textSize);
    }

    public int getTextSize() {
        return setting.getTextSize();
    }


    /**
     * Set the color of a pen.
     *
     * @param strokeColor The color of a pen.
     */
    public  void setStrokeColor(int strokeColor) {
        setting.setStrokeColor(strokeColor);
    }

    public int getStrokeColor() {

        return setting.getStrokeColor();
    }


    /**
     * Sets the fill stroke color of a pen.
     *
     * @param color The color of a pen.
     */
    public  void setFillPenColor(int color) {
        setting.setFillColor(color);
    }

    public int getFillPenColor() {
        return setting.getFillColor();
    }


    /**
     * sets the width of the fill stroke pen
     *
     * @param width The width of a pen
     */
    public  void setFillPenWidth(int width) {
        setting.setFillWidth(width);
    }

    public int getFillPenWidth() {
        return setting.getFillWidth();
    }


    /**
     * These are indexes into the caller's arrays, so those arrays need a length of at least 4.
     * Index 1 is never read or written.
     */
    public static final int PEN_COLOR = 0;
    public static final int TEXT_COLOR = 2;
    public static final int BACKGROUND_COLOR = 3;



    /**
     * The background slots are always set to 0. The text entry of Widths carries the text size,
     * not a stroke width.
     */
    public  void getAllColorsnWidths(int[] Color, int[] Widths) {
        Color[PEN_COLOR] = Setting.getInstance().getStrokeColor();
        Widths[PEN_COLOR] = Setting.getInstance().getStrokeWidth();

        Color[BACKGROUND_COLOR] = 0;
        Widths[BACKGROUND_COLOR] = 0;

        Color[TEXT_COLOR] = Setting.getInstance().getTextColor();
        Widths[TEXT_COLOR] = Setting.getInstance().getTextSize();

    }

    /**
     * Only the pen and text entries are applied. The caller's background slots are overwritten
     * with 0 as well.
     */
    public  void setAllColorsnWidths(int[] Color, int[] Widths) {
        Setting.getInstance().setStrokeColor(Color[PEN_COLOR]);
        Setting.getInstance().setStrokeWidth(Widths[PEN_COLOR]);

        Color[BACKGROUND_COLOR] = 0;
        Widths[BACKGROUND_COLOR] = 0;

        Setting.getInstance().setTextColor(Color[TEXT_COLOR]);
        Setting.getInstance().setTextSize(Widths[TEXT_COLOR]);
    }


    public void setCurrnetview(View OriginalView) {
        synchronized (this) {
            if (m_CurrentMode != null && OriginalView != null) {
                m_CurrentMode.setCurrentView(OriginalView);
            }
        }
    }


	/*
	 * Get/Set functions for GUI code
	 * ---------------------------------------------------------------------------- )
	 */

    /**
     * This is a method to set the size of the area in which you will draw.
     * The rect is only stored when it differs from the current one.
     *
     * @param r A rectangle size of the canvas.
     */
    public void setCanvasRect(Rect r) {
        if (r != null) {
            if (!r.equals(setting.getCanvasRect())) {
                setting.setCanvasRect(r);
                return;
            }
        }
    }

    /**
     * You can get the current canvas area.
     *
     * @return The rectangle that represents a size of the canvas area.
     */
    public Rect getCanvasRect() {
        // A copy is returned, so callers can change it without touching the rect held by Setting.
        return new Rect(setting.getCanvasRect());
    }

    /**
     * Sets the size of the screen.
     *
     * @param r The value of the screen area.
     */
    public void setScreenRect(Rect r) {
        if (r != null) {
            // Equal or null rects are ignored. A changed rect is passed to the stage, not directly
            // to Setting.
            if (!r.equals(setting.getScreenRect())) {
                synchronized (this) {
                    if (m_CurrentMode != null)
                        m_CurrentMode.stage.setScreenRect(r);
                }
            }
        }
    }

    /**
     * You can get the current screen area.
     *
     * @return The rectangle that represents a size of the screen area.
     */
    public Rect getScreenRect() {
        // A copy is returned, so callers can change it without touching the rect held by Setting.
        return new Rect(setting.getScreenRect());
    }


    /**
     * Loads the sprites and undo/redo stacks of the slide into the engine.
     * Sketch memo engine should be initialized before calling this function
     *
     * @param slide The slide data.
     */
    public void loadFromSlide(DioSlide slide, boolean isClear) {
        synchronized (this) {
            if (m_CurrentMode != null) {
                // cancelDrawing takes no lock of its own, so here it runs under the lock taken
                // above. Any unfinished stroke is dropped before the sprites and undo/redo stacks
                // are replaced.
                cancelDrawing();
                // The canvas takes the slide size with its origin at 0,0. For example, an 800x1200
                // slide gives Rect(0, 0, 800, 1200).
                setCanvasRect(new Rect(0, 0, slide.GetWidth(), slide.GetHeight()));

                m_CurrentMode.stage.setData(slide.listOfSprites, slide.mUndoStack, slide.mRedoStack , isClear);
                // After new data is loaded, the view is reset to the origin, every sprite is
                // re-rendered, and then a redraw is requested.
                m_CurrentMode.stage.setPanning(new Point(0, 0));
                m_CurrentMode.stage.renderSprites(true);
                m_CurrentMode.invalidate();


            }
        }
    }

    /**
     * Copies the data of the current sketch memo engine into the given slide.
     *
     * @param DioSlide The slide data.
     */
    public void getSlideInfo(DioSlide DioSlide) {
        synchronized (this) {
            if (m_CurrentMode != null) {
                // The slide passed in is filled in place. Nothing is copied when the engine is not
                // initialized.
                m_CurrentMode.stage.getData(DioSlide);
            }
        }
    }


    /**
     * From the current canvas, you can get a screen shot.
     *
     * @param iBackground  The drawable object of the background.
     * @param width        Width of the image.
     * @param height       Height of the image.
     * @param topOffset    A y-coordinate of the offset point.
     * @param textLayout   The text layout to draw.
     * @param topPadding   Top padding of the text.
     * @return A Bitmap of the current screen image, or null if the engine is not initialized.
     */
    public Bitmap getCaptureImage(IBackgroundDrawable iBackground, int width, int height, int topOffset,
                                  Layout textLayout, int topPadding, boolean isDrawBGLine, Bitmap.Config bitmapConfig) {

        Bitmap bitmap = null;

        // Before initialization this returns null instead of a capture.
        if (m_CurrentMode == null) {
            return bitmap;
        }

        synchronized (this) {
            if (m_CurrentMode != null)
                bitmap = m_CurrentMode.getCaptureImage(iBackground, width, height, topOffset,
                        textLayout, topPadding, isDrawBGLine, bitmapConfig);
        }
        return bitmap;
    }

    /**
     * From the current canvas, you can get a screen shot drawn on the given bitmap.
     *
     * @param iBackground   The drawable object of the background.
     * @param bgBitmap      The background Bitmap.
     * @param topOffset     A y-coordinate of the offset point.
     * @param dynamicLayout The text layout to draw.
     * @param topPadding    Top padding of the text.
     * @return A Bitmap of the current screen image, or null if the engine is not initialized.
     */

    public Bitmap getCaptureImage(IBackgroundDrawable iBackground, Bitmap bgBitmap, int topOffset,
                                  DynamicLayout dynamicLayout, int topPadding, boolean isDrawBGLine, Bitmap.Config bitmapConfig) {

        Bitmap bitmap = null;

        // Before initialization this returns null instead of a capture.
        if (m_CurrentMode == null) {
            return bitmap;
        }

        synchronized (this) {

            if (m_CurrentMode != null)
                bitmap = m_CurrentMode.getCaptureImage(iBackground, bgBitmap, topOffset,
                        dynamicLayout, topPadding, isDrawBGLine, bitmapConfig);

        }

        return bitmap;
    }

    /*
     * ---------------------------------------------------------------------------- )
     */




    private ModeContext m_CurrentMode = null;

    private Setting setting = Setting.getInstance();




	/*
	 * Set/Get current mode
	 * ---------------------------------------------------------------------------- )
	 */


    /**
     * Gives you a current drawing mode.
     *
     * @return Current state handler.
     */
    public IModeState getMode() {

        // Returns null when the engine is not initialized.
        if (m_CurrentMode == null) {
            return null;
        }

        synchronized (this) {
            return m_CurrentMode == null ? null : m_CurrentMode.getMode();
        }
    }

    /**
     * Cancels the current drawing and changes to the new mode.
     */
    public void setMode(IModeState newMode) {
        synchronized (this) {
            if (m_CurrentMode != null) {
                // The unfinished stroke is cancelled before the switch, so it never carries over
                // into the new mode.
                cancelDrawing();
                m_CurrentMode.changeModeTo(newMode);
            }
        }
    }

    public ImageSprite createImageSprite(Bitmap bitmap) {

        // Returns null when the engine is not initialized or the context has no factory.
        if(m_CurrentMode != null && m_CurrentMode.getFactory() != null) {
            return m_CurrentMode.getFactory().createImageSprite(bitmap);
        }

        return null;
    }
	/*
	 * ---------------------------------------------------------------------------- )
	 */


    /*
     * Callback for GUI methods
     * ---------------------------------------------------------------------------- )
     */

    public void onTouchEvent(MotionEvent event) {


        synchronized (this) {
            if (m_CurrentMode != null)
                m_CurrentMode.onTouchEvent(event);
        }
    }

    public void setPanning(Point panning) {

        if (m_CurrentMode != null)
            m_CurrentMode.stage.setPanning(panning);
    }

    public Point getPanning() {

        if(m_CurrentMode != null && m_CurrentMode.stage != null) {
            return m_CurrentMode.stage.getPanning();
        }

        // Before initialization this returns a new Point at 0,0, never null.
        return new Point();
    }

    public void addSprite(ImageSprite sprite, Point p, boolean bSet) {

        synchronized (this) {

            if(m_CurrentMode != null) {

                m_CurrentMode.stage.addSprite(sprite, p, bSet);

                if (sprite instanceof ImageSprite == false) {
                    m_CurrentMode.stage.renderSprite(sprite, true);
                }
            }
        }

    }

    public void onDraw(Canvas canvas) {
        synchronized (this) {
            if (m_CurrentMode != null) {
                m_CurrentMode.onDraw(canvas);
            }
        }
    }

    public void redo() {
        synchronized (this) {
            if (m_CurrentMode != null) {
                // Any unfinished stroke is cancelled first, under the same lock, before the redo
                // stack is stepped.
                cancelDrawing();
                m_CurrentMode.redo();
            }
        }
    }

    public void undo() {
        synchronized (this) {
            if (m_CurrentMode != null) {
                // Any unfinished stroke is cancelled first, under the same lock, before the undo
                // stack is stepped.
                cancelDrawing();
                m_CurrentMode.undo();
            }
        }
    }

    public boolean isUndoable() {
        if(m_CurrentMode == null) {
            return false;
        }
        return m_CurrentMode.isUndoable();
    }

    public boolean isRedoable() {
        if(m_CurrentMode == null) {
            return false;
        }
        return m_CurrentMode.isRedoable();
    }

    public void deSelectSprite() {
        synchronized (this) {
            if (m_CurrentMode != null) {
                m_CurrentMode.stage.deselectSprites();
                // After the sprites are deselected, the fluid canvas is cleared as well.
                clearFluidCanvas();
            }
        }
    }



    /**
     * @param scale Scale value of the canvas area.
     */
    public void setScale(float scale) {

        Setting.getInstance().setZoomFactor(scale);
    }

    /**
     * Sets the type of a pen.
     *
     * @param penType 0,1,2...
     */
    public  void setPenType(int penType) {

        Setting.getInstance().setPenType(penType);
    }

    /**
     * Gets your current pen type.
     *
     * @return Your pen type.
     */
    public int getPenType() {
        return Setting.getInstance().getPenType();
    }


    public void clearFluidCanvas() {

        if (m_CurrentMode != null) {
            m_CurrentMode.stage.clearCanvas(false);
        }
    }


    public void drawImageSprite(Canvas canvas, Point offset) {

        synchronized (this) {
            if (m_CurrentMode != null) {
                if(m_CurrentMode.stage != null) {
                    m_CurrentMode.stage.drawImageSprite(canvas, null, offset);
                }
            }
        }
    }

    public void setTouchIdx(int nPenTouchIdx) {
        setting.setTouchIdx(nPenTouchIdx);
    }

    public ArrayList<AbstractSprite> getSpriteList() {

		return m_CurrentMode.stage.getSprites();
	}

    /**
     * This takes no lock itself. Inside this class it is called only while the lock on
     * the engine (this) is already held.
     */
    public void cancelDrawing() {
        if (m_CurrentMode != null) {
            m_CurrentMode.cancelDrawing();
        }
    }

    public Rect getStrokeRect() {

        // Returns null when the engine or its stage is not set up.
        if(m_CurrentMode != null && m_CurrentMode.stage != null) {
            return m_CurrentMode.stage.getRectOfSprites();
        }
        return null;
    }

    public void setSelectedSprite() {

        synchronized (this) {
            if(m_CurrentMode != null && m_CurrentMode.stage != null) {
                m_CurrentMode.stage.setSelectedSprite();
            }
        }
    }
}
