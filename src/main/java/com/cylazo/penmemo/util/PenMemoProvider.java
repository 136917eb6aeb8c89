/*
 * Exposes the pen-memo SQLite database through a content provider. A static UriMatcher maps the
 * PenMemo and PenMemoImage paths, their numeric row forms and three file-command paths to integer
 * codes, and each operation switches on that code. Every operation takes the table name from the
 * first path segment, so the matcher paths and table names must stay identical. onCreate opens one
 * writable database held in mDataBase, which all operations share. Backup, restore and delete of
 * the database file are served through query, and restore and delete reopen the helper afterwards.
 */
package com.cylazo.penmemo.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cylazo.penmemo.provider.PenMemo;

import java.io.File;

public class PenMemoProvider extends ContentProvider {
	
	public static String AUTHORITY = "com.cylazo.penmemo.util.PenMemoProvider";

	public static final String PENMEMO_DATABASE_TABLE = "PenMemo";

	public static final String PENMEMO_IMAGE_DATABASE_TABLE = "PenMemoImage";

	public static final String PENMEMO_DATABASE_NAME = "pen_memo.db";

	/**
	 * Any change to this number makes onUpgrade drop both tables and recreate them empty, so
	 * stored memos and images do not survive a version change.
	 */
	protected static final int DATABASE_VERSION = 14;
	
	private SQLiteDatabase mDataBase;
	
	/**
	 * Match codes returned by uriMatcher: 1 to 4 select a table or one of its rows, and 5 to 7
	 * trigger file commands handled inside query.
	 */
	private static final int PEN_MEMO = 1;

	private static final int PEN_MEMO_ID = 2;

	private static final int PEN_MEMO_IMAGE = 3;

	private static final int PEN_MEMO_IMAGE_ID = 4;
	
	public final static String PENMEMO_IMAGE_DATABASE_BACKUP = "DB_Backup";
	
	public final static String PENMEMO_IMAGE_DATABASE_RESTORE = "DB_Restore";
	
	public final static String PENMEMO_IMAGE_DATABASE_DELETE = "DB_Delete";

	private static final int PEN_MEMO_BACKUPDB = 5;
	
	private static final int PEN_MEMO_RESTOREDB = 6;
	
