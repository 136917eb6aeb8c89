/*
 * Robolectric tests of MemoList's actions on chosen memos: delete mode, the long-press menu,
 * share, export, print and the auto-tag settings. Each test stores rows with memo(), launches the
 * list, and drives the action bar, options menu, grid and dialogs through the base class helpers.
 * Those helpers idle the main looper after every step. Work finished on a worker thread is waited
 * for with await(): chosen() waits for the next started activity and awaitToast() for a toast
 * text. Results are checked in the provider, in the started intents, and in JPEG files under
 * external storage.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.await;
import static com.cylazo.penmemo.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.TextView;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.PenMemoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MemoListActionsTest extends MemoListBaseTest {

	/**
	 * Reads the selection count the custom action bar shows in pick or delete mode, such as "2
	 * memos selected".
	 */
	private String selectionTitle() {
		return ((TextView) actionBar().findViewById(R.id.delete_title)).getText().toString();
	}

	private void done() {
		click(actionBar(), R.id.done_btn);
	}

	/**
	 * The select-all checkbox toggles. A first call ticks every memo and a second call clears them
	 * all, as deleteModeRemovesTheTickedMemos checks.
	 */
	private void selectAll() {
		list.findViewById(R.id.select_all_checkbox).performClick();
		idle();
	}

	/** The intent inside the chooser the list starts once its worker is done. */
	private Intent chosen(String action) throws Exception {
		// The chooser is started only when the worker finishes, so the queue is polled before it
		// is read. getNext removes the entry, so a later call sees the next chooser.
		await(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// Every chooser these tests expect is started for result with request code 10000.
		assertEquals(10000, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, inner.getAction());
		return inner;
	}

	private void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * File.list returns null when the folder does not exist, so calling .length on the result then
	 * throws instead of giving 0.
	 */
	private String[] jpegs(String folder) {
		return new File(Environment.getExternalStorageDirectory(), "Pen memo/" + folder).list();
	}

	/** The image of the drawn memo: its stroke crosses the middle of the cropped picture. */
	private void assertDrawnMemoImage(InputStream jpeg) throws Exception {
		Bitmap image = BitmapFactory.decodeStream(jpeg);
		// The stroke runs from x 100 to 300, so a picture cropped to the drawing is between 200
		// and 300 pixels wide. Its centre falls on the black stroke near (200,150), whose red
		// channel is under 100.
		assertTrue(image.getWidth() > 200 && image.getWidth() < 300);
		assertTrue(Color.red(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)) < 100);
	}

	@Test
	public void deleteModeRemovesTheTickedMemos() {
		memo("One", "1", false, 1000);
		long kept = memo("Two", "2", false, 2000);
		memo("Three", "3", false, 3000);
		launch();
		View bar = actionBar();

		// Cancelling delete mode must leave all three rows in place and restore the very same
		// action bar view.
		click(bar, R.id.list_delete_btn);
		tap(0);
		click(actionBar(), R.id.cancel_btn);
		assertSame(bar, actionBar());
		assertEquals(3, count(PenMemoProvider.CONTENT_URI));

		click(bar, R.id.list_delete_btn);
		assertEquals(View.VISIBLE, list.findViewById(R.id.select_all_layout).getVisibility());
		assertEquals("No memos selected", selectionTitle());
		selectAll();
		assertEquals("3 memos selected", selectionTitle());
		selectAll();
		assertEquals("No memos selected", selectionTitle());
		// The grid lists newest first: Three, Two, One. Ticking positions 0 and 2 therefore leaves
		// only Two, whose id is kept.
		tap(0);
		tap(2);
		assertEquals("2 memos selected", selectionTitle());
		done();
		assertEquals("Delete 2 memos?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming deletes both rows. The toast reports the number deleted, and the title count
		// drops from three to one.
		confirm();

		assertEquals("2 memos deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(PenMemoProvider.CONTENT_URI));
		assertEquals(1, count(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, kept)));
		assertEquals("Pen memo (1)", list.getActionBar().getTitle().toString());
	}

	@Test
	public void theLongPressMenuSharesExportsAndDeletesThatMemo() throws Exception {
		memo("Other", "text", false, 1000);
		// The drawn memo is the newer one, so it sits at grid position 0 and every long press
		// below targets it.
		long drawn = memo("Sketch", "", true, 2000);
		launch();

		// The context menu is an AlertDialog list, ordered Delete, Export, Share via; pick()
		// indexes that order.
		longPress(0);
		android.widget.ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("[Delete, Export, Share via]", java.util.Arrays.asList(items.getItem(0), items.getItem(1), items.getItem(2)).toString());
		// Share via on one memo starts a plain ACTION_SEND whose stream is a content Uri of the
		// memo's JPEG.
		pick(2);
		Intent send = chosen(Intent.ACTION_SEND);
		assertDrawnMemoImage(resolver.openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));

		longPress(0);
		// Export opens a second list. Its item 0 writes the image to the Export folder, which the
		// worker reports with a toast.
		pick(1);
		pick(0);
		awaitToast("Exported");
		assertEquals(1, jpegs("Pen memo Export").length);

		longPress(0);
		pick(0);
		// Delete asks first. After confirmation only the text memo is left.
		confirm();
		assertEquals("Memo deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, drawn)));
		assertEquals(1, count(PenMemoProvider.CONTENT_URI));
	}

	@Test
	public void shareSendsTheChosenMemosAsJpegImages() throws Exception {
		memo("Note", "call Ann at noon", false, 1000);
		memo("Sketch", "", true, 2000);
		memo("List", "call Ann at noon\nbread\ntea", false, 500);
		launch();

		// The Share menu item turns the list into pick mode, with the done button labelled
		// "Share".
		assertTrue(menu(R.id.listmenu_ShareVia));
		assertEquals("Share", ((TextView) actionBar().findViewById(R.id.done_btn_text)).getText().toString());
		// Grid order is newest first: Sketch (2000), Note (1000), List (500).
		tap(0);
		tap(1);
		tap(2);
		done();

		Intent send = chosen(Intent.ACTION_SEND_MULTIPLE);
		assertEquals("image/jpeg", send.getType());
		ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(3, images.size());
		// The stream list keeps the grid order, so the first image is the drawn memo.
		assertDrawnMemoImage(resolver.openInputStream(images.get(0)));
		// Text-only memos are rendered as images too; a single-line one is still more than 200
		// pixels wide.
		int noteWidth = BitmapFactory.decodeStream(resolver.openInputStream(images.get(1))).getWidth();
		assertTrue(noteWidth > 200);
		// a text of three lines is as wide as its longest line
		assertEquals(noteWidth, BitmapFactory.decodeStream(resolver.openInputStream(images.get(2))).getWidth());
		// Each shared memo also leaves its own JPEG in the "Pen memo Share via" folder.
		assertEquals(3, jpegs("Pen memo Share via").length);
	}

	@Test
	public void exportGoesToTheGalleryOrToTheMemoApp() throws Exception {
		memo("Note", "call Ann", false, 1000);
		memo("Sketch", "", true, 2000);
		launch();

		menu(R.id.listmenu_Export);
		// Item 0 of the export menu goes to the gallery. It writes one JPEG per memo in the Export
		// folder and one MediaStore images row for each.
		pick(0);
		selectAll();
		done();
		awaitToast("Exported");
		assertEquals(2, jpegs("Pen memo Export").length);
		assertEquals(2, count(Images.Media.EXTERNAL_CONTENT_URI));

		// Cleared so the toast checked at the end can only come from the memo-app result.
		ShadowToast.reset();
		menu(R.id.listmenu_Export);
		// Item 1 hands memos to the memo app. Tapping the drawn memo at position 0 leaves the
		// count at none, so only the text memo is picked.
		pick(1);
		tap(0);
		assertEquals("No memos selected", selectionTitle());
		tap(1);
		done();
		// The memo-app intent is started directly, not through a chooser, so no wait is needed.
		// Titles and bodies travel as parallel string arrays.
		IntentForResult toMemo = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("android.intent.action.PENMEMO_TO_MEMO", toMemo.intent.getAction());
		assertArrayEquals(new String[] { "Note" }, toMemo.intent.getStringArrayExtra("title"));
		assertArrayEquals(new String[] { "call Ann" }, toMemo.intent.getStringArrayExtra("content"));
		// The success toast appears only after the memo app returns RESULT_OK through
		// onActivityResult.
		shadowOf(list).receiveResult(toMemo.intent, Activity.RESULT_OK, null);
		assertEquals("Exported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void printHandsTheMemoImageToThePrintApp() throws Exception {
		memo("Sketch", "", true, 1000);
		memo("Note", "call Ann", false, 900);
		memo("Plan", "train", false, 800);
		launch();
		// Item 0 of the auto-tag menu turns auto tag off; the last assertion checks that printing
		// leaves the setting as it was.
		menu(R.id.listmenu_AutotagSetting);
		pick(0);

		menu(R.id.listmenu_Print);
		// Only the drawn memo at position 0 is printed.
		tap(0);
		done();

		// For one memo, the print stream is the JPEG itself in the files dir, with the memo's
		// title as its subject.
		Intent print = chosen("com.sec.android.app.mobileprint.PRINT");
		assertEquals("Pen memo", print.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Sketch", print.getStringExtra(Intent.EXTRA_SUBJECT));
		File page = new File(((Uri) print.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(list.getFilesDir(), page.getParentFile());
		assertDrawnMemoImage(new FileInputStream(page));

		// Of two prints of two memos the second hands on only its own pages; the setting stays.
		menu(R.id.listmenu_Print);
		tap(0);
		tap(1);
		done();
		chosen("com.sec.android.app.mobileprint.PRINT");
		menu(R.id.listmenu_Print);
		tap(1);
		tap(2);
		done();
		// With several memos the stream is a directory path, not a file, and the subject is "Pen
		// memo" instead of a title.
		print = chosen("com.sec.android.app.mobileprint.PRINT");
		assertEquals("Pen memo", print.getStringExtra(Intent.EXTRA_SUBJECT));
		// Positions 1 and 2 are Note and Plan, named title_NN.jpg. Sorting removes any dependence
		// on the directory's listing order.
		String[] pages = new File(((Uri) print.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).list();
		java.util.Arrays.sort(pages);
		assertArrayEquals(new String[] { "Note_01.jpg", "Plan_01.jpg" }, pages);
		assertEquals("false", new String(java.nio.file.Files.readAllBytes(new File(list.getFilesDir(), "AutoTagSetting.def").toPath())));
	}

	@Test
	public void autoTagSettingsToggleAndDeleteTheTagsOfChosenMemos() throws Exception {
		memo("Plain", "text", false, 1000);
		// The newer memo, the tagged one, sits at grid position 0.
		long tagged = memo("Web page", "link", false, 2000);
		ContentValues tag = new ContentValues();
		// A non-zero type, a component name and a link give the row a tag to be deleted later.
		tag.put("PenMemo_Type", 5);
		tag.put("PenMemo_ComponentName", "ComponentInfo{com.android.browser/com.android.browser.BrowserActivity}");
		tag.put("PenMemo_textData1", "http://example.com/");
		Uri taggedUri = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, tagged);
		resolver.update(taggedUri, tag, null, null);
		launch();
		File setting = new File(list.getFilesDir(), "AutoTagSetting.def");

		// Item 0 flips the auto-tag setting each time. It saves the result as the text "true" or
		// "false" in AutoTagSetting.def and reports it with a toast.
		menu(R.id.listmenu_AutotagSetting);
		pick(0);
		assertEquals("Auto tag disabled", ShadowToast.getTextOfLatestToast());
		assertEquals("false", new String(java.nio.file.Files.readAllBytes(setting.toPath())));
		menu(R.id.listmenu_AutotagSetting);
		pick(0);
		assertEquals("Auto tag enabled", ShadowToast.getTextOfLatestToast());
		assertEquals("true", new String(java.nio.file.Files.readAllBytes(setting.toPath())));

		menu(R.id.listmenu_AutotagSetting);
		// Item 1 deletes tags in pick mode. Of the two memos tapped only one is counted.
		pick(1);
		tap(1);
		tap(0);
		assertEquals("1 memo selected", selectionTitle());
		done();
		confirm();
		// After confirming, the tagged row's type is cleared to 0 and its component name to an
		// empty string.
		try (Cursor c = resolver.query(taggedUri, new String[] { "PenMemo_Type", "PenMemo_ComponentName" }, null, null, null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
			assertEquals("", c.getString(1));
		}
	}
}
