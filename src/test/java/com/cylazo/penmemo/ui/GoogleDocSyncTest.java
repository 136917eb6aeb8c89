/*
 * Runs the Google Docs sync screens under Robolectric against a local GoogleHostsServer reached
 * through the penmemo.google.url property. Memos are inserted through PenMemoProvider as the
 * editor stores them, the server's own test endpoints list or change its documents, and MemoList,
 * GoogleDocSyncLogin and GoogleDocSync are driven by clicks and menu items. State passes through
 * the GoogleDocsPrefrence shared preferences: signedIn writes an account there, and the tests
 * check what sign-in, sync and sign-out leave behind.
 */
package com.cylazo.penmemo.ui;

import static com.cylazo.penmemo.TestSupport.await;
import static com.cylazo.penmemo.TestSupport.memoRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.util.HanziToPinyin;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.Utils;

import com.sun.net.httpserver.HttpContext;

import googlehosts.GoogleHostsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/** The Google Docs sync against the stand-in Google hosts (stubs/googlehosts), reached through penmemo.google.url. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class GoogleDocSyncTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the account name, password, logging flag, Auth token and sync_lastdate that the sync
	 * screens read and write.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("GoogleDocsPrefrence", 0);
	private GoogleHostsServer hosts;

	@Before
	public void setUp() throws IOException {
		// Sets Build.MODEL for every test, before any activity starts.
		ShadowBuild.setModel("GT-P7510");
		// The server accepts only the account tester with password secret; the tests use a wrong
		// password to make sign-in fail.
		hosts = new GoogleHostsServer(0, "tester", "secret");
		System.setProperty("penmemo.google.url", hosts.url);
	}

	@After
	public void tearDown() {
		System.clearProperty("penmemo.google.url");
		hosts.stop();
	}

	private String toast() {
		// Text of the latest toast shown during this test.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Stores a sign-in with its password, as the login screen kept it before it kept the token alone. */
	private void signedIn(String password) {
		// Sync succeeds with secret and is refused with changed while this Auth value stays the
		// same, so the stored password decides the outcome.
		prefs.edit().putString("accountName", "tester").putString("accountPW", password).putBoolean("logging", true)
				.putString("Auth", "GoogleLogin auth=old").commit();
	}

	/** A text memo as InkMemo saves it. */
	private long memo(String title, String body) {
		ContentValues values = new ContentValues();
		values.put("PenMemo_Title", title);
		// The pinyin column joins, for each HanziToPinyin token, its target then its source, with
		// no separator.
		values.put("PenMemo_Title_Pinyin", HanziToPinyin.getInstance().get(title).stream().map(t -> t.target + t.source).collect(Collectors.joining()));
		values.put("PenMemo_Body", body);
		values.put("PenMemo_Theme", 0);
		values.putNull("PenMemo_sync");
		values.putNull("PenMemo_Drawing");
		ByteArrayOutputStream thumb = new ByteArrayOutputStream();
		// The thumb is a blank 218x152 PNG, and its byte count becomes PenMemo_FileSize.
		Bitmap.createBitmap(218, 152, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, thumb);
		values.put("PenMemo_Thumb", thumb.toByteArray());
		values.put("PenMemo_FileSize", thumb.size());
		// The Uri returned by insert ends with the new row id, parsed here.
		return Long.parseLong(memoRow(values).getLastPathSegment());
	}

	/** title, body and sync id of a memo. */
	private String[] row(long id) {
		// Queries the single-row Uri; the assert fails when the memo no longer exists.
		try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(PenMemoProvider.CONTENT_URI, "" + id),
				new String[] { "PenMemo_Title", "PenMemo_Body", "PenMemo_sync" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			return new String[] { c.getString(0), c.getString(1), c.getString(2) };
		}
	}

	/** A request to the server's test door (DocsList): a change made elsewhere, its list, an image. */
	private String server(String method, String pathAndQuery) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(hosts.url + pathAndQuery).openConnection();
		c.setRequestMethod(method);
		try (InputStream in = c.getInputStream()) {
			// ISO-8859-1 maps each byte to one char, so binary answers such as an uploaded JPEG
			// survive the trip through String and back.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** Opens the sync screen as the list does and presses its sync button; returns it when the sync is over. */
	private GoogleDocSync sync() throws InterruptedException {
		GoogleDocSync sync = Robolectric.buildActivity(GoogleDocSync.class, new Intent(app, GoogleDocSync.class)).setup().get();
		Button button = sync.findViewById(R.id.iv_memo_sync_icon);
		// The button is disabled while the sync runs and enabled again when it ends; await polls
		// the looper until then.
		button.performClick();
		assertFalse(button.isEnabled());
		await(button::isEnabled);
		return sync;
	}

	/** Picks the list's sync menu item and runs the 500 ms until the list acts; returns the screen it starts, if any. */
	private Intent syncMenu(MemoList list) {
		assertTrue(shadowOf(list).getOptionsMenu().performIdentifierAction(R.id.listmenu_MemoSync, 0));
		// The list acts 500 ms after the menu pick, so the looper clock is moved that far before
		// the started activity is read; null means none was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return shadowOf(list).getNextStartedActivity();
	}

	private MemoList launchList() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MemoList.class);
		return Robolectric.buildActivity(MemoList.class, launch).setup().get();
	}

	@Test
	public void syncMenuOpensTheLoginOrTheSyncScreenOrSaysASyncIsOpen() {
		MemoList list = launchList();
		// With no stored sign-in, the menu opens the login screen.
		assertEquals(GoogleDocSyncLogin.class.getName(), syncMenu(list).getComponent().getClassName());

		signedIn("secret");
		Intent sync = syncMenu(list);
		assertEquals(GoogleDocSync.class.getName(), sync.getComponent().getClassName());

		// While a sync screen exists, the menu starts nothing and shows the synchronising toast.
		Robolectric.buildActivity(GoogleDocSync.class, sync).setup();
		assertNull(syncMenu(list));
		assertEquals(app.getString(R.string.sycnronizing), toast());
	}

	@Test
	public void signInChecksTheFieldsAndTheAccountThenOpensTheSyncScreen() throws Exception {
		GoogleDocSyncLogin login = Robolectric.buildActivity(GoogleDocSyncLogin.class, new Intent(app, GoogleDocSyncLogin.class)).setup().get();
		EditText id = login.findViewById(R.id.et_memo_sync_loggin_id);
		EditText password = login.findViewById(R.id.et_memo_sync_loggin_pass);
		Button ok = login.findViewById(R.id.btn_memo_sync_loggin_login);
		// Moving focus from the name field to the password field completes the typed name with the
		// mail domain, as the assert shows.
		id.requestFocus();
		id.setText("tester");
		password.requestFocus();
		assertEquals("tester@gmail.com", id.getText().toString());
		// An empty password gives the check-fields toast without a sign-in attempt.
		ok.performClick();
		assertEquals(login.getString(R.string.check_id_n_password), toast());

		password.setText("wrong");
		ok.performClick();
		// A wrong password is refused, and the failure clears the logging flag.
		await(() -> login.getString(R.string.sync_loginfail_desc).equals(toast()));
		assertFalse(prefs.getBoolean("logging", true));

		password.setText("secret");
		ok.performClick();
		// The right password finishes the login screen, storing the name as typed, an Auth token
		// from the server and logging true, with no password kept.
		await(login::isFinishing);
		assertEquals("tester", prefs.getString("accountName", null));
		assertFalse(prefs.contains("accountPW"));
		assertTrue(prefs.getBoolean("logging", false));
		assertTrue(prefs.getString("Auth", "").startsWith("GoogleLogin auth="));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(GoogleDocSync.class.getName(), next.getComponent().getClassName());
		Activity sync = Robolectric.buildActivity(GoogleDocSync.class, next).setup().get();
		// The sync screen shows the completed account name.
		assertEquals("Google account : tester@gmail.com", ((TextView) sync.findViewById(R.id.tv_memo_sync_log_state)).getText().toString());
		sync.findViewById(R.id.iv_memo_sync_icon).performClick();
		// A first sync with no memos still finishes the screen with the Synchronised toast.
		await(sync::isFinishing);
		assertEquals(app.getString(R.string.Synchronised), toast());
	}

	@Test
	public void signInTakesTheNameTypedLast() throws Exception {
		GoogleDocSyncLogin login = Robolectric.buildActivity(GoogleDocSyncLogin.class, new Intent(app, GoogleDocSyncLogin.class)).setup().get();
		EditText id = login.findViewById(R.id.et_memo_sync_loggin_id);
		EditText password = login.findViewById(R.id.et_memo_sync_loggin_pass);
		// Here the password comes first and the name last, so focus never leaves the name field,
		// yet the stored name is still tester.
		password.requestFocus();
		password.setText("secret");
		id.requestFocus();
		id.setText("tester");
		login.findViewById(R.id.btn_memo_sync_loggin_login).performClick();
		await(login::isFinishing);
		assertEquals("tester", prefs.getString("accountName", null));
	}

	@Test
	public void syncSendsNewAndChangedMemosAndTakesChangedAndNewDocuments() throws Exception {
		signedIn("secret");
		long shopping = memo("Shopping", "milk\neggs");
		long call = memo("Call", "call Bob");

		// The first sync creates the app's folder on the server, sends both memos and finishes
		// with the sent and synchronised toasts.
		GoogleDocSync first = sync();
		assertEquals(app.getString(R.string.Synchronised), toast());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.sending_complete)));
		assertTrue(first.isFinishing());
		// The last-sync label is built from the sync_lastdate the sync stored.
		assertEquals(app.getString(R.string.sync_last) + " :" + Utils.getTimeString(first, prefs.getLong("sync_lastdate", 0), true),
				((TextView) first.findViewById(R.id.last_sync_date)).getText().toString());
		String shoppingDoc = row(shopping)[2];
		String callDoc = row(call)[2];
		String listed = server("GET", "/feeds/test/documents");
		// The listing has one line per entry, the folder plus two documents, each as kind:id,
		// parent, title, separated by tabs.
		assertEquals(3, listed.split("\n").length);
		assertTrue(listed.startsWith("folder:F1\troot\tSAMSUNG_PENMEMO\t"));
		assertTrue(listed.contains("document:" + shoppingDoc + "\tSAMSUNG_PENMEMO\tShopping\t"));
		assertTrue(listed.contains("document:" + callDoc + "\tSAMSUNG_PENMEMO\tCall\t"));
		// A document's uploaded file is fetched by its id and its leading bytes checked.
		assertTrue(server("GET", "/feeds/files/" + callDoc).startsWith("\u00ff\u00d8"));

		// A second sync with nothing changed leaves the server listing exactly as it was.
		sync();
		assertEquals(app.getString(R.string.Synchronised), toast());
		assertEquals(listed, server("GET", "/feeds/test/documents"));

		// Three changes before the third sync: a local edit of Shopping with a new update time, a
		// server-side edit of Call, and a new server document Web in the app's folder.
		ContentValues edit = new ContentValues();
		edit.put("PenMemo_Body", "milk\neggs\nbread");
		edit.put("PenMemo_UpdatedTime", System.currentTimeMillis());
		app.getContentResolver().update(Uri.withAppendedPath(PenMemoProvider.CONTENT_URI, "" + shopping), edit, null, null);
		server("POST", "/feeds/test/document?docId=" + callDoc + "&text=" + URLEncoder.encode("call Bob at 5", StandardCharsets.UTF_8));
		String webDoc = server("POST", "/feeds/test/document?folder=SAMSUNG_PENMEMO&title=Web&text=" + URLEncoder.encode("hello\nworld", StandardCharsets.UTF_8));
		sync();
		assertEquals(app.getString(R.string.Synchronised), toast());
		String[] sent = row(shopping);
		// The locally edited memo is sent as a new document: its sync id changes and the old
		// document is gone from the listing.
		assertNotEquals(shoppingDoc, sent[2]);
		listed = server("GET", "/feeds/test/documents");
		assertFalse(listed.contains("document:" + shoppingDoc + "\t"));
		assertTrue(listed.contains("document:" + sent[2] + "\tSAMSUNG_PENMEMO\tShopping\t"));
		String[] taken = row(call);
		// The server-side change is taken in: Call keeps its document id and its body starts with
		// the new text.
		assertEquals(callDoc, taken[2]);
		assertTrue(taken[1].startsWith("call Bob at 5\n"));
		try (Cursor images = app.getContentResolver().query(PenMemoProvider.IMAGE_CONTENT_URI, null, "PENMEMO_ID=?", new String[] { "" + call }, null)) {
			// Taking a document in stores exactly one image row for that memo.
			assertEquals(1, images.getCount());
		}
		try (Cursor memos = app.getContentResolver().query(PenMemoProvider.CONTENT_URI, new String[] { "_id" }, "PenMemo_sync=?", new String[] { webDoc }, null)) {
			assertTrue(memos.moveToFirst());
			String[] added = row(memos.getLong(0));
			assertEquals("Web", added[0]);
			// A new server document becomes a memo whose sync id is the document id; its body
			// gains a trailing newline.
			assertEquals("hello\nworld\n", added[1]);
		}

		sync();
		// A fourth sync after all this changes nothing on the server.
		assertEquals(listed, server("GET", "/feeds/test/documents"));
	}

	/** The capture of a memo of 40 short lines, 94x1856, is sent at 75% and then at 920 high, in its proportions. */
	@Test
	public void longMemoIsSentInItsProportions() throws Exception {
		signedIn("secret");
		long memo = memo("Long", "line\n".repeat(40));
		sync();
		// The JPEG bytes are recovered from server()'s ISO-8859-1 string.
		byte[] jpeg = server("GET", "/feeds/files/" + row(memo)[2]).getBytes(StandardCharsets.ISO_8859_1);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The 94x1856 capture at 75% is about 70x1392; scaled to 920 high, 70 x 920 / 1392 is
		// about 46 wide.
		assertEquals("46x920", sent.getWidth() + "x" + sent.getHeight());
	}

	@Test
	public void syncWithAFailedDocumentListSendsNothingAgain() throws Exception {
		signedIn("secret");
		memo("Shopping", "milk");
		sync();
		String listed = server("GET", "/feeds/test/documents");
		HttpContext[] once = new HttpContext[1];
		// The handler removes itself before answering 503, so only the first request for the
		// folder's contents fails; the array holds the context so the lambda can refer to it.
		once[0] = hosts.server.createContext("/feeds/default/private/full/folder:F1/contents", exchange -> {
			hosts.server.removeContext(once[0]);
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		sync();
		// The failed listing ends the sync with the network toast and leaves the server listing
		// unchanged, so nothing was sent twice.
		assertEquals(app.getString(R.string.network_connection_unavailable), toast());
		assertEquals(listed, server("GET", "/feeds/test/documents"));
	}

	@Test
	public void syncWithARefusedSignInSendsNothingAndStays() throws Exception {
		// The stored password differs from the server's, so the sync's sign-in is refused.
		signedIn("changed");
		long memo = memo("Shopping", "milk");
		GoogleDocSync sync = sync();
		assertEquals(app.getString(R.string.network_connection_unavailable), toast());
		// The screen stays open, the memo gets no sync id and the server holds no folder or
		// document.
		assertFalse(sync.isFinishing());
		assertNull(row(memo)[2]);
		assertEquals("", server("GET", "/feeds/test/documents"));
	}

	@Test
	public void signOutForgetsTheAccountAndTheSyncMenuOpensTheLoginScreen() {
		signedIn("secret");
		MemoList list = launchList();
		ActivityController<GoogleDocSync> sync = Robolectric.buildActivity(GoogleDocSync.class, syncMenu(list)).setup();
		// The sign-out button finishes the screen; the rest of its lifecycle runs to destroy
		// before the preferences are read.
		sync.get().findViewById(R.id.btn_memo_sync_login).performClick();
		assertTrue(sync.get().isFinishing());
		sync.pause().stop().destroy();
		// Sign-out leaves name and password as empty strings, logging false and no Auth key.
		assertEquals("", prefs.getString("accountName", null));
		assertEquals("", prefs.getString("accountPW", null));
		assertFalse(prefs.getBoolean("logging", true));
		assertFalse(prefs.contains("Auth"));
		// With the account forgotten, the sync menu opens the login screen again.
		assertEquals(GoogleDocSyncLogin.class.getName(), syncMenu(list).getComponent().getClassName());
	}
}
