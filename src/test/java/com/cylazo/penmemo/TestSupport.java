/*
 * Static helpers shared by the tests: idle and await drive Robolectric's main looper, memoRow
 * inserts a memo through PenMemoProvider, and drawing turns one stroke into slide XML.
 */
package com.cylazo.penmemo;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Point;
import android.net.Uri;

import com.cylazo.diodraw.sprites.SpriteFactory;
import com.cylazo.diodraw.sprites.StrokeSprite;
import com.cylazo.penmemo.util.PenMemoProvider;
import com.cylazo.sketchmemo_engine.DioNoteXmlExporter;
import com.cylazo.sketchmemo_engine.data.DioSlide;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** What the test classes share: the main looper, waiting for worker threads, memo rows as the editor saves them. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until done holds, for worker threads that post back. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for at most 1500 rounds, about 30 seconds, idling the looper each
		// round so callbacks posted by workers run; the final assert fails the test if done never
		// held.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Stores a memo row as the editor saves it: the given values over the current times, a thumb and isTemp false. */
	public static Uri memoRow(ContentValues values) {
		ContentValues row = new ContentValues();
		row.put("PenMemo_CreatedTime", System.currentTimeMillis());
		row.put("PenMemo_UpdatedTime", System.currentTimeMillis());
		row.put("PenMemo_Thumb", new byte[] { 1 });
		row.put("isTemp", false);
		// putAll comes last, so any key in values replaces the default, such as a given
		// PenMemo_UpdatedTime in place of the current time.
		row.putAll(values);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(PenMemoProvider.CONTENT_URI, row);
	}

	/** The slide XML of one stroke through the given points, as the editor saves a drawing. */
	public static byte[] drawing(int color, int width, Point... points) {
		StrokeSprite stroke = new SpriteFactory().createStrokeSprite(StrokeSprite.Type.WRITE, width, color);
		// The first point starts the stroke and each later point is added with its index; an empty
		// points array throws at points[0].
		stroke.moveBy(points[0]);
		for (int i = 1; i < points.length; i++)
			stroke.addPoint(points[i], i);
		stroke.endStroke();
		DioSlide slide = new DioSlide();
		slide.listOfSprites.add(stroke);
		// getBytes uses the platform default charset.
		return new DioNoteXmlExporter(160).CreateSlideElement(slide).getBytes();
	}
}
