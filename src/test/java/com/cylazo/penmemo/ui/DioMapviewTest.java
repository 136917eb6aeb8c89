/*
 * Drives the DioMapview activity under Robolectric with native graphics, sending the app's Google
 * requests to a local GoogleHostsServer through the penmemo.google.url property that
 * GoogleHostsTransport reads. Each test opens the activity, optionally simulates a GPS fix, then
 * acts through menu items, taps, drags and the search field and checks the map centre, the markers
 * overlay, toasts and pixel colours of the rendered map. The helpers share the map and mapView
 * fields that open() sets, so every test calls open first.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.await;
import static com.cylazo.penmemo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.widget.MapItemizedOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import googlehosts.GoogleHostsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/**
 * The map screen as the editor opens it (InkMemo's contextmenu_FromMaps:
 * startActivityForResult(new Intent(this, DioMapview.class), REQUEST_CODE_FROM_MAP)), against the
 * stand-in Google hosts, with the position from the location manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class DioMapviewTest {

	/** Seoul City Hall, from the stand-in's place list. */
	private static final double LAT = 37.5663, LON = 126.9779;

	/**
	 * Created for each test and stopped in tearDown, so no test sees another's server state.
	 */
	private GoogleHostsServer hosts;
	private DioMapview map;
	private MapView mapView;

	@Before
	public void setUp() throws Exception {
		// The port passed is 0 and the property takes the server's own url, so no fixed port is
		// assumed.
		hosts = new GoogleHostsServer(0, "user@example.com", "secret");
		// Set before the activity opens, so its first requests already go to this server.
		System.setProperty("penmemo.google.url", hosts.url);
	}

	@After
	public void tearDown() {
		// Cleared before the stop, so nothing after this test still points at the stopped server.
		System.clearProperty("penmemo.google.url");
		hosts.stop();
	}

	private void open(boolean withFix) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DioMapview.class);
		// setup() takes the activity through create, start and resume; map and mapView are
		// replaced, so a second open moves the helpers to the new activity.
		map = Robolectric.buildActivity(DioMapview.class, intent).setup().get();
		mapView = (MapView) map.findViewById(R.id.mapView);
		// Opening without a fix leaves the activity with no position, as the first test needs.
		if (withFix) {
			fix();
		}
		idle();
	}

	private void fix() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(LAT);
		loc.setLongitude(LON);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow LocationManager delivers the location to listeners of the GPS provider;
		// idle() then runs what they post.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	private static int sysId(String name) {
		// SearchView's inner views have no public R.id, so they are looked up by name in the
		// framework's resources.
		return Resources.getSystem().getIdentifier(name, "id", "android");
	}

	private MapItemizedOverlay markers() {
		// Depends on the activity adding the MapItemizedOverlay second; another overlay order
		// breaks this cast.
		return (MapItemizedOverlay) mapView.getOverlays().get(1);
	}

	private Point center() {
		return new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
	}

	private GeoPoint centerPoint() {
		// Projects the view's centre pixel back to a GeoPoint, taken as the map centre.
		return mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
	}

	private static void assertAt(double lat, double lon, GeoPoint p) {
		// Tolerance is 0.0002 degrees on each axis; microdegrees are divided by 1e6, so 37566300
		// gives 37.5663.
		assertEquals(lat, p.getLatitudeE6() / 1e6, 0.0002);
		assertEquals(lon, p.getLongitudeE6() / 1e6, 0.0002);
	}

	private int mapPixel(int x, int y) {
		// Renders the whole map view into a new bitmap on each call, so every read shows the
		// current overlays.
		Bitmap b = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private static boolean reddish(int c) {
		return Color.red(c) > 200 && Color.green(c) < 160 && Color.blue(c) < 160;
	}

	private static String toast() {
		// Null when no toast has been shown; awaitToast calls equals on the expected text, so a
		// null here just keeps waiting.
		return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
	}

	private void awaitToast(int res) throws InterruptedException {
		final String text = map.getString(res);
		await(() -> text.equals(toast()));
	}

	/** Types the query into the action bar's search field and sends it from the keyboard. */
	private void search(String query) throws InterruptedException {
		SearchView sv = (SearchView) map.findViewById(R.id.map_search_view);
		EditText text = (EditText) sv.findViewById(sysId("search_src_text"));
		// Clicking the search button expands the SearchView and focuses its text field, which the
		// assert checks.
		sv.findViewById(sysId("search_button")).performClick();
		assertTrue(text.isFocused());
		// Robolectric's Activity.getCurrentFocus reports only what it is told; a device reports the field.
		shadowOf(map).setCurrentFocus(text);
		text.setText(query);
		// Sends the IME search action, as the keyboard's search key would.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty field afterwards shows the activity cleared the query once it was submitted.
		assertEquals("", text.getText().toString());
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Events go straight to mapView.dispatchTouchEvent, so x and y are relative to the map
		// view.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		mapView.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// idle() lets the map handle the tap before the next step.
		idle();
	}

	/** Start and end picked on the map through the menu, 300x200 px apart about the centre. */
	private Point[] pickStartAndEnd() {
		Point c = center();
		// With the view centre at (cx, cy), the start is (cx-150, cy-100) and the end (cx+150,
		// cy+100): 300 px apart across and 200 down.
		Point src = new Point(c.x - 150, c.y - 100), dst = new Point(c.x + 150, c.y + 100);
		// Each menu item sets a mode in which the next tap places that point.
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Src);
		tap(src.x, src.y);
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Dest);
		tap(dst.x, dst.y);
		return new Point[] { src, dst };
	}

	private void route() throws InterruptedException {
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Route);
		final TextView copyright = (TextView) map.findViewById(R.id.copyright);
		await(() -> copyright.getText().length() > 0);
		assertEquals("Map data: stand-in server", copyright.getText().toString());
	}

	@Test
	public void opensAroundTheFixWithTheMyLocationMark() throws Exception {
		// Without a fix the map shows the GPS error toast and keeps the my-location button
		// disabled.
		open(false);
		assertEquals(map.getString(R.string.map_gps_error), toast());
		assertFalse(map.findViewById(R.id.mylocation).isEnabled());

		fix();
		// The fix centres the map on it and enables the button.
		assertAt(LAT, LON, centerPoint());
		assertTrue(map.findViewById(R.id.mylocation).isEnabled());
		Point c = center();
		// The mark is drawn centred on the fix, so the pixel 10 px up and left of the centre
		// carries its colour.
		assertEquals(0xFF8800CC, mapPixel(c.x - 10, c.y - 10));
	}

	@Test
	public void myLocationButtonPansBackToTheFix() throws Exception {
		open(true);
		Point c = center();
		// A drag of 200 px right and 100 px down moves the centre's longitude more than 0.002
		// degrees away from the fix.
		touch(MotionEvent.ACTION_DOWN, c.x, c.y);
		touch(MotionEvent.ACTION_MOVE, c.x + 200, c.y + 100);
		touch(MotionEvent.ACTION_UP, c.x + 200, c.y + 100);
		assertTrue(Math.abs(centerPoint().getLongitudeE6() / 1e6 - LON) > 0.002);

		// idle() runs the pan back before the centre is read.
		map.findViewById(R.id.mylocation).performClick();
		idle();
		assertAt(LAT, LON, centerPoint());
	}

	@Test
	public void searchMarksTheMatchesAndMovesToTheFirst() throws Exception {
		open(true);
		search("palace");
		// A query matching three places gives three markers and centres the map on the first one.
		await(() -> markers().size() == 3);
		assertAt(37.5796, 126.9770, centerPoint());
		Point c = center();
		// The search marker is checked by colour 14 px left of and 30 px above the centre.
		assertEquals(0xFF3366CC, mapPixel(c.x - 14, c.y - 30));

		// A query with no match shows the no-result toast and leaves the three earlier markers in
		// place.
		search("Atlantis");
		awaitToast(R.string.map_search_not_result);
		assertEquals(3, markers().size());
	}

	@Test
	public void searchResultBecomesStartOrEnd() throws Exception {
		open(true);
		search("Gyeongbokgung");
		await(() -> markers().size() == 1);
		Point c = center();
		// Tapping 16 px above the centre hits the single result's marker and opens a dialog with
		// its snippet.
		tap(c.x, c.y - 16);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Gyeongbokgung Palace", shadowOf(dialog).getMessage().toString());
		// The positive button makes the result the start point.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertAt(37.5796, 126.9770, markers().getSrcGP());

		search("Deoksugung");
		// Waits until the newest marker carries the second result's snippet, since the earlier
		// marker is still listed.
		await(() -> "Deoksugung Palace".equals(markers().getItem(markers().size() - 1).getSnippet()));
		tap(c.x, c.y - 16);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Deoksugung Palace", shadowOf(dialog).getMessage().toString());
		// The negative button makes this result the end point; the start chosen before stays.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertAt(37.5796, 126.9770, markers().getSrcGP());
		assertAt(37.5658, 126.9751, markers().getDestGP());
		// The end pin is checked by colour 14 px left of and 4 px above its point.
		assertEquals(0xFFCC6600, mapPixel(c.x - 14, c.y - 4));
	}

	@Test
	public void startAndEndPickedByTappingTheMap() throws Exception {
		open(true);
		Point[] p = pickStartAndEnd();
		GeoPoint src = mapView.getProjection().fromPixels(p[0].x, p[0].y);
		GeoPoint dst = mapView.getProjection().fromPixels(p[1].x, p[1].y);
		// The tapped pixels are projected to GeoPoints first, so expected and actual go through
		// the same projection.
		assertAt(src.getLatitudeE6() / 1e6, src.getLongitudeE6() / 1e6, markers().getSrcGP());
		assertAt(dst.getLatitudeE6() / 1e6, dst.getLongitudeE6() / 1e6, markers().getDestGP());
		// Start and end pins have different colours, each read 14 px left of and 4 px above the
		// tapped point.
		assertEquals(0xFF22AA22, mapPixel(p[0].x - 14, p[0].y - 4));
		assertEquals(0xFFCC6600, mapPixel(p[1].x - 14, p[1].y - 4));
	}

	@Test
	public void routeDrawsTheRedPathAndTheCopyright() throws Exception {
		open(true);
		Point[] p = pickStartAndEnd();
		route();
		// The stand-in's route runs along the start's latitude, then the end's longitude.
		assertTrue(reddish(mapPixel((p[0].x + p[1].x) / 2, p[0].y)));
		assertTrue(reddish(mapPixel(p[1].x, (p[0].y + p[1].y) / 2)));
		assertFalse(reddish(mapPixel((p[0].x + p[1].x) / 2, p[1].y)));
	}

	@Test
	public void routeWithoutAPairShowsTheRouteError() throws Exception {
		open(true);
		search("palace");
		await(() -> markers().size() == 3);
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Route);
		awaitToast(R.string.map_route_error);
		assertEquals("", ((TextView) map.findViewById(R.id.copyright)).getText().toString());
	}

	@Test
	public void clearRemovesPinsAndRoute() throws Exception {
		open(true);
		Point[] p = pickStartAndEnd();
		route();
		shadowOf(map).clickMenuItem(R.id.MapModeMenu_Clear);
		idle();
		assertEquals(0, markers().size());
		assertNull(markers().getSrcGP());
		assertEquals("", ((TextView) map.findViewById(R.id.copyright)).getText().toString());
		assertFalse(reddish(mapPixel((p[0].x + p[1].x) / 2, p[0].y)));
		assertFalse(mapPixel(p[0].x - 14, p[0].y - 4) == 0xFF22AA22);
	}

	@Test
	public void captureReturnsTheMapPicture() throws Exception {
		open(true);
		pickStartAndEnd();
		route();
		map.findViewById(R.id.capture_btn).performClick();
		// The capture button finishes the activity with RESULT_OK and a file Uri string in the
		// MapBitmap extra.
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Uri uri = Uri.parse(shadowOf(map).getResultIntent().getStringExtra("MapBitmap"));
		assertEquals("file", uri.getScheme());
		// The picture is written as capture_image.jpg in the app's files directory.
		assertEquals(new File(map.getFilesDir(), "capture_image.jpg").getPath(), uri.getPath());
		Bitmap pic = BitmapFactory.decodeStream(new FileInputStream(uri.getPath()));
		assertNotNull(pic);
		// The crop is 704x529, so its centre pixel is (352, 264).
		assertEquals(704, pic.getWidth());
		assertEquals(529, pic.getHeight());
		// The crop is centred on the map: the route's first leg runs 100 px above the middle.
		assertTrue(reddish(pic.getPixel(352, 264 - 100)));
		boolean copyright = false, logo = false;
		// Looks for any pixel with a red channel below 110 in the band x 400 to 693, y 490 to 518,
		// near the bottom-right corner.
		for (int x = 400; x < 694; x++) {
			for (int y = 490; y < 519; y++) {
				copyright |= Color.red(pic.getPixel(x, y)) < 110;
			}
		}
		for (int x = 20; x < 92; x++) {
			// Scans row 529 - 20 - 12 = 497 across x 20 to 91 for a red channel within 16 of 0x66.
			logo |= Math.abs(Color.red(pic.getPixel(x, 529 - 20 - 12)) - 0x66) < 16;
		}
		assertTrue(copyright);
		assertTrue(logo);
	}

	@Test
	public void homeAndBackLeaveWithoutAPicture() throws Exception {
		open(true);
		// The home item finishes with RESULT_CANCELED.
		shadowOf(map).clickMenuItem(android.R.id.home);
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());

		// A second activity is opened for Back, since the first is already finishing; the helpers
		// now point at the new one.
		open(true);
		map.onBackPressed();
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
		// Back sets no result intent, so nothing is handed to the caller.
		assertNull(shadowOf(map).getResultIntent());
	}
}
