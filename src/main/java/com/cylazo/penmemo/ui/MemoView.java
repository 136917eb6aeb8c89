/*
 * Shows one memo at a time in a ViewSwitcher whose two MemoViewBody pages take turns: one is on
 * screen while the other is loaded with the next or previous memo. Neighbouring memos come from a
 * provider cursor, sorted by the list's sort mode, whose position is kept on the row of mCurMemoID
 * after each switch. Touches on the root layout go through a GestureDetector to the current page.
 * Share, print and gallery export render the memo to a JPEG on a worker thread and report back
 * through WaitingHandler messages, which close the progress dialog and open a chooser; the back
 * key is ignored while this runs. The lifecycle callbacks and the back actions recycle the pages'
 * preview bitmaps.
 */
package com.cylazo.penmemo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.ImageExporter;
import com.cylazo.penmemo.util.MemoLinkify;
import com.cylazo.penmemo.util.Navigator;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.Utils;
import com.cylazo.sketchmemo_engine.data.LinkData;
import com.cylazo.sketchmemo_engine.widget.CanvasView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * As the ViewSwitcher factory, makeView builds both pages. As a Navigator, goTo jumps straight to
 * a memo id.
 */
public class MemoView extends Activity implements Navigator, ViewSwitcher.ViewFactory {
	/**
	 * Memo rows that match MemoList.listSelection, in the order chosen by setCursor. Between calls
	 * the cursor rests on the current memo's row, and the neighbour lookups depend on that
	 * position.
	 */
	Cursor mSwitcherMemoList;
	private ViewSwitcher mViewSwitcher;

	/**
	 * Set while an image is being built or its result is pending. onKeyDown and onKeyUp swallow
	 * BACK while it is set. It is cleared by WaitingHandler, by the text path of doExport and at
	 * the end of showSetAsContextMenu.
	 */
	boolean mbMakeImage = false;
	boolean mbCancel = false;
	private String curSortType;
	private boolean isTextMemo;

	/**
	 * Of these request codes, only REQUEST_CODE_TO_MEMO with RESULT_OK leads to any action in
	 * onActivityResult.
	 */
	private static final int REQUEST_PRINTSHARE = 100;
	private static final int REQUEST_CODE_TO_MEMO = 101;
	private static final int REQUEST_CODE_SET_AS = 102;

	/**
	 * Ids for showDialog and removeDialog, built in onCreateDialog.
	 */
	private static final int PROCESS_WAITING_DIALOG = 1000;
	private static final int DIALOG_DELETE = 1001;

	protected Animation mInAnimationForward;
	protected Animation mOutAnimationForward;
	protected Animation mInAnimationBackward;
	protected Animation mOutAnimationBackward;

	TextPaint mTextPaint;

	private View mExportDummyView;
	/**
	 * Parsed from the intent URI's id segment. goTo compares ids against it to pick the slide
	 * direction, and the delete dialog removes the memo with this id.
	 */
	private int mCurMemoID;
	private LinearLayout mDeleteBtn;
	private TextView mTitleText;
	private String syncId;
	private int curListNum = 0;

	/**
	 * Base name handed to Utils.getUniqueFilename when a Set As copy is written to getFilesDir.
	 */
	public String setAsFileName = "tmpfile";
	public int tNum = 0;
	private ActionBar mActionBar;
	/**
	 * Duration in milliseconds of a full slide. switchViews shortens it by the part of the drag
	 * already done.
	 */
	private static final long ANIMATION_DURATION = 700l;
	/**
	 * Extra spacing added to each text line so exported text lines step by CanvasView.LINE_HEIGHT.
	 * It is computed once in onCreate.
	 */
	int mLineSpacing;
	/**
	 * makeView gives this same id to each page it creates.
	 */
	private static final int VIEW_ID = 1;

	GestureDetector mGestureDetector;
	Handler mHandler;
	/**
	 * The last link passed to setLinkInfo. getLinkTitle and the label's click listener read it.
	 */
	LinkData mLinkData;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so the overlay action bar
		// request comes first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.view_mode_layout);
		makeActionBarLayout();
		RelativeLayout rootLayout = (RelativeLayout) this.findViewById(R.id.canvasRoot);

		// Every touch on the root is handed to mGestureDetector, which is created at the end of
		// this method.
		rootLayout.setOnTouchListener(rootViewTouchListener);

		// This paint is shared. The probe layout below and the layouts in createFileUri measure
		// text with it.
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(26f);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.linkColor = Color.BLUE;

		// height of one text line, used to derive the line spacing
		DynamicLayout tmpLayout = new DynamicLayout("갈비", mTextPaint, 100, null, 1.0f, 0.0f, false);

		// The spacing is the canvas line height minus the height of one laid-out line. For
		// example, a 31 px line with a LINE_HEIGHT of 40 gives 9 px of extra spacing.
		mLineSpacing = CanvasView.LINE_HEIGHT - tmpLayout.getHeight();

