/*
 * Full-screen editor for one pen memo. It combines typed text and freehand drawing on a CanvasView
 * that is driven by the shared DioDrawEngine singleton. onCreate reads the memo Uri and the
 * mini-memo flags from the intent and wires up views and listeners. The canvas layout callback
 * then starts the engine, restores saved pen settings and, for an existing memo, loads its row
 * through refreshMemoInfo. Worker threads for saving, exporting, sharing and image loading report
 * back only through WaitingHandler, using messages keyed by a boolean flag. Saving writes title,
 * body, drawing blob and a PNG thumbnail through PenMemoProvider, and the activity finishes when
 * the handler receives finishSaveData.
 */
package com.cylazo.penmemo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataBitmap;
import android.sec.clipboard.data.list.ClipboardDataHTMLFragment;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.text.DynamicLayout;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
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
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.HanziToPinyin;
import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.modes.ModeContext;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.widget.ColorSelectView;
import com.cylazo.penmemo.ui.widget.PenColorPreview;
import com.cylazo.penmemo.ui.widget.PenSizePreview;
import com.cylazo.penmemo.ui.widget.PenTypePreView;
import com.cylazo.penmemo.util.IClipboardDataPasteEventImpl;
import com.cylazo.penmemo.util.PenMemoBroadCastReceiver;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.Utils;
import com.cylazo.sketchmemo_engine.DioDrawEngine;
import com.cylazo.sketchmemo_engine.data.LinkData;
import com.cylazo.sketchmemo_engine.widget.CanvasView;
import com.cylazo.sketchmemo_engine.widget.DioScrollView;
import com.cylazo.sketchmemo_engine.widget.ScrollThumbView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

public class InkMemo extends Activity {

	/**
	 * Editing modes stored in mCurMode and mapped by setCurrentMode onto CanvasView modes.
	 * PEN_MODE is the starting value, and MODE_NONE leaves the canvas taking neither strokes nor
	 * text.
	 */
	private static final int ERASER_MODE = 3;
	private static final int MODE_NONE = 0;
	private static final int PEN_MODE = 2;
	private static final int TEXT_MODE = 1;
	/**
	 * Name of the private SharedPreferences file. saveSettingState writes it on every pause, and
	 * setSettingState reads it back when the canvas lays out.
	 */
	private static final String PREF_SETTING = "Setting_State";
	private int mCurMode = PEN_MODE;

	/**
	 * Engine singleton. Several methods fetch the same instance again through getInstance, and
	 * onDestroy drops this reference when the activity is finishing.
	 */
	private DioDrawEngine mDrawEngine = DioDrawEngine.getInstance();
	/**
	 * Milliseconds shown as the memo's update date. It is set to now for a new memo, to the row's
	 * updated time when a row is loaded, and to the save time when saving.
	 */
	protected long createTime;
	/**
	 * Base name for the JPEG written to app-private storage before the set-as chooser opens;
	 * Utils.getUniqueFilename turns it into a free file name.
	 */
	public String setAsFileName = "tmpfile";
	public int tNum = 0;
	/**
	 * Recorded in onPause from the clipboard service's isShowing.
	 */
	public boolean isShowingClipboard = false;
	/**
	 * Intent flags read in both onCreate and onNewIntent: goToFullSize into isFromMiniMemo,
	 * has_title into mHasTitle, isTemp into isTempMemo and isFromMemoView into isFromMemoView.
	 */
	private boolean isFromMemoView;
	public boolean isFromMiniMemo;
	public boolean mHasTitle;
	public boolean isTempMemo;

	/**
	 * Callback type handed to ColorSelectView.setInitialValue; mColorChangedListener is the
	 * implementation used here.
	 */
	static public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	static public interface OnSizeChangedListener {
		void sizeChanged(int size);
	}

	private CanvasView mMainCanvas;

	private DioScrollView mEditScrollView;

	private ScrollThumbView scrollThumbView;
	private EditText mTitle;

	/**
	 * Anchor views registered for context menus, so the Insert and Export option items can open
	 * their menus through openContextMenu.
	 */
	private View mExportDummyView;
	private View mInsertDummyView;

	private LinearLayout doneBtn;
	private LinearLayout cancelBtn;

	/**
	 * Action bar tool buttons. Undo and redo are re-enabled from the engine's isUndoable and
	 * isRedoable after each change to the drawing.
	 */
	private ImageButton undoBtn;
	private ImageButton redoBtn;
	private ImageButton textBtn;
	private ImageButton drawingLayoutBtn;
	private ImageButton eraserBtn;
	private ImageView drawColorPreview;

	private RelativeLayout toolBtnGroup;
	private ImageButton settingBtn;

	private RelativeLayout penSettingPopup; // setting list parent
	private RelativeLayout penTypeLayout;
	private RelativeLayout penColorLayout;
	private RelativeLayout penSizeLayout;
	private RelativeLayout eraserSizeLayout;
	private RelativeLayout themeLayout;

	/**
	 * Category buttons inside the settings popup. Each one shows one of the five panels declared
	 * above and moves the picker arrow under itself.
	 */
	private ImageButton penTypeBtn;
	private ImageButton penColorBtn;
	private ImageButton penSizeBtn;
	private ImageButton eraserSizeBtn;
	private ImageButton themeBtn;

	private PenTypePreView typeInnerPreview;
	private PenTypePreView typeNormalPreview;
	private PenTypePreView typeOutterPreview;
	private PenTypePreView typeEmbossingPreview;

	private ColorSelectView colorSelectView;

	/**
	 * Pen type buttons. Exactly one is selected, and it matches the engine pen type 0 to 3.
	 */
	private ImageButton penInBlurBtn;
	private ImageButton penNarmalBtn;
	private ImageButton penOutBlurBtn;
	private ImageButton penEmbossingBtn;

	/**
	 * Both bars run 0 to 24. settingSeekbarChangeListener maps progress onto stroke and eraser
	 * widths.
	 */
	private SeekBar penSizeSeekbar;
	private SeekBar eraserSizeSeekbar;

	private PenColorPreview penColorPreview;

	private PenSizePreview penSizePreview;
	private PenSizePreview eraserSizePreview;

	/**
	 * settingBackgroundView sits behind the open popup and closes it when tapped.
	 * settingPickerView is the arrow that points at the active category.
	 */
	private View settingBackgroundView;
	private ImageView settingPickerView;

	private ImageButton theme1Btn;
	private ImageButton theme2Btn;
	private ImageButton theme3Btn;
	private ImageButton theme4Btn;

	/**
	 * Theme index 0 to 3 into the drawable arrays below. It is stored in preferences as BG_THEME
	 * and in the memo row as PenMemo_Theme.
	 */
	private int m_ThemeType;

	/**
	 * Row of the memo being edited, or null for a memo not yet inserted. saveData inserts when it
	 * is null and keeps the returned Uri.
	 */
	private Uri mMemoUri;
	/**
	 * Cursor opened by setMemoObserver. It stays open so ChangeObserver can requery it, and it is
	 * closed in onDestroy.
	 */
	private Cursor mMemoCursor;
	/**
	 * Link from this memo to another app component. It is built from the row in refreshMemoInfo
	 * and rebuilt by ChangeObserver.
	 */
	private LinkData mLinkData;

	/**
	 * Created lazily and reused, so repeated failures reuse one Toast object.
	 */
	private Toast mExceedCanvasToast;
	public Toast emptySaveToast;
	public Toast cannotInsertToast;

	private ActionBar mActionBar;

	/**
	 * Camera output folder on external storage. The Take-a-photo menu item creates
	 * mCurrentPhotoFile inside it.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	private File mCurrentPhotoFile;

	/**
	 * Receiver registered in onCreate and unregistered in onDestroy when the activity is
	 * finishing.
	 */
	private PenMemoBroadCastReceiver broadCastReceiver;

	/**
	 * Checked by the action bar listener and onPrepareOptionsMenu before they close the settings
	 * popup; within this class it is only ever set back to false.
	 */
	private boolean settingVisible = false;
	/**
	 * Set true once a save or discard begins. dispatchTouchEvent then consumes every touch, and
	 * saveData, the back key and the discard dialog skip further work. checkEmptyMemo clears it
	 * for an empty memo.
	 */
	boolean isLockTouch = false;

	/**
	 * While isRotated is true, an insert is put off: the bitmap stays in mInsertBmp and
	 * isNotInsertedImg is set, so the layout callback inserts it later. The menu handlers clear
	 * both flags before each new pick.
	 */
	private boolean isRotated = false;
	private boolean isNotInsertedImg = false;
	private Bitmap mInsertBmp = null;
	/**
	 * Source Uri and rotation of the last picked image. The layout callback uses them to decode
	 * the image again for a memo without a row.
	 */
	private InsertImageData mInsertBmpUri = null;

	/**
	 * Rendered line limit for the canvas text, enforced by LineLengthFilter. The filter also
	 * indexes its layout with this constant directly.
	 */
	public static final int MAX_LINE = 45;
	/**
	 * Request codes. onActivityResult handles gallery, memo, to-memo, map and camera; the other
	 * codes only tag started activities.
	 */
	private static final int REQUEST_CODE_FROM_GALLERY = 1000;
	private static final int REQUEST_CODE_FROM_MEMO = 1003;
	private static final int REQUEST_CODE_SET_AS = 1004;
	private static final int REQUEST_CODE_FROM_MAP = 1005;
	public static final int REQUEST_CODE_FROM_INKMEMO = 1006;
	private static final int REQUEST_CODE_FROM_CAMERA = 1010;
	private final static int REQUEST_CODE_TO_MEMO = 1015;
	private final static int REQUEST_SHARE = 1020;
	private final static int REQUEST_PRINT = 1030;

	/**
	 * Dialog ids for onCreateDialog. removeDialog with the same id drops the dialog, so the next
	 * showDialog builds a new one.
	 */
	private static final int PROCESS_EMPTY = 101;
	private static final int PROCESS_WAITING_DIALOG = 102;
	private static final int PROCESS_LOAD_DIALOG = 103;
	private static final int PROCESS_SAVE_WAITING_DIALOG = 106;

	private static final int DIALOG_CHECK_SAVE_CANCEL = 107;
	/**
	 * Fixed pixel widths for the background and the canvas root, applied by setLayout. Landscape
	 * also adds padding on the left, top and right.
	 */
	public static final int SCREEN_WIDTH_LAND = 830;
	public static final int SCREEN_WIDTH_PORT = 800;
	public static final int SCREEN_PADDING_LAND = 15;
	/**
	 * Each theme array is indexed by m_ThemeType and so needs four entries. setThemeType picks the
	 * LAND or PORT set by comparing the display's width and height.
	 */
	public static final int[] LAND_BGIMAGE = { R.drawable.memo_bg_1,
			R.drawable.memo_bg_2, R.drawable.memo_bg_3, R.drawable.memo_bg_4 };

	public static final int[] PORT_BGIMAGE = { R.drawable.memo_bg_vertical_1,
			R.drawable.memo_bg_vertical_2, R.drawable.memo_bg_vertical_3,
			R.drawable.memo_bg_vertical_4 };

	public static final int[] LAND_TITLE_LINE = { R.drawable.memo1_title_line_land,
			R.drawable.memo2_title_line_land, R.drawable.memo_3_title_line,
			R.drawable.memo_4_title_line };

	public static final int[] PORT_TITLE_LINE = { R.drawable.memo1_title_line_land,
			R.drawable.memo2_title_line_land, R.drawable.memo_3_title_line,
			R.drawable.memo_4_title_line };

	public static final int[] LAND_TEXT_LINE = { R.drawable.memo1_title_line_land,
			R.drawable.memo2_title_line_land, 0, 0 };

	public static final int[] PORT_TEXT_LINE = { R.drawable.memo1_text_line_land,
			R.drawable.memo2_text_line_land, 0, 0 };

	public static final int[] TOP_LINE = { R.drawable.memo_titleline,
			R.drawable.meme_2_top_line, R.drawable.meme_3_top_line,
			R.drawable.meme_4_top_line };

