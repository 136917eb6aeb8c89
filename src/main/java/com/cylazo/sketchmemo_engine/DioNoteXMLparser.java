/*
 * Reads a saved note document through SAX callbacks and rebuilds it as a DioNoteInfo with slides,
 * strokes, images, styled strings, shapes, tables, media objects and undo/redo command stacks.
 * startElement sets boolean start* flags that record which element the parser is inside.
 * characters routes text into whichever buffer those flags select. endElement clears the flags and
 * turns the collected buffers into points, timestamps and spans. Fields such as curSlide,
 * curStroke, curShape, curTable and sb carry state between the three callbacks, so elements must
 * arrive nested as expected. A simple read stops early by throwing DioSimpleReadCompleteException.
 */
package com.cylazo.sketchmemo_engine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.SpriteFactory;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;
import com.cylazo.diodraw.sprites.commands.SpriteCreateCommand;
import com.cylazo.diodraw.sprites.commands.SpriteDestroyCommand;
import com.cylazo.diodraw.sprites.commands.SpriteMoveCommand;
import com.cylazo.diodraw.sprites.commands.SpriteResizeCommand;
import com.cylazo.diodraw.sprites.commands.SpritesDestroyCommand;
import com.cylazo.sketchmemo_engine.data.AlarmData;
import com.cylazo.sketchmemo_engine.data.DioNoteInfo;
import com.cylazo.sketchmemo_engine.data.DioShape;
import com.cylazo.sketchmemo_engine.data.DioSlide;
import com.cylazo.sketchmemo_engine.data.DioString;
import com.cylazo.sketchmemo_engine.data.DioTable;
import com.cylazo.sketchmemo_engine.data.GPSData;
import com.cylazo.sketchmemo_engine.data.MediaObject;
import com.cylazo.sketchmemo_engine.data.OutputData;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only the three overridden DefaultHandler callbacks react to the stream; every other SAX event
 * keeps the default empty behaviour.
 */
public class DioNoteXMLparser extends DefaultHandler {

	SpriteFactory spriteFactory = new SpriteFactory();
	/**
	 * In a full read this is the shared DioNoteInfo singleton, and in a simple read it is a fresh
	 * instance. In slide-only mode without a diomemo root it stays null.
	 */
	DioNoteInfo data;
	/**
	 * Element handling in startElement and endElement runs only while this or mSlideOnly is true.
	 */
	boolean startDioNote = false;
	boolean startText = false;
	boolean startKeyword = false;
	boolean startTag = false;
	boolean bSimpleRead = false;
	/**
	 * Set when the closing tag or keyword element is seen; a simple read ends at the alarm element
	 * only once both are true.
	 */
	boolean readTag = false;
	boolean readKeyword = false;
	StringBuilder tagSB;
	
	boolean startEmail_DateTag;
	boolean startEmail_MessageTag;
	boolean startEmail_SenderTag;
	boolean startEmail_TitleTag;
	
	boolean startSlide = false;
	DioSlide curSlide;
	/**
	 * Reset to -1 at the diomemo root and incremented before each slide is built, so the first
	 * slide gets index 0.
	 */
	int curSlideIdx;
	
	/**
	 * Each nesting flag is set on its start tag and cleared on its end tag. Both callbacks test
	 * them in a fixed priority, ink before output before the undo/redo stacks, so one branch
	 * handles a given element.
	 */
	boolean startInk = false;
	boolean startOutput = false;
	boolean startString = false;
	boolean startStroke = false;
	boolean startTable = false;
	boolean startTableInfo = false;
	boolean startCell = false;
	boolean startShape = false;
	boolean startRectlist = false;
	boolean startUndoStack = false;
	boolean startRedoStack = false;
	
	boolean startBold;
	boolean startItalic;
	boolean startUnderline;
	boolean startFont;
	
	String componentName;	
	boolean startPoint = false;
	boolean startTime = false;
	boolean firstPoint = false;
	boolean lastX = false;
	boolean firstY = false;
	int nLastX = 0;
	int nFirstY = 0;
	/**
	 * SAX may split one element's text across several characters() calls, so point and time text
	 * is collected here and parsed only when the element closes.
	 */
	StringBuilder pointString;
	StringBuilder timeString;
	
	StrokeSprite curStroke;
	int curStrokeIdx;
	Rect curStringRect;
	DioShape curShape;
	int curShapeIdx;
	OutputData curOutput;
		
	int nLinkType;
	Intent linkIntent;
	Layout.Alignment curStringAlignment;
	DioString curOutputString;
	int curStringIdx;
	DioTable curTable;
	int curTableIdx;
	/**
	 * Set to -1 when a table starts and incremented on every cell, so the first cell is 0;
	 * setCellAttribute maps it column-major.
	 */
	int curCellIdx;

