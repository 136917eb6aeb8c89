/*
 * Turns a note model into XML text by string concatenation: MakeDioNoteFile writes the root
 * <diomemo> with its header, optional text, keyword, tag and alarm elements, then one <slide> per
 * slide. CreateSlideElement hands each part of a slide to its own builder (ink, output, undo and
 * redo stacks, GPS). Strokes and images come from CreateStrokeElement and CreateImageElement. Undo
 * and redo entries refer to sprites by their index in the slide's sprite list. The private span
 * helpers turn styled text into HTML-like markup, and they read the static device_dpi that the
 * constructor sets.
 */
package com.cylazo.sketchmemo_engine;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;

import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.diodraw.sprites.commands.ISpriteCommand;
import com.cylazo.diodraw.sprites.commands.SpriteCreateCommand;
import com.cylazo.diodraw.sprites.commands.SpriteDestroyCommand;
import com.cylazo.diodraw.sprites.commands.SpriteMoveCommand;
import com.cylazo.diodraw.sprites.commands.SpriteResizeCommand;
import com.cylazo.diodraw.sprites.commands.SpritesDestroyCommand;
import com.cylazo.penmemo.util.Utils;
import com.cylazo.sketchmemo_engine.data.DioNoteInfo;
import com.cylazo.sketchmemo_engine.data.DioShape;
import com.cylazo.sketchmemo_engine.data.DioSlide;
import com.cylazo.sketchmemo_engine.data.DioTable;
import com.cylazo.sketchmemo_engine.data.GPSData;
import com.cylazo.sketchmemo_engine.data.MediaObject;
import com.cylazo.sketchmemo_engine.data.OutputData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Exports note data as XML text.
 */

public class DioNoteXmlExporter {
	
	/**
	 * Static, so each constructor call replaces the dpi for every instance; before any
	 * construction it is DENSITY_DEFAULT (160). withinBlock uses it to turn pixel font sizes into
	 * points.
	 */
	private static int device_dpi = DisplayMetrics.DENSITY_DEFAULT;
	public DioNoteXmlExporter(int device_dpi_inch)
	{
		device_dpi = device_dpi_inch;
	}
	/**
	 * Text, keywords and tags go through Utils.changeSpecialChar, but version and the default size
	 * are written raw. mKeyword, mTag and mSlide must be non-null because their sizes are read
	 * without a check.
	 */
	public String MakeDioNoteFile( DioNoteInfo data ) {
    	
		StringBuilder sb = new StringBuilder();
		
		sb.append( "<diomemo ");
		sb.append( "version=\"" );
		sb.append( data.version );
		sb.append( "\" defaultSlideSize=\"" );
		sb.append( data.getDefaultWidth() );		
		sb.append( "," );
		sb.append( data.getDefaultHeight() );
		sb.append( "\">\n" );
		
		// The text element is left out for null or empty text, and no newline follows it.
		if(data.mText != null && data.mText.length() > 0)
		{
			sb.append( "<text>" );		
			sb.append( Utils.changeSpecialChar(data.mText) );
			sb.append( "</text>" );
		}
		
		// Keywords are joined with commas and no trailing comma, e.g. ["a","b"] gives
		// <keyword>a,b</keyword>.
		int nElementNum = data.mKeyword.size();		
		if( nElementNum > 0 )
		{			
			sb.append( "<keyword>" );
			
			for( int i = 0; i < nElementNum; i++ ) {
				sb.append( Utils.changeSpecialChar(data.mKeyword.get(i)) );
				
				if( i != nElementNum - 1 )
					sb.append( "," ); 
			}			
			sb.append( "</keyword>\n" );				
		}
		
		nElementNum = data.mTag.size();
		if( nElementNum > 0 )
		{
			sb.append( "<tag>" );
			
			for( int i = 0; i < nElementNum; i++ ) {
				sb.append( Utils.changeSpecialChar(data.mTag.get(i)) );
				
				if( i != nElementNum - 1 )
					sb.append( "," ); 
			}			
			sb.append( "</tag>\n" );				
		}
		
		if( data.mAlarm != null )
		{			

			sb.append( "<alarm " );
			sb.append( "slideid=\"" );
			sb.append( Integer.toString(data.mAlarm.getSlideId() ) );

			// Gives year, month and day separated by commas, then a 24-hour hour:minute, in the
			// default locale and time zone.
			SimpleDateFormat  formatter = new SimpleDateFormat("yyyy,MM,dd HH:mm");
			sb.append( "\" time=\"" );
			sb.append( formatter.format( data.mAlarm.getAlarmCalendar().getTime()  ));

			sb.append( "\" on=\"" );
			sb.append( Boolean.toString( data.mAlarm.getAlarmOn() ));

			sb.append( "\" vibrate=\"" );
			sb.append( Boolean.toString( data.mAlarm.getVibrateOn() ));

			sb.append( "\" uri=\"" );
			// String.valueOf turns a null uri into the text "null" before it is HTML-encoded; ring
			// is handled the same way.
			sb.append( TextUtils.htmlEncode(String.valueOf(data.mAlarm.getAlarmUri())) );
			
			sb.append( "\" ring=\"" );
			sb.append( TextUtils.htmlEncode(String.valueOf(data.mAlarm.getAlarmRing())) );
			
			sb.append( "\"/>\n" );
			
		}
				
				
		nElementNum = data.mSlide.size();		
		for( int i = 0; i < nElementNum; i++ ) {
			DioSlide cSlide = data.mSlide.get(i);
		
			sb.append( CreateSlideElement(cSlide) );
		}		
		sb.append( "</diomemo>\n" );
		
		return sb.toString();
	}
	
