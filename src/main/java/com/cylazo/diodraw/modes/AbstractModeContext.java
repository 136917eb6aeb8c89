/*
 * Acts as the context side of a strategy. Drawing, touch handling, activation, buffer clearing,
 * undo preparation and selection are forwarded to currentMode, with this context passed along so
 * the mode can reach stage and currentView. Undo and redo first let the mode prepare, then change
 * the stage's history. The two getCaptureImage methods composite background, text lines, image
 * sprites, a text layout and the stage's fixed stroke bitmap into a thumbnail. One draws into a
 * given bitmap; the other draws into a new bitmap whose size may be cropped to the content.
 */
package com.cylazo.diodraw.modes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.DynamicLayout;
import android.text.Layout;
import android.util.AndroidRuntimeException;
import android.view.MotionEvent;
import android.view.View;

import com.cylazo.diodraw.AbstractStage;
import com.cylazo.diodraw.IBackgroundDrawable;
import com.cylazo.diodraw.sprites.ISpriteFactory;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.sketchmemo_engine.data.DioSlide;

/**
 * This is AbstractModeContext in Strategy pattern. An action is determined by
 * the mode of context.
 * 
 */
public abstract class AbstractModeContext implements IMode, IModeTransition {

	protected IModeState currentMode;
	protected ISpriteFactory currentFactory;
	public AbstractStage stage;
	public View currentView;

	@Override
	public void changeModeTo(IModeState changingMode) {
		// Does nothing until a first mode has been placed in currentMode directly, since this
		// method never sets it from null.
		if (currentMode == null)
			return;

		if (currentMode == changingMode)
			return;

		// The outgoing mode is deactivated before the switch and the new one activated after it;
		// both go through onActivate, which always targets currentMode.
		onActivate(false);
		currentMode = changingMode;

		onActivate(true);

	}

	@Override
	public void clearOffscreenBuffer() {
		currentMode.clearOffscreenBuffer(this);
	}
	
	public ISpriteFactory getFactory() {
		return currentFactory;
	}

	public IModeState getMode() {
		return currentMode;
	}

	public View getParent() {
		return currentView;
	}

	public Bitmap getCaptureImage(IBackgroundDrawable drawableInterface, Bitmap thumbnailBitmap, int offsetY, DynamicLayout canvasLayout, int canvasOffsetY, boolean isLine, Bitmap.Config configType) {
		Canvas offCanvas = new Canvas();
		Rect cropRect = new Rect(0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight());
		// Scales stage width to thumbnail width; a 1000-wide stage drawn into a 218-wide bitmap
		// gives sx 0.218.
		float sx = (float)cropRect.width() / (float)stage.getWidth();

		offCanvas.setBitmap(thumbnailBitmap);
		// CLEAR wipes any content already in the caller's bitmap before drawing.
		offCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		offCanvas.save();

		offCanvas.scale(sx, sx);
		offCanvas.translate(-cropRect.left, -cropRect.top);

		// 가로로 작게 나오면, text layout 이 바뀌어서 길게 나와서 layout을 조절한다.
		if(sx < 1) {
			// Shifts left by 4 thumbnail pixels: with sx 0.218 the shift is about 18.3 stage
			// units, which the scale turns back into 4.
			offCanvas.translate(-(4.0f / sx), 0);
		}

		// RGB_565 has no alpha channel, so an opaque background is painted. The ARGB
		// configurations keep a transparent background and get text lines instead. Any other
		// configuration draws neither background nor image sprites.
		if (configType == Bitmap.Config.RGB_565) {
			// Background Color
			drawableInterface.drawBackgroundForThumb(offCanvas);
			stage.drawImageSprite(offCanvas, null, new Point(0, offsetY));
		} else if (configType == Bitmap.Config.ARGB_4444 || configType == Bitmap.Config.ARGB_8888) {

			offCanvas.save();
			offCanvas.translate(0, canvasOffsetY);
			if (isLine)
				drawableInterface.drawTextLine(offCanvas, false);

			// 가로로 작게 나오면, text layout 이 바뀌어서 길게 나와서 layout을 조절한다.
			if(sx < 1)	drawableInterface.drawTextLine(offCanvas, true);
			offCanvas.restore();

			// Background Image
			stage.drawImageSprite(offCanvas, null, new Point(0, offsetY));

		}

		offCanvas.save();
		// The layout is drawn right of the padding and moved down by canvasOffsetY minus offsetY,
		// with the scale still applied.
		offCanvas.translate(DioSlide.DEFAULT_PADDING, canvasOffsetY - offsetY);
		if (canvasLayout != null)
			canvasLayout.draw(offCanvas);
		offCanvas.restore();
		// After the layout's restore, the scale and crop shift remain, so the fixed stroke bitmap
		// lands offsetY units higher in stage space.
		offCanvas.translate(0, -offsetY);

		// Stroke
		offCanvas.drawBitmap(stage.getFixedStroke(), 0, 0, null);

		offCanvas.restore();
		
		return thumbnailBitmap;
	}
	
