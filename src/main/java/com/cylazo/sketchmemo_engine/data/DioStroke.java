/*
 * Records one pen stroke: its type, color and width, the points it passes through with matching
 * timestamps, and a bounding rectangle. addPoint(Point, long) adds to both lists, while the
 * one-argument forms add to one list only, so getTimeStamp(i) matches getPoint(i) only as long as
 * points and times are added together.
 */
package com.cylazo.sketchmemo_engine.data;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class DioStroke {
	public enum StrokeType {
		PEN("pen"), FILL("fill"), ERASE("erase");
		public final String val;
		StrokeType(String s) { val = s; }
	};
	
	public final StrokeType type;
	public final int color;
	public final int width;
	private ArrayList<Point> point;
	private ArrayList<Long> timestamp;
	private Rect rect;
	
	public DioStroke(StrokeType t, int c, int w) {
		type = t;
		color = c;
		width = w;
		point = new ArrayList<Point>();
		timestamp = new ArrayList<Long>();
		rect = null;
	}
	
	public DioStroke(StrokeType t, int c, int w, Point p, long time) {
		this(t, c, w);
		addPoint(p, time);
	}
	
	/**
	 * Matches the type name ignoring case; "erase" and any other string become PEN, and unlike the
	 * enum constructors this one starts with an empty Rect instead of null.
	 */
	public DioStroke(String t, int c, int w) {
		if ( StrokeType.PEN.val.equalsIgnoreCase(t) ) {
			type = StrokeType.PEN;
		} else if ( StrokeType.FILL.val.equalsIgnoreCase(t) ) {
			type = StrokeType.FILL;
		} else {
			type = StrokeType.PEN;
		}
		color = c;
		width = w;
		point = new ArrayList<Point>();
		timestamp = new ArrayList<Long>();
		rect = new Rect();
	}
	
	public Rect setRect(RectF r) {
		rect = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
		
		return rect;
	}
	
	public Rect getRect() {
		return rect;
	}
	
	/**
	 * Moves every point in place along with the rectangle, so the rectangle must be set first when
	 * an enum constructor was used.
	 */
	public void offset(int x, int y) {
		int nSize = point.size();
		for (int i = 0; i < nSize; i++) {
			point.get(i).offset(x, y);
		}
		
		rect.offset(x, y);
	}
	
	public void addPoint(Point p) {
		point.add(p);
	}
	
	public void addTimeStamp(long time) {
		timestamp.add(time);
	}
	
	public void addPoint(Point p, long time) {
		point.add(p);
		timestamp.add(time);
	}
	
	public Point getPoint(int i) {
		return point.get(i);
	}
	
	public long getTimeStamp(int i) {
		return timestamp.get(i);
	}
	
	public int size() {
		return point.size();
	}
	
	
}
