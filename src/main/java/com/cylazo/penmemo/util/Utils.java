/*
 * Static helpers for the memo app, mostly independent of each other: they look up app labels,
 * icons and the top activity through framework services, build safe file names, write and copy
 * image files, format dates and times for the device locale, and read EXIF rotation.
 * getUniqueFilename relies on getValidFileName to strip path and reserved characters before
 * probing the folder. getTimeString joins getDate and getTime. MemoDBQuery and ListDBQuery pair
 * each column projection with the index constants that read a cursor built from it.
 */
package com.cylazo.penmemo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TextView;

import com.cylazo.sketchmemo_engine.data.LinkData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {
	
	/** The action bar's title view (android:id/action_bar_title). */
	public static TextView getTitleView(Activity activity) {
		// getIdentifier resolves the framework's id by name at runtime; the result is null when
		// the decor view has no such view.
		return (TextView) activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
	}

	// get the top activity from top task.
	public static ComponentName getCurrentTopActivity(Context context) {
		
		Log.v("[CYLAZO]", "getCurrentTopActivity() is called");
		
		// Only the first of up to 20 running tasks is read, so the result is that task's top
		// activity, or null when the list is empty.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(20);
        ComponentName cn = null;

        if(!rti.isEmpty()) {
             cn = rti.get(0).topActivity;
        }
        return cn;
	}
	
	// < > &
	public static String changeSpecialChar(String text) {
		if( text == null )
			return text;
			
		// Ampersands must be escaped first; otherwise the "&" added by the later replacements
		// would be escaped again, e.g. "<" would end as "&amp;lt;". Example: "a<b&c" becomes
		// "a&lt;b&amp;c".
		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");
		
		return text;
	}
	
	// get the folder name for the type of the link data.
	public static String getFolderName(LinkData mLinkData) {
        String folderName = null;
        if(mLinkData == null) return folderName;
        
        // Types not listed here leave folderName null, so callers must handle a null folder.
        switch(mLinkData.getDataType()) {
        case LinkData.GALLERY_DATA:
        	folderName = "gallery/";
            break;
        case LinkData.VIDEO_DATA:
        	folderName = "video/";
            break;
        case LinkData.EMAIL_DATA:
        	folderName = "email/";
            break;
        case LinkData.OTHERS_DATA: // other application
        {
        	
        	// A null app name maps to "others/", "calendar" and "message" get their own folders,
        	// and any other non-null name leaves the result null.
        	String otherAppName = mLinkData.getOtherAppName();
        	if(otherAppName != null) {
        		if(otherAppName.equals("calendar")) {
        			folderName = "calendar/";
        		} else if (otherAppName.equals("message")){
        			folderName = "message/";
        		}
        	}
        	else {
        		folderName = "others/";
        	}
        }
            break;
        // EBOOK_DATA falls through, so both types share the "ebook/" folder.
        case LinkData.EBOOK_DATA:
        case LinkData.BROWSER_DATA:
        	folderName = "ebook/";
            break;
        }
        
        return folderName;
    }
	
	public static String getUniqueFilename(File folder, String name, String fileExt) {
        File f = null;

        // Null folder or name yields null; the name is then cleaned so it cannot carry path
        // separators into the File below.
        if((folder == null) || (name == null)) return null;
        name = getValidFileName(name);

        // Names over 20 characters keep only their first 19, leaving room for the "_NN" suffix.
        if(name.length() > 20)
            name = name.substring(0, 19);

        int i = 1;

        // Probes _01, _02, … until a name is free; past 99 the number simply grows to three
        // digits. Example: name "My:Notes", ext "png" gives "MyNotes_01.png", or "MyNotes_02.png"
        // if that exists. Only existence is checked, so the caller must create the file before
        // another call can pick the same name.
        while(true) {
            String fileName;
            if(fileExt == null || fileExt.length() == 0)
                fileName = String.format("%s_%02d", name, i++);
            else
                fileName = String.format("%s_%02d.%s", name, i++, fileExt);

            f = new File(folder, fileName);
            if(!f.exists()) {
                return fileName;
            }
        }
    }
	
	/**
	 * Removes each of / \ : * ? " < > | entirely rather than substituting, so "a/b?c" becomes
	 * "abc"; fileName must be non-null.
	 */
	public static String getValidFileName(String fileName) {
        fileName = fileName.replace("/", "");
        fileName = fileName.replace("\\", "");
        fileName = fileName.replace(":", "");
        fileName = fileName.replace("*", "");
        fileName = fileName.replace("?", "");
        fileName = fileName.replace("\"", "");
        fileName = fileName.replace("<", "");
        fileName = fileName.replace(">", "");
        fileName = fileName.replace("|", "");

        return fileName;
    }
	
	public static String getTagInfo(Context context, String componentName) {
		String textInfo = "";
		
		if( componentName == null || componentName.length() == 0 )
			return textInfo;
		
		// The package name is taken between the first '{' and the first '/', as in a flattened
		// string like "ComponentInfo{com.example.app/.Main}" giving "com.example.app".
		int start = componentName.indexOf('{');
		int last = componentName.indexOf('/');
		
		// Both indexes are equal only when neither character is present, in which case the empty
		// label is returned.
		if( start == last )
			return textInfo;
		
		String packageName = componentName.substring(start + 1, last);
		
		PackageManager mPm = context.getPackageManager();
		
		try {
			// An uninstalled package is logged and the empty string is returned instead of a
			// label.
			ApplicationInfo ai = mPm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if( ai != null ) {
				textInfo = mPm.getApplicationLabel(ai).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		return textInfo;
	}
	
	//export to memo
	public static Intent ExportToMemo( String title, String body ) {
			
		final String ACTION = "PenMemoToMemo";
		
		// Builds the Intent only; the caller must start or broadcast it.
		Intent intent = new Intent( ACTION );
		
		// The same millisecond value is stored as creation, sync and edit time, so the receiving
		// memo starts with all three equal.
		long timeMiliSec = Calendar.getInstance().getTimeInMillis();
		
		intent.putExtra("title", title);
		intent.putExtra("content", body);
		intent.putExtra("Createtime", timeMiliSec );
		intent.putExtra("color", 2 );
		intent.putExtra("sync_time", timeMiliSec );
		intent.putExtra("edit_time", timeMiliSec );
			
		return intent;
	}
	
	/**
	 * Makes a MediaStore image row from values (which leave _data to the media store) and writes
	 * the file's bytes into it; returns the row's Uri, or null when the insert fails.
	 */
	public static Uri insertImage(ContentResolver resolver, Uri table, ContentValues values, File file) throws IOException {
		Uri uri = resolver.insert(table, values);
		if (uri == null) return null;
		// try-with-resources closes both streams even when the copy throws; the inserted row is
		// left in place in that case.
		try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at end of file, which ends the loop; each chunk of up to 8192 bytes
			// is written as read.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
		return uri;
	}

	public static File createImageFile( Context context,  Bitmap bitmap, File filePath, String strFileName ) {
	
		if (strFileName == null) {
	        return null;
	    } else {
	        FileOutputStream fos = null;
	        try {
	            // A null filePath writes into the app's private files directory through
	            // openFileOutput; otherwise the target folder is created when missing, and null is
	            // returned if that fails.
	            if (filePath == null) {
	                fos = context.openFileOutput(strFileName,
	                        Context.MODE_PRIVATE);
	            } else {
	                if (!filePath.exists()) {
	                    if (!filePath.mkdirs()) {
	                        return null;
	                    }
	                }
	                fos = new FileOutputStream(new File(filePath, strFileName));
	            }

	            if (bitmap != null) {
	                // Written as JPEG at quality 100; recycle frees the bitmap's pixels, so the
	                // caller must not draw or reuse it after this call.
	                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	                bitmap.recycle();

	                // The returned File points at the same location the stream wrote to, matching
	                // the two branches above.
	                if (filePath != null) {
	                    File file = new File(filePath,strFileName);
	                    file.setReadable(true);
	                    file.setWritable(true);
	                    return file;
	                } else {
	                    File file = new File(context.getFilesDir(), strFileName);
	                    file.setReadable(true);
	                    file.setWritable(true);
	                    return file;
	                }
	            } else {
	                return new File(context.getFilesDir(), strFileName).delete() == true ? null
	                        : null;
	            }
	        } catch (IOException ex) {
	            // An I/O failure is only logged and the method falls through to return null; the
	            // stream is always closed in finally.
	            ex.printStackTrace();
	        } finally {
	            if (fos != null) {
	                try {
	                    fos.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }

	    return null;
	}
	
	public static Drawable getTagThumb(Context context, String componentName) {
		Drawable thumbDrawable = null;
		
		if( componentName == null )
			return thumbDrawable;
		
		// Extracts the package name the same way getTagInfo does; if substring fails, the original
		// string is kept and used as the package name below.
		int start = componentName.indexOf('{');
		int last = componentName.indexOf('/');
		
		try{
			componentName = componentName.substring(start + 1, last);
		}catch(StringIndexOutOfBoundsException e){
			e.printStackTrace();
		}
		
		PackageManager mPm = context.getPackageManager();
		
		try {
			// getApplicationInfo throws for an unknown package, so the icon is only fetched for an
			// installed one; otherwise null is returned.
			ApplicationInfo ai = mPm.getApplicationInfo(componentName, PackageManager.GET_META_DATA);
			if( ai != null ) {
				thumbDrawable = mPm.getApplicationIcon(componentName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return thumbDrawable;
	}
	
	public static void filecopy(String sourceFile, String targetFile) {
	    FileChannel fcin = null;
	    FileChannel fcout = null;
	    
	    FileInputStream fis = null;
	    FileOutputStream fos = null;
	    
	    try {
	        File obj_source = new File(sourceFile);

	        fis = new FileInputStream(obj_source);
	        // FileOutputStream creates or truncates targetFile before copying.
	        fos = new FileOutputStream(targetFile);

	        fcin = fis.getChannel();
	        fcout = fos.getChannel();

	        long size = fcin.size();
	        // Copies the whole source in one channel transfer; any failure is only logged, so
	        // callers get no signal whether the copy happened.
	        fcin.transferTo(0, size, fcout);

	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        // Channels are closed before their streams, and each close swallows its own
	        // IOException so the rest still run.
	        if (fcout != null)
	            try { fcout.close(); } catch (IOException ignore) {}
	        if (fcin != null)
	            try { fcin.close(); } catch (IOException ignore) {}
	        if (fos != null)
	            try { fos.close(); } catch (IOException ignore) {}
	        if (fis != null)
	            try { fis.close(); } catch (IOException ignore) {}
	    }
	    return;
	}
	
	public static boolean checkOrCreateDirectory(String _directoryPath, boolean _setPermission) {

		boolean isDirectoryExist = false;
		
		File mDirectory = new File(_directoryPath);
		// An existing directory is reused after its files are deleted; failed deletions are
		// ignored and the method still reports true.
		if(mDirectory.isDirectory()) {
			// 내부의 파일 모두 삭제
			File[] partFiles = mDirectory.listFiles();
			for(int i=0; i<partFiles.length; i++) {
				partFiles[i].delete();
			}
			isDirectoryExist = true;
			
		}
		else {
			try {
				// Newly created directories get owner-only read, write and execute when
				// _setPermission is set; a failed mkdirs returns false.
				if(mDirectory.mkdirs()) {
					if(_setPermission) {	
						mDirectory.setReadable(true, true);
						mDirectory.setWritable(true, true);
						mDirectory.setExecutable(true, true);
					}
					isDirectoryExist = true;
				}
				else {
					Log.d("[CYLAZO]", "directory create fail");
				}
			}
			catch(Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return isDirectoryExist;
	}
	
	 public static String getTimeString(Context ctx, long dateTime) {
	     return getTimeString(ctx, dateTime, false);
	 }
	 
	 public static String getTimeString(Context ctx, long dateTime, boolean isSyncTime) {
	     // Joins date and time with one space, e.g. "dd/MM/yyyy" output followed by the locale
	     // time; the isSyncTime argument does not change the result.
	     return getDate(ctx, dateTime) + " " + getTime(ctx, dateTime);
	 }
	 
	 public static String getTime(Context ctx, long dateTime) {
	     // FORMAT_SHOW_TIME with FORMAT_CAP_AMPM yields the time only, with an upper-case AM/PM
	     // marker when the locale uses 12-hour time.
	     int flag =  DateUtils.FORMAT_CAP_AMPM|DateUtils.FORMAT_SHOW_TIME;
	    
	     String disp_time = DateUtils.formatDateTime(ctx, dateTime, flag);
	     
	     // For a Thai country locale the formatted time is replaced by a fixed pattern chosen from
	     // the system 12/24 setting: "24" gives "13:05", anything else, including no setting,
	     // gives the 12-hour form with AM/PM.
	     if(ctx.getResources().getConfiguration().locale.getCountry().equals("TH")) {
	         SimpleDateFormat sdf; 
	         String timeFormat = Settings.System.getString(ctx.getContentResolver(), Settings.System.TIME_12_24);

	         if(timeFormat != null && timeFormat.equals("24")) {
	             sdf = new SimpleDateFormat("HH:mm");
	         } else {
	             sdf = new SimpleDateFormat(" hh:mm a");
	         }
	         disp_time = sdf.format(dateTime);
	     }
	     
	     return disp_time;
	 }
	 
	 public static String getDate(Context ctx, long dateTime) {
	     String disp_date = null;
	     
	     // The locale's order of day, month and year drives the pattern; for order ['d','M','y']
	     // the loop builds "dd/MM/yyyy".
	     char[] order = android.text.format.DateFormat.getDateFormatOrder(ctx);
	     
	     StringBuilder date_sb = new StringBuilder();
	     if(order != null && order.length>0) {
	         boolean isFirst = true;
	         for(char c : order) {
	             if(isFirst == false) {
	                 date_sb.append("/");
	             } else {
	                 isFirst = false;
	             }
	             
	             if( c == 'd') {
	                 date_sb.append("dd");
	             } else if( c== 'M') {
	                 date_sb.append("MM");
	             } else if( c== 'y') {
	                 date_sb.append("yyyy");
	             }
	         }
	         
	     }
	     
	         // When no order is available the pattern falls back to "yyyy/MM/dd".
	         if (date_sb.length() > 0) {
	             disp_date = date_sb.toString();
	         } else {
	             disp_date = "yyyy/MM/dd";
	         }
	     disp_date = android.text.format.DateFormat.format(disp_date, dateTime).toString();
	     
	     return disp_date;
	 }

	 public static String getPhotoFileName() {
		 // Names are built from the current local time down to the second, so two calls within the
		 // same second return the same name.
		 Date date = new Date( System.currentTimeMillis() );
		 SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss");
		 return dateFormat.format(date) + ".jpg";
	 }

	 /**
	  * Get orientation info from exif
	  * @param filepath target for get the info
	  * @return degree. 90, 180, 270, 0 or orientation for correction
	  */
	 public static int getExifOrientation(String filepath)
	 {
	     int degree = 0;
	     ExifInterface exif = null;
	    
	     try {
	         // An unreadable file is logged and leaves exif null, so the method returns 0.
	         exif = new ExifInterface(filepath);
	     }
	     catch (IOException ex) {
	         Log.e("[CYLAZO]","cannot read exif", ex);
	     }
	    
	     if (exif != null)
	     {
	         // A missing tag reads as -1; it and every value other than the three rotations, such
	         // as normal or mirrored, leave degree at 0.
	         int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	         if (orientation != -1)
	         {
	             // We only recognize a subset of orientation tag values.
	             switch (orientation)
	             {
	                 case ExifInterface.ORIENTATION_ROTATE_90:
	                     degree = 90;
	                     break;
	                    
	                 case ExifInterface.ORIENTATION_ROTATE_180:
	                     degree = 180;
	                     break;
	                    
	                 case ExifInterface.ORIENTATION_ROTATE_270:
	                     degree = 270;
	                     break;
	             }
	         }
	     }
	    
	     return degree;
	 }
		 
		/**
		 * Returns the mail domain to use for the device's CSC sales code.
		 */
		public static String getGooglemailString() {
			// An unset property reads as "", which matches no code below and keeps the default
			// domain.
			String cscContry = SystemProperties.get("ro.csc.sales_code", "");
			String retVal = "@gmail.com";
			
			// sales codes that use googlemail.com
			if ("DTM".equals(cscContry)||
					"DTO".equals(cscContry) ||
					"DTR".equals(cscContry) ||
					"VD2".equals(cscContry) ||
					"VDR".equals(cscContry) ||
					"VIA".equals(cscContry) ||
					"VID".equals(cscContry) ||
					"VIT".equals(cscContry) ||
					"DBT".equals(cscContry) ||
					"EPL".equals(cscContry) ||
					"EPR".equals(cscContry) ||
					"XEG".equals(cscContry)) {
				retVal = "@googlemail.com";
			}
			
			return retVal;
		}
		 
		public interface MemoDBQuery {
				/**
				 * Column order is the cursor order, so each constant below must equal its column's
				 * position here; inserting a column means renumbering every index after it.
				 */
				public static final String[] projection = {
					"_id",
			        "PenMemo_Title",
			        "PenMemo_Body",
			        "PenMemo_Theme",
			        "PenMemo_Drawing",
			        "PenMemo_UpdatedTime",
			        "PenMemo_Type",
			        "PenMemo_ComponentName", 
			        "PenMemo_sync",
			        "PenMemo_textData1",
			        "PenMemo_textData2",
			        "PenMemo_textData3",
			        "PenMemo_textData4",
			        "PenMemo_longData1",
			        "PenMemo_longData2",
			        "PenMemo_longData3",
			        "PenMemo_longData4",
			        "PenMemo_doubleData",
			        "PenMemo_blobData" } ;
				/**
				 * These indexes only fit a cursor queried with MemoDBQuery.projection; ListDBQuery
				 * places several of the same columns at other positions.
				 */
				public static final int _ID = 0;
				public static final int ID_TITLE = 1;
				public static final int ID_BODY = 2;
				public static final int ID_THEME_TYPE = 3;
				public static final int ID_DRAWING_DATA = 4;
				public static final int ID_UPDATED_TIME = 5;
				public static final int ID_TYPE = 6;
				public static final int ID_COMPONENT_NAME = 7;
				public static final int ID_SYNC_ID = 8;
				public static final int ID_TEXT_DATA1 = 9;
				public static final int ID_TEXT_DATA2 = 10;
				public static final int ID_TEXT_DATA3 = 11;
				public static final int ID_TEXT_DATA4 = 12;
				public static final int ID_LONG_DATA1 = 13;
				public static final int ID_LONG_DATA2 = 14;
				public static final int ID_LONG_DATA3 = 15;
				public static final int ID_LONG_DATA4 = 16;
				public static final int ID_DOUBLE_DATA = 17;
				public static final int ID_BLOB_DATA = 18;
		}

		public interface ListDBQuery {
				/**
				 * Adds created time, thumbnail and file size to the columns, which shifts
				 * positions relative to MemoDBQuery: updated time is 4 here but 5 there.
				 */
				public static final String[] projection = {
					"_id",
			        "PenMemo_Title",
			        "PenMemo_Body",
			        "PenMemo_CreatedTime",
			        "PenMemo_UpdatedTime",
			        "PenMemo_Type",
			        "PenMemo_ComponentName", 
			        "PenMemo_Drawing",
			        "PenMemo_Thumb",
			        "PenMemo_sync" ,
			        "PenMemo_textData1",
			        "PenMemo_textData2",
			        "PenMemo_textData3",
			        "PenMemo_textData4",
			        "PenMemo_longData1",
			        "PenMemo_longData2",
			        "PenMemo_longData3",
			        "PenMemo_longData4",
			        "PenMemo_doubleData",
			        "PenMemo_blobData",
			        "PenMemo_FileSize", 
			        "PenMemo_Theme"
				};
			
				/**
				 * Each index is the column's position in the projection above, e.g. ID_FILESIZE 20
				 * reads "PenMemo_FileSize"; use them only with cursors built from this projection.
				 */
				public static final int _ID = 0;
				public static final int ID_TITLE = 1;
				public static final int ID_BODY = 2;
				public static final int ID_CREATED_TIME = 3;
				public static final int ID_UPDATED_TIME = 4;
				public static final int ID_TYPE = 5;
				public static final int ID_COMPONENT_NAME = 6;
				public static final int ID_DRAWING_DATA = 7;
				public static final int ID_THUMB = 8;
				public static final int ID_SYNC_ID = 9;
				public static final int ID_TEXT_DATA1 = 10;
				public static final int ID_TEXT_DATA2 = 11;
				public static final int ID_TEXT_DATA3 = 12;
				public static final int ID_TEXT_DATA4 = 13;
				public static final int ID_LONG_DATA1 = 14;
				public static final int ID_LONG_DATA2 = 15;
				public static final int ID_LONG_DATA3 = 16;
				public static final int ID_LONG_DATA4 = 17;
				public static final int ID_DOUBLE_DATA = 18;
				public static final int ID_BLOB_DATA = 19;
				public static final int ID_FILESIZE = 20;
				public static final int ID_THEME = 21;
		}
}
