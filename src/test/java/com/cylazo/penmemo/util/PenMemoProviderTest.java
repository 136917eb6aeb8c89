/*
 * Tests PenMemoProvider through the application's ContentResolver. Memo rows, which
 * TestSupport.memoRow inserts and returns as item Uris, and image rows are inserted, queried,
 * updated and deleted. The whole database is backed up, restored and deleted by querying special
 * Uris. For those Uris the query is only a trigger: the directory travels in the selection
 * argument and the cursor is ignored.
 */
package com.cylazo.penmemo.util;

import static com.cylazo.penmemo.TestSupport.memoRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cylazo.penmemo.provider.PenMemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

@RunWith(RobolectricTestRunner.class)
public class PenMemoProviderTest {

	/**
	 * A single resolver shared by the helpers and both tests.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri insertMemo(String title) {
		ContentValues values = new ContentValues();
		values.put(PenMemo.Memos.KEY_TITLE, title);
		return memoRow(values);
	}

	private int count(Uri uri) {
		// try-with-resources closes the cursor even when an assertion fails.
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void memoAndImageRowsAreInsertedQueriedUpdatedAndDeleted() {
		Uri memo = insertMemo("first");
		// An item Uri and the directory Uri report different MIME types.
		assertEquals(PenMemoProvider.PEN_MEMO_ITEM_TYPE, resolver.getType(memo));
		assertEquals(PenMemoProvider.PEN_MEMO_TYPE, resolver.getType(PenMemoProvider.CONTENT_URI));

		ContentValues title = new ContentValues();
		title.put(PenMemo.Memos.KEY_TITLE, "renamed");
		assertEquals(1, resolver.update(memo, title, null, null));
		try (Cursor c = resolver.query(memo, new String[] { PenMemo.Memos.KEY_TITLE, PenMemo.Memos.KEY_ISTEMP }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("renamed", c.getString(0));
			// The temp flag was never set on this memo, so its column stays null rather than
			// false.
			assertTrue(c.isNull(1));
		}

		ContentValues image = new ContentValues();
		// The image row points at its memo by the id that parseId takes from the memo Uri's last
		// segment.
		image.put(PenMemoProvider.MemoImages.KEY_PENMEMO_ID, ContentUris.parseId(memo));
		image.put(PenMemoProvider.MemoImages.KEY_IMAGE_DATA, new byte[] { 2 });
		Uri imageUri = resolver.insert(PenMemoProvider.IMAGE_CONTENT_URI, image);
		assertEquals(1, count(PenMemoProvider.IMAGE_CONTENT_URI));
		assertEquals(1, resolver.delete(imageUri, null, null));
		assertEquals(0, count(PenMemoProvider.IMAGE_CONTENT_URI));

		assertEquals(1, resolver.delete(memo, null, null));
		assertEquals(0, count(PenMemoProvider.CONTENT_URI));

		ContentValues temp = new ContentValues();
		// SQLite stores a boolean as an integer, so true reads back as 1.
		temp.put("isTemp", true);
		try (Cursor c = resolver.query(memoRow(temp), new String[] { PenMemo.Memos.KEY_ISTEMP }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
		}
	}

	@Test
	public void databaseFileIsBackedUpRestoredAndDeleted() throws Exception {
		insertMemo("kept");
		File backup = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backup");
		// The backup directory is passed as the selection.
		resolver.query(PenMemoProvider.BACKUP_DB_URI, null, backup.getPath(), null, null);
		assertTrue(new File(backup, "pen_memo.db").length() > 0);
		// Neither the backup directory nor the copied file may be writable by others.
		for (File f : new File[] { backup, new File(backup, "pen_memo.db") })
			assertFalse(f.getPath(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		insertMemo("after backup");
		assertEquals(2, count(PenMemoProvider.CONTENT_URI));
		// Restoring brings back the backed-up state, so the memo added after the backup is gone: 2
		// rows become 1.
		resolver.query(PenMemoProvider.RESTORE_DB_URI, null, backup.getPath(), null, null);
		assertEquals(1, count(PenMemoProvider.CONTENT_URI));

		// Deleting the database leaves no memo rows.
		resolver.query(PenMemoProvider.DELETE_DB_URI, null, null, null, null);
		assertEquals(0, count(PenMemoProvider.CONTENT_URI));
	}
}
