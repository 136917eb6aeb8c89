/*
 * A block of styled text placed in a rectangle, with a bullet flag, an alignment and optional
 * per-character rectangles and stroke sprites. The constructors differ in whether they take the
 * bullet flag and lists, and in taking the alignment as an enum or as its lowercase string. The
 * string forms fall back to LEFT for null or any unknown value. getAlignment maps the stored
 * alignment onto the platform's text layout alignment.
 */
package com.cylazo.sketchmemo_engine.data;

import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;

import com.cylazo.diodraw.sprites.StrokeSprite;

import java.util.ArrayList;

public class DioString {
	public SpannableStringBuilder str;
	public Rect boundary;
	public boolean isBullet;
	public ArrayList<Rect> charRect;
	public ArrayList<StrokeSprite> strokeList;
	
	public enum AlignType {
		LEFT("left"), CENTER("center"), RIGHT("right");
		public final String val;
		
		AlignType(String s) { val = s;}
	}
	
	private AlignType align;
	
	/**
	 * Only this constructor creates empty lists; the forms without list arguments leave charRect
	 * and strokeList null, so code reading them must check first.
	 */
	public DioString() {
		boundary = null;
		align = AlignType.LEFT;
		str = null;
		isBullet = false;
		
		charRect = new ArrayList<Rect>();
		strokeList = new ArrayList<StrokeSprite>();
	}
	
	public DioString(SpannableStringBuilder sb, Rect r, boolean b, AlignType t, ArrayList<Rect> rlist, ArrayList<StrokeSprite> slist) {
		str = sb;
		boundary = r;
		isBullet = b;
		align = t;
		
		charRect = rlist;
		strokeList = slist;
	}
	
	public DioString(SpannableStringBuilder sb, Rect r, AlignType t) {
		str = sb;
		boundary = r;
		isBullet = false;
		align = t;
		
		charRect = null;
		strokeList = null;
	}
	
	public void setBound(Rect r) {
		boundary = r;
	}
	
	public Rect getBound() {
		return boundary;
	}
	
	public void setAlignment(AlignType t) {
		align = t;
	}
	
	public Layout.Alignment getAlignment() {
		Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
		switch(align) {
		case LEFT:
			alignment = Layout.Alignment.ALIGN_NORMAL;
			break;
			
		case CENTER:
			alignment = Layout.Alignment.ALIGN_CENTER;
			break;
			
		// ALIGN_OPPOSITE is the right edge only for left-to-right text.
		case RIGHT:
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
			break;
		}
		
		return alignment;
	}
	
	public void setText(SpannableStringBuilder sb) {
		str = sb;
	}
	
	public SpannableStringBuilder getText() {
		return str;
	}
	
	public DioString(SpannableStringBuilder sb, Rect r, boolean b, String alignt, ArrayList<Rect> rlist, ArrayList<StrokeSprite> slist) {
		AlignType t = AlignType.LEFT;
		
		if(AlignType.LEFT.val.equals(alignt)) {
			t =AlignType.LEFT;
		} else if(AlignType.CENTER.val.equals(alignt)) {
			t = AlignType.CENTER;
		} else if(AlignType.RIGHT.val.equals(alignt)) {
			t = AlignType.RIGHT;
		}
		
		str = sb;
		boundary = r;
		isBullet = b;
		align = t;
		
		charRect = rlist;
		strokeList = slist;
	}
	
	public DioString(SpannableStringBuilder sb, Rect r, String alignt) {
		AlignType t = AlignType.LEFT;
		
		if(AlignType.LEFT.val.equals(alignt)) {
			t = AlignType.LEFT;
		} else if(AlignType.CENTER.val.equals(alignt)) {
			t = AlignType.CENTER;
		} else if(AlignType.RIGHT.val.equals(alignt)) {
			t = AlignType.RIGHT;
		}
		
		str = sb;
		boundary = r;
		isBullet = false;
		align = t;
		
		charRect = null;
		strokeList = null;
	}
}
