/*
 * Base for the MemoList tests, run on a 1280x800 landscape xlarge configuration with native
 * graphics so views get real sizes and bitmaps decode. It sets the device model before each test,
 * writes memo rows through TestSupport.memoRow, and launches and drives MemoList as a user does.
 * launch() must come before any helper that uses list or controller, since both are null until
 * then. Every gesture helper idles the main looper afterwards, so work posted by a click has run
 * before the test reads the screen.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.drawing;
import static com.cylazo.penmemo.TestSupport.idle;
import static com.cylazo.penmemo.TestSupport.memoRow;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;

import com.cylazo.penmemo.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;

/** Memos stored as the editor stores them, and the list launched and driven as a user does. */
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MemoListBaseTest {

	/**
	 * The provider is reached through the application's resolver, so rows written here are the
	 * ones the launched list queries.
	 */
	protected final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	protected ActivityController<MemoList> controller;
	protected MemoList list;

	@Before
	public void licensedDevice() {
		// Set before every test. MemoListScreenTest sets a different model after this to check
		// that launch refuses it.
		ShadowBuild.setModel("GT-P7510");
	}

	/** A memo row as InkMemo saves it; drawn adds one stroke from (100,100) to (300,200). */
	protected long memo(String title, String body, boolean drawn, long updated) {
		ContentValues values = new ContentValues();
		values.put("PenMemo_Title", title);
		values.put("PenMemo_Title_Pinyin", title);
		values.put("PenMemo_Body", body);
		values.put("PenMemo_Theme", 0);
		if (drawn) {
			values.put("PenMemo_Drawing", drawing(Color.BLACK, 6, new Point(100, 100), new Point(200, 150), new Point(300, 200)));
		}
		// Created and updated times are the same value, so the grid's newest-first order follows
		// the updated argument.
		values.put("PenMemo_CreatedTime", updated);
		values.put("PenMemo_UpdatedTime", updated);
		// Every row gets a solid 218x152 PNG thumbnail, bluish for drawn memos and pale yellow for
		// text ones, so the grid always has an image to decode.
		Bitmap thumb = Bitmap.createBitmap(218, 152, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(drawn ? Color.rgb(120, 160, 220) : Color.rgb(250, 240, 200));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
		values.put("PenMemo_Thumb", png.toByteArray());
		// memoRow returns the inserted row's Uri; its last path segment is the new id.
		return Long.parseLong(memoRow(values).getLastPathSegment());
	}

	protected MemoList launch(Intent intent) {
		// The class is set on whatever intent is given, so launcher, attach and edit requests all
		// open MemoList.
		controller = Robolectric.buildActivity(MemoList.class, intent.setClass(RuntimeEnvironment.getApplication(), MemoList.class));
		// setup() runs create, start, postCreate, resume and visible; idle() then runs what those
		// stages posted.
		list = controller.setup().get();
		idle();
		return list;
	}

	protected MemoList launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Leaves the list as Back does and starts it again from the launcher. */
	protected MemoList relaunch() {
		// No saved state is passed to the new activity, so only what MemoList stored itself (sort,
		// layout mode) survives the relaunch.
		list.finish();
		controller.pause().stop().destroy();
		return launch();
	}

	protected GridView grid() {
		return (GridView) list.findViewById(R.id.normal_grid_view);
	}

	/** The memo id at a grid position. */
	protected long idAt(int position) {
		// Ids come from the adapter, so they follow the grid's current order.
		return grid().getAdapter().getItemId(position);
	}

	protected void tap(int position) {
		GridView grid = grid();
		// Passes the laid-out child and the adapter's id to the item click listener, as a real tap
		// would.
		grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
		idle();
	}

	protected void longPress(int position) {
		// Opens the context menu through the grid, as a long press does; pick() then works on the
		// dialog it shows.
		grid().showContextMenuForChild(grid().getChildAt(position));
		idle();
	}

	protected void click(View parent, int id) {
		parent.findViewById(id).performClick();
		idle();
	}

	protected View actionBar() {
		return list.getActionBar().getCustomView();
	}

	protected boolean menu(int id) {
		// Runs the item through the activity's options menu and returns whether any item handled
		// it.
		Menu menu = shadowOf(list).getOptionsMenu();
		boolean done = menu.performIdentifierAction(id, 0);
		idle();
		return done;
	}

	/** Picks an item of the context menu that is showing. */
	protected void pick(int index) {
		// Clicks an entry of the latest AlertDialog's list, which is how both the context menu and
		// sub-menus are shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	protected void confirm() {
		// Presses the positive button of the latest dialog, such as a delete confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected int count(Uri uri) {
		// On a single-row Uri the count is 0 or 1, which is how the tests check that a memo is
		// gone.
		try (android.database.Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}
}