	private static final int PEN_MEMO_DELETEDB = 7;

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + PENMEMO_DATABASE_TABLE);

	public static final Uri IMAGE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + PENMEMO_IMAGE_DATABASE_TABLE);
	
	public static final Uri BACKUP_DB_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + PENMEMO_IMAGE_DATABASE_BACKUP);
	
	public static final Uri RESTORE_DB_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + PENMEMO_IMAGE_DATABASE_RESTORE);
	
	public static final Uri DELETE_DB_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + PENMEMO_IMAGE_DATABASE_DELETE);

	
	public static final String PEN_MEMO_ITEM_TYPE = "vnd.android.cursor.item/vnd.kttech.pen_memo_item";
	public static final String PEN_MEMO_TYPE = "vnd.android.cursor.dir/vnd.cylazo.pen_memo";
	public static final String PEN_MEMO_IMAGE_ITEM_TYPE = "vnd.android.cursor.item/vnd.kttech.pen_memo_image_item";
	public static final String PEN_MEMO_IMAGE_TYPE = "vnd.android.cursor.dir/vnd.cylazo.pen_memo_image";

	private static final UriMatcher uriMatcher;

	private PenMemoDataBaseHelper mDBOpenHelper;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PENMEMO_DATABASE_TABLE, PEN_MEMO);
		// The # wildcard matches only a numeric segment, so PenMemo/42 yields PEN_MEMO_ID and the
		// row id is path segment 1.
		uriMatcher.addURI(AUTHORITY, PENMEMO_DATABASE_TABLE + "/#", PEN_MEMO_ID);
		uriMatcher.addURI(AUTHORITY, PENMEMO_IMAGE_DATABASE_TABLE, PEN_MEMO_IMAGE);
		uriMatcher.addURI(AUTHORITY, PENMEMO_IMAGE_DATABASE_TABLE + "/#",
				PEN_MEMO_IMAGE_ID);
		uriMatcher.addURI(AUTHORITY, PENMEMO_IMAGE_DATABASE_BACKUP,
				PEN_MEMO_BACKUPDB);
		uriMatcher.addURI(AUTHORITY, PENMEMO_IMAGE_DATABASE_DELETE,
				PEN_MEMO_DELETEDB);
		uriMatcher.addURI(AUTHORITY, PENMEMO_IMAGE_DATABASE_RESTORE,
				PEN_MEMO_RESTOREDB);

	}

	/**
	 * Creates both tables on first open of pen_memo.db and rebuilds them empty on any version
	 * change.
	 */
	private static class PenMemoDataBaseHelper extends SQLiteOpenHelper {

		/**
		 * Memo columns are written as literals here, while the image table below takes its column
		 * names from MemoImages, so image callers should use those constants.
		 */
		private static final String CREATE_PENMEMO_TABLE = "CREATE TABLE PenMemo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "PenMemo_Title TEXT , PenMemo_Title_Pinyin TEXT , PenMemo_Body TEXT, PenMemo_Drawing BLOB , "
				+ "PenMemo_CreatedTime LONG NOT NULL , PenMemo_UpdatedTime LONG NOT NULL , "
				+ "PenMemo_Type INTEGER NOT NULL default '0', PenMemo_ComponentName TEXT, "
				+ "PenMemo_Thumb BLOB NOT NULL , PenMemo_Theme INTEGER, PenMemo_sync TEXT , "
				+ "PenMemo_isTemp INTEGER, PenMemo_isMiniTemp INTEGER, "
				+ "PenMemo_textData1 TEXT, PenMemo_textData2 TEXT, PenMemo_textData3 TEXT, PenMemo_textData4 TEXT, "
				+ "PenMemo_longData1 LONG, PenMemo_longData2 LONG, PenMemo_longData3 LONG, PenMemo_longData4 LONG, "
				+ "PenMemo_doubleData DOUBLE, PenMemo_blobData BLOB, PenMemo_FileSize LONG ) ";

		private static final String CREATE_PENMEMO_IMAGE_TABLE = "CREATE TABLE "
				+ PENMEMO_IMAGE_DATABASE_TABLE
				+ " ("
				+ MemoImages._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", "
				+ MemoImages.KEY_PENMEMO_ID
				+ " INTEGER"
				+ ", "
				+ MemoImages.KEY_SPRITE_INDEX
				+ " INTEGER"
				+ ", "
				+ MemoImages.KEY_XPOS
				+ " INTEGER"
				+ ", "
				+ MemoImages.KEY_YPOS
				+ " INTEGER"
				+ ", "
				+ MemoImages.KEY_IMAGE_DATA
				+ " BLOB NOT NULL"
				+ " )"
				+ " ";

		public PenMemoDataBaseHelper(Context context) {
			super(context, PENMEMO_DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PENMEMO_TABLE);
			db.execSQL(CREATE_PENMEMO_IMAGE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There is no migration: both tables are dropped before onCreate recreates them.
			db.execSQL("DROP TABLE IF EXISTS " + PENMEMO_DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PENMEMO_IMAGE_DATABASE_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Column names for the PenMemoImage table, with _ID inherited from BaseColumns; the helper
	 * builds that table's schema from these constants.
	 */
	public static final class MemoImages implements BaseColumns {
		public static final String KEY_PENMEMO_ID = "PENMEMO_ID";

		public static final String KEY_SPRITE_INDEX = "SPRITE_INDEX";

		public static final String KEY_XPOS = "XPOS";

		public static final String KEY_YPOS = "YPOS";

		public static final String KEY_IMAGE_DATA = "IMAGE_DATA";
	}
	
	/**
	 * Closes the current helper and opens a new one so that mDataBase refers to whatever file now
	 * sits at the database path; restore and delete call this after replacing or removing that
	 * file. If the file is gone, getWritableDatabase creates it again through the helper's
	 * onCreate, giving empty tables.
	 */
	public boolean createNewDBHelper(){
		boolean result = true;
		
		mDBOpenHelper.close();
		mDBOpenHelper = new PenMemoDataBaseHelper(getContext());

		if (mDBOpenHelper != null) {
			mDataBase = mDBOpenHelper.getWritableDatabase();
		} else {
			result = false;
		}
		
		return result;
	}

	@Override
	public boolean onCreate() {
		boolean result = true;
		mDBOpenHelper = new PenMemoDataBaseHelper(getContext());

		if (mDBOpenHelper != null) {
			try {
				mDataBase = mDBOpenHelper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = false;

		}

		return result;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType;
		switch (uriMatcher.match(uri)) {
		case PEN_MEMO:
			mimeType = PEN_MEMO_TYPE;
			break;
		case PEN_MEMO_ID:
			mimeType = PEN_MEMO_ITEM_TYPE;
			break;
		case PEN_MEMO_IMAGE:
			mimeType = PEN_MEMO_IMAGE_TYPE;
			break;
		case PEN_MEMO_IMAGE_ID:
			mimeType = PEN_MEMO_IMAGE_ITEM_TYPE;
			break;
		default:
			mimeType = null;
			break;
		}
		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != PEN_MEMO
				&& uriMatcher.match(uri) != PEN_MEMO_IMAGE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowID;
		Uri genuri = null;
		String table = uri.getPathSegments().get(0);
		boolean bTemp=false;
		
		
		// Memo inserts read a caller-supplied isTemp flag before it is removed from the values.
		if(uriMatcher.match(uri) == PEN_MEMO){
			bTemp = values.getAsBoolean("isTemp");
		}
		// the "isTemp" flag is not a column; it is stored as PenMemo_isTemp
		values.remove("isTemp");
		// Only a true flag writes the column, as the string "1"; otherwise the column is left
		// unset.
		if(bTemp){
			values.put(PenMemo.Memos.KEY_ISTEMP, "1");
		}
		
		if (values != null) {
			rowID = mDataBase.insert(table, null, values);
			if (rowID > 0) {
				genuri = ContentUris.withAppendedId(uri, rowID);
				getContext().getContentResolver().notifyChange(genuri, null);
				return genuri;
			}
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		String table = uri.getPathSegments().get(0);
		switch (uriMatcher.match(uri)) {
		case PEN_MEMO:
		case PEN_MEMO_IMAGE:
			count = mDataBase.delete(table, selection, selectionArgs);
			break;
		case PEN_MEMO_ID: {
			String id = uri.getPathSegments().get(1);

			// The row id is combined with any caller selection, so PenMemo/5 with selection
			// PenMemo_Type=1 deletes where _id='5' AND (PenMemo_Type=1); selectionArgs still bind
			// only the caller's placeholders.
			String where = BaseColumns._ID + "='" + id + "'"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : "");

			count = mDataBase.delete(table, where, selectionArgs);
			// a notifyChange is omitted here, because the notifyChange at the
			// end will take care of it
			break;
		}
		case PEN_MEMO_IMAGE_ID: {
			String id = uri.getPathSegments().get(1);

			String where = BaseColumns._ID + "='" + id + "'"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : "");

			count = mDataBase.delete(table, where, selectionArgs);
			// a notifyChange is omitted here, because the notifyChange at the
			// end will take care of it

			break;
		}
		default: {
			throw new IllegalArgumentException(AUTHORITY
					+ " Unsupported URI : " + uri);
		}
		}

		// Observers of the request URI are notified after every matched delete, even when count is
		// 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Table URIs are queried through SQLiteQueryBuilder and return a cursor. The backup, restore
	 * and delete commands return null, because they do their work on files.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		String Table = uri.getPathSegments().get(0);
		qb.setTables(Table);
		switch (uriMatcher.match(uri)) {
		case PEN_MEMO_ID:
		case PEN_MEMO_IMAGE_ID: {
			// The _id restriction goes into the builder's WHERE, and the case falls through so
			// that qb.query ANDs the caller's selection with it.
			qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
			// falling through to the next
		}
		case PEN_MEMO_IMAGE:
		case PEN_MEMO: {
			String orderBy;
			// Memo queries with no sort order default to newest first by creation time; image
			// queries get no ORDER BY in that case.
			if (TextUtils.isEmpty(sortOrder) && Table.equals(PENMEMO_DATABASE_TABLE)) {
				orderBy = "PenMemo_CreatedTime DESC";
			} else {
				orderBy = sortOrder;
			}

			c = qb.query(mDataBase, projection, selection, selectionArgs, null,
					null, orderBy);
			
			// Registering the request URI lets the cursor observe the notifyChange calls made by
			// insert, delete and update.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			
			if (mDataBase != null) {
				// Refreshes the connection locale from the current configuration; SQLite's
				// LOCALIZED collation uses it.
				mDataBase.setLocale(getContext().getResources().getConfiguration().locale);
			}
			break;
		}
		case PEN_MEMO_BACKUPDB: {
			// selection carries the target directory path
			String copyPath; 
			if(selection == null){
				break;
			}
			else{
				copyPath = selection;
			}
			int length = copyPath.length();
			// A trailing slash is added when absent, so /sdcard/memo becomes /sdcard/memo/ and the
			// file name can be appended directly.
			if(copyPath.codePointAt(length-1) != '/'){
				copyPath = copyPath + "/";
			}
			
			// No copy is made when the directory cannot be found or created.
			if(Utils.checkOrCreateDirectory(copyPath, true) == false){
				break;
			}
			Utils.filecopy(getContext().getDatabasePath(PENMEMO_DATABASE_NAME).getPath(), copyPath + PENMEMO_DATABASE_NAME);
			File backupFile = new File(copyPath + PENMEMO_DATABASE_NAME);
			// The second argument true (ownerOnly) grants these permissions to the file's owner
			// only.
			backupFile.setReadable(true, true);
			backupFile.setWritable(true, true);
			backupFile.setExecutable(true, true);
			
			
			break;
		}
		case PEN_MEMO_RESTOREDB: {
			// selection carries the source directory path
			String copyPath; 
			
			if(selection == null){
				break;
			}
			else{
				copyPath = selection;
			}
			
			int length = copyPath.length();
			if(copyPath.codePointAt(length-1) != '/'){
				copyPath = copyPath + "/";
			}
			
			// The copied file replaces the live database file, and createNewDBHelper then reopens
			// it so later operations read the restored data.
			Utils.filecopy(copyPath + PENMEMO_DATABASE_NAME, getContext().getDatabasePath(PENMEMO_DATABASE_NAME).getPath());
			createNewDBHelper();
		
			break;
		}
		case PEN_MEMO_DELETEDB:{
			
			// Removes the live database file; the reopen that follows recreates it with empty
			// tables.
			File deleteFile = getContext().getDatabasePath(PENMEMO_DATABASE_NAME);
			if(deleteFile.delete()){
			}

			createNewDBHelper();

			break;
		}
		default: {
			throw new IllegalArgumentException(AUTHORITY
					+ " Unsupported URI : " + uri);
		}
		}
	
		return c;
	}

	/**
	 * URIs are handled as in delete: table URIs pass the selection through, row URIs prepend the
	 * quoted _id test, and observers of the request URI are notified afterwards.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		String Table = uri.getPathSegments().get(0);
		switch (uriMatcher.match(uri)) {
		case PEN_MEMO:
		case PEN_MEMO_IMAGE:
			count = mDataBase.update(Table, values, selection, selectionArgs);
			break;
		case PEN_MEMO_ID: {
			String id = uri.getPathSegments().get(1);

			String where = BaseColumns._ID + "='" + id + "'"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : "");
			count = mDataBase.update(Table, values, where, selectionArgs);
			break;
		}
		case PEN_MEMO_IMAGE_ID: {
			String id = uri.getPathSegments().get(1);

			String where = BaseColumns._ID + "='" + id + "'"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ")" : "");

			count = mDataBase.update(Table, values, where, selectionArgs);

			break;
		}
		default: {
			throw new IllegalArgumentException(AUTHORITY
					+ " Unsupported URI : " + uri);
		}
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
