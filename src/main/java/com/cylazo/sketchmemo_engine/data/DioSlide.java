/*
 * One page of a note: its size, background color, sprites, undo and redo command stacks, optional
 * output data and GPS data. Both constructors start with empty lists and stacks, no output, no GPS
 * and a transparent background; the no-argument one uses DEFAULT_WIDTH by DEFAULT_HEIGHT. clone
 * copies only size, background and GPS, giving an empty page with the same layout, while recycle
 * disposes the sprites and empties the slide in place.
 */
package com.cylazo.sketchmemo_engine.data;

import android.graphics.Color;
import android.graphics.Point;

import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;

import java.util.ArrayList;
import java.util.Stack;

public class DioSlide implements Cloneable {

	// Slide size definition.
	private int mSlideWidth;
	private int mSlideHeight;
	private boolean mIsSketchMap;
	/**
	 * Not final, unlike the height, so changing it affects every later no-argument slide.
	 */
	public static int DEFAULT_WIDTH = 800;
	public static final int DEFAULT_HEIGHT = 2036;
	public static final int DEFAULT_PADDING = 34;
	public int mBgColor;
	public enum	mediaType { TYPE_IMAGE, TYPE_SOUND, TYPE_MAX, TYPE_THUMB };
	public ArrayList<AbstractSprite> listOfSprites;
	public Stack<ISpriteCommand> mRedoStack;
	public Stack<ISpriteCommand> mUndoStack;
	public OutputData mOutput;
	public GPSData mGpsData;
	
	public DioSlide(int nW, int nH) {
		mSlideWidth = nW;
		mSlideHeight = nH;
		mIsSketchMap = false;
		listOfSprites = new ArrayList<AbstractSprite>();
		mRedoStack = new Stack<ISpriteCommand>();
		mUndoStack = new Stack<ISpriteCommand>();
		mOutput = null;
		mGpsData = null;
		mBgColor = Color.TRANSPARENT;
	}

	public DioSlide() {
		mSlideWidth = DEFAULT_WIDTH;
		mSlideHeight = DEFAULT_HEIGHT;
		mIsSketchMap = false;
		listOfSprites = new ArrayList<AbstractSprite>();
		mRedoStack = new Stack<ISpriteCommand>();
		mUndoStack = new Stack<ISpriteCommand>();
		mOutput = null;
		mGpsData = null;
		mBgColor = Color.TRANSPARENT;
	}

	public void setSlideSize(int nW, int nH) {
		mSlideWidth = nW;
		mSlideHeight = nH;
	}

	public int GetWidth() {
		return mSlideWidth;
	}

	public int GetHeight() {
		return mSlideHeight;
	}

	public boolean GetIsSketchmap() {
		return mIsSketchMap;
	}

	@Override
	public Object clone() {
		DioSlide newDioSlide = new DioSlide(mSlideWidth, mSlideHeight);
		newDioSlide.listOfSprites = new ArrayList<AbstractSprite>();
		newDioSlide.mRedoStack = new Stack<ISpriteCommand>();
		newDioSlide.mUndoStack = new Stack<ISpriteCommand>();
		newDioSlide.mOutput = null;
		newDioSlide.mBgColor = mBgColor;
		if (mGpsData != null) {
			newDioSlide.mGpsData = (GPSData) mGpsData.clone();
		}
		
		return newDioSlide;
	}

	/**
	 * Returns the nIdx-th visible StrokeSprite counting from 0, skipping hidden strokes and other
	 * sprites; with [visible stroke, image, hidden stroke, visible stroke], index 1 gives the last
	 * one, and an index past the end gives null.
	 */
	public StrokeSprite getStroke(int nIdx) {
		for (AbstractSprite sprite : listOfSprites) {
			if (sprite instanceof StrokeSprite && sprite.isVisible()) {
				if (--nIdx < 0) return (StrokeSprite) sprite;
			}
		}
		return null;
	}

	/**
	 * Also drops the GPS data, but leaves mOutput as it is.
	 */
	public void recycle() {
		int nSize = listOfSprites.size();
		for (int i = 0; i < nSize; i++) {
			listOfSprites.get(i).dispose();
		}
		listOfSprites.clear();
		mRedoStack.clear();
		mUndoStack.clear();
		mGpsData = null;
	}
	
	public void setStrokeOffset(int offsetX, int offsetY) {
		int nCount = listOfSprites.size();
		AbstractSprite sprite;
		for (int i = 0; i < nCount; i++) {
			sprite = listOfSprites.get(i);
			sprite.moveBy(new Point(offsetX, offsetY));
		}
	}
}
