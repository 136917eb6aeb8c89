/*
 * Checks what the editor hands to other apps and how it takes over from the mini-memo. Share, Set
 * as and Print build their JPEG and then start a chooser, so chosen waits for the started activity
 * before unwrapping the inner intent. Every JPEG written is decoded and checked for the stroke's
 * dark pixels. The mini-memo tests seed provider rows with memoRow and reach the editor by
 * broadcast or through MemoList. They read the provider only after done has finished the editor.
 * open sets a and keeps controller so that done can end the activity's lifecycle.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.await;
import static com.cylazo.penmemo.TestSupport.idle;
import static com.cylazo.penmemo.TestSupport.memoRow;
import static com.cylazo.penmemo.ui.InkMemoInsertTest.menu;
import static com.cylazo.penmemo.ui.InkMemoTest.canvas;
import static com.cylazo.penmemo.ui.InkMemoTest.click;
import static com.cylazo.penmemo.ui.InkMemoTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.EditText;

import com.cylazo.diodraw.modes.ModeContext;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.sketchmemo_engine.DioDrawEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * What the editor hands out (E19-E22 of its issue: share, export, set as, print) and the
 * mini-memo's two ways in (E23 the save request, E24 going to full size).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkMemoShareTest extends InkMemoTestHelper {

	final Context app = RuntimeEnvironment.getApplication();
	final ContentResolver resolver = app.getContentResolver();
	/**
	 * Kept from the last open so done can drive the same activity through pause, stop and destroy.
	 */
	ActivityController<InkMemo> controller;
	InkMemo a;

	InkMemo open(Intent i) {
		controller = InkMemoTestHelper.build(i).setup();
		idle();
		return a = controller.get();
	}

	/** A new memo with a title and one stroke, as the user makes it. */
	InkMemo drawn(String title) {
		open(new Intent(app, InkMemo.class));
		// One stroke is enough to give every exported JPEG more than 500 dark pixels for
		// assertCanvasJpeg.
		stroke(a, 100, 100, 400, 200);
		((EditText) a.findViewById(R.id.memo_title)).setText(title);
		return a;
	}

	/** The intent inside the chooser the editor started, once its worker thread has posted back. */
	Intent chosen(int titleRes) throws InterruptedException {
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Passing 0 skips the title check, which Print uses because its chooser title is not
		// asserted.
		if (titleRes != 0) {
			assertEquals(a.getString(titleRes), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		}
		// Returns the wrapped intent, since the chooser itself only carries the real request as
		// EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The canvas as a JPEG: the stroke's dark pixels are in it. */
	static void assertCanvasJpeg(Bitmap jpeg) {
		assertNotNull(jpeg);
		// Counts pixels whose red and green are both below 80 across the whole image. The bound of
		// 500 means a few JPEG artefacts on a plain canvas cannot pass.
		int dark = 0;
		for (int x = 0; x < jpeg.getWidth(); x++)
			for (int y = 0; y < jpeg.getHeight(); y++)
				if (Color.red(jpeg.getPixel(x, y)) < 80 && Color.green(jpeg.getPixel(x, y)) < 80)
					dark++;
		assertTrue(String.valueOf(dark), dark > 500);
	}

	static void assertCanvasJpeg(File f) {
		assertCanvasJpeg(BitmapFactory.decodeFile(f.getPath()));
	}

	void assertCanvasJpeg(Uri row) throws Exception {
		// The stream is closed by try-with-resources even when decoding or the assertion fails.
		try (InputStream in = resolver.openInputStream(row)) {
			assertCanvasJpeg(BitmapFactory.decodeStream(in));
		}
	}

	static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** E19. */
	@Test
	public void shareWritesTheJpegAndItsMediaRowThenOffersAChooser() throws Exception {
		drawn("Shopping");
		shadowOf(a).clickMenuItem(R.id.editmenu_ShareVia);
		Intent send = chosen(R.string.chooser);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri row = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Strips the trailing numeric id so the row's Uri must belong to the external images
		// collection itself.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.parse(row.toString().replaceAll("/\\d+$", "")));
		assertCanvasJpeg(row);
		// The shared file is named from the title with an _01 counter, inside the Share via folder
		// on external storage.
		assertCanvasJpeg(external("Pen memo/Pen memo Share via/Shopping_01.jpg"));
		// the waiting dialog, removed, is no longer shown
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** E20: the gallery always; the Memo app only once the body has text (the blank title becomes the app name). */
	@Test
	public void exportGoesToTheGalleryOrWithBodyTextToTheMemoApp() throws Exception {
		drawn("Trip");
		AlertDialog export = menu(a, R.id.editmenu_Export);
		// Item 1, the Memo app, is disabled while the body has no text; item 0, the gallery, is
		// always available.
		assertFalse(((MenuItem) export.getListView().getAdapter().getItem(1)).isEnabled());
		shadowOf(export.getListView()).performItemClick(0);
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
		assertCanvasJpeg(external("Pen memo/Pen memo Export/Trip_01.jpg"));
		// The media store starts empty in each test, so exactly one row proves export inserted one
		// and only one image row.
		try (Cursor rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, null, null, null)) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			assertCanvasJpeg(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)));
		}

		// Clears the toast so the success check after the Memo app's answer cannot match the
		// gallery toast.
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.memo_title)).setText(" ");
		click(a, R.id.text_btn);
		canvas(a).setText("Pack the bags");
		export = menu(a, R.id.editmenu_Export);
		assertTrue(((MenuItem) export.getListView().getAdapter().getItem(1)).isEnabled());
		shadowOf(export.getListView()).performItemClick(1);
		idle();
		Intent toMemo = shadowOf(a).getNextStartedActivity();
		assertEquals("android.intent.action.PENMEMO_TO_MEMO", toMemo.getAction());
		assertEquals("Pen memo", toMemo.getStringArrayExtra("title")[0]);
		assertEquals("Pack the bags", toMemo.getStringArrayExtra("content")[0]);
		// No await here: the success toast must already be shown when the result is delivered.
		shadowOf(a).receiveResult(toMemo, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
	}

	/** E21 and E22: both write the canvas JPEG into the files dir and offer it by file Uri. */
	@Test
	public void setAsAndPrintOfferTheJpegFromTheFilesDir() throws Exception {
		drawn("Plan");
		shadowOf(a).clickMenuItem(R.id.editmenu_SetAs);
		Intent setAs = chosen(R.string._set_as);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals("image/*", setAs.getType());
		assertEquals("image/*", setAs.getStringExtra("mimeType"));
		assertEquals(new File(a.getFilesDir(), "tmpfile_01.jpg").getPath(), setAs.getData().getPath());
		assertCanvasJpeg(new File(setAs.getData().getPath()));
		shadowOf(a).clickMenuItem(R.id.editmenu_SetAs);
		// A second Set as writes tmpfile_02 rather than overwriting tmpfile_01, so the counter
		// moves on with each call.
		assertEquals(new File(a.getFilesDir(), "tmpfile_02.jpg").getPath(), chosen(R.string._set_as).getData().getPath());

		shadowOf(a).clickMenuItem(R.id.editmenu_Print);
		Intent print = chosen(0);
		assertEquals("com.sec.android.app.mobileprint.PRINT", print.getAction());
		assertEquals("Pen memo", print.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Plan", print.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri file = print.getParcelableExtra(Intent.EXTRA_STREAM);
		// Print names its file after the memo title with an _01 counter, while Set as uses tmpfile
		// names.
		assertEquals(new File(a.getFilesDir(), "Plan_01.jpg").getPath(), file.getPath());
		assertCanvasJpeg(new File(file.getPath()));
	}

	/** Where the files dir cannot take the JPEG, Set as offers nothing and Print says it failed. */
	@Test
	public void setAsAndPrintOfferNothingWhenTheFilesDirCannotBeWritten() throws Exception {
		drawn("Plan");
		File dir = a.getFilesDir();
		// File.delete only removes an empty directory, so the children go first; only one level is
		// removed.
		for (File f : dir.listFiles())
			f.delete();
		// A plain file now stands at the files dir path, so writing any JPEG under it has to fail.
		assertTrue(dir.delete() && dir.createNewFile());

		shadowOf(a).clickMenuItem(R.id.editmenu_SetAs);
		shadowOf(a).clickMenuItem(R.id.editmenu_Print);
		idle();
		// Neither request started anything, and Print's failure toast is the last one shown.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.fail_export), ShadowToast.getTextOfLatestToast());
	}

	Cursor memo(Uri row) {
		// The caller owns the returned cursor and must close it; moveToFirst fails the test if the
		// row is missing.
		Cursor c = resolver.query(row, null, null, null, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	static String text(Cursor c, String column) {
		// getColumnIndexOrThrow throws if the column is missing, so a misnamed column fails loudly
		// instead of reading -1.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	int memoCount() {
		try (Cursor c = resolver.query(PenMemoProvider.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** Leaves through Done and waits for the save thread to finish the editor. */
	void done() throws InterruptedException {
		click(a, R.id.done_btn);
		// Done saves off the main thread, so the test waits until the editor has called finish.
		await(() -> a.isFinishing());
		// Runs the rest of the lifecycle so the editor is fully torn down before the provider rows
		// are read.
		controller.pause().stop().destroy();
	}

	/** The pen settings the mini-memo handed over: blue, width 10, eraser 30, pen type 2. */
	void assertPenFromMiniMemo() {
		assertEquals(Color.BLUE, canvas(a).getStrokeColor());
		assertEquals(10, canvas(a).getStrokeWidth());
		assertEquals(30, canvas(a).getEraserWidth());
		// The pen type lives in the DioDrawEngine singleton, not on the canvas, so it is read from
		// there.
		assertEquals(2, DioDrawEngine.getInstance().getPenType());
		assertTrue(a.findViewById(R.id.pen_blur_out_btn).isSelected());
	}

	static Intent withPen(Intent i) {
		// The keys must match what the editor reads exactly, including the capital E in
		// "EraserWidth".
		return i.putExtra("penType", 2).putExtra("penColor", Color.BLUE).putExtra("penWidth", 10).putExtra("EraserWidth", 30);
	}

	/**
	 * E23: the open editor writes its memo as a new row, takes the mini-memo's pen, and later
	 * saves into the mini-memo's row.
	 */
	@Test
	public void miniMemoRequestWritesTheOpenMemoAndAdoptsTheMiniMemosRow() throws Exception {
		ContentValues v = new ContentValues();
		v.put("PenMemo_Title", "Mini");
		v.put("PenMemo_Body", "jotted");
		Uri mini = memoRow(v);
		open(new Intent(app, InkMemo.class));
		click(a, R.id.text_btn);
		canvas(a).setText("Open memo");

		// Sent through the application, so the open editor must be registered for this action to
		// receive it.
		app.sendBroadcast(withPen(new Intent("android.intent.action.MINIMEMO_REQUEST")).putExtra("MemoUri", mini.toString())
				.putExtra("has_title", true).putExtra("isTemp", false));
		idle();
		// Two rows: the mini-memo's own plus the one the editor wrote for its open memo.
		assertEquals(2, memoCount());
		// Excludes the mini-memo's row by id, leaving only the row the editor just wrote.
		try (Cursor c = resolver.query(PenMemoProvider.CONTENT_URI, null, "_id <> ?", new String[] { mini.getLastPathSegment() }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Open memo", text(c, "PenMemo_Body"));
			// The editor's title field was empty, so the written row gets the generated title "Pen
			// memo_1".
			assertEquals("Pen memo_1", text(c, "PenMemo_Title"));
		}
		assertPenFromMiniMemo();

		canvas(a).append(" and more");
		done();
		// Saving adds no third row; the next lines show the body went into the mini-memo's row.
		assertEquals(2, memoCount());
		try (Cursor c = memo(mini)) {
			assertEquals("Open memo and more", text(c, "PenMemo_Body"));
		}
	}

	/** Sends the mini-memo's request through the list, which forwards it to the editor, and opens that. */
	InkMemo fullSize(Intent fromMini) {
		// setClass changes fromMini itself, so the same intent is re-aimed at MemoList with all
		// its extras.
		MemoList list = Robolectric.buildActivity(MemoList.class, fromMini.setClass(app, MemoList.class)).setup().get();
		// Advances the main looper 200 ms so delayed work in the list, such as forwarding to the
		// editor, gets to run.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return open(shadowOf(list).getNextStartedActivity());
	}

	/** The last RESULT_FROM_MINI_MEMO broadcast the editor sent. */
	static Intent miniMemoResult() {
		// Keeps overwriting, so the last matching broadcast wins; null means none was sent.
		Intent result = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("android.intent.action.RESULT_FROM_MINI_MEMO".equals(i.getAction())) {
				result = i;
			}
		}
		return result;
	}

	/**
	 * E24: the mini-memo's temp row goes through the list to the editor, which restores the pen,
	 * mode and cursor, drops the row and its title, and on save keeps the link and reports the
	 * new memo.
	 */
	@Test
	public void miniMemoGoesToFullSizeAndReportsTheSavedMemo() throws Exception {
		String browser = "ComponentInfo{com.android.browser/com.android.browser.BrowserActivity}";
		ContentValues v = new ContentValues();
		v.put("PenMemo_Title", "Mini");
		v.put("PenMemo_Body", "Milk, eggs");
		v.put("PenMemo_Type", 5);
		v.put("PenMemo_ComponentName", browser);
		v.put("PenMemo_textData1", "http://example.com/");
		v.put("isTemp", true);
		Uri temp = memoRow(v);

		// Mode 2 and a selection from 2 to 6 are restored on the canvas, and isTemp marks the row
		// as one to drop.
		fullSize(withPen(new Intent(Intent.ACTION_EDIT, temp)).putExtra("isTemp", true).putExtra("currentMode", 2)
				.putExtra("cursorSelectionS", 2).putExtra("cursorSelectionE", 6));
		assertEquals("Milk, eggs", canvas(a).getText().toString());
		// The temp row's title "Mini" is not shown; the title field starts empty.
		assertEquals("", ((EditText) a.findViewById(R.id.memo_title)).getText().toString());
		assertEquals(2, a.getCurrentMode());
		assertTrue(a.findViewById(R.id.draw_btn_layout).isSelected());
		assertEquals(ModeContext.PEN_MODE, DioDrawEngine.getInstance().getMode());
		assertEquals(2, canvas(a).getSelectionStart());
		assertEquals(6, canvas(a).getSelectionEnd());
		assertPenFromMiniMemo();
		assertEquals("New pen memo", a.getActionBar().getTitle().toString());
		// Zero rows means the editor deleted the temp row while opening it.
		assertEquals(0, memoCount());

		done();
		Intent result = miniMemoResult();
		assertEquals(browser, result.getStringExtra("ComponentName"));
		// -1 is only a default; a missing extra would make the lookup below fail.
		Uri saved = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, result.getLongExtra("return_memo_id", -1));
		try (Cursor c = memo(saved)) {
			assertEquals("Milk, eggs", text(c, "PenMemo_Body"));
			assertEquals(browser, text(c, "PenMemo_ComponentName"));
			assertEquals("http://example.com/", text(c, "PenMemo_textData1"));
			// The reported create time must equal the saved row's PenMemo_CreatedTime exactly.
			assertEquals(result.getLongExtra("return_create_time", 0), c.getLong(c.getColumnIndexOrThrow("PenMemo_CreatedTime")));
		}
	}

	/** E24 for a stored memo the mini-memo edited: its copy (ModifyUri) is shown and dropped, and the save goes to the memo. */
	@Test
	public void miniMemosEditOfAStoredMemoIsSavedIntoThatMemo() throws Exception {
		ContentValues v = new ContentValues();
		v.put("PenMemo_Title", "Plan");
		v.put("PenMemo_Body", "Old");
		Uri memo = memoRow(v);
		// Reuses v, so the copy keeps the title "Plan" and differs only in its body.
		v.put("PenMemo_Body", "Old, edited");
		Uri copy = memoRow(v);

		fullSize(withPen(new Intent(Intent.ACTION_EDIT, memo)).putExtra("ModifyUri", copy.toString()).putExtra("has_title", true));
		assertEquals("Old, edited", canvas(a).getText().toString());
		assertEquals("Plan", ((EditText) a.findViewById(R.id.memo_title)).getText().toString());
		// One row left means the ModifyUri copy was deleted once its body was shown.
		assertEquals(1, memoCount());

		done();
		assertEquals(1, memoCount());
		try (Cursor c = memo(memo)) {
			assertEquals("Old, edited", text(c, "PenMemo_Body"));
		}
		// The result reports the stored memo's id, not the copy's.
		assertEquals(ContentUris.parseId(memo), miniMemoResult().getLongExtra("return_memo_id", -1));
	}
}
