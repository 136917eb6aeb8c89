/*
 * Groups Robolectric shadows, each bound with @Implements to one framework class, that send calls
 * back to the framework's code in place of Robolectric's default answers. They cover
 * MediaStore.Images.Media, ViewAnimator, WebView and Activity; the Activity shadow reaches
 * Activity's own methods through the ManagedDialogs reflector interface.
 */
package com.cylazo.penmemo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part, not the app's: corrections to Robolectric, the app's host here, where its
 * shadows answer with a fixed value that a device computes. Each hands the work back to the
 * framework's own code, or does it as the framework does. src/test/resources/robolectric.properties
 * declares them for every run on the test classpath, the start command included.
 */
public class HostCorrections {

	/** The host's getBitmap gives a blank 100x100 bitmap for any Uri; this decodes the Uri's stream. */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		/**
		 * A static shadow method, so every getBitmap call in the run comes here.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
			// try-with-resources closes the stream after decoding; data that cannot be decoded
			// makes decodeStream return null, not throw.
			try (InputStream in = cr.openInputStream(url)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/**
	 * The host's ShadowViewAnimator keeps its own child index, so ViewSwitcher.getNextView (not
	 * shadowed) returns the shown page after showNext. This leaves ViewAnimator to its own code.
	 */
	@Implements(ViewAnimator.class)
	public static class FrameworkViewAnimator extends ShadowViewGroup {
	}

	/** The host's ShadowWebView finds no address; Linkify's map links need the framework's finder. */
	@Implements(WebView.class)
	public static class AddressFindingWebView extends ShadowWebView {
		@Implementation
		protected static String findAddress(String addr) {
			// FindAddress is not public API, so it is loaded by name through WebView's class
			// loader and its static findAddress called by reflection.
			return ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(WebView.class.getClassLoader(), "android.webkit.FindAddress"), "findAddress", ClassParameter.from(String.class, addr));
		}
	}

	/**
	 * The host's removeDialog only forgets the dialog, which stays drawn. The framework's managed
	 * dialogs show, dismiss and remove it (dismissing it first).
	 */
	@Implements(Activity.class)
	public static class FrameworkDialogsActivity extends ShadowActivity {
		@RealObject
		Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Calling activity.showDialog here would come back to this shadow; the direct
			// reflector runs Activity's own code instead.
			return reflector(ManagedDialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(ManagedDialogs.class, activity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(ManagedDialogs.class, activity).removeDialog(id);
		}
	}

	/**
	 * direct = true sends every method of this interface to Activity's own implementation, not to
	 * the active shadow.
	 */
	@ForType(value = Activity.class, direct = true)
	interface ManagedDialogs {
		boolean showDialog(int id, Bundle args);

		void dismissDialog(int id);

		void removeDialog(int id);
	}
}
