/*
 * Relays memo broadcasts for the screen that creates and registers it with getIntentFilter. On
 * MINIMEMO_SAVE it replies with a sync broadcast when hosted by GoogleDocSync, or with MemoList's
 * busy state when hosted by MemoList. On PENMEMO_SYNC it sets MemoList's sync flag. The host is
 * identified by exact class equality, so subclasses of either screen get no response.
 */
package com.cylazo.penmemo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cylazo.penmemo.ui.GoogleDocSync;
import com.cylazo.penmemo.ui.MemoList;

public class SyncBroadCastReceiver extends BroadcastReceiver 
{	
    public static final String INFO_MINI_SAVE = "android.intent.action.MINIMEMO_SAVE";
    public static final String INFO_PENMEMO_PROCESSING = "android.intent.action.PENMEMO_PROCESSING";
    public static final String INFO_PENMEMO_SYNC = "android.intent.action.PENMEMO_SYNC";
    
    private Context mContext = null;
    
    public SyncBroadCastReceiver(Context context)
    {
    	mContext = context;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if( mContext != null ) 
    	{
    		if( intent.getAction().equals(INFO_MINI_SAVE) ) 
    		{
    			if (mContext.getClass() == GoogleDocSync.class)
    			{
    				// This reply is itself a PENMEMO_SYNC broadcast, which a receiver hosted by
    				// MemoList turns into setSyncFlag(true).
    				Intent i = new Intent(INFO_PENMEMO_SYNC);
    				i.putExtra("IsSync", true);
    				context.sendBroadcast(i);		// broadcast sync response message.
    			}
    			else if (mContext.getClass() == MemoList.class)
    			{
    				String isBusy = ((MemoList)mContext).isBusyList();
    				Intent i = new Intent(INFO_PENMEMO_PROCESSING);
    				i.putExtra("IsBusy", isBusy);
    				context.sendBroadcast(i);		// broadcast processing state message.
    				
    			}
    		}
    		else if( intent.getAction().equals(INFO_PENMEMO_SYNC) )
    		{
    			if ( mContext.getClass() == MemoList.class )
    				((MemoList)mContext).setSyncFlag(true);
    		}
    	}
    }
    
    /**
     * Covers only the two actions that onReceive handles; PENMEMO_PROCESSING is sent by this
     * receiver, never received.
     */
    public IntentFilter getIntentFilter()
    {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(INFO_MINI_SAVE);
    	intentFilter.addAction(INFO_PENMEMO_SYNC);
    	return intentFilter;
    }
}
