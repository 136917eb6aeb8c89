/*
 * Robolectric tests of MemoView opened as MemoList opens it. They cover rendering of the drawing,
 * text, header and theme; paging between memos in the list's order; scrolling; opening the editor
 * by tap or Enter; links in the body; the tag strip; delete; close; and share, export, print and
 * set-as. memo() writes rows with one red stroke near y 600, and open() starts the viewer on one
 * of them and idles. Touches go in through the window with a clock the test advances itself.
 * Worker results are waited for by polling started activities or toasts.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.drawing;
import static com.cylazo.penmemo.TestSupport.idle;
import static com.cylazo.penmemo.TestSupport.memoRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.text.DynamicLayout;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/** The viewer as the list opens it: reading, paging, scrolling, editing, links, tag, delete, close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoViewTest {

	/**
	 * The MIME type the list puts on view and edit intents; the viewer is expected to echo it to
	 * the editor.
	 */
	static final String PEN_MEMO_TYPE = "application/vnd.cylazo.penmemo";
	final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	ActivityController<MemoView> controller;
	MemoView view;
	/**
	 * Event time for the synthetic touches. Helpers move it forward themselves, so gesture speeds
	 * follow the steps they take, not the real clock.
	 */
	long clock = SystemClock.uptimeMillis();

	/** A row as the editor saves it; the drawing is the slide XML of one red stroke at y 600. */
	long memo(String title, String body, int theme, long updated, ContentValues extra) {
		ContentValues values = new ContentValues();
		values.put("PenMemo_Title", title);
		values.put("PenMemo_Body", body);
		values.put("PenMemo_Theme", theme);
		// 31 points run from x 100 to 700 in steps of 20. y is 600 plus x mod 40, so the line
		// zigzags between 600 and 620, and at x 400 it is at 600.
		Point[] points = new Point[31];
		points[0] = new Point(100, 600);
		for (int i = 1; i < 31; i++)
			points[i] = new Point(100 + 20 * i, 600 + (100 + 20 * i) % 40);
		values.put("PenMemo_Drawing", drawing(Color.RED, 8, points));
		// created times run against updated times, so the two orders differ
		values.put("PenMemo_CreatedTime", 10000L - updated);
		values.put("PenMemo_UpdatedTime", updated);
		// Extra values override the defaults, so a test can add tag columns to the row.
		if (extra != null)
			values.putAll(extra);
		return ContentUris.parseId(memoRow(values));
	}

	long memo(String title, long updated) {
		return memo(title, "Body of " + title, 0, updated, null);
	}

	/** Starts the viewer with MemoList's intent. */
	MemoView open(long id) {
		// The same extras MemoList sends: date-most-recent sort and listNum 1.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.putExtra("sortMode", "SORT_DATE_MOST_RECENT");
		i.putExtra("listNum", 1);
		i.setDataAndType(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, id), PEN_MEMO_TYPE);
		// visible() attaches the window, so views get sizes and window locations, which touch()
		// and the pixel checks need.
		controller = Robolectric.buildActivity(MemoView.class, i).setup().visible();
		view = controller.get();
		idle();
		return view;
	}

	String title() {
		return ((TextView) view.findViewById(R.id.memo_title)).getText().toString();
	}

	Bitmap page() {
		// getCurrentView() is the page on screen. Its drawing body holds one bitmap of text and
		// strokes; the drawable is null until that is drawn.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) view.getCurrentView().findViewById(R.id.drawingbody)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** Whether the red stroke of memo() shows on the page. */
	static boolean stroke(Bitmap page) {
		// The column x 400 crosses the stroke at y 600. Only pixels exactly equal to Color.RED
		// count, not edge pixels blended with the paper.
		for (int y = 590; y < 650; y++)
			if (page.getPixel(400, y) == Color.RED)
				return true;
		return false;
	}

	/** Sends a touch to the window at a point of v. */
	void touch(View v, int action, float x, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Coordinates are shifted by v's window location because the event enters at the window.
		MotionEvent ev = MotionEvent.obtain(clock, clock, action, at[0] + x, at[1] + y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A finger moved across v in steps of 10 ms; a slow drag rests before lifting, a fling does not. */
	void drag(View v, float x0, float y0, float x1, float y1, boolean fling) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			clock += 10;
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		// A slow drag waits 300 ms and moves once more at the end, so the speed at release is near
		// zero. A fling lifts 5 ms after its last move.
		clock += fling ? 5 : 300;
		if (!fling)
			touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
		// Advancing both the clock and the looper by a second lets page switches and scroll
		// animations finish before the test reads the result.
		clock += 1000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		// Lifting 50 ms after the down makes a short tap, not a long press.
		clock += 50;
		touch(v, MotionEvent.ACTION_UP, x, y);
		clock += 1000;
		idle();
	}

	View body() {
		// The current page's scrolling body, which receives the drags and taps.
		return view.getCurrentView().mScrollView;
	}

	@Test
	public void opensMemoWithDrawingTextHeaderAndTheme() throws Exception {
		long id = memo("Shopping", "Milk and bread", 2, 5000L, null);
		open(id);

		assertEquals("Shopping", title());
		assertEquals(Utils.getTimeString(view, 5000L), ((TextView) view.findViewById(R.id.tag_update_date)).getText().toString());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.tag_info_text_view).getVisibility());
		Bitmap page = page();
		// The page bitmap is 800 wide and 2036 high; scrollsByDragFlingAndThumb's bottom check
		// relies on the same height.
		assertEquals(800, page.getWidth());
		assertEquals(2036, page.getHeight());
		assertTrue(stroke(page));
		int ink = 0;
		// The body text begins 34 px in at the top. More than 100 dark, opaque pixels in that band
		// show the first line was drawn onto the page.
		for (int x = 34; x < 300; x++)
			for (int y = 0; y < 45; y++)
				if (Color.red(page.getPixel(x, y)) < 80 && Color.alpha(page.getPixel(x, y)) > 200)
					ink++;
		assertTrue("text drawn on the first line", ink > 100);

		View decor = view.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// Saves the whole window for viewing; the assertion below reads the same bitmap.
		try (FileOutputStream out = new FileOutputStream("target/memoview.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// theme 2 is the blue paper, seen in the root's 15 px margin
		int[] at = new int[2];
		// The pixel is read 5 px right of the root's left edge and 300 px down.
		view.findViewById(R.id.canvasRoot).getLocationInWindow(at);
		assertEquals(0xffdbe9f6, screen.getPixel(at[0] + 5, at[1] + 300));
	}

	@Test
	public void pagesInTheListsOrderAndWrapsAtTheEnds() {
		// The list order is newest first, A, B, C. Opening B in the middle tests both neighbours
		// and a wrap at each end.
		memo("A", 3000);
		long b = memo("B", 2000);
		memo("C", 1000);
		open(b);

		// A slow leftward drag over half the width moves to the next memo, C; a second one wraps
		// from the last memo to A.
		drag(body(), 600, 300, 300, 310, false);
		assertEquals("C", title());
		drag(body(), 600, 300, 300, 310, false);
		assertEquals("A", title());
		// Rightward flings go back: from A it wraps to C, then to B.
		drag(body(), 200, 300, 500, 310, true);
		assertEquals("C", title());
		drag(body(), 200, 300, 500, 310, true);
		assertEquals("B", title());
		// The current view's memo info follows the shown page, and that page's drawing is loaded.
		assertEquals("B", view.getCurrentView().mMemoInfo.mTitle);
		assertNotNull(page());
	}

	@Test
	public void goToMakesTheShownMemoTheCurrentOne() {
		long a = memo("A", 3000);
		long b = memo("B", 2000);
		long c = memo("C", 1000);
		open(b);
		// goTo takes the memo id as an int. With true, C becomes the current memo, so the next
		// page after it wraps to A.
		view.goTo((int) c, true);
		idle();
		assertEquals("C", title());
		drag(body(), 600, 300, 300, 310, false);
		assertEquals("A", title());

		// With false, C is shown again, and delete removes C and leaves A.
		view.goTo((int) c, false);
		idle();
		view.getWindow().getDecorView().findViewById(R.id.view_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(c));
		assertEquals(1, count(a));
	}

	int count(long id) {
		try (Cursor row = resolver.query(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, id), null, null, null, null)) {
			return row.getCount();
		}
	}

	@Test
	public void neighbourIsDrawnAfterPauseAndResume() {
		memo("A", 3000);
		long b = memo("B", 2000);
		memo("C", 1000);
		open(b);
		// a short drag loads the next memo beside the page but does not switch
		drag(body(), 600, 300, 550, 302, false);
		assertEquals("B", title());
		// Pausing and resuming must not lose the loaded neighbour; after the full drag, C shows
		// with its stroke drawn.
		controller.pause().resume();
		idle();

		drag(body(), 600, 300, 300, 310, false);
		assertEquals("C", title());
		assertNotNull(page());
		assertTrue(stroke(page()));
	}

	@Test
	public void scrollsByDragFlingAndThumb() {
		// Forty lines make the body taller than the screen, so it can scroll.
		open(memo("Long", "line\n".repeat(40), 0, 1000L, null));
		View scroll = body();

		drag(scroll, 400, 500, 400, 200, false);
		int dragged = scroll.getScrollY();
		// A slow 300 px drag scrolls by more than 200 px.
		assertTrue(dragged > 200);
		drag(scroll, 400, 500, 380, 300, true);
		// A 200 px fling moves more than 200 px further, so momentum carries it past the finger's
		// travel.
		assertTrue(scroll.getScrollY() > dragged + 200);

		// The scroll strip maps a touch's y to a position: its top scrolls to 0 and its last pixel
		// to the end, 2036 minus the visible height.
		View thumb = view.getCurrentView().findViewById(R.id.body_scroll);
		touch(thumb, MotionEvent.ACTION_DOWN, 15, 0);
		touch(thumb, MotionEvent.ACTION_UP, 15, 0);
		assertEquals(0, scroll.getScrollY());
		touch(thumb, MotionEvent.ACTION_DOWN, 15, thumb.getHeight() - 1);
		touch(thumb, MotionEvent.ACTION_UP, 15, thumb.getHeight() - 1);
		assertEquals(2036 - scroll.getHeight(), scroll.getScrollY());
	}

	void assertEditorOpened(long id) {
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, id), edit.getData());
		assertEquals(PEN_MEMO_TYPE, edit.getType());
		assertTrue(edit.getBooleanExtra("isFromMemoView", false));
		// A second started activity would mean the editor was opened twice for one gesture.
		assertNull("the editor opens once", shadowOf(view).getNextStartedActivity());
		// The viewer finishes once it has handed the memo to the editor.
		assertTrue(view.isFinishing());
	}

	@Test
	public void tapOpensTheEditor() {
		long id = memo("Tap", 1000);
		open(id);
		tap(body(), 500, 500);
		assertEditorOpened(id);
	}

	@Test
	public void enterOpensTheEditorOnce() {
		long id = memo("Key", 1000);
		// as on a device driven by a keyboard
		new Instrumentation().setInTouchMode(false);
		open(id);
		assertTrue(body().hasFocus());
		// Both down and up are sent; assertEditorOpened then requires exactly one editor start.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEditorOpened(id);
	}

	/** Taps the last character of the first occurrence of s in the body, where the page draws it. */
	void tapText(String body, String s) {
		// Lays the body out as the page does, 732 px wide with the view's paint and spacing, to
		// find where a character is drawn.
		DynamicLayout layout = new DynamicLayout(body, view.mTextPaint, 732, Layout.Alignment.ALIGN_NORMAL, 1.0f, view.mLineSpacing, true);
		int off = body.indexOf(s) + s.length() - 1;
		int line = layout.getLineForOffset(off);
		// The text starts 34 px in (34 + 732 + 34 makes the 800 px page). The midpoint of this
		// character's edge and the next one's gives its centre.
		float x = 34 + (layout.getPrimaryHorizontal(off) + layout.getPrimaryHorizontal(off + 1)) / 2;
		// The tap's y is the middle of the character's line.
		tap(body(), x, (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
	}

	@Test
	public void tappedLinksAreFollowed() {
		String body = "Web http://example.com/page\nMail me@example.com\nCall 650-253-0000\n"
				+ "350 Fifth Avenue, New York, NY 10118\nDue 2012/03/15";
		open(memo("Links", body, 0, 1000L, null));
		// Each pair is the text tapped and the data expected: a web link as is, a mail address as
		// mailto:, a phone number as tel: with separators removed, and a street address as a geo:
		// query.
		String[][] links = { { "http://example.com/page", "http://example.com/page" }, { "me@example.com", "mailto:me@example.com" },
				{ "650-253-0000", "tel:6502530000" }, { "NY 10118", "geo:0,0?q=350+Fifth+Avenue%2C+New+York%2C+NY+10118" } };
		for (String[] link : links) {
			tapText(body, link[0]);
			Intent i = shadowOf(view).getNextStartedActivity();
			// The message names the expected Uri, so a failing link can be told apart from the
			// others.
			assertEquals(link[1], Intent.ACTION_VIEW + " " + link[1], i.getAction() + " " + i.getDataString());
		}
		// Following links keeps the viewer open, whereas a tap on plain text opens the editor and
		// finishes.
		assertFalse(view.isFinishing());

		// A date in the body asks first whether to add it to the calendar. Confirming starts an
		// all-day event edit at midnight of that date in the default time zone.
		tapText(body, "2012/03/15");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(view.getString(R.string.add_to_calendar_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent event = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals(new java.util.GregorianCalendar(2012, 2, 15).getTimeInMillis(), event.getLongExtra("beginTime", 0));
		assertTrue(event.getBooleanExtra("allDay", false));
		assertFalse(view.isFinishing());
	}

	@Test
	public void tagStripStartsTheLinkedApp() {
		ContentValues call = new ContentValues();
		// A type-7 tag with a contacts component, a name and a number. The strip reads "Via"
		// followed by the name, and a click dials the number.
		call.put("PenMemo_Type", 7);
		call.put("PenMemo_ComponentName", "ComponentInfo{com.android.contacts/com.android.contacts.DialtactsActivity}");
		call.put("PenMemo_textData1", "Kim");
		call.put("PenMemo_textData2", "5551234");
		long id = memo("Call back", "", 0, 1000L, call);
		open(id);

		TextView tag = view.findViewById(R.id.tag_info_text_view);
		assertEquals(View.VISIBLE, tag.getVisibility());
		assertEquals("Via Kim", tag.getText().toString());
		tag.performClick();
		Intent dial = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());
		// The same click also starts the mini memo service with this memo's Uri.
		Intent mini = shadowOf(view).getNextStartedService();
		assertEquals("com.cylazo.mini_penmemo.Mini_PenMemo_Service", mini.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, id), mini.getData());
	}

	/** On a device without the e-library, a book link shows as a plain label that starts nothing. */
	@Test
	public void bookLinkWithoutTheLibraryIsShownNotLinked() {
		ContentValues book = new ContentValues();
		book.put("PenMemo_Type", 3);
		book.put("PenMemo_ComponentName", "ComponentInfo{com.samsung.ebook/com.samsung.ebook.Reader}");
		book.put("PenMemo_textData1", "book-1");
		book.put("PenMemo_textData2", "Moby Dick");
		open(memo("Read", "", 0, 1000L, book));

		TextView tag = view.findViewById(R.id.tag_info_text_view);
		assertEquals(View.VISIBLE, tag.getVisibility());
		assertFalse(tag.hasOnClickListeners());
	}

	@Test
	public void deleteAsksThenRemovesTheMemoAndCloses() {
		long id = memo("Old", 1000);
		open(id);
		// The delete button is looked up from the decor view, which covers views outside the
		// content layout as well.
		view.getWindow().getDecorView().findViewById(R.id.view_delete_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(view.getString(R.string.delete_current_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		try (Cursor row = resolver.query(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, id), null, null, null, null)) {
			assertEquals(0, row.getCount());
		}
		// The viewer finishes once the row is gone.
		assertTrue(view.isFinishing());
	}

	@Test
	public void homeAndBackClose() {
		open(memo("Close", 1000));
		// Each case opens a new viewer; the first one is left finishing.
		shadowOf(view).clickMenuItem(android.R.id.home);
		assertTrue(view.isFinishing());

		open(memo("Back", 2000));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(view.isFinishing());
	}

	/** Waits for a worker thread's result to reach the screen and start an activity. */
	Intent started() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling the looper each time so the
		// worker's posted result runs. It returns null if nothing started.
		for (int i = 0; i < 500 && shadowOf(view).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		return shadowOf(view).getNextStartedActivity();
	}

	/** The JPEG written for the memo: the page's red stroke is in it. */
	static void assertJpeg(Bitmap jpeg) {
		assertNotNull(jpeg);
		int red = 0;
		// Counts strongly red pixels. The stroke is about 600 px long and 8 px wide, so more than
		// 500 survive JPEG compression when it is present.
		for (int x = 0; x < jpeg.getWidth(); x++)
			for (int y = 0; y < jpeg.getHeight(); y++)
				if (Color.red(jpeg.getPixel(x, y)) > 200 && Color.green(jpeg.getPixel(x, y)) < 60)
					red++;
		assertTrue(red > 500);
	}

	@Test
	public void shareWritesTheJpegAndItsMediaRowThenOffersAChooser() throws Exception {
		open(memo("Shopping", 1000));
		shadowOf(view).clickMenuItem(R.id.viewmenu_ShareVia);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri row = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared Uri is a MediaStore images row; stripping the trailing id leaves the table
		// Uri.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), row.toString().replaceAll("/\\d+$", ""));
		try (InputStream in = resolver.openInputStream(row)) {
			assertJpeg(BitmapFactory.decodeStream(in));
		}
		// The file is named after the title with a two-digit counter in the Share via folder.
		assertJpeg(BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "Pen memo/Pen memo Share via/Shopping_01.jpg").getPath()));
	}

	/** Opens Export and picks an item of the export menu. */
	void export(int item) {
		shadowOf(view).clickMenuItem(R.id.viewmenu_Export);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Export opens a list dialog. Item 0 writes to the gallery and item 1 hands the memo to
		// the memo app.
		shadowOf(menu.getListView()).performItemClick(item);
		idle();
	}

	@Test
	public void exportGoesToTheGalleryOrToTheMemoApp() throws Exception {
		open(memo("Trip", "Pack the bags", 0, 1000L, null));
		export(0);
		// The gallery export runs on a worker, so this waits up to five seconds for its toast.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(view.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
		assertJpeg(BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "Pen memo/Pen memo Export/Trip_01.jpg").getPath()));
		try (Cursor rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// One MediaStore row for the one exported file.
			assertEquals(1, rows.getCount());
		}

		// Reset so the next success toast can only come from the memo-app result.
		ShadowToast.reset();
		export(1);
		Intent toMemo = shadowOf(view).getNextStartedActivity();
		assertEquals("android.intent.action.PENMEMO_TO_MEMO", toMemo.getAction());
		assertEquals("Trip", toMemo.getStringArrayExtra("title")[0]);
		assertEquals("Pack the bags", toMemo.getStringArrayExtra("content")[0]);
		// The success toast follows RESULT_OK from the memo app.
		shadowOf(view).receiveResult(toMemo, Activity.RESULT_OK, null);
		assertEquals(view.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void printAndSetAsOfferTheJpegFromTheFilesDir() throws Exception {
		open(memo("Plan", 1000));
		shadowOf(view).clickMenuItem(R.id.viewmenu_Print);
		Intent print = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.sec.android.app.mobileprint.PRINT", print.getAction());
		assertEquals("Plan", print.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri file = print.getParcelableExtra(Intent.EXTRA_STREAM);
		// Print writes the JPEG into the app's files dir, named after the title with a counter.
		assertEquals(new File(view.getFilesDir(), "Plan_01.jpg").getPath(), file.getPath());
		assertJpeg(BitmapFactory.decodeFile(file.getPath()));

		shadowOf(view).clickMenuItem(R.id.viewmenu_SetAs);
		Intent setAs = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals("image/*", setAs.getType());
		assertEquals(new File(view.getFilesDir(), "tmpfile_01.jpg").getPath(), setAs.getData().getPath());
		assertJpeg(BitmapFactory.decodeFile(setAs.getData().getPath()));
		// A second set-as counts on to tmpfile_02.jpg, so it does not reuse the first file's name.
		shadowOf(view).clickMenuItem(R.id.viewmenu_SetAs);
		setAs = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(new File(view.getFilesDir(), "tmpfile_02.jpg").getPath(), setAs.getData().getPath());
	}
}
