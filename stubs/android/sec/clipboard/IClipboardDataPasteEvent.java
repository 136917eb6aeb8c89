// Stand-in for the device's clipboard panel service (android.sec.clipboard), which stock Android
// lacks: the callback that receives the item the user picks.
package android.sec.clipboard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.sec.clipboard.data.ClipboardData;

public interface IClipboardDataPasteEvent extends IInterface {

	void onClipboardDataPaste(ClipboardData data);

	public static abstract class Stub extends Binder implements IClipboardDataPasteEvent {

		public IBinder asBinder() {
			return this;
		}
	}
}
