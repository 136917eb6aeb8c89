/*
 * Builds drawing stages and offers static helpers over sprite lists. createStage sizes a fixed
 * bitmap to Setting's canvas rectangle and a fluid bitmap to its screen rectangle, and clears both
 * to transparent. It clips each canvas to leave out DioSlide.DEFAULT_PADDING on the left and
 * right. It also creates empty sprite, undo and redo collections and a paint that erases.
 * getSpritesBounds and renderSprite work on any sprite list passed in and skip invisible sprites.
 */
package com.cylazo.diodraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.cylazo.diodraw.modes.AbstractModeContext;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;
import com.cylazo.sketchmemo_engine.data.DioSlide;

import java.util.ArrayList;
import java.util.Stack;

public class Stage extends AbstractStage {

	public static Stage createStage(AbstractModeContext context) {

		Stage createdStage = new Stage();

		createdStage.mFixedCanvas = new Canvas();
		createdStage.mFluidCanvas = new Canvas();

		Rect screenRect = Setting.getInstance().getScreenRect();
		Rect canvasRect = Setting.getInstance().getCanvasRect();
		
		createdStage.fixedBitmap = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888);
		createdStage.fluidBitmap = Bitmap.createBitmap(screenRect.width(), screenRect.height(), Bitmap.Config.ARGB_8888);


		createdStage.mFixedCanvas.setBitmap(createdStage.fixedBitmap);
		// SRC mode with a fully transparent colour replaces every pixel instead of blending, so
		// the bitmap starts with alpha zero everywhere.
		createdStage.mFixedCanvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC);
		// Saved before clipping, so a later restore can remove the clip.
		createdStage.mFixedCanvas.save();
		// For a canvas 1000 wide, drawing is limited to x from DEFAULT_PADDING up to 1000 minus
		// DEFAULT_PADDING, over the full height.
		createdStage.mFixedCanvas.clipRect(new Rect(DioSlide.DEFAULT_PADDING, 0, canvasRect.width() - DioSlide.DEFAULT_PADDING, canvasRect.height()));

		createdStage.mFluidCanvas.setBitmap(createdStage.fluidBitmap);
		createdStage.mFluidCanvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC);
		createdStage.mFluidCanvas.save();
		createdStage.mFluidCanvas.clipRect(new Rect(DioSlide.DEFAULT_PADDING, 0, screenRect.width() - DioSlide.DEFAULT_PADDING, screenRect.height()));

		createdStage.listOfSprites = new ArrayList<AbstractSprite>();
		createdStage.listOfUndos = new Stack<ISpriteCommand>();
		createdStage.listOfRedos = new Stack<ISpriteCommand>();

		createdStage.context = context;

		createdStage.delPaint = new Paint();
		createdStage.delPaint.setColor(Color.TRANSPARENT);
		createdStage.delPaint.setStyle(Paint.Style.FILL);
		// CLEAR transfer mode zeroes the pixels under whatever is drawn with this paint, so its
		// colour has no effect and any shape drawn with it erases.
		createdStage.delPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		createdStage.panningPosition = new Point();

		return createdStage;
	}

	/**
	 * mode type 별로 각각의 ArrayList<AbstractSprite> 를 생성하는데, 
	 * 각각을 같이 캡쳐하여 썸네일 이미지를 만들기 위해서,  
	 * 모드별 리스트를 넘겨받아서 영역을 계산하는 함수를 만든다..
	 */
	public static Rect getSpritesBounds(ArrayList<AbstractSprite> listOfSprites) {
		Rect bound = new Rect();

		int nSize = listOfSprites.size();
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listOfSprites.get(i);
			// invisible sprites do not count towards the bounds
			if(sprite.isVisible() == false)
				continue;
			
			// Uses set while the running box has zero width or height, then union. For example,
			// bounds (0,0,10,0) followed by (5,5,20,20) give (5,5,20,20). An empty or
			// all-invisible list returns (0,0,0,0).
			if(bound.width() == 0 || bound.height() == 0)
				bound.set(sprite.getBounds());
			else
				bound.union(sprite.getBounds());
		}

		return bound;
	}

	/**
	 * Draws one layer per call: strokes for kind 1 and images for kind 2. Sprites are drawn in
	 * list order, so later ones cover earlier ones, and any other kind draws nothing.
	 */
	public static void renderSprite(Canvas canvas, ArrayList<AbstractSprite> listOfSprites, int kindOfSprite)
	{
		int nSize = listOfSprites.size();
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listOfSprites.get(i);
			// 1: stroke layer, 2: image layer
			if (kindOfSprite == 1 && sprite instanceof StrokeSprite) {
				if(sprite.isVisible())
					sprite.render(canvas);
			} else if (kindOfSprite == 2 && sprite instanceof ImageSprite) {
				if(sprite.isVisible())
					sprite.render(canvas);
			}
		}	
	}
}