	public String CreateSlideElement(DioSlide cSlide)
	{		
		StringBuilder sb = new StringBuilder();		
		sb.append( "<slide ");
		sb.append( "size=\"" );
		sb.append( Integer.toString(cSlide.GetWidth()) );
		sb.append( " " );
		sb.append( Integer.toString(cSlide.GetHeight()) );
		sb.append( "\" sketchmap=\"" );
		sb.append( Boolean.toString(cSlide.GetIsSketchmap()) );
		sb.append( "\" bgcolor=\"#" );
		
		
		// toHexString drops leading zeros, so an ARGB value such as 0x00FFFFFF gives "ffffff",
		// which the loop pads to "00ffffff". Values with alpha 0x80 or more are already eight
		// digits.
		String Bgcolor = Integer.toHexString(cSlide.mBgColor);
		
		while(Bgcolor.length() < 8)
		{
			Bgcolor = "0" + Bgcolor;
		}
		sb.append(Bgcolor);
		sb.append( "\">" );
		
		
		// Children are written as ink, output, undo stack, redo stack, then GPS. The undo and redo
		// ids are indices into the same listOfSprites passed here.
		sb.append( CreateInkElement(cSlide.listOfSprites) );
		if(cSlide.mOutput != null)
		{
			sb.append(CreateOutputElement(cSlide.mOutput));
		}
		
		if( cSlide.mUndoStack.size() > 0 )
			sb.append( CreateUndoRedoStack(cSlide.mUndoStack, cSlide.listOfSprites, true) );
		
		if( cSlide.mRedoStack.size() > 0 )
			sb.append( CreateUndoRedoStack(cSlide.mRedoStack, cSlide.listOfSprites, false) );
		
		// mGpsData must be non-null for sketchmap slides, because CreateGPSElement reads its
		// fields directly.
		if(cSlide.GetIsSketchmap())
		 {
		 	//create GPS data only if sketchmap
			sb.append( CreateGPSElement(cSlide.mGpsData) ); 		 	
		 }
		
		
		sb.append( "</slide>\n" );
		
		return sb.toString();
		
	}
	
