package com.cylazo.gdocs.util;

/**
 * Debugging utilities.
 */
public class Debug {

    /** Whether to enable logging. */
    public static final boolean ENABLED = false;

    /**
     * Has no effect; ENABLED is a compile-time constant and stays false.
     */
    public static void enableLogging() {}

}
