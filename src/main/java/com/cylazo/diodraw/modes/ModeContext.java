/*
 * Concrete mode context that starts in pen mode, builds its stage through Stage.createStage with
 * itself as owner, and keeps the view and sprite factory it is given.
 */
package com.cylazo.diodraw.modes;

import android.graphics.Bitmap;
import android.view.View;

import com.cylazo.diodraw.Stage;
import com.cylazo.diodraw.sprites.ISpriteFactory;
import com.cylazo.diodraw.sprites.StrokeSprite;

public class ModeContext extends AbstractModeContext implements IMode,IModeTransition{

    public final static int THUMBNAIL_SIZE = 128;

    /**
     * One instance of each mode state is shared by every ModeContext. The pen and eraser states
     * keep their in-progress stroke in a field, so that stroke is shared as well.
     */
    public static final IModeState PEN_MODE = new PenMode();
    public static final IModeState ERASER_MODE = new EraserMode();
    public static final IModeState SELECT_MODE = new SelectMode();

    public ModeContext(View c, ISpriteFactory factory) {
        this.currentMode = PEN_MODE;

        this.stage = Stage.createStage(this);

        this.currentView = c;
        currentFactory = factory;
    }
    
    public ModeContext(View c, ISpriteFactory factory, String recentFile, Bitmap reuseableThumbnailBmp) {
        this(c, factory, reuseableThumbnailBmp);
    }
    
    public ModeContext(View c, ISpriteFactory factory, Bitmap reuseableThumbnailBmp) {
        this(c, factory);
    }

    public void setCurrentView(View view) {
        this.currentView = view;
    }

    public int getCountObject() {
        int vCounter = 0;
        // Returns 0 when no stage exists.
        if (stage != null)
            vCounter = stage.getCountOfObjectSprites();

        return vCounter;
    }

    @Override
    public void dispose() {

        super.dispose();
        // After the base dispose, requests a garbage collection.
        System.gc();
    }

    @Override
    public StrokeSprite getCurrentStroke() {
        return null;
    }

    @Override
    public void redo() {
        super.redo();
    }

    @Override
    public void undo() {
        super.undo();
    }
    
}
