/*
 * Drives the pen memo editor InkMemo end to end under Robolectric: each test opens the activity
 * from an intent, feeds it touches, clicks, keys and menu items through the window, then checks
 * the canvas sprites, the engine mode, rendered pixels and the provider's rows. The helpers build
 * MotionEvents in window coordinates from view-local ones and idle the main looper after every
 * event, so work the editor posts has run before the next assertion. Saving tests wait for the
 * editor to finish itself, then take it down through the controller of the editor opened last. The
 * last tests call the XML exporter and SAX parser directly on slides and note info.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.await;
import static com.cylazo.penmemo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylazo.diodraw.modes.ModeContext;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.diodraw.sprites.SpriteFactory;
import com.cylazo.diodraw.sprites.commands.SpriteDestroyCommand;
import com.cylazo.sketchmemo_engine.DioDrawEngine;
import com.cylazo.sketchmemo_engine.DioNoteXMLparser;
import com.cylazo.sketchmemo_engine.DioNoteXmlExporter;
import com.cylazo.sketchmemo_engine.data.AlarmData;
import com.cylazo.sketchmemo_engine.data.DioNoteInfo;
import com.cylazo.sketchmemo_engine.data.DioSlide;
import com.cylazo.sketchmemo_engine.data.DioTable;
import com.cylazo.sketchmemo_engine.data.OutputData;
import com.cylazo.sketchmemo_engine.widget.CanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The memo editor's jobs (E1-E13 of its issue), each driven through InkMemo as the list and the
 * viewer start it: touches through the window, button clicks, keys and menu items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkMemoTest extends InkMemoTestHelper {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * The controller of the editor opened most recently; open() overwrites it, so awaitFinish and
	 * the cancel test always tear down the latest editor.
	 */
	private ActivityController<InkMemo> controller;

	InkMemo open(Intent i) {
		// setup() takes the activity through create, start and resume, and idle() then runs
		// whatever those steps posted, so views are laid out before a test touches them.
		controller = InkMemoTestHelper.build(i).setup();
		idle();
		return controller.get();
	}

	private InkMemo newMemo() {
		// An intent with no action or data; E1 shows it opens as "New pen memo".
		return open(new Intent(app, InkMemo.class));
	}

	static Intent edit(Uri memo) {
		// ACTION_EDIT with the memo's row uri and type is how the list opens a saved memo;
		// savedMemo() supplies that uri.
		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setDataAndType(memo, "application/vnd.cylazo.penmemo");
		return i;
	}

	static void click(InkMemo a, int id) {
		// performClick runs the click listener at once; idle() then runs anything the listener
		// posted.
		a.findViewById(id).performClick();
		idle();
	}

	static CanvasView canvas(InkMemo a) {
		// The view R.id.textarea is the CanvasView that takes the body text and holds the drawn
		// sprites.
		return (CanvasView) a.findViewById(R.id.textarea);
	}

	static ArrayList<AbstractSprite> sprites(InkMemo a) {
		// Tests index this list in insertion order, so get(t) is the t-th sprite added; undone or
		// deleted sprites stay in it but turn invisible.
		return canvas(a).getSlideInfo().listOfSprites;
	}

	/** One touch at coordinates of view v, sent through the window as a finger gives it. */
	static void touch(InkMemo a, View v, int action, long down, float x, float y) {
		// Offsetting by the view's place in the window turns view-local (x, y) into the
		// coordinates the activity's dispatch expects, so the event reaches whichever view lies
		// there.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Every event of one gesture shares its down time, while the event time is now, so the
		// moves and the up read as one continuous gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
		a.dispatchTouchEvent(e);
		// Dispatch is synchronous, so the event can go back to the pool right after it returns.
		e.recycle();
		idle();
	}

	static void touch(InkMemo a, int action, long down, float x, float y) {
		touch(a, canvas(a), action, down, x, y);
	}

	static void tapView(InkMemo a, View v) {
		long down = SystemClock.uptimeMillis();
		// (5, 5) lies just inside the view's top-left corner, so the tap lands on the view for any
		// size above 5 px.
		touch(a, v, MotionEvent.ACTION_DOWN, down, 5, 5);
		touch(a, v, MotionEvent.ACTION_UP, down, 5, 5);
	}

	static void tap(InkMemo a, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, down, x, y);
		touch(a, MotionEvent.ACTION_UP, down, x, y);
	}

	/** Presses at (x, y) until the long press fires, then drags to (x + dx, y + dy) and lifts. */
	static void longPressAndDrag(InkMemo a, float x, float y, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, down, x, y);
		// Advancing the main looper one second passes the platform long-press timeout while the
		// finger is still down, so the long press fires before any move.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		drag(a, down, x, y, dx, dy);
	}

	static void drag(InkMemo a, long down, float x, float y, float dx, float dy) {
		// Four equal steps, then the up at the end point; e.g. x 400 and dx 50 give moves at
		// 412.5, 425, 437.5 and 450.
		for (int s = 1; s <= 4; s++) {
			touch(a, MotionEvent.ACTION_MOVE, down, x + dx * s / 4, y + dy * s / 4);
		}
		touch(a, MotionEvent.ACTION_UP, down, x + dx, y + dy);
	}

	/**
	 * Draws the window once at the current time, as a frame on the screen does (the host draws no
	 * frames itself): layout animations advance and select mode places its delete button.
	 */
	static Bitmap look(InkMemo a) {
		View decor = a.getWindow().getDecorView();
		// draw() reads the animation time from the attach info, so setting it to now makes running
		// layout animations advance to the current moment in this pass.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// The bitmap takes the decor's laid-out size, so this needs a finished layout; a zero
		// width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void stroke(InkMemo a, float x0, float y0, float x1, float y1) {
		// One down at the start point, then drag() moves in four steps to the end point and lifts
		// there.
		long down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, down, x0, y0);
		drag(a, down, x0, y0, x1 - x0, y1 - y0);
	}

	/** Pastes a w x h picture through the vendor clipboard key, as the canvas takes it in text mode. */
	void pasteImage(InkMemo a, int w, int h) throws Exception {
		// A solid red PNG of the asked size goes into the app cache, and its file uri becomes the
		// clipboard's primary clip for the key to pick up.
		File f = new File(app.getCacheDir(), "picture.png");
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("picture", Uri.fromFile(f)));
		// Only the key-down is sent, and idle() lets the canvas finish placing the picture.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 214));
		idle();
	}

	/**
	 * The save runs on a worker thread; waits for it to post back and finish the editor, then
	 * takes the editor down as the system does after finish().
	 */
	void awaitFinish(InkMemo a) throws InterruptedException {
		// Polls until the editor calls finish(), which the save does once its worker posts back.
		await(() -> a.isFinishing());
		// Robolectric does not run the lifecycle after finish(), so it is run here by hand; later
		// opens then start from a stopped editor.
		controller.pause().stop().destroy();
	}

	private Cursor memos() {
		// Ordered by _id, so the first row is the oldest memo; the cursor comes back on its first
		// row and the caller closes it.
		Cursor c = resolver.query(PenMemoProvider.CONTENT_URI, null, null, null, "_id");
		c.moveToFirst();
		return c;
	}

	private Uri savedMemo() {
		Cursor c = memos();
		// The memo's uri is its _id appended to the provider's content uri, the form edit()
		// expects.
		Uri memo = Uri.withAppendedPath(PenMemoProvider.CONTENT_URI, c.getString(c.getColumnIndex("_id")));
		c.close();
		return memo;
	}

	private int count(Uri table) {
		Cursor c = resolver.query(table, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static <T> List<T> of(InkMemo a, Class<T> type, boolean visible) {
		List<T> found = new ArrayList<T>();
		for (AbstractSprite s : sprites(a)) {
			// Matches by runtime class and by visibility; passing false finds sprites that an undo
			// or a deletion has hidden.
			if (type.isInstance(s) && s.isVisible() == visible) {
				found.add(type.cast(s));
			}
		}
		return found;
	}

	/** E1. */
	@Test
	public void newMemoOpensEmptyInPenMode() {
		InkMemo a = newMemo();
		assertEquals("New pen memo", a.getActionBar().getTitle().toString());
		// The editor's mode 2 goes with the engine's PEN_MODE; the tests pair mode 1 with text
		// entry and mode 3 with the eraser.
		assertEquals(2, a.getCurrentMode());
		assertEquals(ModeContext.PEN_MODE, DioDrawEngine.getInstance().getMode());
		assertTrue(a.findViewById(R.id.draw_btn_layout).isSelected());
		assertTrue(sprites(a).isEmpty());
	}

	/** E2: title, body, stroke and picture come back when the list opens the saved memo. */
	@Test
	public void savedMemoComesBackWhenEdited() throws Exception {
		InkMemo a = newMemo();
		// The stroke is drawn in pen mode first, then text mode takes the body and the pasted
		// picture.
		stroke(a, 100, 100, 300, 150);
		click(a, R.id.text_btn);
		canvas(a).append("Body text");
		pasteImage(a, 200, 100);
		((EditText) a.findViewById(R.id.memo_title)).setText("Round trip 여행");
		assertEquals(1, of(a, ImageSprite.class, true).size());
		// Done starts the save that awaitFinish waits for.
		click(a, R.id.done_btn);
		awaitFinish(a);
		assertEquals("Memo saved", ShadowToast.getTextOfLatestToast());

		// The reopened editor is a new activity reading the saved row, so every check below comes
		// from stored data.
		InkMemo b = open(edit(savedMemo()));
		assertEquals("Edit pen memo", b.getActionBar().getTitle().toString());
		assertEquals("Round trip 여행", ((TextView) b.findViewById(R.id.memo_title)).getText().toString());
		assertEquals("Body text", canvas(b).getText().toString());
		assertEquals(1, of(b, StrokeSprite.class, true).size());
		List<ImageSprite> images = of(b, ImageSprite.class, true);
		assertEquals(1, images.size());
		assertNotNull(images.get(0).getBitmap());
		assertEquals(200, images.get(0).getBitmap().getWidth());
		// (200, 125) is the midpoint of the stroke from (100, 100) to (300, 150), so it is black
		// only if the stroke was redrawn where it was drawn.
		assertEquals(Color.BLACK, pixel(b, 200, 125));
	}

	/** E3. */
	@Test
	public void titleTakesAtMost100Characters() {
		InkMemo a = newMemo();
		EditText title = (EditText) a.findViewById(R.id.memo_title);
		title.requestFocus();
		idle();
		// Focusing the title moves the editor to text mode 1.
		assertEquals(1, a.getCurrentMode());
		// 98 characters stay under the limit, so no toast appears yet.
		title.getText().append(new String(new char[98]).replace('\0', 'a'));
		assertEquals(null, ShadowToast.getLatestToast());
		// 98 plus "bcdef" would make 103; only "bc" fits, giving 100 characters that end in "abc",
		// and the editor warns.
		title.getText().append("bcdef");
		assertEquals(100, title.length());
		assertTrue(title.getText().toString().endsWith("abc"));
		assertEquals("Not enough space to enter more", ShadowToast.getTextOfLatestToast());
	}

	/** E4. */
	@Test
	public void bodyTakesAtMost45Lines() {
		InkMemo a = newMemo();
		click(a, R.id.text_btn);
		assertEquals(1, a.getCurrentMode());
		assertTrue(canvas(a).hasFocus());
		canvas(a).append("Hello");
		assertEquals("Hello", canvas(a).getText().toString());
		// Fifty newlines after "Hello" would make 51 lines; the body keeps 45 and shows a toast.
		canvas(a).append(new String(new char[50]).replace('\0', '\n'));
		assertEquals("Cannot insert more text", ShadowToast.getTextOfLatestToast());
		assertEquals(45, canvas(a).getLayout().getLineCount());
		assertTrue(canvas(a).getText().toString().startsWith("Hello\n"));
	}

	/** E5: each pen type from the settings popup draws a stroke of its type. */
	@Test
	public void eachPenTypeDrawsItsStroke() {
		InkMemo a = newMemo();
		// The buttons and types are paired by index: the t-th button must yield a stroke of the
		// t-th type.
		int[] buttons = { R.id.pen_normal_btn, R.id.pen_blur_in_btn, R.id.pen_blur_out_btn, R.id.pen_embossing_btn };
		StrokeSprite.Type[] types = { StrokeSprite.Type.WRITE, StrokeSprite.Type.HIGHLIGHTER,
				StrokeSprite.Type.OUTBLUR, StrokeSprite.Type.EMBOSS };
		for (int t = 0; t < 4; t++) {
			click(a, R.id.setting_btn);
			assertEquals(View.VISIBLE, a.findViewById(R.id.pen_setting_btn_group).getVisibility());
			click(a, buttons[t]);
			assertTrue(a.findViewById(buttons[t]).isSelected());
			click(a, R.id.setting_btn);
			// Each stroke sits 80 px below the one before; for t = 2 it runs from (100, 460) to
			// (500, 500).
			stroke(a, 100, 300 + 80 * t, 500, 340 + 80 * t);
			// Each pass adds exactly one sprite, so the stroke of pass t is at index t.
			StrokeSprite s = (StrokeSprite) sprites(a).get(t);
			assertEquals(types[t], s.getType());
			assertTrue(s.completeStroke);
			// The first stored point equals the down point, so the stroke begins where the finger
			// touched.
			assertEquals("(100, " + (300 + 80 * t) + ")", firstPoint(s));
		}
	}

	/** E5: the S-pen comes down while a finger rests on the canvas; the pen, pointer 1, draws. */
	@Test
	public void penAsSecondPointerDrawsAndEndsItsStroke() {
		InkMemo a = newMemo();
		int[] at = new int[2];
		canvas(a).getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		float[][] pen = { { 200, 600 }, { 260, 620 }, { 320, 640 }, { 380, 660 } };
		// A finger, pointer 0, goes down at (100, 300) and stays there through the whole gesture.
		a.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_DOWN, at, 0, 100, 300));
		// ACTION_POINTER_DOWN with index 1 shifted into the action adds the stylus as pointer 1
		// beside the resting finger.
		a.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				at, 0x200, 100, 300, pen[0][0], pen[0][1]));
		for (int i = 1; i < pen.length; i++) {
			a.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_MOVE, at, 0x200, 100, 300, pen[i][0], pen[i][1]));
		}
		a.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				at, 0x200, 100, 300, pen[3][0], pen[3][1]));
		// The finger lifts last, after the pen's pointer-up has ended the pen's stroke.
		a.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_UP, at, 0, 100, 300));
		idle();
		List<StrokeSprite> strokes = of(a, StrokeSprite.class, true);
		// Exactly one stroke shows that the resting finger drew nothing.
		assertEquals(1, strokes.size());
		assertTrue(strokes.get(0).completeStroke);
		// The stroke starts at the pen's first point, not at the finger's (100, 300).
		assertEquals("(200, 600)", firstPoint(strokes.get(0)));
		// A later one-finger stroke still draws, so the two-pointer gesture left no stroke open.
		stroke(a, 100, 500, 300, 500);
		assertEquals(2, of(a, StrokeSprite.class, true).size());
	}

	static String firstPoint(StrokeSprite s) {
		// The first entry of the stroke's series, formatted as "(x, y)" to compare against
		// expected strings.
		android.graphics.Point p = s.strokeSeries.get(0).point;
		return "(" + p.x + ", " + p.y + ")";
	}

	private static MotionEvent pointers(long down, int action, int[] at, int meta, float... xy) {
		// xy holds x, y pairs, one pair per pointer, so n is half its length.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			// Pointer ids equal their indexes; pointer 0 is a finger and every other pointer a
			// stylus.
			props[i].toolType = i == 0 ? MotionEvent.TOOL_TYPE_FINGER : MotionEvent.TOOL_TYPE_STYLUS;
			coords[i] = new MotionEvent.PointerCoords();
			// Like touch(), coordinates are view-local plus the view's place in the window passed
			// as at.
			coords[i].x = at[0] + xy[2 * i];
			coords[i].y = at[1] + xy[2 * i + 1];
		}
		// Button state 0, x and y precision 1, device 0, no edge flags, a touchscreen source and
		// no flags.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, meta, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	static int pixel(InkMemo a, int x, int y) {
		// Draws only the canvas view into an 800 x 2036 bitmap, so (x, y) are canvas coordinates
		// whatever the scroll; points outside throw.
		Bitmap b = Bitmap.createBitmap(800, 2036, Bitmap.Config.ARGB_8888);
		canvas(a).draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	static void seek(InkMemo a, int id, int progress) {
		((SeekBar) a.findViewById(id)).setProgress(progress);
		idle();
	}

	/** E6. */
	@Test
	public void eraserErasesWithItsOwnWidthAndClearAllEmptiesTheMemo() {
		InkMemo a = newMemo();
		stroke(a, 100, 300, 500, 300);
		// (300, 300) lies on the line from (100, 300) to (500, 300).
		assertEquals(Color.BLACK, pixel(a, 300, 300));
		// The title gives up its focus on Erase and Draw; the mode stays, and the scroll thumb keeps it.
		EditText title = (EditText) a.findViewById(R.id.memo_title);
		tapView(a, title);
		title.setText("Erase test");
		// Draw after the title took focus returns to pen mode 2 in both editor and engine.
		click(a, R.id.draw_btn_layout);
		assertEquals(2, a.getCurrentMode());
		assertTrue(a.findViewById(R.id.draw_btn_layout).isSelected());
		assertEquals(ModeContext.PEN_MODE, DioDrawEngine.getInstance().getMode());
		tapView(a, title);
		click(a, R.id.eraser_btn);
		click(a, R.id.setting_btn);
		click(a, R.id.eraser_size_btn);
		// Progress 19 is asserted below as an eraser width of 40; E7 pairs pen progress 9 with
		// width 20 and eraser progress 14 with 30.
		seek(a, R.id.eraser_size_seekbar, 19);
		click(a, R.id.setting_btn);
		assertEquals(3, a.getCurrentMode());
		assertTrue(a.findViewById(R.id.eraser_btn).isSelected());
		assertEquals(ModeContext.ERASER_MODE, DioDrawEngine.getInstance().getMode());
		// The eraser takes its own width and leaves the pen's (6 by default) as it was.
		assertEquals(6, DioDrawEngine.getInstance().getStrokeWidth());
		tapView(a, a.findViewById(R.id.canvas_thumb));
		stroke(a, 300, 250, 300, 350);
		// The erase is stored as a second stroke sprite with color 0 and the eraser's own width.
		StrokeSprite eraser = (StrokeSprite) sprites(a).get(1);
		assertEquals(0, eraser.getColor());
		assertEquals(40, eraser.getWidth());
		// The 40 px eraser down x = 300 clears the line there to transparent 0, while x = 150 lies
		// outside it and stays black.
		assertEquals(0, pixel(a, 300, 300));
		assertEquals(Color.BLACK, pixel(a, 150, 300));

		((EditText) a.findViewById(R.id.memo_title)).setText("Title");
		// Clear All empties the sprites and the title.
		shadowOf(a).clickMenuItem(R.id.editmenu_ClearAll);
		idle();
		assertTrue(sprites(a).isEmpty());
		assertEquals("", ((EditText) a.findViewById(R.id.memo_title)).getText().toString());
		assertEquals(0, pixel(a, 150, 300));

		stroke(a, 100, 300, 500, 300);
		canvas(a).setText("Body");
		// A long click on the eraser button also clears all sprites, and the body text as well.
		assertTrue(a.findViewById(R.id.eraser_btn).performLongClick());
		idle();
		assertTrue(sprites(a).isEmpty());
		assertEquals("", canvas(a).getText().toString());
		assertEquals(0, pixel(a, 150, 300));
	}

	/** E7. */
	@Test
	public void penSettingsApplyAndComeBackNextTime() {
		InkMemo a = newMemo();
		// The settings popup takes the title's place, so the title is GONE while it shows.
		click(a, R.id.setting_btn);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pen_setting_btn_group).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.memo_title).getVisibility());
		click(a, R.id.pen_color_btn);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pen_colorselect_layout).getVisibility());
		View colors = a.findViewById(R.id.pen_colorselectview);
		long down = SystemClock.uptimeMillis();
		// This spot in the color selector picks the red that the stroke below is asserted to
		// carry.
		touch(a, colors, MotionEvent.ACTION_DOWN, down, 30, 25);
		touch(a, colors, MotionEvent.ACTION_UP, down, 30, 25);
		click(a, R.id.pen_size_btn);
		seek(a, R.id.pen_size_seekbar, 9);
		click(a, R.id.eraser_size_btn);
		seek(a, R.id.eraser_size_seekbar, 14);
		click(a, R.id.pen_type_btn);
		click(a, R.id.pen_embossing_btn);
		click(a, R.id.theme_btn);
		click(a, R.id.theme_3);
		// Tapping outside the popup closes it; drawing, idling a second and drawing again lets the
		// closing animation run to its end so the group becomes GONE.
		click(a, R.id.setting_background);
		look(a);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		look(a);
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.pen_setting_btn_group).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.memo_title).getVisibility());

		stroke(a, 100, 300, 500, 300);
		StrokeSprite s = (StrokeSprite) sprites(a).get(0);
		assertEquals(Color.RED, s.getColor());
		assertEquals(20, s.getWidth());
		assertEquals(StrokeSprite.Type.EMBOSS, s.getType());
		// The theme chosen above sets the paper color read at (20, 400), and the second editor
		// must show the same color.
		assertEquals(0xFFDBE9F6, look(a).getPixel(20, 400));
		// Pausing runs the editor's onPause before the engine is disposed and a second editor
		// opens.
		controller.pause();

		// With the engine singleton disposed, the settings found in the second editor cannot come
		// from the first engine's live state.
		DioDrawEngine.getInstance().dispose();
		InkMemo b = newMemo();
		assertEquals(Color.RED, canvas(b).getStrokeColor());
		assertEquals(20, canvas(b).getStrokeWidth());
		assertEquals(30, canvas(b).getEraserWidth());
		// Pen type 3 goes with the embossing button chosen above.
		assertEquals(3, DioDrawEngine.getInstance().getPenType());
		assertTrue(b.findViewById(R.id.pen_embossing_btn).isSelected());
		assertTrue(b.findViewById(R.id.theme_3).isSelected());
		assertEquals(9, ((SeekBar) b.findViewById(R.id.pen_size_seekbar)).getProgress());
		assertEquals(14, ((SeekBar) b.findViewById(R.id.eraser_size_seekbar)).getProgress());
		assertEquals(0xFFDBE9F6, look(b).getPixel(20, 400));
	}

	static int undoSteps(InkMemo a) {
		// The number of undoable steps is the size of the slide's undo stack.
		return canvas(a).getSlideInfo().mUndoStack.size();
	}

	/** A new memo holding one 200 x 100 picture at (300, 44), back in pen mode. */
	private ImageSprite memoWithPicture(InkMemo a) throws Exception {
		click(a, R.id.text_btn);
		pasteImage(a, 200, 100);
		click(a, R.id.draw_btn_layout);
		ImageSprite image = of(a, ImageSprite.class, true).get(0);
		// The pasted 200 x 100 picture sits at (300, 44), so its centre is (400, 94) and its right
		// edge's midpoint (500, 94).
		assertEquals("[300,44][500,144]", image.getBounds().toShortString());
		return image;
	}

	/** E8: long press selects, a drag moves, the right handle resizes, del_n deletes. */
	@Test
	public void pictureIsSelectedMovedResizedAndDeleted() throws Exception {
		InkMemo a = newMemo();
		ImageSprite image = memoWithPicture(a);
		// The long press on the centre (400, 94) selects the picture, and the drag of (50, 100)
		// moves its bounds to [350,144][550,244].
		longPressAndDrag(a, 400, 94, 50, 100);
		assertEquals(ModeContext.SELECT_MODE, DioDrawEngine.getInstance().getMode());
		assertTrue(image.isSelected());
		assertEquals("[350,144][550,244]", image.getBounds().toShortString());
		long down = SystemClock.uptimeMillis();
		// (550, 194) is the midpoint of the moved picture's right edge, where the right handle
		// lies; dragging it 100 right widens the picture to 300.
		touch(a, MotionEvent.ACTION_DOWN, down, 550, 194);
		drag(a, down, 550, 194, 100, 0);
		assertEquals("[350,144][650,244]", image.getBounds().toShortString());
		// Drawing a frame places the delete button, which the tap at the top-right corner (650,
		// 144) then hits.
		look(a);
		tap(a, 650, 144);
		assertFalse(image.isVisible());
		assertEquals(ModeContext.PEN_MODE, DioDrawEngine.getInstance().getMode());
		// Four steps: the paste, the move, the resize and the delete.
		assertEquals(4, undoSteps(a));
	}

	/** E9. */
	@Test
	public void undoAndRedoStepThroughPictureEditsAndStrokes() throws Exception {
		InkMemo a = newMemo();
		View undo = a.findViewById(R.id.undo_btn), redo = a.findViewById(R.id.redo_btn);
		assertFalse(undo.isEnabled());
		assertFalse(redo.isEnabled());
		ImageSprite image = memoWithPicture(a);
		assertTrue(undo.isEnabled());
		// A drag of (0, 100) moves the picture straight down to [300,144][500,244].
		longPressAndDrag(a, 400, 94, 0, 100);
		assertEquals("[300,144][500,244]", image.getBounds().toShortString());
		// Taps that move or resize nothing add no step: one on the picture, one on its right
		// handle, and one on empty paper, which leaves select mode.
		tap(a, 400, 194);
		tap(a, 500, 194);
		tap(a, 600, 500);
		assertEquals(ModeContext.PEN_MODE, DioDrawEngine.getInstance().getMode());
		// Only the paste and the move were recorded, and the tap on empty paper left select mode.
		assertEquals(2, undoSteps(a));
		click(a, R.id.undo_btn);
		assertEquals("[300,44][500,144]", image.getBounds().toShortString());
		assertTrue(redo.isEnabled());
		// The second undo takes back the paste, which hides the picture and leaves nothing to
		// undo.
		click(a, R.id.undo_btn);
		assertFalse(image.isVisible());
		assertFalse(undo.isEnabled());
		click(a, R.id.redo_btn);
		click(a, R.id.redo_btn);
		assertTrue(image.isVisible());
		assertEquals("[300,144][500,244]", image.getBounds().toShortString());
		assertFalse(redo.isEnabled());

		// The new stroke is added after both redos, and afterwards nothing is left to redo.
		stroke(a, 100, 400, 500, 400);
		StrokeSprite line = (StrokeSprite) sprites(a).get(sprites(a).size() - 1);
		click(a, R.id.undo_btn);
		assertFalse(line.isVisible());
		assertTrue(redo.isEnabled());
		click(a, R.id.redo_btn);
		assertTrue(line.isVisible());
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
	}

	/** Long-presses the picture whose top-right corner is (x, y) and taps its delete button. */
	private void deletePicture(InkMemo a, float x, float y) {
		long down = SystemClock.uptimeMillis();
		// For a 200 x 100 picture whose top-right corner is (x, y), (x - 100, y + 50) is its
		// centre; the press is held a second to select it and lifted without moving.
		touch(a, MotionEvent.ACTION_DOWN, down, x - 100, y + 50);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(a, MotionEvent.ACTION_UP, down, x - 100, y + 50);
		// The frame places the delete button before the tap at the corner.
		look(a);
		tap(a, x, y);
	}

	/** E2 with E8 and E9: a deleted picture and the redo of a deletion survive the save. */
	@Test
	public void deletedPictureStaysDeletedAndRedoComesBackWhenReopened() throws Exception {
		InkMemo a = newMemo();
		click(a, R.id.text_btn);
		pasteImage(a, 200, 100);
		pasteImage(a, 200, 100);
		click(a, R.id.draw_btn_layout);
		List<ImageSprite> images = of(a, ImageSprite.class, true);
		// The second paste lands below the first, its top-right corner at (500, 189).
		assertEquals("[300,189][500,289]", images.get(1).getBounds().toShortString());
		// The lower picture is deleted first, then the one at the top.
		deletePicture(a, 500, 189);
		deletePicture(a, 500, 44);
		// One undo brings back only the top picture; the lower one stays deleted, and the top
		// one's deletion waits on the redo stack.
		click(a, R.id.undo_btn);
		assertTrue(images.get(0).isVisible());
		assertFalse(images.get(1).isVisible());
		assertTrue(a.findViewById(R.id.redo_btn).isEnabled());
		click(a, R.id.done_btn);
		awaitFinish(a);

		InkMemo b = open(edit(savedMemo()));
		// After reopening, the lower picture is still there but hidden, and the kept one has its
		// bitmap at the same place.
		assertEquals(1, of(b, ImageSprite.class, false).size());
		ImageSprite kept = of(b, ImageSprite.class, true).get(0);
		assertEquals("[300,44][500,144]", kept.getBounds().toShortString());
		assertNotNull(kept.getBitmap());
		// Redo being enabled in the new editor shows the redo step was saved with the memo; it
		// deletes the kept picture again.
		assertTrue(b.findViewById(R.id.redo_btn).isEnabled());
		click(b, R.id.redo_btn);
		assertFalse(kept.isVisible());
	}

	/** E10: Back, home and done (an empty memo is not saved). */
	@Test
	public void saveWritesTheMemoRowAndItsPictureRows() throws Exception {
		InkMemo a = newMemo();
		memoWithPicture(a);
		stroke(a, 100, 400, 500, 400);
		// Back saves just as Done does.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitFinish(a);
		assertEquals("Memo saved", ShadowToast.getTextOfLatestToast());
		Cursor c = memos();
		assertEquals(1, c.getCount());
		// With no title typed, the memo gets a numbered default title.
		assertEquals("Pen memo_1", c.getString(c.getColumnIndex("PenMemo_Title")));
		assertEquals("PenPenmemo_1memo_1", c.getString(c.getColumnIndex("PenMemo_Title_Pinyin")));
		// No text was typed, so the body is stored empty, and the default theme 0 is kept.
		assertEquals("", c.getString(c.getColumnIndex("PenMemo_Body")));
		assertEquals(0, c.getInt(c.getColumnIndex("PenMemo_Theme")));
		byte[] drawing = c.getBlob(c.getColumnIndex("PenMemo_Drawing"));
		// The drawing is stored as slide XML.
		assertTrue(new String(drawing).startsWith("<slide"));
		byte[] thumb = c.getBlob(c.getColumnIndex("PenMemo_Thumb"));
		Bitmap t = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		// The thumbnail is stored as an image of 218 x 152 px.
		assertEquals(218, t.getWidth());
		assertEquals(152, t.getHeight());
		// The stored file size is the sum of the drawing and thumbnail blob lengths.
		assertEquals(drawing.length + thumb.length, c.getInt(c.getColumnIndex("PenMemo_FileSize")));
		long created = c.getLong(c.getColumnIndex("PenMemo_CreatedTime"));
		assertTrue(created > 0);
		// On a first save the created and updated times are equal.
		assertEquals(created, c.getLong(c.getColumnIndex("PenMemo_UpdatedTime")));
		int id = c.getInt(c.getColumnIndex("_id"));
		c.close();
		// Each picture gets its own row in the image table, linked to the memo's _id and keeping
		// its (300, 44) position and its PNG.
		c = resolver.query(PenMemoProvider.IMAGE_CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(id, c.getInt(c.getColumnIndex("PENMEMO_ID")));
		assertEquals(300, c.getInt(c.getColumnIndex("XPOS")));
		assertEquals(44, c.getInt(c.getColumnIndex("YPOS")));
		byte[] png = c.getBlob(c.getColumnIndex("IMAGE_DATA"));
		assertEquals(200, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		c.close();

		InkMemo b = newMemo();
		stroke(b, 100, 400, 500, 400);
		// The action bar's home item saves as well; this second memo gets the next number.
		shadowOf(b).clickMenuItem(android.R.id.home);
		awaitFinish(b);
		c = memos();
		// Rows are ordered by _id, so the newest memo is the last row.
		c.moveToLast();
		assertEquals("Pen memo_2", c.getString(c.getColumnIndex("PenMemo_Title")));
		c.close();

		InkMemo e = newMemo();
		// With nothing drawn or typed, Done finishes at once without a save, so no await is needed
		// and the row count stays 2.
		click(e, R.id.done_btn);
		assertTrue(e.isFinishing());
		assertEquals("Empty memo, not saved", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count(PenMemoProvider.CONTENT_URI));
	}

	/** E11. */
	@Test
	public void cancelAsksAndOkLeavesWithoutSaving() {
		InkMemo a = newMemo();
		stroke(a, 100, 400, 500, 400);
		click(a, R.id.cancel_btn);
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This memo will not be saved. Discard it?", shadowOf(d).getMessage().toString());
		// Declining the dialog keeps the editor open.
		d.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());
		click(a, R.id.cancel_btn);
		// Confirming finishes the editor, and after teardown no row has been written.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, count(PenMemoProvider.CONTENT_URI));
	}

	/** E12. */
	@Test
	public void editorShowsItsMemosUpdateTimeAndClosesWhenTheMemoIsDeleted() {
		// The row is inserted straight through the provider, with fixed created and updated times,
		// to give the editor an existing memo to open.
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("isTemp", false);
		v.put("PenMemo_Title", "Watched");
		v.put("PenMemo_Body", "Kept");
		v.put("PenMemo_CreatedTime", 1300000000000L);
		v.put("PenMemo_UpdatedTime", 1300000000000L);
		v.put("PenMemo_Thumb", new byte[] { 1 });
		Uri memo = resolver.insert(PenMemoProvider.CONTENT_URI, v);
		InkMemo a = open(edit(memo));
		assertEquals("Kept", canvas(a).getText().toString());
		// The update-date label shows the row's updated time formatted by Utils.getTimeString.
		assertEquals(com.cylazo.penmemo.util.Utils.getTimeString(a, 1300000000000L),
				((TextView) a.findViewById(R.id.tag_update_date)).getText().toString());
		// Deleting the row from outside, then idling, closes the editor that shows it.
		resolver.delete(memo, null, null);
		idle();
		assertTrue(a.isFinishing());
	}

	/** E13: the thumb scrolls the 2036 px canvas, and drawing lands where it is shown. */
	@Test
	public void scrollThumbScrollsTheWholeCanvas() {
		InkMemo a = newMemo();
		View thumb = a.findViewById(R.id.canvas_thumb);
		View scroll = a.findViewById(R.id.test_scroll);
		long down = SystemClock.uptimeMillis();
		// A tap on the thumb's bottom row scrolls to the end: scrollY becomes 2036 less the
		// visible height.
		touch(a, thumb, MotionEvent.ACTION_DOWN, down, 15, thumb.getHeight() - 1);
		touch(a, thumb, MotionEvent.ACTION_UP, down, 15, thumb.getHeight() - 1);
		assertEquals(2036 - scroll.getHeight(), scroll.getScrollY());
		// touch() measures from the canvas's window place, which moves with the scroll, so y 1950
		// is a canvas coordinate and is stored unchanged.
		stroke(a, 100, 1950, 500, 1950);
		assertEquals("(100, 1950)", firstPoint((StrokeSprite) sprites(a).get(0)));
		down = SystemClock.uptimeMillis();
		// A tap on the thumb's top row scrolls back to 0.
		touch(a, thumb, MotionEvent.ACTION_DOWN, down, 15, 0);
		touch(a, thumb, MotionEvent.ACTION_UP, down, 15, 0);
		assertEquals(0, scroll.getScrollY());
	}

	/** Scrolling the canvas by steps pans the engine to the new origin; a disposed engine ignores touches and panning. */
	@Test
	public void canvasScrollByPansToTheNewOriginAndADisposedEngineIgnoresInput() {
		InkMemo a = newMemo();
		// Two steps of 45 must add up to a panning of (0, 90).
		canvas(a).canvasScrollBy(0, 45);
		canvas(a).canvasScrollBy(0, 45);
		assertEquals(new Point(0, 90), DioDrawEngine.getInstance().getPanning());
		// After dispose, a touch and a setPanning must not throw, and the engine stays
		// uninitialized.
		DioDrawEngine.getInstance().dispose();
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		DioDrawEngine.getInstance().onTouchEvent(e);
		DioDrawEngine.getInstance().setPanning(new Point(0, 45));
		assertFalse(DioDrawEngine.getInstance().isInitalized());
	}

	static Document dom(String xml) throws Exception {
		// Parsing throws on XML that is not well formed, which is how the exporter tests check
		// their output.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** A slide whose undo stack holds a deletion and whose output holds a table saves as well-formed XML with both. */
	@Test
	public void slideXmlKeepsDestroyCommandsAndTables() throws Exception {
		// A two-point stroke of width 5, ended so that it is complete.
		StrokeSprite line = new SpriteFactory().createStrokeSprite(StrokeSprite.Type.WRITE, 5, Color.BLACK);
		line.moveBy(new Point(10, 10));
		line.addPoint(new Point(90, 10), 1);
		line.endStroke();
		DioSlide slide = new DioSlide();
		slide.listOfSprites.add(line);
		// The destroy command on the undo stack must be written into the slide's XML.
		slide.mUndoStack.push(new SpriteDestroyCommand(line, null));
		slide.mOutput = new OutputData();
		// A 1 x 2 table with its rect; the exporter must write the rect as comma-separated
		// numbers.
		slide.mOutput.table = new DioTable(1, 2, new Rect(0, 0, 200, 45));
		Document d = dom(new DioNoteXmlExporter(160).CreateSlideElement(slide));
		// The tag name is matched as the exporter writes it.
		assertEquals(1, d.getElementsByTagName("destroycomand").getLength());
		assertEquals("0,0,200,45", ((Element) d.getElementsByTagName("table").item(0)).getAttribute("rect"));
	}

	/** A slide's output with a text block, then a shape and a picture, read as the viewer reads a slide. */
	@Test
	public void slideParseKeepsShapePointsAfterATextBlockAndMediaObjects() throws Exception {
		// The text block comes before the shape, so the parser must still read the shape's two
		// points after it, and then the media object.
		String xml = "<slide bgcolor=\"#00000000\"><ink></ink><output lastMode=\"0\" lastScope=\"0\">"
				+ "<string rect=\"0,0,90,45\">Hi</string>"
				+ "<shape type=\"line\" color=\"#ff000000\" width=\"3\"><point>10 10,90 90</point></shape>"
				+ "<mediaobject id=\"1\"/></output></slide>";
		DioNoteXMLparser handler = new DioNoteXMLparser(160, true);
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		OutputData out = handler.getParsedSlideData().mOutput;
		// "10 10,90 90" holds two points, so the shape's stroke keeps two entries.
		assertEquals(2, out.shapes.get(0).stroke.strokeSeries.size());
		// The media object leaves mBgImage set on the parsed output.
		assertNotNull(out.mBgImage);
	}

	/** Keywords, tags and the alarm's ring are written as XML text; the alarm shows its own month. */
	@Test
	public void noteXmlEscapesKeywordsTagsAndAlarmValues() throws Exception {
		DioNoteInfo note = new DioNoteInfo(2);
		// "&" and "<" in the keyword and tag, and "&" and quotes in the alarm's values, would
		// break the XML unless the exporter escapes them.
		note.mKeyword.add("R&D");
		note.mTag.add("<b>");
		note.mAlarm = new AlarmData(0, new GregorianCalendar(2012, 0, 5, 9, 5), true, false, "content://ring?a=1&b=2", "Say \"hi\"");
		// The document parses, and each value reads back unchanged.
		Document d = dom(new DioNoteXmlExporter(160).MakeDioNoteFile(note));
		assertEquals("R&D", d.getElementsByTagName("keyword").item(0).getTextContent());
		assertEquals("<b>", d.getElementsByTagName("tag").item(0).getTextContent());
		Element alarm = (Element) d.getElementsByTagName("alarm").item(0);
		assertEquals("content://ring?a=1&b=2", alarm.getAttribute("uri"));
		assertEquals("Say \"hi\"", alarm.getAttribute("ring"));
		// Calendar months count from 0, so month 0 must show as "01" in the alarm's date string.
		assertEquals("2012.01.05", note.mAlarm.getAlarmDate());
	}
}