	public String CreateMediaElement(MediaObject object)
	{
		// Only the id is written; a new MediaObject is built from it and its id read back.
		MediaObject obj = new MediaObject(object.getID());
		
		return "<mediaobject id=\"" +obj.getID()+"\"/>";
		
	}
		
	
	/**
	 * Language and country are written unescaped. Only visible StrokeSprites become strokes, and
	 * recogMode is passed on so a value of 1 adds range="text" to each stroke.
	 */
	public String CreateInputElement(
			DioSlide slide, 
			String country,
			String language,
			int recogMode) {
		StringBuilder sb = new StringBuilder();		
		sb.append( "<ink ");
		sb.append( "language=\"" );
		sb.append( language );
		sb.append( "\" country=\"" );
		sb.append( country );
		sb.append( "\" w=\"" );
		sb.append( Integer.toString(slide.GetWidth()) );
		sb.append( "\" h=\"" );
		sb.append( Integer.toString(slide.GetHeight()) );		
		sb.append( "\">" + "\n" );

		sb.append( "<trace>\n" );
		int nStrokeNum = slide.listOfSprites.size();
		for( int j = 0; j < nStrokeNum; j++ ) {
			AbstractSprite sprite = slide.listOfSprites.get(j);
			if( sprite instanceof StrokeSprite ) {
				if( sprite.isVisible() ) {
					StrokeSprite stroke = (StrokeSprite)sprite;
					sb.append( CreateStrokeElement(stroke, recogMode) );
				}
			}
		}
		sb.append( "</trace>\n" );		
		sb.append( "</ink>\n" );

		return sb.toString();
	}
	/**
	 * The colour pads only to 6 digits, so opaque colours are already 8 digits and a value like
	 * 0x000000FF becomes "0000ff". Color.TRANSPARENT (0) would give "0", so it is replaced with
	 * eight zeros. Points are written as "x y" pairs and timestamps as a matching list, with line
	 * breaks in both at the same places.
	 */
	public String CreateStrokeElement(StrokeSprite stroke, int recogMode ) {
		StringBuilder sb = new StringBuilder();
		String color = new String();
		
		sb.append( "<stroke ");
		sb.append( "type=\"" );
		sb.append( stroke.getType().toString() );
		sb.append( "\" color=\"#" );
		color = Integer.toHexString(stroke.getColor());
		if( stroke.getColor() == Color.TRANSPARENT )
			color = "00000000";
		while( color.length() < 6 )
			color = "0" + color;
		sb.append( color );
		sb.append( "\" width=\"" );
		sb.append( Integer.toString(stroke.getWidth()) );
		// The ink and output builders pass -1, so range is written only when recogMode is 1.
		if( recogMode == 1 )
			sb.append( "\" range=\"text");
		sb.append("\" visible=\"");
		sb.append(stroke.isVisible() ? "1" : "0");
		sb.append( "\">" + "\n" );
		
	    int nNum = 0;
		int nSize = stroke.strokeSeries.size();		
		StringBuilder pointStr = new StringBuilder();
		StringBuilder timeStr = new StringBuilder();
		
		
		// The first point is written before the loop, so strokeSeries must hold at least one
		// point; get(0) throws on an empty series.
		StrokeSprite.Data pointData = stroke.strokeSeries.get(0);
		pointStr.append( Integer.toString( pointData.point.x ));
		pointStr.append( " " );
		pointStr.append( Integer.toString( pointData.point.y ));
		timeStr.append( pointData.timestamp );
		
		// nNum counts points after the last break. A break goes in when it passes 40, so the first
		// line holds points 0 to 41 and each later line holds 41 points (42 to 82, and so on).
		for( int i = 1; i < nSize; i++ ) {
			pointData = stroke.strokeSeries.get(i);
			if( nNum > 40 ) {
				pointStr.append( ",\n" );
				timeStr.append( ",\n" );
				
				nNum = 0;
			}
			else {
				pointStr.append( ", " );
				timeStr.append( ", " );
			}
			pointStr.append( Integer.toString( pointData.point.x ));
			pointStr.append( " " );
			pointStr.append( Integer.toString( pointData.point.y ));
			timeStr.append( pointData.timestamp );
	    	nNum++;
	    }
		
		sb.append( "<point>" );
	    sb.append( pointStr.toString() );
	    sb.append( "</point>\n" );
	    
	    sb.append( "<time>" );
	    sb.append( timeStr.toString() );
	    sb.append( "</time>\n" );	    
	    
	    sb.append( "</stroke>\n" );
	    
	    return sb.toString();				
	}
	/**
	 * StrokeSprites are written with recogMode -1 and ImageSprites as <image> elements; sprites of
	 * any other type produce nothing.
	 */
	public String CreateInkElement(ArrayList<AbstractSprite> inkData) {
		StringBuilder sb = new StringBuilder();		
		sb.append( "<ink>" + "\n" );
		
		int nStrokeNum = inkData.size();
		for( int i = 0; i < nStrokeNum; i++ ) {
			AbstractSprite sprite = inkData.get(i);
			
			if( sprite instanceof StrokeSprite ) {
				sb.append( CreateStrokeElement((StrokeSprite)sprite, -1) );
			}
			else if(sprite instanceof ImageSprite)
			{
				sb.append( CreateImageElement((ImageSprite)sprite)  );
			}			
		}
		
		sb.append( "</ink>\n" );

		return sb.toString();
	}
	
