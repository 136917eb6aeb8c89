/*
 * Reports the result code of a finished upload as a short toast. Codes 0, 2 and 4 map to the
 * complete, unknown-error and network-error messages. Any other code shows nothing.
 */
package com.cylazo.gdocs.util;

import android.content.Context;
import android.widget.Toast;

import com.cylazo.penmemo.R;

public class GDocsDefaultUploadObserver implements DocsObserver {
	
	Context mContext = null;
	
	/**
	 * Being private, this constructor leaves only the Context constructor for outside callers.
	 */
	private GDocsDefaultUploadObserver(){
	}
	
	public GDocsDefaultUploadObserver(Context context){
		mContext = context;
	}
	
    @Override
    public void onFinishUpdate(int errCode) {
        switch(errCode)
        {
        case 0:
        	// A null context, which the public constructor accepts, skips the toast.
        	if(mContext != null){
        		Toast.makeText(mContext, R.string.sending_complete, Toast.LENGTH_SHORT).show();
        	}
            break;
        case 2:
        	if(mContext != null){
        		Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        	}
            break;
        case 4:
        	if(mContext != null){
        		Toast.makeText(mContext, R.string.network_error_please_retry, Toast.LENGTH_SHORT).show();
        	}
            break;
        }
    }
}
