/*
 * A single-method callback taking an int direction and a flag for whether a fling caused the move.
 */
package com.cylazo.penmemo.util;

public interface Navigator {
	void goTo(int direction, boolean isFling);
}
