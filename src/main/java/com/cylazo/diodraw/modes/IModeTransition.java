/*
 * Lets a caller switch the active mode to a given state.
 */
package com.cylazo.diodraw.modes;

public interface IModeTransition {
    void changeModeTo(IModeState mode);
}