	/**
	 * Sync id read from the row in refreshMemoInfo and written back unchanged as PenMemo_sync on
	 * save. It is null for a memo that was never loaded.
	 */
	private String syncId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.canvas_view);

		final Intent intent = getIntent();

		// A data Uri means an existing memo. Only the observer is set up here, and the row itself
		// is loaded later from the canvas layout callback.
		mMemoUri = intent.getData();
		if (mMemoUri != null)
			setMemoObserver(mMemoUri);

		isFromMiniMemo = intent.getBooleanExtra("goToFullSize", false);
		mHasTitle = intent.getBooleanExtra("has_title", false);
		isTempMemo = intent.getBooleanExtra("isTemp", false);
		isFromMemoView = intent.getBooleanExtra("isFromMemoView", false);
		
		// initializeUI must come first, because initialize attaches listeners to the views it
		// found.
		initializeUI();
		initialize();

		broadCastReceiver = new PenMemoBroadCastReceiver(this);
		registerReceiver(broadCastReceiver, broadCastReceiver.getIntentFilter());
		isNotInsertedImg = false;

		// Clipboard pastes arrive on a callback. The data is kept in mPasteData and applied on
		// WaitingHandler under the fromClipboard key.
		mPasteEvent_InkMemo = new IClipboardDataPasteEventImpl();
		mPasteEvent_InkMemo
				.setOnClipboardDataPasteListener(new IClipboardDataPasteEventImpl.OnDataPasteListener() {
					public void onDataPaste(ClipboardData pData) {
						mPasteData = pData;
						setHandlerMsg("fromClipboard", true, "");
					}
				});

		mInsertBmpUri = new InsertImageData();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws the date label from createTime. isFinished is cleared while an editor is in the
		// foreground, and the keyboard is hidden outside text mode.
		setIconInfo(false);
		isFinished = false;
		hideInputMethod();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the redraw posted by onConfigurationChanged so it does not run while paused.
		mHandler.removeCallbacks(updateRunnable);
		ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");
		isShowingClipboard = clipEx.isShowing();

		// Pen settings are saved on every pause, so the next new memo starts with them.
		saveSettingState();

		// The canvas and the paste handler are released only when the activity is really
		// finishing, not on an ordinary pause.
		if (this.isFinishing()) {
			if (mMainCanvas != null)
				mMainCanvas.dispose();
			if (mPasteEvent_InkMemo != null)
				mPasteEvent_InkMemo.dispose();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.isFinishing()) {
			final ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");
			if (clipEx.isShowing()) {
				clipEx.dismissUIDataDialog();
			}

			mMainCanvas = null;
			mPasteEvent_InkMemo = null;
			if (mPasteEvent_InkMemo != null)
				mPasteEvent_InkMemo.dispose();
			mPasteEvent_InkMemo = null;
			mPasteData = null;
			mDrawEngine = null;
			if (broadCastReceiver != null)
				unregisterReceiver(broadCastReceiver);
			broadCastReceiver = null;

			// Observers exist only when setMemoObserver found a row, so memos opened without one
			// skip the unregistering.
			if (mMemoCursor != null && mChangeObserver != null && mDataSetObserver != null) {
				mMemoCursor.unregisterContentObserver(mChangeObserver);
				mMemoCursor.unregisterDataSetObserver(mDataSetObserver);
			}

			isFinished = true;
		}
		
		if(mMemoCursor != null && !mMemoCursor.isClosed()) {
			mMemoCursor.close();
			mMemoCursor = null;
		}
	}

	/**
	 * Stores canvas pen width, colour and eraser width, the engine pen type and the theme index.
	 * commit writes synchronously before the pause continues.
	 */
	private void saveSettingState() {
		final SharedPreferences prefs = getSharedPreferences(PREF_SETTING, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PEN_SIZE", mMainCanvas.getStrokeWidth());
		editor.putInt("PEN_COLOR", mMainCanvas.getStrokeColor());
		editor.putInt("PEN_TYPE", mDrawEngine.getPenType());
		editor.putInt("ERASER_SIZE", mMainCanvas.getEraserWidth());
		editor.putInt("BG_THEME", m_ThemeType);
		editor.commit();
	}

	/**
	 * Reverse of saveSettingState. On first run the defaults are width 6, black, pen type 0, theme
	 * 0 and eraser width 26. It is called from the layout callback, so settings loaded afterwards
	 * from a memo row or the intent override these.
	 */
	private void setSettingState() {
		final SharedPreferences prefs = getSharedPreferences(PREF_SETTING, Context.MODE_PRIVATE);
		mMainCanvas.setStrokeWidth(prefs.getInt("PEN_SIZE", 6));
		mMainCanvas.setStrokeColor(prefs.getInt("PEN_COLOR", Color.BLACK));
		mDrawEngine.setPenType(prefs.getInt("PEN_TYPE", 0));
		m_ThemeType = prefs.getInt("BG_THEME", 0);
		mMainCanvas.setEraserWidth(prefs.getInt("ERASER_SIZE", 26));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbar_conversationlist_bg_l));
			setLayout(true);
		} else {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbar_conversationlist_bg_p));
			setLayout(false);
		}

		setThemeType(m_ThemeType);

		mHandler.postDelayed(updateRunnable, 100);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			final ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");
			final boolean isShowing = clipEx.isShowing();
			res = true;
			if (isLockTouch) {
			} else if (isShowing) {
				hideClipboard();
			} else {
				// checkEmptyMemo finishes the activity itself for an empty memo and returns true,
				// so no save starts.
				if (!checkEmptyMemo() && !isLockTouch) {
					showDialog(PROCESS_SAVE_WAITING_DIALOG);
					new Thread() {
						public void run() {
							saveData();
						}
					}.start();
				}
			}
			break;

		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}

	public void initializeUI() {
		// Finds every view from canvas_view and stores it in the fields; initialize configures
		// them afterwards.
		makeActionBarLayout();

		mMainCanvas = (CanvasView) findViewById(R.id.textarea);
		mMainCanvas.setIsFromMemoView(isFromMemoView);
		mEditScrollView = (DioScrollView) findViewById(R.id.test_scroll);
		scrollThumbView = (ScrollThumbView) findViewById(R.id.canvas_thumb);
		// Links the thumb view and the scroll view in both directions.
		scrollThumbView.setControlView(mMainCanvas, mEditScrollView);
		mEditScrollView.mScrollThumbView = scrollThumbView;

		// Canvas text is limited by rendered line count rather than by characters; see
		// LineLengthFilter.
		InputFilter[] filter = new InputFilter[1];
		filter[0] = new LineLengthFilter(MAX_LINE);

		mMainCanvas.setFilters(filter);
		mTitle = (EditText) findViewById(R.id.memo_title);

		undoBtn = (ImageButton) findViewById(R.id.undo_btn);
		redoBtn = (ImageButton) findViewById(R.id.redo_btn);
		settingBtn = (ImageButton) findViewById(R.id.setting_btn);

		penSettingPopup = (RelativeLayout) findViewById(R.id.pen_setting_btn_group);

		penTypeLayout = (RelativeLayout) findViewById(R.id.pen_type_layout);
		penColorLayout = (RelativeLayout) findViewById(R.id.pen_colorselect_layout);
		penSizeLayout = (RelativeLayout) findViewById(R.id.pen_size_select_layout);
		eraserSizeLayout = (RelativeLayout) findViewById(R.id.eraser_size_select_layout);
		themeLayout = (RelativeLayout) findViewById(R.id.theme_layout);

		penTypeBtn = (ImageButton) findViewById(R.id.pen_type_btn);
		penColorBtn = (ImageButton) findViewById(R.id.pen_color_btn);
		penSizeBtn = (ImageButton) findViewById(R.id.pen_size_btn);
		eraserSizeBtn = (ImageButton) findViewById(R.id.eraser_size_btn);
		themeBtn = (ImageButton) findViewById(R.id.theme_btn);

		colorSelectView = (ColorSelectView) findViewById(R.id.pen_colorselectview);

		penInBlurBtn = (ImageButton) findViewById(R.id.pen_blur_in_btn);
		penNarmalBtn = (ImageButton) findViewById(R.id.pen_normal_btn);
		penOutBlurBtn = (ImageButton) findViewById(R.id.pen_blur_out_btn);
		penEmbossingBtn = (ImageButton) findViewById(R.id.pen_embossing_btn);

		penSizeSeekbar = (SeekBar) findViewById(R.id.pen_size_seekbar);
		eraserSizeSeekbar = (SeekBar) findViewById(R.id.eraser_size_seekbar);

		penColorPreview = (PenColorPreview) findViewById(R.id.pen_color_preview);
		drawColorPreview = (ImageView) findViewById(R.id.draw_btn_preview);

		penSizePreview = (PenSizePreview) findViewById(R.id.pen_size_preview);
		eraserSizePreview = (PenSizePreview) findViewById(R.id.eraser_size_preview);

		typeNormalPreview = (PenTypePreView) findViewById(R.id.pen_normal); // preview
		typeInnerPreview = (PenTypePreView) findViewById(R.id.pen_blur_in); // preview
		typeOutterPreview = (PenTypePreView) findViewById(R.id.pen_blur_out); // preview
		typeEmbossingPreview = (PenTypePreView) findViewById(R.id.pen_embossing); // preview

		settingBackgroundView = findViewById(R.id.setting_background);

		settingPickerView = (ImageView) findViewById(R.id.popup_picker);

		theme1Btn = (ImageButton) findViewById(R.id.theme_1);
		theme2Btn = (ImageButton) findViewById(R.id.theme_2);
		theme3Btn = (ImageButton) findViewById(R.id.theme_3);
		theme4Btn = (ImageButton) findViewById(R.id.theme_4);

		toolBtnGroup = (RelativeLayout) findViewById(R.id.toolbtn_layout);

		textBtn = (ImageButton) findViewById(R.id.text_btn);
		drawingLayoutBtn = (ImageButton) findViewById(R.id.draw_btn_layout);
		eraserBtn = (ImageButton) findViewById(R.id.eraser_btn);
		doneBtn = (LinearLayout) findViewById(R.id.done_btn);
		cancelBtn = (LinearLayout) findViewById(R.id.cancel_btn);

		mExportDummyView = findViewById(R.id.export_dummy);
		mInsertDummyView = findViewById(R.id.insert_dummy);
		// These views exist only to carry the export and insert context menus.
		registerForContextMenu(mExportDummyView);
		registerForContextMenu(mInsertDummyView);
	}

	public void initialize() {
		// Attaches listeners and fills the previews from the canvas's current stroke values. It
		// runs before the layout callback loads saved settings, which is why setSettingPopup
		// refreshes the previews again later.
		DisplayMetrics dMet = getResources().getDisplayMetrics();
		// Orientation is judged by comparing the display's pixel width and height. setThemeType
		// and makeActionBarLayout use the same test.
		if (dMet.widthPixels > dMet.heightPixels) {
			setLayout(true);
		} else {
			setLayout(false);
		}

		mMainCanvas.setPostTouchListener(mMainCanvasPostTouchListener);
		mMainCanvas.setOnLayoutListener(mMainCanvasOnLayoutListener);

		mTitle.setOnClickListener(titleClickListener);
		mTitle.setOnFocusChangeListener(mTitleFocusCahngeListner);
		mMainCanvas.setOnFocusChangeListener(mTitleFocusCahngeListner);

		// The title is capped at 100 characters by LengthFilter.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new LengthFilter(100);
		mTitle.setFilters(filters);
		undoBtn.setOnClickListener(mTitleButtonsClkListener);
		redoBtn.setOnClickListener(mTitleButtonsClkListener);
		settingBtn.setOnClickListener(mTitleButtonsClkListener);

		penSettingPopup.setVisibility(View.GONE);

		penTypeBtn.setOnClickListener(penSettingClkListener);
		penColorBtn.setOnClickListener(penSettingClkListener);
		penSizeBtn.setOnClickListener(penSettingClkListener);
		eraserSizeBtn.setOnClickListener(penSettingClkListener);
		themeBtn.setOnClickListener(penSettingClkListener);

		penTypeBtn.setSelected(true);

		settingBackgroundView.setOnClickListener(penSettingClkListener);

		colorSelectView.setInitialValue(mColorChangedListener, mMainCanvas.getStrokeColor());

		penInBlurBtn.setOnClickListener(penTypeClkListener);
		penNarmalBtn.setOnClickListener(penTypeClkListener);
		penOutBlurBtn.setOnClickListener(penTypeClkListener);
		penEmbossingBtn.setOnClickListener(penTypeClkListener);

		penSizeSeekbar.setOnSeekBarChangeListener(settingSeekbarChangeListener);
		eraserSizeSeekbar.setOnSeekBarChangeListener(settingSeekbarChangeListener);

		// Progress 0 to 24 becomes widths 4 to 50 in steps of 2 in onProgressChanged; progress 0
		// gives the same width as 1.
		penSizeSeekbar.setMax(24);
		eraserSizeSeekbar.setMax(24);

		penColorPreview.setColor(mMainCanvas.getStrokeColor());
		drawColorPreview.setBackgroundColor(mMainCanvas.getStrokeColor());

		penSizePreview.setPenColor(-14511386);
		// Previews take half the stroke width, matching the times-two mapping used by the
		// seekbars.
		penSizePreview.setPenSize(mMainCanvas.getStrokeWidth() / 2);
		eraserSizePreview.setPenColor(-10263709);
		eraserSizePreview.setPenSize(mMainCanvas.getEraserWidth() / 2);

		// Type numbers match the buttons: 0 normal, 1 blur-in, 2 blur-out, 3 embossing.
		// setPenTypeState and penTypeClkListener use the same mapping.
		typeNormalPreview.setType(0);
		typeInnerPreview.setType(1);
		typeOutterPreview.setType(2);
		typeEmbossingPreview.setType(3);

		typeInnerPreview.setPenColor(mMainCanvas.getStrokeColor());
		typeNormalPreview.setPenColor(mMainCanvas.getStrokeColor());
		typeOutterPreview.setPenColor(mMainCanvas.getStrokeColor());
		typeEmbossingPreview.setPenColor(mMainCanvas.getStrokeColor());

		typeInnerPreview.setPenWidth(mMainCanvas.getStrokeWidth());
		typeNormalPreview.setPenWidth(mMainCanvas.getStrokeWidth());
		typeOutterPreview.setPenWidth(mMainCanvas.getStrokeWidth());
		typeEmbossingPreview.setPenWidth(mMainCanvas.getStrokeWidth());

		final int penType = DioDrawEngine.getInstance().getPenType();
		if (penType == 0) {
			penNarmalBtn.setSelected(true);
		} else if (penType == 1) {
			penInBlurBtn.setSelected(true);
		} else if (penType == 2) {
			penOutBlurBtn.setSelected(true);
		} else if (penType == 3) {
			penEmbossingBtn.setSelected(true);
		}

		theme1Btn.setOnClickListener(themeClickListener);
		theme2Btn.setOnClickListener(themeClickListener);
		theme3Btn.setOnClickListener(themeClickListener);
		theme4Btn.setOnClickListener(themeClickListener);

		// On a first create m_ThemeType is still 0 here, because setSettingState has not run yet;
		// setSettingPopup corrects the selection after layout.
		if (m_ThemeType == 0) {
			theme1Btn.setSelected(true);
		} else if (m_ThemeType == 1) {
			theme2Btn.setSelected(true);
		} else if (m_ThemeType == 2) {
			theme3Btn.setSelected(true);
		} else if (m_ThemeType == 3) {
			theme4Btn.setSelected(true);
		}

		textBtn.setOnClickListener(mActionBarBtnClickListener);
		drawingLayoutBtn.setOnClickListener(mActionBarBtnClickListener);
		eraserBtn.setOnClickListener(mActionBarBtnClickListener);
		doneBtn.setOnClickListener(mActionBarBtnClickListener);
		cancelBtn.setOnClickListener(mActionBarBtnClickListener);
		// A long press on the eraser clears the drawing, the body and the title at once.
		eraserBtn.setOnLongClickListener(mActionBarEraserBtnClickListener);
	}

	/**
	 * Sets the background and canvas root to SCREEN_WIDTH_LAND or SCREEN_WIDTH_PORT, with padding
	 * only in landscape.
	 */
	private void setLayout(boolean isLand) {
		ImageView bg = (ImageView) findViewById(R.id.theme_background);
		RelativeLayout cRoot = (RelativeLayout) findViewById(R.id.canvasRoot);
		RelativeLayout.LayoutParams bgParam = (RelativeLayout.LayoutParams) bg.getLayoutParams();
		RelativeLayout.LayoutParams rootParam = (RelativeLayout.LayoutParams) cRoot
				.getLayoutParams();

		if (isLand) {
			bgParam.width = SCREEN_WIDTH_LAND;
			rootParam.width = SCREEN_WIDTH_LAND;
			cRoot.setPadding(SCREEN_PADDING_LAND, SCREEN_PADDING_LAND, SCREEN_PADDING_LAND, 0);
		} else {
			bgParam.width = SCREEN_WIDTH_PORT;
			rootParam.width = SCREEN_WIDTH_PORT;
			cRoot.setPadding(0, 0, 0, 0);
		}

		bg.setLayoutParams(bgParam);
		cRoot.setLayoutParams(rootParam);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Resources res = getResources();

		switch (id) {
		case PROCESS_EMPTY:
			ProgressDialog processingDlg = new ProgressDialog(this);
			processingDlg.setMessage(res.getText(R.string.processing));
			processingDlg.setIndeterminate(true);
			processingDlg.setCancelable(true);
			processingDlg.setCanceledOnTouchOutside(false);
			dialog = processingDlg;
			break;
		case PROCESS_WAITING_DIALOG:
			ProgressDialog waitingDlg = new ProgressDialog(this);
			waitingDlg.setTitle(R.string.processing);
			waitingDlg.setMessage(res.getText(R.string.wait_dialog));
			waitingDlg.setIndeterminate(true);
			waitingDlg.setCancelable(true);
			waitingDlg.setCanceledOnTouchOutside(false);
			// Any key on the waiting dialog removes it, so the next showDialog builds a new one.
			waitingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					removeDialog(PROCESS_WAITING_DIALOG);
					return false;
				}
			});
			dialog = waitingDlg;
			break;
		case PROCESS_LOAD_DIALOG:
			ProgressDialog loadingDlg = new ProgressDialog(this);
			loadingDlg.setTitle(R.string.processing);
			loadingDlg.setMessage(res.getText(R.string.processing));
			loadingDlg.setIndeterminate(true);
			loadingDlg.setCancelable(false);
			loadingDlg.setCanceledOnTouchOutside(false);
			dialog = loadingDlg;
			break;
		case PROCESS_SAVE_WAITING_DIALOG:
			ProgressDialog savingDlg = new ProgressDialog(this);
			savingDlg.setTitle(R.string.save);
			savingDlg.setMessage(res.getText(R.string.save_wait));
			savingDlg.setIndeterminate(true);
			savingDlg.setCancelable(false);
			savingDlg.setCanceledOnTouchOutside(false);
			dialog = savingDlg;
			break;
		case DIALOG_CHECK_SAVE_CANCEL:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.cancel)
					.setMessage(R.string.memo_not_saved_discard)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						// The lock prevents a second finish and blocks touches while the activity
						// closes.
						public void onClick(DialogInterface dialog, int whichButton) {
							if (!isLockTouch) {
								isLockTouch = true;
								finish();
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_FROM_GALLERY) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				final Uri imgData = data.getData();

				if (imgData != null) {
					mInsertBmp = null;
					int tmeDegrees = 0;
					// The media orientation column gives the rotation in degrees; a Uri without a
					// media row keeps 0.
					Cursor c = MediaStore.Images.Media.query(getContentResolver(), imgData,
							new String[] { MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATA });
					if (c != null) {
						if (c.moveToFirst() && c.getCount() > 0) {
							tmeDegrees = c.getInt(0);
						}
						c.close();
					}
					// Copied into a final local so the worker thread can read it.
					final int degrees = tmeDegrees;

					// Recorded so the layout callback can decode this image again.
					mInsertBmpUri.imagUri = imgData;
					mInsertBmpUri.degree = degrees;
					showDialog(PROCESS_EMPTY);

					new Thread() {
						public void run() {
							mInsertBmp = getScaleImage(imgData);
							if (mInsertBmp != null) {
								if (degrees != 0) {
									mInsertBmp = rotateBitmap(mInsertBmp, degrees);
								}
								setHandlerMsg("finishImageLoad", true, "");
							} else {
								setHandlerMsg("failImageLoad", true, "");
							}
						}
					}.start();
				}
			}
		} else if (requestCode == REQUEST_CODE_FROM_MEMO) {
			if (data != null) {
				// Memo text replaces the current selection. Negative selection ends, as when there
				// is no cursor, are clamped to 0, so the text goes to the start.
				final int selStart = mMainCanvas.getSelectionStart();
				final int selEnd = mMainCanvas.getSelectionEnd();

				int min = Math.min(selStart, selEnd);
				int max = Math.max(selStart, selEnd);

				if (min < 0)
					min = 0;
				if (max < 0)
					max = 0;

				CharSequence paste = data.getStringExtra("data");
				if (paste != null) {
					// The cursor is moved to the end of the selection before the range is
					// replaced.
					Selection.setSelection((mMainCanvas.getText()), max);
					mMainCanvas.getText().replace(min, max, paste);
				}
			}
		} else if (requestCode == REQUEST_CODE_TO_MEMO) {
			if (Activity.RESULT_OK == resultCode) {
				Toast.makeText(this, R.string.export_success, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_CODE_FROM_MAP) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String mapImgFileName = data.getStringExtra("MapBitmap");
				if (mapImgFileName != null) {
					mInsertBmp = null;
					mInsertBmpUri.imagUri = Uri.parse(mapImgFileName);
					mInsertBmpUri.degree = 0;

					try {
						mInsertBmp = MediaStore.Images.Media.getBitmap(getContentResolver(),
								Uri.parse(mapImgFileName));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The map's result is decoded at full size through the media store, without
					// getScaleImage's size or free-space check.
					if (mInsertBmp != null) {
						if (isRotated) {
							isNotInsertedImg = true;
							isRotated = false;
						} else {
							mMainCanvas.InsertImage(mInsertBmp);
							// Scrolls so that the position from getLastImagePosition lines up with
							// the bottom of the scroll view. For example, position 1500 in a 700
							// px view scrolls to 800; a position inside the first screen gives a
							// negative y, which clamps to 0.
							int y = mMainCanvas.getLastImagePosition()
									- mEditScrollView.getHeight();
							mEditScrollView.scrollTo(0, y < 0 ? 0 : y);

							// An insert is an undoable step, so both history buttons are
							// refreshed.
							redoBtn.setEnabled(mDrawEngine.isRedoable());
							undoBtn.setEnabled(mDrawEngine.isUndoable());
						}
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_FROM_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				mInsertBmp = null;
				if (mCurrentPhotoFile != null && mCurrentPhotoFile.exists()) {
					// The new photo is passed to the media scanner.
					MediaScannerConnection.scanFile(this,
							new String[] { mCurrentPhotoFile.getAbsolutePath() }, new String[1], null);
					// The photo's EXIF orientation takes the place of the media column used for
					// gallery picks.
					int degrees = Utils.getExifOrientation(mCurrentPhotoFile.getAbsolutePath());
					mInsertBmpUri.imagUri = Uri.fromFile(mCurrentPhotoFile);
					mInsertBmpUri.degree = degrees;
					mInsertBmp = getScaleImage(Uri.fromFile(mCurrentPhotoFile));
					// null means the file could not be opened or decoded, or there is no room
					// below the last stroke; both cases show the same toast.
					if (mInsertBmp == null) {
						if (mExceedCanvasToast == null) {
							mExceedCanvasToast = Toast.makeText(this,
									R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
						}
						mExceedCanvasToast.show();
						return;
					} else {
						if (degrees != 0) {
							mInsertBmp = rotateBitmap(mInsertBmp, degrees);
						}

						if (mInsertBmp != null) {
							if (isRotated) {
								isNotInsertedImg = true;
								isRotated = false;
							} else {
								mMainCanvas.InsertImage(mInsertBmp);
								int y = mMainCanvas.getLastImagePosition()
										- mEditScrollView.getHeight();
								mEditScrollView.scrollTo(0, y < 0 ? 0 : y);

								redoBtn.setEnabled(mDrawEngine.isRedoable());
								undoBtn.setEnabled(mDrawEngine.isUndoable());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Decodes the image shrunk to fit within 600 by 600 pixels. It returns null if the Uri cannot
	 * be opened, on IOException, or if the scaled height does not fit between the bottom of the
	 * engine's stroke rectangle and CanvasView.MAX_CANVAS_HEIGHT. The Uri is opened twice: once to
	 * read the bounds, once to decode.
	 */
	public Bitmap getScaleImage(Uri imageUri) {
		Bitmap bmp = null;

		AssetFileDescriptor aFD = null;
		try {
			aFD = getContentResolver().openAssetFileDescriptor(imageUri, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (aFD != null) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only outWidth and outHeight and allocates no pixels.
			options.inJustDecodeBounds = true;
			try {
				InputStream inputStream = aFD.createInputStream();
				BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();

				options.inJustDecodeBounds = false;
				int bw = options.outWidth;
				int bh = options.outHeight;

				float scale, sw, sh, scaledWidth;
				// The smaller ratio keeps the aspect. A 2400 by 1200 image gives 0.25 and 0.5, so
				// scale is 0.25 and the scaled height is 300. Images already within 600 keep scale
				// 1 and their own height.
				sw = 600.0f / bw;
				sh = 600.0f / bh;
				scale = (sw < sh ? sw : sh);
				if (scale < 1.0f) {
					scaledWidth = bw * scale;
					bh = (int) (bh * scale);
				} else {
					scale = 1.0f;
				}

				DioDrawEngine mEngine = DioDrawEngine.getInstance();
				int hDiff = 0;
				// Without an engine or strokes, the whole canvas height counts as free.
				if (mEngine != null && mEngine.getStrokeRect() != null) {
					hDiff = mEngine.getStrokeRect().bottom;
				}

				// the image must fit into the space left below the last stroke
				if (CanvasView.MAX_CANVAS_HEIGHT - hDiff < bh) {
					bmp = null;
				} else {
					// inSampleSize is the truncated reciprocal: scale 0.25 gives 4, and scale 0.4
					// gives 2. BitmapFactory may round a sample size down to a power of two, so
					// the result can be larger than 600 pixels.
					options.inSampleSize = (int) (1f / scale);

					try {
						aFD = getContentResolver().openAssetFileDescriptor(imageUri, "r");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					InputStream decodeInput = aFD.createInputStream();
					bmp = BitmapFactory.decodeStream(decodeInput, null, options);
					decodeInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return bmp;
	}

	/**
	 * Inserts mInsertBmp once a gallery load has finished on WaitingHandler. It does nothing if
	 * there is no canvas or if the bitmap is missing or already recycled.
	 */
	private void InsertImage() {
		if (mMainCanvas != null && mInsertBmp != null && !mInsertBmp.isRecycled()) {
			if (isRotated) {
				isNotInsertedImg = true;
				isRotated = false;
			} else {
				mMainCanvas.InsertImage(mInsertBmp);
				int y = mMainCanvas.getLastImagePosition() - mEditScrollView.getHeight();
				mEditScrollView.scrollTo(0, y < 0 ? 0 : y);

				redoBtn.setEnabled(mDrawEngine.isRedoable());
				undoBtn.setEnabled(mDrawEngine.isUndoable());
			}
		}
	}

	/**
	 * Returns b rotated about its centre. When a new bitmap is made, the input is recycled, so
	 * callers must use only the return value. On OutOfMemoryError the unrotated input is returned.
	 * For 90 or 270 degrees, createBitmap returns the rotated bounds, with width and height
	 * swapped.
	 */
	public static Bitmap rotateBitmap(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			try {
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				if (b != b2) {
					b.recycle();
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
				// We have no memory to rotate. Return the original bitmap.
			}
		}
		return b;
	}

	/**
	 * Stores the mode and brings canvas cursor, focusability, CanvasView mode and the three tool
	 * button selections into line with it. A mode number other than the four constants only
	 * updates mCurMode.
	 */
	public void setCurrentMode(int mode) {
		mCurMode = mode;
		if (mCurMode == MODE_NONE) {
			mMainCanvas.setCursorVisible(false);
			mMainCanvas.setFocusableInTouchMode(false);
			textBtn.setSelected(false);
			drawingLayoutBtn.setSelected(false);
			eraserBtn.setSelected(false);
			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.MODE_NONE);
			mMainCanvas.invalidate();
		} else if (mCurMode == TEXT_MODE) {
			mMainCanvas.setCursorVisible(true);
			mMainCanvas.setFocusableInTouchMode(true);
			mMainCanvas.requestFocus();
			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.TEXT_MODE);
			textBtn.setSelected(true);
			drawingLayoutBtn.setSelected(false);
			eraserBtn.setSelected(false);
		} else if (mCurMode == PEN_MODE) {
			mMainCanvas.setCursorVisible(false);
			mMainCanvas.setFocusableInTouchMode(false);
			// Done takes the title's focus: a cleared title gets it straight back, and its
			// listener would switch to text mode.
			doneBtn.requestFocus();
			// Clearing and then requesting canvas focus again lets mTitleFocusCahngeListner see
			// the canvas gain focus; outside text mode it then hides the clipboard panel and
			// keyboard.
			mMainCanvas.clearFocus();
			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.DRAWING_MODE);
			mMainCanvas.requestFocus();
			mMainCanvas.invalidate();

			textBtn.setSelected(false);
			drawingLayoutBtn.setSelected(true);
			eraserBtn.setSelected(false);
		} else if (mCurMode == ERASER_MODE) {
			mMainCanvas.setCursorVisible(false);
			mMainCanvas.setFocusableInTouchMode(false);
			doneBtn.requestFocus();
			mMainCanvas.clearFocus();
			mMainCanvas.SetMode(CanvasView.CANVAS_MODE.DELETE_MODE);
			mMainCanvas.requestFocus();
			mMainCanvas.invalidate();

			textBtn.setSelected(false);
			drawingLayoutBtn.setSelected(false);
			eraserBtn.setSelected(true);
		}
	}

	/**
	 * Writes bmp as a full-quality JPEG to app-private files and offers it to ACTION_ATTACH_DATA
	 * apps through a chooser. A failed write is only logged, and the chooser opens only if the
	 * file exists. The menu handler recycles bmp right after this returns.
	 */
	public void showSetAsContextMenu(Bitmap bmp) {
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		OutputStream out = null;
		File filePath = null;
		try {
			try {
				filePath = new File(getFilesDir(), Utils.getUniqueFilename(getFilesDir(), setAsFileName, "jpg"));
				out = openFileOutput(filePath.getName(), Context.MODE_PRIVATE);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (filePath != null && filePath.isFile()) {
			intent.setDataAndType(Uri.fromFile(filePath), "image/*");
			intent.putExtra("mimeType", "image/*");
			startActivityForResult(Intent.createChooser(intent, getString(R.string._set_as)),
					REQUEST_CODE_SET_AS);
		}
	}

	/**
	 * Writes a capture of the memo as a JPEG into app-private files, named from the trimmed title
	 * or a default, and sends it to a print intent through a chooser. A failure to launch is
	 * swallowed; a missing file shows the export failure toast.
	 */
	public void doPrint() {
		File folder = getFilesDir();
		if (!folder.exists()) {
			folder.mkdirs();
		}
		folder.setReadable(true);
		folder.setWritable(true);
		String filename = mTitle.getText().toString().trim();
		filename = ((filename.length() > 0) ? filename : "Pen memo");
		filename = Utils.getUniqueFilename(folder, filename, "jpg");
		File f = Utils.createImageFile(this, getCaptureImage(), null, filename);

		if (f == null || !f.exists()) {
			Toast.makeText(this, R.string.fail_export, Toast.LENGTH_SHORT).show();
		} else {
			if (f != null) {
				f.setReadable(true);
				f.setWritable(true);
				Intent i = new Intent("com.sec.android.app.mobileprint.PRINT");
				i.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_SUBJECT, mTitle.getText().toString());
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				try {
					startActivityForResult(Intent.createChooser(i, ""), REQUEST_PRINT);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Refreshes every settings control from the current canvas and engine state: previews, pen
	 * type buttons, theme buttons and icon, and seekbar positions. It is called after the layout
	 * callback has applied stored settings, and from saveDataAndFinish.
	 */
	private void setSettingPopup() {
		penColorPreview.setColor(mMainCanvas.getStrokeColor());
		colorSelectView.setSelectBoxPos(mMainCanvas.getStrokeColor());
		int PenColor = mMainCanvas.getStrokeColor();
		// The two colour values that penTypeClkListener turns back into black for non-embossing
		// pens are shown as black in the tool swatch too.
		if (PenColor == -10000537 || PenColor == -14145496)
			PenColor = Color.BLACK;
		drawColorPreview.setBackgroundColor(PenColor);
		penSizePreview.setPenSize(mMainCanvas.getStrokeWidth() / 2);
		eraserSizePreview.setPenSize(mMainCanvas.getEraserWidth() / 2);

		typeInnerPreview.setPenColor(mMainCanvas.getStrokeColor());
		typeNormalPreview.setPenColor(mMainCanvas.getStrokeColor());
		typeOutterPreview.setPenColor(mMainCanvas.getStrokeColor());
		typeEmbossingPreview.setPenColor(mMainCanvas.getStrokeColor());

		typeInnerPreview.setPenWidth(mMainCanvas.getStrokeWidth());
		typeNormalPreview.setPenWidth(mMainCanvas.getStrokeWidth());
		typeOutterPreview.setPenWidth(mMainCanvas.getStrokeWidth());
		typeEmbossingPreview.setPenWidth(mMainCanvas.getStrokeWidth());

		final int penType = DioDrawEngine.getInstance().getPenType();

		penNarmalBtn.setSelected(false);
		penInBlurBtn.setSelected(false);
		penOutBlurBtn.setSelected(false);
		penEmbossingBtn.setSelected(false);

		if (penType == 0) {
			penNarmalBtn.setSelected(true);
		} else if (penType == 1) {
			penInBlurBtn.setSelected(true);
		} else if (penType == 2) {
			penOutBlurBtn.setSelected(true);
		} else if (penType == 3) {
			penEmbossingBtn.setSelected(true);
		}

		// All four theme buttons are unselected first, then the current one is selected below.
		final boolean isSelectedTheme1 = false;
		final boolean isSelectedTheme2 = false;
		final boolean isSelectedTheme3 = false;
		final boolean isSelectedTheme4 = false;

		setThemeType(m_ThemeType);

		theme1Btn.setOnClickListener(themeClickListener);
		theme2Btn.setOnClickListener(themeClickListener);
		theme3Btn.setOnClickListener(themeClickListener);
		theme4Btn.setOnClickListener(themeClickListener);

		theme1Btn.setSelected(isSelectedTheme1);
		theme2Btn.setSelected(isSelectedTheme2);
		theme3Btn.setSelected(isSelectedTheme3);
		theme4Btn.setSelected(isSelectedTheme4);

		if (m_ThemeType == 0) {
			theme1Btn.setSelected(true);
			themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme1_btn);
		} else if (m_ThemeType == 1) {
			theme2Btn.setSelected(true);
			themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme2_btn);
		} else if (m_ThemeType == 2) {
			theme3Btn.setSelected(true);
			themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme3_btn);
		} else if (m_ThemeType == 3) {
			theme4Btn.setSelected(true);
			themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme4_btn);
		}

		// Inverse of the seekbar mapping. Width 12 gives progress 5, which onProgressChanged turns
		// back into 6 and width 12. An odd width such as 7 comes back as 6.
		penSizeSeekbar.setProgress(mMainCanvas.getStrokeWidth() / 2 - 1);
		eraserSizeSeekbar.setProgress(mMainCanvas.getEraserWidth() / 2 - 1);
	}

	/**
	 * While the clipboard panel is showing, the keyboard is not raised; the panel is only
	 * refreshed when v is the canvas. Otherwise the keyboard shows only when no hardware
	 * keyboard is attached.
	 */
	private void showSIP(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");

		if (clipEx.isShowing()) {
			if (v == mMainCanvas)
				clipEx.updateData(4, mPasteEvent_InkMemo);
		} else if (getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO)
			imm.showSoftInput(v, 0);
	}

	/**
	 * Moves focus from the canvas to the title unless the title already has it.
	 */
	public void setFocusTitle() {
		if (!mTitle.hasFocus()) {
			mTitle.requestFocus();
			mMainCanvas.clearFocus();
		}
	}

	/**
	 * Runs on a worker thread from the back key, Done and Home. Only the first call saves, because
	 * it sets isLockTouch. It stops drawing and ends any selection, captures a thumbnail, builds
	 * the title and pinyin sort key, and inserts or updates the row. It then rewrites the image
	 * rows and posts finishSaveData so the handler finishes the activity.
	 */
	private void saveData() {
		if (isLockTouch == false) {
			isLockTouch = true;

			if (mTitle != null && mMainCanvas != null) {

				// An unfinished stroke is cancelled and select mode ended before the canvas is
				// serialised.
				mDrawEngine.cancelDrawing();

				if (mTitle.hasFocus() || mMainCanvas.hasFocus()) {
					hideKeyboard();
				}

				if (mDrawEngine.getMode() == ModeContext.SELECT_MODE) {
					mDrawEngine.deSelectSprite();
					mMainCanvas.SetMode(CanvasView.CANVAS_MODE.DRAWING_MODE);
				}

				Bitmap thumb = getCaptureThumb();
				String title = mTitle.getText().toString();
				// An untitled memo from the mini memo, linked to a non-launcher component, is
				// titled after that component's tag info, and getTitleName then numbers it. For a
				// tag text of Tag, with Tag_2 the highest existing title, the result is Tag_3.
				if(title.length() <= 0 && mLinkData != null && isFromMiniMemo == true
						&& mLinkData.getComponentName() != null
						&& mLinkData.getComponentName().contains("com.android.launcher") == false)
				{
					title = Utils.getTagInfo(this, mLinkData.getComponentName());
					title = getTitleName(title, false, false);
				}
				else
					title = getTitleName(title, false, false);
				
				// The sort key joins each pinyin token's target and then its source text, in token
				// order.
				final ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(title);
				String sortTitle = "";

				for (int i = 0; i < tokens.size(); i++) {
					sortTitle += tokens.get(i).target;
					sortTitle += tokens.get(i).source;
				}

				// hasSprite() returning true is treated as the canvas holding drawing content,
				// here and in checkEmptyMemo and onPrepareOptionsMenu. Only in that case is the
				// drawing blob stored.
				boolean isOnlyText = mMainCanvas.hasSprite() ? false : true;
				int nBlobSize = 0;

				ContentValues values = new ContentValues();
				values.put("PenMemo_Title", title);
				values.put("PenMemo_Title_Pinyin", sortTitle);
				values.put("PenMemo_Body", mMainCanvas.getText().toString());
				values.put("PenMemo_Theme", m_ThemeType);
				// syncId is null for a memo that was never loaded, and ContentValues stores that
				// as a null column value.
				values.put("PenMemo_sync", syncId);

				if (isFromMiniMemo && mLinkData != null)
					mLinkData.putContentValue(values);

				if (!isOnlyText) {
					byte[] blob = mMainCanvas.getData();
					nBlobSize += blob.length;
					values.put("PenMemo_Drawing", blob);
				} else {
					// Putting an explicit null clears a drawing blob the row held before, once the
					// drawing has been erased.
					byte[] blob = null;
					values.put("PenMemo_Drawing", blob);
				}

				createTime = Calendar.getInstance().getTimeInMillis();
				// CreatedTime is written only on insert, so an update keeps the original creation
				// time.
				if (mMemoUri == null) {
					values.put("PenMemo_CreatedTime", createTime);
				}

				values.put("PenMemo_UpdatedTime", createTime);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] blob = stream.toByteArray();
				// FileSize counts the drawing blob bytes plus the PNG thumbnail bytes.
				nBlobSize += blob.length;
				values.put("PenMemo_Thumb", blob);
				blob = null;
				thumb.recycle();

				values.put("PenMemo_FileSize", nBlobSize);

				if (mMemoUri == null) {
					values.put("isTemp", false);
					// The inserted row's Uri becomes mMemoUri, so its id can key the image rows
					// below.
					mMemoUri = getContentResolver().insert(PenMemoProvider.CONTENT_URI, values);
				} else {
					getContentResolver().update(mMemoUri, values, null, null);
				}

				final int mMemoID = (int) ContentUris.parseId(mMemoUri);

				// Image rows for this memo are deleted and then saved again from the canvas, so
				// images removed from the memo do not remain.
				getContentResolver().delete(PenMemoProvider.IMAGE_CONTENT_URI,
						PenMemoProvider.MemoImages.KEY_PENMEMO_ID + "='" + mMemoID + "'", null);
				mMainCanvas.saveImageData(mMemoID);

				// The mini memo is told which row was saved through a broadcast carrying the id,
				// the creation time and the linked component.
				if (isFromMiniMemo) {
					Intent intent = new Intent("android.intent.action.RESULT_FROM_MINI_MEMO");
					if (mLinkData != null) {
						intent.putExtra("ComponentName", mLinkData.getComponentName());
					}
					intent.putExtra("return_memo_id", ContentUris.parseId(mMemoUri));
					intent.putExtra("return_create_time", createTime);
					sendBroadcast(intent);
				}

				setHandlerMsg("finishSaveData", true, "");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		mMemoUri = intent.getData();

		if (mMemoUri != null)
			setMemoObserver(mMemoUri);

		isFromMiniMemo = intent.getBooleanExtra("goToFullSize", false);
		mHasTitle = intent.getBooleanExtra("has_title", false);
		isTempMemo = intent.getBooleanExtra("isTemp", false);
		isFromMemoView = intent.getBooleanExtra("isFromMemoView", false);
		refreshMemoInfo();
	}

	/**
	 * Returns false when there is a sprite or the trimmed body or title has text. Otherwise it
	 * shows the not-saved toast, finishes, clears isLockTouch and returns true.
	 */
	private boolean checkEmptyMemo() {
		boolean retval = false;
		if (mMainCanvas.hasSprite() || mMainCanvas.getText().toString().trim().length() > 0
				|| mTitle.getText().toString().trim().length() > 0) {

		} else {
			if (emptySaveToast == null) {
				emptySaveToast = Toast.makeText(this, R.string.not_saved, Toast.LENGTH_SHORT);
			}
			emptySaveToast.show();
			finish();
			isLockTouch = false;
			retval = true;
		}

		return retval;
	}

	/**
	 * Opening enables the five category buttons, hides the title and tools, and plays the
	 * in-animation. Closing plays the out-animation: its start hides the panels and picker and
	 * disables the buttons, and only its end hides the popup and shows the title and tools again.
	 */
	private void setSettingVisible(boolean isVisible) {
		if (isVisible) {
			penTypeBtn.setEnabled(true);
			penColorBtn.setEnabled(true);
			penSizeBtn.setEnabled(true);
			eraserSizeBtn.setEnabled(true);
			themeBtn.setEnabled(true);

			toolBtnGroup.setVisibility(View.GONE);
			mTitle.setVisibility(View.GONE);

			settingBtn.setSelected(true);

			settingBackgroundView.setVisibility(View.VISIBLE);

			penSettingPopup.setVisibility(View.VISIBLE);

			final LayoutAnimationController cntrUp = AnimationUtils.loadLayoutAnimation(
					getApplicationContext(), R.anim.setting_animation_in);
			penSettingPopup.setLayoutAnimation(cntrUp);
			penSettingPopup.setLayoutAnimationListener(null);
			penSettingPopup.startLayoutAnimation();
		} else {
			settingBtn.setSelected(false);
			settingBackgroundView.setVisibility(View.GONE);

			final LayoutAnimationController cntrDown = AnimationUtils.loadLayoutAnimation(
					getApplicationContext(), R.anim.setting_animation_out);

			// Fill keeps the final frame of the out-animation until onAnimationEnd hides the
			// popup.
			cntrDown.getAnimation().setFillEnabled(true);
			cntrDown.getAnimation().setAnimationListener(
					new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {
							penTypeLayout.setVisibility(View.GONE);
							penColorLayout.setVisibility(View.GONE);
							penSizeLayout.setVisibility(View.GONE);
							eraserSizeLayout.setVisibility(View.GONE);
							themeLayout.setVisibility(View.GONE);
							settingPickerView.setVisibility(View.GONE);

							penTypeBtn.setEnabled(false);
							penColorBtn.setEnabled(false);
							penSizeBtn.setEnabled(false);
							eraserSizeBtn.setEnabled(false);
							themeBtn.setEnabled(false);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							penTypeLayout.setVisibility(View.GONE);
							penColorLayout.setVisibility(View.GONE);
							penSizeLayout.setVisibility(View.GONE);
							eraserSizeLayout.setVisibility(View.GONE);
							themeLayout.setVisibility(View.GONE);
							penSettingPopup.setVisibility(View.GONE);

							mTitle.setVisibility(View.VISIBLE);
							toolBtnGroup.setVisibility(View.VISIBLE);
						}
					});
			penSettingPopup.setLayoutAnimation(cntrDown);
			penSettingPopup.invalidate();
			penSettingPopup.startLayoutAnimation();

			settingBackgroundView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the tag area for a linked memo: icon, label and update time. A linkable target shows
	 * an italic, red, underlined label that opens the target when tapped; otherwise the label
	 * reads Via plus the tag info. A launcher component hides the tag, and a missing or empty
	 * component makes it invisible.
	 */
	public void setLinkInfo(long timemillis) {
		if (mLinkData != null && mLinkData.getComponentName() != null
				&& !mLinkData.getComponentName().equals("")) {
			ImageView mImgage = (ImageView) findViewById(R.id.tag_info_image_view);
			TextView mLabel = (TextView) findViewById(R.id.tag_info_text_view);

			mImgage.setImageDrawable(Utils.getTagThumb(this, mLinkData.getComponentName()));
			SpannableStringBuilder sb = new SpannableStringBuilder(mLinkData.getTagLabel(this));
			boolean isLinkable = mLinkData.getIsLinkable(this);

			if (isLinkable) {
				sb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new UnderlineSpan(), 0, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				sb = new SpannableStringBuilder("Via "
						+ Utils.getTagInfo(this, mLinkData.getComponentName()));
			}

			mLabel.setText(sb);

			if (isLinkable) {
				mLabel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent();
						if (mLinkData.setIntentData(i, false)) {
							try {
								startActivity(i);
								// After the target opens, the mini memo service is started with
								// this memo's Uri and the isFromEditMode flag.
								final ComponentName component = new ComponentName(
										"com.cylazo.mini_penmemo",
										"com.cylazo.mini_penmemo.Mini_PenMemo_Service");
								final Intent bi = new Intent(
										"com.samsung.action.MINI_MODE_SERVICE")
										.setComponent(component);
								bi.setData(mMemoUri);
								bi.putExtra("isFromEditMode", true);
								startService(bi);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(InkMemo.this, e.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				});
			} else {
				mLabel.setOnClickListener(null);
			}

			if (!mLinkData.getComponentName().contains("com.android.launcher")) {
				mLabel.setVisibility(View.VISIBLE);
				mImgage.setVisibility(View.VISIBLE);
			} else {
				mLabel.setVisibility(View.GONE);
				mImgage.setVisibility(View.GONE);
			}
		} else {
			ImageView mImgage = (ImageView) findViewById(R.id.tag_info_image_view);
			TextView mLabel = (TextView) findViewById(R.id.tag_info_text_view);

			mImgage.setVisibility(View.INVISIBLE);
			mLabel.setVisibility(View.INVISIBLE);
		}

		TextView update = (TextView) findViewById(R.id.tag_update_date);
		update.setText(Utils.getTimeString(this, timemillis));
	}

	/**
	 * With a linked component, setLinkInfo draws the whole tag area. Otherwise the tag is made
	 * invisible and the date shows either now, for a new memo, or createTime.
	 */
	public void setIconInfo(boolean isNew) {
		if (mLinkData != null && mLinkData.getComponentName() != null) {
			setLinkInfo(createTime);
		} else {
			ImageView mImgage = (ImageView) findViewById(R.id.tag_info_image_view);
			TextView mLabel = (TextView) findViewById(R.id.tag_info_text_view);

			mImgage.setVisibility(View.INVISIBLE);
			mLabel.setVisibility(View.INVISIBLE);

			TextView update = (TextView) findViewById(R.id.tag_update_date);
			update.setText(Utils.getTimeString(this,
					isNew ? Calendar.getInstance().getTimeInMillis() : createTime));
		}
	}

	/**
	 * Hides the soft keyboard using the window token of the title if it has focus, and of the
	 * canvas otherwise.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mTitle.hasFocus()) {
			imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
		} else {
			imm.hideSoftInputFromWindow(mMainCanvas.getWindowToken(), 0);
		}
	}

	/**
	 * Selects only the button for type 0 to 3; any other type leaves all four unselected.
	 */
	public void setPenTypeState(int type) {
		penNarmalBtn.setSelected(false);
		penInBlurBtn.setSelected(false);
		penOutBlurBtn.setSelected(false);
		penEmbossingBtn.setSelected(false);

		if (type == 0) {
			penNarmalBtn.setSelected(true);
		} else if (type == 1) {
			penInBlurBtn.setSelected(true);
		} else if (type == 2) {
			penOutBlurBtn.setSelected(true);
		} else if (type == 3) {
			penEmbossingBtn.setSelected(true);
		}
	}

	/**
	 * With true, a JPEG capture is written on a worker thread into an export folder on external
	 * storage and registered with the media store, and the result is reported as finishImageExport
	 * or failImageExport. With false, title and body are sent to a memo app as one-element string
	 * arrays, and a blank title is replaced by the app name.
	 */
	public void doExport(boolean isImageExport) {
		if (isImageExport) {
			showDialog(PROCESS_WAITING_DIALOG);
			new Thread() {
				public void run() {
					File folder = new File(Environment.getExternalStorageDirectory(),
							"Pen memo/Pen memo Export");
					folder.mkdirs();

					if (folder.canWrite()) {
						// The export name comes from getTitleName: a typed title is used as it is,
						// and a blank one gets the app-name prefix and the next number.
						// getUniqueFilename then avoids clashes with existing files.
						String filename = getTitleName(mTitle.getText().toString().trim(), false,
								false);
						filename = Utils.getUniqueFilename(folder, filename, "jpg");
						File f = Utils.createImageFile(InkMemo.this, getCaptureImage(), folder,
								filename);

						if (f != null && f.exists()) {
							ContentValues values = new ContentValues(7);
							values.put(Images.Media.TITLE, f.getName());
							values.put(Images.Media.DISPLAY_NAME, f.getName());
							values.put(Images.Media.DATE_TAKEN, Calendar.getInstance()
									.getTimeInMillis());
							values.put(Images.Media.MIME_TYPE, "image/jpeg");
							values.put(ImageColumns.ORIENTATION, 0);

							String[] projection = new String[] { ImageColumns._ID };
							String[] selectionArgs = new String[] { f.getPath() };

							Cursor c = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
									projection, ImageColumns.DATA + "=?", selectionArgs, null);

							// update the existing media entry, or insert a new one
							if (c != null && c.moveToFirst() && c.getCount() > 0) {
								long imgID = c.getLong(0);

								getContentResolver().delete(
										Images.Thumbnails.EXTERNAL_CONTENT_URI,
										Images.Thumbnails.IMAGE_ID + "=?",
										new String[] { String.valueOf(imgID) });

								Uri mUri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI,
										imgID);

								getContentResolver().update(mUri, values, null, null);
								c.close();
							} else {
								try {
									Utils.insertImage(getContentResolver(),
											Images.Media.EXTERNAL_CONTENT_URI, values, f);
								} catch (Exception e) {
									e.printStackTrace();
									// A file that could not be registered is deleted before
									// failImageExport is reported.
									if (f != null && f.exists()) {
										f.delete();
									}
									setHandlerMsg("failImageExport", true, "");
									return;
								}
							}
							setHandlerMsg("finishImageExport", true, f.getName());
						} else {
							setHandlerMsg("failImageExport", true, "");
						}
					} else {
						setHandlerMsg("failImageExport", true, "");
					}
				}
			}.start();
		} else { // to memo
			Intent i = new Intent("android.intent.action.PENMEMO_TO_MEMO");
			String[] title = new String[1];
			String[] content = new String[1];

			title[0] = mTitle.getText().toString();

			if (title[0].trim().length() == 0) {
				title[0] = getString(R.string.app_name);
			}

			content[0] = mMainCanvas.getText().toString();
			i.putExtra("title", title);
			i.putExtra("content", content);

			try {
				startActivityForResult(i, REQUEST_CODE_TO_MEMO);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Works like the image export but writes into a share folder, with share_image as the name for
	 * a blank title. The media store Uri travels as a string in the handler message, where
	 * finishShare opens an ACTION_SEND chooser.
	 */
	public void startShareIntent() {
		showDialog(PROCESS_WAITING_DIALOG);
		new Thread() {
			public void run() {
				File folder = new File(Environment.getExternalStorageDirectory(),
						"Pen memo/Pen memo Share via");
				folder.mkdirs();

				if (folder.canWrite()) {
					String filename = mTitle.getText().toString().trim();
					filename = ((filename.length() > 0) ? filename : "share_image");
					filename = Utils.getUniqueFilename(folder, filename, "jpg");
					File f = Utils.createImageFile(InkMemo.this, getCaptureImage(), folder,
							filename);
					Uri sendFileUri = null;
					if (f != null && f.exists()) {
						ContentValues values = new ContentValues(7);
						values.put(Images.Media.TITLE, f.getName());
						values.put(Images.Media.DISPLAY_NAME, f.getName());
						values.put(Images.Media.DATE_TAKEN, Calendar.getInstance()
								.getTimeInMillis());
						values.put(Images.Media.MIME_TYPE, "image/jpeg");
						values.put(ImageColumns.ORIENTATION, 0);

						String[] projection = new String[] { ImageColumns._ID };
						String[] selectionArgs = new String[] { f.getPath() };

						Cursor c = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
								projection, ImageColumns.DATA + "=?", selectionArgs, null);
						if (c != null && c.moveToFirst() && c.getCount() > 0) {
							long imgID = c.getLong(0);
							c.close();
							
							try {
								getContentResolver().delete(
										Images.Thumbnails.EXTERNAL_CONTENT_URI,
										Images.Thumbnails.IMAGE_ID + "=?",
										new String[]{String.valueOf(imgID)});
							}
							catch(Exception e) {
								e.printStackTrace();
							}

							sendFileUri = ContentUris
									.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, imgID);
							getContentResolver().update(sendFileUri, values, null, null);
						} else {
							try {
								sendFileUri = Utils.insertImage(getContentResolver(),
										Images.Media.EXTERNAL_CONTENT_URI, values, f);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (sendFileUri != null) {
						setHandlerMsg("finishShare", true, sendFileUri.toString());
					} else {
						setHandlerMsg("failShare", true, "");
					}
				}
			}
		}.start();
	}

	/**
	 * Renders the whole memo through the canvas's own capture, with the scroll argument 0.
	 */
	public Bitmap getCaptureImage() {
		return mMainCanvas.getCaptureImage(-1, -1, 0, mMainCanvas.getLayout(),
				mMainCanvas.getPaddingTop(), true);
	}

	/**
	 * Renders a thumbnail at the default thumb size, taken from the current scroll offset.
	 */
	public Bitmap getCaptureThumb() {
		return mMainCanvas.getCaptureImageForThumb(Setting.DEFAULT_THUMB_WIDTH, Setting.DEFAULT_THUMB_HEIGHT, mEditScrollView.getScrollY(),
				mMainCanvas.getLayout(), mMainCanvas.getPaddingTop(), false);
	}

	/**
	 * Caps total text length at mMax characters. keep is the room left once the replaced range is
	 * removed. With max 100, 98 characters present and nothing replaced, keep is 2, so pasting 5
	 * characters keeps the first 2 and shows a toast. If keep is 0 or less the input is rejected;
	 * if there is room for all of it, null leaves the edit unchanged.
	 */
	public class LengthFilter implements InputFilter {
		private int mMax;
		private Toast maxLenghtToast = null;

		public LengthFilter(int max) {
			mMax = max;
		}

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			int keep = mMax - (dest.length() - (dend - dstart));
			if (keep <= 0) {
				if (maxLenghtToast == null) {
					maxLenghtToast = Toast.makeText(InkMemo.this,
							R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
				}
				maxLenghtToast.show();
				return "";
			} else if (keep >= end - start) {
				return null; // keep original
			} else {
				if (maxLenghtToast == null) {
					maxLenghtToast = Toast.makeText(InkMemo.this,
							R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
				}
				maxLenghtToast.show();
				return source.subSequence(start, start + keep);
			}
		}
	}

	/**
	 * Posts a message whose bundle holds a single boolean flag under key plus a filename string,
	 * which carries an exported name or a share Uri. Worker threads report back to WaitingHandler
	 * on the UI thread this way.
	 */
	private void setHandlerMsg(String key, boolean value, String filename) {
		final Message msg = WaitingHandler.obtainMessage();
		final Bundle b = new Bundle();
		b.putBoolean(key, value);
		b.putString("filename", filename);
		msg.setData(b);
		WaitingHandler.sendMessage(msg);
	}

	/**
	 * Returns title unchanged when it is non-empty and the title field has text, there is no link,
	 * or the memo is not from the mini memo. Otherwise it returns the prefix plus one more than
	 * the highest number already following that prefix in other rows. The prefix is title plus an
	 * underscore for an untitled mini memo, else the app name plus an underscore; with isFile true
	 * it is empty.
	 */
	public String getTitleName(String title, boolean isFile, boolean isGallery) {
		String strFmt = "";

		if (!isFile) {
			if (mTitle.getText().toString().length() <= 0 
					&& title.length() > 0 && isFromMiniMemo)
			{
				strFmt = title + "_";
			} else
				strFmt = getString(R.string.app_name) + "_";
		}

		ContentResolver resolver = getContentResolver();
		String[] projection = { "_id", "PenMemo_Title" };
		int mMemoID = 0;
		if (mMemoUri != null) {
			mMemoID = (int) ContentUris.parseId(mMemoUri);
		}
		// Single quotes in the prefix are doubled to keep the SQL LIKE literal intact.
		String selection = new StringBuilder("PenMemo_Title").append(" LIKE '")
				.append(strFmt.replace("'", "''")).append("%'").toString();
		Cursor memoCursor = resolver.query(PenMemoProvider.CONTENT_URI, projection, selection,
				null, "_id DESC");
		int num = 0;

		// find the highest number already used after the default title prefix
		if (memoCursor != null && memoCursor.moveToFirst()) {
			do {

				try {
					final String names = memoCursor.getString(1);
					// Only titles that are the prefix plus digits parse. With prefix App_, App_12
					// gives 12 and App_note is skipped. The row being edited is left out, so
					// saving it again does not raise its own number.
					final int idx = Integer.parseInt(names.replace(strFmt, ""));
					if (idx > num) {
						if (mMemoID != memoCursor.getInt(0)) {
							num = idx;
							continue;
						}
					}
				} catch (NumberFormatException e) {

				}
			} while (memoCursor.moveToNext());
		}

		if (memoCursor != null) {
			memoCursor.close();
		}
		return title.length() > 0
				&& (mTitle.getText().toString().length() > 0 || mLinkData == null || !isFromMiniMemo) ? title
				: strFmt + (num + 1);
	}

	/**
	 * Applies the given pen settings to canvas, engine and previews. If the editor has content and
	 * mMemoUri differs from id, the content is saved to its own row first, and mMemoUri then
	 * switches to id. Unlike saveData it does not write theme, sync id or the pinyin key, and it
	 * does not finish.
	 */
	public void saveDataAndFinish(Uri id, boolean hasTitleView, boolean isTempMemoView,
			int penType, int penColor, int penSize, int eraserSize) {
		isFromMiniMemo = true;
		isTempMemo = isTempMemoView;

		mDrawEngine.setPenType(penType);
		setPenTypeState(penType);
		mMainCanvas.setStrokeColor(penColor);
		penColorPreview.setColor(penColor);
		drawColorPreview.setBackgroundColor(penColor);
		colorSelectView.setSelectBoxPos(penColor);

		mMainCanvas.setStrokeWidth(penSize);
		penSizePreview.setPenSize(penSize);

		mMainCanvas.setEraserWidth(eraserSize);

		setSettingPopup();

		// An empty editor has nothing to save, so it simply adopts id.
		if (!mMainCanvas.hasSprite() && mMainCanvas.getText().toString().trim().length() <= 0
				&& mTitle.getText().toString().trim().length() <= 0) {
			mMemoUri = id;
		} else {
			if (mMemoUri == null || (mMemoUri != null && !mMemoUri.equals(id))) {
				String title = getTitleName(mTitle.getText().toString(), false, false);
				Bitmap thumb = getCaptureThumb();

				boolean isOnlyText = mMainCanvas.hasSprite() ? false : true;
				int nBlobSize = 0;

				ContentValues values = new ContentValues();
				values.put("PenMemo_Title", title);

				values.put("PenMemo_Body", mMainCanvas.getText().toString());

				if (!isOnlyText) {
					byte[] blob = mMainCanvas.getData();
					nBlobSize += blob.length;
					values.put("PenMemo_Drawing", blob);
				}

				createTime = Calendar.getInstance().getTimeInMillis();
				if (mMemoUri == null) {
					values.put("PenMemo_CreatedTime", createTime);
				}

				values.put("PenMemo_UpdatedTime", createTime);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] blob = stream.toByteArray();
				nBlobSize += blob.length;
				values.put("PenMemo_Thumb", blob);
				blob = null;
				thumb.recycle();

				values.put("PenMemo_FileSize", nBlobSize);

				if (mMemoUri == null) {
					values.put("isTemp", false);
					mMemoUri = getContentResolver().insert(PenMemoProvider.CONTENT_URI, values);
				} else {
					getContentResolver().update(mMemoUri, values, null, null);
				}

				final int mMemoID = (int) ContentUris.parseId(mMemoUri);

				getContentResolver().delete(PenMemoProvider.IMAGE_CONTENT_URI,
						PenMemoProvider.MemoImages.KEY_PENMEMO_ID + "='" + mMemoID + "'", null);
				mMainCanvas.saveImageData(mMemoID);
			}

			mMemoUri = id;
		}
	}

	/**
	 * themeType must be 0 to 3, because it indexes the drawable arrays directly. The canvas theme,
	 * background, title line and top line are all switched.
	 */
	private void setThemeType(int themeType) {
		mMainCanvas.setTheme(themeType);
		ImageView bgView = (ImageView) findViewById(R.id.theme_background);
		ImageView titleLineView = (ImageView) findViewById(R.id.title_input_lineview);
		ImageView topLineView = (ImageView) findViewById(R.id.top_menu_div_line);
		// The MATRIX scale type with its default matrix draws the background unscaled from the
		// top-left corner.
		bgView.setScaleType(ImageView.ScaleType.MATRIX);

		DisplayMetrics dMet = getResources().getDisplayMetrics();
		if (dMet.widthPixels > dMet.heightPixels) {
			bgView.setImageResource(LAND_BGIMAGE[themeType]);
			titleLineView.setBackgroundResource(LAND_TITLE_LINE[themeType]);
			topLineView.setBackgroundResource(TOP_LINE[themeType]);
		} else {
			bgView.setImageResource(PORT_BGIMAGE[themeType]);
			titleLineView.setBackgroundResource(PORT_TITLE_LINE[themeType]);
			topLineView.setBackgroundResource(TOP_LINE[themeType]);
		}
	}

	/**
	 * Shows home-as-up with the logo and title, places the action_bar_edit layout on the right as
	 * the custom view, and picks the background by orientation. The title colour is set on the
	 * view that Utils.getTitleView returns.
	 */
	public void makeActionBarLayout() {
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);

		View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_edit, null);
		Utils.getTitleView(InkMemo.this).setTextColor(Color.parseColor("#FF463217"));

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;

		DisplayMetrics dMet = getResources().getDisplayMetrics();
		if (dMet.widthPixels > dMet.heightPixels) {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbar_conversationlist_bg_l));
		} else {
			mActionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbar_conversationlist_bg_p));
		}

		mActionBar.setCustomView(mCustomView, lp);
		((ImageView) findViewById(android.R.id.home)).setSoundEffectsEnabled(true);
	}

	/**
	 * Undo and redo first leave select mode so a selected sprite is dropped before the history
	 * changes, then refresh both buttons. The settings button toggles the popup and hides the
	 * keyboard if the title is focused.
	 */
	public View.OnClickListener mTitleButtonsClkListener = new View.OnClickListener() {

		public void onClick(View v) {

			if (v == undoBtn) {

				if (mDrawEngine.getMode() == ModeContext.SELECT_MODE) {
					mDrawEngine.deSelectSprite();
					mMainCanvas.SetMode(CanvasView.CANVAS_MODE.DRAWING_MODE);
				}

				mDrawEngine.undo();
				undoBtn.setEnabled(mDrawEngine.isUndoable());
				redoBtn.setEnabled(mDrawEngine.isRedoable());
			} else if (v == redoBtn) {
				
				if (mDrawEngine.getMode() == ModeContext.SELECT_MODE) {
					mDrawEngine.deSelectSprite();
					mMainCanvas.SetMode(CanvasView.CANVAS_MODE.DRAWING_MODE);
				}

				mDrawEngine.redo();
				undoBtn.setEnabled(mDrawEngine.isUndoable());
				redoBtn.setEnabled(mDrawEngine.isRedoable());

			} else if (v == settingBtn) {
				if (penSettingPopup.getVisibility() == View.GONE) {
					if (mTitle.isFocused()) {
						hideKeyboard();
					}
					setSettingVisible(true);
				} else {
					setSettingVisible(false);
				}
			}
		}
	};

	/**
	 * Shows one settings category at a time. All five buttons and panels are reset, then the
	 * tapped one is selected and the picker arrow is moved under it by a fixed left margin. A tap
	 * on the background closes the popup; the picker is made visible first, but the closing
	 * animation hides it.
	 */
	public View.OnClickListener penSettingClkListener = new View.OnClickListener() {

		public void onClick(View v) {

			penTypeBtn.setSelected(false);
			penColorBtn.setSelected(false);
			penSizeBtn.setSelected(false);
			eraserSizeBtn.setSelected(false);
			themeBtn.setSelected(false);

			penTypeLayout.setVisibility(View.GONE);
			penColorLayout.setVisibility(View.GONE);
			penSizeLayout.setVisibility(View.GONE);
			eraserSizeLayout.setVisibility(View.GONE);
			themeLayout.setVisibility(View.GONE);

			settingPickerView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) settingPickerView
					.getLayoutParams();

			if (v == penTypeBtn) {
				penTypeBtn.setSelected(true);
				penTypeLayout.setVisibility(View.VISIBLE);
				lparam.leftMargin = 51;
			} else if (v == penColorBtn) {
				penColorBtn.setSelected(true);
				// Each time the colour panel opens, its selection box is moved to the engine's
				// stroke colour.
				colorSelectView.setSelectBoxPos(mDrawEngine.getStrokeColor());
				penColorLayout.setVisibility(View.VISIBLE);
				lparam.leftMargin = 202;
			} else if (v == penSizeBtn) {
				penSizeBtn.setSelected(true);
				penSizeLayout.setVisibility(View.VISIBLE);
				lparam.leftMargin = 315;
			} else if (v == eraserSizeBtn) {
				eraserSizeBtn.setSelected(true);
				eraserSizeLayout.setVisibility(View.VISIBLE);
				lparam.leftMargin = 470;
			} else if (v == themeBtn) {
				themeBtn.setSelected(true);
				themeLayout.setVisibility(View.VISIBLE);
				lparam.leftMargin = 630;
			} else if (v == settingBackgroundView) {
				setSettingVisible(false);
			}
			settingPickerView.setLayoutParams(lparam);
		}
	};

	/**
	 * Applies a picked colour to the canvas and to all previews. With the embossing pen, type 3,
	 * black on the canvas is replaced by the same special value penTypeClkListener uses, while the
	 * previews keep black.
	 */
	private OnColorChangedListener mColorChangedListener = new OnColorChangedListener() {

		public void colorChanged(int color) {
			mMainCanvas.setStrokeColor(color);
			penColorPreview.setColor(color);
			drawColorPreview.setBackgroundColor(color);

			typeInnerPreview.setPenColor(color);
			typeNormalPreview.setPenColor(color);
			typeOutterPreview.setPenColor(color);
			typeEmbossingPreview.setPenColor(color);

			if (mDrawEngine.getPenType() == 3 && color == Color.BLACK)
				mMainCanvas.setStrokeColor(-14145496);

		}
	};

	/**
	 * Picking a non-embossing pen turns either special colour value back into black, and picking
	 * embossing turns black into its special value. This matches the rule mColorChangedListener
	 * applies when a colour is picked.
	 */
	public View.OnClickListener penTypeClkListener = new View.OnClickListener() {

		public void onClick(View v) {
			penNarmalBtn.setSelected(false);
			penInBlurBtn.setSelected(false);
			penOutBlurBtn.setSelected(false);
			penEmbossingBtn.setSelected(false);

			if (v == penNarmalBtn) {
				if (mMainCanvas.getStrokeColor() == -10000537
						|| mMainCanvas.getStrokeColor() == -14145496)
					mMainCanvas.setStrokeColor(Color.BLACK);
				mDrawEngine.setPenType(0);
				penNarmalBtn.setSelected(true);
			} else if (v == penInBlurBtn) {
				if (mMainCanvas.getStrokeColor() == -10000537
						|| mMainCanvas.getStrokeColor() == -14145496)
					mMainCanvas.setStrokeColor(Color.BLACK);
				mDrawEngine.setPenType(1);
				penInBlurBtn.setSelected(true);
			} else if (v == penOutBlurBtn) {
				if (mMainCanvas.getStrokeColor() == -10000537
						|| mMainCanvas.getStrokeColor() == -14145496)
					mMainCanvas.setStrokeColor(Color.BLACK);
				mDrawEngine.setPenType(2);
				penOutBlurBtn.setSelected(true);
			} else if (v == penEmbossingBtn) {
				if (mMainCanvas.getStrokeColor() == Color.BLACK)
					mMainCanvas.setStrokeColor(-14145496);
				mDrawEngine.setPenType(3);
				penEmbossingBtn.setSelected(true);
			}
		}
	};

	/**
	 * Records theme index 0 to 3, repaints background and lines through setThemeType, and shows
	 * the matching theme icon. The index reaches preferences on pause and the row on save.
	 */
	public View.OnClickListener themeClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			theme1Btn.setSelected(false);
			theme2Btn.setSelected(false);
			theme3Btn.setSelected(false);
			theme4Btn.setSelected(false);

			if (v == theme1Btn) {
				theme1Btn.setSelected(true);
				m_ThemeType = 0;
				setThemeType(m_ThemeType);
				themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme1_btn);

			} else if (v == theme2Btn) {
				theme2Btn.setSelected(true);
				m_ThemeType = 1;
				setThemeType(m_ThemeType);
				themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme2_btn);
			} else if (v == theme3Btn) {
				theme3Btn.setSelected(true);
				m_ThemeType = 2;
				setThemeType(m_ThemeType);
				themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme3_btn);
			} else if (v == theme4Btn) {
				theme4Btn.setSelected(true);
				m_ThemeType = 3;
				setThemeType(m_ThemeType);
				themeBtn.setBackgroundResource(R.drawable.drawable_setting_theme4_btn);
			}
		}
	};

	public SeekBar.OnSeekBarChangeListener settingSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Progress p becomes p plus 1, raised to 2 if that is 1, then times 2. So 0 and 1 give
		// width 4, 5 gives 12 and 24 gives 50, and the preview gets half of that. Changes before
		// the engine is initialised are ignored.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (seekBar == penSizeSeekbar) {
				progress += 1;
				if (progress == 1)
					progress = 2;
				if (mDrawEngine.isInitalized()) {
					mMainCanvas.setStrokeWidth(progress * 2);
					penSizePreview.setPenSize(progress);
					typeNormalPreview.setPenWidth(mMainCanvas.getStrokeWidth());
					typeInnerPreview.setPenWidth(mMainCanvas.getStrokeWidth());
					typeOutterPreview.setPenWidth(mMainCanvas.getStrokeWidth());
					typeEmbossingPreview.setPenWidth(mMainCanvas.getStrokeWidth());
				}
			} else {
				progress += 1;
				if (progress == 1)
					progress = 2;
				if (mDrawEngine.isInitalized()) {
					mMainCanvas.setEraserWidth(progress * 2);
					eraserSizePreview.setPenSize(progress);
				}
			}
		}
	};

	/**
	 * Runs on the UI thread and acts on every flag set in the bundle, in order, so one message
	 * could trigger several branches. It removes worker dialogs, shows result toasts, opens the
	 * share chooser, applies pastes, inserts loaded images and finishes after a save.
	 */
	private Handler WaitingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("finishImageExport")) {
				removeDialog(PROCESS_WAITING_DIALOG);
				Toast.makeText(InkMemo.this, R.string.export_success, Toast.LENGTH_SHORT).show();
			}

			if (msg.getData().getBoolean("finishTextExport")) {
				removeDialog(PROCESS_WAITING_DIALOG);
				Toast.makeText(InkMemo.this, R.string.fail_export, Toast.LENGTH_SHORT).show();
			}

			if (msg.getData().getBoolean("finishShare")) {
				removeDialog(PROCESS_WAITING_DIALOG);
				Uri mFileUri = Uri.parse(msg.getData().getString("filename"));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, mFileUri);
				startActivityForResult(Intent.createChooser(intent, getText(R.string.chooser)),
						REQUEST_SHARE);
			}

			if (msg.getData().getBoolean("failShare")
					|| msg.getData().getBoolean("failImageExport")) {
				removeDialog(PROCESS_WAITING_DIALOG);
				Toast.makeText(InkMemo.this, R.string.fail_export, Toast.LENGTH_SHORT).show();
			}

			// Clipboard text and HTML replace the canvas selection in the same way as memo text in
			// onActivityResult. Bitmaps are scaled, rotated by EXIF and inserted here on the UI
			// thread.
			if (msg.getData().getBoolean("fromClipboard")) {
				if (mPasteData != null) {
					if (mPasteData instanceof ClipboardDataText) {
						final int selStart = mMainCanvas.getSelectionStart();
						final int selEnd = mMainCanvas.getSelectionEnd();

						int min = Math.min(selStart, selEnd);
						int max = Math.max(selStart, selEnd);

						if (min < 0)
							min = 0;
						if (max < 0)
							max = 0;

						CharSequence paste = ((ClipboardDataText) mPasteData).GetText();
						if (paste != null) {
							Selection.setSelection((mMainCanvas.getText()), max);
							mMainCanvas.getText().replace(min, max, paste);
						}
					} else if (mPasteData instanceof ClipboardDataBitmap) {
						final String imagePath = ((ClipboardDataBitmap) mPasteData)
								.GetBitmapPath();
						final File mImageFile = new File(imagePath);
						final Uri imgData = Uri.fromFile(mImageFile);

						int degrees = Utils.getExifOrientation(imagePath);

						mInsertBmp = getScaleImage(imgData);
						if (mInsertBmp == null) {
							if (mExceedCanvasToast == null) {
								mExceedCanvasToast = Toast.makeText(InkMemo.this,
										R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
							}
							mExceedCanvasToast.show();
							return;
						} else {
							if (degrees != 0) {
								mInsertBmp = rotateBitmap(mInsertBmp, degrees);
							}

							mMainCanvas.InsertImage(mInsertBmp);
							int y = mMainCanvas.getLastImagePosition() - mEditScrollView.getHeight();
							mEditScrollView.scrollTo(0, y < 0 ? 0 : y);

							redoBtn.setEnabled(mDrawEngine.isRedoable());
							undoBtn.setEnabled(mDrawEngine.isUndoable());
						}
					} else if (mPasteData instanceof ClipboardDataHTMLFragment) {
						final int selStart = mMainCanvas.getSelectionStart();
						final int selEnd = mMainCanvas.getSelectionEnd();

						int min = Math.min(selStart, selEnd);
						int max = Math.max(selStart, selEnd);

						if (min < 0)
							min = 0;
						if (max < 0)
							max = 0;

						CharSequence paste = ((ClipboardDataHTMLFragment) mPasteData).getText()
								.toString();
						if (paste != null) {
							Selection.setSelection((mMainCanvas.getText()), max);
							mMainCanvas.getText().replace(min, max, paste);
						}
					}

					// Cleared after handling. A bitmap that does not fit returns early, and that
					// return skips this line.
					mPasteData = null;
				}
			}

			if (msg.getData().getBoolean("finishSaveData")) {
				removeDialog(PROCESS_SAVE_WAITING_DIALOG);
				Toast.makeText(InkMemo.this, R.string.saved, Toast.LENGTH_SHORT).show();
				// The save thread's work ends here: after the toast, finish runs on the UI thread.
				finish();
			}

			// Gallery loads: on success the image is inserted before the dialog is removed; on
			// failure the dialog is removed and the no-space toast shown.
			if (msg.getData().getBoolean("finishImageLoad")) {
				InsertImage();
				removeDialog(PROCESS_EMPTY);
			} else if (msg.getData().getBoolean("failImageLoad")) {
				removeDialog(PROCESS_EMPTY);
				if (mExceedCanvasToast == null) {
					mExceedCanvasToast = Toast.makeText(InkMemo.this,
							R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
				}
				mExceedCanvasToast.show();
			}
		}
	};

	/**
	 * Redraws the canvas after rotation; posted by onConfigurationChanged and dropped in onPause.
	 */
	private Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			mMainCanvas.invalidate();
		}
	};

	/**
	 * Limits canvas text to mMax rendered lines by laying out the would-be text with the canvas's
	 * paint, width, alignment and spacing. Too many lines: the inserted text is cut back one
	 * character at a time until it fits, or rejected. An empty source returns the empty string,
	 * which still lets a deletion through; null keeps the edit as it is.
	 */
	public class LineLengthFilter implements InputFilter {
		private int mMax;
		private Toast maxLenghtToast = null;

		public LineLengthFilter(int max) {
			mMax = max;
		}

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			// Without a canvas layout nothing can be measured, so every edit is allowed.
			if (mMainCanvas == null || mMainCanvas.getLayout() == null) {
				return null;
			}
			// Any typing closes the settings popup at once, without the out-animation.
			if (penSettingPopup.getVisibility() == View.VISIBLE) {
				settingBtn.setSelected(false);
				penTypeLayout.setVisibility(View.GONE);
				penColorLayout.setVisibility(View.GONE);
				penSizeLayout.setVisibility(View.GONE);
				eraserSizeLayout.setVisibility(View.GONE);
				themeLayout.setVisibility(View.GONE);
				settingPickerView.setVisibility(View.GONE);
				penSettingPopup.setVisibility(View.GONE);
				mTitle.setVisibility(View.VISIBLE);
				toolBtnGroup.setVisibility(View.VISIBLE);
				settingBackgroundView.setVisibility(View.GONE);
			}
			Layout layout = mMainCanvas.getLayout();
			if (source.length() > 0 && dstart >= 0 && dend >= 0) {
				SpannableStringBuilder sb = new SpannableStringBuilder(dest);
				sb.replace(dstart, dend, source.subSequence(start, end));
				final DynamicLayout dlayout = new DynamicLayout(sb.toString(), layout.getPaint(),
						layout.getWidth(), layout.getAlignment(), layout.getSpacingMultiplier(),
						layout.getSpacingAdd(), false);
				if (dlayout.getLineCount() > mMax) {
					if (maxLenghtToast == null) {
						maxLenghtToast = Toast.makeText(InkMemo.this, R.string.cannot_insert_text,
								Toast.LENGTH_SHORT);
					}
					maxLenghtToast.show();
					int lineEnd = dlayout.getLineEnd(MAX_LINE);
					int lineStart = dlayout.getLineStart(MAX_LINE);
					int ch_diff = dlayout.getLineEnd(dlayout.getLineCount() - 1) - lineStart;
					int lineEnd2 = lineEnd - lineStart;
					int TargetEnd = end - ch_diff + lineEnd2;
					if (TargetEnd > start) {
						final int limit = start;
						// shrink the inserted text until it fits into the line limit
						do {
							TargetEnd = TargetEnd - 1;

							if (dstart < 0 || dend < 0) {
								return "";
							}
							sb = new SpannableStringBuilder(dest);
							sb.replace(dstart, dend, source.subSequence(start, TargetEnd));
							DynamicLayout tempL = new DynamicLayout(sb.toString(), layout.getPaint(),
									layout.getWidth(), layout.getAlignment(),
									layout.getSpacingMultiplier(), layout.getSpacingAdd(), false);

							if (tempL.getLineCount() <= mMax) {
								break;
							}
						} while (TargetEnd != start);
						try {
							// An exception while slicing returns the empty string and rejects the
							// insert.
							return source.subSequence(limit, TargetEnd);
						} catch (Exception e) {
							return "";
						}
					} else {
						return "";
					}
				} else if (dlayout.getLineCount() == mMax) {

					// At exactly mMax lines, a last line wider than the layout still rejects the
					// insert.
					if (dlayout.getLineWidth(mMax - 1) > dlayout.getWidth()) {
						if (maxLenghtToast == null) {
							maxLenghtToast = Toast.makeText(InkMemo.this,
									R.string.cannot_insert_text, Toast.LENGTH_SHORT);
						}
						maxLenghtToast.show();
						return "";
					}
				}
			} else {
				return "";
			}
			return null;
		}
	}

	/**
	 * Uri and rotation of the last picked image, filled in onActivityResult.
	 */
	public class InsertImageData {
		public Uri imagUri = null;
		public int degree = 0;
	}

	/**
	 * Returns false so the canvas still handles the touch. A touch down while the title has focus
	 * hides the keyboard, and a touch up refreshes undo and redo after a stroke may have been
	 * added.
	 */
	View.OnTouchListener mMainCanvasPostTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (mTitle.isFocused()) {
					hideKeyboard();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				redoBtn.setEnabled(mDrawEngine.isRedoable());
				undoBtn.setEnabled(mDrawEngine.isUndoable());
			}
			return false;
		}
	};

	/**
	 * Main start-up step, run on each canvas layout. It starts the engine with the canvas and
	 * screen rectangles and restores saved pen settings. It then either sets up a new memo or
	 * reloads the row and any pen state the intent carries, refreshes the settings popup and
	 * inserts an image whose insert was put off. Because it runs on every layout, the row is
	 * reloaded each time.
	 */
	CanvasView.OnLayoutListener mMainCanvasOnLayoutListener = new CanvasView.OnLayoutListener() {

		public void onLayout(boolean changed, int left, int top, int right, int bottom) {
			mDrawEngine.initialEngine(getApplicationContext(), mMainCanvas.getCanvasRect(), Setting
					.getInstance().getScreenRect());
			mDrawEngine.setCurrnetview(mMainCanvas);
			undoBtn.setEnabled(mDrawEngine.isUndoable());
			redoBtn.setEnabled(mDrawEngine.isRedoable());
			mDrawEngine.setStrokeColor(mMainCanvas.getStrokeColor());
			mDrawEngine.setStrokeWidth(mMainCanvas.getStrokeWidth());

			setSettingState();
			mMainCanvas.setSelection(0);

			if (mMemoUri == null) {

				// For a new memo the date shows now, drawing mode starts, and the Done button
				// takes focus instead of the title.
				createTime = Calendar.getInstance().getTimeInMillis();
				setIconInfo(true);
				setCurrentMode(PEN_MODE);
				doneBtn.requestFocus();
				if (mActionBar != null) {
					SpannableStringBuilder sb = new SpannableStringBuilder(
							getString(R.string.new_pen_memo));
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mActionBar.setTitle(sb);
				}

				// An image recorded in mInsertBmpUri is decoded and inserted here. One that does
				// not fit shows the toast and returns, which also skips setSettingPopup for this
				// layout pass.
				if (mInsertBmpUri != null && mInsertBmpUri.imagUri != null) {
					mInsertBmp = getScaleImage(mInsertBmpUri.imagUri);
					if (mInsertBmp == null) {
						if (mExceedCanvasToast == null) {
							mExceedCanvasToast = Toast.makeText(InkMemo.this,
									R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
						}
						mExceedCanvasToast.show();
						return;
					}

					if (mInsertBmpUri.degree != 0) {
						mInsertBmp = rotateBitmap(mInsertBmp, mInsertBmpUri.degree);
					}

					if (mInsertBmp != null) {
						if (isRotated) {
							isNotInsertedImg = true;
							isRotated = false;
						} else {
							mMainCanvas.InsertImage(mInsertBmp);
							final int y = mMainCanvas.getLastImagePosition()
									- mEditScrollView.getHeight();
							mEditScrollView.scrollTo(0, y < 0 ? 0 : y);

							redoBtn.setEnabled(mDrawEngine.isRedoable());
							undoBtn.setEnabled(mDrawEngine.isUndoable());
						}
					}
				}
			} else {
				if (mMemoUri == null && mActionBar != null) {
					SpannableStringBuilder sb = new SpannableStringBuilder(
							getString(R.string.new_pen_memo));
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mActionBar.setTitle(sb);
				} else {
					SpannableStringBuilder sb = new SpannableStringBuilder(
							getString(R.string.edit_pen_memo));
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mActionBar.setTitle(sb);
				}

				// refreshMemoInfo can set mMemoUri to null, for a temp memo or a missing row.
				refreshMemoInfo();

				// Pen state, mode and cursor positions passed as intent extras restore the editing
				// session; cursor positions beyond the current text length are ignored.
				if (getIntent().hasExtra("penType")) {
					final int penType = getIntent().getIntExtra("penType", 0);
					final int penColor = getIntent().getIntExtra("penColor", 0);
					final int penSize = getIntent().getIntExtra("penWidth", 1);
					final int eraserSize = getIntent().getIntExtra("EraserWidth", 1);
					setCurrentMode(getIntent().getIntExtra("currentMode", TEXT_MODE));
					final int cursorSelectionS = getIntent().getIntExtra("cursorSelectionS", 0);
					final int cursorSelectionE = getIntent().getIntExtra("cursorSelectionE", 0);
					final int titleCursorSelection = getIntent().getIntExtra("titleCursorSelection",
							0);

					if (mTitle.length() >= titleCursorSelection) {
						mTitle.setSelection(titleCursorSelection, titleCursorSelection);
					}

					if (mCurMode == TEXT_MODE) {
						final boolean titleFocus = getIntent().getBooleanExtra("titleFocus", false);
						if (titleFocus) {
							mTitle.requestFocus();
						}
					}

					mDrawEngine.setPenType(penType);
					setPenTypeState(penType);
					mMainCanvas.setStrokeColor(penColor);
					penColorPreview.setColor(penColor);
					drawColorPreview.setBackgroundColor(penColor);
					colorSelectView.setSelectBoxPos(penColor);

					mMainCanvas.setStrokeWidth(penSize);
					penSizePreview.setPenSize(penSize);

					mMainCanvas.setEraserWidth(eraserSize);

					final int len = mMainCanvas.length();

					if (len >= cursorSelectionS && len >= cursorSelectionE) {
						mMainCanvas.setSelection(cursorSelectionS, cursorSelectionE);
					}
				}

				// Reapplies the mode, except in text mode with the title focused, where
				// setCurrentMode would pull focus onto the canvas.
				if (mCurMode != TEXT_MODE || !mTitle.hasFocus()) {
					setCurrentMode(mCurMode);

				}

			}
			setSettingPopup();

			// An insert put off while isRotated was set runs now that the layout exists.
			if (isNotInsertedImg && mInsertBmp != null) {
				isNotInsertedImg = false;
				mMainCanvas.InsertImage(mInsertBmp);
				int y = mMainCanvas.getLastImagePosition() - mEditScrollView.getHeight();
				mEditScrollView.scrollTo(0, y < 0 ? 0 : y);

				redoBtn.setEnabled(mDrawEngine.isRedoable());
				undoBtn.setEnabled(mDrawEngine.isUndoable());
			}
		}
	};

	/**
	 * When the title gains focus, it switches to text mode and shows the keyboard or refreshes the
	 * clipboard panel. When the canvas gains focus, it shows the keyboard in text mode, and
	 * otherwise hides both keyboard and clipboard.
	 */
	public View.OnFocusChangeListener mTitleFocusCahngeListner = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if (v == mTitle) {
				if (hasFocus == true) {

					if (mCurMode != TEXT_MODE) {
						mCurMode = TEXT_MODE;
						setCurrentMode(mCurMode);
						// setCurrentMode moves focus to the canvas, so the title asks for it back.
						mTitle.requestFocus();
					}

					if (mCurMode == TEXT_MODE)
						showSIP(mTitle);
				}
			} else if (v == mMainCanvas) {
				if (hasFocus == true) {
					if (mCurMode == TEXT_MODE) {
						showSIP(v);
					} else {
						hideClipboard();
						hideKeyboard();
					}
				}
			}
		}
	};

	/**
	 * Same handling as gaining title focus, for taps on a title that already has focus.
	 */
	private View.OnClickListener titleClickListener = new View.OnClickListener() {

		public void onClick(View arg0) {

			if (mTitle.hasFocus() == true) {
				if (mCurMode != TEXT_MODE) {
					mCurMode = TEXT_MODE;
					setCurrentMode(mCurMode);
					mTitle.requestFocus();
				}

				if (mCurMode == TEXT_MODE)
					showSIP(mTitle);
			}
		}

	};

	private Handler mHandler = new Handler();

	/**
	 * Ascending integer order that returns -1, 0 or 1.
	 */
	Comparator<Integer> TitleIndexComperator = new Comparator<Integer>() {

		@Override
		public int compare(Integer o1, Integer o2) {

			long comp = o1 - o2;
			return comp > 0 ? 1 : comp < 0 ? -1 : 0;
		}
	};

	/**
	 * Any tap first closes an open settings popup. Text, pen and eraser toggle: tapping the
	 * selected one goes to MODE_NONE, otherwise to its mode. Done saves on a worker thread unless
	 * the memo is empty or already locked, and Cancel asks before discarding.
	 */
	public View.OnClickListener mActionBarBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (penSettingPopup.getVisibility() == View.VISIBLE && settingVisible == false) {
				setSettingVisible(false);
			}

			if (v == textBtn) {
				mDrawEngine.deSelectSprite();
				mMainCanvas.SetMode(CanvasView.CANVAS_MODE.TEXT_MODE);

				if (textBtn.isSelected()) {
					hideKeyboard();
					hideClipboard();
					setCurrentMode(MODE_NONE);
				} else {
					setCurrentMode(TEXT_MODE);
					showSIP(mMainCanvas);
				}

			} else if (v == drawingLayoutBtn) {
				mDrawEngine.deSelectSprite();
				if (drawingLayoutBtn.isSelected()) {
					setCurrentMode(MODE_NONE);
					mMainCanvas.SetMode(CanvasView.CANVAS_MODE.MODE_NONE);
				} else {
					setCurrentMode(PEN_MODE);
				}
				hideClipboard();
				hideKeyboard();

			} else if (v == eraserBtn) {
				mDrawEngine.deSelectSprite();
				if (eraserBtn.isSelected()) {
					setCurrentMode(MODE_NONE);
					mMainCanvas.SetMode(CanvasView.CANVAS_MODE.MODE_NONE);
				} else {
					
					setCurrentMode(ERASER_MODE);
				}
				hideClipboard();
				hideKeyboard();
			} else if (v == doneBtn) {
				if (!checkEmptyMemo() && isLockTouch == false) {
					showDialog(PROCESS_SAVE_WAITING_DIALOG);
					new Thread() {
						public void run() {
							saveData();
						}
					}.start();
				}
			} else if (v == cancelBtn) {
				showDialog(DIALOG_CHECK_SAVE_CANCEL);

			}
		}
	};

	/**
	 * Returning true consumes the long press, so the eraser's click handler does not also run.
	 */
	public View.OnLongClickListener mActionBarEraserBtnClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			mMainCanvas.clearScreen();
			mMainCanvas.setText("");
			mTitle.setText("");

			redoBtn.setEnabled(mDrawEngine.isRedoable());
			undoBtn.setEnabled(mDrawEngine.isUndoable());

			return true;
		}
	};

	/**
	 * Inflates the export or insert menu for the matching anchor view. The To-memo item is enabled
	 * here only when the body has text; otherwise it keeps its state from the menu resource.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();

		if (v == mExportDummyView) {
			getMenuInflater().inflate(R.menu.list_export_menu, menu);
			menu.setHeaderTitle(R.string.export);

			if (mMainCanvas.getText().toString().trim().length() > 0) {
				menu.findItem(R.id.contextmenu_ToMemo).setEnabled(true);
			}
		} else if (v == mInsertDummyView) {
			getMenuInflater().inflate(R.menu.edit_insert_menu, menu);
			menu.setHeaderTitle(R.string._insert);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		hideClipboard();
		hideKeyboard();

		switch (item.getItemId()) {
		case R.id.contextmenu_FromGallery: {
			isRotated = false;
			isNotInsertedImg = false;

			mDrawEngine.deSelectSprite();
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			startActivityForResult(i, REQUEST_CODE_FROM_GALLERY);
			break;
		}
		case R.id.contextmenu_TakeaPhoto:
			isRotated = false;
			isNotInsertedImg = false;
			// The camera writes to a new file in PHOTO_DIR, and onActivityResult reads that file
			// back through mCurrentPhotoFile.
			mCurrentPhotoFile = new File(PHOTO_DIR, Utils.getPhotoFileName());
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null);
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			// The output as ClipData too, so that the framework hands the file Uri on as it is.
			cameraIntent.setClipData(ClipData.newRawUri(null, Uri.fromFile(mCurrentPhotoFile)));
			startActivityForResult(cameraIntent, REQUEST_CODE_FROM_CAMERA);
			break;
		case R.id.contextmenu_FromClipboard:
			showClipboard(true);
			break;
		case R.id.contextmenu_FromMemo:
			Intent i = new Intent();
			i.setClassName("com.sec.android.app.memo",
					"com.sec.android.app.memo.FromPenMemoActivity");
			i.setAction("android.intent.action.FROM_PENMEMO");
			// A missing memo app is ignored.
			try {
				startActivityForResult(i, REQUEST_CODE_FROM_MEMO);
			} catch (Exception e) {
			}
			break;
		case R.id.contextmenu_FromMaps: {
			isRotated = false;
			isNotInsertedImg = false;
			Intent intent = new Intent(this, DioMapview.class);
			startActivityForResult(intent, REQUEST_CODE_FROM_MAP);
			break;
		}
		case R.id.contextmenu_ToGallery:
			this.doExport(true);
			break;
		case R.id.contextmenu_ToMemo:
			this.doExport(false);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (mDrawEngine.getMode() != null) {

			String titleStr = mTitle.getText().toString().replace("\n", "").trim();
			String bodyStr = mMainCanvas.getText().toString().replace("\n", "").trim();

			if ((titleStr.length() <= 0 && bodyStr.length() <= 0 && !mMainCanvas.hasSprite())) {
				menu.findItem(R.id.editmenu_ClearAll).setEnabled(false);
				menu.findItem(R.id.editmenu_ShareVia).setEnabled(false);
				menu.findItem(R.id.editmenu_Export).setEnabled(false);
				menu.findItem(R.id.editmenu_SetAs).setEnabled(false);
				menu.findItem(R.id.editmenu_Print).setEnabled(false);
			} else {
				menu.findItem(R.id.editmenu_ClearAll).setEnabled(true);
				menu.findItem(R.id.editmenu_ShareVia).setEnabled(true);
				menu.findItem(R.id.editmenu_Export).setEnabled(true);
				menu.findItem(R.id.editmenu_SetAs).setEnabled(true);
				menu.findItem(R.id.editmenu_Print).setEnabled(true);
			}

			if (mDrawEngine.getMode() == ModeContext.SELECT_MODE) {
				mDrawEngine.deSelectSprite();
				mMainCanvas.SetMode(CanvasView.CANVAS_MODE.DRAWING_MODE);
			}
			mMainCanvas.cancelDrawing();
			mMainCanvas.invalidate();

			if (settingBackgroundView.getVisibility() == View.VISIBLE && settingVisible == false) {
				setSettingVisible(false);
			}

			settingVisible = false;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (!mDrawEngine.isInitalized()) {
			return false;
		}

		switch (item.getItemId()) {
		case android.R.id.home: {
			if (!checkEmptyMemo() && isLockTouch == false) {
				showDialog(PROCESS_SAVE_WAITING_DIALOG);
				new Thread() {
					public void run() {
						saveData();
					}
				}.start();
			}
			break;
		}
		case R.id.editmenu_ClearAll:
			mMainCanvas.clearScreen();
			mMainCanvas.setText("");
			mTitle.setText("");
			redoBtn.setEnabled(mDrawEngine.isRedoable());
			undoBtn.setEnabled(mDrawEngine.isUndoable());
			break;
		case R.id.editmenu_Insert:
			openContextMenu(mInsertDummyView);
			break;
		case R.id.editmenu_ShareVia:
			hideKeyboard();
			startShareIntent();
			break;
		case R.id.editmenu_Export:
			openContextMenu(mExportDummyView);
			break;
		case R.id.editmenu_SetAs:
			Bitmap bmp = getCaptureImage();
			showSetAsContextMenu(bmp);
			bmp.recycle();
			break;
		case R.id.editmenu_Print:
			doPrint();
			break;
		}
		return true;
	}

	/**
	 * With isFormat set, the canvas first takes focus from the title and results come back through
	 * mPasteEvent_InkMemo; without it the panel is opened without a callback.
	 */
	public void showClipboard(boolean isFormat) {
		ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");

		if (isFormat) {
			if (mTitle.hasFocus()) {
				mMainCanvas.requestFocus();
			}
			clipEx.getData(this, 4, mPasteEvent_InkMemo);
		} else
			clipEx.getData(this, 2);
	}

	/**
	 * Refreshes an open clipboard panel with the paste callback, as showSIP does for the canvas.
	 */
	public void updateClipboard() {
		ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");
		clipEx.updateData(4, mPasteEvent_InkMemo);
	}

	public void hideClipboard() {
		ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");
		if (clipEx.isShowing()) {
			clipEx.dismissUIDataDialog();
		}
	}

	/**
	 * Row id of the memo, or -1 before it has been inserted; the long id is cast to int.
	 */
	public int getmemoID() {
		if (mMemoUri == null) {
			return -1;
		} else
			return (int) ContentUris.parseId(mMemoUri);
	}

	/**
	 * Loads the memo row into the editor. When isFromMiniMemo is set and isRotated is not, the
	 * "ModifyUri" extra replaces mMemoUri unless it is absent or the string "null". When no row
	 * is found, mMemoUri is cleared, so the next save inserts a new row.
	 */
	public void refreshMemoInfo() {

		Cursor c = null;
		boolean isTempUri = false;

		if (isFromMiniMemo && !isRotated && getIntent().getStringExtra("ModifyUri") != null
				&& !getIntent().getStringExtra("ModifyUri").equals("null")) {
			mMemoUri = Uri.parse(getIntent().getStringExtra("ModifyUri"));
			isTempUri = true;
		}

		if(mMemoUri != null)	
			c = getContentResolver().query(mMemoUri, Utils.MemoDBQuery.projection,null, null, null);	
		if (c != null && c.moveToFirst()) {
			// Columns are read by their Utils.MemoDBQuery indices. That projection has no created
			// time, so createTime is set from the updated time.
			mMainCanvas.setText(c.getString(Utils.MemoDBQuery.ID_BODY));
			mTitle.setText(c.getString(Utils.MemoDBQuery.ID_TITLE));

			// Drawing data is loaded only when the row has some.
			byte[] blob = c.getBlob(Utils.MemoDBQuery.ID_DRAWING_DATA);

			if (blob != null) {
				mMainCanvas.setData(blob, c.getInt(Utils.MemoDBQuery._ID));

			}

			redoBtn.setEnabled(mDrawEngine.isRedoable());
			undoBtn.setEnabled(mDrawEngine.isUndoable());

			// Pen settings stored with the drawing override the preferences; -1 marks a setting
			// that was not stored.
			if (mMainCanvas.settingData != null) {
				if (mMainCanvas.settingData.penType != -1) {
					mDrawEngine.setPenType(mMainCanvas.settingData.penType);
				}
				if (mMainCanvas.settingData.penColor != -1)
					mMainCanvas.setStrokeColor(mMainCanvas.settingData.penColor);

				if (mMainCanvas.settingData.penSize != -1)
					mMainCanvas.setStrokeWidth(mMainCanvas.settingData.penSize);

				if (mMainCanvas.settingData.eraserSize != -1)
					mMainCanvas.setEraserWidth(mMainCanvas.settingData.eraserSize);
			}
			
			mLinkData = new LinkData(this, c);

			// Update time comes from Utils.MemoDBQuery.ID_UPDATED_TIME.
			createTime = c.getLong(Utils.MemoDBQuery.ID_UPDATED_TIME);
			mMainCanvas.makeImageList();

			setIconInfo(false);

			m_ThemeType = c.getInt(Utils.MemoDBQuery.ID_THEME_TYPE);
			syncId = c.getString(Utils.MemoDBQuery.ID_SYNC_ID);
			setThemeType(m_ThemeType);

			// For the mini memo, the title is cleared when it had none. A temp memo's row, or the
			// ModifyUri row, is deleted after loading. mMemoUri becomes null for a temp memo, so
			// saving inserts, or takes the intent's data Uri after a ModifyUri load.
			if (isFromMiniMemo) {
				if (!mHasTitle) {
					mTitle.setText("");
				}

				if (mMemoUri != null && isTempMemo)
					getContentResolver().delete(mMemoUri, null, null);
				else if (isTempUri == true) {
					getContentResolver().delete(mMemoUri, null, null);
				}

				if (isTempMemo) {
					mMemoUri = null;
				} else if (isTempUri == true && getIntent().getData() != null) {
					mMemoUri = getIntent().getData();
				}

				SpannableStringBuilder sb = new SpannableStringBuilder(
						getString(R.string.new_pen_memo));
				sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mActionBar.setTitle(sb);
			}
		}
		else
			mMemoUri = null;
		if (c != null) {
			c.close();
			c = null;
		}

		// Afterwards every row marked temp or mini-temp is deleted, as long as a memo Uri is still
		// set.
		deleteTempMemo();
	}
	
	/**
	 * Deletes every row whose PenMemo_isMiniTemp or PenMemo_isTemp column is not null, one delete
	 * per row id. Nothing is queried when mMemoUri is null.
	 */
	private void deleteTempMemo() {
		Cursor c = null;
		Uri memoUri;
		
		String selection = "PenMemo_isMiniTemp IS NOT NULL OR PenMemo_isTemp IS NOT NULL";

		if(mMemoUri != null)
			c = getContentResolver().query(PenMemoProvider.CONTENT_URI, Utils.ListDBQuery.projection,selection, null, null);	
		if (c != null && c.moveToFirst()) {			
			do{				
				memoUri = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, c.getInt(Utils.ListDBQuery._ID));
				getContentResolver().delete(memoUri, null, null);								
			}while(c.moveToNext());			
		}
		
		if (c != null && c.isClosed() != true) {
			c.close();
		}
	}

	/**
	 * Observer with empty callbacks, registered and unregistered together with ChangeObserver.
	 */
	private class MyDataSetObserver extends DataSetObserver {
		public void onChanged() {
		}

		public void onInvalidated() {
		}

	}

	/**
	 * Watches the memo's cursor. On a change it requeries, and if the row still exists it rebuilds
	 * mLinkData and the tag area. If the row is gone, the cursor is closed and, unless the memo
	 * came from the mini memo, the editor finishes. Its Handler is built on the thread that
	 * constructs it, the UI thread in setMemoObserver.
	 */
	private class ChangeObserver extends ContentObserver {
		public ChangeObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Self notifications are delivered too, so this activity's own updates to the row also
			// refresh the tag.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mMemoCursor != null && mMemoCursor.isClosed() != true) {
				mMemoCursor.requery();
				mMemoCursor.moveToFirst();

				if (mMemoCursor.getCount() > 0) {
					mLinkData = new LinkData(InkMemo.this, mMemoCursor);
					setLinkInfo(createTime);
				} else {
					mMemoCursor.close();
					mMemoCursor = null;
					if (isFromMiniMemo == false)
						finish();
				}
			}
		}
	}

	/**
	 * Once isLockTouch is set, every touch is consumed before any view sees it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (isLockTouch)
			return true;

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Key code 214 pressed while the canvas has focus opens the clipboard panel with the paste
	 * callback instead of reaching the views.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;

		if (event.getKeyCode() == 214 && event.getAction() == KeyEvent.ACTION_DOWN
				&& mMainCanvas.hasFocus()) {
			final ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");
			clipEx.getData(this, 4, mPasteEvent_InkMemo);
			res = true;
		} else {
			res = super.dispatchKeyEvent(event);
		}

		return res;
	}

	/**
	 * Paste callback created in onCreate and passed to the clipboard service. mPasteData holds a
	 * pasted item until WaitingHandler applies it.
	 */
	IClipboardDataPasteEventImpl mPasteEvent_InkMemo;
	ClipboardData mPasteData;

	public int getCurrentMode() {
		return mCurMode;
	}

	/**
	 * Outside text mode, hides the keyboard unless the clipboard panel is showing; exceptions from
	 * the clipboard service are ignored.
	 */
	public void hideInputMethod() {
		if (mCurMode != TEXT_MODE) {
			try {
				ClipboardExManager clipEx = (ClipboardExManager) getSystemService("clipboardEx");
				if (!clipEx.isShowing()) {
					hideKeyboard();
				}
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Created only when setMemoObserver finds a row, and unregistered in onDestroy.
	 */
	ChangeObserver mChangeObserver;
	MyDataSetObserver mDataSetObserver;

	/**
	 * Opens a cursor on uri in place of any previous one. It is kept open with both observers only
	 * if the row exists; an empty result is closed and mMemoCursor set back to null.
	 */
	void setMemoObserver(Uri uri) {

		if (uri != null) {

			if (mMemoCursor != null)
				mMemoCursor.close();

			mMemoCursor = getContentResolver().query(uri, Utils.MemoDBQuery.projection, null, null, null);

			if (mMemoCursor != null) {

				if (mMemoCursor.getCount() > 0) {
					mChangeObserver = new ChangeObserver();
					mDataSetObserver = new MyDataSetObserver();
					mMemoCursor.registerContentObserver(mChangeObserver);
					mMemoCursor.registerDataSetObserver(mDataSetObserver);
				} else {
					mMemoCursor.close();
					mMemoCursor = null;
				}
			}
		}
	}

	/**
	 * Static, so it is shared by all instances. It is true at start, false while an editor is
	 * resumed, and true again after a finishing destroy.
	 */
	public static boolean isFinished = true;
}
