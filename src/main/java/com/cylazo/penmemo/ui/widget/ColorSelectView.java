/*
 * Shows a fixed palette of twenty colors as a grid of two rows of ten cells, and reports the
 * picked color to an InkMemo.OnColorChangedListener. onLayout sizes the cells and builds one
 * rectangle per color. Drawing, touch hit-testing and the indicator bitmaps all index that
 * rectangle list by the same position as colorSet. Touch picks a color directly, while the D-pad
 * moves a separate focus index that Enter copies into the selection. setInitialValue must run
 * before any touch or Enter, since each pick calls the listener directly.
 */
package com.cylazo.penmemo.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.InkMemo;

import java.util.ArrayList;

public class ColorSelectView extends View {

	/**
	 * Bound for D-pad focus moves; it equals the length of colorSet, so focusedItem stays a valid
	 * index into both arrays.
	 */
	private static final int COLOR_COUNT = 20;
	/**
	 * Inner size, set in onLayout with one pixel taken off each side for the frame.
	 */
	private int width = 0;
	private int height = 0;
	private float itemHeight = 0;
	private float paletteWidth = 0;

	/**
	 * Both are indices into colorSet and colorRegion; the selection is what was last reported to
	 * the listener, while the focus is moved only by the D-pad.
	 */
	private int seletedItem = 0;
	private int focusedItem = 0;

	/**
	 * About the color below
	 * 
	 * Normal Color Code R G B
	 * 
	 */
	private int[] colorSet = {
			Color.rgb(255, 0, 0), // Red,
			Color.rgb(255, 125, 1),
			Color.rgb(255, 255, 1), //Yellow
			Color.rgb(125, 255, 0),
			Color.rgb(0, 204, 255),
			Color.rgb(1, 137, 255),
			Color.rgb(2, 40, 115),
			Color.rgb(200, 0, 255), // Purple
			Color.rgb(127, 127, 127), // Gray
			Color.rgb(255, 255, 255),
			Color.rgb(148, 72, 0),
			Color.rgb(255, 209, 150),
			Color.rgb(162, 197, 0),
			Color.rgb(28, 167, 0),
			Color.rgb(0, 116, 25),
			Color.rgb(0, 0, 254),
			Color.rgb(126, 1, 255),
			Color.rgb(255, 98, 187),
			Color.rgb(199, 199, 199),
			Color.rgb(0, 0, 0), // Black
	};

	/**
	 * One rectangle per color, rebuilt on each size change; the first ten colors fill the top row
	 * and the rest fill the bottom row.
	 */
	private ArrayList<RectF> colorRegion = new ArrayList<RectF>();

	private InkMemo.OnColorChangedListener colorChangeListener = null;
	private Bitmap seleteBox = BitmapFactory.decodeResource(getResources(),
			R.drawable.color_indicator);
	private Bitmap focusBox = BitmapFactory.decodeResource(getResources(),
			R.drawable.color_focus_indicator);

	public ColorSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorSelectView(Context context) {
		super(context);
	}

	/**
	 * Places cell i in row i / 10 and column i % 10, offset by one pixel for the frame. With a
	 * view 302 pixels wide, width is 300 and paletteWidth is 30, so index 12 spans x from 61 to 91
	 * in the lower row.
	 */
	private void setColorRegion() {
		colorRegion.clear();
		for (int i = 0; i < colorSet.length; i++) {
			RectF rect;
			if (i < 10) {
				rect = new RectF(1 + paletteWidth * i, 1, 1 + paletteWidth
						* (i + 1), 1 + itemHeight);
			} else {
				rect = new RectF(1 + paletteWidth * (i - 10), 1 + itemHeight, 1
						+ paletteWidth * (i - 9), 1 + itemHeight * 2);
			}
			colorRegion.add(rect);
		}
	}

