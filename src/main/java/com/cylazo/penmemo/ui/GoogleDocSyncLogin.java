/*
 * Shows a sign-in screen for the documents sync and obtains a ClientLogin token for the entered
 * account. onCreate builds the form and configures the shared static transport. Login checks the
 * network and the input, shows a progress dialog, and runs startLogin on a background thread. That
 * thread authenticates, saves the account name and authorization header to SharedPreferences, and
 * reports to mHandler, which updates the UI on the main thread. Pressing Back on the dialog
 * interrupts the thread so that a late success is not saved.
 */
package com.cylazo.penmemo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.gdocs.util.GoogleHostsTransport;
import com.cylazo.penmemo.R;
import com.cylazo.penmemo.util.Utils;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.atom.AtomParser;
import com.google.api.data.docs.v3.atom.GoogleDocumentsListAtom;

import java.io.IOException;

public class GoogleDocSyncLogin extends Activity {
	
	private static final String PREF = "GoogleDocsPrefrence";
	/**
	 * Static and shared across instances; the authorization header set on it during sign-in is
	 * read back as the token.
	 */
	public static final GoogleTransport transport = new GoogleTransport();
    private ClientLogin authenticator;
    
    private final static int HANDLE_LOGED = 0;
    private final static int WRONG_LOGED = 1;
    private final static int HANDLE_EXCEPTION = 2;
    
    private final static int SHOWLOGIN = 1;
    
    String mailID = "";
    
	static SharedPreferences settings;
	
	EditText username;
	EditText password;
	
	Button loginBtn;
	Button cancelBtn;
    