	/**
	 * Lets elements be handled without an enclosing diomemo root; the result is then read through
	 * getParsedSlideData.
	 */
	boolean mSlideOnly = false;
	
	DioTable.Cell curCell;

	/**
	 * Static so the static endFont can read it. Every constructor overwrites it, so the most
	 * recently constructed parser's value applies to all instances.
	 */
	static int device_dpi = 240;
	/**
	 * Spannable buffer for the text element or the string element currently open; makeString and
	 * the text start tag replace it, so styles never carry over.
	 */
	SpannableStringBuilder sb;
	/**
	 * Zero-length placeholder span types: start() drops one where a style tag opens, and end()
	 * finds the last one of the same class to learn where the style began.
	 */
	private static class Bold {}
	private static class Italic {}
	private static class Underline {}
	private static class Strike {}
	/**
	 * Holds the raw color and size strings until the closing font tag, when endFont converts them
	 * into real spans.
	 */
	private static class Font {
		public Font(String color, String size) {
			mColor = color;
			mSize = size;
		}
		public String mColor;
		public String mSize;
	}
	
	public DioNoteXMLparser (int deviceDpi)
	{
		bSimpleRead = false;
		device_dpi = deviceDpi;
		tagSB = new StringBuilder();
	}
	
	public DioNoteXMLparser (int deviceDpi, boolean slide_only)
	{
		mSlideOnly = slide_only;
		device_dpi = deviceDpi;
		tagSB = new StringBuilder();
	}
	
	public DioNoteXMLparser (boolean simpleRead, int deviceDpi)
	{
		bSimpleRead = simpleRead;
		readTag = false;
		readKeyword = false;
		device_dpi = deviceDpi;
		tagSB = new StringBuilder();
	}
	
	public DioNoteInfo getParsedData()
	{
		return data;
	}
	
	/**
	 * Returns the last slide built, which in slide-only mode is the parsed slide itself.
	 */
	public DioSlide getParsedSlideData()
	{
		return curSlide;
	}
	
	/**
	 * The time uses a year,month,day hour:minute pattern; the ParsePosition overload of parse
	 * returns null instead of throwing on a mismatch. Boolean.parseBoolean yields false for
	 * anything but "true", including a missing attribute. The alarm is stored into data, so data
	 * must already exist.
	 */
	private AlarmData makeAlarm(Attributes attr)
	{
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy,MM,dd HH:mm");
		int slideID = Integer.parseInt(attr.getValue("slideid"));
		ParsePosition pos = new ParsePosition(0); 
		Date setTime = formatter.parse(attr.getValue("time"), pos);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(setTime);
		boolean alarmOn = Boolean.parseBoolean(attr.getValue("on"));
		boolean vibrate = Boolean.parseBoolean(attr.getValue("vibrate"));
		String uri = attr.getValue("uri");
		String ring = attr.getValue("ring");
		
		data.mAlarm = new AlarmData(slideID, calendar, alarmOn, vibrate, uri, ring);
		
		return data.mAlarm;
	}
	
	/**
	 * Pushes the new slide's size as the canvas rectangle into both the DioDrawEngine and Setting
	 * singletons, so sprites created afterwards see this slide's bounds. Color.parseColor throws
	 * IllegalArgumentException for an unrecognised bgcolor.
	 */
	private DioSlide makeSlide(Attributes attr)
	{
		curSlide = new DioSlide();
		Rect r = new Rect(0, 0, curSlide.GetWidth(), curSlide.GetHeight());
		DioDrawEngine.getInstance().setCanvasRect(r);
		String bgColor = attr.getValue("bgcolor");
		curSlide.mBgColor = Color.parseColor(bgColor);
		
		Setting.getInstance().setCanvasRect(new Rect(0, 0, curSlide.GetWidth(), curSlide.GetHeight()));
		return curSlide;
	}
	

