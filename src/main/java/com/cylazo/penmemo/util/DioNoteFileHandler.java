/*
 * Builds file locations under the app's private files directory and writes text into them.
 * Temporary files get a unique generated name in a temp subfolder, while export files keep exactly
 * the requested name in an export subfolder. Both helpers create their folder on first use. Text
 * saving goes through the temp helper, and the name lookup probes the export folder for numbered
 * or plain names, with the extension picked by a type code.
 */
package com.cylazo.penmemo.util;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DioNoteFileHandler
{
	public static final String DIONOTE_TEMPORARY_FOLDER = "PenMemo/temp";
	public static final String DIONOTE_EXPORT_FOLDER	= "PenMemo/export";
	public static final String DIONOTEFODER				= "PenMemo";
	public static final String PROGRAM_NAME             = "PenMemo";
	public static final int PROGRAM_NAME_LENGTH         = PROGRAM_NAME.length();
	public static final int MAX_BINARY_DATA = 10;	
	
	public static File getFileInDioTempFolder(Context context, String fileName) throws IOException 
	{
		File file = new File(context.getFilesDir(), DIONOTE_TEMPORARY_FOLDER);
		
		if (!file.exists()) 
		{
			// The exists check must come first because mkdirs returns false when the folder is
			// already there.
			if (!file.mkdirs())
				throw new IOException("Can't make directory");
		}
		// fileName is used as the suffix, so each call yields a new distinct file named "tmp_"
		// plus generated characters plus fileName. The caller never controls the full name.
		return File.createTempFile("tmp_", fileName, file);
	}
	
	public static File getFileInExportFolder(Context context, String fileName) throws IOException 
	{
		File file = new File(context.getFilesDir(), DIONOTE_EXPORT_FOLDER);
 
		if (!file.exists()) 
		{
			if (!file.mkdirs())
				throw new IOException("Can't make directory");
		}
		// Only builds the path; the file itself is not created and may or may not exist.
		return new File(file, fileName);
	}
	
	public static void SaveTextFile(Context context, String strData, String strFileName) {

		DataOutputStream dos = null;
		try {
			File data = getFileInDioTempFolder(context, strFileName);
			dos = new DataOutputStream(new FileOutputStream(data));

			// The bytes are written raw as UTF-8 with no length prefix. Failures are printed and
			// swallowed, so the caller cannot tell whether the write happened.
			dos.write(strData.getBytes("UTF-8"));
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String getFileExt(String filename)
	{
		String ext = null;
		// Null input or a name without a dot gives null. "a.tar.gz" yields "gz", and "name."
		// yields an empty string.
		int s = filename != null ? filename.lastIndexOf(".") : -1;
		if(s!=-1)
			ext = filename.substring(s+1);
		return ext;
	}
	
	public static String isExistFileName(Context context, String fileName, int type, boolean bNow, int nSize)
	{
		String ext = "jpg";
		// Type 1 maps to png, 2 to txt and 3 to rtf; any other value keeps jpg.
		switch(type)
		{
		case 1:
			ext = "png";
			break;
		case 2:
			ext = "txt";
			break;
		case 3:
			ext = "rtf";
			break;
		default:
			break;
		}
		{			
			try
			{
				{
					// With bNow false, names fileName_1.ext through fileName_nSize.ext are tried
					// in order, and the first that exists is returned. An nSize of zero or less
					// checks nothing and returns null.
					if(!bNow)
					{
						for(int i=0;i<nSize;i++)
						{
							String fn = fileName + "_" + (i+1) + "." + ext;
							File file = getFileInExportFolder(context, fn);
							if(file.exists())
							{
								return file.getName();
							}
						}
					}
					else
					{
						// With bNow true, only the unnumbered fileName.ext is checked.
						String fn = fileName+"."+ext;
						File file = getFileInExportFolder(context, fn);
						if(file.exists())
						{
							return file.getName();
						}
					}
				}
			}
			catch (IOException e)
			{
				// An export folder that cannot be created is reported the same way as no match.
				return null;
			}
		}
		return null;
	}
}