	// Completes the account name with the Google mail domain when the field loses focus
	private View.OnFocusChangeListener focusChanged = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {			
			// On focus the field shows mailID, the text as typed; on blur the text is saved to
			// mailID and, when it has no '@', shown with the mail suffix appended, so typing
			// "name" displays name plus suffix while mailID stays "name".
			if(hasFocus){
				if(mailID != null){
					username.setText(mailID);
					username.setSelection(mailID.length());
				}	
			}else{
				if(username.getText().toString() != null){
					mailID = username.getText().toString();
				}
				if(mailID!=null && !mailID.isEmpty()){
					if(!mailID.contains("@")){
						username.setText(mailID + Utils.getGooglemailString());
					}else{
						username.setText(mailID);
					}					
				}
			}
		}
	};
	
	private View.OnClickListener loginBtnOnClickListener  = 
        new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        		        	
	        	// One listener serves both buttons and the view identity picks the action; Cancel
	        	// finishes without setting a result.
	        	if(v == loginBtn){
	        		Login();
	        	}else if(v == cancelBtn){
		            GoogleDocSyncLogin.this.finish();
	        	}
	        }
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.penmemo_sync_loggin);
        
        loginBtn = (Button) findViewById(R.id.btn_memo_sync_loggin_login);
        cancelBtn = (Button) findViewById(R.id.btn_memo_sync_loggin_cancel);        
        
        loginBtn.setOnClickListener(loginBtnOnClickListener);
        cancelBtn.setOnClickListener(loginBtnOnClickListener);
        
        username = (EditText) findViewById(R.id.et_memo_sync_loggin_id);
        password = (EditText) findViewById(R.id.et_memo_sync_loggin_pass); 
        
        InputFilter[] filter = new InputFilter[1];        
        filter[0] = new LengthFilter(100);
        
        username.setFilters(filter);
        password.setFilters(filter);
        
        username.setOnFocusChangeListener(focusChanged);
        initialize();
    }
    
    public void initialize(){
    	
    	settings = getSharedPreferences(PREF, MODE_PRIVATE);
    	    	
    	// setting transport
    	transport.applicationName = "SAMSUNG_PENMEMO"; 
        // Sends a protocol version header of 3, and the Atom parser below uses the matching
        // namespace dictionary so that feed responses can be parsed.
        transport.setVersionHeader("3");
        AtomParser parser = new AtomParser();
        parser.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
        // setLowLevelHttpTransport is static, so GoogleHostsTransport becomes the low-level
        // transport for every HttpTransport, not just this one.
        transport.addParser(parser);HttpTransport.setLowLevelHttpTransport(GoogleHostsTransport.INSTANCE);
        authenticator = new ClientLogin();
        authenticator.authTokenType = "writely";
        
        // preference
        SharedPreferences.Editor spEdit = settings.edit();
    	// Cleared each time this screen is created, so the stored state reads as signed out until
    	// startLogin succeeds.
    	spEdit.putBoolean("logging", false);
    	spEdit.commit();	
    }
    
    public void Login(){
    	if(!GDocsUtils.isNetworkReachable(this)) {		
			Toast.makeText(GoogleDocSyncLogin.this, R.string.network_connection_unavailable, Toast.LENGTH_SHORT).show();			
			return;
    	}
    	
    	// Whitespace-only input counts as empty. The dialog is shown before the thread starts, so
    	// its Back listener is in place while the thread runs.
    	if(username.getText().toString().trim().length() > 0 &&
    			password.getText().toString().trim().length() > 0){
    		showDialog(SHOWLOGIN);
    		startLoginThread(false);
    	}else{
    		Toast.makeText(GoogleDocSyncLogin.this, R.string.check_id_n_password, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	
    }
    
  @Override  
  protected Dialog onCreateDialog(int id) {  
  	  
	  Dialog dialog = null;
	  switch(id){
	  
	  case SHOWLOGIN:	   
		  dialog = new Dialog(GoogleDocSyncLogin.this); 
		  // The spinner dialog from GDocsUtils replaces the one built above, and the key listener
		  // lets Back cancel the sign-in.
		  dialog = GDocsUtils.getSpinProgressDialog(GoogleDocSyncLogin.this, R.string.signing);
		  dialog.setOnKeyListener(progressDialogKeyListener);
		break;
	  }
	   
      return dialog;  
  }
  
  
	private Thread loginThread;
		    
	private void startLogin() {
	    
	    // mailID is taken when the id field loses focus; a name typed last is still in the field.
	    authenticator.username = username.hasFocus() ? username.getText().toString() : mailID;
	    authenticator.password = password.getText().toString();
	    String Auth = null;
	    
	    try{
	    	// authenticate blocks on the network and then writes the token into the transport's
	    	// default headers, which the next line reads back; both run off the main thread.
	    	authenticator.authenticate().setAuthorizationHeader(transport);
	    	
	    	Auth = transport.defaultHeaders.authorization;
	    }catch(IOException e) {
		    // Any failure, HTTP or otherwise, ends as WRONG_LOGED, so the user always sees the
		    // login-failed message.
		    handleException(e);
		    
		    return;
	    }
	    	
	    // Skip storing the result when the user cancelled the sign-in dialog
	    if(loginThread.isInterrupted() == false){
	    	
	    	SharedPreferences.Editor spEdit = settings.edit();
	    	spEdit.putString("accountName", authenticator.username);
	    	// The password is not kept: the sync signs its requests with the token below.
	    	spEdit.remove("accountPW");
	    	spEdit.putBoolean("logging", true);
	    	spEdit.putString("Auth", Auth);
	    	spEdit.commit();
	    	
	    	mHandler.sendEmptyMessage(HANDLE_LOGED);
	    }
	    	
	}

    private void startLoginThread(boolean isHaveAuth) {
    
	    // A new thread for each attempt is stored in loginThread, so the dialog's Back handler and
	    // startLogin's interrupt check both refer to the current attempt.
	    loginThread = new Thread(new Runnable() {
	    @Override
	    public void run() {
	    	startLogin();
	    	}
	    });
		    
	    loginThread.start();
    }
    
    private void handleException(Exception e) {
    	
    	if (e instanceof HttpResponseException) {
    		HttpResponseException httpResponException = (HttpResponseException) e;
    		int status = httpResponException.response.statusCode;
    		    		
    		mHandler.sendEmptyMessage(WRONG_LOGED);
    		
    	} else {
    		mHandler.sendEmptyMessage(WRONG_LOGED);
    	}
    }
    
    private DialogInterface.OnKeyListener progressDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The interrupt flag makes startLogin skip saving and reporting if authentication
            // later succeeds; returning false leaves the key event unconsumed.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	if(loginThread != null){
            		loginThread.interrupt();
            	}            	
                removeDialog(SHOWLOGIN);
            }
            return false;
        }
    };
    
	  
    
  /**
   * Created on the main thread along with the activity, so its messages run there and may safely
   * touch views and dialogs posted from the login thread.
   */
  Handler mHandler = new Handler(){
  	@Override
  	public void handleMessage(Message msg) {
			switch(msg.what){
				case HANDLE_LOGED:
					removeDialog(SHOWLOGIN);
					
					GoogleDocSyncLogin.this.setResult(RESULT_OK, getIntent());
		    		Intent i = new Intent(GoogleDocSyncLogin.this, GoogleDocSync.class);
		    		startActivity(i);
		    		GoogleDocSyncLogin.this.finish();
					break;
				case WRONG_LOGED:
					Toast.makeText(GoogleDocSyncLogin.this, R.string.sync_loginfail_desc, Toast.LENGTH_SHORT).show();
					removeDialog(SHOWLOGIN);
					break;
				case HANDLE_EXCEPTION:
					removeDialog(SHOWLOGIN);
					Toast.makeText(GoogleDocSyncLogin.this, R.string.network_connection_unavailable, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		switch (keyCode) {
		// Back outside the dialog reports RESULT_CANCELED to the caller and closes the screen;
		// other keys get the default handling.
		case KeyEvent.KEYCODE_BACK:
			GoogleDocSyncLogin.this.setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}

		return bRet;
	}   
    
    public class LengthFilter implements InputFilter {

	    private int mMax; 
	    private Toast maxLenghtToast = null;
	    public LengthFilter(int max) { mMax = max; }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end,
	            Spanned dest, int dstart, int dend) {
	        // keep is how many characters still fit once the replaced range is removed: with mMax
	        // 100, a field of 98 characters and nothing selected, keep is 2, so pasting 5
	        // characters keeps only the first 2 and shows the warning.
	        int keep = mMax - (dest.length() - (dend - dstart));
	        // A full field rejects the whole insert by returning an empty string.
	        if (keep <= 0) {
	        	// The toast is created once and reused, so repeated rejections show one toast
	        	// again instead of queuing many.
	        	if (maxLenghtToast == null) {
	            	maxLenghtToast = Toast.makeText(GoogleDocSyncLogin.this, R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
	            }
	            maxLenghtToast.show();
	        	return "";
	        } else if (keep >= end - start) {
	            return null; // keep original
	        } else {
	        	if (maxLenghtToast == null) {
	            	maxLenghtToast = Toast.makeText(GoogleDocSyncLogin.this, R.string.not_enough_space_to_enter, Toast.LENGTH_SHORT);
	            }
	            maxLenghtToast.show();
	            return source.subSequence(start, start + keep);
	        }
	    }
	}
    
}
