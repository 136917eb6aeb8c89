// Stand-in for the device's clipboard panel service: an HTML item, given as styled text.
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataHTMLFragment extends ClipboardData {

	private final CharSequence text;

	public ClipboardDataHTMLFragment(CharSequence text) {
		this.text = text;
	}

	public CharSequence getText() {
		return text;
	}
}
