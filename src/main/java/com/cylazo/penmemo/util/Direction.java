package com.cylazo.penmemo.util;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse response from Google Directions API
 */ 
public class Direction
{

	public class Route
	{
		public static final int ROUTE_TYPE_LEGS         = 0;
		public static final int ROUTE_TYPE_DRIVING 		= 1;
		public static final int ROUTE_TYPE_BICYCLING    = 2;

		GeoPoint startPoint;
		GeoPoint endPoint;

		int duration;
		long distance;
		int type;
	}

	public String copyrights;
	public ArrayList<GeoPoint> mPoints;
	public Direction(StringBuilder response) throws Exception
	{
        try
        {
            JSONObject jObject = new JSONObject(response.toString());

            boolean mStatus = jObject.getString("status").equals("OK");
            if(mStatus ){
                 // Get the overview routes
                 JSONArray mRoutes	= new JSONArray(jObject.getString("routes"));
                JSONObject mRoutes2 = mRoutes.getJSONObject(0);
                // Get the copyrights
                 copyrights = mRoutes2.getString("copyrights");
    
                // Get the overview path
                JSONObject mPathOverView = mRoutes2.getJSONObject("overview_polyline");
    
                // decode the mPoints
                mPoints = decode_line(mPathOverView.getString("points"));
            }else {
                throw new Exception("Path not found");
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
	}


    public ArrayList<GeoPoint> decode_line(String encoded) {


        int len = encoded.length();
        int index = 0;
        ArrayList<GeoPoint> latlng = new ArrayList<>();
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Each character minus 63 carries 5 payload bits, lowest group first. A value with
                // bit 0x20 set means more groups follow for the same number.
                b = encoded.codePointAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            int dlat;
            // Applies zigzag sign decoding, where an odd result is negative. For example, result 3
            // gives ~1 = -2, and result 4 gives 2.
            if((result & 1) == 1)
                dlat = ~(result>>1);
            else
                dlat = (result >> 1);


            // Encoded values are deltas, so lat and lng accumulate a running position from point
            // to point.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.codePointAt(index++) - 63;

                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);

            int dlng;
            if((result & 1) == 1)
                dlng = ~(result >> 1);
            else
                dlng = result>>1;

            lng += dlng;

            // The polyline format stores degrees times 1e5, while GeoPoint takes microdegrees
            // (1e6), hence the factor 10.
            GeoPoint p = new GeoPoint(
                    (lat * 10),
                    (lng * 10));
            latlng.add(p);

        }

        return latlng;
    }
	
}
