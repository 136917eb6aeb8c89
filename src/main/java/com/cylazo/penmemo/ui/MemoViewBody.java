/*
 * Shows one memo as a rendered page image inside a DioScrollView and turns touch and key input
 * into editing, link clicks, vertical scrolling and horizontal paging between memos.
 * setSelectedMemo and reloadFileInfo read the memo row from the content provider. They linkify the
 * body into a reused SpannableStringBuilder, lay it out at a fixed width, and rebuild the drawing
 * with getSlideInfo. ImageExporter then renders everything into one preview bitmap. The touch
 * listener passes every event to the parent's gesture detector. doDown, doScroll, doFling and
 * doSingleTapUp share mTouchMode, mViewStartX, mScrolling and mOnFlingCalled with the listener's
 * ACTION_UP branch. During a horizontal drag, dispatchDraw paints the parent's next view next to
 * this one, offset by the drag distance.
 */
package com.cylazo.penmemo.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.ImageExporter;
import com.cylazo.penmemo.util.MemoLinkify;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.Utils;
import com.cylazo.sketchmemo_engine.DioNoteXMLparser;
import com.cylazo.sketchmemo_engine.data.DioSlide;
import com.cylazo.sketchmemo_engine.data.LinkData;
import com.cylazo.sketchmemo_engine.widget.DioScrollView;
import com.cylazo.sketchmemo_engine.widget.ScrollThumbView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A body view owned by a MemoView. It reaches the parent's gesture detector, text paint, neighbour
 * views and header setters through mParentActivity. The horizontal and vertical touch modes are
 * bit values, tested with &, while the other modes are compared as plain numbers.
 */
public class MemoViewBody extends LinearLayout {

	    /**
	     * Selection mode, nothing selected
	     */
	    private static final int SELECTION_HIDDEN = 0;
	    /**
	     * Touch mode, nothing happens
	     */
	    private static final int TOUCH_MODE_INITIAL_STATE = 0;
	    /**
	     * Touch mode, tap or drag
	     */
	    private static final int TOUCH_MODE_DOWN = 1;
	    /**
	     * Selection mode, text selected
	     */
	    private static final int SELECTION_SELECTED = 2;
	    /**
	     * Touch mode, scrolling vertically
	     */
	    private static final int TOUCH_MODE_VSCROLL = 32;
	    /**
	     * Touch mode, scrolling horizontally
	     */
	    private static final int TOUCH_MODE_HSCROLL = 64;
	    /**
	     * Selection mode, long press
	     */
	    private static final int SELECTION_LONGPRESS = 3;

	    /**
	     * Id whose data is currently loaded. The constructor sets it to -1 so that the first
	     * reload always queries. It is compared with mMemoID so an unchanged id skips the query
	     * and rendering.
	     */
	    int mLoadedMemoID;
	    /**
	     * Memo requested for display. reloadFileInfo loads nothing unless it is greater than 0.
	     */
	    int mMemoID;
	    /**
	     * Rendered page for the loaded memo. It is shown by mImageView and drawn directly by
	     * doDraw when this body is painted as a neighbour.
	     */
	    Bitmap mPreviewBitmap;
	    /**
	     * Layout of the linkified body text that LinkTouchEvent uses to map touches to text
	     * offsets. It is null before the first load and is cleared at the start of each load.
	     */
	    private DynamicLayout mEditLayout;
	    /**
	     * Snapshot of the loaded row, null until a load succeeds. doScroll reads this field on the
	     * current and next views, so both must have loaded.
	     */
	    public MemoInfo mMemoInfo;
	    /**
	     * Body text with link spans. It is created once and then cleared and refilled on later
	     * loads, so the DynamicLayout built over it follows its content.
	     */
	    private SpannableStringBuilder mSb;

	    /**
	     * Set to SELECTION_SELECTED by a non-link press while not scrolling, and reset to
	     * SELECTION_HIDDEN by scrolls and flings.
	     */
	    private int mSelectionMode = SELECTION_HIDDEN;
	    /**
	     * TOUCH_MODE_DOWN after a press, then fixed to one scroll axis by the first scroll event.
	     * It stays there until release, fling or the next press.
	     */
	    private int mTouchMode = TOUCH_MODE_INITIAL_STATE;

