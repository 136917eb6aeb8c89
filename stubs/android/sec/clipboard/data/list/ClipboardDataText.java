// Stand-in for the device's clipboard panel service: a text item.
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataText extends ClipboardData {

	private final CharSequence text;

	public ClipboardDataText(CharSequence text) {
		this.text = text;
	}

	public CharSequence GetText() {
		return text;
	}
}
