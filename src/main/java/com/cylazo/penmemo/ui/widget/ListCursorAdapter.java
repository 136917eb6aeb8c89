/*
 * Binds memo rows from a cursor into list, grid or large-grid item views, using a mode that also
 * picks the inflated layout, and loads each memo's thumbnail off the main thread. bindView fills
 * text, theme background and checkbox state, then looks the thumbnail up in a soft-reference cache
 * keyed by memo id. On a miss it shows a placeholder and records the ImageView as missing; unless
 * busy, it also hands an ImageDbFetcher to a shared three-thread pool. The fetcher reads and
 * decodes the blob, caches it and posts to ImageFetchHandler. The handler sets the bitmap on the
 * main thread only if the view still shows that memo.
 */
package com.cylazo.penmemo.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.cylazo.penmemo.R;
import com.cylazo.penmemo.provider.PenMemo;
import com.cylazo.penmemo.ui.MemoList;
import com.cylazo.penmemo.util.Utils;
import com.cylazo.sketchmemo_engine.data.LinkData;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ListCursorAdapter extends CursorAdapter {

	// for thumnail
	public static final int LIST_THUMB_WIDTH = 110;
	/**
	 * Size in pixels that list-mode thumbnails are scaled to in loadContactPhoto.
	 */
	public static final int LIST_THUMB_HEIGHT = 79;

	/**
	 * Backgrounds shared by all instances and indexed by the memo's theme column, so that column
	 * must be 0 to 3; getBgBitmap fills each slot once.
	 */
	public final static Drawable[] THUMB_BGIMAGE = new Drawable[4];
	public final static Drawable[] LIST_BGIMAGE = new Drawable[4];

	//For Image Loader
	private static final int FETCH_IMAGE_MSG = 1;
	/**
	 * Created lazily in sendFetchImageMessage and shut down by clearImageFetching, both under a
	 * lock on listContext; being static, it is shared by every adapter.
	 */
	private static ExecutorService sImageFetchThreadPool;
	private ImageDbFetcher mImageFetcher;

	private MemoList listContext;
	private int resource;
	private LayoutInflater mInflater;

	private static Drawable[] THUMB_BGIMAGE_L;

	private int mListMode = 0;
	/**
	 * Zero means no selection checkboxes; any other value is a MemoList view state that decides
	 * which rows may be checked.
	 */
	private int mIsSelectMode = 0;
	/**
	 * While true, bindView records missing thumbnails without starting fetches;
	 * processMissingImageItems starts them later.
	 */
	private boolean mBusy = false;

	private ArrayList<Integer> mSelectedItem = new ArrayList<Integer>();

	/**
	 * Placeholder shown until a thumbnail arrives; it is shared across instances and reloaded if
	 * it was recycled.
	 */
	private static Bitmap mBusyBmp = null;
	/**
	 * Image views still showing the placeholder; an entry leaves the set only when
	 * ImageFetchHandler sets its bitmap.
	 */
	private HashSet<ImageView> mItemsMissingImages = null;

	// For thumnail cache
	private Map<Integer, SoftReference<Bitmap>> mBitmapCache = null;
	private ImageFetchHandler mHandler;

	private SimpleDateFormat formatterA;
	private SimpleDateFormat formatterT;

	public ListCursorAdapter(Context context, Cursor c, boolean autoRequery, int listmode) {

		super(context, c, autoRequery);

		mListMode = listmode;
		if (mListMode == MemoList.VIEW_GRID) {
			resource = R.layout.item_thumnail;
		} else if (mListMode == MemoList.VIEW_GRID_BIG) {
			resource = R.layout.item_thumnail_big;
		} else {
			resource = R.layout.item_list;
		}

		if (mBusyBmp == null || mBusyBmp.isRecycled()) {
			mBusyBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.penmemo_topmenu_tab_n);
		}

		// The context must be a MemoList or this cast fails; the adapter calls back into it for
		// counts, selection, resources and queries.
		listContext = (MemoList) context;
		mInflater = LayoutInflater.from(context);
		// A concurrent map, because fetcher threads write the cache while the main thread reads
		// it; the soft references inside may be cleared by the runtime under memory pressure.
		mBitmapCache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();
		mHandler = new ImageFetchHandler();
		mItemsMissingImages = new HashSet<ImageView>();

		getBgBitmap();
	}

	public void setListMode(int listmode) {
		// Switching mode changes the layout that newView inflates, and the notify call rebinds
		// rows under the new mode.
		if (mListMode != listmode) {
			mListMode = listmode;
			if (mListMode == MemoList.VIEW_GRID) {
				resource = R.layout.item_thumnail;
			} else if (mListMode == MemoList.VIEW_GRID_BIG) {

				resource = R.layout.item_thumnail_big;
			} else {
				resource = R.layout.item_list;
			}
			notifyDataSetChanged();
		}
	}

	@Override
	protected void onContentChanged() {
		// After the cursor's content changes, the activity refreshes its memo count and list
		// selection.
		super.onContentChanged();

		//For content
		listContext.updateMemoCount();
		listContext.setListSelection();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are read by their Utils.ListDBQuery indices, the projection of the list query.

		if (cursor == null || view == null || THUMB_BGIMAGE == null) {
			return;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return;
		}
		final int mMemoID = cursor.getInt(Utils.ListDBQuery._ID);

		// Used directly as an index into the four-entry background arrays.
		final int mBgColorIndex = cursor.getInt(Utils.ListDBQuery.ID_THEME);

		if (mListMode == MemoList.VIEW_LIST) {

			holder.tvTitle.setText(cursor.getString(Utils.ListDBQuery.ID_TITLE));
			// Memo Background color

			holder.ivThumb.setBackgroundDrawable(LIST_BGIMAGE[mBgColorIndex]);

			holder.tvUpdated.setText(getItemTime(cursor.getLong(Utils.ListDBQuery.ID_UPDATED_TIME)));

			String componentName = cursor.getString(Utils.ListDBQuery.ID_COMPONENT_NAME);
			if (componentName != null && componentName.length() > 0) {

				// A link row shows its tag label unless the component name contains the launcher
				// package string; in that case the link views are hidden, as for a row with no
				// link.
				if (!componentName.contains("com.android.launcher")) {
					LinkData mlinkData = new LinkData(listContext, cursor);

					String mItemTag = mlinkData.getTagLabel(listContext);
					holder.tvLinkInfo.setText(mItemTag);
					holder.tvLinkInfo.setVisibility(View.VISIBLE);
					holder.ivLinkIcon.setVisibility(View.VISIBLE);
				} else {

					holder.tvLinkInfo.setVisibility(View.GONE);
					holder.ivLinkIcon.setVisibility(View.GONE);
				}
			} else {
				holder.tvLinkInfo.setVisibility(View.GONE);
				holder.ivLinkIcon.setVisibility(View.GONE);

			}
		} else { // LIST_THUMNAIL_S , LIST_THUMNAIL_L
			holder.ivThumb.setBackgroundDrawable(THUMB_BGIMAGE[mBgColorIndex]);
			holder.tvTitle.setText(cursor.getString(Utils.ListDBQuery.ID_TITLE));
		}

		// The tag is set before the cache lookup because the fetcher and the handler read it to
		// learn which memo the view currently shows.
		holder.ivThumb.setTag(new ThumbInfo(cursor.getPosition(), mMemoID));
		SoftReference<Bitmap> ref = mBitmapCache.get(mMemoID);
		Bitmap photo = null;
		if (ref != null) {
			photo = ref.get();
			if (photo == null) {
				// If photo has been purged, remove cache entry
				mBitmapCache.remove(mMemoID);
			}
		}

		if (photo != null) {
			holder.ivThumb.setImageBitmap(photo);
		} else {
			// A miss always records the view, so a busy period or a purged cache entry can be
			// retried later by processMissingImageItems.
			holder.ivThumb.setImageBitmap(mBusyBmp);
			mItemsMissingImages.add(holder.ivThumb);
			if (!mBusy) {
				sendFetchImageMessage(holder.ivThumb);
			}
		}

		if (mIsSelectMode > 0) {

			holder.deleteCheckBox.setVisibility(View.VISIBLE);
			holder.ivDisableBg.setVisibility(View.GONE);
			// Tag All mode
			if (mIsSelectMode == MemoList.VIEW_STATE_DELETE_AUTOTAG) {
				// In auto-tag mode only rows with a linked component can be checked; the others
				// are unchecked, disabled and dimmed.
				String componentName = cursor.getString(Utils.ListDBQuery.ID_COMPONENT_NAME);

				if (componentName != null && componentName.length() > 0) {
					holder.deleteCheckBox.setEnabled(true);
				} else {
					holder.deleteCheckBox.setChecked(false);
					holder.deleteCheckBox.setEnabled(false);
					holder.ivDisableBg.setVisibility(View.VISIBLE);
				}
			} else if (mIsSelectMode == MemoList.VIEW_STATE_EXPORT_TO_MEMO) {
				// Export mode needs a non-blank body; a body of only whitespace counts as empty.
				String value = cursor.getString(Utils.ListDBQuery.ID_BODY);
				if (value == null || value.trim().length() == 0) {
					holder.deleteCheckBox.setChecked(false);
					holder.deleteCheckBox.setEnabled(false);
					holder.ivDisableBg.setVisibility(View.VISIBLE);
				} else {
					holder.deleteCheckBox.setEnabled(true);
				}
			} else {
				holder.deleteCheckBox.setEnabled(true);
			}

			// Checked state comes from the memo ids in mSelectedItem, and only for enabled boxes,
			// so disabled rows stay unchecked.
			if (holder.deleteCheckBox.isEnabled()) {
				if (mSelectedItem.contains(mMemoID)) {
					holder.deleteCheckBox.setChecked(true);
				} else {
					holder.deleteCheckBox.setChecked(false);
				}
			}
		} else {
			// Leaving select mode re-enables the box so that a recycled view is not left disabled.
			holder.deleteCheckBox.setEnabled(true);
			holder.deleteCheckBox.setVisibility(View.GONE);
			holder.ivDisableBg.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (cursor == null) {
			return null;

		}

		ViewHolder holder = new ViewHolder();

		View view = mInflater.inflate(resource, parent, false);
		// Grid layouts have no date or link views, so those holder fields stay null and bindView
		// touches them only in list mode.
		if (mListMode == MemoList.VIEW_LIST) {
			holder.ivThumb = (ImageView) view.findViewById(R.id.list_item_thumbnail);
			holder.tvTitle = (TextView) view.findViewById(R.id.list_item_title);
			holder.tvUpdated = (TextView) view.findViewById(R.id.list_item_modified_date);
			holder.ivLinkIcon = (ImageView) view.findViewById(R.id.list_item_tag_icon);
			holder.tvLinkInfo = (TextView) view.findViewById(R.id.list_item_tag_text);
			holder.deleteCheckBox = (CheckBox) view.findViewById(R.id.list_item_checkbox);
			holder.ivDisableBg = (ImageView) view.findViewById(R.id.thumbnail_disable_bg);
		} else {

			holder.ivThumb = (ImageView) view.findViewById(R.id.thumbnail_item_thumbnail);
			holder.tvTitle = (TextView) view.findViewById(R.id.thumnail_item_text);
			holder.deleteCheckBox = (CheckBox) view.findViewById(R.id.thumbnail_item_checkbox);
			holder.ivDisableBg = (ImageView) view.findViewById(R.id.thumbnail_disable_bg);

		}
		view.setTag(holder);
		return view;
	}

	static class ViewHolder {
		private ImageView ivThumb;
		private TextView tvTitle;
		private TextView tvUpdated;

		private ImageView ivLinkIcon;
		private TextView tvLinkInfo;
		private CheckBox deleteCheckBox;
		private ImageView ivDisableBg;

	}

	public void setBusy(boolean bSet) {
		mBusy = bSet;
	}

	public void setSelectMode(int isEdit) {
		if (mIsSelectMode != isEdit) {
			mIsSelectMode = isEdit;
			notifyDataSetChanged();
		}
	}

	public int getSelectMode() {
		return mIsSelectMode;
	}

	public void addSelectedItem(ArrayList<Integer> list) {
		// Keeps the caller's list itself, so later changes to it show on the next rebind.
		mSelectedItem = list;
		notifyDataSetChanged();
	}

	final static class ThumbInfo {
		public QuickContactBadge thumbView;
		public int position;
		public int memoID;

		public ThumbInfo(int position, int memoID) {
			this.position = position;
			this.memoID = memoID;
		}
	}

	private void sendFetchImageMessage(ImageView iv) {
		ThumbInfo tag = (ThumbInfo) iv.getTag();
		if (tag == null) {
			return;
		}
		int mMemoID = tag.memoID;
		// Memo id 0 is never fetched. Each call starts a new fetcher, so a view that stays in the
		// missing set may be fetched more than once.
		if (mMemoID != 0) {
			mImageFetcher = new ImageDbFetcher(mMemoID, tag.position, iv);
			// Uses the same lock as clearImageFetching, so a shutdown cannot slip between the null
			// check and execute.
			synchronized (listContext) {
				if (sImageFetchThreadPool == null) {
					sImageFetchThreadPool = Executors.newFixedThreadPool(3);
				}
				sImageFetchThreadPool.execute(mImageFetcher);
			}
		}
		return;

	}

	//@formatter:off
	private void getBgBitmap(){
	    if(THUMB_BGIMAGE[0]==null){
	        THUMB_BGIMAGE[0] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_1);
	    }
	    if(THUMB_BGIMAGE[1]==null){
	        THUMB_BGIMAGE[1] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_2);
	    }
	    if(THUMB_BGIMAGE[2]==null){
	        THUMB_BGIMAGE[2] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_3);
	    }
	    if(THUMB_BGIMAGE[3]==null){
	        THUMB_BGIMAGE[3] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_4);
	    }
	    
	    if(LIST_BGIMAGE[0]==null){
	        LIST_BGIMAGE[0] = listContext.getResources().getDrawable(R.drawable.penmemo_list_bg_1);
	    }
	    if(LIST_BGIMAGE[1]==null){
	        LIST_BGIMAGE[1] = listContext.getResources().getDrawable(R.drawable.penmemo_list_bg_2);
	    }
	    if(LIST_BGIMAGE[2]==null){
	        LIST_BGIMAGE[2] = listContext.getResources().getDrawable(R.drawable.penmemo_list_bg_3);
	    }
	    if(LIST_BGIMAGE[3]==null){
	        LIST_BGIMAGE[3] = listContext.getResources().getDrawable(R.drawable.penmemo_list_bg_4);
	    }
	    
	    THUMB_BGIMAGE_L = new BitmapDrawable[4];
	    if(THUMB_BGIMAGE_L[0]==null){
	        THUMB_BGIMAGE_L[0] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_1_l);
	    }
	    if(THUMB_BGIMAGE_L[1]==null){
	        THUMB_BGIMAGE_L[1] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_2_l);
	    }
	    if(THUMB_BGIMAGE_L[2]==null){
	        THUMB_BGIMAGE_L[2] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_3_l);
	    }
	    if(THUMB_BGIMAGE_L[3]==null){
	        THUMB_BGIMAGE_L[3] = listContext.getResources().getDrawable(R.drawable.penmemo_thumbnail_bg_4_l);
	    }
	}
	
	public String getLinkTitle(LinkData mLinkData) {
		String mTag = "";
		if (mLinkData != null) {
			mTag = Utils.getTagInfo(listContext, mLinkData.getComponentName());
		}
		return mTag;
	}
	
	/**
	 * Compares year, month and day of month with the current date. A memo updated earlier today
	 * shows only its time; one from any other day shows its date.
	 */
	public String getItemTime(long time) {
        Date itemTime = new Date(time);
        Date today = new Date();

        if((itemTime.getYear() == today.getYear()) 
        		&& (itemTime.getMonth() == today.getMonth()) 
        		&& (itemTime.getDate() == today.getDate()) ){
            return Utils.getTime(listContext, time);
        }
        return Utils.getDate(listContext, time);
    }
	
	/**
	 * 
	 * Method name          : loadContactPhoto
	 * Method explain       : 자식 쓰레드에서 읽어와서 UI 쓰레드에 전달할 썸네일 생성 및 호출 
	 * Description          :
	 * 
	 * @param memoID
	 * @param options
	 * @return
	 */
	public Bitmap loadContactPhoto(long memoID, BitmapFactory.Options options) {
		String[] projection = { 
				PenMemo.Memos._ID,
				PenMemo.Memos.KEY_THUMB,
				 };
		// Reads only the thumbnail column for the one memo. Returns null when no row matches; when
		// decoding fails, thumb stays null and null is returned.
		Cursor c = listContext.getContentResolver().query(PenMemo.CONTENT_URI, projection, "_id='" + memoID + "'", null, null);
		try {
			Bitmap thumb = null;
			if (c != null && c.moveToFirst()) {
				try {
					// Column 1 of the projection holds the thumbnail blob. An OutOfMemoryError is
					// logged and leaves thumb null.
					byte[] b = c.getBlob(1);
					thumb = BitmapFactory.decodeByteArray(b, 0, b.length);

				} catch (OutOfMemoryError e) {
					Log.i("[CYLAZO]", "Out of Memory");
				}
				
				//It can be occur the JAVA HEAP OUT OF memory issue.
				if (mListMode == MemoList.VIEW_LIST && thumb != null) {
					// List mode scales to 110x79. The full-size bitmap is recycled once a scaled
					// copy exists; a thumbnail already of that size comes back as itself.
					Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, LIST_THUMB_WIDTH, LIST_THUMB_HEIGHT, true);
					if (scaledThumb != null && scaledThumb != thumb) {
						thumb.recycle();
						return scaledThumb;
					}					
				}
				return thumb;

			}

		} finally {
			// The cursor is closed on every path, including the returns inside the try.
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Goes through the view's list of items, fetching missing icons
	 */
	public void processMissingImageItems(AbsListView view) {
		// Resubmits a fetch for every view that is still waiting for its thumbnail.
		Iterator<ImageView> iterator = mItemsMissingImages.iterator();
		while (iterator.hasNext()) {
			sendFetchImageMessage(iterator.next());
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	
	public void clearImageFetching() {
		synchronized (listContext) {
			if (sImageFetchThreadPool != null) {
				// shutdownNow interrupts running fetchers, which check Thread.interrupted; the
				// next fetch request creates a new pool.
				sImageFetchThreadPool.shutdownNow();
				sImageFetchThreadPool = null;
			}
		}

		// Queued display messages are dropped as well, so bitmaps already fetched are not applied
		// by messages posted before this call.
		mHandler.clearImageFecthing();
	}
	
	/**
	 * clear data whenever back-key pressed
	 */
	public void clearBitmapCash() {
		// Entries are dropped, not recycled; later binds fetch the thumbnails from the database
		// again.
		mBitmapCache.clear();
	}

	private Runnable processMissingImageRunnalbe = new Runnable() {

		public void run() {
			processMissingImageItems(null);
		}
	};

	//For Background Loading -thumnail 뿌려줌 
	private class ImageFetchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (listContext.isFinishing()) {
				// Activity is finishing, just bail.
				return;
			}
			switch (msg.what) {
				case FETCH_IMAGE_MSG: {
					ImageView iv = (ImageView) msg.obj;
					if (iv == null) {
						break;
					}
					ThumbInfo tag = (ThumbInfo) iv.getTag();
					if (tag == null) {
						break;
					}
					
					int mMemoID = tag.memoID;
					
					if (mMemoID != 0) {
						// Check if the bitmap has already been fetched and returned
						SoftReference<Bitmap> photoRef = mBitmapCache.get(mMemoID);
						Bitmap photo = null;
						if (photoRef != null) {
							photo = photoRef.get();
							if (photo == null) {
								// Remove reference if photo has been purged
								mBitmapCache.remove(mMemoID);
								// Post a request to fetch all the missing icons
								mHandler.post(processMissingImageRunnalbe);
								// The view stays in the missing set, so the posted pass fetches it
								// again together with every other waiting view.
								break;
							}
							// The tag is read again under the view's lock. A view rebound to
							// another memo while loading keeps its placeholder and stays in the
							// missing set.
							synchronized (iv) {
								ThumbInfo currentTag = (ThumbInfo) iv.getTag();
								long tagMemoID = currentTag.memoID;
								
								// Check if view has moved while image was being loaded
								if (tagMemoID == mMemoID) {

									iv.setImageBitmap(photo);
									mItemsMissingImages.remove(iv);
								}
							}
						}
					}
					break;
				}
			}
		}

		public void clearImageFecthing() {
			removeMessages(FETCH_IMAGE_MSG);
		}
	}

	private class ImageDbFetcher implements Runnable {
		private ImageView mImageView;
		int mMemoID;
		int position;

		public ImageDbFetcher(int memoID, int position, ImageView imageView) {
			mMemoID = memoID;
			this.position = position;
			mImageView = imageView;
		}

		public void run() {
			// Checked before the database read so that a finishing activity or a shut-down pool
			// skips the work; Thread.interrupted also clears the flag.
			if (listContext.isFinishing() || Thread.interrupted()) {
				return; // Just exit, no cleanup necessary
			}
			Bitmap photo = null;
			try {
				photo = loadContactPhoto(mMemoID, null);
			} catch (java.lang.OutOfMemoryError e) {
			}
			// An OutOfMemoryError during loading leaves photo null, and then no message is sent.
			if (photo != null) {

				// Check if a reference to this photo is already in the cache.
				// If so, discard it.
				SoftReference<Bitmap> photoRef = mBitmapCache.get(mMemoID);
				if (photoRef != null && photoRef.get() != null) {
					photo.recycle(); // Cached version is still available, so
					// discard this one
				} else {
					// Cache the bitmap at this time
					mBitmapCache.put(mMemoID, new SoftReference<Bitmap>(photo));
				}
				if (Thread.interrupted()) {
					return; // Just exit, no need for a callback
				}
				// Post a message to trigger the display of the bitmap
				Message msg = new Message();
				// The message is sent even when the new bitmap was discarded, because the handler
				// takes the bitmap from the cache, not from the message.
				msg.what = FETCH_IMAGE_MSG;
				msg.obj = mImageView;
				mHandler.sendMessage(msg);

			}
		}
	}

}
