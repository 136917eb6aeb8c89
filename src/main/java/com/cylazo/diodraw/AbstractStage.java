package com.cylazo.diodraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;

import com.cylazo.diodraw.modes.AbstractModeContext;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;
import com.cylazo.diodraw.sprites.commands.SpriteCreateCommand;
import com.cylazo.diodraw.sprites.commands.SpriteDestroyCommand;
import com.cylazo.diodraw.sprites.commands.SpriteMoveCommand;
import com.cylazo.diodraw.sprites.commands.SpriteResizeCommand;
import com.cylazo.diodraw.sprites.commands.SpritesDestroyCommand;
import com.cylazo.sketchmemo_engine.data.DioSlide;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Holds the sprites, the undo and redo stacks and two drawing layers: the fixed layer, drawn
 * without panning, and the fluid layer, shifted by the panning position. Every recorded action
 * pushes one command onto the undo stack and empties the redo stack.
 */
public abstract class AbstractStage {
	protected Rect canvasRect;
	public Canvas mFixedCanvas;
	public Canvas mFluidCanvas;
	protected Bitmap fixedBitmap;
	protected Bitmap fluidBitmap;
	
	protected ArrayList<AbstractSprite> listOfSprites;
	protected Stack<ISpriteCommand> listOfUndos;
	protected Stack<ISpriteCommand> listOfRedos;
	
	public Paint delPaint;
	
	// Current Status
	protected Point panningPosition;
	protected float scaleRate = 1.0f;
	
	/**
	 * Context
	 */
	public AbstractModeContext context;
	
	public Stack<ISpriteCommand> getUndoList() {
		return listOfUndos;
	}
	
	public Stack<ISpriteCommand> getRedoList() {
		return listOfRedos;
	}
	