		Uri mMemoUri = getIntent().getData();
		// With no memo URI there is nothing to show, so the activity finishes and none of the
		// views below are set up.
		if (mMemoUri == null) {
			finish();
		} else {
			// ContentUris.parseId reads the last path segment as a long; it is narrowed to int to
			// match the cursor's int ids.
			mCurMemoID = (int) ContentUris.parseId(mMemoUri);
			curSortType = getIntent().getStringExtra("sortMode");
			curListNum = getIntent().getIntExtra("listNum", 0);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// A display wider than it is tall counts as landscape. setThemeType and
			// makeActionBarLayout use the same test.
			if (metrics.widthPixels > metrics.heightPixels) {
				setLayout(true);
			} else {
				setLayout(false);
			}

			setCursor(curSortType, curListNum);

			// This linear scan puts the cursor on the current memo's row. If the id is not in the
			// list, the scan stops with the cursor past the last row. The same scan comes after
			// every change of mCurMemoID.
			if (mSwitcherMemoList != null) {
				if (mSwitcherMemoList.moveToFirst()) {
					while (mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID) != mCurMemoID) {
						if (!mSwitcherMemoList.moveToNext())
							break;
					}
				}
			}

			mTitleText = (TextView) findViewById(R.id.memo_title);
			mExportDummyView = findViewById(R.id.export_dummy);
			// An invisible anchor for the export context menu; the Export option opens that menu
			// on it.
			registerForContextMenu(mExportDummyView);

			mViewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
			// setFactory calls makeView to create both pages, so the casts to MemoViewBody that
			// follow are valid.
			mViewSwitcher.setFactory(this);

			mViewSwitcher.getCurrentView().requestFocus();

			// These preset slides are used only by goTo when it animates; switchViews builds its
			// own per drag.
			mInAnimationForward = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
			mOutAnimationForward = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
			mInAnimationBackward = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			mOutAnimationBackward = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

			mGestureDetector = new GestureDetector(this, new PenMemoGestureListener());
			mHandler = new Handler();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only the hidden view's bitmap is freed here. The image view is cleared before recycling
		// so it never draws a recycled bitmap, and the field is nulled so later checks skip it.
		// The view is marked as holding no memo, so its next use loads the picture again.
		if (mViewSwitcher != null) {
			MemoViewBody next = (MemoViewBody) mViewSwitcher.getNextView();
			next.mImageView.setImageBitmap(null);

			if (next.mPreviewBitmap != null)
				next.mPreviewBitmap.recycle();
			next.mPreviewBitmap = null;
			next.mLoadedMemoID = -1;
		}

		MemoLinkify.clearInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A page marked -1 has no memo loaded, so setSelectedMemo loads mCurMemoID into it.
		// Otherwise the mark is reset and reloadFileInfo loads the page's own memo again.
		MemoViewBody cv = (MemoViewBody) mViewSwitcher.getCurrentView();
		if (cv.mLoadedMemoID == -1) {
			cv.setSelectedMemo(mCurMemoID, false);
		} else {
			// load data
			cv.mLoadedMemoID = -1;
			cv.reloadFileInfo(false);
		}
		cv.invalidate();

