/*
 * Robolectric tests of what MemoList shows and where it leads. They cover the grid and its title
 * count, the unlicensed-model path, pinch and mode-button layouts, list-mode thumbnails, sorting,
 * search, and the intents for viewing, editing, new memos and attach picking. Rows come from the
 * base class memo(), and layout facts are read off the grid's laid-out children, so they depend on
 * the 1280x800 configuration. Touches are built as raw MotionEvents and dispatched through the
 * activity. State that should last is checked after relaunch().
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
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.widget.ListShadowView;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MemoListScreenTest extends MemoListBaseTest {

	/**
	 * Reads only laid-out children, so memos past the visible rows are not included; the three to
	 * five memos used here all fit.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid().getChildCount(); i++) {
			TextView title = (TextView) grid().getChildAt(i).findViewById(R.id.thumnail_item_text);
			titles.add(title.getText().toString());
		}
		return titles;
	}

	private View searchPart(String name) {
		// The search view's parts are framework views, so their ids are looked up by name in the
		// "android" package.
		return actionBar().findViewById(list.getResources().getIdentifier(name, "id", "android"));
	}

	private Intent resolvedTo(Class<?> activity) {
		// Resolves the started intent through the package manager, so the check covers how an
		// action-and-type intent is routed, not only explicit classes.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(activity.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(next, 0).activityInfo.name);
		return next;
	}

	@Test
	public void launchShowsStoredMemosInAGrid() {
		memo("Shopping", "milk and eggs", false, 1000);
		memo("Sketch", "", true, 2000);
		memo("Trip plan", "train at nine", true, 3000);
		launch();

		assertEquals("Pen memo (3)", list.getActionBar().getTitle().toString());
		// Five columns fit the landscape width, and the title carries the number of listed memos.
		assertEquals(5, grid().getNumColumns());
		// Newest updated time first: 3000, 2000, 1000.
		assertEquals(Arrays.asList("Trip plan", "Sketch", "Shopping"), titles());
		assertEquals(View.GONE, list.findViewById(R.id.no_reult_layout).getVisibility());
	}

	@Test
	public void temporaryRowsAreNotListedAndAnEmptyListShowsTheNoResultView() {
		long temp = memo("Unsaved", "draft", false, 1000);
		android.content.ContentValues values = new android.content.ContentValues();
		// With PenMemo_isTemp set to 1 the only row is hidden. The count is 0, the no-result view
		// shows, and delete is disabled.
		values.put("PenMemo_isTemp", 1);
		resolver.update(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, temp), values, null, null);
		launch();

		assertEquals("Pen memo (0)", list.getActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_reult_layout).getVisibility());
		assertFalse(actionBar().findViewById(R.id.list_delete_btn).isEnabled());
	}

	@Test
	public void anUnlicensedModelIsToldSoAndTheListClosesCleanly() {
		// Replaces the model set in @Before. The list then shows a toast naming the model and
		// finishes. Destroying it checks that the lifecycle can run to its end after that early
		// finish.
		ShadowBuild.setModel("Pixel 8");
		launch();

		assertEquals("License expired : Pixel 8", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
		controller.pause().stop().destroy();
	}

	private void touch(long down, long time, int action, int pointers, float span) {
		// Builds a one- or two-finger event on the line y 400, with finger 0 at 640 - span/2 and
		// finger 1 at 640 + span/2.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 640 + (i == 0 ? -span : span) / 2;
			coords[i].y = 400;
		}
		MotionEvent event = MotionEvent.obtain(down, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	private void pinch(float from, float to) {
		long t = SystemClock.uptimeMillis();
		// The pointer index goes into the action's index bits, so the second finger's down and up
		// carry index 1.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(t, t, MotionEvent.ACTION_DOWN, 1, from);
		touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, from);
		// Six moves, 10 ms apart, spread the span evenly. For example, 200 to 900 passes through
		// 316.7, 433.3, 550, 666.7 and 783.3 to 900.
		for (int i = 1; i <= 6; i++) {
			touch(t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 6);
		}
		touch(t, t + 90, MotionEvent.ACTION_POINTER_UP | second, 2, to);
		touch(t, t + 100, MotionEvent.ACTION_UP, 1, to);
		idle();
	}

	@Test
	public void pinchAndTheModeButtonSwitchLayoutsAndTheModeIsKept() {
		// A memo from the same weekday one week apart, in this month: its label is a date.
		Calendar week = Calendar.getInstance();
		// Moves seven days back when today is past the 7th and forward otherwise, so the date
		// stays in this month and on the same weekday.
		week.add(Calendar.DAY_OF_MONTH, week.get(Calendar.DAY_OF_MONTH) > 7 ? -7 : 7);
		memo("Last week", "", true, week.getTimeInMillis());
		// If the week memo lands in the future, Today is pushed eight days ahead so it stays newer
		// and sits first, leaving Last week at position 1.
		memo("Today", "", false, System.currentTimeMillis() + (week.getTimeInMillis() > System.currentTimeMillis() ? 8 * 86400000L : 0));
		launch();

		// Spreading the fingers zooms in to three columns with 256-pixel-high thumbnails; pinching
		// back returns to five.
		pinch(200, 900);
		assertEquals(3, grid().getNumColumns());
		assertEquals(256, grid().getChildAt(0).findViewById(R.id.thumbnail_item_thumbnail).getHeight());
		pinch(900, 200);
		assertEquals(5, grid().getNumColumns());

		// The mode button switches to the list layout, also three columns, where each row shows
		// its modified date.
		click(actionBar(), R.id.list_mode_btn);
		assertEquals(3, grid().getNumColumns());
		TextView date = (TextView) grid().getChildAt(1).findViewById(R.id.list_item_modified_date);
		assertEquals(Utils.getDate(list, week.getTimeInMillis()), date.getText().toString());

		// The list layout's title view exists after relaunch, so the mode was stored, not only
		// held by the activity.
		relaunch();
		assertNotNull(grid().getChildAt(0).findViewById(R.id.list_item_title));
	}

	/** Stores a thumbnail as the memo's, in place of the one memo() stores. */
	private void thumb(long id, byte[] data) {
		ContentValues values = new ContentValues();
		values.put("PenMemo_Thumb", data);
		resolver.update(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, id), values, null, null);
	}

	@Test
	public void listModeShowsAThumbnailOfTheListSizeAndOutlivesOneThatDoesNotDecode() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Thumbnails load off the main thread, and an exception there would not fail the test. The
		// default handler collects such exceptions so the test can assert there are none.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			Bitmap small = Bitmap.createBitmap(110, 79, Bitmap.Config.ARGB_8888);
			small.eraseColor(Color.GREEN);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			small.compress(Bitmap.CompressFormat.PNG, 100, png);
			// A 110x79 thumbnail is smaller than the ones memo() stores; in list mode it is
			// expected at its own width.
			thumb(memo("Small", "", true, 2000), png.toByteArray());
			// A single byte is not a decodable image.
			thumb(memo("Broken", "", true, 1000), new byte[] { 1 });
			launch();
			click(actionBar(), R.id.list_mode_btn);

			ImageView iv = (ImageView) grid().getChildAt(0).findViewById(R.id.list_item_thumbnail);
			// Waits until the loader has put the small bitmap in the view, which its width of 110
			// proves.
			await(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 110);
			assertFalse(((BitmapDrawable) iv.getDrawable()).getBitmap().isRecycled());
			// Gives the broken row's load time to fail before the crash list is read.
			Thread.sleep(300);
			assertEquals("[]", crashes.toString());
		} finally {
			// The previous handler is restored even on failure, so later tests keep normal crash
			// reporting.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void theShadowStripTakesALayoutWithoutWidth() {
		ListShadowView strip = new ListShadowView(RuntimeEnvironment.getApplication());
		// A zero-width layout comes first; the later 100-pixel layout must still draw a top row
		// with non-zero alpha.
		strip.layout(0, 0, 0, 3);
		strip.layout(0, 0, 100, 3);
		Bitmap drawn = Bitmap.createBitmap(100, 3, Bitmap.Config.ARGB_8888);
		strip.draw(new Canvas(drawn));
		assertTrue(Color.alpha(drawn.getPixel(50, 0)) > 0);
	}

	@Test
	public void sortOrdersTheListAndIsKept() {
		memo("Apple", "", true, 1000);
		memo("Cherry", "red", true, 2000);
		memo("Banana", "yellow", false, 3000);
		launch();
		// The default order is newest first.
		assertEquals(Arrays.asList("Banana", "Cherry", "Apple"), titles());

		// Banana and Cherry have body text and Apple has none, so sorting text first gives the
		// same order.
		assertTrue(menu(R.id.sortby_text_first));
		assertEquals(Arrays.asList("Banana", "Cherry", "Apple"), titles());
		assertTrue(menu(R.id.sortby_title));
		assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), titles());
		// Sorting keeps the options menu at six items and marks the chosen sort as checked.
		assertEquals(6, shadowOf(list).getOptionsMenu().size());
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.sortby_title).isChecked());

		relaunch();
		// The sort and its check mark survive relaunch, so the choice is stored outside the
		// activity.
		assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), titles());
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.sortby_title).isChecked());
	}

	@Test
	public void searchFiltersByTitleAndBody() {
		memo("Trip", "buy a shopping bag", false, 3000);
		memo("Notes", "nothing here", false, 2000);
		memo("Shopping", "milk", false, 1000);
		launch();

		searchPart("search_button").performClick();
		EditText field = (EditText) searchPart("search_src_text");
		// Matching ignores case and looks in bodies as well as titles. "shop" hits Trip by its
		// body and Shopping by its title, listed Shopping then Trip.
		field.setText("shop");
		idle();
		assertEquals(Arrays.asList("Shopping", "Trip"), titles());
		assertEquals("Pen memo (2)", list.getActionBar().getTitle().toString());

		// A query with an apostrophe matches no memo, and the empty view then says "No matches".
		field.setText("it's");
		idle();
		assertEquals(0, grid().getChildCount());
		assertEquals("No matches", ((TextView) list.findViewById(R.id.no_reult_view)).getText().toString());

		// A 101-character query is cut to 100 characters with a toast, so 100 is the longest query
		// kept.
		char[] longQuery = new char[101];
		Arrays.fill(longQuery, 'a');
		field.setText(new String(longQuery));
		assertEquals("Search text is too long", ShadowToast.getTextOfLatestToast());
		assertEquals(100, field.length());
	}

	@Test
	public void tappingAMemoOpensItInTheViewer() {
		long id = memo("Trip", "train", false, 1000);
		launch();

		tap(0);
		Intent view = resolvedTo(MemoView.class);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, id), view.getData());
		assertEquals("application/vnd.cylazo.penmemo", view.getType());
		// The viewer receives the list's sort mode; MemoViewTest checks that it pages in that
		// order.
		assertEquals("SORT_DATE_MOST_RECENT", view.getStringExtra("sortMode"));
	}

	@Test
	public void theNewButtonOpensTheEditor() {
		launch();

		click(actionBar(), R.id.list_new_btn);
		// The new button starts the editor by its explicit class.
		assertEquals(InkMemo.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asAnAttachPickerATapReturnsTheMemoImage() throws Exception {
		memo("Sketch", "", true, 1000);
		// The attach action hides the new button and the Share menu item.
		launch(new Intent("android.intent.action.PENMEMO_ATTACH"));
		assertEquals(View.GONE, actionBar().findViewById(R.id.list_new_btn).getVisibility());
		assertNull(shadowOf(list).getOptionsMenu().findItem(R.id.listmenu_ShareVia));

		tap(0);
		// A tap finishes with RESULT_OK and the memo's image Uri, instead of opening the viewer.
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Uri image = shadowOf(list).getResultIntent().getData();
		// The authority "media" puts the image in MediaStore, and it decodes to more than 200
		// pixels wide.
		assertEquals("media", image.getAuthority());
		Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(image));
		assertTrue(bitmap.getWidth() > 200);
	}

	@Test
	public void anEditRequestIsForwardedToTheEditor() {
		Uri memo = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, memo("Mini", "typed", false, 1000));
		launch(new Intent(Intent.ACTION_EDIT).setData(memo).putExtra("ModifyUri", memo.toString())
				.putExtra("has_title", true).putExtra("penColor", Color.RED).putExtra("penWidth", 7)
				.putExtra("currentMode", 1).putExtra("cursorSelectionE", 5));
		// The looper is advanced by 100 ms of clock time, so work posted with a delay up to that
		// runs, which idle() alone would not do.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		Intent edit = resolvedTo(InkMemo.class);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(memo, edit.getData());
		assertEquals("application/vnd.cylazo.penmemo", edit.getType());
		assertEquals(memo.toString(), edit.getStringExtra("ModifyUri"));
		// The forwarded intent adds goToFullSize and an eraser width of 3, which the request did
		// not carry, and passes the other extras through unchanged.
		assertTrue(edit.getBooleanExtra("goToFullSize", false));
		assertTrue(edit.getBooleanExtra("has_title", false));
		assertEquals(Color.RED, edit.getIntExtra("penColor", 0));
		assertEquals(7, edit.getIntExtra("penWidth", 0));
		assertEquals(3, edit.getIntExtra("EraserWidth", 0));
		assertEquals(1, edit.getIntExtra("currentMode", 0));
		assertEquals(5, edit.getIntExtra("cursorSelectionE", 0));
	}
}