	public void setScreenRect(Rect aRect)
	{
		// The rect is copied, so later changes to the caller's rect do not reach the setting.
		Setting.getInstance().setScreenRect(new Rect(aRect));
		fluidBitmap.recycle();
		
		fluidBitmap = Bitmap.createBitmap(aRect.width(), aRect.height(), Bitmap.Config.ARGB_8888);
		// Restore pops the save made by the previous call, dropping its clip. Save is called again
		// before clipping, so the next call can drop this clip too.
		mFluidCanvas.restore();
		mFluidCanvas.setBitmap(fluidBitmap);
		mFluidCanvas.save();
		// Leaves a 34-pixel strip out on each side. For a width of 800, drawing is kept only from
		// x 34 to 766.
		mFluidCanvas.clipRect(new Rect(DioSlide.DEFAULT_PADDING, 0, aRect.width() - DioSlide.DEFAULT_PADDING, aRect.height()));
		// SRC with alpha 0 replaces pixels instead of blending, so the clipped area becomes
		// transparent.
		mFluidCanvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC);
	}
	
	/**
	 * The given lists are adopted by reference, not copied. With isClear set, the old lists are
	 * emptied before the swap, so passing the current lists would empty them. The context is
	 * deactivated during the swap and reactivated after it.
	 */
	public void setData(ArrayList<AbstractSprite> sprites, Stack<ISpriteCommand> undos, Stack<ISpriteCommand> redos, boolean isClear) {
		getFixedStroke().eraseColor(Color.TRANSPARENT);
		synchronized (listOfSprites) {
			context.onActivate(false);
			if (isClear) {
				// Previous Object Dispose
				if (listOfSprites != null) {
					ArrayList<AbstractSprite> allSprite = listOfSprites;
					int nSize = allSprite.size();
					for (int i = 0; i < nSize; i++) {
						AbstractSprite sprite = allSprite.get(i);
						sprite.dispose();
					}
				}
				listOfSprites.clear();
				listOfUndos.clear();
				listOfRedos.clear();
			}
	
			listOfSprites = sprites;
			listOfUndos = undos;
			listOfRedos = redos;
			
			context.onActivate(true);
		}
	}

	/**
	 * Appends to the slide's lists, then empties the sprite list and keeps both stacks. Stack
	 * iteration runs bottom to top, so the order is kept.
	 */
	public void getData(DioSlide slideInfo) {
		slideInfo.listOfSprites.addAll(listOfSprites);
		slideInfo.mRedoStack.addAll(listOfRedos);
		slideInfo.mUndoStack.addAll(listOfUndos);
		listOfSprites.clear();
	}
	
	public void addSprite(AbstractSprite sprite, Point point, boolean isHistory) {
		listOfSprites.add(sprite);
		sprite.moveBy(point);
		
		if (isHistory) {
			// Records the sprite after the move, so undo and redo work on its moved position.
			listOfUndos.push(new SpriteCreateCommand(sprite, this));
			listOfRedos.clear();
		}
	}
	
	/**
	 * 주어진 위치의 모든 오브젝트를 삭제합니다. 
	 * @param point (포인트) Point
	 * @return 삭제된 오브젝트 배열을 반환합니다.
	 */
	public ArrayList<AbstractSprite> deleteFromPosition(Point point) {
		// Hits are hidden, not removed, so undo can show them again. One command is pushed per
		// sprite, so each undo brings back one sprite. With no hits, nothing is pushed.
		ArrayList<AbstractSprite> listOfHitted = getHits(point, true);
		for (AbstractSprite sprite : listOfHitted) {
			sprite.setVisible(false);
			listOfUndos.push(new SpriteDestroyCommand(sprite, this));
			listOfRedos.clear();
		}
		return listOfHitted;
	}
	
	/**
	 * 현재 선택된 스프라이트를 삭제합니다.
	 */
	public void deleteSelectedSprites() {
		ArrayList<AbstractSprite> selectedSprites = getSelectedSprites();
		for (AbstractSprite sprite : selectedSprites) {
			sprite.setVisible(false);
		}

		// One command covers all selected sprites, so a single undo restores them together. It is
		// pushed even when nothing is selected.
		listOfUndos.push(new SpritesDestroyCommand(selectedSprites, this));
		listOfRedos.clear();
	}
	
	/**
	 * 모든 스프라이트를 선택 해제합니다.
	 */
	public void deselectSprites() {
		ArrayList<AbstractSprite> sprites = listOfSprites;
		int nSize = sprites.size();

		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = sprites.get(i);
			sprite.deselect();
		}
	}

	/**
	 * Afterwards the lists, the context and the panning are null, and the stage cannot be used
	 * again.
	 */
	public void dispose() {
		// Canvas Dispose
		synchronized (listOfSprites) {
			if( mFixedCanvas != null)
				mFixedCanvas.restore();
			mFixedCanvas = null;
			if( mFluidCanvas != null)
				mFluidCanvas.restore();
			mFluidCanvas = null;
			if( fixedBitmap != null )
				fixedBitmap.recycle();
			if( fluidBitmap != null)
				fluidBitmap.recycle();
			fixedBitmap = null;
			fluidBitmap = null;
			
			for (AbstractSprite sprite : listOfSprites) {
				sprite.dispose();
			}
		}
		listOfSprites.clear();
		listOfUndos.clear();
		listOfRedos.clear();
		listOfSprites = null;
		listOfUndos = null;
		listOfRedos = null;
		context = null;
		panningPosition = null;
		scaleRate = 1.0f;
	}
	
	/**
	 * Frees only the bitmaps. Canvases, sprites and history stay.
	 */
	public void recycle() {
		if( fixedBitmap != null )
			fixedBitmap.recycle();
			
		if( fluidBitmap != null)
			fluidBitmap.recycle();
		
		fixedBitmap = null;
		fluidBitmap = null;
	}
	
	/**
	 * 캔버스의 모든 내용을 지웁니다.
	 * @param isFixedCanvas true = 그림레이어, flase = 객체레이어
	 */
	public void clearCanvas(boolean isFixedCanvas) {
		if (isFixedCanvas)
			mFixedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		else
			mFluidCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
	}
	
	/**
	 * 캔버스의 특정 영역내 내용을 지웁니다.
	 * @param isFixedCanvas true = 그림레이어, flase = 객체레이어
	 */
	public void clearCanvas(boolean isFixedCanvas, Rect rect) {
		if (isFixedCanvas)
			mFixedCanvas.drawRect(rect, delPaint);
		else
			mFluidCanvas.drawRect(rect, delPaint);
	}

	public int getCountOfSelectedSprites () {
		int countOfSprites = 0;
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isSelected()) {
				countOfSprites++;
			}
		}
		return countOfSprites;
	}
	/**
	 * Counts only visible image sprites, so hidden (deleted) ones are left out.
	 */
	public int getCountOfObjectSprites () {
		int countOfSprites = 0;
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isVisible() && sprite instanceof ImageSprite) {
				countOfSprites++;
			}
		}
		return countOfSprites;
	}
	public int getCountOfUndo() {
		return listOfUndos.size();
	}
	
	public Bitmap getFixedStroke() {
		return fixedBitmap;
	}
	public Bitmap getFluidStroke() {
		return fluidBitmap;
	}
	
	public int getHeight() {
		return Setting.getInstance().getCanvasHeight();
	}
	
	/**
	 * 해당 좌표의 모든 오브젝트를 반환합니다.
	 * @param point ( 좌표에 해당하는 오브젝트를 반환 받는다.)
	 * @return
	 */
	public ArrayList<AbstractSprite> getHits(Point point, boolean isExactly) {
		ArrayList<AbstractSprite> listOfHitted = new ArrayList<AbstractSprite>();
		if (isExactly) {
			for (AbstractSprite sprite : listOfSprites) {
				if (sprite.isHitted(point)) {
					listOfHitted.add(sprite);
				}
			}	
		} else {
			Rect workRect = new Rect(point.x, point.y, point.x + 1, point.y + 1);
			for (AbstractSprite sprite : listOfSprites) {
				if (sprite.isHitted(workRect, false)) {
					listOfHitted.add(sprite);
				}
			}
		}
		return listOfHitted;
	}
	
	/**
	 * 해당 Region과 유효한 범위에 존재하는 오브젝트를 반환합니다.
	 * @param region ( 영역에 해당하는 오브젝트를 반환 받는다.)
	 * @return
	 */
	public ArrayList<AbstractSprite> getHits(Region region) {
		ArrayList<AbstractSprite> listOfHitted = new ArrayList<AbstractSprite>();
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isHitted(region)) {
				listOfHitted.add(sprite);
			}
		}
		return listOfHitted;
	}
	/**
	 * 해당 Rect와 유효한 범위에 존재하는 오브젝트를 반환합니다.
	 * @param rect ( 영역에 해당하는 오브젝트를 반환 받는다.)
	 * @return
	 */
	public ArrayList<AbstractSprite> getHits(Rect rect) {
		ArrayList<AbstractSprite> listOfHitted = new ArrayList<AbstractSprite>();
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isHitted(rect, true)) {
				listOfHitted.add(sprite);
			}
		}
		return listOfHitted;
	}
	
	/**
	 * 현재 캔버스에 삽입된 이미지 객체를 반환합니다.
	 * @param isForced - true: 강제로 모든 이미지 객체를 포함합니다. / flase: visible이 true인 이미지 객체만 포함합니다.
	 * @return
	 */
	public ArrayList<ImageSprite> getImageSprites(boolean isForced) {
		ArrayList<ImageSprite> sprites = new ArrayList<ImageSprite>();
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite instanceof ImageSprite) {
				// Equivalent to isForced or visible.
				if (isForced || (!isForced && sprite.isVisible()) ) {
					sprites.add((ImageSprite)sprite);
				}
			}
		}
		return sprites;
	}
	
	/**
	 * 캔버스의 이동 좌표를 보정하여 반환합니다.
	 * @param point
	 * @return
	 */
	public Point getPannedPoint(Point point)  {
		Point pannedPoint = new Point(point);
		float zoomFactor = Setting.getInstance().getZoomFactor();
		
		pannedPoint.offset((int)(panningPosition.x/zoomFactor), (int)(panningPosition.y/zoomFactor));
		
		return pannedPoint;
	}
	
	/**
	 * 캔버스의 이동 영역을 보정하여 반환합니다.
	 * @param rect
	 * @return
	 */
	public Rect getPannedRect(Rect rect) {
		Rect pannedRect = new Rect(rect);
		float zoomFactor = Setting.getInstance().getZoomFactor();
		
		pannedRect.set((int)(pannedRect.left * zoomFactor), (int)(pannedRect.top * zoomFactor), (int)(pannedRect.right * zoomFactor),
				(int)(pannedRect.bottom * zoomFactor));
		
		pannedRect.offset(-panningPosition.x, -panningPosition.y);
		
		return pannedRect;
	}
	
	/**
	 * 캔버스의 이동 좌표를 반환합니다.
	 * @return
	 */
	public Point getPanning() {
		return new Point(panningPosition);
	}
	
	public final Point getPanningPosition() {
		return panningPosition;
	}
	
	/**
	 * 선택된 오브젝트의 영역을 반환합니다.
	 * @return
	 */
	public Rect getRectOfSelectedSprite() {
		Rect rectOfSprites = new Rect();	
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isSelected()) {
				rectOfSprites.union(sprite.getBounds());
			}
		}
		return rectOfSprites;
	}
	
	/**
	 * 현재 모든 활성화된 오브젝트의 영역을 반환합니다.
	 * @return
	 */
	public Rect getRectOfSprites() {
		Rect rectOfSprites = new Rect();
		
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isVisible()) {
				rectOfSprites.union(sprite.getBounds());
			}
		}
		
		return rectOfSprites;
	}
	
	/**
	 * 현재 선택된 오브젝트를 반환합니다.
	 * @return
	 */
	public ArrayList<AbstractSprite> getSelectedSprites() {
		ArrayList<AbstractSprite> listOfSelectedSprites = new ArrayList<AbstractSprite>();
		int nSize = listOfSprites.size();
		
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listOfSprites.get(i);
			if (sprite.isSelected()) {
				listOfSelectedSprites.add(sprite);
			}
		}
		return listOfSelectedSprites;
	}
	
	/**
	 * 현재 캔버스에 존재하는 모든 오브젝트를 <strong>링크복사</strong> 하여 반환합니다.
	 * @return
	 */
	public ArrayList<AbstractSprite> getSprites() {
		return listOfSprites;
	}
	/**
	 * 현재 캔버스에 삽입된 스트로크 객체를 반환합니다.
	 * @param isForced - true: 강제로 모든 스트로크 객체를 포함합니다. / flase: visible이 true인 스트로크 객체만 포함합니다.
	 * @return
	 */
	public ArrayList<StrokeSprite> getStrokeSprites(boolean isForced) {
		ArrayList<StrokeSprite> sprites = new ArrayList<StrokeSprite>();
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite instanceof StrokeSprite) {
				if (isForced || (!isForced && sprite.isVisible()) ) {
					sprites.add((StrokeSprite)sprite);
				}
			}
		}
		return sprites;
	}
	
	public int getWidth() {
		return Setting.getInstance().getCanvasWidth();
	}
	
	/**
	 * 현재 재작업 가능한 스프라이트가 존재 하는지 조회합니다.
	 * @return (재작업 가능한 스프라이트 조회 결과)
	 */
	public boolean isRedoable() {
		return !listOfRedos.isEmpty();
	}
	
	/**
	 * 현재 실행취소 가능한 스프라이트가 존재 하는지 조회합니다.
	 * @return (실행취소 가능한 스프라이트 조회 결과)
	 */
	public boolean isUndoable() {
		return !listOfUndos.isEmpty();
	}
	
	/**
	 * 현재 캔버스에서 선택된 모든 오브젝트를 이동합니다.
	 * @param point (이동할 좌표)
	 */
	public void moveSelectedSprites(Point point) {
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite.isSelected()) {
				sprite.moveBy(point);
			}
		}
	}
	
	/**
	 * 해당 오브젝트와 이동좌표를 전달 받으면 해당 오브젝트를 이동합니다.
	 * @param listOfSprites (이동할 스프라이트 목록)
	 * @param point (이동할 좌표)
	 * @param isHistory (History 동작을 기록할지 여부, (명시적으로 사용자에 의해 이동된 경우 History에 기록하고 그렇지 않은 경우 History에 기록하지 않음)
	 */
	public void moveSprites(ArrayList<AbstractSprite> listOfSprites, Point point, boolean isHistory) {
		for (AbstractSprite sprite : listOfSprites) {
			sprite.moveBy(point);
		}
		
		if (isHistory) {
			listOfUndos.push(new SpriteMoveCommand(listOfSprites, this, point));
			listOfRedos.clear();
		}
	}
	
	/**
	 * 전체 오브젝트를 렌더링합니다.
	 * @param isFixedLayer true = 그림레이어, flase = 객체레이어
	 */
	public void renderSprites(boolean isFixedLayer) {
		clearCanvas(isFixedLayer);
		synchronized (listOfSprites) {
			renderSprites(listOfSprites, isFixedLayer);
		}
	}

	/**
	 * Draws visible strokes, selected ones included. Save and restore leave the canvas state
	 * unchanged.
	 */
	public void renderSprites(Canvas canvas, Bitmap bmp) {
		canvas.save();
		
		int nSize = listOfSprites.size();
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listOfSprites.get(i);
			if ( sprite instanceof StrokeSprite && sprite.isVisible()) {
				sprite.render(canvas, bmp);
			}
		}
		canvas.restore();
	}
	
	/**
	 * 해당 캔버스의 영역에 대해 화면을 새로 갱신합니다.
	 * @param rect
	 * @param isFixedLayer true = 그림레이어, flase = 객체레이어
	 */
	public void renderSprites(Rect rect, boolean isFixedLayer) {
		clearCanvas(isFixedLayer, rect);
		renderSprites(listOfSprites, rect, isFixedLayer);
	}
	
	/**
	 * 해당 오브젝트를 해당 캔버스에 렌더링합니다.
	 * @param sprite
	 * @param isFixedLayer true = 그림레이어, flase = 객체레이어
	 */
	public void renderSprite(AbstractSprite sprite, boolean isFixedLayer) {
		Point p = getPanningPosition();
		
		Canvas canvas;
		if (isFixedLayer)
			canvas = mFixedCanvas;
		else
			canvas = mFluidCanvas;
		
		canvas.save();
		// Only the fluid layer is shifted by panning, so setPanning must have run before
		// rendering.
		if (isFixedLayer == false) {
			canvas.translate(-p.x, -p.y);
		}
		sprite.render(canvas, isFixedLayer ? fixedBitmap : fluidBitmap);
		canvas.restore();
		
		// Invalidates the sprite bounds without shifting them by the panning.
		context.invalidate(sprite.getBounds());
	}
	
	/**
	 * 해당 오브젝트를 해당 캔버스에 렌더링합니다.
	 * @param sprite
	 * @param refreshRect ( 해당 인자에 전달된 영역만큼만 화면 갱신이 수행됩니다.)
	 * @param isFixedLayer true = 그림레이어, flase = 객체레이어
	 */
	public void renderSprite(AbstractSprite sprite, Rect refreshRect, boolean isFixedLayer) {
		Point p = getPanningPosition();
		
		Canvas canvas;
		if (isFixedLayer)
			canvas = mFixedCanvas;
		else
			canvas = mFluidCanvas;
		
		canvas.save();
		if (isFixedLayer == false) {
			canvas.translate(-p.x, -p.y);
		}
		sprite.render(canvas, isFixedLayer ? fixedBitmap : fluidBitmap);
		canvas.restore();
		
		context.invalidate(refreshRect);
	}
	
	/**
	 * 해당 오브젝트들을 해당 캔버스에 렌더링합니다.
	 * @param listOfSprites
	 * @param isFixedLayer true = 그림레이어, flase = 객체레이어
	 */
	public void renderSprites(ArrayList<AbstractSprite> listOfSprites, boolean isFixedLayer) {
		renderSprites(listOfSprites, null, isFixedLayer);
	}
	
	/**
	 * 해당 오브젝트들을 해당 캔버스에 렌더링합니다.
	 * @param listOfSprites
	 * @param rectParameter ( 해당 인자에 전달된 영역만큼만 화면 갱신이 수행됩니다.)
	 * @param isFixedLayer true = 그림레이어, flase = 객체레이어
	 */
	public void renderSprites(ArrayList<AbstractSprite> listOfSprites, Rect rectParameter, boolean isFixedLayer) {
		
		Rect refreshRect = rectParameter; 
		if( refreshRect == null)
			refreshRect = Setting.getInstance().getCanvasRect();
		
		Point p = getPanningPosition();
		
		Canvas canvas;
		if (isFixedLayer)
			canvas = mFixedCanvas;
		else
			canvas = mFluidCanvas;
		
		canvas.save();
		if (isFixedLayer == false) {
			canvas.translate(-p.x, -p.y);
		}
		
		// On the fluid layer, this clip is in panned coordinates.
		canvas.clipRect(refreshRect);
		
		Rect updateRect = new Rect();
		
		int nSize = listOfSprites.size();
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listOfSprites.get(i);
			// Image sprites are drawn through drawImageSprite, and selected sprites through
			// renderSelectedSprites.
			if ( sprite instanceof StrokeSprite && sprite.isSelected() == false && sprite.isVisible()) {
				// Selected Sprite는 렌더링 하지 않음
				Rect temp = sprite.render(canvas, isFixedLayer ? fixedBitmap : fluidBitmap, refreshRect);
				if( temp != null && temp.equals(refreshRect) == false )
					canvas.clipRect(temp, Region.Op.UNION);
				if (temp != null) {
					updateRect.union(temp);
				}
			}
		}
		canvas.restore();
		// Only the union of the reported areas is refreshed. If nothing was drawn, that area is
		// empty.
		context.invalidate(updateRect);
	}

	
	/**
	 * 해당 오브젝트를 해당 영역으로 크기 변경합니다.
	 * @param sprite
	 * @param rect
	 */
	public void resizeSprite(AbstractSprite sprite, Rect rect, boolean isHistory) {
		// Old bounds are copied before resizeTo, so undo keeps the earlier size.
		Rect oldRect = new Rect(sprite.getBounds());
		sprite.resizeTo(rect);

		if (isHistory) {
			listOfUndos.push(new SpriteResizeCommand(sprite, this, oldRect, rect));
			listOfRedos.clear();
		}
	}
	
	/**
	 * 해당 좌표의 모든 오브젝트를 선택 후 해당 오브젝트를 반환합니다.
	 * @param point ( 좌표에 해당하는 오브젝트를 반환 받는다.)
	 * @return
	 */
	public ArrayList<AbstractSprite> selectSpriteFromPosition(Point point, boolean isExactly) {
		ArrayList<AbstractSprite> listOfHitted = getHits(point, isExactly);
		for (AbstractSprite sprite : listOfHitted) {
			sprite.select();
		}
		return listOfHitted;
	}
	
	/**
	 * 해당 좌표의 모든 오브젝트를 선택 후 선택된 모든 오브젝트를 반환합니다.
	 * @param rect ( 영역에 해당하는 오브젝트를 반환 받는다.)
	 * @return
	 */
	public ArrayList<AbstractSprite> selectSpritesFromArea(Rect rect) {
		ArrayList<AbstractSprite> listOfHitted = getHits(rect);
		for (AbstractSprite sprite : listOfHitted) {
			sprite.select();
		}
		// Selection adds to the sprites already selected, so earlier selections are returned as
		// well.
		return getSelectedSprites();
	}
	
	/**
	 * 현재 캔버스의 이동 좌표를 적용합니다.
	 * @param point
	 */
	public void setPanning(Point point) {
		// Divides by the current rate. (300,150) at scale 1.5 gives (200,100).
		panningPosition = new Point((int)(point.x/scaleRate), (int)(point.y/scaleRate));
		renderSelectedSprites();
		context.invalidate();
	}

	/**
	 * 현재 이동 좌표가 적용된 캔버스의 선택된 오브젝트를 렌더링합니다.
	 */
	private void renderSelectedSprites() {
		Point p = getPanningPosition();
		
		Canvas canvas = mFluidCanvas;
		canvas.save();
		canvas.translate(-p.x, -p.y);		
		
		Rect updateRect = new Rect();
		
		int nSize = listOfSprites.size();
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listOfSprites.get(i);
			if ( sprite.isSelected() && sprite.isVisible()) {
				updateRect.union(sprite.render(canvas, fluidBitmap));
			}
		}
		canvas.restore();
		context.invalidate(updateRect);
	}
	
	public void drawImageSprite(Canvas canvas, Bitmap bmp, Point offsetPoint) {
		canvas.save();
		canvas.translate(-offsetPoint.x, -offsetPoint.y);
		Rect updateRect = new Rect();
		int nSize = listOfSprites.size();
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listOfSprites.get(i);
			if ( sprite instanceof ImageSprite && sprite.isSelected() == false && sprite.isVisible()) {
				sprite.render(canvas, bmp);
			}
		}
		canvas.restore();
	}
	
	/**
	 * 현재 캔버스내에 렌더링 중인 오브젝트의 배율을 설정합니다. (기준값 1.0f)
	 * @param scaleRate
	 */
	public void setScaleRate(float scaleRate) {
		Point pt   = getPanning();
		// The rate is assigned only after setPanning, so setPanning still divides by the old rate
		// and the stored panning ends up scaled by 1/new. Panning (200,100), old rate 1, new rate
		// 2 gives (100,50).
		pt.x   = (int)(pt.x * this.scaleRate/scaleRate);
		pt.y   = (int)(pt.y * this.scaleRate/scaleRate);
		
		setPanning(pt);
		this.scaleRate = scaleRate;
	}
	
	/**
	 * 현재 캔버스내에 렌더링 중인 오브젝트의 배율을 조회합니다. (기준값 1.0f)
	 * @return
	 */
	public float getScaleRate() {
		// A rate of zero or less is reported as 1, while the field keeps its value.
		return (scaleRate <= 0 ? 1 : scaleRate);
	}
	
	/**
	 * 재작업 가능한 스프라이트 명령을 실행 시킵니다.
	 */
	public void redo() {
		if (isRedoable()) {
			ISpriteCommand currentRedoCommand = listOfRedos.pop();
			currentRedoCommand.redo(context.stage);
			listOfUndos.push(currentRedoCommand);
			context.invalidate();
		}
	}
	
	/**
	 * 실행취소 가능한 스프라이트 명령을 실행 시킵니다.
	 */
	public void undo() {
		if (isUndoable()) {		
			ISpriteCommand currentUndoCommand = listOfUndos.pop();
			currentUndoCommand.undo(context.stage);
			listOfRedos.push(currentUndoCommand);
			context.invalidate();
		}
	}
	
	/**
	 * Does nothing until the context and its stage exist.
	 */
	public void setSelectedSprite() {
		if (context!=null && context.stage!=null)
		context.setSelectedSprite();
	}

}