		// Clears any waiting dialog left open across the pause, for example while a share chooser
		// was in front.
		removeDialog(PROCESS_WAITING_DIALOG);
	}

	@Override
	protected void onDestroy() {
		// This locks the same monitor as createFileUri, so teardown waits for an image being built
		// on a worker thread.
		synchronized (this) {
			super.onDestroy();

			if (mViewSwitcher != null) {
				MemoViewBody curr = (MemoViewBody) mViewSwitcher.getCurrentView();
				MemoViewBody next = (MemoViewBody) mViewSwitcher.getNextView();
				curr.mImageView.setImageBitmap(null);
				next.mImageView.setImageBitmap(null);

				if (curr.mPreviewBitmap != null)
					curr.mPreviewBitmap.recycle();
				if (next.mPreviewBitmap != null)
					next.mPreviewBitmap.recycle();

				curr.mPreviewBitmap = null;
				next.mPreviewBitmap = null;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this one.
		setIntent(intent);

		Uri mMemoUri = intent.getData();
		if (mMemoUri == null) {
			finish();
		} else {
			mCurMemoID = (int) ContentUris.parseId(mMemoUri);

			if (mViewSwitcher != null) {
				MemoViewBody cv = (MemoViewBody) mViewSwitcher.getCurrentView();

				// Both branches end in setSelectedMemo; when a memo was already loaded, the -1
				// mark is set first so the load is not skipped.
				if (cv.mLoadedMemoID == -1) {
					cv.setSelectedMemo(mCurMemoID, false);
				} else {
					// load data
					cv.mLoadedMemoID = -1;
					cv.setSelectedMemo(mCurMemoID, false);
				}
				cv.invalidate();
			}
			// The cursor is queried again with the sort mode and list number from the first
			// intent, since this intent's extras are not read.
			setCursor(curSortType, curListNum);
			if (mSwitcherMemoList != null) {
				if (mSwitcherMemoList.moveToFirst()) {
					while (mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID) != mCurMemoID) {
						if (!mSwitcherMemoList.moveToNext())
							break;
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On each orientation change the action bar background and the root width and padding
		// switch, and the theme art is applied again for the new orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_conversationlist_bg_l));
			setLayout(true);
		} else {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_conversationlist_bg_p));
			setLayout(false);
		}
		// setThemeType chooses landscape or portrait images from the current display metrics, so
		// it runs after the layout change.
		setThemeType(((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo.mThemetype);
	}

	/**
	 * The root width is one of InkMemo's fixed widths. Landscape adds padding on the left, top and
	 * right but none at the bottom.
	 */
	private void setLayout(boolean isLand) {
		RelativeLayout cRoot = (RelativeLayout) findViewById(R.id.canvasRoot);
		RelativeLayout.LayoutParams rootParam = (RelativeLayout.LayoutParams) cRoot.getLayoutParams();

		if (isLand) {
			rootParam.width = InkMemo.SCREEN_WIDTH_LAND;
			cRoot.setPadding(InkMemo.SCREEN_PADDING_LAND, InkMemo.SCREEN_PADDING_LAND, InkMemo.SCREEN_PADDING_LAND, 0);
		} else {
			rootParam.width = InkMemo.SCREEN_WIDTH_PORT;
			cRoot.setPadding(0, 0, 0, 0);
		}

		cRoot.setLayoutParams(rootParam);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Since && binds tighter than ?:, the event is consumed only when an image is being built
		// and the key is BACK.
		return mbMakeImage && (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyUp(keyCode, event);
	}

	@Override
	public void goTo(int nID, boolean animate) {
		if (animate) {
			if (nID > mCurMemoID) {
				mViewSwitcher.setInAnimation(mInAnimationForward);
				mViewSwitcher.setOutAnimation(mOutAnimationForward);
			} else {
				mViewSwitcher.setInAnimation(mInAnimationBackward);
				mViewSwitcher.setOutAnimation(mOutAnimationBackward);
			}
		}

		// The hidden page is loaded before showNext, so it appears with its memo already in place.
		MemoViewBody next = (MemoViewBody) mViewSwitcher.getNextView();
		next.mMemoID = nID;
		next.reloadFileInfo(true);
		mViewSwitcher.showNext();
		next.requestFocus();
		// As in switchViews: the shown memo becomes the current one and the cursor moves onto its
		// row.
		mCurMemoID = nID;
		if (mSwitcherMemoList != null) {
			if (mSwitcherMemoList.moveToFirst()) {
				while (mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID) != mCurMemoID) {
					if (!mSwitcherMemoList.moveToNext())
						break;
				}
			}
		}
	}

	@Override
	public View makeView() {
		MemoViewBody view = new MemoViewBody(this);
		view.setId(VIEW_ID);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return view;
	}

	/**
	 * A positive deltaX (a drag to the right) loads the previous memo; any other value loads the
	 * next one. The return value is true for forward. When there is no other memo, the hidden page
	 * gets the current memo again. Only a deltaX of exactly -1 reloads with false; for example, -1
	 * loads the next memo with false and 5 loads the previous memo with true.
	 */
	public boolean initNextView(int deltaX) {
		MemoViewBody view = getNextView();
		int nextID;
		boolean switchForward;
		if (deltaX > 0) {
			nextID = getPreviusMemoID();
			switchForward = false;
		} else {
			nextID = getNextMemoID();
			switchForward = true;
		}

		if (nextID != -1) {
			view.mMemoID = nextID;
			if (deltaX == -1) {
				view.reloadFileInfo(false);
			} else {
				view.reloadFileInfo(true);
			}
		} else {
			view.mMemoID = mCurMemoID;
			view.reloadFileInfo(true);
		}
		// The hidden page starts at its top, whatever scroll it kept from its last memo.
		view.mScrollView.scrollTo(0, 0);
		return switchForward;
	}

	/**
	 * Moves the cursor one row forward, wrapping to the first row, and reads that row's id. For
	 * example, with ids [7, 3, 9] and the cursor on 3 the result is 9, and with the cursor on 9 it
	 * wraps to 7. The result is -1 when the step lands back on the current memo, as with a one-row
	 * list, and also when there is no cursor.
	 */
	private int getNextMemoID() {
		int id;
		int tID = -1;
		if (mSwitcherMemoList != null) {
			if (!mSwitcherMemoList.moveToNext()) {
				mSwitcherMemoList.moveToFirst();
			}

			id = mCurMemoID;
			// On an empty cursor both moves fail and getInt throws. The catch keeps id equal to
			// mCurMemoID, so the method returns -1.
			try {
				id = mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID);
			} catch (CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			if (id == mCurMemoID) {
				id = -1;
			} else {
				// The scan returns the cursor to the current memo's row, so each lookup starts
				// from there.
				if (mSwitcherMemoList.moveToFirst()) {
					do {
						tID = -1;
						try {
							tID = mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID);
						} catch (CursorIndexOutOfBoundsException e) {
							e.printStackTrace();
						}

						if (tID == mCurMemoID)
							break;
					} while (mSwitcherMemoList.moveToNext());
				}
			}
		} else {
			id = -1;
		}
		return id;
	}

	/**
	 * The mirror of getNextMemoID: it steps back one row, wrapping to the last, and then returns
	 * the cursor to the current row. With ids [7, 3, 9] and the cursor on 7 it returns 9.
	 */
	private int getPreviusMemoID() {
		int id;
		if (mSwitcherMemoList != null) {
			if (!mSwitcherMemoList.moveToPrevious()) {
				mSwitcherMemoList.moveToLast();
			}
			id = mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID);
			if (id == mCurMemoID) {
				id = -1;
			} else {
				if (mSwitcherMemoList.moveToFirst()) {
					while (mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID) != mCurMemoID) {
						if (!mSwitcherMemoList.moveToNext())
							break;
					}
				}
			}
		} else {
			id = -1;
		}
		return id;
	}

	public MemoViewBody switchViews(boolean forward, float xOffSet, float width) {
		// always throws and is caught at once
		try {
			int[] values = new int[1];
			values[2] = 2;
		} catch (IndexOutOfBoundsException ioobException) {

		}

		// Progress is the fraction of the page width already dragged, capped at 1. For example, an
		// offset of -120 on a 480 wide page gives 0.25. Going forward, the incoming page then
		// slides from 0.75 to 0 widths and the outgoing one from -0.25 to -1. The duration is 700
		// × 0.75 = 525 ms.
		float progress = Math.abs(xOffSet) / width;
		if (progress > 1.0f) {
			progress = 1.0f;
		}

		float inFromXValue, inToXValue;
		float outFromXValue, outToXValue;
		if (forward) {
			inFromXValue = 1.0f - progress;
			inToXValue = 0.0f;

			outFromXValue = -progress;
			outToXValue = -1.0f;
		} else {
			inFromXValue = progress - 1.0f;
			inToXValue = 0.0f;

			outFromXValue = progress;
			outToXValue = 1.0f;
		}
		TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, inFromXValue, Animation.RELATIVE_TO_SELF, inToXValue, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);

		TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, outFromXValue, Animation.RELATIVE_TO_SELF, outToXValue, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);

		long duration = (long) (ANIMATION_DURATION * (1.0f - progress));
		inAnimation.setDuration(duration);
		outAnimation.setDuration(duration);

		mViewSwitcher.setInAnimation(inAnimation);
		mViewSwitcher.setOutAnimation(outAnimation);

		MemoViewBody view = (MemoViewBody) mViewSwitcher.getCurrentView();
		// The outgoing page is marked as unloaded, so whatever reuses it later loads its memo
		// fresh.
		view.mLoadedMemoID = -1;

		mViewSwitcher.showNext();
		MemoViewBody shown = (MemoViewBody) mViewSwitcher.getCurrentView();
		shown.requestFocus();
		shown.reloadFileInfo(false);
		// The current id comes from the page now on screen, so initNextView must have set that
		// page's mMemoID before this call.
		mCurMemoID = shown.mMemoID;
		if (mSwitcherMemoList != null) {
			if (mSwitcherMemoList.moveToFirst()) {
				while (mSwitcherMemoList.getInt(Utils.MemoDBQuery._ID) != mCurMemoID) {
					if (!mSwitcherMemoList.moveToNext())
						break;
				}
			}
		}
		return shown;
	}

	public MemoViewBody getNextView() {
		return (MemoViewBody) mViewSwitcher.getNextView();
	}

	public MemoViewBody getCurrentView() {
		return (MemoViewBody) mViewSwitcher.getCurrentView();
	}

	public void setTitleText(String mTitle) {
		mTitleText.setText(mTitle);
	}

	/**
	 * A link with a non-empty component name shows its thumbnail and label. A linkable label is
	 * italic, red and underlined and can be clicked; any other label reads "Via " followed by the
	 * link title. Launcher components hide the row with GONE. With no link the row is INVISIBLE
	 * and keeps its space. The update date is set in every case.
	 */
	public void setLinkInfo(LinkData linkdata, long createTime) {
		mLinkData = linkdata;
		if (linkdata != null && linkdata.getComponentName() != null && !mLinkData.getComponentName().equals("")) {
			ImageView iv = (ImageView) findViewById(R.id.tag_info_image_view);
			TextView tv = (TextView) findViewById(R.id.tag_info_text_view);
			iv.setImageDrawable(Utils.getTagThumb(this, linkdata.getComponentName()));
			SpannableStringBuilder sb = new SpannableStringBuilder(linkdata.getTagLabel(this));
			boolean isLinkable = linkdata.getIsLinkable(this);

			if (isLinkable) {
				StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
				sb.setSpan(italicSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
				sb.setSpan(colorSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new UnderlineSpan(), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				sb = new SpannableStringBuilder("Via " + getLinkTitle());
			}
			tv.setText(sb);

			if (isLinkable) {
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent();
						// The target is started only when setIntentData reports that it filled the
						// intent. The service that follows is given this memo's URI. If
						// startActivity fails, the catch skips the service and shows the error
						// message.
						if (mLinkData.setIntentData(i, false)) {
							try {
								startActivity(i);
								ComponentName component = new ComponentName("com.cylazo.mini_penmemo", "com.cylazo.mini_penmemo.Mini_PenMemo_Service");

								Intent bi = new Intent("com.samsung.action.MINI_MODE_SERVICE").setComponent(component);
								Uri memoUri = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, mCurMemoID);
								bi.setData(memoUri);
								startService(bi);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(MemoView.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			} else {
				tv.setOnClickListener(null);
			}

			if (!linkdata.getComponentName().contains("com.android.launcher")) {
				tv.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
				iv.setVisibility(View.GONE);
			}
		} else {
			ImageView iv = (ImageView) findViewById(R.id.tag_info_image_view);
			TextView tv = (TextView) findViewById(R.id.tag_info_text_view);
			iv.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.INVISIBLE);
		}

		TextView tvUpdate = (TextView) findViewById(R.id.tag_update_date);
		tvUpdate.setText(Utils.getTimeString(this, createTime));
	}

	/**
	 * Without link data the title stays an empty string.
	 */
	public String getLinkTitle() {
		String title = "";
		if (mLinkData != null)
			title = Utils.getTagInfo(this, mLinkData.getComponentName());

		return title;
	}

	/**
	 * The image is built on the calling thread. Failures to start the chooser are silently
	 * dropped.
	 */
	public void doPrint() {
		final Uri uri = createFileUri(false, true);
		if (uri != null) {
			Intent i = new Intent("com.sec.android.app.mobileprint.PRINT");
			i.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
			i.putExtra(Intent.EXTRA_SUBJECT, ((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo.mTitle);
			i.putExtra(Intent.EXTRA_STREAM, uri);

			try {
				startActivity(Intent.createChooser(i, ""));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both the lock and mbMakeImage cover image building while a worker thread runs. Print writes
	 * to internal storage and returns a file URI. Share and export write to external folders and
	 * register the image with MediaStore. The title becomes the base file name on every path.
	 */
	public Uri createFileUri(boolean isExport, boolean isPrint) {
		synchronized (this) {
			// the back key is ignored while the image is made
			mbMakeImage = true;

			MemoViewBody.MemoInfo mInfo = ((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo;

			DynamicLayout mEditLayout = new DynamicLayout(mInfo.mBodyText, mTextPaint, 732, Layout.Alignment.ALIGN_NORMAL, 1.0f, mLineSpacing,
					true);
			mEditLayout.getPaint().baselineShift = ImageExporter.DEFAULT_LINE_SHIFT;

			File folder;
			String filename;

			if (!isExport) {
				filename = mInfo.mTitle;
				if (isPrint) {
					folder = getFilesDir(); // Internal
					if (!folder.exists())
						folder.mkdirs();
				} else {
					folder = new File(Environment.getExternalStorageDirectory(), "Pen memo/" + "Pen memo Share via");
				}
				if (!folder.exists())
					folder.mkdirs();
				folder.setReadable(true);
				folder.setWritable(true);
			} else {
				filename = mInfo.mTitle;
				folder = new File(Environment.getExternalStorageDirectory(), "Pen memo/" + "Pen memo Export");
				if (!folder.exists()) {
					folder.mkdirs();
				}
			}

			// The page's slide info and the memo's body text and theme are rendered into one
			// bitmap, which is recycled as soon as it has been written.
			Bitmap sendImage = ImageExporter.getExportImage(getApplicationContext(), ((MemoViewBody) mViewSwitcher.getCurrentView()).getSlideInfo(mInfo.mDrawingData, mCurMemoID),
					mInfo.mBodyText, mInfo.mThemetype);

			String sendFilName = Utils.getUniqueFilename(folder, filename, "jpg");

			File sendFiles = null;
			if (isPrint) {
				// For print, no folder is passed, so createImageFile decides where the file goes.
				sendFiles = Utils.createImageFile(this, sendImage, null, sendFilName);
			} else {
				sendFiles = Utils.createImageFile(this, sendImage, folder, sendFilName);
			}
			sendImage.recycle();

			Uri sendFileUri = null;
			// A null URI is returned when the file was not written or the MediaStore insert
			// failed; callers treat that as failure.
			if (sendFiles != null && sendFiles.exists()) {
				if (isPrint) {
					sendFileUri = Uri.fromFile(sendFiles);
				} else {
					ContentValues values = new ContentValues(7);
					values.put(Images.Media.TITLE, sendFiles.getName());
					values.put(Images.Media.DISPLAY_NAME, sendFiles.getName());
					values.put(Images.Media.DATE_TAKEN, Calendar.getInstance().getTimeInMillis());
					values.put(Images.Media.MIME_TYPE, "image/jpeg");
					values.put(Images.ImageColumns.ORIENTATION, 0);

					/* Delete wrong thumbnail image */
					{
						String[] projection = { Media._ID };
						String[] selectionArgs = { sendFiles.getPath() };

						// If MediaStore already has a row for this path, its thumbnails are
						// deleted and the row is updated in place. Otherwise a new row is
						// inserted, and if that fails the file itself is deleted.
						Cursor c = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection, Images.ImageColumns.DATA + "=?", selectionArgs, null);

						if (c != null && c.moveToFirst() && c.getCount() > 0) {
							long imgID = c.getLong(0);
							try {
								getContentResolver().delete(Images.Thumbnails.EXTERNAL_CONTENT_URI, Images.Thumbnails.IMAGE_ID + "=?", new String[] { String.valueOf(imgID) });
							} catch (Exception e) {
								e.printStackTrace();
							}

							sendFileUri = ContentUris.withAppendedId(isExport ? Images.Media.EXTERNAL_CONTENT_URI : Images.Media.EXTERNAL_CONTENT_URI, imgID);
							getContentResolver().update(sendFileUri, values, null, null);
							c.close();
						} else {
							if (c != null)
								c.close();
							try {
								sendFileUri = Utils.insertImage(getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI, values, sendFiles);
							} catch (Exception e) {
								e.printStackTrace();

								if (sendFiles != null && sendFiles.exists()) {
									sendFiles.delete();
								}
								sendFileUri = null;
							}
						}
					}
				}
			}

			return sendFileUri;
		}
	}

	/**
	 * The Bundle carries one true flag, named by key, plus a filename. WaitingHandler was created
	 * on the main thread, so handleMessage runs there even when a worker thread sends.
	 */
	private void setHandlerMsg(String key, boolean value, String filename) {
		Message msg = WaitingHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean(key, value);
		b.putString("filename", filename);
		msg.setData(b);
		WaitingHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PRINTSHARE:
			break;
		case REQUEST_CODE_TO_MEMO:
			if (RESULT_OK == resultCode) {
				Toast.makeText(this, R.string.export_success, Toast.LENGTH_SHORT).show();
			}
			break;
		case REQUEST_CODE_SET_AS:
			break;
		}
	}

	/**
	 * Dialogs are created lazily and cached by id. removeDialog drops the cache, so the next
	 * showDialog builds the dialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROCESS_WAITING_DIALOG:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setTitle(R.string.processing);
			dlg.setMessage(getResources().getText(R.string.wait_dialog));
			dlg.setIndeterminate(true);
			dlg.setCancelable(true);
			// Any key press removes the waiting dialog. Returning false lets the key continue to
			// the dialog's default handling.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					MemoView.this.removeDialog(PROCESS_WAITING_DIALOG);
					return false;
				}
			});
			dialog = dlg;
			break;
		case DIALOG_DELETE:
			dialog = new AlertDialog.Builder(MemoView.this).setTitle(R.string._delete).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(R.string.delete_current_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK deletes the memo on the current page through the provider and
							// closes the viewer; Cancel only dismisses.
							Uri memoUri = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, mCurMemoID);
							getContentResolver().delete(memoUri, null, null);
							finish();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// While an image is being built BACK is swallowed. Otherwise BACK frees both pages'
		// bitmaps and finishes.
		if (mbMakeImage && (keyCode == KeyEvent.KEYCODE_BACK)) {
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			releaseMemory(false);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * themeType indexes InkMemo's resource arrays, so it must be a valid index into them. The top
	 * divider uses the same image in both orientations.
	 */
	void setThemeType(int themeType) {
		RelativeLayout cRoot = (RelativeLayout) findViewById(R.id.canvasRoot);
		ImageView iv = (ImageView) findViewById(R.id.title_input_lineview);
		ImageView iv2 = (ImageView) findViewById(R.id.top_menu_div_line);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		if (metrics.widthPixels > metrics.heightPixels) {
			cRoot.setBackgroundResource(InkMemo.LAND_BGIMAGE[themeType]);
			iv.setBackgroundResource(InkMemo.LAND_TITLE_LINE[themeType]);
			iv2.setBackgroundResource(InkMemo.TOP_LINE[themeType]);
		} else {
			cRoot.setBackgroundResource(InkMemo.PORT_BGIMAGE[themeType]);
			iv.setBackgroundResource(InkMemo.PORT_TITLE_LINE[themeType]);
			iv2.setBackgroundResource(InkMemo.TOP_LINE[themeType]);
		}
	}

	void setSyncId(String id) {
		syncId = id;
	}

	/**
	 * The custom view sits at the right of the action bar and holds the delete button, which opens
	 * DIALOG_DELETE. The title is wrapped in a black span.
	 */
	public void makeActionBarLayout() {
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		Utils.getTitleView(MemoView.this).setTextColor(Color.parseColor("#FF463217"));

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		if (metrics.widthPixels > metrics.heightPixels) {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_conversationlist_bg_l));
		} else {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_conversationlist_bg_p));
		}

		View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_view, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;

		mActionBar.setCustomView(mCustomView, lp);

		SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.view_pen_memo));
		sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mActionBar.setTitle(sb);

		mDeleteBtn = (LinearLayout) mCustomView.findViewById(R.id.view_delete_btn);
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_DELETE);
			}
		});

		((ImageView) findViewById(android.R.id.home)).setSoundEffectsEnabled(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is cleared first, so only the export items are left for the dummy anchor.
		menu.clear();

		if (v == mExportDummyView) {
			getMenuInflater().inflate(R.menu.list_export_menu, menu);
			menu.setHeaderTitle(R.string.export);

			String bodyText = ((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo.mBodyText;
			// Export to memo is enabled only when the body has text beyond whitespace or
			// isTextMemo is set; otherwise the item keeps its state from the menu resource.
			if ((bodyText != null && bodyText.trim().length() > 0) || isTextMemo) {
				menu.findItem(R.id.contextmenu_ToMemo).setEnabled(true);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contextmenu_ToGallery: // Export to gallery
			// Gallery export runs on a worker thread behind the waiting dialog and reports back
			// through WaitingHandler. Export to memo runs here, since it only starts an activity.
			showDialog(PROCESS_WAITING_DIALOG);
			new Thread() {
				public void run() {
					doExport(true);
				};
			}.start();
			break;
		case R.id.contextmenu_ToMemo: // Export to memo
			doExport(false);
			break;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			releaseMemory(false);
			finish();
			break;

		// Share and print build the image on a worker thread; a null URI turns into the matching
		// fail message.
		case R.id.viewmenu_ShareVia:
			showDialog(PROCESS_WAITING_DIALOG);
			new Thread() {
				public void run() {
					Uri uri = createFileUri(false, false);
					if (uri != null)
						setHandlerMsg("finishShare", true, uri.toString());
					else
						setHandlerMsg("failShare", true, "");
				};
			}.start();
			break;

		case R.id.viewmenu_Export:
			openContextMenu(mExportDummyView);
			break;

		case R.id.viewmenu_Print:
			showDialog(PROCESS_WAITING_DIALOG);
			new Thread() {
				public void run() {
					final Uri uri = createFileUri(false, true);
					if (uri != null)
						setHandlerMsg("finishPrint", true, uri.toString());
					else
						setHandlerMsg("failPrint", true, "");
				};
			}.start();
			break;

		case R.id.viewmenu_SetAs:
			// Set As works on the UI thread. The bitmap can be recycled right after the call
			// because showSetAsContextMenu has already compressed it to a file.
			Bitmap bmp = getCaptureImage();
			showSetAsContextMenu(bmp);
			bmp.recycle();
			break;
		}
		return true;
	}

	/**
	 * Each known sort mode maps to an ORDER BY clause; a null or unknown mode leaves the order to
	 * the provider. The CASE clauses sort rows into groups first, such as rows with a null drawing
	 * before the others for SORT_TEXT_FIRST, and then by title.
	 */
	private void setCursor(String type, int list) {
		String selection = MemoList.listSelection;
		String sortOrder = null;

		if (type != null) {
			if (type.equals("SORT_DATE_MOST_RECENT")) {
				sortOrder = "PenMemo_UpdatedTime DESC";
			} else if (type.equals("SORT_TITLE")) {
				sortOrder = "PenMemo_Title COLLATE LOCALIZED ASC";
			} else if (type.equals("SORT_TEXT_FIRST")) {
				sortOrder = "CASE WHEN PenMemo_Drawing IS NULL THEN 0 WHEN PenMemo_Drawing IS NOT NULL THEN 1 ELSE 2 END, PenMemo_Title COLLATE LOCALIZED ASC";
			} else if (type.equals("SORT_DRAWING_FIRST")) {
				sortOrder = "CASE WHEN PenMemo_Drawing IS NOT NULL THEN 0 WHEN PenMemo_Drawing IS NULL THEN 1 ELSE 2 END, PenMemo_Title COLLATE LOCALIZED ASC";
			} else if (type.equals("SORT_AUTOTAG_FIRST")) {
				sortOrder = "CASE WHEN PenMemo_Type > 0 THEN 0 WHEN PenMemo_Type <= 0 THEN 1 ELSE 2 END, PenMemo_Title COLLATE LOCALIZED ASC";
			}
		}

		ContentResolver resolver = getContentResolver();

		// The old cursor is closed before it is replaced, so repeated calls from onNewIntent do
		// not leave cursors open.
		if (mSwitcherMemoList != null)
			mSwitcherMemoList.close();
		mSwitcherMemoList = resolver.query(PenMemoProvider.CONTENT_URI, Utils.MemoDBQuery.projection, selection, null, sortOrder);
	}

	/**
	 * The image path runs on a worker thread and leaves mbMakeImage for WaitingHandler to clear.
	 * The text path runs on the UI thread and clears it itself. A blank title falls back to the
	 * name "Pen memo".
	 */
	public void doExport(boolean isImageExport) {

		mbMakeImage = true;
		String titleText = ((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo.mTitle;
		String bodyText = ((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo.mBodyText;

		if (isImageExport) {
			File folder = new File(Environment.getExternalStorageDirectory(), "Pen memo/" + "Pen memo Export");
			folder.mkdirs();

			if (folder.canWrite()) {
				String filename = titleText.trim();
				if (filename.length() <= 0) {
					filename = "Pen memo";
				}

				Bitmap outputImage = getCaptureImage();

				String expfileName = Utils.getUniqueFilename(folder, filename, "jpg");
				File f = Utils.createImageFile(this, outputImage, folder, expfileName);
				outputImage.recycle();

				if (f != null && f.exists()) {
					ContentValues values = new ContentValues(7);
					values.put(Images.Media.TITLE, f.getName());
					values.put(Images.Media.DISPLAY_NAME, f.getName());
					long timestamp = Calendar.getInstance().getTimeInMillis();
					values.put(Images.Media.DATE_TAKEN, timestamp);
					values.put(Images.Media.MIME_TYPE, "image/jpeg");
					values.put(Images.ImageColumns.ORIENTATION, 0);

					{
						String[] projection = { Media._ID };
						String[] selectionArgs = { f.getPath() };

						Cursor c = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection, Images.ImageColumns.DATA + "=?", selectionArgs, null);

						// As in createFileUri, an existing MediaStore row for the path is
						// refreshed and its thumbnails are deleted; otherwise a row is inserted.
						// An insert failure is only logged, and success is still reported.
						if (c != null && c.moveToFirst() && c.getCount() > 0) {
							long imgID = c.getLong(0);
							getContentResolver().delete(Images.Thumbnails.EXTERNAL_CONTENT_URI, Images.Thumbnails.IMAGE_ID + "=?", new String[] { String.valueOf(imgID) });

							Uri mUri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, imgID);
							getContentResolver().update(mUri, values, null, null);

							c.close();
						} else {
							try {
								Utils.insertImage(getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI, values, f);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					setHandlerMsg("finishImageExport", true, f.getName());
				} else {
					setHandlerMsg("failImageExport", true, "");
				}
			} else {
				setHandlerMsg("failImageExport", true, "");
			}
		} else {
			Intent i = new Intent("android.intent.action.PENMEMO_TO_MEMO");
			// Title and body are sent as one-element string arrays under the "title" and "content"
			// extras.
			String[] title = new String[1];
			String[] content = new String[1];

			title[0] = titleText;
			content[0] = bodyText;

			i.putExtra("title", title);
			i.putExtra("content", content);
			try {
				startActivityForResult(i, REQUEST_CODE_TO_MEMO);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(MemoView.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
			mbMakeImage = false;
		}
	}

	public void showSetAsContextMenu(Bitmap bmp) {
		mbMakeImage = true;
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		File copyFile = null;
		OutputStream out = null;

		try {
			// Each call builds its unique name from setAsFileName.
			copyFile = new File(getFilesDir(), Utils.getUniqueFilename(getFilesDir(), setAsFileName, "jpg"));
			// Private to the app. If writing fails, no chooser is shown.
			out = openFileOutput(copyFile.getName(), MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
		}

		// The chooser opens only when the copy exists as a regular file, so a failed write shows
		// nothing.
		if (copyFile != null && copyFile.isFile()) {
			intent.setDataAndType(Uri.fromFile(copyFile), "image/*");
			intent.putExtra("mimeType", "image/*");
			startActivityForResult(Intent.createChooser(intent, getString(R.string._set_as)), REQUEST_CODE_SET_AS);
		}

		mbMakeImage = false;
	}

	/**
	 * Renders the current page's memo the same way createFileUri does; the callers recycle the
	 * bitmap they get.
	 */
	public Bitmap getCaptureImage() {
		MemoViewBody.MemoInfo mInfo = ((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo;
		return ImageExporter.getExportImage(MemoView.this.getApplicationContext(), ((MemoViewBody) mViewSwitcher.getCurrentView()).getSlideInfo(mInfo.mDrawingData, mCurMemoID), mInfo.mBodyText,
				mInfo.mThemetype);
	}

	/**
	 * Frees both pages' bitmaps. The view is cleared before each recycle so it never draws a
	 * recycled bitmap. Unlike onPause, it leaves mLoadedMemoID unchanged.
	 */
	private void releaseMemory(boolean isRotate) {
		MemoViewBody curr = (MemoViewBody) mViewSwitcher.getCurrentView();
		MemoViewBody next = (MemoViewBody) mViewSwitcher.getNextView();
		curr.mImageView.setImageBitmap(null);
		next.mImageView.setImageBitmap(null);

		if (curr.mPreviewBitmap != null) {
			curr.mPreviewBitmap.recycle();
		}
		if (next.mPreviewBitmap != null) {
			next.mPreviewBitmap.recycle();
		}

		curr.mPreviewBitmap = null;
		next.mPreviewBitmap = null;
	}

	/**
	 * Every flag is checked on its own. Share opens an ACTION_SEND chooser for the JPEG URI, print
	 * opens the print chooser, and export shows a success toast. A failure toast appears only when
	 * the current page holds a preview bitmap. mbMakeImage is cleared after every message.
	 */
	private Handler WaitingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("finishShare")) {
				removeDialog(PROCESS_WAITING_DIALOG);

				Uri mFileUri = Uri.parse(msg.getData().getString("filename"));

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, mFileUri);

				startActivityForResult(Intent.createChooser(intent, getText(R.string.chooser)), REQUEST_PRINTSHARE);
			}
			if (msg.getData().getBoolean("finishPrint")) {
				removeDialog(PROCESS_WAITING_DIALOG);

				Uri mFileUri = Uri.parse(msg.getData().getString("filename"));

				if (mFileUri != null) {
					Intent i = new Intent("com.sec.android.app.mobileprint.PRINT");
					i.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
					i.putExtra(Intent.EXTRA_SUBJECT, ((MemoViewBody) mViewSwitcher.getCurrentView()).mMemoInfo.mTitle);
					i.putExtra(Intent.EXTRA_STREAM, mFileUri);
					
					startActivityForResult(Intent.createChooser(i, ""), REQUEST_PRINTSHARE);
				}
			}

			if (msg.getData().getBoolean("finishImageExport")) {
				removeDialog(PROCESS_WAITING_DIALOG);
				Toast.makeText(MemoView.this, R.string.export_success, Toast.LENGTH_SHORT).show();
			}

			if (msg.getData().getBoolean("failShare") || msg.getData().getBoolean("failPrint") || msg.getData().getBoolean("failImageExport")) {
				removeDialog(PROCESS_WAITING_DIALOG);
				if (((MemoViewBody) mViewSwitcher.getCurrentView()).mPreviewBitmap != null) {
					Toast.makeText(getApplicationContext(), R.string.fail_export, Toast.LENGTH_SHORT).show();
				}
			}
			mbMakeImage = false;
		}
	};

	/**
	 * Every gesture goes to whichever page is current at the time it arrives.
	 */
	class PenMemoGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			MemoViewBody view = (MemoViewBody)mViewSwitcher.getCurrentView();
			
			view.doSingleTapUp(ev);

			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent ev) {
			MemoViewBody view = (MemoViewBody)mViewSwitcher.getCurrentView();
			view.doLongPress(ev);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			MemoViewBody view = (MemoViewBody)mViewSwitcher.getCurrentView();
			
			view.doScroll(e1, e2, distanceX, distanceY);
			
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			MemoViewBody view = (MemoViewBody)mViewSwitcher.getCurrentView();
			view.doFling(e1, e2, velocityX, velocityY);
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent ev) {
			MemoViewBody view = (MemoViewBody)mViewSwitcher.getCurrentView();
			view.doDown(ev);
			return true;
		}
	}

	/**
	 * Root view of Canvas view touch listener
	 */
	public View.OnTouchListener rootViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};

}
