/*
 * Shows a map screen on which the user sees their own position, searches for places, picks a start
 * and an end, draws a route between them and can capture the map as an image for the calling
 * activity. onCreate builds the map and action bar, and onResume calls findLocation, which
 * registers the two location listeners and, on its first run, sets up the controller and overlays.
 * Background threads do the place search (parsed by kmlParsing) and the route download (in
 * DrawPath), and report back through mHandler on the UI thread. Route results carry a request
 * number checked against startThread, and mDirection is shared between the route thread, the
 * handler and the capture button.
 */
package com.cylazo.penmemo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.widget.MapItemizedOverlay;
import com.cylazo.penmemo.ui.widget.MapOverlay;
import com.cylazo.penmemo.ui.widget.PathOverlay;
import com.cylazo.penmemo.util.Direction;
import com.cylazo.penmemo.util.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DioMapview extends MapActivity implements MapItemizedOverlay.OnPositionSelectListener {
	/**
	 * Message codes handled by mHandler. The listeners, the search parse and the route thread post
	 * them, and onPause drops any still queued.
	 */
	private final static int MOVE_TO_MYLOCATION = 10001;
	private final static int SUCCESS_FIND_PATH = 10002;
	private final static int MAP_ROUTE_ERROR = 10003;
	private final static int MAP_POS_ERROR = 10004;
	private final static int MOVE_TO_GEOPOINT = 10005;
	
	/**
	 * Set only when onDestroy runs while finishing, and cleared again by doInitMapView. While set,
	 * findLocation skips adding overlays.
	 */
	private boolean bFinished = false;

	private MapOverlay mMyLocationOverlay;
	private MapController mMapCtrl;
	private MapItemizedOverlay mMapItemOverlay;
	private MapView mMapView;
	private PathOverlay mPathOverlay;
	private TextView mCopyRight;
	private Direction mDirection;
	private RelativeLayout mMyLocationBtn;
	private SearchView mSearchView;
	private Menu mMenu;
	
	private LocationManager mLocationManager;
	private List<Overlay> mOverlays;
	/**
	 * Becomes true at the first valid fix so that the map centres on the user automatically once.
	 * Nothing here resets it.
	 */
	private boolean m_firstFind;
	
	/**
	 * Each search thread replaces both before calling response(), which reads them, so response()
	 * must only run after they are assigned.
	 */
	private HttpGet mHttpGet;
    private DefaultHttpClient mHttpClient;
	
	/**
	 * Route request counter. DrawPath increments it per request, and the handler draws a result
	 * only when its stamped number still equals this value.
	 */
	private int startThread = 0;

	// ---------------------------------------------
	// Overrided functions.
	// ---------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		doInitMapView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup runs only when the activity is really finishing, so a teardown without finishing
		// keeps the map state and listeners as they are.
		if (isFinishing()) {
			bFinished = true;
			release();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listener removal is wrapped per listener so that a failure on one provider still lets
		// the other be removed.
		if (mLocationManager != null) {
			for (int i = 0; i < mLocationListeners.length; i++) {
				try {
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
				}
			}
		}
		
		// Drops queued results so that a location, route or search message cannot act on the map
		// while the screen is paused.
		mHandler.removeMessages(MOVE_TO_MYLOCATION);
		mHandler.removeMessages(SUCCESS_FIND_PATH);
		mHandler.removeMessages(MAP_ROUTE_ERROR);
		mHandler.removeMessages(MAP_POS_ERROR);
		mHandler.removeMessages(MOVE_TO_GEOPOINT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are registered again on every resume because onPause removed them.
		findLocation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Enter while the search field has focus, or the hardware search key, opens the search
		// view and keyboard. The key is consumed so it goes no further.
		if ((keyCode == KeyEvent.KEYCODE_ENTER && mSearchView.isFocused())
				|| (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchView, 0);
			mSearchView.setIconified(false);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Also called from onCreate before any location work. It only inflates the layout and fetches
	 * services; the controller and overlays are built later in findLocation.
	 */
	public void doInitMapView() {
		bFinished = false;

		setContentView(R.layout.mapview);
		makeActionBarLayout();

		mMapView = (MapView)findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setSatellite(false);

		mCopyRight = (TextView)findViewById(R.id.copyright);

		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}

	public void release() {
		try {
			// Uses reflection to reach MapActivity's private mConfig object and set its context
			// field to null, so that object no longer points at this activity. Any reflection
			// failure is ignored.
			Field mConfigField = MapActivity.class.getDeclaredField("mConfig");
			mConfigField.setAccessible(true);			
			Object mConfig = mConfigField.get(this);
			if(mConfig != null) {				
				Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
				mConfigContextField.setAccessible(true);
				mConfigContextField.set(mConfig, (Object) null);
			}			
		} catch(Exception e) {
		}		
		
		if (mMenu != null) {
			mMenu.clear();
			mMenu = null;
		}
		
		// A null mMapCtrl is what findLocation treats as "not set up yet".
		mMapCtrl = null;

		mMapItemOverlay.dispose();
		mMapItemOverlay = null;

		if (mOverlays != null) {
			mOverlays.clear();
			mOverlays = null;
		}

		mLocationListeners = null;

		mMapView = null;
	}

	// ---------------------------------------------
	// Location listener.
	// ---------------------------------------------
	public boolean findLocation() {
		if (mLocationManager != null) {
			try {
				// Index 1 is the network listener and index 0 the GPS listener, matching the order
				// in mLocationListeners. Both use a one-second interval and zero minimum distance.
				// Security or unknown-provider errors are swallowed so the other provider is still
				// tried.
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListeners[1]);
	        } catch (java.lang.SecurityException ex) {
	        } catch (IllegalArgumentException ex) {
	        }
        
	        try {
	        	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListeners[0]);
	        } catch (java.lang.SecurityException ex) {
	        } catch (IllegalArgumentException ex) {
	        }
		}
		
		Location loc = null;
		// Takes the first listener with a valid fix, so GPS wins over network when both have one.
		for (int i = 0; i < mLocationListeners.length; i++) {
	    	loc = mLocationListeners[i].current();
	    	if (loc != null) {
	    		break;
	    	}
	    }
		
		// The overlay is created before any fix arrives because the listeners and the fallback
		// below write into it.
		if (mMyLocationOverlay == null) {
			mMyLocationOverlay = new MapOverlay(null);
		}
		
		if (loc != null && !bFinished) {
			double lat = loc.getLatitude();
			double lon = loc.getLongitude();
			
			boolean isDataExist = !(lat == 0d && lon == 0d);
			
			if (!isDataExist) {
				Toast.makeText(this, R.string.map_gps_error, Toast.LENGTH_SHORT).show();
			}
		} else if (loc == null) {
			// With no live fix, falls back to the last known GPS location, then the last known
			// network one. A result of exactly 0,0 is treated as no data and shows the GPS error
			// toast.
			loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			double lat = loc == null ? 0d : loc.getLatitude();
			double lon = loc == null ? 0d : loc.getLongitude();
			boolean isDataExist = !(lat == 0d && lon == 0d);
			
			if (isDataExist) {
				mMyLocationOverlay.setLocation(loc);
			} else {
				Toast.makeText(this, R.string.map_gps_error, Toast.LENGTH_SHORT).show();
			}

		}

		// Runs only on the first call after creation or release: zoom level 16, the own-location
		// overlay first, then the item overlay that holds searched and picked positions.
		if (mMapCtrl == null) {
            mMapCtrl = mMapView.getController();
			mMapView.setSatellite(false);
			mMapView.displayZoomControls(false);
			mMapCtrl.setZoom(16);

            mOverlays = mMapView.getOverlays();

			if (!bFinished) {
				mOverlays.add(mMyLocationOverlay);

				Drawable marker = getResources().getDrawable(R.drawable.marker);
				// Bounds of -16,-32 to 16,0 make a 32 by 32 marker whose bottom centre sits on the
				// point.
				marker.setBounds(-16, -32, 16, 0);
				if (mMapItemOverlay == null) {
					mMapItemOverlay = new MapItemizedOverlay(marker, this);
					mMapItemOverlay.setOnPositionSelectListener(this);
					mOverlays.add(mMapItemOverlay);

					mMapItemOverlay.setMode(0);
				}
			}
		}

		mMapView.postInvalidate();

		return true;
	}

	/**
	 * The whole request runs on a new thread so the network call stays off the UI thread. Results
	 * and errors return through mHandler.
	 */
	public void doSearchAddress(final String query) {
		new Thread() {
			public void run() {
				// The interface language is sent as hl, so place names come back in that language.
				String language = getResources().getConfiguration().locale.getLanguage();
				Projection proj = mMapView.getProjection();
				GeoPoint curGeoPoint = proj.fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
				mMapView.getProjection().fromPixels(0, 0);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("q", query));
				// sll is the centre of the visible map and sspn its span, both in degrees. For
				// example, a centre latitudeE6 of 37566000 becomes 37.566.
				params.add(new BasicNameValuePair("sll", (curGeoPoint.getLatitudeE6() / 1e6) + "," + (curGeoPoint.getLongitudeE6() / 1e6)));
				params.add(new BasicNameValuePair("sspn", (mMapView.getLatitudeSpan() / 1e6) + "," + (mMapView.getLongitudeSpan() / 1e6)));
				params.add(new BasicNameValuePair("output", "kml"));
				params.add(new BasicNameValuePair("hl", language));

				try {
					URI host = URI.create(mapsUrl());
					// Only the scheme, host and port are taken from mapsUrl(). The path is always
					// /maps and the query is the UTF-8 form-encoded parameters.
					URI uri = URIUtils.createURI(host.getScheme(), host.getHost(), host.getPort(), "/maps", URLEncodedUtils.format(params, "UTF-8"), null);
					mHttpClient = new DefaultHttpClient();
	                mHttpGet = new HttpGet();
					String response = response(uri);

	                // A result that arrives after the screen began finishing is dropped. Any
	                // exception, including HTTP error statuses raised by the response handler, is
	                // only printed, and the user sees no message.
	                if (!isFinishing()) {
	                	if (response == null) {
	                		mHandler.post(new Runnable() {
	                			public void run() {
	                				Toast.makeText(DioMapview.this, R.string.map_search_not_response, Toast.LENGTH_LONG).show();
	                			}
	                		});
	                	} else {
	                		kmlParsing(response);
	                	}
	                }
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // end run
		}.start();

	}
	
	
	/**
	 * The maps host: the system property penmemo.google.url when it is set, else Google's own.
	 */
	private static String mapsUrl() {
		return System.getProperty("penmemo.google.url", "https://maps.google.com");
	}

	/**
	 * BasicResponseHandler returns the response body as text and throws for an error status, so
	 * the caller gets either the body or an exception.
	 */
	public String response(URI uri) throws Exception {
		  mHttpGet.setURI(uri);
		  ResponseHandler<String> responseHandler = new BasicResponseHandler();
		  return mHttpClient.execute(mHttpGet, responseHandler);
	}
	
	
	/**
	 * Reverse-geocodes the point at the centre of the map view and returns at most one address,
	 * with its lines joined by spaces.
	 */
	public String getCurrentAddrString() {
		int w = mMapView.getWidth();
		int h = mMapView.getHeight();
		Projection proj = mMapView.getProjection();
		GeoPoint curGeoPoint = proj.fromPixels(w / 2, h / 2);

		Geocoder coder = new Geocoder(this);
		List<Address> address = null;
		String curAddr = "";
		try {
			address = coder.getFromLocation(curGeoPoint.getLatitudeE6() / 1e6, curGeoPoint.getLongitudeE6() / 1e6, 1);
			if (address != null && !address.isEmpty()) {
				// getMaxAddressLineIndex is inclusive, hence the +1. Three lines a, b, c give "a b
				// c " with a trailing space.
				for ( int i = 0; i < address.get(0).getMaxAddressLineIndex() + 1; i++ )
					curAddr += address.get(0).getAddressLine(i) + " ";
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// An empty result, whether from no match or an IOException, is replaced by a fixed place
		// name, so the method never returns an empty string.
		if( curAddr.isEmpty() )
			curAddr = "서울";

		return curAddr;
	}

	
	/**
	 * Called on the search thread. It pulls each placemark's name and coordinates out of the KML
	 * text, centres the map on the first one and hands all of them to the UI thread.
	 */
	public void kmlParsing(String response) {
		final ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

		// Without DOTALL, "." does not match newlines, so a placemark is found only when its whole
		// element sits on one line.
		Pattern p = Pattern.compile("<Placemark>(.*?)</Placemark>");
		Matcher mat = p.matcher(response);

		String name = "";
		int cnt = 0;
		double lat;
		double lon;
		while (mat.find()) {
  
			cnt++;

			p = Pattern.compile("(?<=<name>).+(?=</name>)");
			Matcher matName = p.matcher(mat.group());

			// The find() result is not checked. If a placemark has no name or coordinates, group()
			// throws, the exception ends up in doSearchAddress's catch, and no results are shown.
			matName.find();
			name = matName.group();

			if (name.contains("&#39;"))
				name = name.replace("&#39;", "'");
			else if (name.contains("&amp;"))
				name = name.replace("&amp;", "&");
			else if (name.contains("&lt;"))
				name = name.replace("&lt;", "<");
			else if (name.contains("&gt;"))
				name = name.replace("&gt;", ">");
			else if (name.contains("&apos;"))
				name = name.replace("&apos;", "'");
			else if (name.contains("&quot;"))
				name = name.replace("&quot;", "\"");

			p = Pattern.compile("(?<=<coordinates>).+(?=</coordinates>)");
			Matcher matCoord = p.matcher(mat.group());

			matCoord.find();
			String coord = matCoord.group();
			// KML coordinates are ordered longitude, latitude, altitude. "126.978,37.566,0" gives
			// lat 37566000 and lon 126978000 after scaling, truncated to int microdegrees.
			String tmp[] = coord.split(",");
			lat = Double.parseDouble(tmp[1]) * 1e6;
			lon = Double.parseDouble(tmp[0]) * 1e6;

			GeoPoint geoPoint = new GeoPoint((int) lat, (int) lon);

			// Only the first placemark moves the map.
			if (cnt == 1 && ! isFinishing()) {
				Message msg = mHandler.obtainMessage(MOVE_TO_GEOPOINT, geoPoint);
				mHandler.sendMessage(msg);
			}

			overlayItems.add(new OverlayItem(geoPoint, "SERCHED_SPOT", name));
		}

		// The parse runs on the search thread; the toast and the map changes run on the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				showSearchResult(overlayItems);
			}
		});
	}

	/**
	 * Runs on the UI thread. An empty list shows the "no result" toast. Otherwise it zooms to four
	 * levels below the maximum and adds the items as markers.
	 */
	private void showSearchResult(ArrayList<OverlayItem> overlayItems) {
		if( overlayItems.size() <= 0 ) {
			Toast.makeText(DioMapview.this, R.string.map_search_not_result, Toast.LENGTH_LONG).show();
			return ;
		}
		
		else if (!isFinishing()) {
			MapController mc = mMapView.getController();  
			mc.setZoom(mMapView.getMaxZoomLevel() - 4);

			Drawable marker = this.getResources().getDrawable(R.drawable.marker);
			marker.setBounds(-16, -32, 16, 0);
			
			// The fallback overlay created here gets no position-select listener, unlike the one
			// built in findLocation.
			if( mMapItemOverlay == null ) {
				mMapItemOverlay = new MapItemizedOverlay(marker, DioMapview.this);				
				mOverlays.add(mMapItemOverlay);
				mMapItemOverlay.setMode(0);
			}
			
			mMapItemOverlay.insertSearchResult(overlayItems);
		}

         
	}

	/**
	 * The order matters: index 0 is GPS and index 1 is network. findLocation registers them by
	 * index, and every lookup loop prefers index 0.
	 */
	LocationListener[] mLocationListeners = 
		new LocationListener[] {
			new LocationListener(LocationManager.GPS_PROVIDER),
        	new LocationListener(LocationManager.NETWORK_PROVIDER) 
		};

	/**
	 * Keeps the last fix from one provider and reports it through current() only while the
	 * provider is considered usable.
	 */
	private class LocationListener implements android.location.LocationListener {
		boolean mValid = false;
        Location mLastLocation;
        String mProvider;

        public LocationListener(String provider) {
        	mProvider = provider;
        	mLastLocation = new Location(mProvider);
        }

        public void onLocationChanged(Location newLocation) {
            Double latitude = newLocation.getLatitude();
            Double longitude = newLocation.getLongitude();
            // Fixes at exactly 0,0 are ignored, so they never become valid or move the map.
            if (latitude.doubleValue() != 0.0 || longitude.doubleValue() != 0.0) {
        		if (LocationManager.GPS_PROVIDER.equals(mProvider)) {
        		}
        		mLastLocation.set(newLocation);

	            // The first valid fix from either provider asks the handler to centre on it and
	            // enables the my-location button there.
	            if (!m_firstFind) {
	            	mHandler.sendEmptyMessage(MOVE_TO_MYLOCATION);
	            	m_firstFind = true;
	            }

	            mMyLocationOverlay.setLocation(newLocation);
	            mValid = true;
            }
        }

        public void onProviderEnabled(String provider) {
        }

        /**
         * A disabled provider stops current() from returning a location until a new fix arrives.
         */
        public void onProviderDisabled(String provider) {
        	mValid = false;
        }

        /**
         * Out of service or temporarily unavailable also invalidates the fix. AVAILABLE leaves
         * mValid unchanged.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
	            case LocationProvider.OUT_OF_SERVICE:
	            case LocationProvider.TEMPORARILY_UNAVAILABLE:
	            	mValid = false;
	            	if (LocationManager.GPS_PROVIDER.equals(provider)) {
	            	}
	            break;
            }
        }

        /**
         * Returns null until a valid fix has arrived and after the provider became unusable.
         */
        public Location current() {
        	return mValid ? mLastLocation : null;
        }
    };

	/**
	 * Built as a field of an activity that is created on the main thread, so messages from the
	 * listeners and worker threads are handled on the UI thread. Messages that arrive while
	 * finishing are ignored.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (isFinishing()) {
                return;
            }

            if (msg.what == MOVE_TO_MYLOCATION) {
                Location loc = null;
                for (int i = 0; i < mLocationListeners.length; i++) {
                	loc = mLocationListeners[i].current();
                	if (loc != null) {
                		break;
                	}
                }
                if (loc != null) {
            		mMyLocationBtn.setEnabled(true);
        			// Degrees are scaled to microdegrees. For example, 37.5665 becomes 37566500.
        			GeoPoint point = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
        			mMapCtrl.animateTo(point);
                }
            } // end if
            else if( msg.what == MOVE_TO_GEOPOINT ) {
            	if( mMapCtrl != null )
            		mMapCtrl.animateTo((GeoPoint) msg.obj);  } 
            else if (msg.what == SUCCESS_FIND_PATH) {
        		// A route result is applied only if no newer DrawPath request has started since.
        		// Otherwise it is ignored.
        		int threadID = msg.getData().getInt("threadID");
        		if (threadID == startThread) {
        			if (mPathOverlay != null) {
        				mOverlays.remove(mPathOverlay);
        			}
            
        			// Replaces any earlier route with a red, width-5 path built from mDirection,
        			// which the route thread set just before sending this message.
        			mPathOverlay = new PathOverlay(mDirection, Color.RED, 5);
        			mOverlays.add(mPathOverlay);
            
        			mMapView.postInvalidate();
        			mCopyRight.setText(mDirection.copyrights);
        		}
        	} // end else if
            else if (msg.what == MAP_ROUTE_ERROR) {
            	Toast.makeText(DioMapview.this, R.string.map_route_error, Toast.LENGTH_LONG).show();
            } // end else if
            else if (msg.what == MAP_POS_ERROR) {
            	Toast.makeText(DioMapview.this, R.string.map_pos_error, Toast.LENGTH_LONG).show();
            }
        } // end handleMessage()
    };
    
    /**
     * Nothing here runs when there is no action bar. In that case mSearchView and mMyLocationBtn
     * stay null, although onKeyDown and the handler use them.
     */
    private void makeActionBarLayout() {
    	ActionBar mActionBar = getActionBar();
    	View mCustomView;
    	LinearLayout captureBtn;
    	if (mActionBar != null) {
    		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
    				| ActionBar.DISPLAY_SHOW_CUSTOM
    				| ActionBar.DISPLAY_SHOW_HOME);
    		mActionBar.setDisplayUseLogoEnabled(true);
    		mActionBar.setDisplayHomeAsUpEnabled(true);
    		// actionBar title set
    		Utils.getTitleView(DioMapview.this).setFocusable(false);
    		Utils.getTitleView(DioMapview.this).setTextColor(Color.parseColor("#FFdb9d3b"));
    		Utils.getTitleView(DioMapview.this).setShadowLayer(1.0f, 0, -1, Color.parseColor("#FF000000"));
    		Utils.getTitleView(DioMapview.this).setTextSize(18.0f);
    		mActionBar.setTitle(getString(R.string.app_name));
    		// actionBar custom view inflate
    		mCustomView = getLayoutInflater().inflate(R.layout.action_bar_map, null);

    		mMyLocationBtn = (RelativeLayout) mCustomView.findViewById(R.id.mylocation);
    		mMyLocationBtn.setOnClickListener(myLocationBtnOnClickListener);
    		// Stays disabled until the handler receives the first valid location.
    		mMyLocationBtn.setEnabled(false);

    		mSearchView = (SearchView)mCustomView.findViewById(R.id.map_search_view);
    		// The search button, the query plate and the plate's search and clear icons are
    		// reached by their framework ids.
    		ImageView searchBtn = (ImageView)MemoList.searchPart(mSearchView, "search_button");
    		LinearLayout.LayoutParams lparam =
    				(LinearLayout.LayoutParams)searchBtn.getLayoutParams();
    		// A width of 64 pixels, applied through the existing LinearLayout params of the search
    		// button.
    		lparam.width = 64;
    		searchBtn.setLayoutParams(lparam);
    		searchBtn.setImageResource(R.drawable.penmemo_topmenu_ic_search);
    		searchBtn.setBackgroundResource(R.drawable.drawable_actionbar_ic_bg);
    		searchBtn.setFocusable(false);

    		MemoList.searchPart(mSearchView, "search_plate").setBackgroundResource(R.drawable.drawable_searchview_field);
    		ImageView searchIcon = (ImageView)MemoList.searchPart(mSearchView, "search_mag_icon");
    		searchIcon.setImageResource(R.drawable.ic_search_api_holo_light);
    		searchIcon.setFocusable(true);
    		ImageView closeBtn = (ImageView)MemoList.searchPart(mSearchView, "search_close_btn");
    		closeBtn.setImageResource(R.drawable.ic_clear_search_api_holo_light);
    		closeBtn.setFocusable(true);
    		
    		// set listener for search
    		mSearchView.setOnQueryTextListener(mQueryTextListener);
    		mSearchView.setOnCloseListener(mSearchCloseListener);
    		// set text for query hint
    		mSearchView.setQueryHint(getString(R.string.search));
    		// ActionBar view layout
    		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
    				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
    		// Puts the search view, location button and capture button on the right side of the
    		// action bar.
    		lp.gravity = Gravity.RIGHT;
    		mActionBar.setCustomView(mCustomView,lp);
    		// capture button
    		captureBtn = (LinearLayout) mCustomView.findViewById(R.id.capture_btn);
    		captureBtn.setOnClickListener(captureBtnOnClickListener);
    	}
    }

    public SearchView.OnCloseListener mSearchCloseListener = new SearchView.OnCloseListener() {
		@Override
		public boolean onClose() {
			boolean isClosed = false;
			// A non-blank query is cleared and true is returned, which keeps the search view open.
			// With an empty query, false lets the view collapse as usual.
			if (mSearchView.getQuery().toString().trim().length() > 0) {
				mSearchView.setQuery("", true);
				isClosed = true;
			}
			return isClosed;
		}
	};

	public SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Hides the keyboard and empties the field before the search thread starts. The query
			// is already held in the parameter. Returning false keeps the default submit handling.
			if (query != null) {
				InputMethodManager inputManager =
						(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				mSearchView.setQuery("", true);
				mSearchView.clearFocus();
				doSearchAddress(query);
			}
			return false;
		}
	};
	
	private View.OnClickListener captureBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            mMapView.setDrawingCacheEnabled(true); 
            int canvasWidth = 704;
            int canvasHeight = 529;
			// The right and bottom of the Rect hold a width and a height, not edges, because
			// createBitmap takes x, y, width and height. On an 800 by 600 map the crop starts at
			// 48,35 and is 704 by 529. The map view must be at least that size for the crop to
			// fit.
			Rect cropRect = new Rect((mMapView.getWidth()-canvasWidth)/2, 
					(mMapView.getHeight()-canvasHeight)/2, canvasWidth, canvasHeight);
            Bitmap capture = Bitmap.createBitmap(mMapView.getDrawingCache(), 
            		cropRect.left, 
            		cropRect.top, 
            		cropRect.right, 
            		cropRect.bottom); 
            // drawing copyright text
            Canvas c = new Canvas(capture);
            if( mDirection != null && mDirection.copyrights != null && cropRect != null ) {
	            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
	            tp.setColor(Color.DKGRAY);
	            tp.setTextSize(20);
	            // The text is laid out across the 704-pixel crop width and aligned to the opposite
	            // side, then shifted up by its own height plus 10 so it sits at the bottom edge.
	            StaticLayout layout = new StaticLayout(mDirection.copyrights, 
	            		tp, cropRect.right, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
	            c.save();
	            c.translate(-10, (cropRect.bottom-layout.getHeight()-10));
	            layout.draw(c);
	            c.restore();
            }
            
            // drawing powered logo Bitmap
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.maps_google_logo);
            c.save();
            // Puts the logo 20 pixels from the left and bottom edges of the captured image. The
            // logo bitmap is recycled once it has been drawn.
            c.translate(20, (cropRect.bottom-logo.getHeight()-20));
            c.drawBitmap(logo, 0, 0, null);
            c.restore();
            logo.recycle();

			// Saves the capture and sends its file URI back under "MapBitmap" with RESULT_OK. If
			// saving fails, no result is set and the activity still finishes, so the caller gets
			// the default cancelled result.
			File captureFile = Utils.createImageFile(DioMapview.this, capture, null, "capture_image.jpg");
            Intent intent = getIntent();
			if( captureFile != null ) {
                intent.putExtra("MapBitmap", Uri.fromFile(captureFile).toString());
                setResult(Activity.RESULT_OK, intent);
			}
			else
				Toast.makeText(getApplicationContext(), R.string.cannot_creaet_image, Toast.LENGTH_SHORT).show();
			finish();              
        }
	};	
	
	private View.OnClickListener myLocationBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Centres on the current valid fix if there is one. Otherwise the handler does
			// nothing.
			mHandler.sendEmptyMessage(MOVE_TO_MYLOCATION);
		}
	};

	// ---------------------------------------------
	// Options menu.
	// ---------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.mapmode_menu, menu);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The menu is rebuilt every time it opens, so enabled states always reflect the current
		// markers.
		menu.clear();
		getMenuInflater().inflate(R.menu.mapmode_menu, menu);
		
		// Route and Clear both need at least one position in the item overlay.
		if (mMapItemOverlay.size() <= 0)
			menu.findItem(R.id.MapModeMenu_Route).setEnabled(false);
            
		if (mMapItemOverlay.size() <= 0)
			menu.findItem(R.id.MapModeMenu_Clear).setEnabled(false);
         
		return true;
	}

	/**
	 * MapActivity requires this method. This screen reports that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch returns false. Home closes the screen. Src and Dest switch how the next tap
		// on the map is used.
		switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
		case R.id.MapModeMenu_Src:
			mMapItemOverlay.setMode(MapItemizedOverlay.SRC_MODE);
			break;

		case R.id.MapModeMenu_Dest:
			mMapItemOverlay.setMode(MapItemizedOverlay.DEST_MODE);
			break;

		// Leaves pick mode first. Routing then needs at least one marked position, and a missing
		// end is filled in from the user's location in DrawPath.
		case R.id.MapModeMenu_Route:
			mMapItemOverlay.setMode(0);
			if (mMapItemOverlay.size() <= 0)
				Toast.makeText(DioMapview.this, R.string.map_pos_error, Toast.LENGTH_LONG).show();
			else
				DrawPath();
			break;

		case R.id.MapModeMenu_Clear:
			mMapItemOverlay.setMode(0);
			mMapItemOverlay.clearMarkers();
			if (mPathOverlay != null) {
				mOverlays.remove(mPathOverlay);
			}

			mDirection = null;
			mCopyRight.setText("");

			mMapView.postInvalidate();

			break;
		}
		return false;
	}
	
	/**
	 * Returns true without starting any framework search UI. Searching goes only through the
	 * action bar SearchView.
	 */
	public boolean onSearchRequested() {
		return true;
	}

	/**
	 * Picking any position drops the drawn route, because it may no longer match the chosen start
	 * or end.
	 */
	public void onPositionSelect(GeoPoint p) {
		if (mPathOverlay != null) {
			mOverlays.remove(mPathOverlay);
		}

		mPathOverlay = null;
	}

	private void DrawPath() {
		boolean bAvailNet = false;
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wimax = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		// Continues only if Wi-Fi, mobile or WiMAX reports a connection. Without one, a toast is
		// shown and no thread starts.
		if ((wifi != null && (wifi == null || wifi.isConnected()))
				|| (mobile != null && (mobile == null || mobile.isConnected()))
				|| (wimax != null && (wimax == null || wimax.isConnected()))) {
			bAvailNet = true;
		}

		if (!bAvailNet) {
			Toast.makeText(DioMapview.this, R.string.map_data_error, Toast.LENGTH_LONG).show();
			return;
		}

		// This bumps the request counter, which is stamped into the success message so stale
		// results can be told apart. The value is taken now, not when the thread runs.
		final int threadID = ++startThread;
		new Thread(new Runnable() {
			public void run() {
				// The success message is built first so it carries this request's number, which
				// the handler compares against startThread.
				Message msg = mHandler.obtainMessage(SUCCESS_FIND_PATH);
				Bundle bundle = new Bundle();
				bundle.putInt("threadID", threadID);
				msg.setData(bundle);

				if (isFinishing()) {
					return;
				}

				GeoPoint stPoint = mMapItemOverlay.getSrcGP();
				GeoPoint edPoint = mMapItemOverlay.getDestGP();
				GeoPoint myPoint = null;
				// A missing start or end is filled with the user's position: first a live listener
				// fix (GPS first), then the last known GPS location, then the last known network
				// location. If none exists, MAP_POS_ERROR is sent.
				if (stPoint == null || edPoint == null) {
					Location loc = null;
		            for (int i = 0; i < mLocationListeners.length; i++) {
		            	loc = mLocationListeners[i].current();
		            	if (loc != null) {
		        			myPoint = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
		            		break;
		            	}
		            }
		            
		            if (myPoint == null) {
		            	loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (loc == null) {
							loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
						
						if (loc != null) {
		        			myPoint = new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
		        		}
		            }

		            if (myPoint == null) {
						mHandler.sendEmptyMessage(MAP_POS_ERROR);
						return;
					}

					// Only one end is filled. If both were missing, the end stays null and the
					// check below reports a route error.
					if (stPoint == null) {
						stPoint = myPoint;
					} else if (edPoint == null) {
						edPoint = myPoint;
					}
				}

				if (isFinishing()) {
					return;
				}

				// The second finishing check covers the time spent looking up the location.
				if (stPoint == null || edPoint == null) {
					mHandler.sendEmptyMessage(MAP_ROUTE_ERROR);
					return;
				}

				// Builds a Directions request with degrees in lat,lng order. For example, origin
				// latitudeE6 37566000 and longitudeE6 126978000 give origin=37.566,126.978.
				StringBuilder urlString = new StringBuilder();
				urlString.append(mapsUrl() + "/maps/api/directions/json?");
				urlString.append("origin=");
				urlString.append(Double.toString(stPoint.getLatitudeE6() / 1.0E6));
				urlString.append(",");
				urlString.append(Double.toString(stPoint.getLongitudeE6() / 1.0E6));
				urlString.append("&destination=");
				urlString.append(Double.toString(edPoint.getLatitudeE6() / 1.0E6));
				urlString.append(",");
				urlString.append(Double.toString(edPoint.getLongitudeE6() / 1.0E6));
				urlString.append("&sensor=false");
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString.toString()).openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					urlConnection.setDoInput(true);
					urlConnection.connect();

					// Lines are joined without separators, so the response reaches Direction as a
					// single string.
					BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String str;
					StringBuilder sb = new StringBuilder();
					while ((str = rd.readLine()) != null) {
						sb.append(str);
					}

					if (isFinishing()) {
						return;
					}

					// mDirection is set before the message is sent, so the handler reads the
					// matching route. Any failure to connect, read or parse sends MAP_ROUTE_ERROR
					// instead.
					mDirection = new Direction(sb);
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MAP_ROUTE_ERROR);
				}
			}
		}).start();

	}

}
