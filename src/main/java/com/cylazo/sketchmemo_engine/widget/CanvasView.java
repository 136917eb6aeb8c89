/*
 * Turns an EditText into a combined text and handwriting canvas. Touches in drawing, delete and
 * panning modes are routed to the shared DioDrawEngine singleton, while text mode goes to the
 * EditText itself. Each draw pass paints the slide background, the ruled-line bitmaps, image
 * sprites, engine strokes and text in a fixed order. Scrolling is kept as the left/top offset of
 * m_CanvasRect and pushed to the engine as its panning point. The engine is initialised by the
 * first changed layout, which then calls InitCanvas and setDrawingPosition; most other methods do
 * nothing until then. Slides round-trip as XML bytes through getData/setData, and image bitmaps
 * are stored as separate provider rows matched back to sprites by position.
 */
package com.cylazo.sketchmemo_engine.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.cylazo.diodraw.IBackgroundDrawable;
import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.modes.IModeState;
import com.cylazo.diodraw.modes.ModeContext;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.ui.InkMemo;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.sketchmemo_engine.DioDrawEngine;
import com.cylazo.sketchmemo_engine.DioNoteXMLparser;
import com.cylazo.sketchmemo_engine.DioNoteXmlExporter;
import com.cylazo.sketchmemo_engine.data.DioSlide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Extends EditText so typed text shares one scrolling surface with engine-drawn strokes and
 * images, and implements IBackgroundDrawable for background painting.
 */
