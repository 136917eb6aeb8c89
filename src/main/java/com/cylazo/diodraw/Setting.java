/*
 * Keeps process-wide drawing settings in one lazily created instance, which the JVM builds through
 * a holder class on the first getInstance call. Pen, text, eraser and fill values, hit and touch
 * tolerances, canvas and screen rectangles, panning and zoom are plain fields. They are read and
 * written through getters and setters that do no range checks. Stage.createStage reads the canvas
 * and screen rectangles from here to size its bitmaps. So setScreenRect must run before
 * createStage and before any screen getter, because screenRect starts as null.
 */
package com.cylazo.diodraw;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

public class Setting {
	/**
	 * Pen type codes for setPenType and getPenType; setPenType stores any int without checking it
	 * against these values.
	 */
	public static final int PEN_TYPE_NORMAL = 0;
	public static final int PEN_TYPE_HIGHLIGHTER = 1;
	public static final int PEN_TYPE_BLUR_OUTTER = 2;
	public static final int PEN_TYPE_EMBOSS = 3;
	public static final int DEFAULT_THUMB_WIDTH = 218;
	public static final int DEFAULT_THUMB_HEIGHT = 152;
	public static final int MIN_CAPTURE_HEIGHT = 1038;
	
	private final int DEFAULT_STROKE_WIDTH = 3;
	private final int DEFAULT_STROKE_COLOR = Color.BLACK;
	private final int DEFAULT_TEXT_SIZE = 9;
	private final int DEFAULT_TEXT_COLOR = Color.BLACK;
	private final int DEFAULT_ERASE_WIDTH = 15;
	private final int DEFAULT_FILL_WIDTH = 5;
	private final int DEFAULT_FILL_COLOR = Color.RED;
	
	/**
	 * Initial canvas size of 10 by 10, kept until setCanvasRect replaces canvasRect.
	 */
	private final int DEFAULT_CANVAS_WIDTH 					= 10;
	private final int DEFAULT_CANVAS_HEIGHT 				= 10;
	private final int DEFAULT_HIT_TOLERANCE 				= 0;
	private final int DEFAULT_TOUCH_TOLERANCE 				= 0;
	private final int DEFAULT_SELECTED_HIT_TOLERANCE		= 0;
	private final int DEFAULT_TOUCH_BOX_SIZE 				= 20;
	private final boolean DEFAULT_DEBUG_MODE 				= false;
	private int strokeWidth = DEFAULT_STROKE_WIDTH;
	private int strokeColor = DEFAULT_STROKE_COLOR;
	private int textSize = DEFAULT_TEXT_SIZE;
	private int textColor = DEFAULT_TEXT_COLOR;
	private int eraseWidth = DEFAULT_ERASE_WIDTH;
	private int fillWidth = DEFAULT_FILL_WIDTH;
	private int fillColor = DEFAULT_FILL_COLOR;
	
	private int hitTolerance = DEFAULT_HIT_TOLERANCE;
	private int selectedHitTolerance = DEFAULT_SELECTED_HIT_TOLERANCE;
	private int touchTolerance = DEFAULT_TOUCH_TOLERANCE;
	private int touchBoxSize = DEFAULT_TOUCH_BOX_SIZE;
	//펜터치킹
	private int penType = PEN_TYPE_NORMAL;
	
	private boolean isDebugMode = DEFAULT_DEBUG_MODE;
	
	// Canvas Size
	private Rect canvasRect = new Rect(0, 0, DEFAULT_CANVAS_WIDTH, DEFAULT_CANVAS_HEIGHT);
	/**
	 * Has no default and stays null until setScreenRect, yet getScreenWidth, getScreenHeight and
	 * Stage.createStage all dereference it.
	 */
	private Rect screenRect;
	// Panning Position
	private Point panningPosition = new Point(0, 0);
	// Zoom Factor
	private float zoomFactor = 1.0f;
	
	/**
	 * Public and written by setTouchIdx; with no getter, readers access the field directly.
	 */
	public int mPenTouchIdx;
	
	/** Getters for data storage */
	public boolean isDebugMode() {
		return(isDebugMode);
	}
	
	public int getTouchBoxSize() {
		return touchBoxSize;
	}

	public void setTouchBoxSize(int touchBoxSize) {
		this.touchBoxSize = touchBoxSize;
	}
	
	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}
	
	public int getTouchTolerance() {
		return touchTolerance;
	}

	public void setTouchTolerance(int touchTolerance) {
		this.touchTolerance = touchTolerance;
	}
	
	public int getSelectedHitTolerance() {
		return selectedHitTolerance;
	}
	
	public void setSelectedHitTolerance(int selectedhitTolerance) {
		this.selectedHitTolerance = selectedhitTolerance;
	}
	
	public int getHitTolerance() {
		return hitTolerance;
	}
	
	public void setHitTolerance(int hitTolerance) {
		this.hitTolerance = hitTolerance;
	}
	
	public int getCanvasHeight(){
		return canvasRect.height();
	}
	
	public Rect getCanvasRect() {
		// Returns the stored Rect itself, so edits made by the caller change the canvas size seen
		// by every later reader.
		return canvasRect;
	}
	
	public int getCanvasWidth(){
		return canvasRect.width();
	}
	
	public int getScreenHeight(){
		return screenRect.height();
	}
	
	public Rect getScreenRect(){
		return screenRect;
	}
	
	public int getScreenWidth(){
		return screenRect.width();
	}
	
	public int getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}
	
	public int getTextColor() {
		return textColor;
	}

	public int getTextSize() {
		return textSize;
	}
	
	public int getEraseWidth() {
		return eraseWidth;
	}
	
	public int getFillColor() {
		return fillColor;
	}

	public int getFillWidth() {
		return fillWidth;
	}
	
	public Point getPanningPosition() {
		// Returns a copy, so callers cannot move the stored panning position by editing the
		// returned Point.
		return new Point(panningPosition);
	}
	
	public float getZoomFactor() {
		return zoomFactor;
	}
	
	/** Setters for data storage */
	public void setCanvasRect(Rect rect) {
		// Stores the caller's Rect by reference rather than copying it, unlike setPanningPosition.
		this.canvasRect = rect;
	}
	public void setScreenRect(Rect rect) {
		this.screenRect = rect;
	}
	
	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}
	
	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	public void setEraseWidth(int eraseWidth) {
		this.eraseWidth = eraseWidth;
	}
	
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setFillWidth(int fillWidth) {
		this.fillWidth = fillWidth;
	}
	
	public void setPanningPosition(Point panningPosition) {
		// Copies the argument, so later edits to the caller's Point leave the setting unchanged.
		this.panningPosition = new Point(panningPosition);
	}

	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	public void setPenType(int nType){
		penType = nType;
	}
	
	public int getPenType(){
		return penType;
	}
	public void setTouchIdx(int nPenTouchIdx) {
		this.mPenTouchIdx = nPenTouchIdx;
	}
	
	/** Setting Singleton Holder */
	public static Setting getInstance() {
		// The holder class is initialized on first access to INSTANCE, which creates the single
		// Setting. JVM class initialization runs once, even when first calls arrive concurrently.
		return SettingHolder.INSTANCE;
	}
	private static class SettingHolder {
		private final static Setting INSTANCE = new Setting();
	}
	
	/**
	 * Private, so getInstance is the only way to obtain a Setting.
	 */
	private Setting() {
	};	
}
