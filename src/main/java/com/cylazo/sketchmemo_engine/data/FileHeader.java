/*
 * Lists the items stored in a note file as ID, offset and size entries, finds them by ID or
 * position, and sums their sizes. getItemType reads the kind from the ID: 0 is the XML data, 1 the
 * thumbnail, and any other ID is classified through MediaObject.getItemType.
 */
package com.cylazo.sketchmemo_engine.data;

import java.util.ArrayList;

public class FileHeader {
	
	public enum ItemType {
		XML_DATA,
		THUMB_DATA,
		IMAGE_DATA,
		SOUND_DATA,
		UNKNOWN_DATA
	}
	
	private ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	
	/**
	 * Afterwards the list is null, so every other method throws until a new header is made.
	 */
	public void release() {
		if (items != null) {
			items.clear();
			items = null;
		}
	}
	
	public void setNewItem(int ID, int offset, int size) {
		items.add(new ItemInfo(ID, offset, size));
	}
	public void setItem(ItemInfo item) {
		items.add(item);
	}
	
	public void removeItem(ItemInfo item) {
		items.remove(item);
	}
	
	public int getItemCount() {
		return items.size();
	}
	/**
	 * Returns the first item with a matching ID, or null.
	 */
	public ItemInfo getItem(int nID) {
		ItemInfo item;
		int itemSize = items.size();
		for (int i = 0; i < itemSize; i++) {
			item = items.get(i);
			if (item.nID == nID) {
				return item;
			}
		}
		return null;
	}
	
	public ItemInfo getItembyIdx(int nIdx) {
		return items.get(nIdx);
	}
	
	public int getFileSize() {
		int nSize = 0;
		for (ItemInfo item: items) {
			nSize += item.nSize;
		}
		
		return nSize;
	}
	
	
	public class ItemInfo {
		public final int nID;
		public final int nSize;
		public int nOffset;
		
		ItemInfo(int id, int offset, int size) {
			nID = id;
			nOffset = offset;
			nSize = size;
		}
		
		public ItemType getItemType() {
			ItemType type;
			if (nID == 0)
				type = ItemType.XML_DATA;
			else if (nID == 1)
				type = ItemType.THUMB_DATA;
			else {
				int nItemType = MediaObject.getItemType(nID);
				type = nItemType == 0 ? ItemType.IMAGE_DATA : 
						nItemType == 1 ? ItemType.SOUND_DATA : ItemType.UNKNOWN_DATA;
			}
				
			return type;
		}
	}
	
}
