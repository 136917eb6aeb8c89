package com.cylazo.penmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cylazo.diodraw.Setting;
import com.cylazo.diodraw.modes.ModeContext;
import com.cylazo.penmemo.R;
import com.cylazo.sketchmemo_engine.DioDrawEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkMemoTest {

	@Before
	public void setUp() {
		ShadowBuild.setModel("GT-P7510");
		Setting.getInstance().setPenType(0);
	}

	@After
	public void tearDown() {
		DioDrawEngine.getInstance().dispose();
	}

	private InkMemo newMemo() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InkMemo.class);
		InkMemo a = InkMemoTestHelper.build(i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void newMemoOpensEmptyInPenMode() throws Exception {
		InkMemo a = newMemo();
		assertEquals("New pen memo", a.getActionBar().getTitle().toString());
		assertEquals(2, a.getCurrentMode());
		assertEquals(ModeContext.PEN_MODE, DioDrawEngine.getInstance().getMode());
		assertTrue(a.findViewById(R.id.draw_btn_layout).isSelected());
		View decor = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/inkmemo.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
