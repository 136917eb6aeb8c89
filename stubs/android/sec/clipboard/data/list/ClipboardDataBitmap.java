// Stand-in for the device's clipboard panel service: an image item, kept as a file.
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataBitmap extends ClipboardData {

	private final String path;

	public ClipboardDataBitmap(String path) {
		this.path = path;
	}

	public String GetBitmapPath() {
		return path;
	}
}