	    /**
	     * Horizontal drag offset in px, computed as start x minus current x, so it is positive
	     * when the finger moves left. It is reset to 0 after each release, fling or page switch.
	     */
	    private int mViewStartX;
	    /**
	     * Last non-zero width. It is used to place the neighbour page and is passed to
	     * switchViews.
	     */
	    private int mViewWidth;
	    protected MemoView mParentActivity;

	    public ImageView mImageView;
	    public DioScrollView mScrollView;

	    private boolean mRedrawScreen;
	    /**
	     * When true, the next dispatchDraw calls remeasure with the current size. Each load sets
	     * it again.
	     */
	    private boolean mRemeasure;
	    /**
	     * True from the first scroll event until finger release or the end of a fling glide.
	     * doDown reads it to decide whether a press marks a selection.
	     */
	    private boolean mScrolling = false;
	    /**
	     * Set by doFling and cleared by doDown. It lets ACTION_UP skip its page-switch logic, so a
	     * fling is not handled twice.
	     */
	    private boolean mOnFlingCalled = false;

	    /**
	     * Invalidated after every programmatic scroll so the thumb keeps up with the scroll
	     * position.
	     */
	    private ScrollThumbView scrollThumb;
	    
	    /**
	     * The same runnable serves every fling glide. doDown removes any pending post of it, which
	     * stops a running glide.
	     */
	    private ContinueScroll mContinueScroll = new ContinueScroll();

	    /**
	     * Opens the memo in the editor when Enter is released on the scroll view.
	     */
	    private View.OnKeyListener scrollviewKeyListener = new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				
				switch (keyCode) {
				// Only ACTION_UP acts, so one press opens one editor. Every other key returns
				// false, which leaves the scroll view's default key handling in place.
				case KeyEvent.KEYCODE_ENTER:
					// once per press, on release
					if (event.getAction() != KeyEvent.ACTION_UP)
						break;
					// Uses the same edit request as doSingleTapUp: the memo's content URI with the
					// penmemo MIME type and the isFromMemoView flag. The viewer then finishes with
					// no transition animation.
					Intent intent = new Intent( Intent.ACTION_EDIT );
					intent.setDataAndType(
							ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, mMemoID),
							"application/vnd.cylazo.penmemo");
					intent.putExtra("isFromMemoView", true);
					mParentActivity.startActivity(intent);
					mParentActivity.overridePendingTransition(0, 0);
					mParentActivity.finish();
					