	public void setInitialValue(InkMemo.OnColorChangedListener l, int color) {
		colorChangeListener = l;
		setSelectBoxPos(color);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Cells are only recomputed when the bounds change; 2 is taken off each dimension for the
		// frame lines drawn in onDrawColorSet.
		if (changed) {
			width = right - left - 2;
			height = bottom - top - 2;
			paletteWidth = width / 10.0f;
			itemHeight = height / 2.0f;

			setColorRegion();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Only the 0..19 range is checked, not the row, so Left from index 10 lands on 9 at
			// the end of the top row.
			if (focusedItem - 1 >= 0 && focusedItem - 1 < COLOR_COUNT) {
				focusedItem -= 1;
				invalidate();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (focusedItem + 1 >= 0 && focusedItem + 1 < COLOR_COUNT) {
				focusedItem += 1;
				invalidate();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			// Up and Down jump ten places between rows. A move that would leave the grid falls
			// through to the default handling: Down from 13 would give 23, which is out of range.
			if (focusedItem - 10 >= 0 && focusedItem - 10 < COLOR_COUNT) {
				focusedItem -= 10;
				invalidate();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (focusedItem + 10 >= 0 && focusedItem + 10 < COLOR_COUNT) {
				focusedItem += 10;
				invalidate();
				return true;
			}
			break;

		case KeyEvent.KEYCODE_ENTER:
			// Enter commits the focused cell as the selection and reports its color.
			seletedItem = focusedItem;
			colorChangeListener.colorChanged(colorSet[seletedItem]);
			invalidate();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		onDrawColorSet(canvas);
		drawSeleteBox(canvas);
	}

	/**
	 * 
	 * Method name : onDrawColorSet Method explain : 이름이상하니 나중에 바꾸자
	 * [Description]
	 * 
	 * @param canvas
	 */

	private void onDrawColorSet(Canvas canvas) {
		canvas.save();

		Paint paint = new Paint();
		// Colors are painted in colorRegion order, so no cells are drawn before the first layout.
		for (int i = 0; i < colorRegion.size(); i++) {
			paint.setColor(colorSet[i]);
			canvas.drawRect(colorRegion.get(i), paint);
		}

		paint.setColor(0xFFBCBCBC);
		paint.setStrokeWidth(1);
		canvas.drawLine(0, 0, getWidth(), 0, paint);
		canvas.drawLine(0, 0, 0, getHeight(), paint);

		// The right and bottom lines sit one pixel in from the edge so they fall inside the view.
		canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), paint);
		canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);

		canvas.restore();
	}

	/**
	 * 
	 * Method name : drawSeleteBox Method explain : selete box 그리기
	 * 
	 * @param canvas
	 */

	private void drawSeleteBox(Canvas canvas) {
		Paint paint = new Paint();
		// Both indicators are drawn at the cell's top-left corner; the focus indicator is drawn
		// only while the view has focus.
		canvas.drawBitmap(seleteBox, colorRegion.get(seletedItem).left,
				colorRegion.get(seletedItem).top, paint);
		if (hasFocus()) {
			canvas.drawBitmap(focusBox, colorRegion.get(focusedItem).left,
					colorRegion.get(focusedItem).top, paint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setColor(ev.getX(), ev.getY());
			break;

		case MotionEvent.ACTION_MOVE:
			setColor(ev.getX(), ev.getY());
			break;

		case MotionEvent.ACTION_UP:
			setColor(ev.getX(), ev.getY());
			break;
		}

		// Every touch is consumed so the view keeps receiving the move and up events.
		return true;
	}

	/**
	 * 
	 * Method name : setColor Method explain : x,y 좌표를 가지고 컬러값을 구해 콜백한다.
	 * 
	 * @param x
	 * @param y
	 */

	private void setColor(float x, float y) {
		// RectF.contains includes the left and top edges but not the right and bottom, so a point
		// on a shared edge belongs to one cell, and points outside the grid change nothing. Every
		// move event reports the color again, even when the cell is unchanged.
		for (int i = 0; i < colorRegion.size(); i++) {
			if (colorRegion.get(i).contains(x, y)) {
				int color = colorSet[i];
				seletedItem = i;
				colorChangeListener.colorChanged(color);
				invalidate();
			}
		}
	}

	/**
	 * 
	 * Method name : setSelectBoxPos Method explain : 현재 컬러값에 따른 selete box
	 * position 을 정해준다.
	 * 
	 * @param color
	 */

	public void setSelectBoxPos(int color) {
		// These two colors are shown with the black box selected
		if (color == PenTypePreView.ColorEmbossBlack || color == PenTypePreView.ColorEmbossBlack2) {
			color = 0xFF000000;
		}
		// The colors in colorSet are distinct, so at most one index matches; if none does, the
		// previous selection stays. No redraw is requested here.
		for (int i = 0; i < colorSet.length; i++) {
			if (color == colorSet[i]) {
				seletedItem = i;
			}
		}
	}
}
