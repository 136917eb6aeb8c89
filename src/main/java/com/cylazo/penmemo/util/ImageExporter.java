/*
 * Renders a memo slide, with its sprites, optional text and themed paper, into bitmaps.
 * getExportImage crops to the used area, padded and clamped to the slide, while getViewImage draws
 * at full slide size. Both draw the sprite pass with value 2 together with lines and text onto the
 * result. They draw the pass with value 1 onto a separate transparent bitmap, then paint that
 * bitmap on top. The text helpers share one paint and an extra line spacing chosen so each text
 * line is CanvasView.LINE_HEIGHT tall.
 */
package com.cylazo.penmemo.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import com.cylazo.diodraw.Stage;
import com.cylazo.penmemo.R;
import com.cylazo.sketchmemo_engine.data.DioSlide;
import com.cylazo.sketchmemo_engine.widget.CanvasView;

public class ImageExporter 
{	
	public static final int DEFAULT_LINE_SHIFT  = 15;
	public static final int DEFAULT_PADDING 	= 34; 
	/**
	 * Indexed directly by theme in drawBackground, so only themes 0 to 3 have a background image.
	 */
	private static final int[] BG_ResourceIdx 	= new int[]{
		R.drawable.memo_bg_vertical_1,
		R.drawable.memo_bg_vertical_2,
		R.drawable.memo_bg_vertical_3,
		R.drawable.memo_bg_vertical_4
	};
	
	/**
	 * Indexed by theme in drawTextLine for themes 0 to 2. Theme 2's image height also sets the row
	 * gap.
	 */
	private static final int[] Line_ResourceIdx	= new int[]{
		R.drawable.penmemo_bg01_line,
		R.drawable.penmemo_bg02_line,
		R.drawable.memo3_text_line_land	
	};
	
	/**
	 * @param DioSlide slide, String text, int theme
	 * @return Bitmap
	 */
	public static Bitmap getExportImage(Context context, DioSlide slide, String text, int theme)
	{
		
		// getLayout returns null for null text; in that case only the sprites decide the crop.
		Layout textLayout = getLayout(text);
		
		Rect TcropRect = new Rect();
		if(textLayout!=null)
		{
			TcropRect.set(ImageExporter.getTextCropRect(textLayout));
		}
		
		Rect ScropRect = Stage.getSpritesBounds(slide.listOfSprites);
		
		// Text bounds join the crop only when they have area. An all-blank text yields a negative
		// height and is skipped.
		if(TcropRect.width() > 0 && TcropRect.height() > 0)
			ScropRect.union(TcropRect);
		
		// Pads 20 pixels on every side, then clamps to the slide. For example, horizontal bounds
		// 10..300 become 0..320.
		ScropRect.left		-= 20;
		ScropRect.top		-= 20;
		ScropRect.right		+= 20;
		ScropRect.bottom 	+= 20;
		
		if(ScropRect.left 	< 0 ) ScropRect.left   = 0;
		if(ScropRect.top 	< 0 ) ScropRect.top	   = 0;
		if(ScropRect.right	> DioSlide.DEFAULT_WIDTH	) ScropRect.right  = DioSlide.DEFAULT_WIDTH;
		if(ScropRect.bottom > DioSlide.DEFAULT_HEIGHT 	) ScropRect.bottom = DioSlide.DEFAULT_HEIGHT;
		
		// The result and the stroke layer share the crop size so they overlay exactly at 0,0.
		Bitmap result = Bitmap.createBitmap(ScropRect.width(), ScropRect.height(), Bitmap.Config.ARGB_8888);
		
		Bitmap StrokeImage = Bitmap.createBitmap(ScropRect.width(), ScropRect.height(), Bitmap.Config.ARGB_8888);
		
		Canvas StrokeCanvas = new Canvas(StrokeImage);
		
		Rect rText = new Rect(DEFAULT_PADDING, 0, DioSlide.DEFAULT_WIDTH-DEFAULT_PADDING, DioSlide.DEFAULT_HEIGHT);
		rText.intersect(ScropRect);
		
		// Converts the side margins into crop-local coordinates. With the crop left at 0, clipl is
		// 34, so the first 34 columns are clipped. A negative clipr means the crop runs past the
		// right margin, and that many columns are cut from the right.
		int clipl = DEFAULT_PADDING - ScropRect.left;
		int clipr = DioSlide.DEFAULT_WIDTH-DEFAULT_PADDING - ScropRect.right;				
		
		StrokeCanvas.save();
		// Strokes are limited to the band between the side margins only when the crop reaches into
		// a margin.
		if(ScropRect.left < DEFAULT_PADDING || ScropRect.right > DioSlide.DEFAULT_WIDTH-DEFAULT_PADDING) 
			StrokeCanvas.clipRect(clipl>0?clipl:0, 
								  0, 
								  clipr<0?(ScropRect.width()+clipr):(ScropRect.width()), 
								  ScropRect.height());
		// The translate comes after the clip because the clip is in bitmap coordinates, while
		// sprites draw in slide coordinates.
		StrokeCanvas.translate(-ScropRect.left, -ScropRect.top);
		StrokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Stage.renderSprite(StrokeCanvas, slide.listOfSprites, 1);
		StrokeCanvas.restore();
		
		Canvas canvas = new Canvas(result);
		canvas.save();

		// The background is drawn before the clip and translate, so it fills the result from its
		// own top-left corner rather than following slide coordinates.
		drawBackground(context, canvas, theme);
		
		if(ScropRect.left < DEFAULT_PADDING || ScropRect.right > DioSlide.DEFAULT_WIDTH-DEFAULT_PADDING) 
			canvas.clipRect(clipl>0?clipl:0, 
								  0, 
								  clipr<0?(clipr+ScropRect.width()):(ScropRect.width()), 
								  ScropRect.height());
		
		canvas.translate(-ScropRect.left, -ScropRect.top);
		drawTextLine(context, canvas, theme, false);
		
		Stage.renderSprite(canvas, slide.listOfSprites, 2);
						
		if(textLayout != null)
		{
			canvas.save();
			// Offsets the text by the left padding and by the layout's added spacing, the same
			// vertical shift drawTextLayout uses.
			canvas.translate(DEFAULT_PADDING, textLayout.getSpacingAdd());
			textLayout.draw(canvas);
			canvas.restore();
		}
		
		// Restoring drops the clip and translate, so the stroke layer, already in crop
		// coordinates, lands at 0,0.
		canvas.restore();
		canvas.drawBitmap(StrokeImage, 0, 0, null);
		// The stroke layer is freed right after compositing; only result goes back to the caller.
		StrokeImage.recycle();

		return result;
	}
	