	/**
	 * Any type string outside the five listed keeps the WRITE type. The stroke is visible only
	 * when the visible attribute is exactly "1".
	 */
	private StrokeSprite makeStroke(Attributes attr)
	{
		StrokeSprite.Type type = StrokeSprite.Type.WRITE;
		String pen_type = attr.getValue("type");
		if (pen_type.equalsIgnoreCase("fill")) {
			type = StrokeSprite.Type.FILL;
		} else if (pen_type.equalsIgnoreCase("mark")) {
			type = StrokeSprite.Type.MARK;
		} else if (pen_type.equalsIgnoreCase("highlighter")) {
			type = StrokeSprite.Type.HIGHLIGHTER;
		} else if (pen_type.equalsIgnoreCase("outblur")) {
			type = StrokeSprite.Type.OUTBLUR;
		} else if (pen_type.equalsIgnoreCase("emboss")) {
			type = StrokeSprite.Type.EMBOSS;
		}

		curStroke = spriteFactory.createStrokeSprite(
				type, Integer.parseInt(attr.getValue("width")), Color.parseColor(attr.getValue("color")));
		curStroke.setVisible(attr.getValue("visible").equals("1"));
		return curStroke;
	}
	
	
	/**
	 * The rect attribute is read as left,top,right,bottom, the argument order of the Rect
	 * constructor. Row count is passed before column count.
	 */
	private void makeTable(Attributes attr)
	{
		String[] rect = (attr.getValue("rect")).split(",");
		String column = (attr.getValue("col"));
		String row = (attr.getValue("row"));
		curTable = new DioTable(Integer.parseInt(row), Integer.parseInt(column),
				new Rect(Integer.parseInt(rect[0]), Integer.parseInt(rect[1]),
						 Integer.parseInt(rect[2]), Integer.parseInt(rect[3])));
		
	}
	private void makeString(Attributes attr)
	{
		String[] rect = (attr.getValue("rect")).split(",");
		String align = (attr.getValue("align"));
		curStringRect = new Rect(Integer.parseInt(rect[0]), Integer.parseInt(rect[1]),
				 Integer.parseInt(rect[2]), Integer.parseInt(rect[3]));
		// A missing or unrecognised align value leaves ALIGN_NORMAL; "right" maps to
		// ALIGN_OPPOSITE.
		curStringAlignment = Layout.Alignment.ALIGN_NORMAL;
		
		
		if(align != null)
		{

			if (align.equalsIgnoreCase("left"))
			{
				curStringAlignment = Layout.Alignment.ALIGN_NORMAL;
			}
			else if(align.equalsIgnoreCase("center"))
			{
				curStringAlignment = Layout.Alignment.ALIGN_CENTER;
			}
			else if(align.equalsIgnoreCase("right"))
			{
				curStringAlignment = Layout.Alignment.ALIGN_OPPOSITE;
			}		
		}
		sb = new SpannableStringBuilder();
	}
	
	/**
	 * SPAN_MARK_MARK keeps the zero-length span's start where the tag opened while later text is
	 * appended after it.
	 */
	private static void start(SpannableStringBuilder text, Object mark) {
        int len = text.length();
        text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
	}

