/*
 * Drives each Insert source through a freshly built InkMemo. A test first calls newMemo, which
 * sets the field a that every helper reads. It then picks an item by its list position and answers
 * the editor's intent with receiveResult, as the other app would. Photos are red on top and blue
 * below and are stored turned a quarter, so assertTurnedPicture can check the turn from two pixels
 * and check from the size that the longer side was fitted to 600 px. The clipboard text and Memo
 * app cases check the canvas text instead.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.await;
import static com.cylazo.penmemo.TestSupport.idle;
import static com.cylazo.penmemo.ui.InkMemoTest.canvas;
import static com.cylazo.penmemo.ui.InkMemoTest.click;
import static com.cylazo.penmemo.ui.InkMemoTest.of;
import static com.cylazo.penmemo.ui.InkMemoTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ScrollView;

import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.penmemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The editor's Insert menu (E14-E18 of its issue): each source answered as its app answers the
 * editor's request, through InkMemo as the list starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkMemoInsertTest extends InkMemoTestHelper {

	/**
	 * Positions of the items in the Insert list dialog, in the order the tests expect them; pick
	 * passes them straight to performItemClick.
	 */
	static final int GALLERY = 0, CAMERA = 1, CLIPBOARD = 2, MEMO = 3, MAPS = 4;

	final Context app = RuntimeEnvironment.getApplication();
	final ContentResolver resolver = app.getContentResolver();
	/**
	 * Set only by newMemo, so every test must call it before any helper that reads a.
	 */
	InkMemo a;

	InkMemo newMemo() {
		// setup() runs the activity through create, start and resume; idle then runs whatever the
		// editor posted while starting.
		a = InkMemoTestHelper.build(new Intent(app, InkMemo.class)).setup().get();
		idle();
		return a;
	}

	/** Opens an options item that shows a context menu (Insert, Export) and returns that menu. */
	static AlertDialog menu(InkMemo a, int option) {
		shadowOf(a).clickMenuItem(option);
		// Takes the most recent dialog, so it assumes clicking the option showed the menu and
		// nothing opened after it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void pick(InkMemo a, int option, int position) {
		shadowOf(menu(a, option).getListView()).performItemClick(position);
		idle();
	}

	/** Picks an Insert item and returns the request it sent to the other app. */
	Intent insert(int position) {
		pick(a, R.id.editmenu_Insert, position);
		// getNextStartedActivity also removes the intent from Robolectric's queue, so each call
		// sees only the request started by this pick; the clipboard item's result goes unused.
		return shadowOf(a).getNextStartedActivity();
	}

	/** A w x h photo, red above and blue below, written as a camera writes it with its EXIF orientation. */
	static void photo(OutputStream out, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		// Fills rows h/2 to h with blue, using stride w. For 1200x800 the pixel array holds 480000
		// entries, exactly w times h/2.
		b.setPixels(blue(w * h / 2), 0, w, 0, h / 2, w, h / 2);
		// JPEG is lossy, which is why the colour checks later use thresholds of 200 and 60 instead
		// of exact colours.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	static int[] blue(int n) {
		int[] p = new int[n];
		Arrays.fill(p, Color.BLUE);
		return p;
	}

	/**
	 * Orientation 0 writes no EXIF tag at all, so the picture should come in unturned.
	 */
	static File photo(File f, int w, int h, int orientation) throws Exception {
		// The camera output folder under DCIM may not exist yet, so the parent directories are
		// created before the stream is opened.
		f.getParentFile().mkdirs();
		photo(new FileOutputStream(f), w, h);
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return f;
	}

	List<ImageSprite> images() {
		return of(a, ImageSprite.class, true);
	}

	/** The one picture on the canvas is w x h, and turned a quarter clockwise: red right, blue left. */
	void assertTurnedPicture(int w, int h) {
		assertEquals(1, images().size());
		Bitmap b = images().get(0).getBitmap();
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		// Samples mid-height at a quarter and at three quarters of the width. A quarter turn
		// clockwise moves the red top half to the right, so blue must be on the left.
		int left = b.getPixel(w / 4, h / 2), right = b.getPixel(3 * w / 4, h / 2);
		assertTrue(Color.blue(left) > 200 && Color.red(left) < 60);
		assertTrue(Color.red(right) > 200 && Color.blue(right) < 60);
	}

	/** E14: a 1200x800 gallery photo stored turned by 90 degrees comes in as 400x600. */
	@Test
	public void galleryPictureIsScaledTurnedAndNeedsTheSpaceLeft() throws Exception {
		newMemo();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The turn is carried only by the MediaStore ORIENTATION column here; the JPEG written
		// below has no EXIF tag.
		v.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
		Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		photo(resolver.openOutputStream(row), 1200, 800);

		// a stroke near the bottom leaves about 330 px, less than the fitted picture's 400
		((ScrollView) a.findViewById(R.id.test_scroll)).scrollTo(0, 1300);
		// At scroll 1300 this stroke sits near the bottom of the visible canvas, so the insert
		// lands below it.
		stroke(a, 100, 1690, 300, 1700);
		Intent get = insert(GALLERY);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(row));
		// Waits rather than idling once, because the toast appears only after the picture has been
		// handled.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.not_enough_space_to_enter), ShadowToast.getTextOfLatestToast());
		assertTrue(images().isEmpty());

		// Undoing the stroke frees the space below, so the same row now fits. 1200x800 turned
		// becomes 800x1200, and halving it to fit 600 gives 400x600.
		click(a, R.id.undo_btn);
		shadowOf(a).receiveResult(insert(GALLERY), Activity.RESULT_OK, new Intent().setData(row));
		await(() -> !images().isEmpty());
		assertTurnedPicture(400, 600);
	}

	/** E15: the camera writes its photo to the file the editor named; the photo is scanned and inserted. */
	@Test
	public void photoTakenIsScannedTurnedAndInserted() throws Exception {
		newMemo();
		Intent camera = insert(CAMERA);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The editor names a file under DCIM/Camera whose name is eight digits, an underscore and
		// six digits.
		assertTrue(output.toString(), output.toString().matches("file://.*/DCIM/Camera/\\d{8}_\\d{6}\\.jpg"));
		photo(new File(output.getPath()), 800, 600, ExifInterface.ORIENTATION_ROTATE_90);

		// The camera result has no data intent, so the editor must find the photo through the
		// EXTRA_OUTPUT it named.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		// Exactly the one photo path was handed to the media scanner.
		assertEquals(Collections.singleton(output.getPath()), ShadowMediaScannerConnection.getSavedPaths());
		// 600x800 once turned, then fitted into the canvas's 600 px
		assertTurnedPicture(450, 600);

		// the second photo, now that its folder exists, goes the same way
		camera = insert(CAMERA);
		// Orientation 0 means no EXIF tag, so only the count is checked for this second photo.
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600, 0);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		assertEquals(2, images().size());
	}

	void clip(ClipData data) {
		// Sets the application-wide clipboard that the editor reads when the Clipboard item is
		// picked.
		app.getSystemService(ClipboardManager.class).setPrimaryClip(data);
	}

	/** E16: text and an HTML fragment replace the selection; a photo becomes a picture. */
	@Test
	public void clipboardTextReplacesTheSelectionAndAPhotoIsInserted() throws Exception {
		newMemo();
		click(a, R.id.text_btn);
		canvas(a).setText("Hello world");
		// Selects "world" (characters 6 to 11), which the pasted text must replace.
		canvas(a).setSelection(6, 11);
		clip(ClipData.newPlainText("text", "there"));
		insert(CLIPBOARD);
		assertEquals("Hello there", canvas(a).getText().toString());

		canvas(a).setSelection(0, 5);
		// Only the plain text "Hi" may reach the canvas, replacing "Hello"; the bold markup must
		// not.
		clip(ClipData.newHtmlText("html", "Hi", "<b>Hi</b>"));
		insert(CLIPBOARD);
		assertEquals("Hi there", canvas(a).getText().toString());

		// 1200x800 with EXIF ROTATE_90 gives 800x1200, which is halved to 400x600, the same as the
		// gallery case.
		File f = photo(new File(app.getCacheDir(), "clip.jpg"), 1200, 800, ExifInterface.ORIENTATION_ROTATE_90);
		clip(ClipData.newRawUri("photo", Uri.fromFile(f)));
		insert(CLIPBOARD);
		assertTurnedPicture(400, 600);
	}

	/** E17: the Memo app hands back text, which goes in at the cursor. */
	@Test
	public void textFromTheMemoAppGoesInAtTheCursor() {
		newMemo();
		click(a, R.id.text_btn);
		canvas(a).setText("Call  today");
		// The cursor sits between the two spaces, so the returned text must land there with no
		// selection replaced.
		canvas(a).setSelection(5);
		Intent memo = insert(MEMO);
		assertEquals("android.intent.action.FROM_PENMEMO", memo.getAction());
		assertEquals("com.sec.android.app.memo/.FromPenMemoActivity", memo.getComponent().flattenToShortString());
		shadowOf(a).receiveResult(memo, Activity.RESULT_OK, new Intent().putExtra("data", "Anna"));
		assertEquals("Call Anna today", canvas(a).getText().toString());
	}

	/** E18: the map screen's capture (a file Uri in "MapBitmap") comes in as a picture. */
	@Test
	public void mapSnapshotIsInserted() throws Exception {
		newMemo();
		Intent map = insert(MAPS);
		assertEquals(DioMapview.class.getName(), map.getComponent().getClassName());
		// 800x500 unturned, scaled by 600/800, gives the 600x375 checked below.
		File capture = photo(new File(a.getFilesDir(), "capture_image.jpg"), 800, 500, 0);
		// The map result passes the file Uri as a string extra, not as the intent's data.
		shadowOf(a).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("MapBitmap", Uri.fromFile(capture).toString()));
		idle();
		assertEquals(1, images().size());
		Bitmap b = images().get(0).getBitmap();
		assertEquals("600x375", b.getWidth() + "x" + b.getHeight());
	}
}
