/*
 * Bridges a clipboard paste callback to a single app listener. The platform calls through the Stub
 * returned by asBinder, the stub forwards to onClipboardDataPaste, and that passes the data to
 * whichever listener is currently set.
 */
package com.cylazo.penmemo.util;

import android.os.IBinder;
import android.sec.clipboard.IClipboardDataPasteEvent;
import android.sec.clipboard.data.ClipboardData;

public class IClipboardDataPasteEventImpl implements IClipboardDataPasteEvent 
{
	
	/**
	 * Dispath onClipboardDataPaste event
	 */
	public interface OnDataPasteListener
	{
		public void onDataPaste(ClipboardData clip);
	}
	
	private OnDataPasteListener pastListener;
	
	private final Stub mBinder = new Stub()
	{
		public void onClipboardDataPaste(ClipboardData clip)
		{
			// Forwards to the outer instance so the binder path and direct calls share the same
			// null check.
			IClipboardDataPasteEventImpl.this.onClipboardDataPaste(clip);
		}
	};
	
	/**
	 * Receive paste event
	 * @param clip :clipboarddata
	 */
	public void onClipboardDataPaste(ClipboardData clip) 
	{
		// With no listener set, or after dispose, the paste is dropped.
		if (pastListener!=null)
		{
			pastListener.onDataPaste(clip);
		}
	}
	
	/**
	 * Attach event listener
	 */
	public void setOnClipboardDataPasteListener(OnDataPasteListener listener)
	{
		// Replaces any earlier listener, since only one is held.
		pastListener=listener;
	}
	
	/**
	 * Return binder
	 */
	public IBinder asBinder() 
	{
		return mBinder;
	}
	
	/**
	 * Destroy - release object
	 */
	public void dispose()
	{
		pastListener = null;
	}
}
