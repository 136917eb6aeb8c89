/*
 * Describes one memo file and works out the byte layout of its saved form.
 * makeFileHeaderInformation builds a FileHeader, and gives an item to the XML text, the image and
 * each image sprite. Each image sprite is written to a shared stream as PNG. Every item then gets
 * an offset past the header block. getFileSize recomputes the total from whatever header is set,
 * and release frees the header, thumbnail and alarm.
 */
package com.cylazo.sketchmemo_engine.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.cylazo.diodraw.sprites.AbstractSprite;
import com.cylazo.diodraw.sprites.ImageSprite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FileInfo {
	public static final String TEXT_MEMO = "0";
	public static final String DRWWING_MEMO = "1";
	public static final String AUTO_TAG = "0";
	public static final String NOT_AUTO_TAG = "1";
	public static final int FILE_HEADER_INFO_SIZE = 12;
	public static final int FILE_HEADER_OFFSET = 36;
	public static final int FILE_HEADER_END_TAG_SIZE = 4;

	public FileHeader hd;
	public long createTime;
	public long lastModify;
	public String Tag;
	public LinkData mLinkData;
	public AlarmData alarm;
	public Bitmap thumbImg;
	public String fileName;
	public String mBody;
	public boolean mDrawing = false;

	// Alarm is exist?(meta file) - flag
	public boolean isAlarmOn = false;
	// Tag is exist?(meta file) - flag
	public boolean isTagExist = false;
	public boolean isOnlyText = false;
	
	public boolean isChecked = false;
	public boolean mCheckFlag;

	public int size = 0;
	public int idxOfTitle = -1;
	public int idxOfBody = -1;
	public int id = 0;

	public FileInfo(String fName) {
		fileName = fName;
	}

	/**
	 * Nulls each field after freeing it, so a second call skips what is already released.
	 */
	public void release() {
		if (this.hd != null) {
			this.hd.release();
			this.hd = null;
		}
		if (this.thumbImg != null) {
			this.thumbImg.recycle();
			this.thumbImg = null;
		}

		this.fileName = null;
		if (this.alarm != null) {
			this.alarm.release();
			this.alarm = null;
		}

		this.Tag = null;
	}

	/**
	 * Needs hd set, or this throws NullPointerException. The total is the header block (items × 12
	 * + 36 + 4) plus each item's nSize: 3 items of 100 bytes give 76 + 300 = 376.
	 */
	public int getFileSize() {
		int nSize = this.hd.getItemCount();
		int nFileSize = (nSize * FILE_HEADER_INFO_SIZE + FILE_HEADER_OFFSET)
				+ FILE_HEADER_END_TAG_SIZE;

		for (int i = 0; i < nSize; i++) {
			nFileSize += this.hd.getItembyIdx(i).nSize;
		}

		return nFileSize;
	}

	public int makeFileHeaderInformation(final Context context,
			final FileInfo srcInfo,
			final DioNoteInfo noteData, 
			final int nXmlStringLength, 
			final int nImgSize,
			final ByteArrayOutputStream outputStream) {
		// Replaces any earlier header. Items 0 and 1 use keys 0 and 1 for the XML and image sizes.
		this.hd = new FileHeader();
		int nSize = noteData.mSlide.size();

		int itemCount = 0;
		this.hd.setNewItem(itemCount, -1, nXmlStringLength);
		itemCount++;
		this.hd.setNewItem(itemCount, -1, nImgSize);
		itemCount++;

		// The stream is shared by all slides, so each image's size is counted from the end of
		// the image before it, on whichever slide that was.
		int offset = 0;
		for (int i = 0; i < nSize; i++) {
			DioSlide slide = noteData.mSlide.get(i);
			ArrayList<AbstractSprite> listOfSprites = slide.listOfSprites;

			int nSpriteSize = listOfSprites.size();
			for (int j = 0; j < nSpriteSize; j++) {
				AbstractSprite sprite = listOfSprites.get(j);

				if (sprite instanceof ImageSprite) {
					((ImageSprite) sprite).renderOffscreen().compress(
							Bitmap.CompressFormat.PNG, 100, outputStream);

					// The addition binds before the shift, so the key is the 1-based slide number
					// shifted left by 8, plus the 1-based sprite index: slide 0, sprite 2 gives
					// 256 + 3 = 259.
					this.hd.setNewItem((i + 1 << 8) + (j + 1), -1,
							outputStream.size() - offset);

					offset = outputStream.size();
				}
			}
		}

		int nFileSize = 0;
		nSize = this.hd.getItemCount();
		nFileSize = (nSize * FILE_HEADER_INFO_SIZE + FILE_HEADER_OFFSET)
				+ FILE_HEADER_END_TAG_SIZE;

		// calculate offset with full file size
		FileHeader.ItemInfo hdItemInfo;

		for (int i = 0; i < nSize; i++) {
			hdItemInfo = this.hd.getItembyIdx(i);

			// Items sit back to back after the header, in header order: with 4 items the first
			// starts at 4 × 12 + 36 + 4 = 88.
			hdItemInfo.nOffset = nFileSize;
			nFileSize += hdItemInfo.nSize;
		}

		return nFileSize;
	}

	public String toString() {
		return "FileName : " + fileName + " CreateTime : " + createTime
				+ " lastModify : " + lastModify + " isAlarmOn : " + isAlarmOn
				+ " hasTag : " + isTagExist;
	}

}