public class CanvasView extends EditText
implements IBackgroundDrawable {
    //---- Constants
    public static final int LAND_SCREEN_HEIGHT      = 544;
    /**
     * Used by onLayout together with LAND_SCREEN_HEIGHT, both as width thresholds and as
     * screen-rect heights: a 500-wide view gets a 500x544 screen rect, and a 700-wide view gets
     * 700x1071.
     */
    public static final int PORT_SCREEN_HEIGHT      = 1071;
    /**
     * These are message codes for mHandler. In the shown code only LONG_PRESS is ever posted, and
     * SHOW_PRESS and TAP are handled as no-ops.
     */
    private static final int SHOW_PRESS = 1;
    private static final int LONG_PRESS = 2;
    private static final int TAP = 3;
	/**
	 * A long press fires at the event's down time plus TAP_TIMEOUT plus LONGPRESS_TIMEOUT, so it
	 * comes later than the system's plain long-press delay.
	 */
	private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    /**
     * These bits are tested against MotionEvent.getMetaState(). The pen bit decides which pointer
     * counts as the stylus, and the eraser bit on a pen down switches the engine to eraser mode
     * temporarily.
     */
    private static final int AMETA_PEN_ON = 0x200;
    private static final int AMETA_ERASER_ON = 0x400;
    private static final int AMETA_SIDE_SWITCH_ON = 0x800;

    //Editor
    private int mLineStartY = 0;
    /**
     * This is the pitch of the ruled lines. It is also the target height of each text line, the
     * step used when padding taps below the text with newlines, and the vertical gap left above an
     * inserted image.
     */
    public static final int LINE_HEIGHT = 45;
    /**
     * This is the canvas rect height, the default slide height, the lower bound that inserted
     * images must fit above, and the fallback height for capture bitmaps.
     */
    public static final int MAX_CANVAS_HEIGHT = 2036;

    /**
     * Tap padding never extends a line past this width. Spaces are counted as the gap divided by
     * SPACE_WIDTH, so padding from width 100 to a tap at x 300 adds (300-100)/8 = 25 spaces.
     */
    public static final int MAX_LINE_WIDTH = 728;
    private static final int SPACE_WIDTH = 8;

	/**
	 * Indexed by m_ThemeType in drawBackgroundForThumb, so only theme values 0 to 3 are valid
	 * there.
	 */
	public static final int[] PORT_BGIMAGE =
    {
        R.drawable.memo_bg_vertical_1,
        R.drawable.memo_bg_vertical_2,
        R.drawable.memo_bg_vertical_3,
        R.drawable.memo_bg_vertical_4
    };
    
    /**
     * This is compared with getImageListCapacity, which returns megabytes of bitmap memory rather
     * than a count of images. The cap is therefore about 7 MB of decoded pixels.
     */
    public static final int MAX_IMAGE_CAPACITY = 7;

    /**
     * An inserted bitmap larger than this on one side is scaled so that side becomes 600 pixels.
     */
    public static final int DEFAULT_IMAGE_SIZE = 600;
    
    //--- End of Constants
    
    //---- Enums & Interfaces
    public enum CANVAS_MODE {MODE_NONE, DRAWING_MODE, DELETE_MODE, PANNING_MODE,  TEXT_MODE};
    public enum TEXT_ATTRIBUTE {BOLD, ITALIC, UNDER_LINE};

    /**
     * Called only from the first-time branch of onLayout, that is, on the first changed layout
     * before m_bInit is set.
     */
    public interface OnLayoutListener {
        public void onLayout(boolean changed, int left, int top, int right, int bottom);
    }
    //---- End Enums & Interfaces
    
    //--- Variables
    private DioDrawEngine           m_DrawEngine = DioDrawEngine.getInstance();
    
    /**
     * Holds the slide model that is loaded into the engine. InitCanvas creates it lazily, and
     * setData, setDatafromEngine and clearScreen replace it.
     */
    private DioSlide                m_CurSlideInfo;
    /**
     * Its left/top give the current scroll offset into the drawing, and its size is the canvas
     * size. The rect is offset in place by panning, clamping and the canvasScroll methods.
     */
    private Rect                    m_CanvasRect;
    /**
     * The visible area used by setDrawingPosition to clamp and centre m_CanvasRect. Only the
     * first-time branch of onLayout sets it.
     */
    private Rect                    m_ScreenRect;
    
    /**
     * When set, events are no longer forwarded to the engine, but the post-touch listener and mode
     * restoration still run.
     */
    private boolean                 m_bIgnoreTouchEvent = false;
    
    private int                     m_PenWidth = 5;
    private int                     m_EraserWidth = 10;
    private int                     m_PenColor = Color.BLACK;
    private int                     m_BgColor = 0;
    private CANVAS_MODE             m_Mode = CANVAS_MODE.MODE_NONE;
    /**
     * InitCanvas sets this flag. It blocks the first-time branch of onLayout from running again
     * and gates setDrawingPosition.
     */
    private boolean                 m_bInit = false;
    /**
     * Shared by the long-press movement check and by panning. In panning mode these hold the last
     * pointer position used to compute deltas.
     */
    private int                     m_nOldX, m_nOldY;
    /**
     * Visible image sprites as gathered by the last makeImageList call. It is used for image
     * hit-testing, for the memory cap, and by getLastImagePosition.
     */
    private ArrayList<ImageSprite> imageList = new ArrayList<ImageSprite>();
    private OnTouchListener         m_PostTouchListener;
    private OnLayoutListener        m_OnLayoutListener;
    
    private Paint mEditPaint = null;
    //Editor
    private boolean isLongPress = false;
    
    public SettingData settingData = null;
    public int mCurrentMemoID = -1;
    
    /**
     * Pointer ids kept across events, with -1 meaning none. The first id is the finger that
     * started the gesture, and the pen id is the stylus pointer, which takes priority once seen.
     */
    int      nFirstTouchID = -1;
    int      nPenTouchID = -1;

    /**
     * True while a stylus eraser press has overridden the engine mode. mPrevMode holds the mode to
     * restore on the matching up.
     */
    boolean		m_IsAltOn = false;
    //--- End of Variables

    IModeState mPrevMode;
    
    /**
     * The column order matters: setData reads column 0 as x, column 1 as y and column 2 as the
     * image blob.
     */
    String[] projection = new String[]{PenMemoProvider.MemoImages.KEY_XPOS, PenMemoProvider.MemoImages.KEY_YPOS, PenMemoProvider.MemoImages.KEY_IMAGE_DATA, PenMemoProvider.MemoImages.KEY_SPRITE_INDEX};
    public boolean isRunActivity = true;
    
    /**
     * Line bitmaps drawn once per ruled line for themes 0, 1 and 2. initDefaultSetting loads them
     * and setDrawEditLineParameter reloads them.
     */
    private Bitmap theme1Line=null;
    private Bitmap theme2Line=null;
    private Bitmap theme3Line=null;
    private int m_ThemeType=0;
    
    /**
     * The top offset of the last getCaptureImageForThumb request. drawEditTextLineforThumb uses it
     * in place of the engine panning.
     */
    private int mCurrTop = 0;
    private boolean isFromMemoView = false;
    
    public CanvasView(Context context) {
        super(context);
        initDefaultSetting();
    }
    
    /**
     * Runs onLayout directly with the given size, so the engine is set up without waiting for a
     * real layout pass, and then runs InitCanvas.
     */
    public CanvasView(Context context, int width, int height, boolean bSet)
    {
        super(context);
        initDefaultSetting();

    	onLayout(true, 0, 0, width, height );
    	InitCanvas();
    }
            
    public CanvasView(Context context, AttributeSet attr) {
        super(context, attr);
        initDefaultSetting();
    }
    
    public CanvasView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initDefaultSetting();
    }
        
    /**
     * Setup shared by every constructor: it creates the long-press handler, fixes the text line
     * spacing, creates the line paint and bitmaps, sets the background and installs the long-click
     * flag.
     */
    private void initDefaultSetting()
    {    
    	mHandler = new keyHandler();
    	
    	// The line spacing, mEditPaint and the theme line bitmaps are set here on the view's own
    	// thread, so no layout or draw sees the paint without the bitmaps.
    	new Runnable(){
			@Override
			public void run() {
		    	 TextPaint paint = new TextPaint();
		         paint.setTextSize(getTextSize());
		        // set the line spacing with compensation for the height of the font
		        int spacing = CanvasView.LINE_HEIGHT - new DynamicLayout("\uac08\ube44", paint, 100, null, 1.0f, 0, false).getHeight();
		         
		         // The spacing is LINE_HEIGHT minus the height of a one-line layout of a sample
		         // string at the current text size. If that layout is 30 px tall, 15 px is added,
		         // so each text line occupies 45 px and lines up with the ruled lines.
		         setLineSpacing(spacing, 1.0f); 
			         
		         mEditPaint = new Paint();
		         mEditPaint.setStyle(Style.STROKE);
		         mEditPaint.setColor(0xFFCBBBA6);
		         
		         theme1Line = BitmapFactory.decodeResource(getResources(), R.drawable.penmemo_bg01_line);
    			 theme2Line= BitmapFactory.decodeResource(getResources(), R.drawable.penmemo_bg02_line);  
    			 theme3Line= BitmapFactory.decodeResource(getResources(), R.drawable.memo3_text_line_land);
			}
    	}.run();
    	
        setBackgroundResource(R.drawable.btn_p_normal);
        
        // Returning false leaves the long click unconsumed, so EditText's own long-click handling
        // still runs. The flag tells onTextTouchListener to skip tap padding for that gesture.
        setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				isLongPress  = true;
				return false;
			}
		});
    }

    /**
     * IME_ACTION_PREVIOUS moves focus to the title through the hosting InkMemo, so the context
     * must be an InkMemo; every other action gets the default handling.
     */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_PREVIOUS) {
        	((InkMemo)getContext()).setFocusTitle();
        } else {
        	super.onEditorAction(actionCode);
        }
    }
    
    public void setPostTouchListener(OnTouchListener l)
    {
        m_PostTouchListener = l;
    }
    
    public void setOnLayoutListener(OnLayoutListener l) 
    {
        m_OnLayoutListener = l;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The editing bounds and line start are reset on every layout, which overwrites any values
        // set through setDrawEditLineParameter.
        mEditStart = getPaddingLeft();
		mEditEnd = right - getPaddingRight();
		mLineStartY = 5;
		
    	// A layout exactly 10 px wide is handled specially. Its screen rect uses the real view
    	// size, and the engine receives that rect as its screen rect instead of the full canvas
    	// rect.
    	boolean isTemp = (right - left) == 10 ? true : false;
    	
        if (m_DrawEngine == null) return;
        
        // Only the first changed layout before InitCanvas runs builds the rects, initialises or
        // updates the engine and notifies the layout listener.
        if (changed && !m_bInit )
        {
            m_CanvasRect = new Rect(0, 0, DioSlide.DEFAULT_WIDTH, MAX_CANVAS_HEIGHT);
            
	        // The screen rect height depends on width: under 544 gives 544, strictly between 544
	        // and 1071 gives 1071, and anything else, including exactly 544, uses the real height.
	        if ((right - left) < LAND_SCREEN_HEIGHT)
	        {
	        	m_ScreenRect = new Rect(0, 0, right - left, LAND_SCREEN_HEIGHT);
	        }else if (((right - left) > LAND_SCREEN_HEIGHT) && ((right - left) < PORT_SCREEN_HEIGHT))
	        {
	        	m_ScreenRect = new Rect(0, 0, right - left, PORT_SCREEN_HEIGHT);
	        }else
	        {
	        	m_ScreenRect = new Rect(0, 0, right - left, bottom - top);
	        }
        	
        	if (isTemp)
        	{
    	       	m_ScreenRect = new Rect(0, 0, right - left, bottom - top);
        	}
            
            // The engine is a singleton that another view may already have initialised. In that
            // case only its screen and canvas rects are replaced, and the stored pen colour and
            // widths are not pushed.
            if(!m_DrawEngine.isInitalized())
            {
                m_DrawEngine.initialEngine(getContext(), m_CanvasRect, isTemp ? m_ScreenRect : m_CanvasRect);
                m_DrawEngine.setStrokeColor(m_PenColor);
                m_DrawEngine.setStrokeWidth(m_PenWidth);
                m_DrawEngine.setEraseWidth(m_EraserWidth);
            }else
            {
            	m_DrawEngine.setScreenRect(isTemp ? m_ScreenRect : m_CanvasRect);
                Rect rcCanvas = new Rect(m_CanvasRect);
                m_DrawEngine.setCanvasRect(rcCanvas);
            }

            // Every branch registers this view with the engine as the current view, so the last
            // view to lay out receives the engine's callbacks.
            m_DrawEngine.setCurrnetview(this);
            
            // InitCanvas must come first, because it sets m_bInit, and setDrawingPosition does
            // nothing until that flag is true.
            InitCanvas(); 
            setDrawingPosition();
            
            if (m_OnLayoutListener != null) m_OnLayoutListener.onLayout(changed, left, top, right, bottom);
        }else if(changed){
        	
        	// After the first layout, a size change resets only the engine's screen rect, to the
        	// canvas rect; m_ScreenRect keeps its first value.
        	Rect new_rect = new Rect(0, 0, right - left, bottom - top);
        	if (!new_rect.equals(m_ScreenRect))
        	{
        		m_DrawEngine.setScreenRect(m_CanvasRect);
        	}
        	m_DrawEngine.setCurrnetview(this);
        } else {
        	m_DrawEngine.setCurrnetview(this);
        }
    }

    public void onPause()
    {
    }
    
    public void onResume()
    {
    	
    }
    
    /**
     * When the window regains focus while this view has focus, the host activity is asked to
     * refresh its clipboard state and hide the soft keyboard.
     */
    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
    	super.dispatchWindowFocusChanged(hasFocus);
    	if(isFocused() && hasFocus && mContext!=null)  {
    		((InkMemo)mContext).updateClipboard();
    		((InkMemo)mContext).hideInputMethod();
    	}
    }
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
 
    	if (event == null)
    		return true;

    	int action = event.getAction();
        int state = event.getMetaState();
        int nTouchedCount = event.getPointerCount();
        int nFirstTouchIdx = -1, nPenTouchIdx = -1;

        // Touches are consumed and ignored until the engine exists and is initialised.
        if ((m_DrawEngine == null) || !m_DrawEngine.isInitalized())
            return true;
        
        if (m_Mode == CANVAS_MODE.TEXT_MODE)
        {
            return onTextTouchListener(event);
        }
        else if(m_Mode != CANVAS_MODE.MODE_NONE){
        	// Outside text and none modes, a down sends a synthetic cancel to the parent
        	// DioScrollView's intercept logic and forbids interception, so the scroll view cannot
        	// take over a stroke. The matching up allows interception again.
        	if (action == MotionEvent.ACTION_DOWN) {
                MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL,0,0,0);
                ((DioScrollView)getParent()).onInterceptTouchEvent(cancelEvent);
                cancelEvent.recycle();
        	    getParent().requestDisallowInterceptTouchEvent(true);
        	    		
        	}
            if (action == MotionEvent.ACTION_UP) {
        	    getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        
        if (action == MotionEvent.ACTION_DOWN)
            nFirstTouchID = event.getPointerId(0);

        // Find first touch ID
        for (int i = 0; i < nTouchedCount; i++) {
            if (nFirstTouchID == event.getPointerId(i)) 
                nFirstTouchIdx = i;
            if (nPenTouchID == event.getPointerId(i)) 
                nPenTouchIdx = i;
        }
        
        // If neither the tracked finger nor the pen is among this event's pointers, the engine's
        // touch index is cleared and the event is dropped.
        if ((nFirstTouchIdx == -1)&&(nPenTouchIdx == -1))
        {
        	m_DrawEngine.setTouchIdx(-1);
        	return true;
        }

        // Renewal pen touch ID
        if (((state & AMETA_PEN_ON) != 0) && (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == (MotionEvent.ACTION_POINTER_DOWN+256)
                || action == (MotionEvent.ACTION_POINTER_DOWN+512)
                || action == (MotionEvent.ACTION_POINTER_DOWN+768)
                || action == (MotionEvent.ACTION_POINTER_DOWN+1024))) {
      
            // The newest pointer becomes the pen. The extra action values are pointer-down codes
            // carrying pointer indices 1 to 4 in bits 8 and up, so ACTION_POINTER_DOWN+256 is the
            // second pointer going down.
            nPenTouchID = event.getPointerId(nTouchedCount - 1);
           
            // If a finger was already drawing when the pen touched, the engine receives a cancel
            // so the finger's partial stroke is dropped. Finger tracking is then cleared so only
            // the pen drives the engine.
            if ((nTouchedCount > 1) && (nFirstTouchIdx != -1))
            {
                MotionEvent e = MotionEvent.obtain(0, 0,  MotionEvent.ACTION_CANCEL,0,0,0);
                m_DrawEngine.onTouchEvent(e);
            }
            nFirstTouchID = -1;
            nFirstTouchIdx = -1;
            
        //Set second pen touch ID
            for (int i = 0; i < nTouchedCount; i++) {            	
                if (nPenTouchID == event.getPointerId(i))
                    nPenTouchIdx = i;
            }
        }

        if ((nPenTouchIdx == event.getActionIndex()) && (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == (MotionEvent.ACTION_POINTER_DOWN+256)
                || action == (MotionEvent.ACTION_POINTER_DOWN+512)
                || action == (MotionEvent.ACTION_POINTER_DOWN+768)
                || action == (MotionEvent.ACTION_POINTER_DOWN+1024))) {
            // A pen pointer-down is rewritten as a plain ACTION_DOWN, so the engine sees the start
            // of a single-pointer gesture even when other fingers are down.
            action = MotionEvent.ACTION_DOWN;
            event.setAction(MotionEvent.ACTION_DOWN);
        }
        if (((nFirstTouchIdx == event.getActionIndex()) || (nPenTouchIdx == event.getActionIndex())) && 
            (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP
                || action == (MotionEvent.ACTION_POINTER_UP+256)
                || action == (MotionEvent.ACTION_POINTER_UP+512)
                || action == (MotionEvent.ACTION_POINTER_UP+768)
                || action == (MotionEvent.ACTION_POINTER_UP+1024))) {
            // Likewise, the tracked pointer lifting is rewritten as ACTION_UP, which ends the
            // engine's stroke for that pointer.
            action = MotionEvent.ACTION_UP;
            event.setAction(MotionEvent.ACTION_UP);
        }

    	float nX, nY;
    	
    	// make x y
        if (nPenTouchIdx != -1)
        {
        	// The pen pointer's coordinates take priority over the finger's, and the engine is
        	// told which pointer index to read.
        	m_DrawEngine.setTouchIdx(nPenTouchIdx);
        	nX = event.getX(nPenTouchIdx);
        	nY = event.getY(nPenTouchIdx);
        }
        else if (nFirstTouchIdx != -1)
        {
        	m_DrawEngine.setTouchIdx(nFirstTouchIdx);
        	nX = event.getX(nFirstTouchIdx);
        	nY = event.getY(nFirstTouchIdx);
        }
        else
        {
        	m_DrawEngine.setTouchIdx(-1);
        	return true;
        }

        // A long press is scheduled only while the engine is not already in select mode and the
        // canvas is in drawing or panning mode, which excludes none and delete modes.
        if ((m_DrawEngine.getMode() != ModeContext.SELECT_MODE) && (m_Mode != CANVAS_MODE.MODE_NONE) && (GetMode()!= CANVAS_MODE.DELETE_MODE))
        {
            switch (action) { 
            case MotionEvent.ACTION_DOWN:
            	mHandler.removeMessages(LONG_PRESS);
                final Message msg = Message.obtain(mHandler, LONG_PRESS);
                Bundle bundle = new Bundle();                
                bundle.putFloat("pos_x", event.getX()) ;
                bundle.putFloat("pos_y", event.getY()) ;
                msg.setData(bundle);
                m_nOldX = (int)event.getX();
                m_nOldY = (int)event.getY();
                // The raw first-pointer position is kept in the message bundle, because the
                // handler later rebuilds a down event from it to hit-test images.
                mHandler.sendMessageAtTime(msg, event.getDownTime() + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
                break;
                
            case MotionEvent.ACTION_MOVE:
        		// Movement beyond 5 px on either axis cancels the pending long press, and smaller
        		// jitter keeps it alive.
        		if(Math.abs((int)event.getX() - m_nOldX) > 5 || Math.abs((int)event.getY() - m_nOldY) > 5) {
        			mHandler.removeMessages(LONG_PRESS);	
        		}
                break;
                
            default:
            	// Any action other than down or move, including up and cancel, cancels the pending
            	// long press.
            	mHandler.removeMessages(LONG_PRESS);
                break;
            }
        }
        
        if (m_Mode == CANVAS_MODE.DRAWING_MODE)
        {
			// In drawing mode, a pen down with the eraser bit set saves the current engine mode
			// and switches to eraser mode until the next up.
			if ((nPenTouchIdx != -1) && (event.getMetaState() & AMETA_ERASER_ON) != 0 && (action == MotionEvent.ACTION_DOWN))
			{
				// set Erasor mode
				mPrevMode = m_DrawEngine.getMode();
        		m_DrawEngine.setMode(ModeContext.ERASER_MODE);
        		m_IsAltOn = true;
			}
        }

        // Move events are discarded when the pen bit and pen tracking disagree, that is, when the
        // pen bit is set but no pen pointer is tracked, or when a pen pointer is tracked but the
        // bit is clear.
        if (((action == MotionEvent.ACTION_MOVE) && ((state & AMETA_PEN_ON) != 0) && (nPenTouchIdx == -1))
            || ((action == MotionEvent.ACTION_MOVE) && ((state & AMETA_PEN_ON) == 0) && (nPenTouchIdx != -1 ))
            )
            return true;
         
        // In MODE_NONE nothing reaches the engine, and the event is only passed on to the
        // post-touch listener.
        if (m_Mode == CANVAS_MODE.MODE_NONE) 
        {
        	if (m_PostTouchListener != null) 
        	{
        		m_PostTouchListener.onTouch(this, event);
            }
        	return true;
        }else if (m_Mode == CANVAS_MODE.PANNING_MODE) 
        {
        	// The delta is the old position minus the new one. A finger moving up from y 300 to
        	// 280 gives +20, so the canvas rect moves 20 px further down the drawing. Moves only
        	// repaint, and the up clamps the rect and pushes the panning to the engine through
        	// setDrawingPosition.
        	switch (action) {
            case MotionEvent.ACTION_DOWN:
                m_nOldX = (int) nX;
                m_nOldY = (int) nY;
                break;
            case MotionEvent.ACTION_MOVE:
                int nDeltaX = m_nOldX - (int) nX;
                int nDeltaY = m_nOldY - (int) nY;
                m_CanvasRect.offset(nDeltaX, nDeltaY);
                m_nOldX = (int) nX;
                m_nOldY = (int) nY;
                
                invalidate();
                break;
            case MotionEvent.ACTION_UP: 
            	int nDeltaXTemp = m_nOldX - (int) nX;
                int nDeltaYTemp = m_nOldY - (int) nY;
                m_CanvasRect.offset(nDeltaXTemp, nDeltaYTemp);
                setDrawingPosition();
                invalidate();
                break;
            default:
            	break;
        	}
        	return true;
        }
        
        if (!m_bIgnoreTouchEvent)
            m_DrawEngine.onTouchEvent(event);

        if (m_PostTouchListener != null)
            m_PostTouchListener.onTouch(this, event);

        // This restores the mode saved when the stylus eraser press began, once that gesture ends.
        if (m_IsAltOn && (action == MotionEvent.ACTION_UP))
        {
        	m_DrawEngine.setMode(mPrevMode);
        	mPrevMode = null;
        	m_IsAltOn = false;
        }

        // The stored ids are released on up, so the next down starts tracking from scratch.
        if ((event.getActionIndex() == nFirstTouchIdx)
                && (action == MotionEvent.ACTION_UP))
            nFirstTouchID = -1;

        if ((event.getActionIndex() == nPenTouchIdx)
 		   && (action == MotionEvent.ACTION_UP))
			nPenTouchID = -1;
        
        return true;    
    }
    
    /*
     * text onTouch event
     */
    private boolean onTextTouchListener(MotionEvent event)
    {
    	if (event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		isLongPress = false;
    	}
        boolean retVal = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && !isLongPress)
    	{
            final int x = (int) event.getX();
            int y = (int) event.getY();
            int lineCount = getLineCount();
            Rect r = new Rect();
            if (lineCount > 0)
            	getLineBounds(lineCount - 1, r);
            
            StringBuilder emptySpace = new StringBuilder();
            if (r.bottom < y) // 마지막줄 아래쪽으로 눌렀을 경우
            {
            	// Counts the lines needed to reach the tap. With the last line's bottom at 200 and
            	// a tap at y 300, (300-200)/45+1 = 3 newlines are appended.
            	int offset = (y - r.bottom) / LINE_HEIGHT + 1;
            	for (int i = 0; i < offset; i++)
            	{
            		emptySpace.append("\n");
            	}
            }
            
            append(emptySpace);
            
            lineCount = getLineCount();
            for (int i = 0; i < lineCount; i++)
            {
            	getLineBounds(i, r);
            	// Scans for the line whose vertical bounds contain the tap, and stops at the first
            	// match.
            	if (y > r.top)
            	{
            		if (y <= r.bottom)
            		{
            			String emptyStr = "";
            			final int fullLen = getText().toString().length();
            			final int lastOffset = getLayout().getLineEnd(i);
            			final int lineWidth = (int) getLayout().getLineWidth(i);
            			
            			// No padding is added when the tap falls inside the existing text or the
            			// line already spans MAX_LINE_WIDTH.
            			if (x <= lineWidth)
            				break;
            			
            			if (lineWidth >= MAX_LINE_WIDTH)
            				break;
            			
            			int tX = (x <= (MAX_LINE_WIDTH)) ? x : MAX_LINE_WIDTH;
            			int nCount = (tX - lineWidth)/SPACE_WIDTH;
            			if (nCount < 0)
            				break;
            			for (int j = 0; j < nCount; j++)
            			{
            				emptyStr += " ";
            			}
            			
            			// On the final line the spaces are appended at the end. Otherwise they are
            			// inserted just before the line's last character, at lastOffset-1, and the
            			// cursor is placed after them.
            			if (lastOffset >= fullLen)
            			{
            				// insert
            				append(emptyStr);            				
	            			if (getText().length() > 0)
	                			setSelection(getText().length()-1);
            			}
            			else
            			{
            				// insert
            				getText().insert(lastOffset -1, emptyStr);
                			if (getText().length() > 0)
                				setSelection(emptyStr.length() + lastOffset -1);
                			
                			// invalidate
                			invalidate();
            			}
                		
            			break;
            		}
            	}

            }
    	}
        return retVal;
	    }
    
    @Override
    protected void onDraw(Canvas canvas) {
		// The draw order is: background colour, ruled lines and image sprites, then text below the
		// strokes in non-text modes, then engine strokes, and text above the strokes in text mode.
		if ((m_DrawEngine != null) && m_DrawEngine.isInitalized()) {
	    	if (canvas== null)
	    		return;
			
	    	// The layout paint's baseline shift is set to 15 on every draw, which moves the text
	    	// baseline relative to the ruled lines.
	    	Layout l = getLayout();
			if (l != null)
				l.getPaint().baselineShift = 15;
			
		   	canvas.save();
		   	
	    	drawBackground(canvas);
		   	
		    // Draw edittext line.
			if(m_CanvasRect != null) {
				drawEditTextLine(canvas);
				m_DrawEngine.drawImageSprite(canvas, new Point(m_CanvasRect.left, m_CanvasRect.top));
			}
		    
		    if (m_Mode != CANVAS_MODE.TEXT_MODE) {
		        super.onDraw(canvas);
		    }
		    
			// Draw engine
			if ((m_DrawEngine != null) && m_DrawEngine.isInitalized())
				m_DrawEngine.onDraw(canvas);
	
			// Draw text layout
			if (m_Mode == CANVAS_MODE.TEXT_MODE) {
			    super.onDraw(canvas);
			}
		    
		   	canvas.restore();
		}
    }
    
    /**
     * Overrides the edit bounds and line origin, with the ruled lines starting 5 px below
     * lineStartY, and reloads the line bitmaps. The next layout resets these bounds.
     */
    public void setDrawEditLineParameter(int nLineStart, int width, int lineStartY/*bg line top*/)
    {
    	mEditPaint = new Paint();
		mEditPaint.setStyle(Style.STROKE);
		mEditPaint.setColor(0xFFCBBBA6);
		mEditStart = nLineStart;
		mEditEnd = nLineStart + width;
		mLineStartY = lineStartY + 5 /*bg top start*/;
		
        theme1Line = BitmapFactory.decodeResource(getResources(), R.drawable.penmemo_bg01_line);
        theme2Line= BitmapFactory.decodeResource(getResources(), R.drawable.penmemo_bg02_line);  
        theme3Line= BitmapFactory.decodeResource(getResources(), R.drawable.memo3_text_line_land);
    }
    
    /**
     * For themes 0 and 1, 46 line bitmaps are drawn 45 px apart and shifted by panning y modulo
     * 45, so they scroll with the content. With panning 100 the shift is 10, and the first line
     * lands at 5+45-10 = 40. Theme 2 draws 26 bitmaps every 101 px, and other themes draw nothing.
     */
    private void drawEditTextLine(Canvas canvas)
    {
    	int startMarginX = 34;
    	
    	if(m_DrawEngine != null) {
    		
    		if(mEditPaint != null && m_ThemeType == 0) 
        	{
        		for (int i = 1;  i <= 46; i++)
        		{
        			int startY = mLineStartY + (i*LINE_HEIGHT);
        			startY -= m_DrawEngine.getPanning().y % LINE_HEIGHT;
        			
        			canvas.drawBitmap(theme1Line, startMarginX, startY, null);
        		}
        	}
        	else if(mEditPaint != null && m_ThemeType == 1)
        	{
        		for (int i = 1;  i <= 46; i++)
        		{
        			int startY = mLineStartY + (i*LINE_HEIGHT);
        			startY -= m_DrawEngine.getPanning().y % LINE_HEIGHT;
		      		canvas.drawBitmap(theme2Line, startMarginX, startY, null);
        		}
        	}
    		else if(mEditPaint != null && m_ThemeType == 2)
    		{
    			for (int i = 0; i <= 25; i++)	
    			{
    				int startY = 4 + (i*101);
    				startY -= m_DrawEngine.getPanning().y % 101;
    				
    				canvas.drawBitmap(theme3Line, startMarginX, startY, null);
    			}
    		}
    	}
    }
    
    /**
     * Thumbnail variant: mCurrTop replaces the engine panning, and plain lines as wide as the
     * theme 1 bitmap are drawn with mEditPaint. Theme 1 also overlays its bitmap, and theme 2
     * draws nothing.
     */
    private void drawEditTextLineforThumb(Canvas canvas)
    {
    	int startMarginX = 34;
    	
    	if(m_DrawEngine != null) {
    		if(mEditPaint != null && m_ThemeType == 0) 
        	{
        		for (int i = 1;  i <= 46; i++)
        		{
        			int startY = mLineStartY + (i*LINE_HEIGHT);
        			startY -= mCurrTop% LINE_HEIGHT;
        			
        			canvas.drawLine(startMarginX, startY, theme1Line.getWidth()+startMarginX, startY, mEditPaint);
        		}
        	}
        	else if(mEditPaint != null && m_ThemeType == 1)
        	{
        		for (int i = 1;  i <= 46; i++)
        		{
        			int startY = mLineStartY + (i*LINE_HEIGHT);
        			startY -= mCurrTop% LINE_HEIGHT;

			        canvas.drawLine(startMarginX, startY, theme1Line.getWidth()+startMarginX, startY, mEditPaint);
			      	canvas.drawBitmap(theme2Line, startMarginX, startY, mEditPaint);
        		}
        	}
    	}
    }
    
    
    public void setIgnoreTouchEvent(boolean bSet)
    {
        m_bIgnoreTouchEvent = bSet;
    }
    
    /**
     * Fills a canvas-sized rect with the slide's background colour after translating by the scroll
     * offset. With top 300, the fill starts at y -300 and so covers the scrolled view.
     */
    public void drawBackground(Canvas canvas) {
    	if ((m_CurSlideInfo != null)) {
	        canvas.save();
	        
	        canvas.translate(-m_CanvasRect.left, -m_CanvasRect.top);
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	        paint.setColor(m_CurSlideInfo.mBgColor); 
	        RectF rect = new RectF(0, 0, m_CanvasRect.width(), m_CanvasRect.height()); 
	        
	        canvas.drawRect(rect, paint);
	        canvas.restore();
    	}
    }
    
    /**
     * Tiles the theme's portrait background image down the canvas until its height is covered,
     * always drawing at least one tile. The decoded bitmap is recycled afterwards, and the ruled
     * lines are drawn on top.
     */
    public void drawBackgroundForThumb(Canvas canvas){        
        if (m_CurSlideInfo == null) return;
        
        if (canvas == null || (m_DrawEngine == null) || !m_DrawEngine.isInitalized())
            return;
        
        canvas.save();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), PORT_BGIMAGE[m_ThemeType]);
        
        int nX = 0;
        int nY = 0;

        do
        {
            canvas.drawBitmap(bitmap, nX, nY, null);
            nY += bitmap.getHeight();
        } while (m_CanvasRect.height() > nY);
        bitmap.recycle(); 
        drawEditTextLine(canvas);
        
        canvas.restore();
        
    }
    
    public void drawTextLine(Canvas canvas, boolean isScaled)
    {
        if ((canvas == null) || (m_DrawEngine == null) || !m_DrawEngine.isInitalized())
            return;
        
        // Draw edittext line.
        if (isScaled)
        {
        	drawEditTextLineforThumb(canvas);
        }else
        {
        	drawEditTextLine(canvas);
        }        
    }
    
    /**
     * Gives the visible region in drawing coordinates: the engine's panning point plus the view's
     * size.
     */
    public Rect getCurrentRect()
    {
        
        if ( m_DrawEngine == null )
            return new Rect();
        
        Point p = m_DrawEngine.getPanning();
        return new Rect(p.x, p.y, p.x + getWidth(), p.y + getHeight());
    }
    
    /**
     * Creates a blank slide in the current background colour if none exists, loads it into the
     * engine with clearing, reapplies the canvas mode, recreates the line paint and marks the view
     * initialised.
     */
    private void InitCanvas()
    {
        if (m_CurSlideInfo == null)
        {
            m_CurSlideInfo = new DioSlide();
            m_CurSlideInfo.mBgColor = m_BgColor;
        }
        
        if ((m_DrawEngine != null) && m_DrawEngine.isInitalized())
        {
            m_DrawEngine.loadFromSlide(m_CurSlideInfo, true);
            updateCurrentMode();
        }
        // This memo background parameters. 
        mEditPaint = new Paint();
		mEditPaint.setStyle(Style.STROKE);
		mEditPaint.setColor(0xFFCBBBA6);
        m_bInit = true;
    }
    
    public void setSlideInfo(DioSlide sInfo)
    {
        if (sInfo != null)
        {
            // A width or height of -1 means the size is unset, so the default width and
            // MAX_CANVAS_HEIGHT are used before loading with repaint and clearing.
            if (sInfo.GetWidth() == -1 || sInfo.GetHeight() == -1)
            {
                sInfo.setSlideSize(DioSlide.DEFAULT_WIDTH, MAX_CANVAS_HEIGHT);
            }
            setSlideInfo(sInfo, true, true);
        }
    }
    
    /**
     * Reloads the slide and sets the engine panning from the negated scroll offset.
     * setDrawingPosition then clamps m_CanvasRect and, once m_bInit is set, replaces the panning
     * with the rect's left/top.
     */
    public void setSlideInfoOnResume(DioSlide sInfo)
    {
        m_CurSlideInfo = sInfo;
        if ((m_CurSlideInfo != null) && (m_DrawEngine != null) && m_DrawEngine.isInitalized())
        {
            m_DrawEngine.loadFromSlide(m_CurSlideInfo, true);
            
            m_DrawEngine.setPanning(new Point(-m_CanvasRect.left, -m_CanvasRect.top));
            setDrawingPosition();
            invalidate();
        }
    }
    
    /**
     * After loading, m_CanvasRect is taken from the engine, so the slide's size drives clamping.
     * The isClear flag is passed to the engine's loadFromSlide, and update controls whether a
     * repaint follows.
     */
    public void setSlideInfo(DioSlide sInfo, boolean update, boolean isClear)
    {
        m_CurSlideInfo = sInfo;
        if ((m_CurSlideInfo != null) && (m_DrawEngine != null) && m_DrawEngine.isInitalized())
        {
            m_DrawEngine.loadFromSlide(m_CurSlideInfo, isClear);
            m_CanvasRect = m_DrawEngine.getCanvasRect();
            setDrawingPosition();
            if(update) invalidate();
        }
    }
    
    public DioSlide getSlideInfo()
    {
        return m_CurSlideInfo;
    }
    
    /**
     * Only drawing and delete modes map to engine modes, each with its width reapplied. Panning,
     * text and none modes leave the engine mode as it was.
     */
    private void updateCurrentMode()
    {
        if (m_DrawEngine != null)
        {
            if (m_Mode == CANVAS_MODE.DRAWING_MODE)
            {
                m_DrawEngine.setMode(ModeContext.PEN_MODE);
                m_DrawEngine.setStrokeWidth(m_PenWidth);
            }
            else if (m_Mode == CANVAS_MODE.DELETE_MODE)
            {
                m_DrawEngine.setMode(ModeContext.ERASER_MODE);
                m_DrawEngine.setEraseWidth(m_EraserWidth);
            }
        }
    }
    
    public void SetMode(CANVAS_MODE mode)
    {
        m_Mode = mode;
        updateCurrentMode();
    }
    
    public CANVAS_MODE GetMode() {
    	return m_Mode;
    }
    
    /**
     * Clamps the scroll offset and then centres small canvases. For a 2036-tall canvas in a
     * 1071-tall screen, a top of 1200 exceeds 965 and is pulled back to 965. A canvas 40 px
     * narrower than the screen gets left -20, so it is centred. The result becomes the engine's
     * panning.
     */
    public void setDrawingPosition()
    {
    	int nPanOffset_x =0;
    	int nPanOffset_y =0;
    	
    	if (m_bInit == true)
    	{
	        Setting setting = Setting.getInstance();
	        
	        if (m_CanvasRect.left < 0)
	            m_CanvasRect.offset(-m_CanvasRect.left, 0);
	        if (m_CanvasRect.top < 0)
	            m_CanvasRect.offset(0, -m_CanvasRect.top);
	        
	        if (m_CanvasRect.width() > m_ScreenRect.width()
	                && m_CanvasRect.left > (m_CanvasRect.width() - m_ScreenRect.width()))
	        {
	            m_CanvasRect.offset(m_CanvasRect.width() - m_ScreenRect.width() -  m_CanvasRect.left, 0);
	        }
	        else if (m_CanvasRect.width() <= setting.getScreenWidth())
	        {
	        	m_CanvasRect.offset(-m_CanvasRect.left, 0);
	        }
	        
	        if (m_CanvasRect.height() > m_ScreenRect.height())
	        {
	            if (m_CanvasRect.top > (m_CanvasRect.height() - m_ScreenRect.height()))
	                m_CanvasRect.offset(0 ,m_CanvasRect.height() - m_ScreenRect.height() -  m_CanvasRect.top);
	        }
	        else if (m_CanvasRect.height() <= m_ScreenRect.height())
	        {
	        	m_CanvasRect.offset(0, -m_CanvasRect.top);
	        }
	        
	        if (m_CanvasRect.width() < m_ScreenRect.width())
	        {
	        	nPanOffset_x = (m_ScreenRect.width() - m_CanvasRect.width()) / 2;
	        	
                m_CanvasRect.offset(-m_CanvasRect.left, 0);
	        }
	        
	        if (m_CanvasRect.height() < m_ScreenRect.height())
	        {
	        	nPanOffset_y = (m_ScreenRect.height() - m_CanvasRect.height()) / 2;
                
                m_CanvasRect.offset(0, -m_CanvasRect.top);
	        }
	        
	        m_CanvasRect.offset(-nPanOffset_x, -nPanOffset_y);
	        
	        if (m_DrawEngine != null)
	            m_DrawEngine.setPanning(new Point(m_CanvasRect.left, m_CanvasRect.top));
    	}
    }
    
    /**
     * Panning is possible whenever the canvas rect is not contained in the screen rect, so a
     * negative centring offset also makes this true.
     */
    public boolean isPanningAble()
    {
        return !m_ScreenRect.contains(m_CanvasRect);
    }
    
    /**
     * Returns the live rect, so a caller that changes it changes this view's scroll state.
     */
    public Rect getCanvasRect()
    {
        return m_CanvasRect;
    }
    
    public int getStrokeColor()
    {
    	return m_PenColor;    	
    }
    
    /**
     * The colour is stored even before the engine is ready, so the first-time layout can push it
     * when it initialises the engine. The width setters below follow the same pattern.
     */
    public void setStrokeColor(int nColor)
    {
        if ((m_DrawEngine != null) && m_DrawEngine.isInitalized())
            m_DrawEngine.setStrokeColor(nColor);
        m_PenColor = nColor;
    }
    
    public int getStrokeWidth()
    {
    	return m_PenWidth;
    }
    
    public int getEraserWidth()
    {
    	return m_EraserWidth; 
    }
    
    public void setStrokeWidth(int nWidth)
    {
        if ((m_DrawEngine != null) && m_DrawEngine.isInitalized())
            m_DrawEngine.setStrokeWidth(nWidth);
        m_PenWidth = nWidth;
    }
    
    public void setEraserWidth(int nWidth)
    {
        if ((m_DrawEngine != null) && m_DrawEngine.isInitalized())
            m_DrawEngine.setEraseWidth(nWidth);
        m_EraserWidth = nWidth;
    }
    
    /**
     * Serialises the current slide to XML with the exporter and returns the string's bytes in the
     * platform default charset.
     */
    public byte[] getData() {
    	DioNoteXmlExporter dioNote = new DioNoteXmlExporter(DisplayMetrics.DENSITY_DEFAULT);	
    	
    	String XMLstr = dioNote.CreateSlideElement(m_CurSlideInfo);
    	
    	return XMLstr.getBytes();
    }

    /**
     * Null data gives a blank slide. Otherwise the XML is parsed into a new slide, and image rows
     * for memoID are read from the provider to restore bitmaps before the slide is loaded and the
     * pen settings are derived. Parse, I/O and null-pointer failures are only printed.
     */
    public void setData(byte[] data, int memoID){
		if(data == null){
			m_CurSlideInfo = new DioSlide();
			setSlideInfo(m_CurSlideInfo);
		} else {
			mCurrentMemoID = memoID; 
			try {
				SAXParserFactory parserModel = SAXParserFactory.newInstance();
				SAXParser concreteParser = parserModel.newSAXParser(); 
				XMLReader Reader = concreteParser.getXMLReader(); 
				DioNoteXMLparser handler = new DioNoteXMLparser(DisplayMetrics.DENSITY_DEFAULT,true);
				Reader.setContentHandler(handler);
				InputSource inputSource = new InputSource(new ByteArrayInputStream(data));
				Reader.parse(inputSource);

				m_CurSlideInfo = handler.getParsedSlideData();
				
				// retrieve image
				Cursor c = getContext().getContentResolver().query(PenMemoProvider.IMAGE_CONTENT_URI, projection, PenMemoProvider.MemoImages.KEY_PENMEMO_ID + "='"+memoID+"'", null, null);
				// Each row is matched to image sprites by exact spritePosition x and y. Every
				// sprite at that position receives a bitmap decoded from the row's blob, so a
				// position that moved between save and load restores nothing.
				if(c != null){
					if(c.moveToFirst() == true){
	    				ArrayList<AbstractSprite> listOfSprites = m_CurSlideInfo.listOfSprites;
	    				int nSize = listOfSprites.size(); 

	    				do{
	    					int x = c.getInt(0);
	    					int y = c.getInt(1);
	    					
	    					for(int i = 0; i < nSize; i++) {
	    						AbstractSprite sprite = listOfSprites.get(i);
	    						
	    						if (sprite instanceof ImageSprite) {
		    						ImageSprite img = (ImageSprite)sprite;
		    						
		    						if(img.spritePosition.x != x || img.spritePosition.y != y) continue;
									byte[] img_data = c.getBlob(2);
									img.setBitmap(BitmapFactory.decodeByteArray(img_data, 0, img_data.length)); 
	    						}
	    					}
	    				} while(c.moveToNext());
					}
				
					c.close();
				}
				
				setSlideInfo(m_CurSlideInfo);
				settingData = getSettingData();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}	
		}
	}
    
    /**
     * Takes a fresh snapshot of the engine's sprites into a new slide, then reloads it through
     * setSlideInfo and refreshes settingData.
     */
    public void setDatafromEngine() {
    	m_CurSlideInfo = new DioSlide();
    	
    	if (m_DrawEngine != null)
    	{
	        m_DrawEngine.getSlideInfo(m_CurSlideInfo);
    	}
        setSlideInfo(m_CurSlideInfo);
    	settingData = getSettingData();
    }
            
    public void clearScreen()
    {
        // Runs only when a slide exists. It replaces the slide with a blank one in the current
        // background colour and loads it with clearing.
        if(m_CurSlideInfo != null) {
            m_CurSlideInfo = new DioSlide();
            m_CurSlideInfo.mBgColor = m_BgColor;
            setSlideInfo(m_CurSlideInfo, true, true);
        }
    }
    
    
    
    public void setCanvasBGColor(int color)
    {
        // The colour is also stored in m_BgColor, so slides later created by InitCanvas and
        // clearScreen start with it.
        if(m_CurSlideInfo != null) m_CurSlideInfo.mBgColor = color;
        m_BgColor = color;
        invalidate();
    }
    
    public int getCanvasBGColor()
    {
        return m_BgColor;
    }
    
    /**
     * Takes ownership of the bitmap: it is recycled when rejected, and replaced when scaled. An
     * insert is refused once visible images hold 7 MB or more of pixels; otherwise the image is
     * scaled, placed below the lowest sprite and, in drawing mode, selected.
     */
    public void InsertImage(Bitmap currentBitmap)
    {
        if (currentBitmap == null || m_DrawEngine == null || !m_DrawEngine.isInitalized()) return;
        
        if(getImageListCapacity() >= MAX_IMAGE_CAPACITY) {
        	if(currentBitmap!=null) {
                currentBitmap.recycle();
        	}
        	if(capacityToast == null) {
            	capacityToast = Toast.makeText(getContext(), 
            			String.format(getContext().getString(R.string.cannot_insert_image), MAX_IMAGE_CAPACITY), Toast.LENGTH_SHORT);
        	}
        	capacityToast.show();
        } else {
        	final int maxBitmapsize = DEFAULT_IMAGE_SIZE;
	        int bw = currentBitmap.getWidth();
	        int bh = currentBitmap.getHeight();
	        int h;
	        int w;
	        
	        // Width is checked first. 1200x900 becomes 600x450, and 400x1000 becomes 240x600, but
	        // 800x2000 becomes 600x1500, because only the width is bounded in that case.
	        if(bw > maxBitmapsize) {
	        	h = (int)(((float)maxBitmapsize/(float)bw) * (float)bh);
	        	w = maxBitmapsize;
	        } else if(bh > maxBitmapsize) {
	        	w = (int)(((float)maxBitmapsize/(float)bh) * (float)bw);
	        	h = maxBitmapsize;
	        } else { 
	        	h = bh;
	        	w = bw;
	        }
	        
	        if(bw > maxBitmapsize) {
	        	h = (int)(((float)maxBitmapsize/(float)bw) * (float)bh);
	        	w = maxBitmapsize;
	        } else if(bh > maxBitmapsize) {
	        	w = (int)(((float)maxBitmapsize/(float)bh) * (float)bw);
	        	h = maxBitmapsize;
	        }
	        
	        // Scaling happens only when the size changed, and the original is recycled only if the
	        // scaled copy was created.
	        if(bw != w || bh != h) {
	        	Bitmap bm = Bitmap.createScaledBitmap(currentBitmap, w, h, true);
				if(bm != null) {
	                currentBitmap.recycle();
	                currentBitmap = bm;
				}
			}	        	
	        
	        ImageSprite currentImage = m_DrawEngine.createImageSprite(currentBitmap);
	        
	        if (currentImage != null)
	        {
	            // When the image does not fit above the canvas bottom, its bitmap is recycled and
	            // a cached "not enough space" toast is shown.
	            boolean isSuccess = addImageSprite(currentImage, currentBitmap);
	            if(isSuccess == false)
	            {
	                if(currentBitmap!=null)
	                    currentBitmap.recycle();
	                
	                if(lenghtToast == null){
	                	lenghtToast = Toast.makeText(getContext(), R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
	                }
	                
	                lenghtToast.show();
	            }
	            else 
	            {
	                // In drawing mode the engine switches to select mode with the new sprite
	                // selected, so it can be moved at once.
	                if (m_Mode == CANVAS_MODE.DRAWING_MODE)
	                {
	                    m_DrawEngine.setMode(ModeContext.SELECT_MODE);
	                    m_DrawEngine.setSelectedSprite();
	                }
	                invalidate();
	            }
	        }
        }
    }
    
    private Toast capacityToast, lenghtToast;
    
    /**
     * Rebuilds imageList and places the image horizontally centred on the default slide width, one
     * LINE_HEIGHT below the lowest visible sprite. With a lowest bottom of 1500 and a 600-tall
     * image, y is 1545, and 2145 ≥ 2036 rejects it. With no visible sprites the bottom is -1, so y
     * is 44.
     */
    public boolean addImageSprite(ImageSprite currentImage, Bitmap currentBitmap)
    {
        boolean isSuccess = false;
        int     mostBottomPosition = makeImageList();

        if (m_DrawEngine != null && m_DrawEngine.isInitalized())  
        {
			int x = (DioSlide.DEFAULT_WIDTH - currentBitmap.getWidth()) /2;   
            int y = mostBottomPosition + LINE_HEIGHT;
                        
            if(y + currentImage.spriteSize.y >= MAX_CANVAS_HEIGHT)
            {
                int over_y = MAX_CANVAS_HEIGHT - currentImage.spriteSize.y - 5;
            }
            else
            {
                m_DrawEngine.addSprite(currentImage, new Point(x, y), true);
                imageList.add(currentImage);
                isSuccess = true;
            }
        }
        return isSuccess;
    }
    
    /**
     * Refills imageList with the visible image sprites and returns the greatest bottom of any
     * visible sprite, strokes included. It returns -1 when nothing is visible and 0 when the
     * engine is not ready.
     */
    public int makeImageList()
    {
        imageList.clear();
        int mostBottomPosition = -1;
        if (m_DrawEngine != null && m_DrawEngine.isInitalized())  
        {
            ArrayList<AbstractSprite> sprites = m_DrawEngine.getSpriteList();
            int                     nSize = sprites.size();
            
            for (int i = 0; i < nSize; i++)
            {
                AbstractSprite sprite = sprites.get(i);
                
                if(sprite.isVisible())
                {
                    if(sprite instanceof ImageSprite)
                    {
                        imageList.add((ImageSprite)sprite);
                    }
                    int bottom = sprite.getBounds().bottom;
                    if(mostBottomPosition < bottom) 
                        mostBottomPosition = bottom;
                }
            }
        } else {
        	return 0;
        }
        return mostBottomPosition;
    }
    
    /**
     * Gives the bottom of the image last added to imageList in list order, which need not be the
     * lowest image, or 0 when the list is empty.
     */
    public int getLastImagePosition(){
    	int bottom = 0;
    	int nSize = imageList.size();
    	
    	if(nSize > 0){
    		Rect r = imageList.get(nSize -1).getBounds();
    		
    		bottom = r.bottom;
    	}
    	
    	return bottom;
    }
    
    /**
     * Converts the event position to drawing coordinates by adding the engine panning, then
     * hit-tests the images from the last makeImageList call.
     */
    public boolean isSelectImage(MotionEvent event)
    {
        if (m_DrawEngine != null)  
        {
            int x = (int)event.getX();
            int y = (int)event.getY();
            int nSize = imageList.size();
            Point p = new Point(x,y);
            
            Point p2 = m_DrawEngine.getPanning();
            p.offset(p2.x, p2.y);
            
            for(int i=0; i<nSize;i++)
            {
                ImageSprite imageSprite = imageList.get(i);
                if(imageSprite.getBounds().contains(p.x, p.y)) return true;
            }
        }
        return false;
    }
    
    public Point getPanningPoint()
    {
        return m_DrawEngine != null ? m_DrawEngine.getPanning() : new Point(); 
    }
    
    /**
     * Rewrites the event as a down in place and requests a repaint.
     */
    boolean doSingleTapUp(MotionEvent e) 
    {
        e.setAction(MotionEvent.ACTION_DOWN);
        invalidate();
        return true;
    }
    
    /**
     * True if the slide holds at least one visible image or stroke sprite.
     */
    public boolean hasSprite()
    {
        if (m_CurSlideInfo != null)
        {
        	AbstractSprite sprite = null;
            final int nSize = m_CurSlideInfo.listOfSprites.size();
            for (int i=0; i < nSize; i++)
            {
            	sprite = m_CurSlideInfo.listOfSprites.get(i);
                if (sprite.isVisible())
                {
                	if (sprite instanceof ImageSprite || sprite instanceof StrokeSprite)
                	{
                		return true;
                	}
                }
            }	        
        }
        
        return false;
    }
    
    /**
     * Inserts one provider row per visible image sprite, holding the memo id, sprite index,
     * position and a PNG of the sprite's offscreen render. Sprites that render to null are
     * skipped. setData later matches these rows by position.
     */
    public void saveImageData(int memoID){
    	if(m_CurSlideInfo == null || m_CurSlideInfo.listOfSprites == null) return ;
    	
    	ArrayList<AbstractSprite> listofsprite = m_CurSlideInfo.listOfSprites;
		int nSize = listofsprite.size();
		
		ContentValues values = new ContentValues();
		for (int i = 0; i < nSize; i++) {
			AbstractSprite sprite = listofsprite.get(i);
			if (sprite instanceof ImageSprite) {
				if(sprite.isVisible()){
					final ImageSprite imgSprite = (ImageSprite)sprite;
					values.clear();
					// insert into DB.
					values.put(PenMemoProvider.MemoImages.KEY_PENMEMO_ID, memoID);
					values.put(PenMemoProvider.MemoImages.KEY_SPRITE_INDEX, i);
					values.put(PenMemoProvider.MemoImages.KEY_XPOS, imgSprite.spritePosition.x);
					values.put(PenMemoProvider.MemoImages.KEY_YPOS, imgSprite.spritePosition.y);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					Bitmap bmp = sprite.renderOffscreen();
					if(bmp != null ){
						bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

						byte[] blob = stream.toByteArray();
						values.put(PenMemoProvider.MemoImages.KEY_IMAGE_DATA, blob);
						getContext().getContentResolver().insert(PenMemoProvider.IMAGE_CONTENT_URI, values);
						blob = null;
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
    }
    
    /**
     * Disposes the shared engine and drops this view's reference. From then on, methods that check
     * m_DrawEngine for null return early or fall back.
     */
    public void dispose() {
	if(m_DrawEngine != null)
		m_DrawEngine.dispose();
	m_DrawEngine = null;
    }

	/**
	 * A value of -1 in any field means no matching stroke was found.
	 */
	public class SettingData{
		public int penColor;
		public int penSize;
		public int penType;
		public int eraserSize;
		
		public SettingData(){
			penColor = -1;
			penSize = -1;
			penType = -1;
			eraserSize = -1;
		}
	}
	
	/**
	 * Walks the sprites from newest to oldest. Zero-colour strokes set eraserSize and the scan
	 * goes on, while the first visible stroke with a colour sets colour, size and type 0 to 3 and
	 * ends the scan. For [pen, eraser 20, eraser 30], eraserSize ends as 20 and the pen's values
	 * are returned.
	 */
	public SettingData getSettingData(){	
		SettingData data = new SettingData();
		
		if(m_CurSlideInfo != null)
		{
			AbstractSprite sprite = null;
            final int nSize = m_CurSlideInfo.listOfSprites.size();
            for (int i=nSize-1; i >= 0; i--)
            {
            	sprite = m_CurSlideInfo.listOfSprites.get(i);
                if (sprite.isVisible())
                {
                	if(sprite instanceof StrokeSprite){
                		if(((StrokeSprite) sprite).getColor() != 0){ 
    						data.penColor = ((StrokeSprite) sprite).getColor();
    						data.penSize = ((StrokeSprite) sprite).getWidth();

    						if(((StrokeSprite) sprite).getType() == StrokeSprite.Type.WRITE){
    							data.penType = 0;
    						} else if(((StrokeSprite) sprite).getType() == StrokeSprite.Type.HIGHLIGHTER){
    							data.penType = 1;
    						} else if(((StrokeSprite) sprite).getType() == StrokeSprite.Type.OUTBLUR){
    							data.penType = 2;
    						} else if(((StrokeSprite) sprite).getType() == StrokeSprite.Type.EMBOSS){
    							data.penType = 3;
    						}
    						
    						return data;
    					} else data.eraserSize = ((StrokeSprite) sprite).getWidth();
                	}
                }
            }	        
		}

		return data;
	}
	
	public int getStrokeBottom()
	{
		return m_DrawEngine == null ? 0 : m_DrawEngine.getStrokeRect().bottom;
	}

	/**
	 * Returns the newest sprite, or null when the slide has no sprites.
	 */
	public AbstractSprite getlastSprite(){
		AbstractSprite sprite = null;
		
		try{
			sprite = m_CurSlideInfo.listOfSprites.get(m_CurSlideInfo.listOfSprites.size()-1);
		}catch (IndexOutOfBoundsException e)
		{
			// no sprite yet
		}
		return sprite;
	}
	
	/**
	 * Ignored until mEditPaint exists. Themes 0 and 1 change the line colour, theme 2 keeps the
	 * previous colour, and any other value is stored but makes drawEditTextLine draw no lines.
	 */
	public void setTheme(int type){
		if(mEditPaint != null ) {
			m_ThemeType = type;
			switch(type){
			case 0:
				mEditPaint.setColor(0xFFCBBBA6);
				break;
			case 1:
				mEditPaint.setColor(0xFFB7B7B7);
				break;
			case 2:
				break;
			}
			invalidate();
		}
	}
	
    /**
     * Scrolls relatively without clamping, so the offset can pass the canvas edges until
     * setDrawingPosition runs.
     */
    public void canvasScrollBy(int x, int y) {
    	if (m_DrawEngine != null && m_DrawEngine.isInitalized()) {
    		m_CanvasRect.offset(x, y);
    		m_DrawEngine.setPanning(new Point(m_CanvasRect.left, m_CanvasRect.top));
    	}
	}
    
    /**
     * Moves to an absolute offset, also without clamping, by first returning the rect to the
     * origin.
     */
    public void canvasScrollTo(int x, int y) {
    	if (m_DrawEngine != null && m_DrawEngine.isInitalized()) {
    		m_CanvasRect.offset(-m_CanvasRect.left, -m_CanvasRect.top);
    		m_CanvasRect.offset(x, y);
    		m_DrawEngine.setPanning(new Point(x, y));
    	}
	}

    /**
     * Delegates to the engine with RGB_565. Without an initialised engine it returns a blank
     * ARGB_8888 bitmap, with width or height of 0 or less replaced by the default slide width or
     * MAX_CANVAS_HEIGHT.
     */
    public Bitmap getCaptureImage(int w, int h, int top, Layout textLayout, int topPadding/*padding*/, boolean isDrawLine) {
    	if(m_DrawEngine != null && m_DrawEngine.isInitalized())
	    {
	    	return m_DrawEngine.getCaptureImage(this, w, h, top, textLayout, topPadding, isDrawLine, Bitmap.Config.RGB_565);
	    }
    	
    	return Bitmap.createBitmap(w<=0?DioSlide.DEFAULT_WIDTH:w, h<=0?MAX_CANVAS_HEIGHT:h, Bitmap.Config.ARGB_8888);
	}
    
    public Bitmap getCaptureImage(Bitmap bitmap, int top, DynamicLayout textLayout, int topPadding, boolean isDrawLine, Bitmap.Config config) {
    	Bitmap retBitmap;
    	if((m_DrawEngine != null) && m_DrawEngine.isInitalized())
	    {
    		// The caller's bitmap is drawn into only when the engine is ready. Otherwise a new
    		// blank default-size bitmap is returned instead.
    		retBitmap = m_DrawEngine.getCaptureImage(this, bitmap, top, textLayout, topPadding, isDrawLine, config);
	    }else
	    {
	    	
	    	int width = DioSlide.DEFAULT_WIDTH;
	    	int height = MAX_CANVAS_HEIGHT;
	    	retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    }

    	return retBitmap;
	}
    
    public Bitmap getCaptureImageForThumb(int w, int h, int top, Layout textLayout, int topPadding, boolean isDrawLine) {
    	// Stores top before capturing, so a thumbnail drawn with scaled lines offsets its ruled
    	// lines by the same amount.
    	mCurrTop = top;
    	if((m_DrawEngine != null) && m_DrawEngine.isInitalized())
	    {
	    	return m_DrawEngine.getCaptureImage(this, w, h, top, textLayout, topPadding, isDrawLine, Bitmap.Config.ARGB_8888);
	    }
    	
    	return Bitmap.createBitmap(w<=0?DioSlide.DEFAULT_WIDTH:w, h<=0?MAX_CANVAS_HEIGHT:h, Bitmap.Config.ARGB_8888);
	}
    
	public Bitmap getCaptureImage(int w, int h, int top, Layout textLayout, int padding, boolean isDrawLine, Bitmap.Config config) {
	    	if((m_DrawEngine != null) && m_DrawEngine.isInitalized())
		    {
		    	return m_DrawEngine.getCaptureImage(this, w, h, top, textLayout, padding, isDrawLine, config);
		    }
	    	
	    	return Bitmap.createBitmap(w<=0?DioSlide.DEFAULT_WIDTH:w, h<=0?MAX_CANVAS_HEIGHT:h, Bitmap.Config.ARGB_8888);
	}
    
    public void cancelDrawing() {
    	if((m_DrawEngine != null) && m_DrawEngine.isInitalized()) {
    		m_DrawEngine.cancelDrawing();
    	}
    }
    
    public void setIsFromMemoView(boolean _isFromMemoView) {
    	isFromMemoView = _isFromMemoView;
    }
    
    /**
     * Sums getByteCount of the non-recycled bitmaps and truncates to whole megabytes. A 600x450
     * ARGB_8888 image is 1,080,000 bytes, so seven of them give 7 and block the next insert.
     */
    public int getImageListCapacity() {
    	float capaity = 0;
    	if(imageList != null) {
    		for(int i=0; i<imageList.size(); i++) {
    			if(imageList.get(i).getBitmap() != null && !imageList.get(i).getBitmap().isRecycled())
    				capaity += imageList.get(i).getBitmap().getByteCount();
    		}
    		return (int) (capaity / 1024 / 1024);
    	} else 
    		return 0;
    }
    /**
     * Horizontal editing bounds, set by onLayout and setDrawEditLineParameter.
     */
    private int      mEditStart;
    private int      mEditEnd;
    /**
     * Handles the delayed long press. It rebuilds a down event at the stored position; if that
     * lands on an image, the engine's current gesture is cancelled and the down is replayed in
     * select mode so the image is picked up. Otherwise control falls through to the TAP no-op. Any
     * unknown message code throws.
     */
    private class keyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
           	switch (msg.what) { 
	            case SHOW_PRESS:
	                break;

                case LONG_PRESS:
                	if(m_DrawEngine == null)
                		break;
                	
                	Bundle data = msg.getData();
               		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, data.getFloat("pos_x"), data.getFloat("pos_y"),0);  
               		
                    if(isSelectImage(event)){
	                	event.setAction(MotionEvent.ACTION_CANCEL);	
	                    m_DrawEngine.onTouchEvent(event);
	
	    				m_DrawEngine.setMode(ModeContext.SELECT_MODE);
	                    event.setAction(MotionEvent.ACTION_DOWN);
	                    m_DrawEngine.onTouchEvent(event);	                                                                                        

	                    break;
                    } 		    
	                    
                case TAP:
                    break;
                default:
                    throw new RuntimeException("Unknown message " + msg); 
            }
        }
    }
    
    /**
     * Created in initDefaultSetting, before any touch can post to it.
     */
    keyHandler  mHandler;
}
