/*
 * Callback that receives a numeric result code when an update finishes.
 */
package com.cylazo.gdocs.util;

public interface DocsObserver {
    public void onFinishUpdate(int errCode);
}
