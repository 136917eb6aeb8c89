/*
 * Immutable latitude and longitude pair, and clone builds a new instance with the same values.
 */
package com.cylazo.sketchmemo_engine.data;

public class GPSData implements Cloneable {

	public final float mLatitude;
	public final float mLongitude;

	public GPSData(float latitude, float longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public Object clone() {
		return new GPSData(mLatitude, mLongitude);
	}
}
