/*
 * Records where a memo came from (a video position, an image, a book, an email, a web page, a
 * calendar event, a call or another app) and turns that source back into something the memo can
 * open or label. An instance is built in one of three ways: from an incoming intent whose action
 * picks the type, from a memo row whose type column picks which generic columns to read, or empty
 * from a bare type code. The methods that read the payload cast m_Data to the class that
 * m_nDataType names, so the two must always agree. putContentValue writes the same column mapping
 * the Cursor constructor reads back, and setIntentData, getTagLabel and getIsLinkable use the
 * stored fields to build an outgoing intent, a "Via ..." label, and a check that the source still
 * exists.
 */
package com.cylazo.sketchmemo_engine.data;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;

import com.cylazo.penmemo.provider.PenMemo;
import com.cylazo.penmemo.util.Utils;

import java.io.File;

public class LinkData {
	/**
	 * Type codes stored in the memo row's type column and switched on by every method below; 255
	 * covers any source without its own payload class.
	 */
	public static final int VIDEO_DATA = 1;
	public static final int GALLERY_DATA = 2;
	public static final int EBOOK_DATA = 3;
	public static final int EMAIL_DATA = 4;
	public static final int BROWSER_DATA = 5;
	public static final int CALENDAR_DATA = 6;
	public static final int CALL_DATA = 7;
	public static final int OTHERS_DATA = 255;

	/**
	 * Provider authority, view and column used only by checkEbookContent to confirm that a saved
	 * book id is still present in the library.
	 */
	public static final Uri ELIBRARY_URI = Uri
			.parse("content://com.samsung.android.elibrary");
	public static final String TABLE_GLOBAL_VIEW = "v_publication_global";
	public static final Uri ELIBRARY_GLOBAL_VIEW = Uri.withAppendedPath(
			ELIBRARY_URI, TABLE_GLOBAL_VIEW);
	public static final String KEY_GLOBAL_UNIQUE_ID = "_unique_id";

	/**
	 * Chosen once by a constructor; it selects the Data subclass held in m_Data and the columns
	 * read and written for it.
	 */
	int m_nDataType;
	/**
	 * Package of the source intent, or the saved component column; added to broadcast intents and
	 * used as the label fallback.
	 */
	private String m_ComponentName;

	/**
	 * Empty base so m_Data can hold any payload; the subclasses are inner classes, so each
	 * instance belongs to its enclosing LinkData.
	 */
	public abstract class Data {
	}

	/**
	 * An eventID of -1 is treated as "no event" by getTagLabel and getIsLinkable; title is a
	 * cached copy that those two methods refresh from the calendar.
	 */
	private class MCalendar extends Data {
		long eventID;
		String title;
		long dtStart;
		int viewid;
	}

	private class Video extends Data {
		String Video_filepath;
		long Video_time;

		@Override
		public String toString() {
			// Keeps only the last path segment and converts the millisecond time to seconds, e.g.
			// "/sdcard/Movies/clip.mp4" at 1500 ms gives "clip.mp4 : 1.50s".
			String[] arrFolder = Video_filepath.split("/");
			return String.format("%s : %.2fs",
					arrFolder[arrFolder.length - 1],
					((float) Video_time) / 1000.f);
		}
	}

	private class Gallery extends Data {
		Uri imageUri;

		@Override
		public String toString() {
			// Label is the last segment of the Uri path, e.g. "/storage/DCIM/a.jpg" gives "a.jpg".
			String[] arrFolder = imageUri.getPath().split("/");
			return arrFolder[arrFolder.length - 1];
		}
	}

	/**
	 * id is matched against the library's unique-id column; ebook_data is passed back unchanged as
	 * the "book_data" extra.
	 */
	private class EBook extends Data {
		String id;
		String title;
		byte[] ebook_data;
	}

	private class Email extends Data {
		String email_title;
		String email_date;
		String email_sender;
		String email_message;

		/**
		 * Only the sender is exposed here; getExDataString and getTagLabel both show the sender
		 * rather than the title.
		 */
		public String toString2() {
			return email_sender;
		}
	}

	private class Browser extends Data {
		Uri browser_Uri;

