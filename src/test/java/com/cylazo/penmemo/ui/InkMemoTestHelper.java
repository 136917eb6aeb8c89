/*
 * Shared JUnit setup for the InkMemo editor tests. Before each test the Build model is set and the
 * pen type in the Setting singleton is reset to 0. After each test the DioDrawEngine singleton is
 * disposed. build() returns a Robolectric controller whose base context already answers
 * "clipboardEx"; subclasses then drive the lifecycle themselves.
 */
package com.cylazo.penmemo.ui;

import android.content.Intent;
import android.sec.clipboard.ClipboardExManager;

import com.cylazo.diodraw.Setting;
import com.cylazo.sketchmemo_engine.DioDrawEngine;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Builds InkMemo as the device hosts it: the device hands out its clipboard panel service as the
 * system service "clipboardEx", so the stand-in is registered on the activity's base context
 * before the activity is created. The editor's test classes extend it for the shared setup.
 */
public abstract class InkMemoTestHelper {

	/** The engine, its Setting and mode objects live for the process: each test starts anew. */
	@Before
	public void setUp() {
		ShadowBuild.setModel("GT-P7510");
		Setting.getInstance().setPenType(0);
	}

	@After
	public void tearDown() {
		// Runs after every test, so engine state from one test does not reach the next test's
		// setUp.
		DioDrawEngine.getInstance().dispose();
	}

	public static ActivityController<InkMemo> build(Intent intent) {
		ActivityController<InkMemo> controller = Robolectric.buildActivity(InkMemo.class, intent);
		ShadowContextImpl base = Shadow.extract(controller.get().getBaseContext());
		// The service is registered before any lifecycle call, so it is there the first time the
		// activity asks for it. buildActivity only constructs the activity, so the returned
		// controller is not yet created.
		base.setSystemService("clipboardEx", new ClipboardExManager(controller.get()));
		return controller;
	}
}
