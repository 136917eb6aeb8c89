/*
 * Defines the contract for the memo content provider: the authority and content URI that clients
 * query, the column names of the memo table, and integer codes for the kind of source a memo came
 * from. Memos lists the fixed columns plus generic text, long, double and blob columns. Each
 * nested class per source kind pairs its type code with the generic columns that carry that kind's
 * own fields, so code that writes a row and code that reads it must use the same mapping.
 */
package com.cylazo.penmemo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * PenMemo table contract
 */

public class PenMemo {

    /**
     * Source-kind codes 1 through 7 are consecutive, and OTHERS_DATA is kept apart at 255, so a
     * new kind can take 8 without clashing with it.
     */
    public static final int OTHERS_DATA  = 255;
    public static final int VIDEO_DATA   = 1;
    public static final int GALLERY_DATA = 2;
    public static final int EBOOK_DATA   = 3;
    public static final int EMAIL_DATA   = 4;
    public static final int BROWSER_DATA = 5;
    public static final int CALENDAR_DATA = 6; 
    public static final int CALL_DATA = 7;
    
    public static String AUTHORITY = "com.cylazo.penmemo.util.PenMemoProvider";
    /**
     * Built once from AUTHORITY when the class loads, so assigning AUTHORITY later does not change
     * this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/PenMemo");

    /**
     * Implementing BaseColumns brings in the standard _ID and _COUNT column names alongside the
     * keys below.
     */
    public static final class Memos implements BaseColumns {

        public static final String KEY_DRAWING_DATA = "PenMemo_Drawing";
        public static final String KEY_BODY = "PenMemo_Body";
        public static final String KEY_THUMB = "PenMemo_Thumb";
        
        public static final String KEY_TITLE = "PenMemo_Title";
        public static final String KEY_COMPONENT_NAME = "PenMemo_ComponentName";
        public static final String KEY_TYPE = "PenMemo_Type";
        public static final String KEY_CREATED_TIME = "PenMemo_CreatedTime";
        public static final String KEY_UPDATED_TIME = "PenMemo_UpdatedTime";
        public static final String KEY_FILE_SIZE = "PenMemo_FileSize";
        
        public static final String KEY_ISTEMP = "PenMemo_isTemp";
        public static final String KEY_THEME_TYPE = "PenMemo_Theme";
        
        public static final String KEY_SYNC_ID = "PenMemo_sync";
        
        public static final String KEY_TITLE_PINYIN = "PenMemo_Title_Pinyin";
        public static final String KEY_ISTEMP_MINI = "PenMemo_isMiniTemp";
        
        // Generic columns whose meaning depends on the memo type
        public static final String KEY_TEXT_DATA1 = "PenMemo_textData1";
        public static final String KEY_TEXT_DATA2 = "PenMemo_textData2";
        public static final String KEY_TEXT_DATA3 = "PenMemo_textData3";
        public static final String KEY_TEXT_DATA4 = "PenMemo_textData4";
        
        public static final String KEY_LONG_DATA1 = "PenMemo_longData1"; 
        public static final String KEY_LONG_DATA2 = "PenMemo_longData2";
        public static final String KEY_LONG_DATA3 = "PenMemo_longData3";
        public static final String KEY_LONG_DATA4 = "PenMemo_longData4"; 
        public static final String KEY_DOUBLE_DATA = "PenMemo_doubleData"; 
        public static final String KEY_BLOB_DATA = "PenMemo_blobData";
          
     
    }
    
    // Type : VIDEO_DATA
    public class Video {
        public static final int TYPE = VIDEO_DATA;
        /**
         * A video memo keeps its time in the first long column and its file name in the first text
         * column.
         */
        public static final String TIME = PenMemo.Memos.KEY_LONG_DATA1;
        public static final String FILENAME = PenMemo.Memos.KEY_TEXT_DATA1;
    }
    
    // Type : GALLERY_DATA
    public class Gallery {
        public static final int TYPE = GALLERY_DATA;
        public static final String FILEPATH = PenMemo.Memos.KEY_TEXT_DATA1;
    }
    // Type : EBOOK_DATA
    public class EBook {
        public static final int TYPE = EBOOK_DATA;
        /**
         * The book id and title take the first two text columns, and the book content goes into
         * the single blob column.
         */
        public static final String ID    = PenMemo.Memos.KEY_TEXT_DATA1;
        public static final String TITLE = PenMemo.Memos.KEY_TEXT_DATA2;
        public static final String BOOK_DATA = PenMemo.Memos.KEY_BLOB_DATA;
    }
    // Type : EMAIL_DATA
    public class Email {
        public static final int TYPE = EMAIL_DATA;
        public static final String TITLE = PenMemo.Memos.KEY_TEXT_DATA1;
        /**
         * The email date is stored as text, not as a long, because it maps to the second text
         * column.
         */
        public static final String DATE = PenMemo.Memos.KEY_TEXT_DATA2;
        public static final String SENDER = PenMemo.Memos.KEY_TEXT_DATA3;
        public static final String MESSAGE = PenMemo.Memos.KEY_TEXT_DATA4;
    }
    
    // Type : BROWSER_DATA
    public class Browser{
       public static final int TYPE = BROWSER_DATA;
       public static final String CURRENT_URL =  PenMemo.Memos.KEY_TEXT_DATA1;
    }   
    
    // Type : CALENDAR_DATA
    public class Calendar{
        public static final int TYPE = CALENDAR_DATA;
        /**
         * Calendar fields use long columns 4, 3 and 1 and the second text column, leaving the
         * first text column and the second long column unused for this kind.
         */
        public static final String EVENT_ID =  PenMemo.Memos.KEY_LONG_DATA4;
        public static final String VIEW_ID    = PenMemo.Memos.KEY_LONG_DATA3;
        public static final String DTSTART =  PenMemo.Memos.KEY_LONG_DATA1;
        public static final String TITLE =  PenMemo.Memos.KEY_TEXT_DATA2;  
     }   
    
    // Type : CALL_DATA
    public class Call{
        public static final int TYPE = CALL_DATA;
        /**
         * Caller name and number are both kept as text in the first two text columns.
         */
        public static final String CALLER_NAME =  PenMemo.Memos.KEY_TEXT_DATA1;
        public static final String CALLER_NUMBER =  PenMemo.Memos.KEY_TEXT_DATA2;  
     }   
}
