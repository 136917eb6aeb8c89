// Stand-in for the Google Maps v1 add-on: no map tiles are fetched. The view draws a plain
// background and its overlays, with a simple equirectangular projection (256 * 2^zoom pixels
// for 360 degrees on both axes) about its centre; a drag pans it and a tap goes to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * These three do nothing here: no zoom controls appear and satellite imagery is never drawn,
	 * unlike the add-on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Fixed here, while the add-on answers the deepest zoom its map data has at the centre.
	 */
	public int getMaxZoomLevel() {
		return 21;
	}

	private double pixelsPerDegree() {
		return 256.0 * (1 << zoom) / 360.0;
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() / pixelsPerDegree() * 1E6);
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() / pixelsPerDegree() * 1E6);
	}

	public Projection getProjection() {
		// Latitude maps linearly to pixels here, while the add-on uses a Mercator projection that
		// stretches it towards the poles.
		return new Projection() {
			public GeoPoint fromPixels(int x, int y) {
				double scale = pixelsPerDegree();
				return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2) / scale * 1E6),
						(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2) / scale * 1E6));
			}

			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double scale = pixelsPerDegree();
				out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale);
				out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale);
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEAE6DA);
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true, when);
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				dragging = true;
			}
			if (dragging) {
				center = getProjection().fromPixels(getWidth() / 2 - (int) (event.getX() - lastX),
						getHeight() / 2 - (int) (event.getY() - lastY));
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).onTap(point, this)) {
						break;
					}
				}
				invalidate();
			}
			break;
		}
		return true;
	}
}
