/*
 * Shows the memos stored in PenMemoProvider as a grid or list and runs the bulk actions on them:
 * delete, removing auto tags, share, export to the gallery or to a memo app, and print.
 * resetDBCursor and checkDBData query the provider into allDataCursor, which ListCursorAdapter
 * binds to allGridView. Taps store memo row ids in selectedItemList, and viewState names the
 * active selection mode. The Done button goes through deleteCheckedItem, which changes rows
 * directly or starts a worker thread that renders memos to JPEG files via createImageUri and
 * reports back through WaitingHandler. onCreate must run makeActionBarLayout before initLayout,
 * because initLayout reads the inflated selection bar.
 */
package com.cylazo.penmemo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore.Images;
import android.text.DynamicLayout;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.GridLayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.widget.DioCheckBox;
import com.cylazo.penmemo.ui.widget.ListCursorAdapter;
import com.cylazo.penmemo.util.ConfigurationCheck;
import com.cylazo.penmemo.util.ImageExporter;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.SyncBroadCastReceiver;
import com.cylazo.penmemo.util.Utils;
import com.cylazo.sketchmemo_engine.DioDrawEngine;
import com.cylazo.sketchmemo_engine.DioNoteXMLparser;
import com.cylazo.sketchmemo_engine.data.DioSlide;
import com.cylazo.sketchmemo_engine.widget.CanvasView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 * The Main activity for Pen memo that controls all the main user actions
 *
 */