		@Override
		public String toString() {
			// Trims a URL to scheme and host by cutting just before its third slash; a missing Uri
			// gives the fixed text "Browser".
			int nSlashCount = 0;
			int nIndex = 0;
			int nBaseIndex = 0;
			String strTemp = null;

			if (browser_Uri == null) {
				return "Browser";
			}
			strTemp = browser_Uri.toString();

			// ex) url -> "http://www.naver.com/"
			// Extract up to the third "/".
			while (nSlashCount < 3) {

				nIndex = strTemp.indexOf('/');
				if (nIndex < 0) {
					// No more "/" found: keep the whole url.
					nBaseIndex = browser_Uri.toString().length() + 1;

					// end!!
					break;
				}
				nBaseIndex = nBaseIndex + nIndex + 1;
				// continue after the found "/".
				strTemp = strTemp.substring(nIndex + 1);
				nSlashCount++;
			}

			return browser_Uri.toString().substring(0, nBaseIndex - 1);
		}
	}

	/**
	 * Filled only by the popup intents; putContentValue writes none of these fields, so a reloaded
	 * row gives an empty Others.
	 */
	private class Others extends Data {
		String strAppName;
		String strDntFileName;
		long nAvailableSize;
	}

	private class Call extends Data {
		String displayName;
		String dialNumber;
	}

	/**
	 * Null only when the Intent constructor returns early on a null intent or the int constructor
	 * gets an unknown code; putContentValue, getTagLabel and getIsLinkable check for that.
	 */
	private Data m_Data;