	/**
	 * Example: sb holds "ab", a Bold marker sits at 2, then "cd" is appended; on close, len is 4,
	 * where is 2, and a bold StyleSpan covers 2..4. An element that added no text gets no span,
	 * only the marker is removed.
	 */
	private static void end(SpannableStringBuilder text, Class kind,
            Object repl) {
	    int len = text.length();
	    Object obj = getLast(text, kind);
	    int where = text.getSpanStart(obj);
	
	    text.removeSpan(obj);
	
	    if (where != len) {
	        text.setSpan(repl, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	}
	
	private static void startFont(SpannableStringBuilder text,
            Attributes attributes) {
		String color = attributes.getValue("", "color");
		String size = attributes.getValue("", "size");                              
		
		int len = text.length();
		text.setSpan(new Font(color, size), len, len, Spannable.SPAN_MARK_MARK);
	}
	
	/**
	 * Color is ORed with 0xff000000 so the alpha byte is always opaque, even for a six-digit color
	 * string.
	 */
	private static void endFont(SpannableStringBuilder text) {
	    int len = text.length();
	    Object obj = getLast(text, Font.class);
	    int where = text.getSpanStart(obj);
	    text.removeSpan(obj);
	    
	    if (where != len) {
	    	if (obj != null)
	    	{
	    		Font f = (Font) obj;
	    		if (f.mColor != null && f.mColor.length() > 0)
	    		{
				    	int color = Color.parseColor(f.mColor);
				    	
				    	text.setSpan(new ForegroundColorSpan(0xff000000|color),
				    			where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    }
	    		if (f.mSize != null && f.mSize.length() > 0)
	    		{
				    	// Multiplication happens before the integer division, so size 12 at 240
				    	// dpi gives 2880 / 72 = 40 px, and size 10 gives 2400 / 72 = 33 px.
				    	int size = Integer.parseInt(f.mSize);
				    	
				    	// size is given in points; convert to pixels for the device density
				    	text.setSpan(new AbsoluteSizeSpan(size * device_dpi / 72),
				    			where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				    	
			    }
	    	}
	    }
	}
	
	/**
	 * Returns null when no span of that kind is present.
	 */
	private static Object getLast(Spanned text, Class kind) {
	    Object[] objs = text.getSpans(0, text.length(), kind);
	
	    if (objs.length == 0) {
	        return null;
	    } else {
	        return objs[objs.length - 1];
	    }
	}
	
	/**
	 * Only the five style tag names open a marker; any other name is ignored. The result is always
	 * true.
	 */
	private boolean ControlString(String localName, Attributes attributes)
	{
        if (localName.equalsIgnoreCase("b")) {
            start(sb, new Bold());
        }
        if (localName.equalsIgnoreCase("i")) {
            start(sb, new Italic());
        }
        if (localName.equalsIgnoreCase("u")) {
            start(sb, new Underline());
        }
        if (localName.equalsIgnoreCase("strike")) {
            start(sb, new Strike());
        }
        if (localName.equalsIgnoreCase("font")) {
            startFont(sb, attributes);
        }
		return true;
	}
	
	// Appends the characters, collapsing runs of spaces and newlines into a single space.
	private void stringCharacters(char[] ch, int start, int length) {
		
		StringBuilder charsb = new StringBuilder();		
		for (int i=0; i<length; i++)
		{					
			char pred = ' ';
			char c = ch[i+start];
			// Only spaces and newlines are collapsed; tabs and carriage returns are kept as they
			// are.
			if (c == ' ' || c == '\n')
			{
				int len = charsb.length();
				// The preceding character is looked up in this chunk first and then in sb. An
				// empty sb counts as a newline, so leading whitespace is dropped. Example: sb "a"
				// plus chunk "  b\n" gives "a b ", because the second space follows a space.
				if (len==0)
				{
					len = sb.length();
					if (len == 0)
					{
						pred = '\n';
					}
					else
					{
						pred = sb.charAt(len-1);
					}
				}
				else
				{
					pred = charsb.charAt(len-1);
				}
				if (pred == ' ' || pred == '\n')
					continue;
				
				charsb.append(' ');			
			}
			else
				charsb.append(c);
		}
		sb.append(charsb);
	}
	
	/**
	 * Cells are numbered column-major: with 3 rows, index 4 gives column 4 / 3 = 1 and row 4 % 3 =
	 * 1. A missing table, no rows, or an index outside the cell arrays leaves curCell null instead
	 * of throwing.
	 */
	private void setCellAttribute(Attributes attr)
	{
		if (curTable == null || curTable.cells == null || curTable.nRowCnt <= 0 || curCellIdx < 0)
		{
			curCell = null;
			return;
		}
		int col = curCellIdx / curTable.nRowCnt;
		int row = curCellIdx % curTable.nRowCnt;
		if (col >= curTable.cells.length || curTable.cells[col] == null
				|| row >= curTable.cells[col].length)
		{
			curCell = null;
			return;
		}
		curCell = curTable.cells[col][row];
		curCell.setAlign(attr.getValue("align"));
		curCell.setMerged(attr.getValue("merged"));
	}
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	// A parser that is not namespace-aware passes an empty localName; the element name is in qName.
    	localName = localName.length() > 0 ? localName : qName;
		if (localName.equalsIgnoreCase("diomemo"))
		{
			// defaultSlideSize is "width,height", with whitespace trimmed around each number.
			String defaultSize = attributes.getValue("defaultSlideSize").trim();
			String[] widthHeight = defaultSize.split(",");
			
			int width = Integer.parseInt(widthHeight[0].trim());
			int height = Integer.parseInt(widthHeight[1].trim());

			startDioNote = true;
			// A full read clears the shared singleton but carries mFileName across the clear. A
			// simple read fills a separate instance so the shared one is not touched.
			if(bSimpleRead == false)
			{
				data = DioNoteInfo.getInstance();
				String filename = data.mFileName;
				data.clear();
				data.mFileName = filename;
			}
			else
				data = new DioNoteInfo(2);
			data.setDefaultSize(width, height);
			curSlideIdx = -1;
		}

		if (startDioNote || mSlideOnly)
		{
			if (localName.equalsIgnoreCase("text")) {
				startText = true;
				// The note body gets its own buffer; characters appends its text raw, without
				// collapsing whitespace.
				sb = new SpannableStringBuilder();
			} else if (localName.equalsIgnoreCase("keyword")) {
				startKeyword = true;
			} else if (localName.equalsIgnoreCase("tag")) {
				startTag = true;
			} else if (localName.equalsIgnoreCase("alarm")){
				makeAlarm(attributes);
				// During a simple read the alarm ends parsing only if keyword and tag have both
				// closed; otherwise parsing runs on until the first slide.
				if(bSimpleRead && readKeyword && readTag)
				{
					throw new DioSimpleReadCompleteException(data);
				}
			} else if (localName.equalsIgnoreCase("slide")) {
				// A simple read never parses slides: the exception carries data out and ends the
				// parse.
				if(bSimpleRead)
				{
					throw new DioSimpleReadCompleteException(data);
				}
				curSlideIdx++;
				startSlide = true;
				// In slide-only mode data may be null, and the slide is then reachable only
				// through curSlide.
				if (data !=null)
					data.mSlide.add(makeSlide(attributes));
				else
					makeSlide(attributes);
			}
			
			if (startSlide)
			{
				if (localName.equalsIgnoreCase("ink")) {
					startInk = true;
				} else if (localName.equalsIgnoreCase("output")) {
					startOutput = true;
					curSlide.mOutput = curOutput = new OutputData();
					curOutput.lastMode = Integer.parseInt(attributes.getValue("lastMode"));
					curOutput.lastScope = Integer.parseInt(attributes.getValue("lastScope"));
				} else if (localName.equalsIgnoreCase("undo_stack")) {
					startUndoStack = true;
				} else if (localName.equalsIgnoreCase("redo_stack")) {
					startRedoStack = true;
				}
				else if (localName.equalsIgnoreCase("gps")) {
					curSlide.mGpsData = new GPSData(
							Float.parseFloat(attributes.getValue("latitude")),
							Float.parseFloat(attributes.getValue("longitude")));
				}
				
				if (startInk)
				{
					if (localName.equalsIgnoreCase("stroke")) {
						startStroke = true;
						// Under ink, sprites are appended in document order. Undo and redo
						// commands later look sprites up by this list index. The stroke is added
						// before its points exist; they are filled in when the stroke closes.
						curSlide.listOfSprites.add(makeStroke(attributes));
						firstPoint = true;
						lastX = false;
						firstY = false;
					}
					else if (localName.equalsIgnoreCase("string")) {
						startString = true;
						makeString(attributes);
					}
					else if (localName.equalsIgnoreCase("image")) {
						// point is "x,y" and size is "width,height".
						String value = attributes.getValue("point");
						String[] parts = value.split(",");
						int x = Integer.parseInt(parts[0]);
						int y = Integer.parseInt(parts[1]);
						value = attributes.getValue("size");
						parts = value.split(",");
						int width = Integer.parseInt(parts[0]);
						int height = Integer.parseInt(parts[1]);
						curSlide.listOfSprites.add(spriteFactory.createImageSprite(x, y, width, height));
						// An image saved hidden (deleted or undone) comes back hidden.
						curSlide.listOfSprites.get(curSlide.listOfSprites.size() - 1).setVisible(!"0".equals(attributes.getValue("visible")));
					}
					else if (startStroke)
					{
						if (localName.equalsIgnoreCase("point")) {
							startPoint = true;
							pointString = new StringBuilder();
						}
						
						else if (localName.equalsIgnoreCase("time")) {
							startTime = true;
							timeString = new StringBuilder();
						}
					}
					else if (startString)
					{
						// Inside an ink string, style tags open span markers.
						ControlString(localName, attributes);
					}
				}
				else if (startOutput)
				{
					if (localName.equalsIgnoreCase("stroke")) {
						startStroke = true;
						// Strokes under output go to the output's freedraw list rather than the
						// sprite list, so command ids never refer to them.
						curOutput.freedraw.add(makeStroke(attributes));
						firstPoint = true;
						lastX = false;
						firstY = false;
					} else if (localName.equalsIgnoreCase("shape")) {
						startShape = true;						
						makeShape(attributes);
					} else if (localName.equalsIgnoreCase("table")) {
						startTable = true;						
						curCellIdx = -1;
					} else if (!startShape && !startTable &&
							localName.equalsIgnoreCase("string")) {
						makeString(attributes);
						startString = true;
					} 
					
					else if (localName.equals("mediaobject")) 
					{
						int nID = Integer.parseInt(attributes.getValue("id"));
						MediaObject obj = new MediaObject(nID);
						// Only the thumb media type goes to mThumbImage; every other type becomes
						// the background image.
						if(MediaObject.getItemType(nID) == DioSlide.mediaType.TYPE_THUMB.ordinal())
						{
							curOutput.mThumbImage = obj;
						}
						else
						{
							curOutput.mBgImage = obj;
						}
						// A slide-only parse has no note to list the object in.
						if (data != null)
							data.mObjectList.add(obj);
					}
					
					// A stroke tag sets startStroke above and also reaches this check, but its
					// point and time children arrive in later calls.
					if (startStroke)
					{
						if (localName.equalsIgnoreCase("point")) {
							startPoint = true;
							pointString = new StringBuilder();
						}
						
						else if (localName.equalsIgnoreCase("time")) {
							startTime = true;
							timeString = new StringBuilder();
						}
					}
					else if (startShape)
					{
						if (localName.equalsIgnoreCase("point")) {
							startPoint = true;
							pointString = new StringBuilder();
						}
						
						else if (localName.equalsIgnoreCase("string")) {
							startString = true;
							makeString(attributes);
						}
						
						// Style tags and rectlist count inside a shape only while one of its
						// strings is open.
						if (startString)
						{
							ControlString(localName, attributes);
							if (localName.equalsIgnoreCase("rectlist"))
							{
								startRectlist = true;							
							}
						}
					}
					else if (startTable)
					{
						if (localName.equalsIgnoreCase("tableinfo"))
						{
							startTableInfo = true;
							makeTable(attributes);
						}
						if (localName.equalsIgnoreCase("cell"))
						{
							startCell = true;
							curCellIdx++;							
							setCellAttribute(attributes);
						}
						// Strings and their style tags are handled only inside an open cell.
						if (startCell)
						{
							if (localName.equalsIgnoreCase("string"))
							{
								startString = true;
								makeString(attributes);
							}
							if (startString)
							{
								ControlString(localName, attributes);
							}
						}
					}
					else if (startString)
					{
						ControlString(localName, attributes);
					}
				}
				else if (startUndoStack || startRedoStack)
				{
					// Commands go to the undo stack unless a redo stack is open. Pushing in
					// document order leaves the last listed command on top.
					Stack<ISpriteCommand> cmds = curSlide.mUndoStack;
					if (startRedoStack)
						cmds = curSlide.mRedoStack;

					// Every command resolves its id attribute as an index into the ink sprite
					// list, so the ink section must already be parsed.
					if (localName.equalsIgnoreCase("createcomand")) {
						cmds.push(new SpriteCreateCommand(curSlide.listOfSprites.get(
								Integer.parseInt(attributes.getValue("id"))
											), null));
					} else if (localName.equalsIgnoreCase("destroycomand")) {
						cmds.push(new SpriteDestroyCommand(curSlide.listOfSprites.get(
								Integer.parseInt(attributes.getValue("id"))
											), null));
					} else if (localName.equalsIgnoreCase("movecommand")) {
						// pos is "x,y" and becomes the move command's point.
						String[] pointstr = (attributes.getValue("pos")).split(",");
						ArrayList<AbstractSprite> sprites = new ArrayList<AbstractSprite>();
						sprites.add(curSlide.listOfSprites.get(
								Integer.parseInt(attributes.getValue("id"))));
						cmds.push(new SpriteMoveCommand(sprites, null,
								new Point (Integer.parseInt(pointstr[0]),
										Integer.parseInt(pointstr[1]))));
					} else if (localName.equalsIgnoreCase("resizecommand")) {
						String[] oldRectStr = (attributes.getValue("oldrect")).split(",");
						String[] newRectStr = (attributes.getValue("newrect")).split(",");
						cmds.push(new SpriteResizeCommand(curSlide.listOfSprites.get(
								Integer.parseInt(attributes.getValue("id"))), null,
								new Rect (Integer.parseInt(oldRectStr[0]),
										Integer.parseInt(oldRectStr[1]),
										Integer.parseInt(oldRectStr[2]),
										Integer.parseInt(oldRectStr[3])),
								new Rect (Integer.parseInt(newRectStr[0]),
										Integer.parseInt(newRectStr[1]),
										Integer.parseInt(newRectStr[2]),
										Integer.parseInt(newRectStr[3]))));
					} else if (localName.equalsIgnoreCase("destroycommand2")) {
						ArrayList<AbstractSprite> sprites = new ArrayList<AbstractSprite>();
						sprites.add(curSlide.listOfSprites.get(
								Integer.parseInt(attributes.getValue("id"))));
						cmds.push(new SpritesDestroyCommand(sprites, null));
					}
				}
			}
		}
    }

	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		
		// Chunks that are only whitespace are ignored unless a text or email flag is set, so
		// indentation between elements never reaches the buffers.
		String str = new String(ch, start, length).trim();
		if (str.length() != 0 || startText || startEmail_SenderTag || startEmail_MessageTag)
		{
			if (startText) {				
				sb.append(new String(ch, start, length));
			} else if (startKeyword) {
				// Keywords are split on ", " exactly and not trimmed, so "a,b" stays one keyword.
				// Tags split on a bare comma and are trimmed.
				String[] keywords = str.split(", ");
				for(int i = 0; i < keywords.length; i++)
					data.mKeyword.add(keywords[i]);
			} else if (startTag) {
				String[] tags = str.split(",");
				for(int i = 0; i < tags.length; i++)
					data.mTag.add(tags[i].trim());
			} else if (startSlide){
				if (startInk)
				{
					if (startStroke) {
						String str1 = new String(ch, start,length);
						controlStroke(ch, start,length, str1);
					} else if (!startShape && startString) {
						stringCharacters(ch, start, length);
					}
				}
				else if (startOutput)
				{
					if (startStroke) {
						str = new String(ch, start,length);
						controlStroke(ch, start,length, str);
					} else if (startString) {
						stringCharacters(ch, start, length);
					} else if (startShape){
						if (startPoint) {
							pointString.append(new String(ch, start, length));							
						}
					} else if (startTable && startTableInfo && curTable != null){
						// Table info text is "widths,heights", each a space-separated list.
						// Example: "100 120,40 40 40" gives two widths and three heights. Each
						// count is clipped to both the table's size and its array length.
						String[] widtheight = str.split(",");
						String[] widths = (widtheight[0]).split(" ");
						String[] heights = (widtheight.length > 1) ? (widtheight[1]).split(" ") : new String[0];
						int rowCnt = Math.min(curTable.nRowCnt,
								Math.min(heights.length, curTable.nRowHeight.length));
						for(int i = 0; i < rowCnt; ++i)
						{
							curTable.nRowHeight[i] = Integer.parseInt(heights[i]);
						}

						int colCnt = Math.min(curTable.nColumnCnt,
								Math.min(widths.length, curTable.nColumnWidth.length));
						for(int i = 0; i < colCnt; ++i)
						{
							curTable.nColumnWidth[i] = Integer.parseInt(widths[i]);
						}
					}
				}
			}
		}
	}

	/**
	 * An unknown type falls back to POLYGON. The color is cut to 9 characters; a parse failure
	 * leaves opaque black. Width defaults to 5 when missing or the literal "null". The fill color
	 * is parsed without a catch.
	 */
	private boolean makeShape(Attributes attributes)
	{
		String type = attributes.getValue("", "type");
		String fillColor = attributes.getValue("", "fillcolor");
		String colorStr = attributes.getValue("", "color");
		String width = attributes.getValue("", "width");
		DioShape.ShapeType shapeType = DioShape.ShapeType.POLYGON;
		if (type.equals("square") || type.equals("triangle"))
			shapeType = DioShape.ShapeType.POLYGON;
		else if(type.equals("circle"))
			shapeType = DioShape.ShapeType.CIRCLE;
		else if(type.equals("line"))
			shapeType = DioShape.ShapeType.LINE;
		if (colorStr.length()>9)
			colorStr = colorStr.substring(0, 9);
		
		int color = 0xff000000;
		try
		{
			color = Color.parseColor(colorStr);
		}
		catch (IllegalArgumentException e) {}
		
		curShape = new DioShape(shapeType, color);
		// Shapes only occur under output, so curSlide.mOutput has already been created.
		curSlide.mOutput.shapes.add(curShape);
		
		curShape.stroke = spriteFactory.createStrokeSprite(
				StrokeSprite.Type.WRITE,
				(width != null && !width.equals("null"))?Integer.parseInt(width):5, color);
		
    	if (fillColor != null && fillColor.length() > 0)
	    {

	    	color = Color.parseColor(fillColor);
	    	
	    	curShape.setFillColor(color);
	    }
    	return true;
	}
	/**
	 * Point text is "x y, x y, ...". It replaces the shape stroke's points, every one with time 0.
	 * The first pair must parse; empty or incomplete later pairs are skipped.
	 */
	private void makeShapePoint(){		
		if (pointString != null) {
			String str = pointString.toString().trim();			
						
			String[] points = str.split(",");

			String[] xy = points[0].trim().split(" ");
			Point p = new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			curShape.stroke.strokeSeries.clear();
			curShape.stroke.addPoint(p, 0);
			int nSize = points.length;
			for(int i = 1; i < nSize; ++i)
			{
				points[i] = points[i].trim();
				if (points[i].length() == 0)
					continue;
				xy = points[i].split(" ");
				if(xy.length < 2) continue;
				p = new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				curShape.stroke.addPoint(p, 0);
			}
			
			curShape.stroke.endStroke();
		}		
	}
	
	/**
	 * The first pair is passed to moveBy and the rest to addPoint. Both buffers are nulled so the
	 * next stroke cannot reuse them. Parse errors propagate to endElement, which nulls curStroke
	 * while the sprite already added stays in its list.
	 */
	private void makeStrokeSprite() throws Exception{
		if (startStroke) {
			if (pointString != null) {
				String str = pointString.toString().trim();
				pointString = null;
				
				String[] points = str.split(",");

				
				String[] xy = points[0].trim().split(" ");
				curStroke.moveBy(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
				int nSize = points.length; 
				
				for(int i = 1; i < nSize; ++i)
				{
					points[i] = points[i].trim();
					if (points[i].length() == 0)
						continue;
					xy = points[i].split(" ");
					if(xy.length < 2) continue;
					curStroke.addPoint(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])), 0);
				}
				
				curStroke.endStroke();
			}
			if (timeString != null) {
				String str = timeString.toString().trim();
				timeString = null;
				
				String[] times = str.split(",");

				if (times != null) {
					// Only as many timestamps as both lists hold are applied: with 5 points and 3
					// times, the first 3 points get stamped.
					int nSize = Math.min(curStroke.strokeSeries.size(), times.length);
					for(int i =0; i < nSize; ++i)
					{
						if (times[i] != null)
						{
							times[i] = times[i].trim();
							if (times[i].length() == 0)
								continue;
							curStroke.strokeSeries.get(i).timestamp = Long.parseLong(times[i]);
						}
					}
				}

			}
		}		
	}


