/*
 * Pairs a GeoPoint with a name string in public fields set by the constructor.
 */
package com.cylazo.penmemo.util;

import com.google.android.maps.GeoPoint;

public class MapSearchedData 
{
	public MapSearchedData(GeoPoint point, String name)
	{
		this.point	= point;
		this.name	= name;
	}
	
	public GeoPoint point;
	public String name;
}
