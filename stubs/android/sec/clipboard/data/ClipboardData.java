// Stand-in for the device's clipboard panel service: the base of the clip items it hands out.
package android.sec.clipboard.data;

public class ClipboardData {
}
