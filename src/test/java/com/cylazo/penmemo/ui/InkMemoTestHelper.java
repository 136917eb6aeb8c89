package com.cylazo.penmemo.ui;

import android.content.Intent;
import android.sec.clipboard.ClipboardExManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Builds InkMemo as the device hosts it: the device hands out its clipboard panel service as the
 * system service "clipboardEx", so the stand-in is registered on the activity's base context
 * before the activity is created.
 */
public final class InkMemoTestHelper {

	private InkMemoTestHelper() {
	}

	public static ActivityController<InkMemo> build(Intent intent) {
		ActivityController<InkMemo> controller = Robolectric.buildActivity(InkMemo.class, intent);
		ShadowContextImpl base = Shadow.extract(controller.get().getBaseContext());
		base.setSystemService("clipboardEx", new ClipboardExManager(controller.get()));
		return controller;
	}
}