	public Bitmap getCaptureImage(IBackgroundDrawable drawableInterface, int nWidth, int nHeight, int offsetY,
			Layout canvasLayout, int canvasOffsetY, boolean isLine, Bitmap.Config configType) {
		Canvas offCanvas = new Canvas();
		Rect spriteRect = stage.getRectOfSprites();
		Rect cropRect = new Rect(0, 0, 0, 0);

		// A width of -1 asks for an automatic horizontal crop. With non-empty text, left is 0 and
		// right reaches the widest line plus padding or the sprites' right edge, whichever is
		// greater; otherwise left starts at the sprites' left. For a widest line of 300, padding P
		// and sprites ending at 250, right is 300 plus P plus the 20 margin, capped at
		// DioSlide.DEFAULT_WIDTH.
		if(nWidth == -1) {
			// CROP LEFT AND RIGHT
			int nMax = 0;
			if(canvasLayout != null && canvasLayout.getText().length() > 0) {
				int nLineSize = canvasLayout.getLineCount();
				float fLineTextWidth = 0;
				for(int i = 0; i < nLineSize; i++) {
					final int nStart = canvasLayout.getLineStart(i);
					final int nEnd = canvasLayout.getLineEnd(i);

					fLineTextWidth = Layout.getDesiredWidth(canvasLayout.getText(), nStart, nEnd, canvasLayout.getPaint());
					if(fLineTextWidth > nMax) nMax = (int)fLineTextWidth;
				}

				cropRect.left = 0;
				nMax += DioSlide.DEFAULT_PADDING;
			} else {
				cropRect.left = spriteRect.left;
			}
			cropRect.right = Math.max(nMax, spriteRect.right);

			// Auto-width captures always draw the text lines, whatever isLine was passed in.
			isLine = true;

			cropRect.left = cropRect.left - 20;
			cropRect.right = cropRect.right + 20;

			if(cropRect.left < 0)	cropRect.left = 0;
			if(cropRect.right > DioSlide.DEFAULT_WIDTH) cropRect.right = DioSlide.DEFAULT_WIDTH;
		} else {
			cropRect.left = 0;
			cropRect.right = nWidth;
		}

		// A height of -1 crops vertically the same way. Top is 0 with text, or the sprites' top
		// otherwise. Bottom is the larger of the layout height and the sprites' bottom moved down
		// by offsetY. Then a 20 margin is added each way, clamped to 0 and
		// DioSlide.DEFAULT_HEIGHT.
		if(nHeight == -1) {
			// CROP TOP AND BOTTOM
			int nMax = 0;
			if(canvasLayout != null && canvasLayout.getText().length() > 0) {
				cropRect.top = 0;
				nMax = canvasLayout.getHeight();
			} else {
				cropRect.top = spriteRect.top;
			}
			cropRect.bottom = Math.max(nMax, spriteRect.bottom + offsetY);


			cropRect.top = cropRect.top - 20;
			cropRect.bottom = cropRect.bottom + 20;

			if(cropRect.top < 0)	cropRect.top = 0;
			if(cropRect.bottom > DioSlide.DEFAULT_HEIGHT) cropRect.bottom = DioSlide.DEFAULT_HEIGHT;
		} else {
			cropRect.top = 0;
			cropRect.bottom = nHeight;
		}

		// With an automatic width the capture stays at stage scale; only an explicit width scales
		// the stage to fit it.
		float sx = 1;
		if(nWidth != -1) {
			sx = (float)nWidth / (float)stage.getWidth();
		}

		// Bitmap.createBitmap rejects a zero or negative size, so an explicit nWidth or nHeight
		// must be positive.
		Bitmap thumbnailBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), configType);
		
		offCanvas.setBitmap(thumbnailBitmap);
		offCanvas.save();

		offCanvas.scale(sx, sx);
		// Moves the crop rectangle's top-left corner to the bitmap origin.
		offCanvas.translate(-cropRect.left, -cropRect.top);

		// 가로로 작게 나오면, text layout 이 바뀌어서 길게 나와서 layout을 조절한다.
		if(sx < 1) {
			offCanvas.translate(-(4.0f / sx), 0);
		}

		if (configType == Bitmap.Config.RGB_565) {
			// Background Color
			drawableInterface.drawBackgroundForThumb(offCanvas);
			stage.drawImageSprite(offCanvas, null, new Point(0, offsetY));
		} else if (configType == Bitmap.Config.ARGB_4444 || configType == Bitmap.Config.ARGB_8888) {

			offCanvas.save();
			offCanvas.translate(0, canvasOffsetY);
			if (isLine)
				drawableInterface.drawTextLine(offCanvas, false);

			// 가로로 작게 나오면, text layout 이 바뀌어서 길게 나와서 layout을 조절한다.
			if(sx < 1)	drawableInterface.drawTextLine(offCanvas, true);
			offCanvas.restore();

			// Background Image
			stage.drawImageSprite(offCanvas, null, new Point(0, offsetY));

		}

		offCanvas.save();
		offCanvas.translate(DioSlide.DEFAULT_PADDING, canvasOffsetY - offsetY);
		if (canvasLayout != null)
			canvasLayout.draw(offCanvas);
		offCanvas.restore();
		offCanvas.translate(0, -offsetY);

		// Stroke
		offCanvas.drawBitmap(stage.getFixedStroke(), 0, 0, null);

		offCanvas.restore();
		
		return thumbnailBitmap;
	}
	
	/**
	 * Redraw requests from a thread other than the view's throw a subclass of
	 * AndroidRuntimeException. It is swallowed here, so such a call requests no redraw.
	 */
	public void invalidate() {
		try {
			currentView.invalidate();			
		}
		catch(AndroidRuntimeException e) {
		}
	}
	

	public void invalidate(Rect originalRect) {
		// Converts the rectangle from stage to view coordinates by removing the panning offset,
		// then adds the offset back so the caller's Rect ends unchanged. With panning (100, 50),
		// (120,60,140,80) is invalidated as (20,10,40,30).
		Point p = stage.getPanningPosition();
		originalRect.offset(-p.x, -p.y);

		try {
			currentView.invalidate(originalRect);			

		}
		catch(AndroidRuntimeException e) {
		}

		originalRect.offset(p.x, p.y);
	}

	/**
	 * Takes a rectangle already in view coordinates, so no panning offset is removed.
	 */
	public void invalidate_inMove(Rect originalRect) {
		try {
			currentView.invalidate(originalRect);			
		}
		catch(AndroidRuntimeException e) {
		}
	}


	/**
	 * A Fixed type Stage has offscreen buffer.
	 * @return offscreen buffer is fixed or not
	 */
	@Override
	public boolean isFixedBuffer() {
		return currentMode.isFixedBuffer(this);
	}

	/**
	 * A Redo list is exists or not.
	 * @return redo list exists
	 */
	public boolean isRedoable() {
		return stage.isRedoable();
	}

	/**
	 * A Undo list is exists or not.
	 * @return undo list exists
	 */
	public boolean isUndoable() {
		return stage.isUndoable();
	}

	@Override
	public void onActivate(boolean isCurrent) {
		currentMode.onActivate(this, isCurrent);
	}

	@Override
	public void onDraw(Canvas canvas) {

		currentMode.onDraw(this, canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return currentMode.onTouchEvent(this, event);
	}

	public void redo() {
		// Both redo and undo call onPreUndo, so the mode can react before the stage changes its
		// history.
		currentMode.onPreUndo(this);
		stage.redo();
	}

	public void undo() {
		currentMode.onPreUndo(this);
		stage.undo();
	}

	/**
	 * Dispose Mode Context.
	 */
	public void dispose() {
		if (stage != null)
			stage.dispose();

		// Once these are nulled, forwarding methods fail on currentMode or stage until a new stage
		// and mode are set.
		stage = null;
		currentMode = null;
		currentFactory = null;

		System.gc();
	}

	public void recycle() {
		// Unlike dispose, this keeps the stage, mode and factory references.
		if (stage != null)
			stage.recycle();

		System.gc();
	}

	/**
	 * Finishes an unfinished stroke by sending an ACTION_UP at its last point.
	 */
	public void cancelDrawing() {
		if(currentMode != null) {
			
			StrokeSprite sprite = currentMode.getCurrentStroke();
			if(currentMode.getCurrentStroke() != null) {
				// Only an incomplete stroke gets a synthetic ACTION_UP at its last point, with
				// meta state 0. It goes through the mode's ordinary touch handling, so the stroke
				// finishes as if the finger lifted there.
				if(sprite.completeStroke == false) {
					long downTime = SystemClock.uptimeMillis();
					long eventTime = SystemClock.uptimeMillis();
					MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, sprite.getLastPoint().x, sprite.getLastPoint().y, 0);
					currentMode.onTouchEvent(this, event);
				}
			}
		}
	}

	public void setSelectedSprite() {
		// Does nothing when no mode is set.
		if(currentMode != null){
			currentMode.setSelectedSprite(this);
		}
	}

}