public class MemoList extends Activity implements
		ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * Request code for the external export-to-memo activity started in deleteCheckedItem.
	 * onActivityResult shows the success toast only for this code with RESULT_OK.
	 */
	private static final int REQUEST_CODE_TO_MEMO = 1015;
	
	int _mLineSpacing;
	TextPaint _mTextPaint;
	private DynamicLayout _mEditLayout;
	private CanvasView _mTempCanvas;
	/**
	 * View modes passed to ListCursorAdapter and used by setListLayout to pick columns, spacing
	 * and backgrounds. viewMode is saved under LIST_MODE in the list preferences.
	 */
	public static final int VIEW_GRID = 0;

	public static final int VIEW_LIST = 1;

	/**
	 * With VIEW_GRID at 0, this value lets onScale switch grid sizes with bit operations: 0 | 3
	 * gives 3 for the big grid, and 3 ^ 3 gives 0 back.
	 */
	public static final int VIEW_GRID_BIG = 3;

	/**
	 * Base WHERE clause for every list query here: only rows whose two temp flags are both NULL
	 * are listed. Search and id filters are appended to it with AND.
	 */
	public static final String listSelection = "PenMemo_isMiniTemp IS NULL AND PenMemo_isTemp IS NULL";

	public static final String LOCALE_CHINA = "zh";

	/**
	 * Selection states kept in viewState. setListMode passes the value to the adapter as its
	 * select mode, and VIEW_GRID (0) is passed to leave selection. hideDeleteMenu returns
	 * viewState to VIEW_STATE_NORMAL.
	 */
	public static final int VIEW_STATE_NORMAL = 4;

	public static final int VIEW_STATE_DELETE = 5;

	public static final int VIEW_STATE_EXPORT_TO_MEMO = 8;

	public static final int VIEW_STATE_SHARE = 6;

	public static final int VIEW_STATE_EXPORT_TO_GALLERY = 7;

	public static final int VIEW_STATE_DELETE_AUTOTAG = 9;

	public static final int VIEW_STATE_PRINT = 10;

	/**
	 * Request code for the share and print choosers started from WaitingHandler. onActivityResult
	 * does not act on it.
	 */
	private static final int REQUEST_PRINTSHARE = 10000;

	/**
	 * Column counts for grid, list and big grid. initLayout and onConfigurationChanged replace
	 * them with integers parsed from string resources, so those resources must hold plain numbers
	 * or parseInt throws.
	 */
	private int GRID_COLUMN_SIZE = 5;
	private int LIST_COLUMN_SIZE = 3;
	private int GRID_BIG_COLUMN_SIZE = 3;
	/**
	 * Preferences file holding LIST_MODE (viewMode) and SORT_MODE (the SORT_TYPE ordinal). It is
	 * written in onPause and read by setListState in onCreate.
	 */
	private static final String PREF_LIST = "List_State";
	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog builds DIALOG_WAITING,
	 * DIALOG_DELETE_AUTOTAG and DIALOG_EXCEED_PRINT and returns null for any other id.
	 */
	private static final int DIALOG_SHARE_VIA = 101;
	private static final int DIALOG_EXPORT = 102;
	private static final int DIALOG_WAITING = 103;
	private static final int DIALOG_DELETE = 105;
	private static final int DIALOG_DELETE_AUTOTAG = 106;
	private static final int DIALOG_EXCEED_PRINT = 109;

	/**
	 * Each constant's ordinal is what saveListState stores, what setListState maps back with its
	 * switch, and the index of the checked item in the Sort by submenu. The order here must match
	 * both.
	 */
	public static enum SORT_TYPE {
		SORT_DATE_MOST_RECENT, SORT_TITLE, SORT_TEXT_FIRST, SORT_DRAWING_FIRST, SORT_AUTOTAG_FIRST
	}

	/**
	 * viewMode and viewState are read by nearly every handler. currentSortType picks the ORDER BY
	 * built in resetDBCursor.
	 */
	private int viewMode = VIEW_GRID;
	private int viewState = VIEW_STATE_NORMAL;
	private SORT_TYPE currentSortType = SORT_TYPE.SORT_DATE_MOST_RECENT;
	/**
	 * Holds memo _ID values, not grid positions. The select-all listeners replace this reference
	 * with the list typeMemoList returns, so code must not keep an older reference to it.
	 */
	private ArrayList<Integer> selectedItemList = new ArrayList<Integer>();

	/**
	 * Set true by setListState for any stored view mode other than VIEW_GRID. The list-mode button
	 * toggles it together with its icon.
	 */
	private boolean mIsList = false;
	/**
	 * Current list cursor. Each query in resetDBCursor or checkDBData replaces it and hands it to
	 * the adapter. Many loops here move its position, so code reading a row must move to that row
	 * first.
	 */
	private Cursor allDataCursor = null;

	/**
	 * Print mode caps the selection at 10 memos; WaitingHandler and hideDeleteMenu clear it.
	 * printTitle holds the title of the last tapped memo.
	 */
	private boolean isPrintMode = false;
	private String printTitle = null;

	/**
	 * File names of the images made for share or print in the last createImageUri run. The list is
	 * cleared at the start of each run.
	 */
	private ArrayList<String> shareImgList = new ArrayList<String>();

	/**
	 * Set by worker threads and by attach mode while images are made. createImageUri checks it
	 * before each memo and returns null once it is false; this is how BACK in the waiting dialog
	 * stops a run. While it is true, onPause skips saving list state and onResume skips the
	 * relayout.
	 */
	private boolean isThreadRunning = false;
	public boolean isSearchMode = false;

	/**
	 * tappedExport and tappedSort record an open menu panel so onConfigurationChanged can reopen
	 * it. bConfigChanged makes onPanelClosed keep those flags for the one panel close that the
	 * rotation itself causes.
	 */
	private boolean bConfigChanged = false;
	private boolean tappedExport = false;
	private boolean tappedSort = false;
	/**
	 * Set in onCreate from the PENMEMO_ATTACH action. A tap then returns the memo as an image Uri
	 * instead of opening it, and the new and delete buttons and several menu items are hidden.
	 */
	private boolean isAttachMode = false;
	/**
	 * Blocks a second memo launch from repeated taps until onResume clears it.
	 */
	private boolean mIsGotoMemo = false;
	/**
	 * True when export was chosen from a single memo's long-press menu. The export menu then acts
	 * on that one memo at once instead of entering a selection mode.
	 */
	private boolean isLongClickItem = false;
	/**
	 * True after syncRunnable has run once. onResume and the sync menu item reset it, and
	 * setSyncFlag lets other code set it.
	 */
	private boolean mIsAleadySync = false;
	private Handler mHandler = new Handler();

	/**
	 * Files and MediaStore Uris made by createImageUri, one slot per selected memo. WaitingHandler
	 * deletes the Uris when a share fails.
	 */
	private File[] sendFiles;
	private Uri[] sendFileUri;
	private DioCheckBox selectAllCheckBox;
	private LinearLayout selectAllLayout;
	private TextView allEmptyView;
	private RelativeLayout noMemoView;
	private Toast syncToast;
	private SyncBroadCastReceiver listBroadcastReceiver;
	private DioDrawEngine _drawEngine = DioDrawEngine.getInstance();
	/**
	 * mbMakeImage is true while createImageUri runs, and pressing BACK then sets mbCancel. Each
	 * worker reports its result as failed when mbCancel is set at the time it posts.
	 */
	private boolean mbCancel = false;
	private boolean mbMakeImage = false;
	private String printFileTitle = "";

	/**
	 * Product of the scale factors since onScaleBegin reset it to 1. onScale compares it with 0.5
	 * and 2 to switch grid sizes.
	 */
	private float mScale;
	private ScaleGestureDetector mGestureDitector;

	/**
	 * Runs on the thread that created the activity and receives the worker threads' results. The
	 * bundle key names the job (finishShare, finishExport or finishPrint), and its boolean says
	 * whether the images were made. Every message ends by clearing mbMakeImage and the selection
	 * and removing the waiting dialog.
	 */
	private Handler WaitingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().containsKey("finishShare")) {
				// On success the bundle carries the ACTION_SEND or ACTION_SEND_MULTIPLE intent
				// from doShare, which is shown through a chooser. If no app can take it, a toast
				// is shown instead.
				if (msg.getData().getBoolean("finishShare", false) != false) {
					Intent i = (Intent) msg.getData().getParcelable("intent");
					try {
						startActivityForResult(
								Intent.createChooser(i, getText(R.string.chooser)),
								REQUEST_PRINTSHARE);

					} catch (ActivityNotFoundException e) {
						Toast.makeText(MemoList.this, R.string.no_way_to_share,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// A failed share removes the MediaStore rows this run added. Slots for memos
					// that were not reached stay null and are skipped.
					Toast.makeText(MemoList.this, R.string.fail_export,
							Toast.LENGTH_SHORT).show();

					for (int i = 0; i < sendFileUri.length; i++) {
						if (sendFileUri[i] != null) {
							getContentResolver().delete(sendFileUri[i], null,
									null);
						}
					}

				}

				// Clearing the flag before hideDeleteMenu lets onPause save list state again and
				// closes the selection bar.
				isThreadRunning = false;
				hideDeleteMenu();

			} else if (msg.getData().containsKey("finishExport")) {
				if (msg.getData().getBoolean("finishExport")) {
					Toast.makeText(MemoList.this, R.string.export_success,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MemoList.this, R.string.fail_export,
							Toast.LENGTH_SHORT).show();
				}

				isThreadRunning = false;
				hideDeleteMenu();

			} else if (msg.getData().containsKey("finishPrint")) {
				// The intent is null both when createImageUri failed and when it returned an empty
				// list, because doPrint then puts no intent in the bundle.
				if (msg.getData().getBoolean("finishPrint")) {
					MemoList.this.removeDialog(DIALOG_WAITING);
					Intent i = (Intent) msg.getData().getParcelable("intent");

					if (i != null) {
						try {
							startActivityForResult(Intent.createChooser(i,
									getText(R.string.chooser)), REQUEST_PRINTSHARE);

						} catch (ActivityNotFoundException e) {
							Toast.makeText(MemoList.this, R.string.print_fail,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						MemoList.this.removeDialog(DIALOG_WAITING);
						Toast.makeText(MemoList.this, R.string.fail_export,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					MemoList.this.removeDialog(DIALOG_WAITING);
					Toast.makeText(MemoList.this, R.string.fail_export,
							Toast.LENGTH_SHORT).show();
				}

				// Print mode and the print title end here for success and failure alike.
				isThreadRunning = false;
				isPrintMode = false;
				printTitle = null;
				hideDeleteMenu();

			}
			mbMakeImage = false;
			selectedItemList.clear();
			MemoList.this.removeDialog(DIALOG_WAITING);
		}
	};

	/*
	 * Event Listener
	 */
	
	/**
	 * Delete mode button click listener 
	 * ActionBar 'Done' and 'cancel' clicking handler
	 */
	public android.view.View.OnClickListener deleteButtonsClkListener = new android.view.View.OnClickListener() {

		// Done and Cancel in the selection action bar both land here. Clicks are ignored while a
		// worker thread runs or while the select-all box is being pressed.
		@Override
		public void onClick(View v) {

			if (!isThreadRunning && !selectAllCheckBox.isPressed()) {
				if (v == doneBtn
						&& (viewState == VIEW_STATE_DELETE || viewState == VIEW_STATE_DELETE_AUTOTAG)) {
					// Deleting memos asks for confirmation first. Done is disabled meanwhile so a
					// second dialog cannot open, and the OK, Cancel and key paths each enable it
					// again.
					if (viewState == VIEW_STATE_DELETE) {
						doneBtn.setEnabled(false);
						if (selectedItemList.size() > 0) {
							final String msg;
							// Two plural strings are used: delete_multi_message for two or more
							// memos and delete_current_message for one, each formatted with the
							// count.
							if (selectedItemList.size() > 1)
								msg = String.format(
										getString(R.string.delete_multi_message),
										selectedItemList.size());
							else
								msg = String
										.format(getString(R.string.delete_current_message),
												selectedItemList.size());
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									MemoList.this);

							dialog.setTitle(R.string._delete);
							dialog.setIconAttribute(android.R.attr.alertDialogIcon);
							dialog.setMessage(msg);

							dialog.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											deleteCheckedItem(true);
											hideDeleteMenu();
											setListMode(VIEW_GRID);
											doneBtn.setEnabled(true);

										}

									});
							dialog.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											doneBtn.setEnabled(true);

										}

									});

							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface arg0,
										int arg1, KeyEvent arg2) {
									doneBtn.setEnabled(true);
									// Returning false leaves key handling, such as BACK closing
									// the dialog, to the dialog itself.
									return false;
								}
							});

							dialog.show();

						} else {
							// Done with nothing selected leaves delete mode without a dialog.
							doneBtn.setEnabled(true);
							hideDeleteMenu();
							setListMode(VIEW_GRID);
							mActionBar.setDisplayHomeAsUpEnabled(false);
							Utils.getTitleView(MemoList.this).setTextSize(18f);

						}
					} else if (viewState == VIEW_STATE_DELETE_AUTOTAG) {
						showDialog(DIALOG_DELETE_AUTOTAG);
					}
				} else {
					// For every other state, Done starts the action in deleteCheckedItem and
					// Cancel only clears the selection. After Done, share, gallery export and
					// print keep the selection bar, because WaitingHandler calls hideDeleteMenu
					// when their worker finishes. Cancel always closes the bar here.
					deleteCheckedItem(v == doneBtn);

					if (v == cancelBtn
							|| (viewState != VIEW_STATE_EXPORT_TO_GALLERY
									&& viewState != VIEW_STATE_SHARE && viewState != VIEW_STATE_PRINT)) {
						hideDeleteMenu();
						setListMode(VIEW_GRID);
						mActionBar.setDisplayHomeAsUpEnabled(false);
						Utils.getTitleView(MemoList.this).setTextSize(18f);
					}

				}

			}
		}
	};
	
	/*
	 * Grid view item click listener 
	 * select item for delete mode, or go to memoEdit activity
	 */
	private android.widget.AdapterView.OnItemClickListener gridItemClickListener = new OnItemClickListener() {

		// A tap either toggles the memo in the current selection mode or, outside selection, opens
		// the memo or returns it as an attachment image.
		public void onItemClick(AdapterView<?> _av, View _v, int position,
				long id) {
			byte[] imgData = null;

			int selectedItemId = -1;
			String desTextData = null;
			String composeName = null;

			// Items whose checkbox the adapter disabled can be neither selected nor opened.
			CheckBox cb = (CheckBox) _v.findViewById(R.id.list_item_checkbox);
			if (cb != null && !(cb.isEnabled()))
				return;

			if (_av == allGridView) {

				// Column indices follow Utils.ListDBQuery.projection. The row id is used both for
				// selection and for the view Uri.
				allDataCursor.moveToPosition(position);

				selectedItemId = allDataCursor.getInt(Utils.ListDBQuery._ID);
				printTitle = allDataCursor.getString(Utils.ListDBQuery.ID_TITLE);
				desTextData = allDataCursor.getString(Utils.ListDBQuery.ID_BODY);
				composeName = allDataCursor.getString(Utils.ListDBQuery.ID_COMPONENT_NAME);
				imgData = allDataCursor.getBlob(Utils.ListDBQuery.ID_DRAWING_DATA);
			}

			// In any selection mode a tap toggles the memo id. Export to memo only accepts memos
			// with non-blank text, and auto-tag removal only memos with a component name. Print
			// refuses an eleventh memo: with 10 already selected, size() > 9 holds and the limit
			// dialog is shown.
			int deleteMode = isListDeleteMode();
			if (deleteMode > 0 || isPrintMode) {

				if (selectedItemList.contains(selectedItemId)) {
					// Boxing matters here: remove(Integer) removes the id value, while remove(int)
					// would remove by index.
					selectedItemList.remove(new Integer(selectedItemId));

				} else {
					if (viewState == VIEW_STATE_EXPORT_TO_MEMO) {
						if (desTextData != null
								&& desTextData.trim().length() != 0) {
							selectedItemList.add(selectedItemId);
						}

					} else if (viewState == VIEW_STATE_DELETE_AUTOTAG) {
						if (composeName != null && composeName.length() > 0) {
							selectedItemList.add(selectedItemId);
						}

					} else if (viewState == VIEW_STATE_EXPORT_TO_GALLERY) {
						selectedItemList.add(selectedItemId);

					} else {
						if (isPrintMode && selectedItemList.size() > 9) {
							MemoList.this.showDialog(DIALOG_EXCEED_PRINT);
							return;
						} else {
							selectedItemList.add(selectedItemId);
						}
					}
				}

				// The adapter receives the whole selection to redraw its checkmarks.
				if (_av == allGridView)
					allListCursorAdapter.addSelectedItem(selectedItemList);

				if (selectedItemList.size() > 0) {
					TextView tv = (TextView) mDeleteActionBar
							.findViewById(R.id.delete_title);

					if (selectedItemList.size() == 1) {
						// Some translations of selected_item already contain the digit 1 and are
						// shown as they are. Others carry a format slot that is filled with the
						// count.
						String tmp = getString(R.string.selected_item);

						if (tmp.contains("1"))
							tv.setText(tmp);
						else
							tv.setText(String.format(tmp,
									selectedItemList.size()));
					}

					else {
						tv.setText(String.format(
								getString(R.string.selected_items),
								selectedItemList.size()));
					}

					doneBtn.setEnabled(true);
				} else {
					TextView tv = (TextView) mDeleteActionBar
							.findViewById(R.id.delete_title);
					tv.setText(getString(R.string.no_memos_selected));
					doneBtn.setEnabled(false);
				}

				// Keeps the select-all box true to the selection: it is checked only when every
				// eligible id from typeMemoList is selected and there is at least one.
				boolean isAllCheck = true;
				ArrayList<Integer> list = typeMemoList();

				for (Integer item : list) {
					if (!selectedItemList.contains(item)) {
						selectAllCheckBox.setChecked(false);
						isAllCheck = false;
						break;
					}
				}

				if (isAllCheck && list.size() > 0) {
					selectAllCheckBox.setChecked(true);
				}

				return;
			}

			if (isPrintMode) {
				selectedItemList.clear();
				selectedItemList.add(selectedItemId);
				doPrint();
			} else {
				// Attach mode renders the tapped memo to a gallery image and returns its Uri as
				// the result. isThreadRunning is set first because createImageUri returns null as
				// soon as it finds the flag false. The activity finishes even if no image was
				// made, and then no result is set.
				if (isAttachMode) {
					selectedItemList.clear();
					selectedItemList.add(selectedItemId);

					isThreadRunning = true;

					ArrayList<Parcelable> list = createImageUri(true, false);
					if (list != null && list.size() > 0) {
						Intent attachIntent = new Intent();
						attachIntent.setData((Uri) list.get(0));
						setResult(Activity.RESULT_OK, attachIntent);
					}
					// when attach image clicked, just finish Memo List activity
					isThreadRunning = false;
					finish();

				} else {
					// Opens the memo viewer for the tapped row's Uri, passing the sort mode name
					// and list number 1 as extras. mIsGotoMemo drops further taps until onResume.
					if (mIsGotoMemo) {
						return;
					}
					mIsGotoMemo = true;
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = ContentUris.withAppendedId(
							PenMemoProvider.CONTENT_URI, selectedItemId);

					i.putExtra("sortMode", currentSortType.toString());
					i.putExtra("listNum", 1);
					i.setDataAndType(uri, "application/vnd.cylazo.penmemo");
					startActivity(i);
				}

				if (isSearchMode) {
					isSearchMode = false;
				}
			}

		}

	};

	
	/*
	 * Select all check box listener
	 */
	private android.view.View.OnClickListener selectAllCBClkListener = new android.view.View.OnClickListener() {

		// A click that arrives while Done is pressed undoes the box's own toggle. In print mode,
		// checking the box with more than 10 memos listed is refused and the limit dialog is
		// shown. Otherwise checking selects every eligible id from typeMemoList, and unchecking
		// empties the selection.
		@Override
		public void onClick(View arg0) {
			if (doneBtn.isPressed()) {
				selectAllCheckBox.setChecked(!selectAllCheckBox
						.isChecked());
				return;
			}
			if (isPrintMode && selectAllCheckBox.isChecked()
					&& allDataCursor.getCount() > 10) {
				selectAllCheckBox.setChecked(false);
				MemoList.this.showDialog(DIALOG_EXCEED_PRINT);

			} else {
				boolean isChecked = selectAllCheckBox.isChecked();

				if (isChecked) {
					selectedItemList.clear();

					selectedItemList = typeMemoList();
					if (selectedItemList.size() > 0) {
						TextView tv = (TextView) mDeleteActionBar
								.findViewById(R.id.delete_title);

						if (selectedItemList.size() == 1) {
							String tmp = getString(R.string.selected_item);

							if (tmp.contains("1"))
								tv.setText(tmp);
							else
								tv.setText(String.format(tmp,
										selectedItemList.size()));
						}

						else {
							tv.setText(String.format(
									getString(R.string.selected_items),
									selectedItemList.size()));
						}
						doneBtn.setEnabled(true);
					}
				} else {
					TextView tv = (TextView) mDeleteActionBar
							.findViewById(R.id.delete_title);
					tv.setText(getString(R.string.no_memos_selected));
					doneBtn.setEnabled(false);
					selectedItemList.clear();
				}

				// Done is enabled exactly when something is selected.
				if (selectedItemList.size() > 0) {
					doneBtn.setEnabled(true);
				}

				else
					doneBtn.setEnabled(false);

				// The adapter gets the new list object, since the selection reference may just
				// have been replaced.
				allListCursorAdapter.addSelectedItem(selectedItemList);
			}
		}
	};

	
	/*
	 * Additional select all check box listener
	 */
	private View.OnClickListener selecteAllClickListener = new View.OnClickListener() {

		// Same select-all handling as selectAllCBClkListener, but the box state is read without
		// undoing a toggle. In print mode with the box unchecked and more than 10 memos, it only
		// shows the limit dialog and keeps the selection.
		@Override
		public void onClick(View v) {
			if (isPrintMode && !selectAllCheckBox.isChecked()
					&& allDataCursor.getCount() > 10)
				MemoList.this.showDialog(DIALOG_EXCEED_PRINT);

			else {
				boolean isChecked = selectAllCheckBox.isChecked();
				selectedItemList.clear();

				if (isChecked) {
					selectedItemList = typeMemoList();
				} else {
					selectedItemList.clear();
				}

				if (selectedItemList.size() > 0) {
					doneBtn.setEnabled(true);
				}

				else
					doneBtn.setEnabled(false);

				allListCursorAdapter.addSelectedItem(selectedItemList);

				if (selectedItemList.size() > 0) {
					TextView tv = (TextView) mDeleteActionBar
							.findViewById(R.id.delete_title);

					if (selectedItemList.size() == 1) {
						String tmp = getString(R.string.selected_item);

						if (tmp.contains("1"))
							tv.setText(tmp);
						else
							tv.setText(String.format(tmp,
									selectedItemList.size()));
					}

					else {
						tv.setText(String.format(
								getString(R.string.selected_items),
								selectedItemList.size()));
					}
					doneBtn.setEnabled(true);
				} else {
					TextView tv = (TextView) mDeleteActionBar
							.findViewById(R.id.delete_title);
					tv.setText(getString(R.string.no_memos_selected));
					doneBtn.setEnabled(false);
				}
			}
		}
	};

	
	/*
	 * Scroll listener of the grid
	 * while scrolling the grid, internal data loading thread should stop
	 */
	private OnScrollListener scrListener = new OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// nothing to do
		}

		// Thumbnail loading follows scrolling. A fling marks the adapter busy and drops pending
		// image fetches, while idle or finger scrolling resumes loading and fetches the items that
		// still lack images.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {

			case OnScrollListener.SCROLL_STATE_IDLE:
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				allListCursorAdapter.setBusy(false);
				allListCursorAdapter.processMissingImageItems(view);
				break;

			case OnScrollListener.SCROLL_STATE_FLING:
				allListCursorAdapter.setBusy(true);
				allListCursorAdapter.clearImageFetching();
				break;

			}
		}
	};
	
	/**
	 * Tapping the search icon enters search mode only when there are memos.
	 */
	public View.OnClickListener mSearchViewClkListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (hasMemoItem())
				isSearchMode = true;
		}
	};
	/**
	 * With search inactive or a blank query, closing hides the keyboard, leaves search mode and
	 * refreshes the count and empty view; it returns false so SearchView collapses. With text
	 * present it clears the query instead, which runs doSearch with an empty string through
	 * onQueryTextChange, and returns true so the view stays open.
	 */
	public SearchView.OnCloseListener mSearchCloseListener = new SearchView.OnCloseListener() {
		public boolean onClose() {
			boolean handled;
			if (!isSearchMode || mSearchView.getQuery().toString().trim().length() <= 0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				isSearchMode = false;
				updateMemoCount();

				setEmptyViewState();
				handled = false;
			} else {
				mSearchView.setQuery("", true);
				handled = true;
			}
			return handled;
		}
	};

	public SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
		// Submitting only hides the keyboard. Returning false leaves the default submit handling
		// in place.
		public boolean onQueryTextSubmit(String query) {
			// if clicked searchview again, make InputMethod Disappears
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			return false;
		}

		// Every text change re-runs the provider query, so the results follow each keystroke.
		public boolean onQueryTextChange(String newText) {
			doSearch(newText);
			return true;
		}
	};
	
	/*
	 * Action Bar menu button click listener
	 */
	public OnClickListener mActionBarBtnClickListener = new OnClickListener() {

		// Handles the new-memo, delete and list-mode buttons of the normal action bar. The adapter
		// is first marked not busy so thumbnails load again.
		@Override
		public void onClick(View v) {
			if (allListCursorAdapter != null) {
				allListCursorAdapter.setBusy(false);
			}
			// A new memo opens the editor activity. A running search is ended and the full list
			// re-queried, with the search view collapsed.
			if (v == newBtn) {
				if (mIsGotoMemo) {
					return;
				}
				mIsGotoMemo = true;


				Intent i = new Intent(MemoList.this, InkMemo.class);
				startActivity(i);
				if (isSearchMode) {
					isSearchMode = false;

					sortList(currentSortType);

					setEmptyViewState();

					mSearchView.setIconified(true);
				}

			} else if (v == deleteBtn) {
				if (isSearchMode) {
					isSearchMode = false;

					sortList(currentSortType);

					setEmptyViewState();

					mSearchView.setIconified(true);
				}

				// Delete mode swaps in mDeleteActionBar, aligned right with a 30 pixel margin, and
				// disables Done until something is chosen. It also clears mMenu, so no options
				// show until hideDeleteMenu has them prepared again.
				viewState = VIEW_STATE_DELETE;

				android.app.ActionBar.LayoutParams lp = new android.app.ActionBar.LayoutParams(
						android.app.ActionBar.LayoutParams.WRAP_CONTENT,
						android.app.ActionBar.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT;
				lp.rightMargin = 30;

				mActionBar
						.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
				mActionBar.removeAllTabs();
				mActionBar.setCustomView(mDeleteActionBar, lp);
				mActionBar.setDisplayHomeAsUpEnabled(true);

				TextView tv = (TextView) mDeleteActionBar
						.findViewById(R.id.delete_title);
				tv.setText(getString(R.string.no_memos_selected));
				
				doneBtnText.setText(getText(R.string._delete));
				doneBtnText.setContentDescription(getString(R.string._delete));
				doneBtn.setVisibility(View.VISIBLE);
				visibleSelectLayout();
				doneBtn.setEnabled(false);

				setListMode(viewState);

				selectedItemList.clear();
				mMenu.clear();
				selectAllCheckBox.setEnabled(true);
				selectAllCheckBox.setChecked(false);

			} else if (v == listModeBtn) {
				// List mode switches from either grid size to the list, or from the list to the
				// normal grid. The bitmap cache is cleared because item sizes differ, and
				// setListLayout(false, false) builds a new adapter for the new mode.
				if (allListCursorAdapter != null)
					allListCursorAdapter.setBusy(false);

				if (viewMode == VIEW_LIST) {
					mIsList = false;
					viewMode = VIEW_GRID;
					listModeBtn_bg
							.setBackgroundResource(R.drawable.penmemo_topmenu_ic_listview_32);
					
					allListCursorAdapter.clearBitmapCash();
				} else if (viewMode == VIEW_GRID || viewMode == VIEW_GRID_BIG) {
					mIsList = true;
					viewMode = VIEW_LIST;

					listModeBtn_bg
							.setBackgroundResource(R.drawable.penmemo_topmenu_ic_thumbnailview_32);
					
					allListCursorAdapter.clearBitmapCash();

				}

				if (allGridView != null)
					setListLayout(false, false);
			}

		}
	};
	
	/**
	 * Runnable for sync action bar button
	 */
	private Runnable syncRunnable = new Runnable() {

		// Posted 500 ms after the sync menu item. The first run opens the sync activity when the
		// stored login flag is set, or the login activity otherwise. Later runs, until
		// mIsAleadySync is reset, only show a syncing toast.
		@Override
		public void run() {
			if (mIsAleadySync == false) {
				SharedPreferences mPrefs = getSharedPreferences(
						"GoogleDocsPrefrence", Context.MODE_PRIVATE);
				boolean logined = mPrefs.getBoolean("logging", false);
				if (logined) {
					Intent i = new Intent(MemoList.this, GoogleDocSync.class);
					startActivity(i);
				} else {

					Intent i = new Intent(MemoList.this,
							GoogleDocSyncLogin.class);
					startActivity(i);
				}
			} else if (mIsAleadySync) {
				if (syncToast == null) {
					syncToast = Toast.makeText(MemoList.this,
							R.string.sycnronizing, Toast.LENGTH_SHORT);
				}
				syncToast.show();

			}

			mIsAleadySync = true;

		}
	};
	
	
	/*
	 * Goes to the last MemoEdit
	 */
	private Runnable callEdit = new Runnable() {

		// Posted 100 ms after onCreate when the activity is launched with ACTION_EDIT. It copies
		// the memo Uri and the editor state extras from the launching intent into a new edit
		// intent. Missing extras default to pen type 0, pen color black, pen and eraser widths 3
		// and currentMode 2.
		@Override
		public void run() {
			Intent listIntent = getIntent();
			Intent i = new Intent(Intent.ACTION_EDIT);
			i.setDataAndType(listIntent.getData(), "application/vnd.cylazo.penmemo");
			i.putExtra("ModifyUri",
					listIntent.getStringExtra("ModifyUri"));
			i.putExtra("goToFullSize", true);
			i.putExtra("has_title",
					listIntent.getBooleanExtra("has_title", false));
			i.putExtra("isTemp",
					listIntent.getBooleanExtra("isTemp", false));

			i.putExtra("penType",
					listIntent.getIntExtra("penType", 0));
			i.putExtra("penColor", listIntent.getIntExtra("penColor",
					Color.BLACK));
			i.putExtra("penWidth", listIntent.getIntExtra("penWidth", 3));
			i.putExtra("EraserWidth",
					listIntent.getIntExtra("EraserWidth", 3));

			i.putExtra("currentMode", listIntent.getIntExtra("currentMode", 2));
			i.putExtra("titleFocus",
					listIntent.getBooleanExtra("titleFocus", false));
			i.putExtra("cursorSelectionS",
					listIntent.getIntExtra("cursorSelectionS", 0));
			i.putExtra("cursorSelectionE",
					listIntent.getIntExtra("cursorSelectionE", 0));
			i.putExtra("titleCursorSelection",
					listIntent.getIntExtra("titleCursorSelection", 0));
			startActivity(i);

		}
	};

	
	/**
	 * Rebuilds the cursor when the locale changes, keeping the current search text with single
	 * quotes doubled for the SQL literal.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Listen the locale changed broadcast event
			if (intent != null) {
				String action = intent.getAction();
				if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
					resetDBCursor(viewMode, mSearchView.getQuery().toString().replace("'", "''"));
				}
			}
		}
	};

	/**
	 * Setup order matters here. The action bar views come first because initLayout and
	 * setListState use them, and the stored mode and sort are loaded before initList runs the
	 * first query. The launching intent must carry an action, since its action string is compared
	 * directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.memo_list);

		// When Sketch images that added in Memos can be shared via other
		// Applications as an image.
		if (getIntent().getAction().equals("android.intent.action.PENMEMO_ATTACH"))
			isAttachMode = true;
		else
			isAttachMode = false;

		// The activity is its own scale listener, and dispatchTouchEvent feeds it the touch
		// events.
		mGestureDitector = new ScaleGestureDetector(MemoList.this, MemoList.this);
		makeActionBarLayout();
		initLayout();
		setListState();
		initList();
		setEmptyViewState();

		// A failed license check finishes the activity at once without registering the locale
		// receiver. onDestroy repeats the check before unregistering that receiver.
		if (!ConfigurationCheck.licenseCheckModelNumber()) {
			Toast.makeText(MemoList.this, "License expired : " + Build.MODEL,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_LOCALE_CHANGED);
			registerReceiver(receiver, filter);

			if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {
				mHandler.postDelayed(callEdit, 100);

			}
		}

	}

	/**
	 * Cleanup runs only when the activity is really finishing. The adapter drops its cursor and
	 * both background images release their drawables before the receivers are unregistered.
	 */
	@Override
	protected void onDestroy() {
		if (isFinishing()) {

			if (allListCursorAdapter != null)
				allListCursorAdapter.changeCursor(null);

			if (memoListBg != null) {
				memoListBg.setImageDrawable(null);
				memoListBg.setBackgroundDrawable(null);
			}

			if (listTopimg != null) {
				listTopimg.setImageDrawable(null);
				listTopimg.setBackgroundDrawable(null);
			}

			if (listBroadcastReceiver != null)
				unregisterReceiver(listBroadcastReceiver);

			// The locale receiver was registered only if the license check passed in onCreate.
			if (receiver != null && ConfigurationCheck.licenseCheckModelNumber())
				unregisterReceiver(receiver);

		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		hideKeyboard();
		// Pending sync and edit launches are cancelled so they do not fire after the activity is
		// left. List state is saved only when no worker thread is running.
		mHandler.removeCallbacks(syncRunnable);
		mHandler.removeCallbacks(callEdit);

		if (!isThreadRunning)
			saveListState();
	}

	/**
	 * Coming back allows memo launches and sync again and re-runs the current cursor query. When
	 * no worker runs, it also refreshes the layout without building a new adapter.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mIsGotoMemo = false;
		mIsAleadySync = false;
		if (allListCursorAdapter != null) {
			allListCursorAdapter.clearBitmapCash();
			allDataCursor.requery();

		}

		if (!isThreadRunning) {
			setListLayout(false, true);
			updateMemoCount();
			if (!isSearchMode) {

				mSearchView.setIconified(true);

				// Focus goes to the grid when there are memos, and to the new-memo button
				// otherwise.
				if (allDataCursor != null && allDataCursor.getCount() > 0)
					allGridView.requestFocus();
				else {
					((ImageView) findViewById(android.R.id.home)).clearFocus();
					newBtn.requestFocus();
				}

			}
		}

		// drop the selection when selected memos are no longer in the list
		if (viewState == VIEW_STATE_NORMAL) {
			removeDialog(DIALOG_DELETE_AUTOTAG);

		} else {
			// Drops a selection that refers to memos removed elsewhere. For example, with ids 4
			// and 7 selected and memo 7 gone, the count is 1 against a size of 2, so the dialogs
			// and the selection are cleared.
			int selectedMemoCount = 0;
			if (allDataCursor != null && allDataCursor.moveToFirst()) {
				do {
					int id = allDataCursor.getInt(Utils.ListDBQuery._ID);
					if (selectedItemList.contains(id))
						selectedMemoCount++;
				} while (allDataCursor.moveToNext());
			}

			if (selectedMemoCount != selectedItemList.size()) {
				removeDialog(DIALOG_DELETE_AUTOTAG);
				removeDialog(DIALOG_DELETE);

				selectedItemList.clear();
				selectAllCheckBox.setChecked(false);
				final TextView tv = (TextView) mDeleteActionBar
						.findViewById(R.id.delete_title);
				tv.setText(String.format(getString(R.string.selected),
						selectedItemList.size()));
			}
		}
	}

	/**
	 * Pending thumbnail fetches are dropped once the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		allListCursorAdapter.clearImageFetching();
	}

	/**
	 * Rotation and similar changes are handled without recreating the activity. Column counts are
	 * re-read for the new configuration, and the adapter is detached while setListLayout(true,
	 * false) applies columns, spacing and backgrounds, then attached again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		bConfigChanged = true;

		GRID_COLUMN_SIZE = Integer.parseInt(getString(R.string.gridview_column_number));
		LIST_COLUMN_SIZE = Integer.parseInt(getString(R.string.listview_column_number));
		GRID_BIG_COLUMN_SIZE = Integer.parseInt(getString(R.string.gridview_big_column_number));

		if (allListCursorAdapter != null) {
			allListCursorAdapter.setBusy(false);
		}
		// update grid layout params according to the new column number
		allGridView.setAdapter(null);
		if (viewMode == VIEW_GRID)
			allGridView.setNumColumns(GRID_COLUMN_SIZE);
		else
			allGridView.setNumColumns(LIST_COLUMN_SIZE);

		setListLayout(true, false);
		allGridView.setAdapter(allListCursorAdapter);

		// reopen the panel that was open before the configuration change
		if (tappedExport && mMenu != null)
			mMenu.performIdentifierAction(R.id.listmenu_Export, 0);

		if (tappedSort && mMenu != null) {
			mMenu.performIdentifierAction(R.id.listmenu_Sortby, 0);
		}

		// A display exactly 600 pixels wide hides the search view, its dim image and the list-mode
		// button; other widths show them, as in makeActionBarLayout.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (metrics.widthPixels == 600) {
			mSearchView.setVisibility(View.GONE);
			mSearchDim.setVisibility(View.GONE);

			listModeBtn.setVisibility(View.GONE);
		} else {
			mSearchView.setVisibility(View.VISIBLE);
			mSearchDim.setVisibility(View.VISIBLE);
			listModeBtn.setVisibility(View.VISIBLE);
		}

		updateMemoCount();
	}

	/**
	 * A panel close clears both tapped flags, except the first close after a configuration change.
	 * That close only clears bConfigChanged, so the reopened panel keeps its flag.
	 */
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		if (!bConfigChanged) {
			tappedExport = false;
			tappedSort = false;

		} else {
			bConfigChanged = false;
		}
	}

	/**
	 * Needs makeActionBarLayout to have run, because mDeleteActionBar is read here. The sync
	 * receiver registered here is unregistered in onDestroy.
	 */
	private void initLayout() {
		listBroadcastReceiver = new SyncBroadCastReceiver(MemoList.this);
		registerReceiver(listBroadcastReceiver,
				listBroadcastReceiver.getIntentFilter());

		allGridView = (GridView) findViewById(R.id.normal_grid_view);
		memoListBg = (ImageView) findViewById(R.id.grid_list_background);
		listTopimg = (ImageView) findViewById(R.id.gridview_top_img);
		// These views serve only as anchors for the export and auto-tag context menus, which the
		// options menu and the long-press menu open with openContextMenu.
		mExportDummyView = findViewById(R.id.export_dummy);
		mAutoSettingDummyView = findViewById(R.id.autotagsetting_dummy);

		registerForContextMenu(mExportDummyView);
		registerForContextMenu(mAutoSettingDummyView);

		allGridView.setOnItemClickListener(gridItemClickListener);
		allGridView.setOnScrollListener(scrListener);
		registerForContextMenu(allGridView);

		
		selectAllLayout = (LinearLayout) findViewById(R.id.select_all_layout);
		selectAllCheckBox = (DioCheckBox) findViewById(R.id.select_all_checkbox);

		
		selectAllCheckBox.setOnClickListener(selectAllCBClkListener);

		TextView tv = (TextView) mDeleteActionBar
				.findViewById(R.id.delete_title);
		tv.setText(String.format(getString(R.string.selected),
				selectedItemList.size()));
		if (allListCursorAdapter != null)
			allListCursorAdapter.notifyDataSetChanged();

		allEmptyView = (TextView) findViewById(R.id.no_reult_view);

		noMemoView = (RelativeLayout) findViewById(R.id.no_reult_layout);
		
		GRID_COLUMN_SIZE = Integer.parseInt(getString(R.string.gridview_column_number));
		LIST_COLUMN_SIZE = Integer.parseInt(getString(R.string.listview_column_number));
		GRID_BIG_COLUMN_SIZE = Integer.parseInt(getString(R.string.gridview_big_column_number));

	}

	/**
	 * checkDBData makes the first cursor and adapter, and sortList then re-queries with the full
	 * sort and search handling.
	 */
	private void initList() {
		checkDBData();
		sortList(currentSortType);
		setListLayout(false, false);
		updateMemoCount();
	}
	
	
	/**
	 * Shows the memo count in the title, for example the app name followed by (12). With no memos,
	 * the delete button is disabled, search is hidden unless a search is active, and any selection
	 * mode is left.
	 */
	public void updateMemoCount() {
		int nTotalCount = 0;
		if (allDataCursor != null && !allDataCursor.isClosed()) {
			nTotalCount = allDataCursor.getCount();
			mActionBar.setTitle(getString(R.string.app_name) + " (" + nTotalCount + ")");
		}

		if (nTotalCount > 0) {
			deleteBtn.setEnabled(true);
			mSearchView.setEnabled(true);
			mSearchView.setVisibility(View.VISIBLE);
			mSearchDim.setVisibility(View.GONE);
		} else {
			selectAllCheckBox.setChecked(false);
			if (viewState != VIEW_STATE_NORMAL)
				hideDeleteMenu();
			deleteBtn.setEnabled(false);
			if (!isSearchMode) {
				mSearchView.setEnabled(false);
				mSearchView.setVisibility(View.GONE);
				mSearchDim.setVisibility(View.VISIBLE);
			}
		}

		setEmptyViewState();
	}

	/**
	 * Decides from the adapter's count, so it must run after the cursor has been swapped. An empty
	 * search shows the no-matches text, and an empty list outside search shows the no-memo layout.
	 */
	public void setEmptyViewState() {
		String noStr;
		if (isSearchMode)
			noStr = getString(R.string.no_matches);
		else
			noStr = getString(R.string.no_result);
		if (allListCursorAdapter.getCount() > 0) {
			allEmptyView.setVisibility(View.GONE);
			noMemoView.setVisibility(View.GONE);
		} else {
			if (isSearchMode) {
				allEmptyView.setVisibility(View.VISIBLE);
				allEmptyView.setText(noStr);
			} else {
				allEmptyView.setVisibility(View.GONE);
				noMemoView.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * commit writes synchronously, before onPause returns.
	 */
	private void saveListState() {
		SharedPreferences prefs = getSharedPreferences(PREF_LIST, MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("LIST_MODE", viewMode);
		editor.putInt("SORT_MODE", currentSortType.ordinal());

		editor.commit();

	}

	private void setListState() {
		SharedPreferences prefs = getSharedPreferences(PREF_LIST, MODE_PRIVATE);
		viewMode = prefs.getInt("LIST_MODE", VIEW_GRID);
		if (viewMode == VIEW_GRID)
			mIsList = false;
		else
			mIsList = true;
		// An unknown stored value leaves the sort at its default of newest first.
		int sortType = prefs.getInt("SORT_MODE", 0);
		switch (sortType) {
		case 0:
			currentSortType = SORT_TYPE.SORT_DATE_MOST_RECENT;
			break;
		case 1:
			currentSortType = SORT_TYPE.SORT_TITLE;
			break;

		case 2:
			currentSortType = SORT_TYPE.SORT_TEXT_FIRST;
			break;

			
		case 3:
			currentSortType = SORT_TYPE.SORT_DRAWING_FIRST;
			break;
		case 4:
			currentSortType = SORT_TYPE.SORT_AUTOTAG_FIRST;
			break;
		}

		if (mIsList)
			listModeBtn_bg
					.setBackgroundResource(R.drawable.penmemo_topmenu_ic_thumbnailview_32);
		else
			listModeBtn_bg
					.setBackgroundResource(R.drawable.penmemo_topmenu_ic_listview_32);

	}

	/**
	 * Builds the dialogs that are shown by id. The waiting dialog is indeterminate and can be
	 * cancelled with BACK. BACK clears isThreadRunning, so createImageUri stops before its next
	 * memo and returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {

		case DIALOG_WAITING:
			ProgressDialog pDlg = new ProgressDialog(this);
			pDlg.setTitle(R.string.processing);

			pDlg.setMessage(getResources().getText(R.string.wait_dialog));
			pDlg.setIndeterminate(true);
			pDlg.setCancelable(true);
			pDlg.setCanceledOnTouchOutside(false);
			pDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						isThreadRunning = false;

						selectedItemList.clear();
						removeDialog(DIALOG_WAITING);
					}

					// Returning false lets the dialog still process the key and close.
					return false;
				}
			});

			dlg = pDlg;
			break;
		// Confirming removes the auto-tag data of the selected memos and leaves the selection
		// mode. Cancel keeps the selection.
		case DIALOG_DELETE_AUTOTAG:
			String msg;

			msg = getString(R.string.delete_autotag_message);

			dlg = new AlertDialog.Builder(MemoList.this)
					.setTitle(R.string.delete_autotag_title).setMessage(msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							deleteCheckedItem(true);
							hideDeleteMenu();
							setListMode(VIEW_GRID);

						}

					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			break;

		case DIALOG_EXCEED_PRINT:
			String msg1 = getString(R.string.exceed_print_selected);

			// The limit is 10. The number is formatted in only when the translation does not
			// already contain it.
			if (!msg1.contains("10"))
				msg1 = String.format(msg1, 10);

			dlg = new AlertDialog.Builder(MemoList.this)
					.setTitle(R.string.print).setMessage(msg1)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

						}

					}).create();
			break;
		}

		return dlg;
	}

	/**
	 * Item size in pixels from dimension resources, used as the rotation center in list mode.
	 */
	public int getListItemSize(boolean isHeight) {
		Resources res = getResources();
		int itemSize;
		if (isHeight)
			itemSize = res.getDimensionPixelSize(R.dimen.list_item_height);

		else
			itemSize = res.getDimensionPixelSize(R.dimen.list_item_width);

		return itemSize;
	}

	/**
	 * With both flags false, the adapter is rebuilt for the current viewMode and cursor; on resume
	 * or a configuration change the existing adapter is kept. The rest sets columns, spacing,
	 * padding, selector and backgrounds for grid, big grid or list. The grid backgrounds also
	 * follow the orientation.
	 */
	private void setListLayout(boolean isConfigChanged, boolean isonResume) {

		if (!isonResume && !isConfigChanged) {
			allListCursorAdapter.clearBitmapCash();
			allListCursorAdapter = new ListCursorAdapter(MemoList.this,
					allDataCursor, true, viewMode);
			allGridView.setAdapter(allListCursorAdapter);
		}

		Resources currentResource = getResources();

		int lPadding = 0;
		int rPadding = 0;
		int tPadding = 0;
		int bPadding = 0;
		int hSpacing = 0;
		int vSpacing = 0;

		if (viewMode == VIEW_GRID || viewMode == VIEW_GRID_BIG) {
			if (viewMode == VIEW_GRID) {
				hSpacing = getResources().getDimensionPixelSize(
						R.dimen.thumnail_horizontal_spacing);
				vSpacing = getResources().getDimensionPixelSize(
						R.dimen.thumnail_vertical_spacing);
				allGridView.setNumColumns(GRID_COLUMN_SIZE);
			} else {
				hSpacing = getResources().getDimensionPixelSize(
						R.dimen.biggrid_horizontal_spacing);
				vSpacing = getResources().getDimensionPixelSize(
						R.dimen.biggrid_vertical_spacing);
				allGridView.setNumColumns(GRID_BIG_COLUMN_SIZE);
			}

			getWindow().setBackgroundDrawable(getResources().getDrawable(R.string.list_bg));
			allGridView.setHorizontalSpacing(hSpacing);
			allGridView.setVerticalSpacing(vSpacing);
			allGridView.setSelector(getResources().getDrawable(
					R.drawable.drawable_gridview_black_selector));

			allGridView.setDrawSelectorOnTop(true);

			tPadding = getResources().getDimensionPixelSize(
					R.dimen.grid_paddingTop);
			bPadding = getResources().getDimensionPixelSize(
					R.dimen.grid_paddingBottom);
			lPadding = getResources().getDimensionPixelSize(
					R.dimen.grid_paddingLeft);
			rPadding = getResources().getDimensionPixelSize(
					R.dimen.grid_paddingRight);

			allGridView.setPadding(lPadding, tPadding, rPadding, bPadding);
			allGridView.setBackgroundColor(Color.TRANSPARENT);

			memoListBg.setScaleType(ImageView.ScaleType.MATRIX);

			listTopimg.setVisibility(View.VISIBLE);
			if (currentResource.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					memoListBg
							.setImageResource(R.drawable.penmemo_thumbnail_list_bg_land);
				listTopimg
						.setBackgroundResource(R.drawable.penmemo_thumbnail_list_bg_paper);

				} else {
					memoListBg
							.setImageResource(R.drawable.penmemo_thumbnail_list_bg_port);
				listTopimg
					.setBackgroundResource(R.drawable.penmemo_thumbnail_list_bg_paper_v);
				}

		} else if (viewMode == VIEW_LIST) {
			
			hSpacing = getResources().getDimensionPixelSize(
					R.dimen.list_horizontal_spacing);
			vSpacing = getResources().getDimensionPixelSize(
					R.dimen.list_vertical_spacing);
			allGridView.setNumColumns(LIST_COLUMN_SIZE);

			allGridView.setHorizontalSpacing(hSpacing);
			allGridView.setVerticalSpacing(vSpacing);
			getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_white));
			allGridView.setSelector(getResources().getDrawable(R.drawable.drawable_gridview_selector));
			allGridView.setDrawSelectorOnTop(false);

			listTopimg.setVisibility(View.GONE);

			tPadding = getResources().getDimensionPixelSize(R.dimen.list_paddingTop);
			bPadding = getResources().getDimensionPixelSize(R.dimen.list_paddingBottom);
			lPadding = getResources().getDimensionPixelSize(R.dimen.list_paddingLeft);
			rPadding = getResources().getDimensionPixelSize(R.dimen.list_paddingRight);

			memoListBg.setScaleType(ImageView.ScaleType.FIT_XY);
			memoListBg.setImageResource(R.drawable.list_bg_white);
			allGridView.setPadding(lPadding, tPadding, rPadding, bPadding);
			allGridView.setBackgroundColor(Color.WHITE);
		}

		// A new adapter starts without checkmarks, so while the select-all bar is visible the
		// current selection is handed to it again.
		if (selectAllLayout.getVisibility() == View.VISIBLE) {
			allListCursorAdapter.addSelectedItem(selectedItemList);
			allListCursorAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter can still be null before the first query creates one.
	 */
	private void setListMode(int deleteMode) {
		if (allListCursorAdapter != null)
			allListCursorAdapter.setSelectMode(deleteMode);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (mSearchView != null)
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	}

	// leaves the selection mode and restores the normal action bar
	public void hideDeleteMenu() {

		// Runs whenever a selection mode ends. Print mode is cleared, the title is restyled, the
		// options menu is prepared again and the normal custom bar is restored.
		// deleteCheckedItem(false) then empties the selection and enables Done for the next time.
		isPrintMode = false;

		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		Utils.getTitleView(MemoList.this).setTextSize(18f);

		Utils.getTitleView(MemoList.this).setTextColor(Color.parseColor("#FFdb9d3b"));

		Utils.getTitleView(MemoList.this).setShadowLayer(1, 0, -1,
				Color.parseColor("#FF000000"));
		// Entering selection mode cleared mMenu, so the list menu is prepared into it again.
		if (mMenu != null)
			invalidateOptionsMenu();

		android.app.ActionBar.LayoutParams lp = new android.app.ActionBar.LayoutParams(
				android.app.ActionBar.LayoutParams.WRAP_CONTENT,
				android.app.ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;

		mActionBar.setCustomView(mCustomActionBar, lp);

		selectAllLayout.setVisibility(View.GONE);

		selectAllCheckBox.setChecked(false);
		viewState = VIEW_STATE_NORMAL;
		deleteCheckedItem(false);
		setListMode(VIEW_GRID);

	}

	/**
	 * The background and text color of the select-all bar follow whether a grid or the list is
	 * shown.
	 */
	private void visibleSelectLayout() {
		if (viewMode == VIEW_GRID || viewMode == VIEW_GRID_BIG) {
			selectAllLayout
					.setBackgroundResource(R.drawable.penmemo_header_bg);
			selectAllCheckBox
					.setTextColor(getResources()
							.getColor(R.drawable.grid_selectall_text_color));
		} else {
			selectAllLayout
					.setBackgroundResource(R.drawable.sw_group_section_divider_light);
			selectAllCheckBox
					.setTextColor(getResources()
							.getColor(R.drawable.list_selectall_text_color));

		}

		selectAllLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Leaves search and re-sorts, which re-queries without the search filter.
	 */
	public void hideSearchLayout() {

		isSearchMode = false;
		sortList(currentSortType);

	}

	/**
	 * Returns the adapter's select mode, which is positive while a selection mode is active. The
	 * adapter must already exist.
	 */
	private int isListDeleteMode() {
		return allListCursorAdapter.getSelectMode();

	}

	/**
	 * Builds the WHERE and ORDER BY clauses for the list and re-queries the provider. searchString
	 * must already have its single quotes doubled, as sortList, doSearch and the locale receiver
	 * do, because it is placed inside SQL string literals.
	 */
	private void resetDBCursor(int mode, String searchString) {
		String sortOrder;
		String sortOrderTitleString = "";
		String sortOrderTextString = "";
		String sortOrderImageString = "";
		String selection = listSelection;

		// In search mode a row must contain the text in its title or body. For
		// SORT_DATE_MOST_RECENT and SORT_TITLE, the CASE arms rank a title starting with the text
		// 0, a title containing it 1, a body starting with it 2, a body containing it 3, and
		// others 4. With the query ab, a title abc ranks 0 and a title xabc ranks 1.
		if (isSearchMode) {
			String subSearchSring = " LIKE '%" + searchString + "%'";
			selection = listSelection + " AND (PenMemo_Title"
					+ subSearchSring + " OR PenMemo_Body" + subSearchSring
					+ ")";

			sortOrderTitleString = " WHEN PenMemo_Title LIKE '" + searchString
					+ "%'" + "THEN 0 " + "WHEN PenMemo_Title"
					+ subSearchSring + "THEN 1 " + "WHEN PenMemo_Body LIKE '"
					+ searchString + "%'" + "THEN 2 " + "WHEN PenMemo_Body"
					+ subSearchSring + "THEN 3";

			sortOrderTextString = " WHEN PenMemo_Title LIKE '" + searchString
					+ "%'" + "THEN 3 " + "WHEN PenMemo_Title"
					+ subSearchSring + "THEN 4 " + "WHEN PenMemo_Body LIKE '"
					+ searchString + "%'" + "THEN 5 " + "WHEN PenMemo_Body"
					+ subSearchSring + "THEN 6";

			sortOrderImageString = " WHEN PenMemo_Title LIKE '" + searchString
					+ "%'" + "THEN 2 " + "WHEN PenMemo_Title"
					+ subSearchSring + "THEN 3 " + "WHEN PenMemo_Body LIKE '"
					+ searchString + "%'" + "THEN 4 " + "WHEN PenMemo_Body"
					+ subSearchSring + "THEN 5";

		}

		// Each sort type puts its own CASE ranking first and then a tie-break order. With search,
		// the search arms are appended to the same CASE, where the first matching WHEN decides a
		// row's rank.
		sortOrder = "";
		if (currentSortType == SORT_TYPE.SORT_DATE_MOST_RECENT) {
			if (sortOrderTitleString != null
					&& !sortOrderTitleString.equals(""))
				sortOrder = "CASE" + sortOrderTitleString + " ELSE 4 END, "
						+ "PenMemo_UpdatedTime DESC";
			else
				sortOrder = "PenMemo_UpdatedTime DESC";

		} else if (currentSortType == SORT_TYPE.SORT_TITLE) {
			// Title sort uses the pinyin column for Chinese-language locales, except those whose
			// country is Taiwan. COLLATE LOCALIZED orders by the device locale.
			String titleType = "PenMemo_Title";

			final String language = getResources().getConfiguration().locale
					.getLanguage();
			if (language.equals(Locale.CHINA.getLanguage())
					&& !getResources().getConfiguration().locale.getCountry()
							.equals(Locale.TAIWAN.getCountry())) {
				titleType = "PenMemo_Title_Pinyin";
			}

			if (sortOrderTitleString != null
					&& !sortOrderTitleString.equals(""))
				sortOrder = "CASE" + sortOrderTitleString + " ELSE 4 END, "
						+ titleType + " COLLATE LOCALIZED" + " ASC";
			else

				sortOrder = titleType + " COLLATE LOCALIZED ASC";

		} else if (currentSortType == SORT_TYPE.SORT_TEXT_FIRST) {
			// Text first ranks memos without a drawing 0, then memos with body text 1, then the
			// remaining memos with a drawing 2. Ties are broken by title.
			if (sortOrderTextString != null
					&& !sortOrderTextString.equals(""))
				sortOrder = "CASE WHEN PenMemo_Drawing IS NULL "
						+ "THEN 0 "
						+ "WHEN LENGTH(PenMemo_Body) > 0 "
						+ "THEN 1 "
						+ "WHEN PenMemo_Drawing IS NOT NULL "
						+ "THEN 2"
						+ sortOrderTextString
						+ " ELSE 7 END, PenMemo_Title COLLATE LOCALIZED ASC";

			else
				sortOrder = "CASE WHEN PenMemo_Drawing IS NULL "
						+ "THEN 0 "
						+ "WHEN LENGTH(PenMemo_Body) > 0 "
						+ "THEN 1 "
						+ "WHEN PenMemo_Drawing IS NOT NULL "
						+ "THEN 2 "
						+ "ELSE 3 END, PenMemo_Title COLLATE LOCALIZED ASC";

		} else if (currentSortType == SORT_TYPE.SORT_DRAWING_FIRST) {
			// Drawing first ranks memos whose body length is 0 or less 0, then memos with a
			// drawing 1, then memos without one 2. Ties are broken by title.
			if (sortOrderTextString != null
					&& !sortOrderTextString.equals(""))
				sortOrder = "CASE WHEN LENGTH(PenMemo_Body) <= 0 "
						+ "THEN 0 " + "WHEN PenMemo_Drawing IS NOT NULL "
						+ "THEN 1 " + "WHEN PenMemo_Drawing IS NULL " + "THEN 2"
						+ sortOrderTextString
						+ " ELSE 7 END, PenMemo_Title COLLATE LOCALIZED ASC";
			else
				sortOrder = "CASE WHEN LENGTH(PenMemo_Body) <= 0 "
						+ "THEN 0 " + "WHEN PenMemo_Drawing IS NOT NULL "
						+ "THEN 1 " + "WHEN PenMemo_Drawing IS NULL "
						+ "THEN 2 " + "ELSE 3 END, "
						+ "PenMemo_Title COLLATE LOCALIZED ASC";

		} else if (currentSortType == SORT_TYPE.SORT_AUTOTAG_FIRST) {
			// Auto-tag first puts memos with PenMemo_Type above 0 ahead of the rest, with ties
			// broken by title. The search arms for this order start at rank 2, after these two.
			if (sortOrderImageString != null
					&& !sortOrderImageString.equals(""))
				sortOrder = "CASE WHEN PenMemo_Type > 0 "
						+ "THEN 0 "
						+ "WHEN PenMemo_Type <= 0 "
						+ "THEN 1"
						+ sortOrderImageString
						+ " ELSE 6 END, PenMemo_Title COLLATE LOCALIZED ASC";
			else
				sortOrder = "CASE WHEN PenMemo_Type > 0 "
						+ "THEN 0 "
						+ "WHEN PenMemo_Type <= 0 "
						+ "THEN 1 "
						+ "ELSE 2 END, PenMemo_Title COLLATE LOCALIZED ASC";

		}
		// The new cursor replaces allDataCursor. The adapter is created on the first query or
		// switched with changeCursor, and then setListLayout rebuilds it for the current view
		// mode.
		allDataCursor = getContentResolver().query(
				PenMemoProvider.CONTENT_URI,
				Utils.ListDBQuery.projection,
				selection, null, sortOrder);
		if (allListCursorAdapter == null) {
			allListCursorAdapter = new ListCursorAdapter(MemoList.this,
					allDataCursor, true, viewMode);
			allGridView.setAdapter(allListCursorAdapter);
		} else {
			allListCursorAdapter.changeCursor(allDataCursor);
		}

		mActionBar.setTitle(getString(R.string.app_name) + " ("
				+ Integer.toString(allDataCursor.getCount()) + ")");

		setListLayout(false, false);

		updateMemoCount();
	}

	/**
	 * Despite its name, this carries out the Done action of the current viewState; with isDelete
	 * false it only empties the selection. Delete and auto-tag removal change rows on the UI
	 * thread, while share and gallery export start a worker thread. Export to memo hands the text
	 * to another activity, and print starts doPrint.
	 */
	private void deleteCheckedItem(boolean isDelete) {
		ContentResolver resolver = getContentResolver();
		doneBtn.setEnabled(true);
		if (isDelete) {
			// Each selected memo is deleted by its own Uri. The list is then re-queried, and a
			// toast reports either one memo or the count.
			if (viewState == VIEW_STATE_DELETE) {
				int deleteItemCount = selectedItemList.size();
				for (int i = 0; i < deleteItemCount; i++) {
					Uri uri = ContentUris.withAppendedId(
							PenMemoProvider.CONTENT_URI,
							selectedItemList.get(i));
					resolver.delete(uri, null, null);
				}

				selectedItemList.clear();

				sortList(currentSortType);
				setListLayout(false, false);

				if (deleteItemCount > 1) {
					Toast.makeText(
							MemoList.this,
							String.format(
									getString(R.string.delete_toast_message),
									deleteItemCount), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(MemoList.this,
							getString(R.string.delete_toast_message_single),
							Toast.LENGTH_SHORT).show();
				}
				return;
			} else if (viewState == VIEW_STATE_DELETE_AUTOTAG) {
				// Removing auto tags resets the type, component name and generic data columns to
				// zero or empty for each selected memo; the rows themselves stay.
				ContentValues values = new ContentValues();
				values.put("PenMemo_Type", 0);
				values.put("PenMemo_ComponentName", "");
				values.put("PenMemo_longData1", 0L);
				values.put("PenMemo_longData2", 0L);
				values.put("PenMemo_longData3", 0L);
				values.put("PenMemo_longData4", 0L);
				values.put("PenMemo_textData1", 0L);
				values.put("PenMemo_textData2", 0L);
				values.put("PenMemo_textData3", 0L);
				values.put("PenMemo_textData4", 0L);
				values.put("PenMemo_doubleData", 0.0);

				for (int i = 0; i < selectedItemList.size(); i++) {
					Uri uri = ContentUris.withAppendedId(
							PenMemoProvider.CONTENT_URI,
							selectedItemList.get(i));
					resolver.update(uri, values, null, null);
				}

				selectedItemList.clear();
				return;
			} else if (viewState == VIEW_STATE_SHARE) {
				// Share runs off the UI thread. doShare renders the images, a null intent marks
				// failure, and the result goes to WaitingHandler under finishShare.
				mbCancel = false;
				showDialog(DIALOG_WAITING);
				new Thread(new Runnable() {

					@Override
					public void run() {
						isThreadRunning = true;
						Intent intent = doShare();

						if (intent == null) 
							mbCancel = true;

						Message msg = WaitingHandler.obtainMessage();

						Bundle b = new Bundle();
						b.putBoolean("finishShare", !mbCancel);

						b.putParcelable("intent", intent);
						msg.setData(b);

						WaitingHandler.sendMessage(msg);
					}
				}).start();
			} else if (viewState == VIEW_STATE_EXPORT_TO_GALLERY) {
				// Gallery export renders each selected memo into the export folder and registers
				// it in MediaStore. A null list from createImageUri is reported as a failure under
				// finishExport.
				mbCancel = false;
				showDialog(DIALOG_WAITING);
				new Thread(new Runnable() {

					@Override
					public void run() {
						isThreadRunning = true;
						if (createImageUri(true, false) == null)
							mbCancel = true;

						Message msg = WaitingHandler.obtainMessage();

						Bundle b = new Bundle();
						b.putBoolean("finishExport", !mbCancel);

						msg.setData(b);

						WaitingHandler.sendMessage(msg);
					}
				}).start();
			} else if (viewState == VIEW_STATE_EXPORT_TO_MEMO) {

				String body[];
				String title[];
				int nSize = selectedItemList.size();

				body = new String[nSize];
				title = new String[nSize];

				// Builds one query for all selected ids; for example, ids 4 and 7 give the base
				// clause plus AND (_id='4' OR _id='7'). The title and body arrays fill in cursor
				// order, with at most one entry per selected id.
				String selection = listSelection;
				selection += " AND (";
				for (int i = 0; i < nSize; i++) {
					selection += "_id" + "=" + "'" + selectedItemList.get(i)
							+ "'";
					if (i != nSize - 1)
						selection += " OR ";
				}
				selection += ")";

				int nCount = 0;

				if (selectedItemList != null) {

					Cursor mMemoCursor = getContentResolver().query(
							PenMemoProvider.CONTENT_URI,
							Utils.MemoDBQuery.projection, selection, null, null);

					if (mMemoCursor != null) {

						if (mMemoCursor.moveToFirst()) {
							do {
								body[nCount] = mMemoCursor

								.getString(Utils.MemoDBQuery.ID_BODY);

								title[nCount] = mMemoCursor

								.getString(Utils.MemoDBQuery.ID_TITLE);

								nCount++;
							} while (mMemoCursor.moveToNext());
						}
					}

					if (mMemoCursor != null) {
						mMemoCursor.close();
					}

					// Titles and bodies go to an activity that answers the PENMEMO_TO_MEMO action.
					// If none is found, the exception message is shown.
					Intent i = new Intent("android.intent.action.PENMEMO_TO_MEMO");
					i.putExtra("title", title);
					i.putExtra("content", body);
					
					try {
						startActivityForResult(i, REQUEST_CODE_TO_MEMO);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}

				}
				selectedItemList.clear();
				hideDeleteMenu();
				return;
			} else if (viewState == VIEW_STATE_PRINT) {
				doPrint();
			}
		} else {
			selectedItemList.clear();
		}
	}

	/**
	 * The search key, or Enter in the search field, opens search with the keyboard. BACK finishes
	 * normally in attach mode, and only sets mbCancel while images are being made. Otherwise BACK
	 * leaves an active selection mode or search, or falls to the default handling. Other keys
	 * return false without reaching super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if ((keyCode == KeyEvent.KEYCODE_ENTER && mSearchView.isFocused())
				|| (!isSearchMode && keyCode == KeyEvent.KEYCODE_SEARCH)) {

			isSearchMode = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchView, 0);
			mSearchView.setIconified(false);

		} else if (isAttachMode && keyCode == KeyEvent.KEYCODE_BACK) {
			handled = super.onKeyDown(keyCode, event);
		} else if (mbMakeImage && keyCode == KeyEvent.KEYCODE_BACK) {
			mbCancel = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mActionBar.getCustomView() == mDeleteActionBar) {
				hideDeleteMenu();
			} else if (isSearchMode) {
				isSearchMode = false;
				sortList(currentSortType);
				mSearchView.setIconified(true);
				setEmptyViewState();

			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Renders each selected memo to a JPEG and returns the Uris to send. For each id it queries
	 * the memo, builds the slide with getSlideInfo, draws it with ImageExporter and saves a file
	 * named from the title. Share and export files go to folders on external storage and are
	 * registered in MediaStore, while print files are returned as file Uris. Returns null when
	 * isThreadRunning turns false, the selection shrinks during the run, a file is not written, or
	 * a MediaStore insert fails.
	 */
	public ArrayList<Parcelable> createImageUri(boolean isExport, boolean isPrint) {
		shareImgList.clear();
		mbMakeImage = true;

		ArrayList<Parcelable> list = new ArrayList<Parcelable>();
		int nSize = selectedItemList.size();

		sendFiles = new File[nSize];
		sendFileUri = new Uri[nSize];

		// nCount advances with i even when a memo row is not found, so the array slots stay
		// aligned with selectedItemList.
		int nCount = 0;
		Cursor mMemoCursor;
		Bitmap sendImage = null;

		File printFolder = null;
		// Print output goes to the app files directory. The "Pen memo Print" directory, which the
		// move at the end fills with this run's pages, is emptied first; other app files stay.
		if (isPrint) {
			printFolder = getFilesDir();
			deleteFolder(getDir("Pen memo Print", Context.MODE_WORLD_READABLE));
		}

		for (int i = 0; i < nSize; i++) {

			if (!isThreadRunning)
				return null;

			String selection = listSelection;
			selection += " AND (";
			// The selection can be cleared on the UI thread, for example by BACK in the waiting
			// dialog, while this loop runs on a worker. A missing index ends the run with null.
			try {
				selection += "_id" + "=" + "'" + selectedItemList.get(i) + "'";
			} catch (IndexOutOfBoundsException e) {

				return null;
			}

			selection += ")";
			mMemoCursor = getContentResolver().query(
					PenMemoProvider.CONTENT_URI,
					Utils.MemoDBQuery.projection, selection, null, null);
			
			// A memo whose row is not found is skipped without failing the run.
			if (mMemoCursor.moveToFirst()) {
				if (!isThreadRunning || mMemoCursor.isClosed())
					return null;

				int id = mMemoCursor.getInt(Utils.MemoDBQuery._ID);
				int theme = mMemoCursor.getInt(Utils.MemoDBQuery.ID_THEME_TYPE);
				byte[] data = mMemoCursor.getBlob(Utils.MemoDBQuery.ID_DRAWING_DATA);
				String text = mMemoCursor.getString(Utils.MemoDBQuery.ID_BODY);
				String filename;

				File folder;
				// Print names its files against the app files directory. Export and share use
				// fixed subfolders of external storage, which are created when absent.
				if (isPrint) {
					filename = mMemoCursor.getString(Utils.MemoDBQuery.ID_TITLE);
					this.printFileTitle = filename;
					folder = printFolder;

					folder.setReadable(true);
					folder.setWritable(true);
				} else {
					if (isExport) {
						filename = mMemoCursor.getString(Utils.MemoDBQuery.ID_TITLE);
						folder = new File(Environment.getExternalStorageDirectory(),
								"Pen memo/Pen memo Export");
						if (!folder.exists()) {
							folder.mkdirs();						}
					} else {
						filename = mMemoCursor.getString(Utils.MemoDBQuery.ID_TITLE);
						folder = new File(Environment.getExternalStorageDirectory(),
								"Pen memo/Pen memo Share via");
						if (!folder.exists()) {
							folder.mkdirs();
						}
					}
				}

				String sendFilName;
				String ext = "jpg";

				sendImage = ImageExporter.getExportImage(this,
						getSlideInfo(data, id), text, theme);
				data = null;

				// Utils.getUniqueFilename picks the file name within the target folder from the
				// title and the jpg extension.
				sendFilName = Utils.getUniqueFilename(folder, filename, ext);
				if (isPrint)
					sendFiles[nCount] = Utils.createImageFile(this, sendImage, null,
							sendFilName);
				else
					sendFiles[nCount] = Utils.createImageFile(this, sendImage,
							folder, sendFilName);

				sendFiles[nCount].setReadable(true);
				sendFiles[nCount].setWritable(true);

				if (sendFiles[nCount] == null || !sendFiles[nCount].exists())
					return null;

				// The names of share and print files are kept in shareImgList; export files are
				// not.
				if (!isExport)
					shareImgList.add(sendFiles[nCount].getName());

				if (isPrint)
					list.add(Uri.fromFile(sendFiles[nCount]));

				else {
					// MediaStore metadata for the new image. If a row for the same file path
					// exists, it is reused: rows whose image_id matches it are deleted, and the
					// image row is updated with these values. Otherwise Utils.insertImage adds a
					// row, and a failure deletes the file and ends the run with null.
					ContentValues values = new ContentValues(7);
					values.put(Images.Media.TITLE, sendFiles[nCount].getName());
					values.put(Images.Media.DISPLAY_NAME,
							sendFiles[nCount].getName());
					values.put(Images.Media.DATE_TAKEN,
							Calendar.getInstance().getTimeInMillis());
					values.put(Images.Media.MIME_TYPE, "image/jpeg");
					values.put(Images.ImageColumns.ORIENTATION, 0);

					String[] projection = { Images.Media._ID };
					String[] selectionArgs = { sendFiles[nCount].getPath() };
					final Cursor c = getContentResolver().query(
							isPrint ? Images.Media.INTERNAL_CONTENT_URI
									: Images.Media.EXTERNAL_CONTENT_URI, projection,
							Images.Media.DATA + "=?", selectionArgs, null);
				
					if (c != null && c.moveToFirst() && c.getCount() > 0) {
						long imgID = c.getLong(0);
						try {
							getContentResolver()
									.delete(
											isPrint ? Images.Media.INTERNAL_CONTENT_URI
													: Images.Media.EXTERNAL_CONTENT_URI,
											"image_id=?",
											new String[] { String.valueOf(imgID) });
						} catch (Exception e) {
							e.printStackTrace();
						}
						sendFileUri[nCount] = ContentUris
								.withAppendedId(
										isPrint ? Images.Media.INTERNAL_CONTENT_URI
												: Images.Media.EXTERNAL_CONTENT_URI,
										imgID);
						getContentResolver().update(sendFileUri[nCount], values, null,
								null);
					} else {
						try {
							sendFileUri[nCount] = Utils.insertImage(getContentResolver(),
									isPrint ? Images.Media.INTERNAL_CONTENT_URI
											: Images.Media.EXTERNAL_CONTENT_URI, values, sendFiles[nCount]);
						} catch (Exception e) {
							e.printStackTrace();
							
							if (sendFiles[nCount] != null
									&& sendFiles[nCount].exists())
								sendFiles[nCount].delete();
							return null;
						}
					}

					if (c != null)
						c.close();

					list.add(sendFileUri[nCount]);

				}
			}
			nCount++;

			if (mMemoCursor != null) {
				mMemoCursor.close();
			}

		}
		
		
		// if print more than one image, creates folder to print, 
		// and moves this run's images into the folder
		if (isPrint && list.size() > 1) {

			// With several print pages, this run's pages are moved from the files directory into
			// the "Pen memo Print" app directory. The result list then holds that directory Uri and
			// the subject is the app name, while a single page stays a single file Uri.
			File dirToSave = this.getDir("Pen memo Print",
					Context.MODE_WORLD_READABLE);
			// Only this run's files in sendFiles are moved, and null slots are skipped.
			File[] childFile = sendFiles;
			int size = childFile.length;
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					if (childFile[i] != null) {
						File destFile = new File(dirToSave.getAbsolutePath()
								+ File.separator + childFile[i].getName());

						childFile[i].renameTo(destFile);
					}
				}
			}

			list.clear();

			list.add(Uri.fromFile(dirToSave));
			printFileTitle = getString(R.string.app_name);

		}

		return list;
	}
	
	
	/**
	 * Deletes the folder's files, recursing into subfolders, and then the folder itself unless the
	 * check against getFilesDir() matches. Returns true when the folder still exists afterwards.
	 */
	public boolean deleteFolder(File targetFolder) {
		File[] childFile = targetFolder.listFiles();
		int size = childFile.length;
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				if (childFile[i].isFile()) {
					childFile[i].setWritable(true);
					childFile[i].setReadable(true);
					childFile[i].delete();
				} else {
					deleteFolder(childFile[i]);
				}
			}
		}

		if (targetFolder != getFilesDir())
			targetFolder.delete();

		return targetFolder.exists();
	}

	/**
	 * Runs on a worker thread. More than one Uri gives ACTION_SEND_MULTIPLE with the list as
	 * EXTRA_STREAM, and exactly one gives ACTION_SEND with that Uri. No Uris, or a failed render,
	 * returns null, which the caller reports as a failure.
	 */
	public Intent doShare() {

		ArrayList<Parcelable> list = createImageUri(false, false);
		
		Intent intent = new Intent();
		if (list != null && list.size() > 1) {
	
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
		} else {
			
			intent.setAction(Intent.ACTION_SEND);

			if (list != null && list.size() > 0) {
				intent.putExtra(Intent.EXTRA_STREAM, (Uri) list.get(0));
	
			} else
				return null;
		}
		intent.setType("image/jpeg");

		// mbMakeImage is cleared here on success; on the null paths WaitingHandler clears it.
		mbMakeImage = false;
		return intent;

	}

	/**
	 * Renders the selection for printing on a worker thread and posts the print intent to
	 * WaitingHandler under finishPrint. A single page is sent with the memo's title as subject.
	 * Several pages are sent as the directory Uri, with the app name as subject.
	 */
	public void doPrint() {
		mbCancel = false;
		showDialog(DIALOG_WAITING);

		new Thread(new Runnable() {

			@Override
			public void run() {
				isThreadRunning = true;
				// createImageUri sets printFileTitle to the memo's title, or to the app name for
				// several pages. It is cleared before and after the run so an old title is never sent.
				printFileTitle = "";

				ArrayList<Parcelable> list = createImageUri(false, true);
				Intent intent = new Intent("com.sec.android.app.mobileprint.PRINT");
				intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
				
				Message msg = WaitingHandler.obtainMessage();

				Bundle b = new Bundle();
				b.putBoolean("finishPrint", !mbCancel);
				if (list != null && list.size() > 1) {

					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					intent.putExtra(Intent.EXTRA_STREAM, list.get(0));
					b.putParcelable("intent", intent);
				} else if (list != null && list.size() == 1) {

					intent.putExtra(Intent.EXTRA_SUBJECT, printFileTitle);
					intent.putExtra(Intent.EXTRA_STREAM, list.get(0));
					b.putParcelable("intent", intent);
				} else if (list == null) {
					b.putParcelable("intent", null);
				}
				
				msg.setData(b);

				WaitingHandler.sendMessage(msg);
				printFileTitle = "";
			}
		}).start();

	}

	
	/*
	 * Handles PenMemo sub activity results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the export-to-memo request is handled here; share and print results are ignored.
		if (requestCode == REQUEST_CODE_TO_MEMO) {
			if (Activity.RESULT_OK == resultCode) {
				Toast.makeText(this, R.string.export_success, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Every re-sort first leaves any selection mode. It then re-queries, using the current search
	 * text with quotes doubled when search is active.
	 */
	private void sortList(SORT_TYPE sortType) {
		hideDeleteMenu();
		currentSortType = sortType;
		String searchString = "";
		if (isSearchMode)
			searchString = mSearchView.getQuery().toString().replace("'", "''");
		resetDBCursor(this.viewMode, searchString);
	}

	/**
	 * Lists the ids selectable in the current viewState by walking the whole cursor: every row for
	 * delete, share, gallery export and print; rows with non-blank body text for export to memo;
	 * rows with a component name for auto-tag removal. The normal state yields an empty list. The
	 * cursor is left past its last row.
	 */
	public ArrayList<Integer> typeMemoList() {
		ArrayList<Integer> typeList = new ArrayList<Integer>();
		switch (viewState) {
		case VIEW_STATE_DELETE:
			if (allDataCursor.moveToFirst()) {
				do {
					typeList.add(allDataCursor.getInt(Utils.ListDBQuery._ID));
				} while (allDataCursor.moveToNext());
			}
			break;

		case VIEW_STATE_SHARE:
			if (allDataCursor.moveToFirst()) {
				do {
					typeList.add(allDataCursor.getInt(Utils.ListDBQuery._ID));
				} while (allDataCursor.moveToNext());
			}
			break;

		case VIEW_STATE_EXPORT_TO_GALLERY:
			if (allDataCursor.moveToFirst()) {
				do {
					typeList.add(allDataCursor.getInt(Utils.ListDBQuery._ID));
				} while (allDataCursor.moveToNext());
			}
			break;

		case VIEW_STATE_EXPORT_TO_MEMO:
			if (allDataCursor.moveToFirst()) {
				do {

					 String body = allDataCursor.getString(Utils.ListDBQuery.ID_BODY);

					if (body != null && body.toString().trim().length() > 0) {

							typeList.add(allDataCursor.getInt(Utils.ListDBQuery._ID));
					}

				} while (allDataCursor.moveToNext());
			}
			break;

		case VIEW_STATE_DELETE_AUTOTAG:
			if (allDataCursor.moveToFirst()) {
				do {
					
					String componentName = allDataCursor.getString(Utils.ListDBQuery.ID_COMPONENT_NAME);
					if (componentName != null && componentName.length() > 0) {
						typeList.add(allDataCursor.getInt(Utils.ListDBQuery._ID));
					}

				} while (allDataCursor.moveToNext());
			}
			break;
			
		case VIEW_STATE_PRINT:
			if (allDataCursor.moveToFirst()) {
				do {
					typeList.add(allDataCursor.getInt(Utils.ListDBQuery._ID));
				} while (allDataCursor.moveToNext());
			}
			break;
		}

		return typeList;
	}

	/**
	 * Search text input filter
	 */
	public class SearchLengthFilter implements InputFilter {

		/**
		 * The toast is made on first use and reused after that.
		 */
		private Toast maxLenghtToast = null;
		private int mMax;

		/**
		 * mMax is the longest text allowed in the field; makeActionBarLayout passes 100.
		 */
		public SearchLengthFilter(int max) {
			mMax = max;
		}
	

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
	
			// dstart : cursor index
			// dend : index of a selected area ( cursor + selected character)

			int keep = mMax - (dest.length() - (dend - dstart));
			// keep is how many characters can still be inserted once the replaced range is
			// removed. With mMax 100, 98 characters present and nothing selected, typing 5 gives
			// keep 2, so only the first 2 are inserted and the toast shows. keep of 0 or less
			// rejects the input with an empty string, and returning null accepts the input
			// unchanged.
			if (keep <= 0) {
				if (maxLenghtToast == null) {
					maxLenghtToast = Toast.makeText(
							MemoList.this,
							R.string.search_fail,
							Toast.LENGTH_SHORT);
				}
				maxLenghtToast.show();
				return "";
			} else if (keep >= end - start) {
				return null;
			} else {
				if (maxLenghtToast == null) {
					maxLenghtToast = Toast.makeText(
							MemoList.this,
							R.string.search_fail,
							Toast.LENGTH_SHORT);
				}
				maxLenghtToast.show();
				return source.subSequence(start, start + keep);
			}
		}
	}

	/**
	 * Single quotes are doubled before the length check, so the 900 limit applies to the escaped
	 * text. A longer query only shows a toast and keeps the old results.
	 */
	public void doSearch(String query) {
		if (query != null) {
			query = query.replace("'", "''");
			if (query.length() > 900) {

				if (maxSearchQuery == null)
					maxSearchQuery = Toast.makeText(this, R.string.search_fail,
							Toast.LENGTH_SHORT);

				maxSearchQuery.show();
			} else {
				resetDBCursor(viewMode, query);
				setEmptyViewState();
			}
		}
	}

	Toast maxSearchQuery;

	/**
	 * Makes the first cursor without search terms while the grid is detached. When the cursor has
	 * no rows, the adapter and title are left for resetDBCursor to set, which initList reaches
	 * through sortList.
	 */
	public void checkDBData() {
		allGridView.setAdapter(null);
		selectedItemList.clear();
		String sortOrder = getCursorSortOrder();

		allDataCursor = getContentResolver().query

		(PenMemoProvider.CONTENT_URI, Utils.ListDBQuery.projection, listSelection, null,

		sortOrder);

		if (allDataCursor != null && allDataCursor.moveToFirst()) {
			if (allListCursorAdapter == null) {
				allListCursorAdapter = new ListCursorAdapter(this, allDataCursor,

				true, viewMode);
				allGridView.setAdapter(allListCursorAdapter);

			} else {
				allListCursorAdapter.changeCursor(allDataCursor);
			}
			mActionBar.setTitle(getString(R.string.app_name) + " ("
					+ Integer.toString(allDataCursor.getCount()) + ")");
		}
	}
	
	/**
	 * ORDER BY for the first query only. It has no search ranking, and initList replaces it right
	 * away through sortList. Title sort here uses the pinyin column for every Chinese-language
	 * locale.
	 */
	public String getCursorSortOrder() {
		String sortOrder;
		if (currentSortType == SORT_TYPE.SORT_TITLE) {
			String titleType = "PenMemo_Title";

			final String language = getResources().getConfiguration().locale
					.getLanguage();
			if (language.equals(Locale.CHINA.getLanguage())) {
				titleType = "PenMemo_Title_Pinyin";
			}
			sortOrder = titleType + " COLLATE LOCALIZED ASC";
		} else if (currentSortType == SORT_TYPE.SORT_DRAWING_FIRST) {
			sortOrder = "CASE WHEN PenMemo_Drawing IS NULL " + "THEN 0 "
					+ "WHEN LENGTH(PenMemo_Body) > 0 " + "THEN 1 "
					+ "WHEN PenMemo_Drawing IS NOT NULL " + "THEN 2 "
					+ "ELSE 3 END, " + "PenMemo_Title COLLATE LOCALIZED ASC";
		} else if (currentSortType == SORT_TYPE.SORT_TEXT_FIRST)
			sortOrder = "CASE WHEN LENGTH(PenMemo_Body) <= 0 "
					+ "THEN 0 "
					+ "WHEN PenMemo_Drawing IS NOT NULL "
					+ "THEN 1 "
					+ "WHEN PenMemo_Drawing IS NULL "
					+ "THEN 2 "
					+ "ELSE 3 END, "
					+ "PenMemo_Title COLLATE LOCALIZED ASC";

		else if (currentSortType == SORT_TYPE.SORT_AUTOTAG_FIRST) {
			sortOrder = "CASE WHEN PenMemo_Type > 0 " + "THEN 0 "
					+ "WHEN PenMemo_Type <= 0 " + "THEN 1 "
					+ "ELSE 2 END, " + "PenMemo_Title COLLATE LOCALIZED ASC";
		}

		else
			sortOrder = "PenMemo_UpdatedTime DESC";
		return sortOrder;
	}

	/**
	 * Inflates two custom action bars. The normal one, with new, delete, list-mode and search, is
	 * shown now. The selection bar, with Done and Cancel, is kept in mDeleteActionBar for the
	 * selection modes. This must run before initLayout and setListState, which use these views.
	 */
	public void makeActionBarLayout() {
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayUseLogoEnabled(true);
		Utils.getTitleView(MemoList.this).setFocusable(false);
		Utils.getTitleView(MemoList.this).setTextColor(Color.parseColor("#FFdb9d3b"));
		Utils.getTitleView(MemoList.this).setShadowLayer(1, 0, -1,
				Color.parseColor("#FF000000"));
		Utils.getTitleView(MemoList.this).setTextSize(18f);

		mCustomActionBar = getLayoutInflater().inflate(
				R.layout.action_bar_custom_layout, null);
		android.app.ActionBar.LayoutParams lp = new android.app.ActionBar.LayoutParams(
				android.app.ActionBar.LayoutParams.WRAP_CONTENT,
				android.app.ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		newBtn = (RelativeLayout) mCustomActionBar.findViewById(R.id.list_new_btn);
		newBtn.setOnClickListener(mActionBarBtnClickListener);
		deleteBtn = (RelativeLayout) mCustomActionBar
				.findViewById(R.id.list_delete_btn);
		deleteBtn.setOnClickListener(mActionBarBtnClickListener);

		listModeBtn = (RelativeLayout) mCustomActionBar
				.findViewById(R.id.list_mode_btn);
		listModeBtn_bg = (ImageView) mCustomActionBar
				.findViewById(R.id.list_mode_btn_img);
		listModeBtn.setOnClickListener(mActionBarBtnClickListener);
		mSearchView = (SearchView) mCustomActionBar.findViewById(R.id.list_search_view);
		mSearchDim = (ImageView) mCustomActionBar.findViewById(R.id.list_search_dim);

		mSearchView.setQueryHint(getString(R.string.search));
		mSearchView.setVisibility(View.VISIBLE);
		mSearchDim.setVisibility(View.GONE);

		// The styling reaches SearchView's internal views by their framework ids (searchPart): the
		// search button, the field plate, its magnifier icon, the text field and the close button.
		LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) searchPart(mSearchView, "search_button")
				.getLayoutParams();
		lparam.width = 64;

		((ImageView) searchPart(mSearchView, "search_button")).setLayoutParams(lparam);
		((ImageView) searchPart(mSearchView, "search_button"))
				.setImageResource(R.drawable.penmemo_topmenu_ic_search);
		((ImageView) searchPart(mSearchView, "search_button"))
				.setBackgroundResource(R.drawable.drawable_actionbar_ic_bg);
		((ImageView) searchPart(mSearchView, "search_button")).setFocusable(false);
		((LinearLayout) searchPart(mSearchView, "search_plate")).setBackgroundResource(R.drawable.drawable_searchview_field);
		((ImageView) searchPart(mSearchView, "search_mag_icon")).setImageResource(R.drawable.ic_search_api_holo_light);
		((ImageView) searchPart(mSearchView, "search_mag_icon")).setFocusable(true);

		((ImageView) searchPart(mSearchView, "search_close_btn")).setImageResource(R.drawable.ic_clear_search_api_holo_light);
		((ImageView) searchPart(mSearchView, "search_close_btn")).setFocusable(true);

		// hides the soft keyboard when the search field loses focus
		searchPart(mSearchView, "search_src_text").setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) MemoList.this
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchPart(mSearchView, "search_src_text").getWindowToken(), 0);
				}
			}
		});

		// Typed search text is capped at 100 characters by SearchLengthFilter, with a toast when
		// input is cut.
		InputFilter[] filters = new InputFilter[] { new SearchLengthFilter(100) };
		((EditText) searchPart(mSearchView, "search_src_text")).setFilters(filters);

		mSearchView.setOnSearchClickListener(mSearchViewClkListener);
		mSearchView.setOnCloseListener(mSearchCloseListener);
		mSearchView.setOnQueryTextListener(mQueryTextListener);

		mActionBar.setCustomView(mCustomActionBar, lp);

		mDeleteActionBar = getLayoutInflater().inflate(R.layout.action_bar_delete,
				null);

		doneBtn = (LinearLayout) mDeleteActionBar.findViewById(R.id.done_btn);
		cancelBtn = (LinearLayout) mDeleteActionBar.findViewById(R.id.cancel_btn);
		doneBtnText = (TextView) mDeleteActionBar.findViewById(R.id.done_btn_text);
		doneBtn.setOnClickListener(deleteButtonsClkListener);

		cancelBtn.setOnClickListener(deleteButtonsClkListener);
		
		doneBtn.setEnabled(false);

		// Attach mode hides the buttons for creating and deleting memos.
		if (isAttachMode) {
			newBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);

		} else {
			newBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.VISIBLE);
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (metrics.widthPixels == 600) {
			mSearchView.setVisibility(View.GONE);
			mSearchDim.setVisibility(View.GONE);
			listModeBtn.setVisibility(View.GONE);
		} else {
			mSearchView.setVisibility(View.VISIBLE);
			mSearchDim.setVisibility(View.VISIBLE);
			listModeBtn.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Looks up a SearchView child by its framework id name in the android package. getIdentifier
	 * returns 0 for a name the platform does not define.
	 */
	static View searchPart(SearchView searchView, String name) {
		return searchView.findViewById(searchView.getResources().getIdentifier(name, "id", "android"));
	}

	/**
	 * Row id of the memo last long-pressed, set when its context menu is built and read by the
	 * long-press actions.
	 */
	private int mSelectedItemID;
	private RelativeLayout newBtn;
	private RelativeLayout deleteBtn;
	private RelativeLayout listModeBtn;
	private ImageView listModeBtn_bg;
	private GridView allGridView;
	private ListCursorAdapter allListCursorAdapter;
	private ImageView memoListBg;
	private ImageView listTopimg;
	

	/**
	 * Options menu kept from onPrepareOptionsMenu. Selection modes clear it, and hideDeleteMenu
	 * has it prepared again. It is null until the menu is first prepared.
	 */
	private Menu mMenu;
	private ActionBar mActionBar;
	private LinearLayout doneBtn;
	private LinearLayout cancelBtn;
	private TextView doneBtnText;
	private ImageView mSearchDim;
	private View mCustomActionBar;
	private SearchView mSearchView;

	private View mDeleteActionBar;
	private View mExportDummyView;
	private View mAutoSettingDummyView;

	/**
	 * Routes the context menu by its anchor view. The grid's long-press menu appears only in the
	 * normal state and outside attach mode; the export and auto-tag menus belong to their anchor
	 * views.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if (v == allGridView) {
			if (viewState == VIEW_STATE_NORMAL && !isAttachMode) {
				onCreateItemLongClickContextMenu(menu, menuInfo);
			}
		} else if (v == mExportDummyView) {
			onCreateExportContextMenu(menu, menuInfo);
		} else if(v == mAutoSettingDummyView) {
			onCreateAutoTagSettingContextMenu(menu, menuInfo);
		}
	}

	private void onCreateItemLongClickContextMenu(ContextMenu menu, ContextMenuInfo menuInfo) {
		int selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		menu.clear();
		getMenuInflater().inflate(R.menu.list_context_menu, menu);
		// The adapter's item is read as a cursor for the pressed row's id and title.
		Cursor c = (Cursor) allListCursorAdapter.getItem(selectedPosition);

		mSelectedItemID = c.getInt(Utils.ListDBQuery._ID);
		menu.setHeaderTitle(c.getString(Utils.ListDBQuery.ID_TITLE));
	}

	/**
	 * The To memo item is only ever enabled here, never disabled. After a long-press, it needs the
	 * chosen memo to have non-blank text; otherwise any listed memo with text enables it.
	 */
	private void onCreateExportContextMenu(ContextMenu menu, ContextMenuInfo menuInfo) {
		menu.clear();
		getMenuInflater().inflate(R.menu.list_export_menu, menu);
		
		menu.setHeaderTitle(R.string.export);

		if (allDataCursor != null && allDataCursor.moveToFirst()) {
			do {
				int id = allDataCursor.getInt(Utils.ListDBQuery._ID);
				String body = allDataCursor.getString(Utils.ListDBQuery.ID_BODY);
				if (isLongClickItem) {
					if (selectedItemList.contains(new Integer(id)) && body != null && body.toString().trim().length() > 0) {
						menu.findItem(R.id.contextmenu_ToMemo).setEnabled(true);
					}
				} else if (body != null && body.toString().trim().length() > 0) {
					menu.findItem(R.id.contextmenu_ToMemo).setEnabled(true);
				}
			} while (allDataCursor.moveToNext());
		}
	}

	/**
	 * The enable item is checked from AutoTagSetting.def: up to 20 bytes are read and searched for
	 * the text true. A missing or unreadable file leaves it checked. Delete auto tag is enabled
	 * when at least one memo has a component name.
	 */
	private void onCreateAutoTagSettingContextMenu(ContextMenu menu, ContextMenuInfo menuInfo) {
		menu.clear();
		getMenuInflater().inflate(R.menu.list_autotag_setting_menu, menu);
		menu.setHeaderTitle(R.string.auto_tag_setting);
		FileInputStream fio = null;
		boolean isAutotagSetting = true;
		try {
			fio = openFileInput("AutoTagSetting.def");
			byte[] buffer = new byte[20];
			fio.read(buffer);
			isAutotagSetting = new String(buffer).contains(Boolean.toString(true));
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (fio != null)
				try {
					fio.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		menu.findItem(R.id.contextmenu_EnableAutoTag).setChecked(isAutotagSetting);
		
		boolean isEnableDeleteAutoTag = false;
		if (allDataCursor != null && allDataCursor.moveToFirst()) {
			do {
				String componentName = allDataCursor.getString(Utils.ListDBQuery.ID_COMPONENT_NAME);
				if(componentName != null && componentName.length() > 0) {
					isEnableDeleteAutoTag = true;
					break;
				}
			} while (allDataCursor.moveToNext());
		}
		menu.findItem(R.id.contextmenu_DeleteAutoTag).setEnabled(isEnableDeleteAutoTag);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		// Toggles the setting and overwrites AutoTagSetting.def with true or false, the text the
		// auto-tag menu reads back.
		case R.id.contextmenu_EnableAutoTag:
			boolean isCheck = item.isChecked();
			item.setChecked(!isCheck);
			FileOutputStream fio = null;
			try {
				fio = openFileOutput("AutoTagSetting.def", Context.MODE_WORLD_READABLE);
				fio.write(Boolean.toString(!isCheck).getBytes());
				if (!isCheck)
					Toast.makeText(this, R.string.autotag_enabled, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, R.string.autotag_disabled, Toast.LENGTH_SHORT).show();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fio != null)
					try {
						fio.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			break;

		// Enters auto-tag removal as a selection mode. Select-all is enabled only when some memo
		// has a component name.
		case R.id.contextmenu_DeleteAutoTag:

			if (isSearchMode) {
				isSearchMode = false;

				sortList(currentSortType);

				setEmptyViewState();

				mSearchView.setIconified(true);
			}

			viewState = VIEW_STATE_DELETE_AUTOTAG;

			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

			android.app.ActionBar.LayoutParams lp = new android.app.ActionBar.LayoutParams(
					android.app.ActionBar.LayoutParams.WRAP_CONTENT,
					android.app.ActionBar.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT;
			lp.rightMargin = 30;
			mActionBar.setCustomView(mDeleteActionBar, lp);
			
			mActionBar.setDisplayHomeAsUpEnabled(true);

			mMenu.clear();
			TextView tv = (TextView) mDeleteActionBar.findViewById(R.id.delete_title);
			tv.setText(getString(R.string.no_memos_selected));

			doneBtnText.setText(R.string.done);
			doneBtn.setVisibility(View.VISIBLE);
			visibleSelectLayout();
			doneBtn.setEnabled(false);

			setListMode(viewState);

			selectedItemList.clear();
			
			if (typeMemoList().size() > 0)
				selectAllCheckBox.setEnabled(true);
			else
				selectAllCheckBox.setEnabled(false);

			selectAllCheckBox.setChecked(false);
			break;

		// Deletes only the long-pressed memo, after confirmation. OK replaces the selection with
		// that memo's id, deletes it, then re-applies the current search text so search results
		// stay filtered.
		case R.id.contextmenu_Delete:

			viewState = VIEW_STATE_DELETE;

			String msg = String.format(getString(R.string.delete_current_message), selectedItemList.size());

			AlertDialog.Builder dialog = new AlertDialog.Builder(MemoList.this);

			dialog.setTitle(R.string._delete);
			dialog.setIconAttribute(android.R.attr.alertDialogIcon);
			dialog.setMessage(msg);

			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					selectedItemList.clear();
					selectedItemList.add(mSelectedItemID);
					deleteCheckedItem(true);

					hideDeleteMenu();
					setListMode(VIEW_GRID);

					doSearch(mSearchView.getQuery().toString());
				}
			});

			dialog.setNegativeButton(R.string.cancel,

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideDeleteMenu();
				}

			});

			dialog.show();

			break;

		// Export from a long-press selects that memo and opens the export menu on its anchor view.
		// The chosen export then runs at once, because isLongClickItem is set.
		case R.id.contextmenu_Export:

			isLongClickItem = true;

			selectedItemList.clear();
			selectedItemList.add(mSelectedItemID);

			closeContextMenu();
			openContextMenu(mExportDummyView);
			break;

		// Share via from a long-press shares that one memo immediately through the worker in
		// deleteCheckedItem.
		case R.id.contextmenu_ShareVia:
			viewState = VIEW_STATE_SHARE;

			
			selectedItemList.clear();
			selectedItemList.add(mSelectedItemID);
			deleteCheckedItem(true);
			break;

		// From a long-press, the memo chosen via Export is rendered to the gallery at once. From
		// the options menu, this enters the gallery selection mode with Export as the Done label.
		case R.id.contextmenu_ToGallery:
			if (isLongClickItem) {
				viewState = VIEW_STATE_EXPORT_TO_GALLERY;

				deleteCheckedItem(true);
			} else {
				android.app.ActionBar.LayoutParams lp1 = new android.app.ActionBar.LayoutParams(
						android.app.ActionBar.LayoutParams.WRAP_CONTENT,
						android.app.ActionBar.LayoutParams.WRAP_CONTENT);
				lp1.gravity = Gravity.RIGHT;
				if (isSearchMode) {
					isSearchMode = false;

					sortList(currentSortType);

					setEmptyViewState();

					mSearchView.setIconified(true);
				}
				tappedExport = false;
				viewState = VIEW_STATE_EXPORT_TO_GALLERY;


				setListMode(viewState);

				lp1.rightMargin = 30;

				mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_CUSTOM);
				mActionBar.setCustomView(mDeleteActionBar, lp1);
				mActionBar.setDisplayHomeAsUpEnabled(true);


				TextView tv1 = (TextView) mDeleteActionBar
						.findViewById(R.id.delete_title);
				tv1.setText(getString(R.string.no_memos_selected));

				doneBtn.setVisibility(View.VISIBLE);
				visibleSelectLayout();
				doneBtnText.setText(R.string.export);
				doneBtnText.setContentDescription(getString(R.string.export));

				doneBtn.setEnabled(false);

				selectAllCheckBox.setEnabled(true);

				mMenu.clear();
				if (typeMemoList().size() > 0)
					selectAllCheckBox.setEnabled(true);
				else
					selectAllCheckBox.setEnabled(false);

				selectAllCheckBox.setChecked(false);

			}
			isLongClickItem = false;
			break;

		// Same split as the gallery case: a long-press sends the chosen memo's text at once, and
		// the options menu enters the export-to-memo selection mode.
		case R.id.contextmenu_ToMemo:

			if (isLongClickItem) {
				viewState = VIEW_STATE_EXPORT_TO_MEMO;

				deleteCheckedItem(true);
				hideDeleteMenu();
			} else {

				android.app.ActionBar.LayoutParams lp2 = new android.app.ActionBar.LayoutParams(
						android.app.ActionBar.LayoutParams.WRAP_CONTENT,
						android.app.ActionBar.LayoutParams.WRAP_CONTENT);
				lp2.gravity = Gravity.RIGHT;
				if (isSearchMode) {
					isSearchMode = false;

					sortList(currentSortType);

					setEmptyViewState();

					mSearchView.setIconified(true);
				}
				tappedExport = false;
				viewState = VIEW_STATE_EXPORT_TO_MEMO;
				mActionBar.setDisplayHomeAsUpEnabled(true);
				setListMode(viewState);

				lp2.rightMargin = 30;

				mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_CUSTOM);
				mActionBar.setCustomView(mDeleteActionBar, lp2);

				TextView tv2 = (TextView) mDeleteActionBar
						.findViewById(R.id.delete_title);
				tv2.setText(getString(R.string.no_memos_selected));

				doneBtn.setVisibility(View.VISIBLE);
				visibleSelectLayout();

				doneBtn.setEnabled(false);
				doneBtnText.setText(R.string.export);
				doneBtnText.setContentDescription(getString(R.string.export));

				mMenu.clear();
				if (typeMemoList().size() > 0)
					selectAllCheckBox.setEnabled(true);
				else
					selectAllCheckBox.setEnabled(false);
				selectAllCheckBox.setChecked(false);

			}
			isLongClickItem = false;
			break;
		}
		return true;

	}

	/*
	 * handles Option menu and its buttons
	 * 'Export' , 'Share via' , 'Autotag', and 'Sort by' button clicking
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		tappedExport = false;
		tappedSort = false;

		menu.clear();
		
		getMenuInflater().inflate(R.menu.list_menu, menu);
		MenuItem item = menu.findItem(R.id.listmenu_Sortby);
		SubMenu subMenu = item.getSubMenu();
		subMenu.getItem(currentSortType.ordinal()).setChecked(true);

		if (!hasMemoItem() || isListDeleteMode() > 0) {

			menu.findItem(R.id.listmenu_Sortby).setEnabled(false);
			menu.findItem(R.id.listmenu_ShareVia).setEnabled(false);
			menu.findItem(R.id.listmenu_Export).setEnabled(false);
			menu.findItem(R.id.listmenu_Print).setEnabled(false);

		}
		
		if (allDataCursor != null && !allDataCursor.isClosed()
				&& allDataCursor.getCount() == 1)
			menu.findItem(R.id.listmenu_Sortby).setEnabled(false);

		if (isAttachMode) {
			menu.removeItem(R.id.listmenu_ShareVia);
			menu.removeItem(R.id.listmenu_Export);
			menu.removeItem(R.id.listmenu_Print);
			menu.removeItem(R.id.listmenu_MemoSync);
			menu.removeItem(R.id.listmenu_AutotagSetting);

		}

		mMenu = menu;
		return true;
	}

	/**
	 * Menu actions either re-sort, open a context menu on an anchor view, or enter a selection
	 * mode that swaps in mDeleteActionBar and clears mMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		android.app.ActionBar.LayoutParams lp = new android.app.ActionBar.LayoutParams(
				android.app.ActionBar.LayoutParams.WRAP_CONTENT,
				android.app.ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		
		switch (item.getItemId()) {

		// Sync asks for a save by broadcast and posts syncRunnable after 500 ms. This case has no
		// break and continues into the home handling.
		case R.id.listmenu_MemoSync:
			mIsAleadySync = false;

			sendBroadCastToPenMemoSync();
			mHandler.postDelayed(syncRunnable, 500);
			
		// Home, shown as up during a selection, leaves that selection mode.
		case android.R.id.home:
			if (viewState != VIEW_STATE_NORMAL) {
				mActionBar.setDisplayHomeAsUpEnabled(false);
				hideDeleteMenu();
			}				
			break;

		case R.id.listmenu_Sortby:
			tappedSort = true;
			break;
			
		case R.id.sortby_date_recent:
			tappedSort = false;
			// Re-sorting and its animation run only when the sort type actually changes.
			if (currentSortType != SORT_TYPE.SORT_DATE_MOST_RECENT) {
				setSortAnimation(false, true);
				sortList(SORT_TYPE.SORT_DATE_MOST_RECENT);
			}

			break;
		case R.id.sortby_title:
			tappedSort = false;
			if (currentSortType != SORT_TYPE.SORT_TITLE) {
				setSortAnimation(false, true);
				sortList(SORT_TYPE.SORT_TITLE);
			}
			break;

		case R.id.sortby_text_first:
			tappedSort = false;
			if (currentSortType != SORT_TYPE.SORT_TEXT_FIRST) {
				setSortAnimation(true, true);
				sortList(SORT_TYPE.SORT_TEXT_FIRST);
			}
			break;
			
		case R.id.sortby_drawing_first:

			tappedSort = false;
			if (currentSortType != SORT_TYPE.SORT_DRAWING_FIRST) {
				setSortAnimation(true, true);
				sortList(SORT_TYPE.SORT_DRAWING_FIRST);
			}
			break;

		case R.id.sortby_autotag_first:
			tappedSort = false;
			if (currentSortType != SORT_TYPE.SORT_AUTOTAG_FIRST) {
				setSortAnimation(true, true);
				sortList(SORT_TYPE.SORT_AUTOTAG_FIRST);
			}

			break;

		//'Share via' button clicked
		case R.id.listmenu_ShareVia:

			// Share via ends any search, clears the selection and enters the share selection mode
			// with Share as the Done label.
			if (isSearchMode) {
				isSearchMode = false;

				sortList(currentSortType);

				setEmptyViewState();

				mSearchView.setIconified(true);
			}

			selectedItemList.clear();

			viewState = VIEW_STATE_SHARE;
			setListMode(viewState);

			lp.rightMargin = 30;

			mActionBar
					.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(mDeleteActionBar, lp);
			
			mActionBar.setDisplayHomeAsUpEnabled(true);

			TextView tv = (TextView) mDeleteActionBar
					.findViewById(R.id.delete_title);
			tv.setText(getString(R.string.no_memos_selected));

			doneBtnText.setText(R.string.share);
			doneBtnText.setContentDescription(getString(R.string.share));

			doneBtn.setVisibility(View.VISIBLE);
			visibleSelectLayout();
			doneBtn.setEnabled(false);

			selectAllCheckBox.setEnabled(true);
			selectAllCheckBox.setChecked(false);

			mMenu.clear();
			break;

		//'Export' button clicked
		case R.id.listmenu_Export:
			// Export from the options menu works on a chosen set of memos, so isLongClickItem is
			// cleared before the export menu opens.
			selectedItemList.clear();
			isLongClickItem = false;

			openContextMenu(mExportDummyView);

			break;

		//'Print' button clicked
		case R.id.listmenu_Print:

			if (isSearchMode) {
				isSearchMode = false;

				sortList(currentSortType);

				setEmptyViewState();

				mSearchView.setIconified(true);
			}
			selectedItemList.clear();

			viewState = VIEW_STATE_PRINT;
			setListMode(viewState);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

			lp.rightMargin = 30;

			mActionBar.setCustomView(mDeleteActionBar, lp);
			mActionBar.setDisplayHomeAsUpEnabled(true);

			tv = (TextView) mDeleteActionBar
					.findViewById(R.id.delete_title);
			tv.setText(getString(R.string.no_memos_selected));

			doneBtn.setVisibility(View.VISIBLE);
			visibleSelectLayout();

			doneBtnText.setText(R.string.print);
			doneBtnText.setContentDescription(getString(R.string.print));

			doneBtn.setEnabled(false);

			selectAllCheckBox.setEnabled(true);
			selectAllCheckBox.setChecked(false);

			mMenu.clear();

			// Print mode caps the selection at 10 memos, both for taps and for select-all.
			isPrintMode = true;
			break;

		// 'Autotag' button clicked
		case R.id.listmenu_AutotagSetting:
			openContextMenu(mAutoSettingDummyView);
			
			break;
		}
		return true;
	}

	/**
	 * Show animation for Sort by menu
	 */
	public void setSortAnimation(boolean isSeparate, boolean isChangeLayout) {
		float start = 0;
		float mid = 360 + 20;
		int centerX = 245 / 2;
		int centerY = 192 / 2;
		if (viewMode == VIEW_LIST) {
			centerX = getListItemSize(false) / 2;
			centerY = getListItemSize(true) / 2;

		}

		Rotate3dAnimation rot = new Rotate3dAnimation(start, mid, centerX, centerY, 0.0f,
				true);
		rot.setDuration(200);

		AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
		alphaAnim.setDuration(200);

		new GridLayoutAnimationController(rot, 0.5f, 0.0f).setDirectionPriority(GridLayoutAnimationController.PRIORITY_ROW);
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(rot);
		animSet.addAnimation(alphaAnim);
		GridLayoutAnimationController gridAnim = new GridLayoutAnimationController(
				animSet, 0.5f, 0.0f);
		gridAnim.setDirectionPriority(GridLayoutAnimationController.PRIORITY_ROW);

		allGridView.setLayoutAnimation(gridAnim);
	}

	/**
	 * True when the current cursor is open and has at least one row.
	 */
	public boolean hasMemoItem() {
		int nCount = 0;

		if (allDataCursor != null && !allDataCursor.isClosed())
			nCount = allDataCursor.getCount();

		return nCount > 0;
	}

	/**
	 * Re-runs the cursor query first, then reports whether any memo has non-blank text.
	 */
	public boolean hasTextMemoItem() {
		if (allDataCursor != null && !allDataCursor.isClosed()) {
			allDataCursor.requery();
			if (allDataCursor.moveToFirst()) {
				
				do {
					
					String body = allDataCursor.getString(Utils.ListDBQuery.ID_BODY);
					if (body != null && body.trim().length() > 0)
						return true;
				} while (allDataCursor.moveToNext());
			
			}
		}

		return false;
	}
	
	
	//Title Demo Image 
	public SpannableStringBuilder getTitleString(int num) {
		SpannableStringBuilder sb;
		// A single placeholder character carries an ImageSpan, so the result displays the
		// memo_line_1 drawable.
		sb = new SpannableStringBuilder("A");
			
			ImageSpan span  = new ImageSpan(this, R.drawable.memo_line_1);
			sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			

		return sb;
	}

	/**
	 * Same select-all sync as the tap handler, for use outside it: the box is checked only when
	 * every eligible id is selected.
	 */
	public void setListSelection() {
		int deleteMode = isListDeleteMode();
		if (deleteMode > 0) {
			
			boolean isAllCheck = true;
			ArrayList<Integer> list = typeMemoList();

			for (Integer item : list) {
				if (!selectedItemList.contains(item)) {
					selectAllCheckBox.setChecked(false);
					isAllCheck = false;
					break;
				}
			}

			if (isAllCheck && list.size() > 0)
				selectAllCheckBox.setChecked(true);
		}
	}

	/**
	 * Returns the wait message while a worker runs, and an empty string otherwise.
	 */
	public String isBusyList() {
		String msg = "";

		if (isThreadRunning)
			msg = getString(R.string.wait_dialog);

		return msg;
	}

	/**
	 * Broadcasts the INFO_MINI_SAVE action of SyncBroadCastReceiver before sync starts.
	 */
	private void sendBroadCastToPenMemoSync() {
		Intent intent = new Intent(SyncBroadCastReceiver.INFO_MINI_SAVE);
		sendBroadcast(intent);
	}

	public void setSyncFlag(boolean isSync) {
		mIsAleadySync = isSync;
	}

	/**
	 * Image-table columns read by index in getSlideInfo: 0 and 1 are the position, and 2 holds the
	 * image bytes.
	 */
	String[] projection = { "XPOS", "YPOS", "IMAGE_DATA",
			"SPRITE_INDEX", };

	/**
	 * Parses the memo's drawing XML into a slide, then fills the image sprites with their bitmaps
	 * from the image table. Null data gives an empty slide. Parse and I/O failures are printed,
	 * and the slide is returned as far as it was built, which may be empty.
	 */
	public DioSlide getSlideInfo(byte[] data, int memoID) {
		DioSlide slide = new DioSlide();

		if (data == null)
			return slide;
		try {
			SAXParserFactory parserModel = SAXParserFactory.newInstance();
			SAXParser concreteParser = parserModel.newSAXParser();
			XMLReader Reader = concreteParser.getXMLReader();
			// External entities are switched off where the parser supports these features; a
			// parser that does not support them skips the request.
			try {
				Reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				Reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not know these features
			}

			DioNoteXMLparser handler = new DioNoteXMLparser(160, true);
			Reader.setContentHandler(handler);
			InputSource inputSource = new InputSource(new ByteArrayInputStream(
					data));
			Reader.parse(inputSource);
			slide = handler.getParsedSlideData();

			Cursor c = getContentResolver()
					.query(
							PenMemoProvider.IMAGE_CONTENT_URI,
							projection,
							"PENMEMO_ID='" + memoID + "'",
							null, null);

			if (c != null) {
				if (c.moveToFirst()) {

					// Each image row is matched to sprites by exact x and y, and every image
					// sprite at that position gets the decoded bitmap.
					ArrayList<AbstractSprite> listOfSprites = slide.listOfSprites;
					int nSize = listOfSprites.size();

					do {
						int x = c.getInt(0);
						int y = c.getInt(1);

						for (int i = 0; i < nSize; i++) {
							AbstractSprite sprite = listOfSprites.get(i);
							if (sprite instanceof ImageSprite) {
								ImageSprite img = (ImageSprite) sprite;
								if (img.spritePosition.x == x
										&& img.spritePosition.y == y) {
									byte[] img_data = c.getBlob(2);

									img
											.setBitmap(BitmapFactory
													.decodeByteArray(img_data,
															0,
															img_data.length));
								}
							}
						}
					} while (c.moveToNext());

				}
				c.close();
			}

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return slide;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Events with an event time of 0 bypass the detector. onScale's synthetic cancel is built
		// that way, so it does not feed back into scaling.
		if (ev.getEventTime() != 0)
			mGestureDitector.onTouchEvent(ev);
		
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Scale factors multiply into mScale. Pinching out by 1.5 and then 1.4 gives 2.1, above 2, so
	 * the grid becomes the big grid; pinching in below 0.5 turns the big grid back. List mode
	 * never changes here. A switch first sends a cancel event to end the grid's touch handling,
	 * then rebuilds the adapter and restores its previous select mode.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		// Infinite or NaN factors are dropped so mScale stays finite.
		if (Float.isInfinite(scale) || Float.isNaN(scale)) {
			return true;
		}
		mScale *= scale;
		boolean bChangeMode = false;
		if (mScale < 0.5F) {
			if (viewMode == VIEW_GRID_BIG) {
				viewMode = viewMode ^ (VIEW_GRID_BIG);
				bChangeMode = true;
			}
		} else if (2.f < mScale) {
			if (viewMode == VIEW_GRID) {
				viewMode = viewMode | (VIEW_GRID_BIG);
				bChangeMode = true;
			}
		}
		if (bChangeMode) {
			MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL,
					0, 0, 0);
			dispatchTouchEvent(e);
			e.recycle();
	
			int selectMode = isListDeleteMode();
			
			allListCursorAdapter.setListMode(viewMode);
			setListLayout(false, false);
			
			allListCursorAdapter.setSelectMode(selectMode);
		}
				
		return true;
	}

	/**
	 * Each gesture starts from 1, so the thresholds apply to that gesture alone.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScale = 1.0f;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}	

}
