/*
 * Draws a route as a half-transparent stroked line over a map. On each non-shadow draw pass, every
 * GeoPoint in the direction's point list is projected to screen pixels with the map's current
 * projection, so the line follows panning and zooming.
 */
package com.cylazo.penmemo.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.cylazo.penmemo.util.Direction;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class PathOverlay extends Overlay {
	Direction	mDirection;
	Paint		mPaint;
	public PathOverlay (Direction dr, int color, int nWidth )
	{
		mDirection	= dr;
		mPaint		= new Paint( Paint.ANTI_ALIAS_FLAG );

		mPaint.setStrokeWidth(nWidth);
		// Half-transparent route in the given RGB colour
		mPaint.setColor(0x80000000|0x00FFFFFF&color);
		mPaint.setStyle(Paint.Style.STROKE);			// Stroke
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}
	public boolean draw (Canvas canvas, MapView mapView, boolean shadow, long when )
	{
		Projection	projection	= mapView.getProjection();
		
		// The map calls draw once with shadow true and once with it false, so the route is only
		// stroked once per frame.
		if (!shadow  && mDirection != null && mDirection.mPoints != null )
		{
			ArrayList<GeoPoint> points = mDirection.mPoints;
			int	nSize	= points.size();
			int	i;
			Point	p	= new Point();
			Path	route	= new Path();
			for (i=0 ; i < nSize ; i++ )
			{
				projection.toPixels( points.get(i), p );
				
				if ( i == 0 )
				{
					route.moveTo( p.x, p.y );
				}
				else
				{
					route.lineTo( p.x, p.y );
				}
			}
			
			canvas.drawPath(route, mPaint);
		}
	    return super.draw(canvas, mapView, shadow, when);
    }
	
}
