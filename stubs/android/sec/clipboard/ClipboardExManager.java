// Stand-in for the device's clipboard panel service (android.sec.clipboard), which stock Android
// lacks. The device hands it out as the system service "clipboardEx"; here it works over the stock
// ClipboardManager: no panel is shown, and getData pastes the primary clip's first item at once.
package android.sec.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataBitmap;
import android.sec.clipboard.data.list.ClipboardDataHTMLFragment;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClipboardExManager {

	private final Context context;

	public ClipboardExManager(Context context) {
		this.context = context;
	}

	public boolean isShowing() {
		return false;
	}

	public void dismissUIDataDialog() {
	}

	public boolean updateData(int format, IClipboardDataPasteEvent event) {
		return true;
	}

	public boolean getData(Context ctx, int format) {
		return getData(ctx, format, null);
	}

	/** Hands the primary clip's first item to the event; false when there is none. */
	public boolean getData(Context ctx, int format, IClipboardDataPasteEvent event) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return false;
		}
		ClipData.Item item = clip.getItemAt(0);
		ClipboardData data;
		if (item.getUri() != null) {
			String path = toFile(ctx, item.getUri());
			if (path == null) {
				return false;
			}
			data = new ClipboardDataBitmap(path);
		} else if (item.getHtmlText() != null) {
			data = new ClipboardDataHTMLFragment(Html.fromHtml(item.getHtmlText()));
		} else {
			data = new ClipboardDataText(item.coerceToText(ctx));
		}
		if (event != null) {
			event.onClipboardDataPaste(data);
		}
		return true;
	}

	/** A file Uri's path, or a copy of a content Uri's bytes in the cache dir. */
	private static String toFile(Context ctx, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = new File(ctx.getCacheDir(), "clipboard_image");
		try (InputStream in = ctx.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
