package com.cylazo.gdocs.util;

/**
 * Row state for one listed document. originalIndex and afterIndex stay -1 until assigned.
 */
public class DocsStruct {

    public String fileName;

    public String upDatedDate;

    public boolean isDeleted = false;

    /** TRUE if Starred, FALSE if Not Starred */
    public boolean isStarred = false;

    /** is Name Changed? */
    public boolean isNameChanged = false;

    /** if the Date Of Update was Changed */
    public boolean isDateIndexChanged = false;

    /** Original Index is indicates Where to display Highlight check */
    public int originalIndex = -1;

    /** After Index is indicates Where to place item */
    public int afterIndex = -1;

    /** File ID */
    public String fileID = "";

    public DocsStruct(boolean checked, String filename, boolean star,
            String updatedDate, int index, String id) {
        isDeleted = checked;
        isStarred = star;
        // A null filename or updatedDate throws NullPointerException here.
        fileName = new String(filename);
        upDatedDate = new String(updatedDate);
        originalIndex = index;
        fileID = id;
    }

    public String getFilename() {
        return fileName;
    }
}