	/**
	 * The action sets a provisional type, the popup actions may replace it with one taken from the
	 * "app_name" extra, and the switch then builds the payload from that type's extras. Absent
	 * extras leave fields at their Java defaults.
	 */
	public LinkData(Intent intent) {
		if (intent == null)
			return;

		// Intent.getPackage returns null when the intent names no package, so m_ComponentName can
		// be null.
		m_ComponentName = intent.getPackage();
		int nType = 0;
		String strAction = intent.getAction();

		// The action alone decides the type; any action not listed, including both popup actions,
		// starts as OTHERS_DATA.
		if (strAction.equals("android.intent.action.VIDEO_TO_MEMO")) {
			nType = VIDEO_DATA;
		} else if (strAction.equals("android.intent.action.GALLERY_TO_MEMO")) {
			nType = GALLERY_DATA;
		} else if (strAction.equals("android.intent.action.EBOOK_TO_MEMO")) {
			nType = EBOOK_DATA;
		} else if (strAction.equals("android.intent.action.EMAIL_TO_MEMO")) {
			nType = EMAIL_DATA;
		} else if (strAction.equals("android.intent.action.BROWSER_TO_MEMO")) {
			nType = BROWSER_DATA;
		} else if (strAction.equals("android.intent.action.CALL_TO_MEMO")) {
			nType = CALL_DATA;
		} else if (strAction.equals("android.intent.action.CALENDAR_TO_MEMO")) {
			nType = CALENDAR_DATA;
		} else {
			nType = OTHERS_DATA;
		}

		// POPUP PARSING
		if (strAction.equals("android.intent.action.MINI_SKETCH_MEMO_EMAIL_POPUP")
				|| strAction.equals("android.intent.action.MINI_SKETCH_MEMO_POPUP")) {
			if (intent.hasExtra("app_name")) {
				String strAppName = intent.getStringExtra("app_name");

				// Popup intents only tell email apart from everything else; any other app name
				// becomes an Others payload carrying that name.
				if (strAppName.equals("email")) {
					nType = EMAIL_DATA;
					Email datEmail = new Email();
					if (intent.hasExtra("email_title")) {
						datEmail.email_title = intent
								.getStringExtra("email_title");
					}

					if (intent.hasExtra("email_date")) {
						datEmail.email_date = intent.getStringExtra("email_date");
					}

					if (intent.hasExtra("email_sender")) {
						datEmail.email_sender = intent
								.getStringExtra("email_sender");
					}

					if (intent.hasExtra("email_message")) {
						datEmail.email_message = intent
								.getStringExtra("email_message");
					}
					// The EMAIL_DATA case of the switch below reads the same four extras again
					// into a new Email and replaces this one, so a popup email ends up like a
					// direct EMAIL_TO_MEMO intent.
					m_Data = datEmail;
				} else {
					nType = OTHERS_DATA;
					Others datOther = new Others();
					datOther.strAppName = strAppName;
					if (intent.hasExtra("memo_file")) {
						datOther.strDntFileName = intent
								.getStringExtra("memo_file");
					}
					if(intent.hasExtra("available_size")){
						// The size is read as an int extra and widened into the long field; an
						// absent extra leaves 0.
						datOther.nAvailableSize = intent.getIntExtra("available_size", 0);
					}
					m_Data = datOther;
				}
			}
		}

		// Stored before the switch so the switch and all later methods use the possibly overridden
		// type.
		m_nDataType = nType;

		switch (m_nDataType) {
		case VIDEO_DATA:
			Video datVideo = new Video();
			
			if (intent.hasExtra("video_filepath")) {
				datVideo.Video_filepath = intent.getStringExtra("video_filepath");
			}

			if (intent.hasExtra("video_time")) {
				datVideo.Video_time = intent.getLongExtra("video_time", 0L);
			}

			Log.i("[CYLAZO]", "Video : " + datVideo.Video_filepath + " time : "
					+ datVideo.Video_time);
			m_Data = datVideo;

			break;

		case GALLERY_DATA:
			Gallery datGallery = new Gallery();

			if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				// EXTRA_STREAM is expected to carry a Uri; without it imageUri stays null, which
				// later methods check before use.
				datGallery.imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}

			Log.i("[CYLAZO]", "Gallery : " + datGallery.imageUri);
			m_Data = datGallery;

			break;

		case EBOOK_DATA:
			EBook datEBook = new EBook();

			if (intent.hasExtra("id")) {
				datEBook.id = intent.getStringExtra("id");
			}

			if (intent.hasExtra("title")) {
				datEBook.title = intent.getStringExtra("title");
			}

			if (intent.hasExtra("book_data")) {
				datEBook.ebook_data = intent.getByteArrayExtra("book_data");
			}

			Log.i("[CYLAZO]", "Ebook : id " + datEBook.id + " Title : "
					+ datEBook.title + " , data : " + datEBook.ebook_data);

			m_Data = datEBook;

			break;

		case EMAIL_DATA:
			Email datEmail = new Email();

			if (intent.hasExtra("email_title")) {
				datEmail.email_title = intent.getStringExtra("email_title");
			}

			if (intent.hasExtra("email_date")) {
				datEmail.email_date = intent.getStringExtra("email_date");
			}

			if (intent.hasExtra("email_sender")) {
				datEmail.email_sender = intent.getStringExtra("email_sender");
			}

			if (intent.hasExtra("email_message")) {
				datEmail.email_message = intent.getStringExtra("email_message");
			}

			Log.i("[CYLAZO]", "Email title: " + datEmail.email_title
					+ " date : " + datEmail.email_date + " sender : "
					+ datEmail.email_sender + " message : "
					+ datEmail.email_message);
			m_Data = datEmail;

			break;

		case BROWSER_DATA:
			Browser datBrowser = new Browser();

			if (intent.hasExtra("CurrentUrl")) {
				datBrowser.browser_Uri = Uri.parse(intent
						.getStringExtra("CurrentUrl"));
			}

			Log.i("[CYLAZO]",
					"Browser url: " + datBrowser.browser_Uri);
			m_Data = datBrowser;

			break;

		case CALENDAR_DATA:
			MCalendar calenderData = new MCalendar();

			if (intent.hasExtra("_id")) {
				// Without an "_id" extra eventID stays 0, not -1, so later lookups still query
				// event 0.
				calenderData.eventID = intent.getLongExtra("_id", -1);
			}
			if (intent.hasExtra("title")) {
				calenderData.title = intent.getStringExtra("title");
			}
			if (intent.hasExtra("dtstart")) {
				calenderData.dtStart = intent.getLongExtra("dtstart", 0);
			}
			if (intent.hasExtra("view")) {
				calenderData.viewid = intent.getIntExtra("view", -1);
			}

			m_Data = calenderData;

			break;
		case CALL_DATA:
			Call callData = new Call();
			if (intent.hasExtra("Name"))
				callData.displayName = intent.getStringExtra("Name");
			if (intent.hasExtra("Number"))
				callData.dialNumber = intent.getStringExtra("Number");
			m_Data = callData;

			Log.i("[CYLAZO]", "Receive callder_name : " + callData.displayName
					+ "phone_number : " + callData.dialNumber);
			break;

		default:
			// Keeps the Others built from a popup intent; only a plain unknown action gets a fresh
			// empty one.
			if (m_Data == null) {
				m_Data = new Others();
			}
			break;
		}
	}

	/**
	 * Reads a memo row already positioned by the caller. The generic columns mean different things
	 * per type: TEXT_DATA1, for example, is the video path, image Uri, book id, email title, page
	 * URL or caller name.
	 */
	public LinkData(Context context, Cursor cursor) {
		m_ComponentName = cursor.getString(cursor
				.getColumnIndex(PenMemo.Memos.KEY_COMPONENT_NAME));
		// The type is read as a long and narrowed; an unknown value falls to the default case and
		// becomes Others.
		int nType = (int) cursor.getLong(cursor.getColumnIndex(PenMemo.Memos.KEY_TYPE));
		m_nDataType = nType;

		switch (nType) {
		case VIDEO_DATA:
			Video datVideo = new Video();
			datVideo.Video_filepath = cursor
					.getString(cursor.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA1));
			datVideo.Video_time = cursor.getLong(cursor
					.getColumnIndex(PenMemo.Memos.KEY_LONG_DATA1));
			m_Data = datVideo;
			break;
		case GALLERY_DATA:
			Gallery datGallery = new Gallery();
			String imageUri = cursor.getString(cursor.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA1));
			// A null column stays a null Uri instead of reaching Uri.parse.
			datGallery.imageUri = imageUri == null ? null : Uri.parse(imageUri);
			m_Data = datGallery;
			break;
		case EBOOK_DATA:
			EBook datEBook = new EBook();
			datEBook.id = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA1));
			datEBook.title = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA2));
			datEBook.ebook_data = cursor.getBlob(cursor
					.getColumnIndex(PenMemo.Memos.KEY_BLOB_DATA));
			m_Data = datEBook;
			break;
		case EMAIL_DATA:
			Email datEmail = new Email();
			// Column order title 1, date 2, sender 3, message 4 must match putContentValue's
			// EMAIL_DATA case.
			datEmail.email_title = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA1));
			datEmail.email_sender = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA3));
			datEmail.email_date = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA2));
			datEmail.email_message = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA4));
			m_Data = datEmail;
			break;
		case BROWSER_DATA:
			Browser datBrowser = new Browser();
			String strUri = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA1));
			if (strUri != null) {
				datBrowser.browser_Uri = Uri.parse(strUri);
			}
			m_Data = datBrowser;
			break;
		case CALENDAR_DATA:
			MCalendar datCalendar = new MCalendar();
			// Calendar rows use LONG_DATA4 for the event id, TEXT_DATA2 for the title, LONG_DATA1
			// for the start and LONG_DATA3 for the view, with the view narrowed back to int.
			datCalendar.eventID = cursor.getLong(cursor
					.getColumnIndex(PenMemo.Memos.KEY_LONG_DATA4));
			datCalendar.title = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA2));
			datCalendar.dtStart = cursor.getLong(cursor
					.getColumnIndex(PenMemo.Memos.KEY_LONG_DATA1));
			datCalendar.viewid = (int) (cursor.getLong(cursor
					.getColumnIndex(PenMemo.Memos.KEY_LONG_DATA3)));

			m_Data = datCalendar;
			break;
		case CALL_DATA:
			Call datCall = new Call();
			datCall.displayName = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA1));
			datCall.dialNumber = cursor.getString(cursor
					.getColumnIndex(PenMemo.Memos.KEY_TEXT_DATA2));
			m_Data = datCall;
			Log.i("[CYLAZO]", "Load Link Data : " + datCall.displayName
					+ " / " + datCall.dialNumber);
			break;
		case OTHERS_DATA:
		default:
			m_Data = new Others();
			break;
		}
	}

	/**
	 * Creates an empty payload of the class matching the code; an unknown code leaves m_Data null.
	 */
	public LinkData(int nType) {
		m_nDataType = nType;

		switch (nType) {
		case VIDEO_DATA:
			m_Data = new Video();
			break;
		case GALLERY_DATA:
			m_Data = new Gallery();
			break;
		case EBOOK_DATA:
			m_Data = new EBook();
			break;
		case EMAIL_DATA:
			m_Data = new Email();
			break;
		case BROWSER_DATA:
			m_Data = new Browser();
			break;
		case CALENDAR_DATA:
			m_Data = new MCalendar();
			break;
		case CALL_DATA:
			m_Data = new Call();
			break;
		case OTHERS_DATA:
			m_Data = new Others();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the caller's intent so it opens the source and returns true when it has a target;
	 * email and unknown types return false. When isBroadcast is true the component name is added
	 * as an extra.
	 */
	public boolean setIntentData(Intent intent, boolean isBroadcast) {
		boolean bIsLink = false;

		switch (m_nDataType) {
		case VIDEO_DATA:
			Video datVideo = (Video) m_Data;
			intent.setAction("android.intent.action.START_VIDEO_FROM_MEMO");
			// The stored path is wrapped as a file: Uri for the data and also sent raw with the
			// time; "isStart" is always false here.
			intent.setDataAndType(Uri.fromFile(new File(datVideo.Video_filepath)),
					"video/*");
			intent.putExtra("video_filepath", datVideo.Video_filepath);
			intent.putExtra("video_time", datVideo.Video_time);
			intent.putExtra("isStart", false);

			Log.i(
					"[CYLAZO]",
					"PATH : " + intent.getStringExtra("video_filepath")
							+ " time : " + intent.getLongExtra("video_time", 0)
							+ " isStart(false)");
			bIsLink = true;
			break;

		case GALLERY_DATA:
			Gallery datGallery = (Gallery) m_Data;
			intent.setAction("android.intent.action.VIEW_GALLERY_TO_MEMO");
			// Only the path of the stored Uri is used, reopened as a file: Uri, so the path is
			// treated as a file path, as in getIsLinkable and getTagLabel.
			intent.setDataAndType(Uri.fromFile(new File(datGallery.imageUri.getPath())), "image/*");
			bIsLink = true;
			break;

		case EBOOK_DATA:
			EBook datEBook = (EBook) m_Data;
			intent.setAction("android.intent.action.VIEW_EBOOK_FROM_MEMO");
			intent.putExtra("id", datEBook.id);
			intent.putExtra("title", datEBook.title);
			intent.putExtra("book_data", datEBook.ebook_data);
			bIsLink = true;
			break;

		case EMAIL_DATA:
			bIsLink = false;
			break;

		case BROWSER_DATA:
			Browser datBrowser = (Browser) m_Data;
			// A null URL leaves the data unset but still reports a link.
			intent.setAction(Intent.ACTION_VIEW);
			if (datBrowser.browser_Uri != null) {
				intent.setData(datBrowser.browser_Uri);
			}
			bIsLink = true;
			break;

		case CALENDAR_DATA:
			MCalendar caldata = (MCalendar) m_Data;
			intent.setAction("android.intent.action.CALENDAR_FROM_MEMO");
			intent.putExtra("_id", caldata.eventID);
			intent.putExtra("dtstart", caldata.dtStart);
			intent.putExtra("view", caldata.viewid);
			bIsLink = true;
			break;
		case CALL_DATA:
			Call callData = (Call) m_Data;
			intent.setAction(Intent.ACTION_DIAL);
			// Dials the saved number, e.g. "tel:" followed by the digits; setFlags replaces any
			// flags the caller set with NEW_TASK.
			Uri number = Uri.parse("tel:" + callData.dialNumber);
			intent.setData(number);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bIsLink = true;
			// Clearing the local flag keeps the component extra off the dial intent even when the
			// caller asked for a broadcast.
			isBroadcast = false;
			break;

		default:
			break;
		}

		if (isBroadcast) {
			intent.putExtra("component_name", m_ComponentName);
		}
		return bIsLink;
	}

	public String getDataString() {
		// Video, Gallery and Browser override toString; other payloads return Object's default
		// text.
		return m_Data.toString();
	}

	public String getExDataString() {
		// Null for every type except email, which gives the sender.
		String strData = null;
		
		if(m_nDataType == EMAIL_DATA) {
			Email emailData =(Email)m_Data;
			strData = emailData.toString2();
		}
		
		return strData;
	}
	
	public int getDataType() {
		return m_nDataType;
	}

	public String getComponentName() {
		return m_ComponentName;
	}

	public void setComponentName(String strComponentName) {
		m_ComponentName = strComponentName;
	}

	/**
	 * Valid only when m_Data is an Others; other payloads throw ClassCastException on this cast,
	 * as in the two getters below.
	 */
	public String getOtherAppName() {
		Others datOther = (Others) m_Data;

		return datOther.strAppName;
	}

	public String getOtherDntFileName() {
		Others datOther = (Others) m_Data;

		return datOther.strDntFileName;
	}

	public long getOtherAvailableImageSize() {
		Others datOther = (Others) m_Data;

		return datOther.nAvailableSize;
	}

	/**
	 * Writes the type-specific columns and then the type and component; columns a type doesn't use
	 * are left as the caller set them. With a null payload nothing is written, not even the type.
	 */
	public void putContentValue(ContentValues cv) {

		if (m_Data == null) {
			Log.i("[CYLAZO]", "data is null. don't save link info : "
					+ m_nDataType);
			return;
		}
		Log.i("[CYLAZO]", "Save Type : " + m_nDataType);

		switch (m_nDataType) {
		case VIDEO_DATA:
			Video datVideo = (Video) m_Data;
			cv.put(PenMemo.Memos.KEY_TEXT_DATA1, datVideo.Video_filepath);
			cv.put(PenMemo.Memos.KEY_LONG_DATA1, datVideo.Video_time);
			break;
		case GALLERY_DATA:
			Gallery datGallery = (Gallery) m_Data;
			// A link without an image keeps the column null.
			cv.put(PenMemo.Memos.KEY_TEXT_DATA1, datGallery.imageUri == null ? null : datGallery.imageUri.toString());
			break;
		case EBOOK_DATA:
			EBook datEBook = (EBook) m_Data;
			cv.put(PenMemo.Memos.KEY_TEXT_DATA1, datEBook.id);
			cv.put(PenMemo.Memos.KEY_TEXT_DATA2, datEBook.title);
			cv.put(PenMemo.Memos.KEY_BLOB_DATA, datEBook.ebook_data);
			break;
		case EMAIL_DATA:
			Email datEmail = (Email) m_Data;
			cv.put(PenMemo.Memos.KEY_TEXT_DATA1, datEmail.email_title);
			cv.put(PenMemo.Memos.KEY_TEXT_DATA2, datEmail.email_date);
			cv.put(PenMemo.Memos.KEY_TEXT_DATA3, datEmail.email_sender);
			cv.put(PenMemo.Memos.KEY_TEXT_DATA4, datEmail.email_message);
			break;
		case BROWSER_DATA:
			Browser datBrowser = (Browser) m_Data;
			// A missing URL or the browser's home content Uri is not saved, so that row reloads
			// with a null browser_Uri.
			if (datBrowser.browser_Uri != null
					&& false == datBrowser.browser_Uri.toString().equals(
							"content://com.android.browser.home/")) {
				cv.put(PenMemo.Memos.KEY_TEXT_DATA1,
						datBrowser.browser_Uri.toString());
			}
			break;
		case CALENDAR_DATA:
			MCalendar datCalendar = (MCalendar) m_Data;

			// The same calendar column layout the Cursor constructor reads.
			cv.put(PenMemo.Memos.KEY_LONG_DATA4, datCalendar.eventID);
			cv.put(PenMemo.Memos.KEY_TEXT_DATA2, datCalendar.title);
			cv.put(PenMemo.Memos.KEY_LONG_DATA1, datCalendar.dtStart);
			cv.put(PenMemo.Memos.KEY_LONG_DATA3, datCalendar.viewid);
			break;
		case CALL_DATA:
			Call datCall = (Call) m_Data;
			cv.put(PenMemo.Memos.KEY_TEXT_DATA1, datCall.displayName);
			cv.put(PenMemo.Memos.KEY_TEXT_DATA2, datCall.dialNumber);
			break;
		case OTHERS_DATA:
		default:
			break;
		}

		cv.put(PenMemo.Memos.KEY_TYPE, m_nDataType);
		cv.put(PenMemo.Memos.KEY_COMPONENT_NAME, m_ComponentName);
	}

	/**
	 * Builds "Via " plus a title chosen per type, using the content providers to turn stored paths
	 * and ids into readable titles. Null and empty titles are handled differently at the end.
	 */
	public String getTagLabel(Context context) {
		StringBuilder label = new StringBuilder("Via ");
		String strTitle = null;

		if (m_Data != null) {

			switch (m_nDataType) {
			case VIDEO_DATA:
				// Looks the video up in MediaStore by its exact file path; when no row matches,
				// the path itself serves as the title.
				String[] columns = new String[] {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE, MediaStore.MediaColumns.DATA};
                Cursor cursor = null;
				
				Video datVideo = (Video) m_Data;
				if (datVideo.Video_filepath != null) {	
					String strVideoPath = datVideo.Video_filepath;	
					cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
															columns,
															MediaStore.MediaColumns.DATA + "=?",
															new String[]{strVideoPath},
															null);
					
					strTitle = strVideoPath;
					if(cursor != null && cursor.moveToFirst()) {
						strTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
					}
					cursor.close();
				}
				break;

			case GALLERY_DATA:
				columns = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE, MediaStore.MediaColumns.DATA };
				cursor = null;
				
				Gallery datGallery = (Gallery) m_Data;				
				if(datGallery.imageUri != null)
				{
					// The image path is matched against MediaStore's file path column; without a
					// match the plain file name is used.
					String strFilePath = datGallery.imageUri.getPath();
					cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
																columns,
																MediaStore.MediaColumns.DATA + "=?",
																new String[]{strFilePath},
																null);
					
					File imageFile = new File(strFilePath);
					if(cursor != null && cursor.moveToFirst())
					{
						strTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
						
					}else{
						strTitle = imageFile.getName();
					}
					cursor.close();
				}
				break;
			case EBOOK_DATA:
				EBook datEBook = (EBook) m_Data;
				strTitle = datEBook.title;
				break;

			case EMAIL_DATA:
				Email datEmail = (Email) m_Data;

				strTitle = datEmail.email_sender;
				break;

			case BROWSER_DATA:
				Browser browserData = (Browser) m_Data;
				strTitle = browserData.toString();
				break;

			case CALENDAR_DATA:
				MCalendar caldata = (MCalendar) m_Data;
				// If the event row still exists its current title replaces the cached one in
				// m_Data, so a later putContentValue saves the refreshed title.
				if (caldata.eventID != -1) {
					columns = new String[] {
							CalendarContract.Events._ID,
							CalendarContract.Events.TITLE,
							CalendarContract.Events.DTSTART };
					Cursor c = null;
					Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, caldata.eventID);
					c = context.getContentResolver().query(uri, columns, null, null, null);
					if (c != null && c.moveToFirst()) {
						caldata.title = c.getString(c
								.getColumnIndex(CalendarContract.Events.TITLE));
					}
					c.close();
				}
				strTitle = caldata.title;
				break;
			case CALL_DATA:
				Call callData = (Call) m_Data;
				// Prefers the contact name, then the number, then the fixed text "Call".
				if (callData.displayName == null) {
					if (callData.dialNumber == null)
						strTitle = "Call";
					else
						strTitle = callData.dialNumber;
				} else
					strTitle = callData.displayName;
				break;
			default:
				if (m_ComponentName != null) {
					strTitle = Utils.getTagInfo(context, m_ComponentName);
				}
				break;
			}
		}

		// A non-empty title gives "Via title"; an empty title gives an empty label; a null title
		// falls back to the component's tag info and, if that is also null, the label stays "Via
		// ".
		if (strTitle != null && !strTitle.equals("")) {
			label.append(strTitle);
		} else if (strTitle != null && strTitle.equals("")) {
			label = new StringBuilder("");
		} else {
			if (m_ComponentName != null) {
				strTitle = Utils.getTagInfo(context, m_ComponentName);
			}

			if (strTitle != null) {
				label.append(strTitle);
			}
		}
		return label.toString();
	}

	/**
	 * Reports whether the source can still be opened: the video or image file exists, the book is
	 * in the library, the URL is present, the calendar event row exists, or a number is saved.
	 * Email and Others are never linkable.
	 */
	public boolean getIsLinkable(Context context) {
		boolean bIsLinkable = false;

		if (m_Data == null) {
			return bIsLinkable;
		}

		switch (m_nDataType) {
		case VIDEO_DATA:
			Video datVideo = (Video) m_Data;
			if (datVideo.Video_filepath != null) {
				File videoFile = new File(datVideo.Video_filepath);
				
				if (videoFile.exists()) {
					// valid
					bIsLinkable = true;
				}
			}
			break;

		case GALLERY_DATA:
			Gallery datGallery = (Gallery) m_Data;
			if (datGallery.imageUri != null) {
				File imageFile = new File(datGallery.imageUri.getPath());
				if (imageFile.exists()) {
					// valid
					bIsLinkable = true;
				}
			}
			break;

		case EBOOK_DATA:
			EBook datEbook = (EBook) m_Data;
			bIsLinkable = checkEbookContent(context.getContentResolver(), datEbook.id);
			break;

		case EMAIL_DATA:
			break;

		case BROWSER_DATA:
			Browser datBrowser = (Browser) m_Data;
			if (datBrowser.browser_Uri != null) {
				bIsLinkable = true;
			}
			break;

		case CALENDAR_DATA:
			MCalendar datCalender = (MCalendar) m_Data;
			if (datCalender.eventID != -1) {
				String[] columns = new String[] {
						CalendarContract.Events._ID,
						CalendarContract.Events.TITLE,
						CalendarContract.Events.DTSTART };
				Cursor c = null;
				Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, datCalender.eventID);
				c = context.getContentResolver().query(uri, columns, null, null, null);
				// A found event also refreshes the cached title, as in getTagLabel.
				if (c != null && c.moveToFirst()) {
					datCalender.title = c.getString(c.getColumnIndex(CalendarContract.Events.TITLE));
					bIsLinkable = true;
				}
				c.close();
			}
			break;

		case CALL_DATA:
			Call datCall = (Call) m_Data;
			if (datCall.dialNumber != null)
				bIsLinkable = true;
			break;

		case OTHERS_DATA:
			break;

		default:
			break;
		}
		return bIsLinkable;
	}

	/**
	 * Scans every row of the library's global view and stops at the first unique id equal to
	 * strID, ignoring case; a null strID never matches because equalsIgnoreCase(null) is false.
	 */
	private boolean checkEbookContent(ContentResolver resolver, String strID) {
		boolean bFound = false;

		ContentProviderClient client = resolver
				.acquireContentProviderClient(ELIBRARY_URI);
		Cursor cursor = null;
		// Without the e-library provider there is no client and no book to find.
		if (client == null)
			return bFound;

		try {
			cursor = client.query(ELIBRARY_GLOBAL_VIEW, null, null, null, null);
			// The index is -1 only when there is no cursor, and then the loop below never runs.
			int indexUniqueId = cursor == null ? -1 : cursor.getColumnIndex(KEY_GLOBAL_UNIQUE_ID);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					String strUniqueID = cursor.getString(indexUniqueId);
					if (strUniqueID.equalsIgnoreCase(strID)) {
						bFound = true;
						break;
					}

				} while (cursor.moveToNext());
			}
		} catch (RemoteException e) {

		}

		// The cursor is closed before the client is released; a RemoteException from the query
		// leaves the result false.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		client.release();

		return bFound;
	}
}