					handled = true;
				}
				
				return handled;
			}
		};
	    
	    /**
	     * Sends every event to the parent's gesture detector, which drives the do* methods. It
	     * returns true for cancel, down, move and up, so the scroll view's own scrolling does not
	     * run and doScroll moves it instead.
	     */
	    private View.OnTouchListener scrollOnTouchListener = new View.OnTouchListener() {

	        @Override
			public boolean onTouch(View v, MotionEvent ev) {
	            
	            boolean handled = false;
	            int action = ev.getAction();

	            switch (action) {
	                case MotionEvent.ACTION_CANCEL:
	                    mParentActivity.mGestureDetector.onTouchEvent(ev);
	                    handled = true;
	                    break;
	                    
	                case MotionEvent.ACTION_DOWN:
	                    mParentActivity.mGestureDetector.onTouchEvent(ev);
	                    handled = true;
	                    break;
	                    
	                case MotionEvent.ACTION_MOVE:
	                    mParentActivity.mGestureDetector.onTouchEvent(ev);
	                    handled = true;
	                    break;
	                    
	                case MotionEvent.ACTION_UP:
	                    mParentActivity.mGestureDetector.onTouchEvent(ev);
	                    
	                    // A fling has already switched pages or started a glide, so the release
	                    // logic is skipped.
	                    if ( mOnFlingCalled ) {
	                        handled = true;
	                        break;
	                    }
	                    
	                    // Releasing a horizontal drag switches pages when the offset exceeds 100
	                    // px. For example, mViewStartX 150 calls switchViews(true, 150, width),
	                    // while -80 only resets the offset and repaints without translation, which
	                    // snaps the page back.
	                    if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
	                        mTouchMode = TOUCH_MODE_INITIAL_STATE;
	                        // See if you have to switch window.
	                        if (Math.abs(mViewStartX) > HORIZONTAL_SCROLL_THRESHOLD) {
	                            mParentActivity.switchViews(mViewStartX > 0, mViewStartX, mViewWidth);
	                            mViewStartX = 0;
	                            handled = true;
	                            break;
	                        }
	                        invalidate();
	                        mViewStartX = 0;
	                    }
	                    // Ends the scrolling state on release and repaints.
	                    if ( mScrolling ) {
	                        mScrolling = false;
	                        invalidate();
	                    }
	                    handled = true;
	                    break;
	                // Other actions only count as handled if the gesture detector consumes them.
	                default:
	                    handled = mParentActivity.mGestureDetector.onTouchEvent(ev);
	            }
	            return handled;
	        }
	  
	    };
		
	    /**
	     * Inflates view_body and adds it as the single child. It wires the scroll view's touch and
	     * key listeners and links the scroll thumb and scroll view to each other.
	     */
	    public MemoViewBody(MemoView context) {
	        super(context);
	        mParentActivity = context;

	        // No real memo has id -1, so the first reloadFileInfo with a positive id always loads.
	        mLoadedMemoID = -1;
	        mRedrawScreen = true;
	        mRemeasure = true;

	        // Body View
	        View v = LayoutInflater.from(context).inflate(R.layout.view_body, null);
	        mScrollView = (DioScrollView) v.findViewById(R.id.bodyscroll);
	        mScrollView.setOnTouchListener(scrollOnTouchListener);
	        mScrollView.setOnKeyListener(scrollviewKeyListener);
	        
	        mImageView = (ImageView) v.findViewById(R.id.drawingbody);
	        scrollThumb = (ScrollThumbView) v.findViewById(R.id.body_scroll);
	        scrollThumb.setControlView(null, mScrollView);
	        mScrollView.mScrollThumbView = scrollThumb;

	        addView(v);

	        setClickable(true);
	        // Since API 26 a clickable view is focusable by default; focus must reach the scroll
	        // view, whose key listener handles Enter.
	        setFocusable(false);
	    }

	    /**
	     * Touches on this layout outside the scroll view go through the same listener, with a null
	     * view, which the listener ignores. super.onTouchEvent only runs for actions the listener
	     * does not consume.
	     */
	    @Override
		public boolean onTouchEvent(MotionEvent ev) {
	        if (scrollOnTouchListener.onTouch(null, ev)) {
	            return true;
	        }
	        return super.onTouchEvent(ev);
	    }

	    /**
	     * During a horizontal drag, paints the neighbour page beside this one and shifts this
	     * view's children by the drag offset. With width 720 and mViewStartX 200, the neighbour
	     * starts at x 520 and the children move to -200. With -200, the neighbour spans -520 to
	     * 200 and the children move to +200.
	     */
	    @Override
	    protected void dispatchDraw(Canvas canvas) {
	        // remeasure runs once after each load, on the first draw that follows, using the
	        // view's current size.
	        if (mRemeasure) {
	            remeasure(getWidth(), getHeight());
	            mRemeasure = false;
	        }

	        if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
	            canvas.save();
	            if (mViewStartX > 0) {
	                canvas.translate(mViewWidth - mViewStartX, 0);
	            } else {
	                canvas.translate(-(mViewWidth + mViewStartX), 0);
	            }

	            MemoViewBody view = mParentActivity.getNextView();
              // Only the neighbour's preview bitmap is painted, not its child views. Its touch
              // mode is cleared before drawing.
              view.mTouchMode = TOUCH_MODE_INITIAL_STATE;
              view.doDraw(canvas);

	            // The neighbour's translation is undone before this view's own shift is pushed.
	            // The restore after super.dispatchDraw pops that second save.
	            canvas.restore();
	            canvas.save();
	            canvas.translate(-mViewStartX, 0);
	        }
	        super.dispatchDraw(canvas);

	        if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
	            canvas.restore();
	        }
	    }

	    /**
	     * Draws only the preview bitmap at the origin, and skips a null or recycled bitmap,
	     * because drawing a recycled bitmap throws.
	     */
	    private void doDraw(Canvas canvas) {
	        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled())
	            canvas.drawBitmap(mPreviewBitmap, 0, 0, null);
	    }

	    /**
	     * The image view's minimum height is set to the body height so a short page still fills
	     * it. A non-zero width is kept for paging, and a neighbour that has no width yet is
	     * measured with the same sizes.
	     */
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	        mImageView.setMinimumHeight(h);
	        remeasure(w, h);

	        if (w != 0) {
	            mViewWidth = w;
	            MemoViewBody view = mParentActivity.getNextView();
	            if (view.getWidth() == 0) {
	                view.measure(w, h);
	            }
	        }
	    }

	    @SuppressWarnings("unused")
	    private void remeasure(int width, int height) {

	    }

	    /**
	     * Records the requested id, loads it if it changed, and repaints.
	     */
	    public void setSelectedMemo(int id, boolean ifSwitch) {
	        mMemoID = id;
	        reloadFileInfo(ifSwitch);
	        invalidate();
	    }

	    /**
	     * Queries and renders only when the id changed. The header (title, link info, theme, sync
	     * id) is pushed to the parent on every call, even when cached, so returning to a loaded
	     * page refreshes it.
	     */
	    public void reloadFileInfo(boolean ifSwitch) {
	        if (mMemoID > 0) {
	            if (mLoadedMemoID != mMemoID) {
	                Uri uri = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, mMemoID);
	                final Cursor mMemoCursor = mParentActivity.getContentResolver().query(
	                		uri,
	                		Utils.MemoDBQuery.projection, null, null, null);

	                // With no row, it returns early. The previous memo, mLoadedMemoID and the
	                // header stay unchanged.
	                if (mMemoCursor == null || !mMemoCursor.moveToFirst()) {
	                    if (mMemoCursor != null) {
	                        mMemoCursor.close();
	                    }
	                    return;
	                }

	                // All needed columns are copied into MemoInfo, so the cursor is no longer
	                // needed for text or drawing data.
	                mMemoInfo = new MemoInfo(mMemoCursor);
	                mRedrawScreen = true;
	                mRemeasure = true;
	                mEditLayout = null;
	                
	                if (mSb == null) {
	                    mSb = new SpannableStringBuilder(mMemoInfo.mBodyText);
	                } else {
	                    mSb.clear();
	                    mSb.append(mMemoInfo.mBodyText);
	                }
	                
	                // Adds the standard web, email, phone and map links, then date and time links.
	                // The memo's update time is passed along with the date links.
	                Linkify.addLinks(mSb, Linkify.ALL);
	                MemoLinkify.addLinks(mSb, MemoLinkify.DATE_TIME, this.getContext(), mMemoInfo.mUpdateTime);

						// Wraps the body at a fixed 732 px width with the parent's text paint and
						// line spacing, keeping font padding. Link hit tests depend on this layout
						// matching the rendered page.
						mEditLayout = new DynamicLayout(mSb, mParentActivity.mTextPaint,
								732, Layout.Alignment.ALIGN_NORMAL,
								1.0f, mParentActivity.mLineSpacing,
	                            true);
						// Layout.getPaint returns the paint passed in, so this sets the baseline
						// shift on the parent's shared text paint.
						mEditLayout.getPaint().baselineShift = ImageExporter.DEFAULT_LINE_SHIFT;
	                DioSlide slideData = getSlideInfo(mMemoInfo.mDrawingData, mMemoID);
	              
	                mPreviewBitmap = ImageExporter.getViewImage(mContext, slideData, mEditLayout, mMemoInfo.mThemetype);
	                mImageView.setImageBitmap(mPreviewBitmap);
	                if (mMemoCursor != null) {
	                    mMemoCursor.close();
	                }
	                // Recorded only after the page has rendered, so an early return retries the
	                // query on the next call.
	                mLoadedMemoID = mMemoID;
	            }

	            mParentActivity.setTitleText(mMemoInfo.mTitle);
	            mParentActivity.setLinkInfo(mMemoInfo.mLinkData, mMemoInfo.mUpdateTime);
	            mParentActivity.setThemeType(mMemoInfo.mThemetype);
	            mParentActivity.setSyncId(mMemoInfo.mSyncId);
	        }
	    }

	    /**
	     * A tap on a link fires the link and nothing else. Any other tap opens the editor for the
	     * parent's current view's memo, which may be a different body from this one.
	     */
	    public void doSingleTapUp(MotionEvent ev) {
	        if (!LinkTouchEvent(mSb, ev)) {
	            Intent intent = new Intent(Intent.ACTION_EDIT);
	            intent.setDataAndType(
	            		ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, mParentActivity.getCurrentView().mMemoID),
	            		"application/vnd.cylazo.penmemo");
	            intent.putExtra("isFromMemoView", true);
	            mParentActivity.startActivity(intent);
	            mParentActivity.overridePendingTransition(0, 0);
	            mParentActivity.finish();
	        }
	    }

	    public void doLongPress(MotionEvent ev) {
	    }

	    /**
	     * 100 px limit shared by three checks: page switch on release, minimum fling distance, and
	     * the header swap during a drag.
	     */
	    private static int HORIZONTAL_SCROLL_THRESHOLD = 100;
	    /**
	     * Sign of the last non-zero drag offset. When it flips, the neighbour page is prepared
	     * again for the other side.
	     */
	    private int mPreviousDirection;
	    /**
	     * Drag offset from the previous scroll event, used so the header swaps only when the
	     * offset crosses ±100, not on every event.
	     */
	    private int mPreviousDistanceX;
	    
	    /**
	     * Offsets are measured from the press point e1, not from the previous event. The first
	     * scroll after a press fixes the axis: horizontal when |dx| >= 2|dy|. For example, dx 30
	     * with dy 14 is horizontal (30 >= 28), but with dy 16 it is vertical.
	     */
	    public void doScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	            float distanceY) {
	        int deltaX = (int) e1.getX() - (int) e2.getX();
	        int deltaY = (int) e1.getY() - (int) e2.getY();

	        if (mTouchMode == TOUCH_MODE_DOWN) {
	            int absDeltaX = Math.abs(deltaX);
	            int absDeltaY = Math.abs(deltaY);

	            mPreviousDistanceX = 0;
	            mPreviousDirection = 0;
	            
	            if (absDeltaX >= 2 * absDeltaY) { 
	                mTouchMode = TOUCH_MODE_HSCROLL;
	                mViewStartX = deltaX;
	                // -mViewStartX is the finger's movement (current x minus start x), the same
	                // sign convention doFling passes to initNextView.
	                mParentActivity.initNextView(-mViewStartX);
	                mPreviousDirection = deltaX > 0 ? 1 : -1;
	            } else {
	                mTouchMode = TOUCH_MODE_VSCROLL;
	            }
	            
	           // Fixing the axis also refreshes the header from the current page.
	           MemoViewBody view = mParentActivity.getCurrentView();
	           mParentActivity.setTitleText(view.mMemoInfo.mTitle);
	           mParentActivity.setLinkInfo(view.mMemoInfo.mLinkData, view.mMemoInfo.mUpdateTime);
	           mParentActivity.setThemeType(view.mMemoInfo.mThemetype);

	        } else if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) { 
	            // already horizontal scrolling
	            mViewStartX = deltaX;
	            // A zero offset keeps the previous direction, so the neighbour is not rebuilt when
	            // the finger returns exactly to the start.
	            if (deltaX != 0) {
	                int direction = deltaX > 0 ? 1 : -1;
	                if (direction != mPreviousDirection) {
	                    // Moving direction is changed.
	                    // Prepare another view to be shown in proper direction.
	                    mParentActivity.initNextView(-mViewStartX);
	                    mPreviousDirection = direction;
	                }
	            }
	            // Crossing past +100 or -100 shows the neighbour's header once. With previous 90
	            // and now 110 it swaps; at 120 the previous value is already 110, so it does not
	            // repeat.
	            if(deltaX >= HORIZONTAL_SCROLL_THRESHOLD) {
	            	if(mPreviousDistanceX < HORIZONTAL_SCROLL_THRESHOLD) {
	            		MemoViewBody view = mParentActivity.getNextView();
	             	   	mParentActivity.setTitleText(view.mMemoInfo.mTitle);
	             	   	mParentActivity.setLinkInfo(view.mMemoInfo.mLinkData, view.mMemoInfo.mUpdateTime);
	             	   	mParentActivity.setThemeType(view.mMemoInfo.mThemetype);
	            	}
	            }
	            else if(deltaX <= -HORIZONTAL_SCROLL_THRESHOLD) {
            		if(mPreviousDistanceX > -HORIZONTAL_SCROLL_THRESHOLD) {
	            		MemoViewBody view = mParentActivity.getNextView();
	             	   	mParentActivity.setTitleText(view.mMemoInfo.mTitle);
	             	   	mParentActivity.setLinkInfo(view.mMemoInfo.mLinkData, view.mMemoInfo.mUpdateTime);
	             	   	mParentActivity.setThemeType(view.mMemoInfo.mThemetype);
	            	}
	            }
	            else {
	            	// Back within ±100, the current page's header returns. If the current view's
	            	// id differs from this body's, this body loads it.
	            	MemoViewBody view = mParentActivity.getCurrentView();
              	   	mParentActivity.setTitleText(view.mMemoInfo.mTitle);
              	   	mParentActivity.setLinkInfo(view.mMemoInfo.mLinkData, view.mMemoInfo.mUpdateTime);
              	   	mParentActivity.setThemeType(view.mMemoInfo.mThemetype);
              	   	if(view.mMemoID != mMemoID) {
              	   		mMemoID = view.mMemoID;
              	   		reloadFileInfo(false);
              	   	}
	            }
	            mPreviousDistanceX = deltaX;
	        }

	        // distanceY is the change since the previous event; positive scrolls the content down.
	        // Upward steps need a scroll position above 0. Downward steps are capped by the
	        // content left: child bottom 3000, scrollY 2000 and height 900 leave 100 px, so a 150
	        // px step scrolls 100.
	        if ((mTouchMode & TOUCH_MODE_VSCROLL) != 0) {
	            if(distanceY < 0) {
                    if (mScrollView.getScrollY() > 0) {
                        mScrollView.scrollBy(0, (int) distanceY);
                        scrollThumb.invalidate();
                    }
                }
                else if (distanceY > 0) {
                    int scrollFreeSpace = mScrollView.getHeight()
                    - mScrollView.getPaddingBottom();
         
                    int scrollAvailable = mScrollView.getChildAt(0).getBottom()
                    - mScrollView.getScrollY() - scrollFreeSpace;
         
                    if (scrollAvailable > 0) {
                        scrollAvailable = Math.min(scrollAvailable, (int)distanceY);
                        mScrollView.scrollBy(0, scrollAvailable);
                        scrollThumb.invalidate();
                    }
                }
	        }
	        // Set for both axes. It blocks doDown from marking a selection until release or until
	        // a glide ends.
	        mScrolling = true;
	        if (mSelectionMode != SELECTION_HIDDEN) {
	            mSelectionMode = SELECTION_HIDDEN;
	        }
	        invalidate();
	    }

	    /**
	     * Unlike doScroll, deltaX here is end minus start, the finger's direction. The touch mode
	     * is reset first, and mOnFlingCalled is set, so the following ACTION_UP skips its drag
	     * handling.
	     */
	    public void doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        mTouchMode = TOUCH_MODE_INITIAL_STATE;
	        mSelectionMode = SELECTION_HIDDEN;
	        mOnFlingCalled = true;
	        int deltaX = (int) e2.getX() - (int) e1.getX();
	        int absDeltaX = Math.abs(deltaX);
	        int deltaY = (int) e2.getY() - (int) e1.getY();
	        int absDeltaY = Math.abs(deltaY); 

	        // Switches pages when the fling covers at least 100 px and moves more sideways than
	        // vertically. Otherwise it starts a vertical glide.
	        if (absDeltaX >= HORIZONTAL_SCROLL_THRESHOLD && absDeltaX > absDeltaY) {
	            boolean switchForward = mParentActivity.initNextView(deltaX);
	            mParentActivity.switchViews(switchForward, mViewStartX, mViewWidth);
	            mViewStartX = 0;
	        } else {
	            // The cast applies before the division. velocityY -2400 becomes -120, which
	            // ContinueScroll caps at 60 px steps downward.
	            mContinueScroll.init((int) velocityY / 20); 

	            post(mContinueScroll);
	        }
	    }

	  

	    /**
	     * A press on a link only highlights the link. Any other press starts a gesture: the mode
	     * becomes TOUCH_MODE_DOWN so the next scroll picks an axis, and any glide in progress is
	     * stopped.
	     */
	    public void doDown(MotionEvent ev) {
	        // Link Touch Event
	        if (!LinkTouchEvent(mSb, ev)) {
	            mTouchMode = TOUCH_MODE_DOWN;
	            if (!mScrolling)
	                mSelectionMode = SELECTION_SELECTED;
	            mViewStartX = 0;
	            mOnFlingCalled = false;
	            getHandler().removeCallbacks(mContinueScroll);
	        }
	    }

	    /**
	     * Maps a press or release to a text offset in mEditLayout and handles a link span found
	     * there. It returns true only when a link was hit, and false for other actions, misses or
	     * before a layout exists.
	     */
	    public boolean LinkTouchEvent(Spannable buffer, MotionEvent event) {
	        int action = event.getAction();
	     
	        if (action == MotionEvent.ACTION_UP
	                || action == MotionEvent.ACTION_DOWN) {
	            int x = (int) event.getX();
	            int y = (int) event.getY();

	            y -= 10;
	            // the page draws the text DEFAULT_PADDING px in from its left edge
	            x -= ImageExporter.DEFAULT_PADDING;

	            // Adds the scroll offsets to turn view coordinates into page coordinates.
	            x += mScrollView.getScrollX();
	            y += mScrollView.getScrollY();

	            Layout layout = mEditLayout;
				if (layout != null) {
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
	              
					// Touches below the text or past the end of the line return false. Without
					// this check, getOffsetForHorizontal would clamp them onto the nearest
					// character.
					if (layout.getHeight() < y || layout.getLineWidth(line) < x)
					  	return false;
	         
					// Only the first span at the offset is used: release calls its onClick and
					// press selects its text. Both return true, so the caller does not open the
					// editor or start a gesture.
					ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
					if (link.length != 0) {
						if (action == MotionEvent.ACTION_UP) {
							link[0].onClick(mImageView);
						} else if (action == MotionEvent.ACTION_DOWN) {
								Selection.setSelection(buffer,
										buffer.getSpanStart(link[0]),
										buffer.getSpanEnd(link[0]));
	                      
						}
						return true;
		            } else {
		                  Selection.removeSelection(buffer);
		            }
	            }
	      }
	      return false;
	    }

	    /**
	     * Copy of one memo row, so the cursor can be closed after loading. It is an inner class
	     * because LinkData is built with the owning activity.
	     */
	    public class MemoInfo {
	        int mID;
	        String mTitle;
	        String mBodyText;
	        LinkData mLinkData;
	        int mThemetype;
	        byte[] mDrawingData;
	        long mUpdateTime;
	        String mSyncId;

	        public MemoInfo(Cursor c) {
	            mID = c.getInt(Utils.MemoDBQuery._ID);

	            mTitle = c.getString(Utils.MemoDBQuery.ID_TITLE);
	            mBodyText = c.getString(Utils.MemoDBQuery.ID_BODY);
	            mThemetype = c.getInt(Utils.MemoDBQuery.ID_THEME_TYPE);
	            mDrawingData = c.getBlob(Utils.MemoDBQuery.ID_DRAWING_DATA);
	            mUpdateTime = c.getLong(Utils.MemoDBQuery.ID_UPDATED_TIME);
	            // Link information is read from the same cursor row by LinkData.
	            mLinkData = new LinkData(mParentActivity, c);
	            mSyncId = c.getString(Utils.MemoDBQuery.ID_SYNC_ID);
	        }
	    }

	    /**
	     * Glide after a vertical fling, run on the view's thread and posted again every 30 ms.
	     * Steps keep their start size for 180 ms, then shrink by 0.7 while above 10 and by 2 once
	     * at or below 10. Starting from 60: 42, 29, 20, 14, 10, 8, 6, 4, 2, 0.
	     */
	    private class ContinueScroll implements Runnable {
	        private static final int MAX_DELTA = 60;
	        private static final long FREE_SPIN_MILLIS = 180;
	        private static final int SCROLL_REPEAT_INTERVAL = 30;
	        private static final float FRICTION_COEF = 0.7f;

	        long mFreeSpinTime;
	        int mSignDeltaY;
	        int mAbsDeltaY;
	        float mFloatDeltaY;

	        /**
	         * The sign picks the direction and the magnitude is capped at 60 px. A zero delta
	         * gives sign 0 and step 0, so the glide stops after one run.
	         */
	        public void init(int deltaY) {
	            mSignDeltaY = 0;
	            if (deltaY > 0) {
	                mSignDeltaY = 1; 
	            } else if (deltaY < 0) {
	                mSignDeltaY = -1; 
	            }
	            mAbsDeltaY = Math.abs(deltaY);
	            if (mAbsDeltaY > MAX_DELTA) {
	                mAbsDeltaY = MAX_DELTA;
	            }
	            mFloatDeltaY = mAbsDeltaY;
	            mFreeSpinTime = System.currentTimeMillis() + FREE_SPIN_MILLIS;
	        }

	        @Override
			public void run() {
	            long now = System.currentTimeMillis();
	            // Friction works on the float value, so truncation does not build up. The integer
	            // step is clamped at 0.
	            if (now > mFreeSpinTime) {
	                if (mAbsDeltaY <= 10) {
	                    mAbsDeltaY -= 2;
	                } else {
	                    mFloatDeltaY *= FRICTION_COEF;
	                    mAbsDeltaY = (int) mFloatDeltaY;
	                }
	                if (mAbsDeltaY < 0) {
	                    mAbsDeltaY = 0;
	                }
	            }
	            // Sign 1 (finger moving down) scrolls toward the top while the position is above
	            // 0. Other signs scroll down, capped by the remaining content as in doScroll.
	            if (mSignDeltaY == 1) {
	                if (mScrollView.getScrollY() > 0) {
	                    mScrollView.scrollBy(0, -mAbsDeltaY);
	                    scrollThumb.invalidate();
	                }
	            }
	            else {
	                int scrollFreeSpace = mScrollView.getHeight() - mScrollView.getPaddingBottom();
	                    
	                int scrollAvailable = mScrollView.getChildAt(0).getBottom() - mScrollView.getScrollY() - scrollFreeSpace;
	                                    
	                if (scrollAvailable > 0) { 
	                    mScrollView.scrollBy(0, Math.min(scrollAvailable, mAbsDeltaY));
	                    scrollThumb.invalidate();
	                }
	            }
	            // The glide posts again until the step reaches 0, then clears mScrolling.
	            if (mAbsDeltaY > 0) {
	                postDelayed(this, SCROLL_REPEAT_INTERVAL);
	            } else {
	                mScrolling = false;
	            }
	            invalidate();
	        }
	    }


    /**
     * Columns of the memo image table. getSlideInfo reads them by position, so x, y and image data
     * must stay first, second and third.
     */
    String[] projection =
    {
            PenMemoProvider.MemoImages.KEY_XPOS,
            PenMemoProvider.MemoImages.KEY_YPOS,
            PenMemoProvider.MemoImages.KEY_IMAGE_DATA,
            PenMemoProvider.MemoImages.KEY_SPRITE_INDEX
    };

    /**
     * Rebuilds the drawing from its XML at default density, then attaches stored image data to
     * matching image sprites. Null data returns an empty slide. A parse, IO or null failure is
     * printed and returns what slideInfo holds at that point: an empty slide if parsing failed.
     */
    public DioSlide getSlideInfo(byte[] slideData, int memoId) 
    {
        // parsing
        SAXParser concreteParser;
        XMLReader Reader;

        DioSlide slideInfo = new DioSlide();

        if (slideData == null) {
            return slideInfo;
        }

        try {
            SAXParserFactory parserModel = SAXParserFactory.newInstance();
            concreteParser = parserModel.newSAXParser();

            Reader = concreteParser.getXMLReader();
            DioNoteXMLparser handler = new DioNoteXMLparser(DisplayMetrics.DENSITY_DEFAULT, true);

            Reader.setContentHandler(handler);

            ByteArrayInputStream is = new ByteArrayInputStream(slideData);

            InputSource inputSource = new InputSource(is);
            Reader.parse(inputSource);
            slideInfo = handler.getParsedSlideData();
            
            // Selects this memo's image rows by comparing the memo id column with the id as a
            // quoted literal.
            Cursor c = mContext.getContentResolver().query(PenMemoProvider.IMAGE_CONTENT_URI, projection,  PenMemoProvider.MemoImages.KEY_PENMEMO_ID + "='"+memoId+"'", null, null);
            if (c != null)
            {
                try {
                    if (c.moveToFirst())
                    {
                        // Each row is checked against every sprite, and each ImageSprite at
                        // exactly the row's x and y gets its own decoded bitmap. More than one
                        // sprite can match the same row.
                        ArrayList<AbstractSprite> listOfSprites = slideInfo.listOfSprites;
                        int nSize = listOfSprites.size();
                        do 
                        {
                            int x = c.getInt(0);
                            int y = c.getInt(1);
                            for (int i = 0; i < nSize; i++)
                            {
                                AbstractSprite sprite = listOfSprites.get(i);
                                if (sprite instanceof ImageSprite) {
                                    ImageSprite img = (ImageSprite)sprite;
                                    if (img.spritePosition.x == x && img.spritePosition.y == y)
                                    {
                                        byte[] img_data = c.getBlob(2);
                                        img.setBitmap(BitmapFactory.decodeByteArray(img_data, 0, img_data.length));
                                    }
                                }
                            }
                        }
                        while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
            

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        return slideInfo;
    }

	}