	/**
	 * Text outside an open point or time element is dropped.
	 */
	private void controlStroke(char[] ch, int start, int length, String str)
	{
		if (startPoint) {				
			pointString.append(str);
		} else if (startTime) {
			timeString.append(str);
		}
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		// Same fallback as startElement for parsers that report the name only in qName.
		localName = localName.length() > 0 ? localName : qName;
		if (startDioNote || mSlideOnly)
		{
			if (localName.equalsIgnoreCase("diomemo")) {
				startDioNote = false;
			} else if (localName.equalsIgnoreCase("text")) {
				startText = false;
				// Only the plain text is stored; sb's spans are not kept for the note body.
				data.mText = sb.toString();
			} else if (localName.equalsIgnoreCase("keyword")) {				
				startKeyword = false;
				readKeyword = true;
			} 
			else if (localName.equalsIgnoreCase("tag")) {
				startTag = false;				
				readTag = true;
			}
			
			// The slide end is checked before the startSlide branch, so the closing tag skips the
			// inner handling.
			if (localName.equalsIgnoreCase("slide")) {
				startSlide = false;
			}
			
			if (startSlide)
			{
				// Ink is tested before output, the same priority startElement uses.
				if (startInk)
				{
					if (localName.equalsIgnoreCase("ink")) {
						startInk = false;
					}
					if (startStroke)
					{
						if (localName.equalsIgnoreCase("stroke")) {
							try {
								// The parse exception is discarded; the stroke keeps whatever
								// points were added before the failure.
								makeStrokeSprite();
							} catch (Exception e) {
								curStroke = null;
							}
							startStroke = false;
						}
						if (localName.equalsIgnoreCase("point")) {
							startPoint = false;
						}
						else if (localName.equalsIgnoreCase("time")) {
							startTime = false;
						}
					}					
				}
				else if (startOutput)
				{
					if (localName.equalsIgnoreCase("output")) {
						startOutput = false;
					}
					if (startStroke)
					{
						if (localName.equalsIgnoreCase("stroke")) {
							
							try {
								makeStrokeSprite();
							} catch (Exception e) {
								curStroke = null;							
							}
							startStroke = false;
						}
						if (localName.equalsIgnoreCase("point")) {
							startPoint = false;
						}
						else if (localName.equalsIgnoreCase("time")) {
							startTime = false;
						}
					}
					else if (startTable)
					{
						if (localName.equalsIgnoreCase("table")) {
							startTable = false;							
						}
						if (localName.equalsIgnoreCase("tableinfo")) {
							startTableInfo = false;							
						}
						else if (localName.equalsIgnoreCase("cell"))
						{
							startCell = false;
						}
					}
					else if (startShape)
					{
						if (localName.equalsIgnoreCase("shape")) {
							startShape = false;							
						}
						else if (localName.equalsIgnoreCase("point")) {
							startPoint = false;
							makeShapePoint();
						}
					}
				}				
				else if (localName.equalsIgnoreCase("undo_stack"))
				{
					startUndoStack = false;
				}
				else if (localName.equalsIgnoreCase("redo_stack"))
				{
					startRedoStack = false;
				}
			}			
			// String closing is handled outside the slide chain, so it applies equally to strings
			// in ink, output, shapes and cells.
			if (startString)
			{
				if (localName.equalsIgnoreCase("string")) {
					startString = false;
				}
				// A br becomes a newline; stringCharacters then drops whitespace that follows it.
				if (localName.equalsIgnoreCase("br")) {
					sb.append("\n");
				}
    	        // Each closing style tag pairs with the most recent open marker of the same class
    	        // and turns it into the real span.
    	        if (localName.equalsIgnoreCase("b")) {
    	            end(sb, Bold.class, new StyleSpan(Typeface.BOLD));
    	        } else if (localName.equalsIgnoreCase("i")) {
    	            end(sb, Italic.class, new StyleSpan(Typeface.ITALIC));
    	        } else if (localName.equalsIgnoreCase("u")) {
    	            end(sb, Underline.class, new UnderlineSpan());
    	        } else if (localName.equalsIgnoreCase("strike")) {
    	            end(sb, Strike.class, new StrikethroughSpan());
    	        } else if (localName.equalsIgnoreCase("font")) {
    	            endFont(sb);
    	        }
			}
		}
	}
}
