/*
 * Synchronises saved memos from the content provider with documents in one Google Docs folder. The
 * sync button records the time, shows a spinner dialog and starts a worker thread. The thread runs
 * startGoogleSync: it authenticates, finds or creates the folder and lists its contents into
 * doclist. It then uploads a rendered JPEG for each memo, replaces documents or downloads them by
 * update time, and imports whatever remains in doclist as new memos. The worker shares doclist,
 * id, folderID, isCancelSync, the static transport and the temporary canvas with the UI thread,
 * and it reports back only through mHandler messages.
 */
package com.cylazo.penmemo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.DynamicLayout;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.HanziToPinyin;
import com.cylazo.diodraw.sprites.ImageSprite;
import com.cylazo.gdocs.util.DocsEntry;
import com.cylazo.gdocs.util.DocsObserver;
import com.cylazo.gdocs.util.DocsUrl;
import com.cylazo.gdocs.util.Entry;
import com.cylazo.gdocs.util.FolderEntry;
import com.cylazo.gdocs.util.GDocsDefaultUploadObserver;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.gdocs.util.GoogleHostsTransport;
import com.cylazo.gdocs.util.UserFeed;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.penmemo.util.SyncBroadCastReceiver;
import com.cylazo.penmemo.util.Utils;
import com.cylazo.sketchmemo_engine.DioDrawEngine;
import com.cylazo.sketchmemo_engine.widget.CanvasView;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.atom.AtomParser;
import com.google.api.data.docs.v3.atom.GoogleDocumentsListAtom;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class GoogleDocSync extends Activity {
		/**
		 * Preferences file holding the account name and password, the "logging" flag, the "Auth"
		 * token and the last sync time.
		 */
		private static final String PREF = "GoogleDocsPrefrence";
		/**
		 * Static, so one transport is shared by every instance; initialize and the auth blocks add
		 * a parser and set headers on it each time they run.
		 */
		public static final GoogleTransport transport = new GoogleTransport();
		/**
		 * Entries of the app folder; entries matched by a memo are removed during the memo loop,
		 * so what is left afterwards is imported as new memos.
		 */
		private List<DocsEntry> doclist = new ArrayList<DocsEntry>();
		static SharedPreferences settings;
		Button syncBtn;
		Button loginBtn;
		TextView loginState;         //google account
		TextView lastLoginDate;     //last sync date
		/**
		 * Folder resource id with its 7-character "folder:" prefix stripped; the upload and list
		 * URLs embed it.
		 */
		String folderID;
		/**
		 * Document id without its 9-character "document:" prefix; parsingDownloadDocument builds
		 * the export request from it and saveDownloadImage stores it as the memo's sync id, so it
		 * must be set just before each download.
		 */
		String id;
		
		DioDrawEngine drawEngine;
		
		/**
		 * Only rows where both temp-flag columns are NULL take part in syncing.
		 */
		public static final String listSelection = "PenMemo_isMiniTemp IS NULL AND PenMemo_isTemp IS NULL";
		private SyncBroadCastReceiver broadcastReceiver;

		/**
		 * Set by compareTime when both times are equal; the memo loop reads it right after the
		 * call and resets it.
		 */
		boolean isSameTime = false;
		
		private ClientLogin authenticator; 
		CanvasView mTempCanvas;		
       
		/**
		 * Set in startSyncThread before the worker starts; saveDownloadImage lays out downloaded
		 * bodies with it.
		 */
		int mLineSpacing;
		TextPaint mTextPaint;
		
		/**
		 * Codes stored in uploadResult and passed to the observer's onFinishUpdate when sync ends.
		 */
		public static final int UPLOAD_OK = 0;
		public static final int ERR_FILE_NOT_FOUND = 1;
		public static final int ERR_FAILED = 2;
		public static final int ERR_CANCEL = 3;
		public static final int ERR_NETWORK = 4;
		private int uploadResult;
		
		/**
		 * Dialog id; HANDLE_EXCEPTION has the same value, but that one is a message code, not a
		 * dialog id.
		 */
		private static final int SHOW_SYNCRONIZING = 2;
		
		private View.OnClickListener syncBtnOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				boolean logined = settings.getBoolean("logging", false);
				if (!logined) {
					Toast.makeText(GoogleDocSync.this, "you first login", Toast.LENGTH_SHORT).show();
					return;
				} else {
					SharedPreferences.Editor editor = settings.edit();
					// The time is stored before the sync runs, so a failed or cancelled sync still
					// shows as the last sync.
					editor.putLong("sync_lastdate",  Calendar.getInstance().getTimeInMillis());
					editor.commit();
					// Stays disabled until mHandler handles the result message or the dialog is
					// cancelled with back.
					syncBtn.setEnabled(false);
					
					showDialog(SHOW_SYNCRONIZING);
					startSyncThread();
				}
			}
		};
		
		private View.OnClickListener loginBtnOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Blanks the stored credentials and token and clears the logged-in flag, so later
				// sync presses are refused with a toast.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("accountName", ""); 
				editor.putString("accountPW", "");
				editor.putBoolean("logging", false); 
				editor.putString("Auth", null); 
				editor.commit();
				finish();
			}
		};

		@Override
		protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
			requestWindowFeature (Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.penmemo_sync);
			loginBtn = (Button)findViewById(R.id.btn_memo_sync_login);
			loginBtn.setOnClickListener(loginBtnOnClickListener);
			syncBtn = (Button)findViewById(R.id.iv_memo_sync_icon);
			syncBtn.setOnClickListener(syncBtnOnClickListener);
			loginState = (TextView) findViewById(R.id.tv_memo_sync_log_state);
			lastLoginDate = (TextView)findViewById(R.id.last_sync_date);
			
			// Registered before initialize; on finishing, onPause unregisters it only inside the
			// mTempCanvas branch.
			broadcastReceiver = new SyncBroadCastReceiver(this);
			registerReceiver(broadcastReceiver, broadcastReceiver.getIntentFilter());
			
			initialize();
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			// Resources are released only when the activity is finishing, not on an ordinary
			// pause.
			if (isFinishing()) {				
				if (mTempCanvas != null) {
					mTempCanvas.dispose();
					mTempCanvas = null;
					
					if (broadcastReceiver != null) {
						unregisterReceiver(broadcastReceiver);
					}
				}
				
				drawEngine = null;						
			}
			
		}
				
		@Override
		protected void onRestoreInstanceState(Bundle state) {
			super.onRestoreInstanceState(state);
			// A recreated activity closes at once, so an interrupted sync is never resumed.
			finish();
		}
		
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}	
		
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			switch(id) {
			case SHOW_SYNCRONIZING:				
				dialog = new Dialog(this);
				dialog = GDocsUtils.getSpinProgressDialog(this, R.string.sycnronizing);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// The worker checks isCancelSync once per memo and once per leftover
						// document, so the item in progress still completes. Returning false lets
						// default handling dismiss the dialog.
						if (keyCode == KeyEvent.KEYCODE_BACK) {							
							isCancelSync = true;							
							syncBtn.setEnabled(true);							
						}						
						return false;
					}
				});				
				break;			
			default:
				dialog = null;
				break;
			}
			
			return dialog;
		}
		
		boolean isCancelSync = false;
		public void startSyncThread(){
			
			mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setTextSize(26);
			mTextPaint.setColor(0xFF000000);	
			mTextPaint.linkColor = 0xFF0000FF;
			
			// Line spacing is 45 minus the height of a one-line layout at text size 26, so each
			// body line takes 45 px; a layout height of 35 gives 10.
			mLineSpacing = 45 - (new DynamicLayout("갈비", mTextPaint, 100, null, 1.0f, 0, false).getHeight());
			
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// Reset on the worker so a cancel from an earlier run does not stop this one.
					isCancelSync = false;
					
					startGoogleSync() ;							
				}
			});
			
			thread.start();
		}
			
		/**
		 * Created on the UI thread, so messages sent from the worker run here and may touch views.
		 * Every branch re-enables the sync button at the end.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {				
				case HANDLE_EXCEPTION:
					removeDialog(SHOW_SYNCRONIZING);					
					Toast.makeText(GoogleDocSync.this, R.string.network_connection_unavailable, Toast.LENGTH_SHORT).show();
						
					break;				
				case HANDLE_FINISH:				
					removeDialog(SHOW_SYNCRONIZING);
					setLastSyncData();
					
					DocsObserver docsObserver = GDocsUtils.getObserver();
					if (docsObserver != null) {
						docsObserver.onFinishUpdate(uploadResult);
					}				
					
					Toast.makeText(GoogleDocSync.this, R.string.Synchronised, Toast.LENGTH_LONG).show();
					// Only a complete success closes the activity; HANDLE_FINISH_EXCEPTION keeps
					// it open.
					finish();		
					break;
				case HANDLE_FINISH_EXCEPTION:				
					removeDialog(SHOW_SYNCRONIZING);
					setLastSyncData();
					
					DocsObserver obs = GDocsUtils.getObserver();
					if (obs != null) {
						obs.onFinishUpdate(uploadResult);
					}				
					
					Toast.makeText(GoogleDocSync.this, R.string.sync_update_fail, Toast.LENGTH_SHORT).show();			
					break;				
				default:
					removeDialog(SHOW_SYNCRONIZING);					
					Toast.makeText(GoogleDocSync.this, R.string.sync_update_fail, Toast.LENGTH_SHORT).show();
					break;
				}	
				syncBtn.setEnabled(true);
			}
			
		};
				
	    private static final int HANDLE_EXCEPTION = 2;
	    private static final int HANDLE_FINISH = 3;
	    private static final int HANDLE_FINISH_EXCEPTION = 4;
		
		/**
		 * Runs on the worker thread. The folder id must be known first, because the list and
		 * upload URLs embed folderID.
		 */
		public void startGoogleSync(){
			if (!executeGetFolderID()) {
				mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
				return;
			}
			
			// Opened before the list refresh, and closed on every exit path below.
			Cursor cursor = getContentResolver().query(
					PenMemoProvider.CONTENT_URI,
					Utils.ListDBQuery.projection, listSelection, null,
					null);
			
			// Without the list every synced memo would look deleted in Docs and be sent again.
			if (!executeRefreshDocList()) {
				if (cursor != null) {
					cursor.close();
				}
				mHandler.sendEmptyMessage(HANDLE_EXCEPTION);
				return;
			}
			if(cursor != null && cursor.moveToFirst()){
				if(0 < cursor.getCount()){
					String title, body,sync_doc;
					byte[]  mDrawingData;
					int memoid, themeType;			
					long updateTime;
					do{
						if(isCancelSync == true) {
							cursor.close();
							mHandler.sendEmptyMessage(HANDLE_FINISH_EXCEPTION);
							return;
						}							
						
						title 		= cursor.getString(Utils.ListDBQuery.ID_TITLE);
						body		= cursor.getString(Utils.ListDBQuery.ID_BODY);
						updateTime	= cursor.getLong(Utils.ListDBQuery.ID_UPDATED_TIME);
						sync_doc 	= cursor.getString(Utils.ListDBQuery.ID_SYNC_ID);
						mDrawingData = cursor.getBlob(Utils.ListDBQuery.ID_DRAWING_DATA);
						memoid		= cursor.getInt(Utils.ListDBQuery._ID);
						themeType	= cursor.getInt(Utils.ListDBQuery.ID_THEME);

						// A memo with a sync id is only compared while doclist is non-empty; with
						// an empty list it falls to the else branch and is uploaded as a new
						// document.
						if(sync_doc != null && 0 != doclist.size()){
							if(0 < doclist.size()){
								// Returns true when no doclist entry carries this id.
								boolean isDeleted = getDocsState(sync_doc);
								if(isDeleted){
									// The synced document no longer exists in Docs: upload it again
									makeImg(body, updateTime, mDrawingData, memoid, themeType);
									
									Entry entry2 = uploadContent(title, getCacheDir() + "/out.jpg");								
										
									String doc2 = null;
									if(entry2 != null) {
										doc2 = entry2.resourceId.replace("document:", "");
									}	
									
									if(doc2 == null){
										cursor.close();
										mHandler.sendEmptyMessage(HANDLE_FINISH_EXCEPTION);
										return;
									}					
									
									// Stores the new id and Docs' update time, so the next
									// compareTime on this memo sees equal times.
									saveSyncedMemo(doc2, entry2.updated, memoid);
								}else{
									ArrayList<Integer> delList = new ArrayList<Integer>();
									
									for(int i=0;i<doclist.size();i++){
										if(sync_doc.equals(doclist.get(i).resourceId.substring(9))){ 
											// Returns true when the memo is newer or equal;
											// isSameTime tells the equal case apart.
											boolean isMemoLastest = compareTime(updateTime, doclist.get(i).updated);
										
											// Equal times mean nothing to transfer. The entry is
											// still dropped so executeDownload does not import it
											// again.
											if(isSameTime) {
												isSameTime = false;
												delList.add(Integer.valueOf(i));
											} 
											else if(isMemoLastest){
												// The memo is newer: replace the document in Docs
												if (delete(i)) {
													delList.add(Integer.valueOf(i));
												}
											
												makeImg(body, updateTime, mDrawingData, memoid, themeType);
	
												Entry entry2 = uploadContent(title, getCacheDir() + "/out.jpg");					
												
												String doc2 = null;
												if(entry2 != null) {
													doc2 = entry2.resourceId.replace("document:", "");
												}
												if(doc2 == null){
													cursor.close();
													mHandler.sendEmptyMessage(HANDLE_FINISH_EXCEPTION);
													return;
												}					
												
												saveSyncedMemo(doc2, entry2.updated, memoid);
												
											}else{			
												// The document is newer: download it into the memo
												id = doclist.get(i).resourceId.substring(9);
												String Doctitle = doclist.get(i).title;
												String time = doclist.get(i).updated;
												parsingDownloadDocument(memoid, Doctitle, time);					
												
												delList.add(Integer.valueOf(i));
											}
											// Only the first matching entry is handled.
											break;
										}
									}
						
									// Because of the break above, delList holds at most one index,
									// so removing delList.get(0) removes exactly that entry.
									for(int i = 0; i < delList.size(); i++){
										int idx = delList.get(0).intValue();
										doclist.remove(idx);										
									}
								}
							}					
						} 
						else {
							// The memo has never been synced, or the list is empty: render it and
							// upload it as a new document.
							makeImg(body, updateTime, mDrawingData, memoid, themeType);
							Entry entry2 = uploadContent(title, getCacheDir() + "/out.jpg");	
							
							String doc2 = null;
							if(entry2 != null) {
								doc2 = entry2.resourceId.replace("document:", "");
							}							
							
							if(entry2 == null || doc2 == null){
								cursor.close();
								mHandler.sendEmptyMessage(HANDLE_FINISH_EXCEPTION);
								return;
							}							
							
							saveSyncedMemo(doc2, entry2.updated, memoid);							
						}
					}while(cursor.moveToNext());
				}
			}
			
			if(cursor != null){
				cursor.close();
			}
			
			// Every entry still in doclist has no matching memo, so each is downloaded as a new
			// memo.
			if (executeDownload(doclist)) {
				mHandler.sendEmptyMessage(HANDLE_FINISH);
			} else {
				mHandler.sendEmptyMessage(HANDLE_FINISH_EXCEPTION);
			}
		}
		
		private boolean delete(int number){
		
			// initialize already creates authenticator, so this block runs only if it is null.
			if (authenticator == null) {
				transport.applicationName = "SAMSUNG PenMemo";
				transport.setVersionHeader("3"); 
				
				AtomParser parser = new AtomParser();
				parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
				transport.addParser(parser);
				
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
				authenticator = new ClientLogin();
				authenticator.authTokenType = "writely";
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("accountName", authenticator.username); 
				editor.putString("accountPW", authenticator.password);
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
			}
			
			// The saved token signs requests first; a successful ClientLogin below replaces it.
			transport.defaultHeaders.authorization = settings.getString("Auth", "");
			
			try {			
				// Without a kept password the saved token set above signs the requests.
				if (authenticator.password != null) {
					ClientLogin.Response response = authenticator.authenticate();
					response.setAuthorizationHeader(transport);
				}
			} catch (HttpResponseException e) {
				// An auth failure only records ERR_FAILED; the delete is still attempted with
				// whatever header is set.
				uploadResult = ERR_FAILED;
			} catch (IOException e) {
				uploadResult = ERR_FAILED;
			}
									
    		DocsEntry deleteItem = null;
					deleteItem = doclist.get(number);
				
			boolean deleteResult = false;
			try {
				// Returns true only if executeDelete completes without an IOException.
				deleteItem.executeDelete(transport);
				deleteResult = true;
			} catch (IOException e) {
				e.printStackTrace();
				deleteResult = false;
			}
			
			return deleteResult;
		}
		
		/**
		 * Stops at the first failed download or at a cancel. Title and time are read from doclist
		 * by the same index, so the only caller passes doclist itself.
		 */
		private boolean executeDownload(List<DocsEntry> DocArray){
			for(int i = 0;i < DocArray.size(); i++){	
				if(isCancelSync == true) {
					return false;
				}
				
				// Folder entries are skipped by their resourceId prefix.
				if(!DocArray.get(i).resourceId.substring(0, 6).equals("folder")){
					id = DocArray.get(i).resourceId.substring(9);
					String Doctitle = doclist.get(i).title;
					String time = doclist.get(i).updated;					
					if (!parsingDownloadDocument(-1, Doctitle, time)) {
						return false;
					}
				}
			}			
			return true;
		}
				
		/**
		 * Fetches the HTML export of document id and reads it whole. It walks each "<p" up to the
		 * next "</p>", turning the paragraph into plain text for the body and loading its images
		 * onto the cleared temporary canvas. It then saves everything through saveDownloadImage.
		 * Any exception returns false and nothing is saved.
		 */
		private boolean parsingDownloadDocument(int memoId, String titleString, String time){
			   InputStream stream = null;
			   String ext = "https://docs.google.com/feeds/download/documents/Export?docId=" + id + "&exportFormat=html";
			   // Object replacement character that Html.fromHtml leaves for images
			   char[] objChar = new char[1];
			   objChar[0] = 0xfffc;	
			   
				HttpRequest request = transport.buildGetRequest();
				request.setUrl(ext);
				try{
					HttpResponse response = request.execute();
					stream = response.getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		            StringBuffer fileContents = new StringBuffer();
		            String line;
		                    
		            while((line = reader.readLine()) != null){
		                fileContents.append(line).append(System.getProperty("line.separator"));
		            }
		            reader.close();
		            reader = null;
		            String temp = fileContents.toString();
		            String imgURL = "";
		                   
		            StringBuilder totalString = new StringBuilder();
		            int startIndex = -1;
		            String curString = "";
		                    
		            CanvasView canvas = getCanvasView(true);
		            while(true) {
		        		startIndex = temp.indexOf("<p");
		        		if (startIndex == -1) {
		        			break;
		        		}
		        		
		        		// Takes the first closing tag in the remaining text.
		        		int endIndex = temp.indexOf("</p>");
		        		if (endIndex == -1) {
		        			break;
		        		}
		        		
		        		// When the closing tag is the last thing in the text, the method returns
		        		// true here, before saveDownloadImage.
		        		if (temp.length() < endIndex + 5) {
		        			return true;
		        		}
		        		
		        		String tempHtml = temp.substring(startIndex, endIndex + 4);
		        		curString = Html.fromHtml(tempHtml).toString();
		        		// Drops the placeholder characters Html.fromHtml leaves where images were.
		        		curString = curString.replace(new String(objChar), "");
		        		if (curString.length() > 2) {
		        			// A paragraph ending in two newlines is trimmed to one, so paragraphs
		        			// do not gain blank lines between them.
		        			if(curString.subSequence(curString.length() - 2 , curString.length()).equals("\n\n")) {
		        				curString = curString.substring(0, curString.length() - 1);
		        			}
		        		}
		        			
		        		totalString.append(curString);
		        		
		        		startIndex = tempHtml.indexOf("<img");
		        		if (startIndex != -1) {
			      			do {
			    	            tempHtml = tempHtml.substring(startIndex);    	            				    	            
			    	            startIndex = tempHtml.indexOf("src=");   
			    	            if (startIndex == -1) {
				    	            break;
				    	        }
				    	           
				    	        // Skipping 5 characters passes over src and the opening quote.
				    	        tempHtml = tempHtml.substring(startIndex + 5);
				    	           
				    	        // For the text x.png" alt, the space is at index 6 and
				    	        // substring(0, 5) gives x.png without the closing quote. With no
				    	        // space, imgURL stays empty and new URL throws, which makes the
				    	        // method return false.
				    	        int endImgIdx = tempHtml.indexOf(" ");
				    	        if (endImgIdx != -1) {
				    	        	imgURL += tempHtml.substring(0, endImgIdx - 1);
				    	        }
			    	            
				    			stream = openImageStream(request, imgURL, ext);
				    			Bitmap img = BitmapFactory.decodeStream(stream);
				    			// drawEngine was set by getCanvasView(true) above, so the sprite
				    			// lands on the temporary canvas.
				    			ImageSprite currentImage = drawEngine.createImageSprite(img);

				    			canvas.addImageSprite(currentImage, img);
	
				    			imgURL = ""; 
					  		    startIndex = tempHtml.indexOf("<img");   	           
			      			} while(startIndex != -1);
		        		}
		        		
		        		// Moves past this paragraph so the next loop pass finds the following one.
		        		temp = temp.substring(endIndex + 4);
		            }
		                   
		            saveDownloadImage(memoId, totalString.toString(), titleString, time);
		                 
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} catch(Exception e) {
					e.printStackTrace();
					return false;					
				}

				return true;
		}
		
		/**
		 * Only http and https are opened. An https image on the export host reuses the authorized
		 * request, which changes that request's URL. Every other image is opened with a plain
		 * stream that carries none of the transport's headers.
		 */
		private InputStream openImageStream(HttpRequest request, String imageUrl, String documentUrl) throws IOException {
			URL location = new URL(imageUrl);
			String protocol = location.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IOException("Unsupported image URL: " + imageUrl);
			}
			String documentHost = new URL(documentUrl).getHost();
			if ("https".equalsIgnoreCase(protocol) && location.getHost() != null
					&& location.getHost().equalsIgnoreCase(documentHost)) {
				request.setUrl(imageUrl);
				return request.execute().getContent();
			}
			return location.openStream();
		}
		
		/**
		 * Builds one memo row from the temporary canvas and the downloaded text. It inserts a new
		 * row when memoId is -1 and otherwise updates the existing row. It then replaces that
		 * memo's image rows and clears the canvas.
		 */
		private void saveDownloadImage(int memoId, String body, String title, String updateTime) {
			CanvasView tempCanvasView = getCanvasView(false);
			ContentValues values = new ContentValues();
			int nBlobSize = 0;
			
			//Drawing
			byte[] blob = tempCanvasView.getData();
			nBlobSize += blob.length;
			values.put("PenMemo_Drawing", blob);
			
			//Title
			values.put("PenMemo_Title", title);
			
			//Title pinyin
			ArrayList<HanziToPinyin.Token> arr= HanziToPinyin.getInstance().get(title);
			String strPinyin = "";
			for(int i=0;i<arr.size();i++){
				// Each token adds its target and then its source to the pinyin column.
				strPinyin += arr.get(i).target;
				strPinyin += arr.get(i).source;
			}								
			values.put("PenMemo_Title_Pinyin", strPinyin);
			
			//Body
			final DynamicLayout mEditLayout = new DynamicLayout(body, mTextPaint, 732, Layout.Alignment.ALIGN_NORMAL, 1.0f, mLineSpacing, true);
			mEditLayout.getPaint().baselineShift = 15;
			
			// Keep at most 45 lines of body text
			String limitText = new String(body);
			// Lines are counted at width 732 with the sync text settings; getLineEnd(44) is the
			// end of the 45th line, so later lines are dropped.
			if (mEditLayout.getLineCount() >= 45) {
				limitText = body.substring(mEditLayout.getLineStart(0), mEditLayout.getLineEnd(44));
			}
			
			values.put("PenMemo_Body",  limitText);
			values.put("PenMemo_sync",  id); 
							
			
			//Thumb Img
			Bitmap thumbImg = tempCanvasView.getCaptureImageForThumb(218, 152, 0, mEditLayout, mLineSpacing, false);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			thumbImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
			blob = stream.toByteArray();
			nBlobSize += blob.length;
			values.put("PenMemo_Thumb", blob);	
			
			blob = null;
			thumbImg.recycle();
			thumbImg = null;
			
			// Save total Size of blob in the database
			values.put("PenMemo_FileSize", nBlobSize);
			
			//Update time, parsed from a string like yyyy-MM-ddTHH:mm:ss.SSSZ
			Date ParseDate = new Date();						
			// Fields are read at fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute
			// 14-15, second 17-18. Milliseconds and zone are ignored. The deprecated constructor
			// reads them as local time and the raw zone offset is then added. With no time string,
			// the current time is used.
			if (updateTime != null && updateTime.length() > 0) {
				int year = Integer.parseInt(updateTime.substring(0 , 4));
				int month = Integer.parseInt(updateTime.substring(5, 7));
				int day = Integer.parseInt(updateTime.substring(8, 10));
				int hour = Integer.parseInt(updateTime.substring(11, 13));
				int min =  Integer.parseInt(updateTime.substring(14, 16));
				int sec =  Integer.parseInt(updateTime.substring(17, 19));
						
				ParseDate = new Date(year-1900 , month-1 , day , hour , min, sec);
						  
				if (ParseDate != null) {
					ParseDate.setTime(ParseDate.getTime() + Calendar.getInstance().getTimeZone().getRawOffset());  
				}
			}						
			
			long time = ParseDate.getTime();	
			if (memoId == -1) {
				// 'Created time' is only needed when a new note is saved.
				values.put("PenMemo_CreatedTime", time);
			}

			
			values.put("PenMemo_UpdatedTime", time);
			if (memoId == -1) {
			    values.put("isTemp", false);
			    // The new row id from the returned URI keys the image rows saved below.
			    memoId = (int)ContentUris.parseId(getContentResolver().insert(PenMemoProvider.CONTENT_URI, values));
			} else {
			    Uri memoUri = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, memoId);
			    getContentResolver().update(memoUri, values,  null, null);
			}
			
			// Remove previous image data.
			getContentResolver().delete(PenMemoProvider.IMAGE_CONTENT_URI, "PENMEMO_ID='" + memoId + "'",null);			
			
            // Save image data to the database.
			tempCanvasView.saveImageData(memoId);
			
			// clean TempCanvasView
			tempCanvasView.clearScreen();

		}
				
		/**
		 * Parses the Docs time as saveDownloadImage does, to whole seconds. It returns true when
		 * the memo time is later or equal, setting isSameTime on equal. A memo stored by
		 * saveSyncedMemo and unedited since compares equal. An earlier memo time, or an empty or
		 * null string, returns false.
		 */
		private boolean compareTime(long memoTime, String DocsTime){
			Date date = new Date(memoTime);
			
			Date ParseDate = null;
			
			if (DocsTime != null && DocsTime.length() > 0) {
				int year = Integer.parseInt(DocsTime.substring(0 , 4));
				int month = Integer.parseInt(DocsTime.substring(5, 7));
				int day = Integer.parseInt(DocsTime.substring(8, 10));
				int hour = Integer.parseInt(DocsTime.substring(11, 13));
				int min =  Integer.parseInt(DocsTime.substring(14, 16));
				int sec =  Integer.parseInt(DocsTime.substring(17, 19));
						
				ParseDate = new Date(year-1900 , month-1 , day , hour , min, sec);
						  
				if (ParseDate != null) {
					ParseDate.setTime(ParseDate.getTime() + Calendar.getInstance().getTimeZone().getRawOffset());  
				}
			}
			
			if(ParseDate != null){
				int compareTimeResult = date.compareTo(ParseDate);
				if(compareTimeResult > 0){
					return true;
				}else if(compareTimeResult == 0){
					isSameTime = true;
					return true;
				}else{
					return false;
				}
			}
			
			return false;
		}
		
		public boolean getDocsState(String sync){
			boolean isdeleted = true;		
			for(int i=0;i<doclist.size();i++){
				// The first 9 characters of resourceId are the "document:" prefix.
				if(sync.equals(doclist.get(i).resourceId.substring(9))){
					isdeleted = false;
					break;
				}
			}
			return isdeleted;
		}
		
		/**
		 * Writes the Docs id and Docs' parsed update time into the memo, so it matches the
		 * document exactly on the next sync. A null doc writes nothing.
		 */
		public void saveSyncedMemo(String doc, String updateTime, int memoid){		
			if(doc !=null){
				ContentValues values = new ContentValues();			
				// Time string format: yyyy-MM-ddTHH:mm:ss.SSSZ
				
				Date ParseDate = null;
				
				if (updateTime != null && updateTime.length() > 0) {
					int year = Integer.parseInt(updateTime.substring(0 , 4));
					int month = Integer.parseInt(updateTime.substring(5, 7));
					int day = Integer.parseInt(updateTime.substring(8, 10));
					int hour = Integer.parseInt(updateTime.substring(11, 13));
					int min =  Integer.parseInt(updateTime.substring(14, 16));
					int sec =  Integer.parseInt(updateTime.substring(17, 19));
							
					ParseDate = new Date(year-1900 , month-1 , day , hour , min, sec);
							  
					if (ParseDate != null) {
						ParseDate.setTime(ParseDate.getTime() + Calendar.getInstance().getTimeZone().getRawOffset());  
					}
				}						
				
				long ParseTime = ParseDate.getTime();
				values.put("PenMemo_UpdatedTime", ParseTime);
				values.put("PenMemo_sync", doc);
				Uri memoUri = ContentUris.withAppendedId(PenMemoProvider.CONTENT_URI, memoid);
				getContentResolver().update(memoUri, values,  null, null);
			}	
		}
		
		/**
		 * Uploads the file at contentImg into the app folder under mTitle and returns the created
		 * entry, or null on failure with uploadResult saying why. The file is deleted afterwards
		 * whatever the result, so makeImg must run before every call.
		 */
		public Entry uploadContent(String mTitle, String contentImg){
			String filePath = contentImg;
			File contentImage = new File(filePath);
			DocsEntry document = new DocsEntry();
			document.title = mTitle;
			
			//Authentication
			if (authenticator == null) {
				transport.applicationName = "SAMSUNG PenMemo";
				transport.setVersionHeader("3"); 
				
				AtomParser parser = new AtomParser();
				parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
				transport.addParser(parser);
				
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
				authenticator = new ClientLogin();
				authenticator.authTokenType = "writely";
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("accountName", authenticator.username); 
				editor.putString("accountPW", authenticator.password);
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
			}
			
			transport.defaultHeaders.authorization = settings.getString("Auth", "");
					
			try {			
				// Without a kept password the saved token set above signs the requests.
				if (authenticator.password != null) {
					ClientLogin.Response response = authenticator.authenticate();
					response.setAuthorizationHeader(transport);
				}
			} catch (HttpResponseException e) {
				uploadResult = ERR_FAILED;
			} catch (IOException e) {
				uploadResult = ERR_FAILED;
			}
			
			Entry resultEntry = null;
			try {
				// folderID must already be set by executeGetFolderID or makeFolder.
				resultEntry = Entry.executeInsert(transport, document, "https://docs.google.com/feeds/default/private/full/folder%3A" + folderID + "/contents", filePath,4);
				uploadResult = UPLOAD_OK;
			} catch (FileNotFoundException e) {
				uploadResult = ERR_FILE_NOT_FOUND;
			} catch (IllegalStateException e) {
				uploadResult = ERR_NETWORK;
			} catch (IOException e) {
				uploadResult = ERR_FAILED;
			}
			
			if (contentImage != null && contentImage.exists()){
				contentImage.delete();
			}
			
			return resultEntry;
		}
		
		/**
		 * Replaces doclist with the folder contents and returns false on an IOException. The loop
		 * leaves id at the last non-folder entry; later downloads set id again first.
		 */
		private boolean executeRefreshDocList() {
			doclist.clear();
			
			try {			
				DocsUrl url = DocsUrl.fromRelativePath("default/private/full/folder%3A" + folderID + "/contents/");
				
				UserFeed docFeed = UserFeed.executeGet(transport, url);			
				List<DocsEntry> list = docFeed.documents; 
								
				if(list != null){
					doclist.addAll(list);
					for(int i=0;i<doclist.size();i++){
						if(!doclist.get(i).resourceId.substring(0, 6).equals("folder")){
							id = doclist.get(i).resourceId.substring(9);
						}
					}
				}	
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}			
			return true;
		}
		
		/**
		 * Loads the stored account into authenticator, then signs in; any auth exception returns
		 * false. It lists folders under root into doclist and takes the first one with the app
		 * folder title, creating it when none is found.
		 */
		private boolean executeGetFolderID() {
			if (authenticator == null) {
				transport.applicationName = "SAMSUNG PenMemo";
				transport.setVersionHeader("3"); 
				
				AtomParser parser = new AtomParser();
				parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
				transport.addParser(parser);
				
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
				authenticator = new ClientLogin();
				authenticator.authTokenType = "writely";
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("accountName", authenticator.username); 
				editor.putString("accountPW", authenticator.password);
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
			}
			
			transport.defaultHeaders.authorization = settings.getString("Auth", "");
					
			try {			
				authenticator.applicationName = "SAMSUNG_PENMEMO";
				// Only this method copies the stored account into authenticator; the other auth
				// blocks reuse what it sets.
				authenticator.username = settings.getString("accountName", null);            
				authenticator.password = settings.getString("accountPW", null);
				
				// Without a kept password the saved token set above signs the requests.
				if (authenticator.password != null) {
					ClientLogin.Response response = authenticator.authenticate();
					response.setAuthorizationHeader(transport);
				}
			} catch (HttpResponseException e) {
				uploadResult = ERR_FAILED;
				return false;
			} catch (IOException e) {
				uploadResult = ERR_FAILED;
				return false;
			}
			
			try {			
				DocsUrl url = DocsUrl.fromRelativePath("default/private/full/folder%3Aroot/contents/-/folder");
				UserFeed docFeed = UserFeed.executeGet(transport, url);			
				List<DocsEntry> list = docFeed.documents; 
				
				if(list != null)
					doclist.addAll(list);
				
				for(int i =0; i<doclist.size(); i++){
					if(doclist.get(i).title.equals("SAMSUNG_PENMEMO") && doclist.get(i).resourceId.contains("folder:")){
						// Strips the 7-character "folder:" prefix.
						folderID = doclist.get(i).resourceId.substring(7);
						break;
					}	
				}			
			} catch (IOException e) {				
				e.printStackTrace();
				return false;
			}			
			
			// folderID persists on the instance, so a later run that found no match would reuse
			// the earlier id.
			if (folderID == null) {
				return makeFolder();
			}
			
			return true;
		}
		
		/**
		 * Creates the app folder and stores its id with the prefix stripped. It returns false if
		 * signing in or creating the folder fails.
		 */
		private boolean makeFolder(){
			FolderEntry entry = new FolderEntry();
			entry.title = "SAMSUNG_PENMEMO"; 
			
			if (authenticator == null) {
				transport.applicationName = "SAMSUNG PenMemo";
				transport.setVersionHeader("3"); 
				
				AtomParser parser = new AtomParser();
				parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
				transport.addParser(parser);
				
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
				authenticator = new ClientLogin();
				authenticator.authTokenType = "writely";
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("accountName", authenticator.username); 
				editor.putString("accountPW", authenticator.password);
				HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
			}
			
			transport.defaultHeaders.authorization = settings.getString("Auth", "");
					
			try {			
				// Without a kept password the saved token set above signs the requests.
				if (authenticator.password != null) {
					ClientLogin.Response response = authenticator.authenticate();
					response.setAuthorizationHeader(transport);
				}
			} catch (HttpResponseException e) {
				uploadResult = ERR_FAILED;
				return false;
			} catch (IOException e) {
				uploadResult = ERR_FAILED;
				return false;
			}
			
			try {
			FolderEntry result = FolderEntry.executeInsert(transport, entry, "https://docs.google.com/feeds/default/private/full/");
			folderID = result.resourceId.substring(7);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		/**
		 * Must run before any sync: it sets the static settings, the shared transport,
		 * authenticator and the temporary canvas that the worker uses.
		 */
		public void initialize(){
			settings = getSharedPreferences(PREF, MODE_PRIVATE);
			GDocsUtils.setObserver(new GDocsDefaultUploadObserver(getApplicationContext()));
			
			//ClientLogin
			transport.applicationName = "SAMSUNG_PENMEMO";
			transport.setVersionHeader("3");
			AtomParser parser = new AtomParser();
			parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
			transport.addParser(parser);		

			HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
			
			authenticator = new ClientLogin();
			authenticator.authTokenType = "writely";
			
			boolean logined = settings.getBoolean("logging", false);
			
			SpannableStringBuilder sps;
			
			String accountString = getString(R.string.sync_google_account) + " :";
			if (logined) {				
				authenticator.username = settings.getString("accountName", null);           
			    authenticator.password = settings.getString("accountPW", null);
			    
			    String accountInfo = accountString + " " + authenticator.username;
				// Usernames without an @ get a suffix from Utils.getGooglemailString.
				if(!authenticator.username.contains("@")){					
					accountInfo += Utils.getGooglemailString();
				}
				
				sps = new SpannableStringBuilder(accountInfo);	
				// The bold span ends one character short, leaving the trailing colon added above
				// unbolded.
				sps.setSpan(new StyleSpan(Typeface.BOLD), 0, accountString.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				loginState.setText(sps);
			}

			setLastSyncData();
		
			// A small 10x10 canvas; getCanvasView always returns this one instance.
			mTempCanvas = new CanvasView(this,10,10,false);		
		}
		
		private void setLastSyncData() {
			String lastSyncStr;
			long lastSyncDate = settings.getLong("sync_lastdate", 0);
			SpannableStringBuilder sps;
			lastSyncStr = getString(R.string.sync_last) + " :";
			// A stored time of 0 means no sync has been recorded.
			if(lastSyncDate == 0) {				
			    sps = new SpannableStringBuilder(lastSyncStr + " " + getString(R.string.sync_last_no_data));
			} else {
				sps = new SpannableStringBuilder(lastSyncStr + Utils.getTimeString(GoogleDocSync.this, lastSyncDate, true));
			}			
			sps.setSpan(new StyleSpan(Typeface.BOLD), 0, lastSyncStr.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			lastLoginDate.setText(sps); 
		
		}
		
		/**
		 * Renders the memo's drawing, theme and body to a JPEG at cache/out.jpg, the path
		 * uploadContent reads and then deletes.
		 */
		private void makeImg(String bodyText, long updateTime, byte[] mDrawingData, int id, int themeType) {
			CanvasView tempCanvasView = getCanvasView(true);
			tempCanvasView.setTheme(themeType);
			tempCanvasView.setData(mDrawingData, id);
			
			DynamicLayout mEditLayout = new DynamicLayout(bodyText, getTextPaint(), 732, Layout.Alignment.ALIGN_NORMAL, 1.0f, getLineSpacing(), true);
			mEditLayout.getPaint().baselineShift = 15;
			
			Bitmap mPreviewBitmap = tempCanvasView.getCaptureImage(-1, -1, 0, mEditLayout, getLineSpacing(), true, Bitmap.Config.RGB_565);
			if (mPreviewBitmap != null) {
				// Scale the capture down to 75%, limiting the height to 920
				int w = (int)(mPreviewBitmap.getWidth() * 0.75);
				int h = (int)(mPreviewBitmap.getHeight() * 0.75);
				if (h > 920) {
					float scale = 920.0f / h;
					w = (int)(w * scale);
					h = 920;
				}
				Bitmap scaled = Bitmap.createScaledBitmap(mPreviewBitmap, w, h, true);
				if (scaled != null) {
					mPreviewBitmap.recycle();
					mPreviewBitmap = scaled;
				}
			}
			
			try {
				FileOutputStream os = new FileOutputStream(new File(getCacheDir(), "out.jpg"));
				mPreviewBitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mPreviewBitmap.recycle();
			}
			
			if (!mPreviewBitmap.isRecycled()) {
				mPreviewBitmap.recycle();
			}
		}
		
		/**
		 * Uses the same paint settings as startSyncThread, so uploaded images and downloaded memos
		 * share line metrics.
		 */
		private int getLineSpacing() {
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(26);
			paint.setColor(0xFF000000);
			paint.linkColor = 0xFF0000FF;
			
			return 45 - (new DynamicLayout("갈비", paint, 100, null, 1.0f, 0, false).getHeight());
		}
		
		private TextPaint getTextPaint() {
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(26);
			paint.setColor(0xFF000000);
			paint.linkColor = 0xFF0000FF;
			return paint;
		}
		
		/**
		 * The draw engine is initialised once with this canvas's rect and is pointed at the
		 * temporary canvas each call, so sprites created through it belong there.
		 */
		private CanvasView getCanvasView(boolean isClearScreen) {
			if (isClearScreen == true) {
				mTempCanvas.clearScreen();
			}
			
			mTempCanvas.setDrawEditLineParameter(34, 732, 0);
			drawEngine = DioDrawEngine.getInstance();
			if (!drawEngine.isInitalized()){
				drawEngine.initialEngine(getApplicationContext(), mTempCanvas.getCanvasRect(), new Rect(0, 0, 10 , 10));
			}
			
			drawEngine.setCurrnetview(mTempCanvas);
						
			return mTempCanvas;
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			String  username = settings.getString("accountName", null);
			
			// RESULT_OK with a missing or empty stored username leaves the labels unchanged.
			if(resultCode == Activity.RESULT_OK){
				if(username != null && !username.isEmpty()){
					if(!username.contains("@")){
						loginState.setText(username + Utils.getGooglemailString());
					}else{
						loginState.setText(username);
					}
					loginBtn.setText(R.string.logout);
				} 
			}else{
				loginState.setText(R.string.sync_not_logged_in);
				loginBtn.setText(R.string.login);
			}
		}
	}
