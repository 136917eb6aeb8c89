/*
 * Holds a whole note: its text, file name, keywords, tags, slides, link, alarm and media list,
 * plus a default slide size starting at 854 by 480. getInstance returns one shared instance with
 * version 2, created through the holder class on first call; the public constructor can still make
 * others. clear disposes every slide's sprites and output before emptying the lists, and
 * isModified counts any non-empty undo stack, on a slide or its output, as a change before falling
 * back to the stored flag.
 */
package com.cylazo.sketchmemo_engine.data;

import com.cylazo.diodraw.sprites.AbstractSprite;

import java.util.ArrayList;

public class DioNoteInfo {
	private boolean mIsmodified = false;
	public String mText;
	public String mFileName;

	public int version;
	private int nDefaultW;
	private int nDefaultH;

	public ArrayList<String> mKeyword = new ArrayList<String>();
	public ArrayList<String> mTag = new ArrayList<String>();

	public ArrayList<DioSlide> mSlide = new ArrayList<DioSlide>();
	
	public LinkData mLinkData;
	public AlarmData mAlarm;
	public ArrayList<MediaObject> mObjectList = new ArrayList<MediaObject>();

	public DioNoteInfo(int nVersion) {
		version = nVersion;
		nDefaultW = 854;
		nDefaultH = 480;
	}

	private static class NoteInfoHolder {
		private static final DioNoteInfo INSTANCE = new DioNoteInfo(2);
	}

	public static DioNoteInfo getInstance() {
		return NoteInfoHolder.INSTANCE;
	}

	public void setVersion(int ver)
	{
		version = ver;
	}

	public void setDefaultSize(int nW, int nH) {
		nDefaultW = nW;
		nDefaultH = nH;
	}


	public int getDefaultWidth() { return nDefaultW; }
	public int getDefaultHeight() { return nDefaultH; }

	/**
	 * Case-insensitive linear search returning the index of the first match or -1; FindTag works
	 * the same way on mTag.
	 */
	public int FindKeyword(String skey) {
		for (int i = 0; i < mKeyword.size(); i++) {
			if (mKeyword.get(i).equalsIgnoreCase(skey)) {
				return i;
			}
		}
		
		return -1;
	}

	public int FindTag(String stag) {
		for (int i = 0; i < mTag.size(); i++) {
			if (mTag.get(i).equalsIgnoreCase(stag)) {
				return i;
			}
		}
		return -1;
	}

	public void clear() {
		for (DioSlide slide : mSlide) {
			clearSlideData(slide);
			
			// clearOutputData walks every slide, not just this one, so once it has run, each later
			// slide's mOutput is already null and this check skips it.
			if (slide.mOutput != null) {
				clearOutputData();
			}
		}

		mFileName = null;
		mSlide.clear();
		mKeyword.clear();
		mTag.clear();
		mObjectList.clear();

		mIsmodified = false;
		mAlarm = null;
	}

	public void clearSlideData(DioSlide slide) {
		for (AbstractSprite sprite : slide.listOfSprites) {
			sprite.dispose();
		}
		slide.listOfSprites.clear();
		slide.mUndoStack.clear();
		slide.mRedoStack.clear();
	}

	/**
	 * Disposes each output sprite and shape stroke, empties and nulls the output lists, then sets
	 * mOutput to null on every slide.
	 */
	public void clearOutputData() {
		for (DioSlide slide : mSlide) {
			if (slide.mOutput != null) {
				for (AbstractSprite sprite : slide.mOutput.freedraw) {
					sprite.dispose();
				}
				slide.mOutput.freedraw.clear();
				slide.mOutput.freedraw = null;
				for (DioShape shape : slide.mOutput.shapes) {
					shape.stroke.dispose();
					shape.stroke = null;
				}
				slide.mOutput.shapes.clear();
				slide.mOutput.shapes = null;
				slide.mOutput.strings.clear();
				slide.mOutput.strings = null;
			}
			slide.mOutput = null;
		}
	}

	public void setModifyState(boolean bSet) {
		mIsmodified = bSet;
	}

	public boolean isModified() {
		for (DioSlide slide : mSlide) {
			if (slide.mUndoStack.isEmpty() == false) {
				return true;
			} else {
				if (slide.mOutput != null) {
					if (slide.mOutput.mUndoStack.isEmpty() == false) {
						return true;
					}
				}
			}
		}
		return mIsmodified;
	}
}
