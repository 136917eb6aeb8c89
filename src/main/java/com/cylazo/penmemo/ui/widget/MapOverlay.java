/*
 * Draws one marker drawable centred on the projected position of the last location given to
 * setLocation. The default marker is loaded on the first draw, because its resources come from the
 * MapView passed to draw.
 */
package com.cylazo.penmemo.ui.widget;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.cylazo.penmemo.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws the my-location mark, centred on the last location set; nothing before one is set. With
 * no marker given, R.drawable.mylocation is used.
 */
public class MapOverlay extends Overlay {

	private Drawable mMarker;
	private Location mLocation;

	public MapOverlay(Drawable marker) {
		mMarker = marker;
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skipping the shadow pass draws the marker once per frame; a null location draws nothing.
		if (shadow || mLocation == null) {
			return;
		}
		if (mMarker == null) {
			mMarker = mapView.getResources().getDrawable(R.drawable.mylocation);
			// Bounds centred on the origin put the marker's middle on the point after the canvas
			// is translated; a marker given to the constructor keeps its own bounds.
			mMarker.setBounds(-mMarker.getIntrinsicWidth() / 2, -mMarker.getIntrinsicHeight() / 2,
					mMarker.getIntrinsicWidth() / 2, mMarker.getIntrinsicHeight() / 2);
		}
		// GeoPoint takes microdegrees: a latitude of 37.5663 becomes 37566300, the cast truncating
		// toward zero.
		Point p = mapView.getProjection().toPixels(new GeoPoint((int) (mLocation.getLatitude() * 1E6),
				(int) (mLocation.getLongitude() * 1E6)), null);
		// save and restore undo the translation, so overlays drawn after this one use unshifted
		// coordinates.
		canvas.save();
		canvas.translate(p.x, p.y);
		mMarker.draw(canvas);
		canvas.restore();
	}
}