	/**
	 * Stack.get(i) walks from the bottom (index 0 is the first command pushed) to the top, so
	 * entries come out oldest first. Each entry records a sprite as inkData.indexOf(sprite), which
	 * is -1 when the sprite is not in the list. Commands whose sprite is an invisible ImageSprite
	 * are skipped. Element names are written exactly as spelled here, and changing them changes
	 * the output format.
	 */
	public String CreateUndoRedoStack( Stack<ISpriteCommand> stack, ArrayList<AbstractSprite> inkData, boolean isUndo )
	{
		StringBuilder sb = new StringBuilder();
		
		String tag = "undo_stack";
		
		if( isUndo == false )
			tag = "redo_stack";
		
		
		sb.append( "<" + tag + ">" );
		
		AbstractSprite sprite = null;
		
		int nSize = stack.size();
		for(int i = 0; i < nSize; i++)
		{
			ISpriteCommand cmd = stack.get(i);

			if (cmd instanceof SpriteCreateCommand)
			{					
				sprite = ((SpriteCreateCommand) cmd).currentSprite;				

				if( sprite instanceof ImageSprite && sprite.isVisible() == false )					
					continue;
				
				sb.append(String.format("<createcomand id=\"%d\"/>", inkData.indexOf(sprite)));				
			}
			else if (cmd instanceof SpriteDestroyCommand)
			{
				sprite = ((SpriteDestroyCommand) cmd).currentSprite;
				
				if( sprite instanceof ImageSprite && sprite.isVisible() == false )					
					continue;
				
				sb.append(String.format("<destroycomand id=\"%d\"/>", inkData.indexOf(sprite)));				
			}
			else if (cmd instanceof SpriteMoveCommand)
			{
				
				// A move with an empty sprite list has no sprite to index, so the command is
				// skipped. Only the first sprite's index is written.
				try
				{
					sprite = ((SpriteMoveCommand) cmd).listOfSprites.get(0);
				}
				catch(IndexOutOfBoundsException e)
				{
					continue;
				}
				
				if( sprite instanceof ImageSprite && sprite.isVisible() == false )					
					continue;
				
				SpriteMoveCommand moveCmd = (SpriteMoveCommand) cmd;				
				if( moveCmd != null && moveCmd.listOfSprites.size() > 0 ){
					// pos is the command's currentPosition as x,y.
					sb.append(String.format("<movecommand id=\"%d\" pos=\"%d,%d\"/>", inkData.indexOf(sprite), moveCmd.currentPosition.x, moveCmd.currentPosition.y));			
				}			
			}
			else if (cmd instanceof SpriteResizeCommand)
			{
				sprite = ((SpriteResizeCommand) cmd).currentSprite;

				if( sprite instanceof ImageSprite && sprite.isVisible() == false )					
					continue;
				
				SpriteResizeCommand resizeCmd = (SpriteResizeCommand)cmd;

				// Both rectangles are written as left,top,right,bottom.
				sb.append(String.format("<resizecommand id=\"%d\" oldrect=\"%d,%d,%d,%d\" newrect=\"%d,%d,%d,%d\"/>", inkData.indexOf(sprite),
						resizeCmd.oldRect.left, resizeCmd.oldRect.top, resizeCmd.oldRect.right, resizeCmd.oldRect.bottom,
						resizeCmd.newRect.left, resizeCmd.newRect.top, resizeCmd.newRect.right, resizeCmd.newRect.bottom));
			}
			else if(cmd instanceof SpritesDestroyCommand)
			{
				
				// As with moves, an empty list is skipped and only the first destroyed sprite's
				// index is written.
				try
				{
					sprite = ((SpritesDestroyCommand) cmd).currentSprites.get(0);
				}
				catch(IndexOutOfBoundsException e)
				{
					continue;
				}
				
				if(sprite instanceof ImageSprite && sprite.isVisible() == false)					
					continue;
				
				sb.append(String.format("<destroycommand2 id=\"%d\"/>",  inkData.indexOf(sprite)));
				
			}
		}
		sb.append( "</" + tag + ">" );
		
		return sb.toString();		
		
	}
	/**
	 * E.g. Rect(1,2,30,40) gives "1,2,30,40".
	 */
	public String RectToXmlText( Rect r )
	{
		return r.left + "," + r.top + "," + r.right + "," + r.bottom;
	}
	
