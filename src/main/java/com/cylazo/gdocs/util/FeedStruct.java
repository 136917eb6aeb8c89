/*
 * Holds one file row for a list view: its name, update date, check and star flags, and the indices
 * used to place it. Only the check flag, star flag, name, date and original index are set by the
 * constructor.
 */
package com.cylazo.gdocs.util;

public class FeedStruct {
	
	public String fileName;
	public String upDatedDate;
	
	/** TRUE if Checked, FALSE if Not Checked */
	public boolean isChecked = false;		
	public boolean isStarred = false;
	public boolean isNameChanged = false;
	public int originalIndex = -1;
	public boolean isdrawYellowStar = false;
	public int useIndex = -1;
	
	public FeedStruct(boolean checked, String filename, boolean star,
			String updatedDate, int index) {
		isChecked = checked;
		isStarred = star;
		// Both strings are copied, so a null filename or updatedDate throws NullPointerException.
		fileName = new String (filename);
		upDatedDate = new String (updatedDate);
		originalIndex = index;
	}
	
	public String getFilename(){
		return fileName;
	}
}