	/**
	 * @param DioSlide slide, DynamicLayout text, int theme
	 * @return Bitmap
	 */
	public static Bitmap getViewImage(Context context, DioSlide slide, DynamicLayout text, int theme)
	{
		// Uses the full slide size with no cropping, background or margin clip. The text is offset
		// only by the padding, with no spacing shift.
		Bitmap result = Bitmap.createBitmap(DioSlide.DEFAULT_WIDTH, DioSlide.DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
		
		Bitmap StrokeImage = Bitmap.createBitmap(DioSlide.DEFAULT_WIDTH, DioSlide.DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
		
		Canvas StrokeCanvas = new Canvas(StrokeImage);
		
		StrokeCanvas.save();
		StrokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Stage.renderSprite(StrokeCanvas, slide.listOfSprites, 1);
		StrokeCanvas.restore();
		
		Canvas canvas = new Canvas(result);
		canvas.save();

		drawTextLine(context, canvas, theme, false);
		Stage.renderSprite(canvas, slide.listOfSprites, 2);
						
		if(text != null)
		{
			canvas.save();
			canvas.translate(DEFAULT_PADDING, 0);
			text.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
		canvas.drawBitmap(StrokeImage, 0, 0, null);
		StrokeImage.recycle();

		return result;
	}
	
	/**
	 * @param Canvas canvas, int theme
	 */
	public static void drawBackground(Context context, Canvas canvas, int theme)
	{
		// A negative theme draws nothing; any other value indexes BG_ResourceIdx.
		if (theme >= 0)
		{
			Resources rs = context.getResources();
			
			Bitmap bg = null;
			bg = BitmapFactory.decodeResource(rs, BG_ResourceIdx[theme]);
				
			int y = 0;
			// Tiles the image downward from y 0 until the slide height is covered. The do-while
			// always draws at least one copy.
			do
			{
				canvas.drawBitmap(bg, 0, y, null);
				y += bg.getHeight();
			}
			while(y < DioSlide.DEFAULT_HEIGHT);
			
			bg.recycle();
		}
	}
	
	/**
	 * @param Canvas canvas, int theme
	 */
	public static void drawTextLine(Context context, Canvas canvas, int theme, boolean isThumb)
	{

		// Thumbnail mode draws 45 plain lines one LINE_HEIGHT apart, starting one gap below the
		// top. Only themes 0 (beige) and 1 (gray) get lines.
		if (isThumb)
		{
			if (theme < 2) //linedata
			{				
				int nGap = CanvasView.LINE_HEIGHT;
				int nCount = 45;
				int y = 0;
				
				Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				linePaint.setColor(0xffcbbba6);

				if (theme == 1)
					linePaint.setColor(0xffb7b7b7);
							
				for (int i = 0 ; i  < nCount ;i ++ )
				{
					y = y + nGap;
					canvas.drawLine(0, y, DioSlide.DEFAULT_WIDTH, y, linePaint);
				}
			}
		}
		else
		{
			// Full mode tiles a line image at the left padding in 46 rows (0 to 45 inclusive).
			// Themes 0 and 1 step by LINE_HEIGHT from 4 + LINE_HEIGHT + 1, while theme 2 steps by
			// its image height from 4.
			if (theme < 3) //linedata
			{				
				canvas.save();
				int nGap = CanvasView.LINE_HEIGHT;
				int nCount = 45;
				
				Resources rs = context.getResources();
				Bitmap image = BitmapFactory.decodeResource(rs, Line_ResourceIdx[theme]);
				
				int nGapHeight = nGap;
				if (theme == 2)
					nGapHeight = image.getHeight();
				
					int y = 4;
				// lined themes start one line lower
				if (theme != 2)
					y += nGapHeight + 1;
					
				for (int i = 0 ; i  <= nCount ;i ++ )
				{
					canvas.drawBitmap(image, DEFAULT_PADDING, y, null);
					y += nGapHeight;
				}
				canvas.restore();
				image.recycle();
			}
		}
	}
	
	public static void drawTextLayout(Context context, Canvas canvas, String text)
	{
		// Blank or whitespace-only text draws nothing. Null text is not accepted here.
		if(text.trim().length() == 0) return;
		
		TextPaint tPaint = ImageExporter.getDefaultTextPaint();
		int spacing = ImageExporter.getAddSpacing(tPaint);
		Layout layout = ImageExporter.getTextLayout(text, tPaint, spacing);
		
		canvas.save();
		canvas.translate(0, spacing);
		layout.draw(canvas);
		canvas.restore();
		
	}
		
	public static TextPaint getDefaultTextPaint()
	{
		TextPaint tPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		tPaint.setTextSize(26);
		tPaint.setColor(Color.BLACK);
		return tPaint;
	}
	
	public static int getAddSpacing(TextPaint tPaint)
	{
		// Measures one line of sample text with this paint, and the gap to LINE_HEIGHT becomes the
		// added spacing. For example, a 30 px line with LINE_HEIGHT 45 gives 15. A line taller
		// than LINE_HEIGHT gives a negative value.
		DynamicLayout layout = new DynamicLayout("갈비", tPaint, 100, null, 1.0f, 0, false);
		return CanvasView.LINE_HEIGHT - layout.getHeight();
	}
	
	public static Layout getTextLayout(String text, TextPaint tPaint, int spacing)
	{
		// Wraps at the full slide width, unlike getLayout, which subtracts both paddings.
		DynamicLayout textLayout = new DynamicLayout(text, tPaint, DioSlide.DEFAULT_WIDTH, Layout.Alignment.ALIGN_NORMAL, 1.0f, spacing, true);
		textLayout.getPaint().baselineShift = DEFAULT_LINE_SHIFT;
		
		return textLayout;
	}	
	
	public static Layout getLayout(String text)
	{
		if(text == null) return null;
		
		TextPaint tPaint = ImageExporter.getDefaultTextPaint();
		int spacing = ImageExporter.getAddSpacing(tPaint);
		// Wraps within the slide width minus both paddings, matching where getExportImage draws
		// the text.
		DynamicLayout layout = new DynamicLayout(text, tPaint, DioSlide.DEFAULT_WIDTH - DEFAULT_PADDING*2, Layout.Alignment.ALIGN_NORMAL, 1.0f, spacing, true);
		layout.getPaint().baselineShift = DEFAULT_LINE_SHIFT;
		return layout;
	}
	/**
	 * @param DynamicLayout textLayout
	 * @return Rect
	 */	
	public static Rect getTextCropRect(Layout textLayout)
	{	
		Rect TcropRect = new Rect();

		// A null or empty layout gives an empty Rect, which getExportImage then ignores.
		if(textLayout!=null && textLayout.getText().length()>0)
		{	
			int offset = 0;
			
			int nLineSize = textLayout.getLineCount();					
			
			int sline = 0;
			int eline = -1;
			
			// sline ends as the last blank line before the first non-blank one, eline as the last
			// non-blank line, and offset as the widest line. For example, lines "", "", "ab" give
			// sline 1 and eline 2.
			for( int i=0; i<nLineSize; i++ )
			{ 				
				int lstart = textLayout.getLineStart(i);
				int lend   = textLayout.getLineEnd(i);
				String sLine = textLayout.getText().subSequence(lstart, lend).toString().trim();
				if(sLine.length() == 0 && eline == -1)
				{
					sline = i;
				}
				else
				{
					if(sLine.length() > 0) eline = i;
				}
								
				int lineWidth =  (int) Layout.getDesiredWidth(textLayout.getText(), lstart, lend, textLayout.getPaint());
				if ( lineWidth > offset )
				{
					offset = lineWidth;
				}
			}	
			// Adds the left padding because the text is drawn that far in from the left.
			offset += ImageExporter.DEFAULT_PADDING;
			
			TcropRect.left		= 0;
			// Top and bottom assume every line is exactly LINE_HEIGHT tall, which getAddSpacing
			// arranges. In the example, the crop runs from LINE_HEIGHT to 3 times LINE_HEIGHT.
			TcropRect.top		= sline*CanvasView.LINE_HEIGHT;
			TcropRect.bottom	= (eline+1) * CanvasView.LINE_HEIGHT;
			TcropRect.right		= offset;
			
		}
		
		return TcropRect;
	}	
}