	/**
	 * Only align and merged are written; the element has no content between its tags.
	 */
	public String CreateCellElement(DioTable.Cell cell)
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "<cell " );
		sb.append( "align=\"" );
		sb.append( cell.align.val );
		sb.append( "\" merged=\"" );
		sb.append( cell.merged.val );
		sb.append( "\">\n" );
		
		sb.append( "</cell>\n" );		
		return sb.toString();		
	}
	
	/**
	 * nRowHeight must have at least nRowCnt entries and cells at least nRowCnt by nColumnCnt. Row
	 * heights are joined with commas, e.g. heights 20 and 30 give "20,30". Cells are written row
	 * by row. No column widths are written.
	 */
	public String CreateTableElement( DioTable table )
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append( "<table " );
		sb.append( "rect=\"" );
		sb.append( RectToXmlText( table.rect ) );

		sb.append( "\" row=\"" );
		sb.append( Integer.toString( table.nRowCnt ) );
		
		sb.append( "\" col=\"" );
		sb.append( Integer.toString( table.nColumnCnt ) );
		
		sb.append( "\">\n" );
		
		sb.append( "<tableinfo>\n" );
		
		for( int i = 0; i < table.nRowCnt; i++ )
		{
			sb.append( table.nRowHeight[i] );
			if( i != table.nRowCnt - 1 )
				sb.append( "," );
		}
		sb.append( "</tableinfo>\n" );
		
		for( int i = 0; i < table.nRowCnt; i++ )
		{
			for( int j = 0; j < table.nColumnCnt; j++ )
			{
				sb.append( CreateCellElement( table.cells[i][j] ) );
			}
		}
		sb.append( "</table>\n" );
		return sb.toString();
	}
	
	/**
	 * Children are written in this order: freedraw strokes, shapes, table, background media,
	 * thumbnail media. Each freedraw item is cast to StrokeSprite, so any other type throws
	 * ClassCastException.
	 */
	public String CreateOutputElement( OutputData outdata  )
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<output ");
		sb.append("lastMode=\"");
		sb.append(outdata.lastMode);
		sb.append("\" lastScope=\"");
		sb.append(outdata.lastScope);
		sb.append("\">");
		//input free sketch data
		int nElementCnt = outdata.freedraw.size();
		for(int i =0; i < nElementCnt; i++)
		{
			sb.append( CreateStrokeElement((StrokeSprite)outdata.freedraw.get(i), -1) );
		}
		//input shapes data
		nElementCnt = outdata.shapes.size();
		for(int i =0 ; i< nElementCnt; i++)
		{
			sb.append( CreateShapeElement(outdata.shapes.get(i)) );
		}
		if(outdata.table != null)
		{
			sb.append( CreateTableElement(outdata.table) );
		}
		if(outdata.mBgImage != null)
		{
			sb.append(CreateMediaElement(outdata.mBgImage) );
		}
		
		if(outdata.mThumbImage != null)
		{
			sb.append(CreateMediaElement(outdata.mThumbImage) );
		}
		sb.append("</output>\n");
		
		return sb.toString();
	}
	
	/**
	 * Colours are left-padded to six hex digits as in strokes. fillcolor appears only for a
	 * non-transparent fill, and linehead only for LINE shapes. Points are joined by "," with no
	 * space or line breaks, and no timestamps are written.
	 */
	public String CreateShapeElement(DioShape shp)
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "<shape " );
		sb.append( "type=\"" );
		sb.append( shp.type.val );

		sb.append( "\" color=\"#" );			
	
		String color = Integer.toHexString(shp.getColor());
		while( color.length() < 6 )
				color = "0" + color;
		sb.append( color );
		
		sb.append( "\" width=\"" );
		sb.append( shp.stroke.getWidth() );
		
		
		if( shp.getFillColor() != Color.TRANSPARENT )
		{
			sb.append( "\" fillcolor=\"#" );
			color = Integer.toHexString(shp.getFillColor());
			
			while( color.length() < 6 )
				color = "0" + color;
				
				sb.append( color );
		}
		
		if(shp.type == DioShape.ShapeType.LINE)
		{
			sb.append( "\" linehead=\"" );
			sb.append( shp.getHeadArrowType().val );
		}
					
		sb.append( "\">\n" );
		
	
		sb.append( "<point>" );
		boolean isFirst = true;
		for(StrokeSprite.Data data : shp.stroke.strokeSeries)
		{
			if(!isFirst)
				sb.append(",");
			isFirst = false;
			sb.append( data.point.x );
			sb.append( " " );
			sb.append( data.point.y );
		}
		sb.append( "</point>\n" );
		sb.append( "</shape>\n" );
		
		return sb.toString();
	}

	
	/**
	 * Splits the text where ParagraphStyle spans start or end and renders each block with
	 * withinBlock; empty text gives an empty string.
	 */
	private static String makeHtmlFormatString(SpannableStringBuilder str) {
		StringBuilder out = new StringBuilder();
		int len = str.length();
		for (int i = 0; i < len; i = str.nextSpanTransition(i, len, ParagraphStyle.class)) {
			withinBlock(out, str, i, str.nextSpanTransition(i, len,	ParagraphStyle.class));            
		}
		return out.toString();
	}

	/**
	 * Two passes. The first scans the character-style runs for the first AbsoluteSizeSpan and the
	 * first ForegroundColorSpan, and opens a single <font> for the whole block only once both are
	 * found. The second splits the block at newlines and renders each paragraph.
	 */
	private static void withinBlock(StringBuilder out, Spanned text, int start, int end) {
		int fontSize = -1;
		String fontColor = null;
		boolean bInsertFontTag = false;
		for ( int i = start; i < end; ) {
			int next = text.nextSpanTransition(i, end, CharacterStyle.class);
			CharacterStyle[] style = text.getSpans(i, next,	CharacterStyle.class);
			
			for(int j = 0; j < style.length; j++) {
				if( fontSize == -1 && (style[j] instanceof AbsoluteSizeSpan ) )
				{
					AbsoluteSizeSpan spanFontSize = (AbsoluteSizeSpan) style[j];
					// Pixels are converted to points and rounded, e.g. 32 px at 320 dpi gives
					// 32*72/320 = 7.2, plus 0.5, truncated to 7.
					fontSize = (int) (spanFontSize.getSize() * 72.0f / device_dpi + 0.5);
				}
				if( fontColor == null && (style[j] instanceof ForegroundColorSpan) )
				{
					// Adding 0x01000000 overflows the alpha byte of an opaque colour to zero, e.g.
					// 0xFFFF0000 becomes 0x00FF0000, giving "ff0000". Opaque black becomes 0,
					// giving "0", which the loop pads to "000000".
					fontColor = Integer.toHexString( ((ForegroundColorSpan) style[j]).getForegroundColor() + 0x01000000 );
					while( fontColor.length() < 6 )
						fontColor = "0" + fontColor;
				}
				// The break only leaves the inner loop; the outer scan keeps running, but nothing
				// more is written once the tag is in.
				if( fontSize != -1 && fontColor != null && !bInsertFontTag )
				{
					out.append("<font size=\"" + fontSize + "\" color=\"#" + fontColor + "\">");
					bInsertFontTag = true;
					break;
				}
				
			}
			i = next;
		}
		
		
		
		for (int i = start; i < end;) {
			int next = TextUtils.indexOf(text, '\n', i, end);
			if (next < 0) {
				next = end;
			}
			int nl = 0;
			// A run of newlines is counted into nl and left out of the paragraph text, so
			// withinParagraph can emit that many line breaks after it.
			while (next < end && text.charAt(next) == '\n') {
				next++;
				nl++;
			}
			withinParagraph(out, text, i, next - nl, nl, next == end);
			i = next;
		}
		if(bInsertFontTag)
			out.append("</font>");
	}

	/**
	 * For each character-style run, opening tags are written in span order, the escaped text
	 * follows, and closing tags come in reverse span order so the nesting matches. Size and colour
	 * spans are ignored here because withinBlock handles them. The URL is written unescaped.
	 */
	private static void withinParagraph(StringBuilder out, Spanned text, int start, int end, int nl, boolean last) {
		for ( int i = start; i < end;) {
			int next = text.nextSpanTransition(i, end, CharacterStyle.class);
			CharacterStyle[] style = text.getSpans(i, next,	CharacterStyle.class);
			for(int j = 0; j < style.length; j++){
				if (style[j] instanceof StyleSpan) {
					int s = ((StyleSpan) style[j]).getStyle();
					if ((s & android.graphics.Typeface.BOLD) != 0) {
						out.append("<b>");
					}
					if ((s & android.graphics.Typeface.ITALIC) != 0) {
						out.append("<i>");
					}
				}
				if (style[j] instanceof URLSpan) {
					out.append("<a href=\"");
					out.append(((URLSpan) style[j]).getURL());
					out.append("\">");
				}
				if (style[j] instanceof UnderlineSpan) {
					out.append("<u>");
				}
				if (style[j] instanceof StrikethroughSpan) {
					out.append("<strike>");
				}
			}
			withinStyle(out, text, i, next);
			for (int j = style.length - 1; j >= 0; j--) {
				if (style[j] instanceof URLSpan) {
					out.append("</a>");
				}
				if (style[j] instanceof StrikethroughSpan) {
					out.append("</strike>");
				}
				if (style[j] instanceof UnderlineSpan) {
					out.append("</u>");
				}
				if (style[j] instanceof StyleSpan) {
					int s = ((StyleSpan) style[j]).getStyle();
					if ((s & android.graphics.Typeface.ITALIC) != 0) {
						out.append("</i>");
					}
					if ((s & android.graphics.Typeface.BOLD) != 0) {
						out.append("</b>");
					}
				}
			}
			i = next;
		}// for
		// One "<br></br>" per newline, e.g. nl = 2 gives two.
		for (int i = 0; i < nl; i++) {
				out.append("<br></br>");		
		} // for
	}

	/**
	 * Escapes <, > and &. Characters outside 0x20 to 0x7E become numeric references, e.g. 'é'
	 * becomes "&#233;". A run of n spaces becomes n-1 &nbsp; followed by one plain space.
	 */
	private static void withinStyle(StringBuilder out, Spanned text,    int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (c > 0x7E || c < ' ') {
				out.append("&#" + ((int) c) + ";");
			} else if (c == ' ') {
				while (i + 1 < end && text.charAt(i + 1) == ' ') {
					out.append("&nbsp;");
					i++;
				}
				out.append(' ');
			} else {
				out.append(c);
			}
		} // for
	}

	/**
	 * Writes the position and size as "x,y" pairs and the visibility; no image content or id is
	 * written.
	 */
	private String CreateImageElement(ImageSprite item) {
		
		StringBuilder sb = new StringBuilder();
		// Position and size are each written as "x,y", e.g. "10,20".
		String point = new StringBuilder(String.valueOf(item.spritePosition.x)).append(",").append(item.spritePosition.y).toString();
		String size = new StringBuilder(String.valueOf(item.spriteSize.x)).append(",").append(item.spriteSize.y).toString();

		sb.append("<image point=\"").append(point).append("\" size=\"").append(size)
				.append("\" visible=\"").append(item.isVisible() ? "1" : "0").append("\"/>");
		
		return sb.toString();
	}

	/**
	 * Float.toString can give exponent form for small values, e.g. 0.0001f gives "1.0E-4".
	 */
	public String CreateGPSElement(GPSData data) {
		StringBuilder sb = new StringBuilder();
		String latitude = Float.toString(data.mLatitude);
		String longitude = Float.toString(data.mLongitude);
		
		sb.append("<gps latitude=\"").append(latitude).append("\" longitude=\"").append(longitude).append("\"/>\n");
		return sb.toString();
	}
	
}
