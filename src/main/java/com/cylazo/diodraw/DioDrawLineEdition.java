/*
 * Declares static JNI entry points that pass stroke parameters and target Bitmaps to native code.
 */
package com.cylazo.diodraw;

import android.graphics.Bitmap;

public class DioDrawLineEdition {
	static {
		// Runs once on class initialization, before any native method here can be called.
		System.loadLibrary("dioDrawLE");
	}
	public static native void native_AddPoint(Bitmap bitmap, short x, short y, int pressure);
	public static native void native_EndStroke(Bitmap bitmap);
	public static native void native_StartStroke(int colorType, short brushType, int brushWidth);
	public static native void native_setBrushStartWidth(short width);
}
