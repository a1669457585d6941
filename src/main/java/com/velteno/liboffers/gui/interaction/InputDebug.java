package com.velteno.liboffers.gui.interaction;

/**
 * Helper class for toggling on and off input debugging
 */

public class InputDebug {
    /**
     * Compile-time constant, so code guarded by it is dropped when false.
     */
    public static final boolean ENABLE_INPUT_LOGGING = false;

    private InputDebug() {
    }
}
