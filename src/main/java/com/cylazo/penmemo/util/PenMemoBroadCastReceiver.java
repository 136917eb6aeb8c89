/*
 * Listens for the minimemo request broadcast and hands its extras to the owning InkMemo, which
 * saves and finishes. The owner builds this receiver with itself and registers it using
 * getIntentFilter, which matches only that one action.
 */
package com.cylazo.penmemo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.cylazo.penmemo.ui.InkMemo;

public class PenMemoBroadCastReceiver extends BroadcastReceiver
{	
	public static final String INFO_MINIMEMO_REQUEST = "android.intent.action.MINIMEMO_REQUEST";
	
	private InkMemo memoContext = null;
	
	public PenMemoBroadCastReceiver(InkMemo context)
	{
		memoContext = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Assumes the intent carries a non-null action; other actions are ignored.
		if(intent.getAction().equals(INFO_MINIMEMO_REQUEST))
		{
			if(memoContext != null)
			{
				String strUri = intent.getStringExtra("MemoUri");
				// Without a MemoUri extra nothing happens, so a sender must include it even when
				// there is no memo.
				if(strUri != null)
				{
					boolean has_title 	= intent.getBooleanExtra("has_title"	, false);
					boolean isTemp 		= intent.getBooleanExtra("isTemp"		, false);
					int type			= intent.getIntExtra("penType"		, 0);
					int color			= intent.getIntExtra("penColor"		, 0);
					int width			= intent.getIntExtra("penWidth"		, 1);
					int eraserWidth		= intent.getIntExtra("EraserWidth"		, 1);
					
										
					// The literal string "null" stands for no memo and is passed on as a null Uri;
					// any other value is parsed. Missing pen extras default to type 0, color 0 and
					// widths of 1.
					if(!intent.getStringExtra("MemoUri").equals("null"))
					    memoContext.saveDataAndFinish(Uri.parse(intent.getStringExtra("MemoUri")),
										  has_title,
										  isTemp,
										  type,
										  color,
										  width,
										  eraserWidth);
					else
						memoContext.saveDataAndFinish(null,
								  has_title,
								  isTemp,
								  type,
								  color,
								  width,
								  eraserWidth);
				}
			}	
		}
	}
	
	public IntentFilter getIntentFilter()
	{
		IntentFilter registered = new IntentFilter();
		
		registered.addAction(INFO_MINIMEMO_REQUEST);
		
		return registered;
	}
}
