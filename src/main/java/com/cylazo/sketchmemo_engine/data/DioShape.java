/*
 * Describes one vector shape (polygon, circle or line) with outline and fill colors, arrow types
 * for each line end, a rate, an accumulated rotation angle and the StrokeSprite that draws it;
 * each enum carries its lowercase name in val.
 */
package com.cylazo.sketchmemo_engine.data;

import android.graphics.Color;

import com.cylazo.diodraw.sprites.StrokeSprite;

public class DioShape {
	public enum ShapeType {
		POLYGON("polygon"), CIRCLE("circle"), LINE("line"); 
		public final String val;
		ShapeType(String s) { val = s; }
	};
	public enum LineArrowType {
		NONE("none"), ARROW("arrow"), OPENARROW("openarrow");
		public final String val;
		LineArrowType(String s) { val = s; }
	};
	
	public final ShapeType type;
	/**
	 * Black is only the field default; the constructor always overwrites it with the given color,
	 * while the fill color starts at 0.
	 */
	private int color = Color.BLACK;
	private int fillcolor;
	private LineArrowType linehead = LineArrowType.NONE;
	private LineArrowType lineend = LineArrowType.NONE;
	private float rate;
	
	private double rotateAngle;
	
	public StrokeSprite stroke;
	
	public DioShape(ShapeType t, int c) {
		type = t;
		color = c;
	}
	
	
	public void setRate(float r) {
		rate = r;
	}
	
	public float getRate() {
		return rate;
	}
	
	public void setColor(int c) {
		color = c;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setFillColor(int color) {
		fillcolor = color;
	}
	
	public int getFillColor() {
		return fillcolor;
	}
	
	public void setArrowHeadType(LineArrowType type) {
		linehead = type;
	}
	
	public void setArrowEndType(LineArrowType type) {
		lineend = type;
	}

    public LineArrowType getHeadArrowType()
    {
        return linehead;
    }

    public LineArrowType getEndArrowType()
    {
        return lineend;
    }

	/**
	 * Adds to the stored angle instead of replacing it, so rotate(30) then rotate(15) leaves 45.
	 */
	public void rotate(double angle) {
		rotateAngle += angle;
	}
}
