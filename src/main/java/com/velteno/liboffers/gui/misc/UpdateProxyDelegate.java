package com.velteno.liboffers.gui.misc;

/**
 * Interface to be adopted by calling classes
 */

public interface UpdateProxyDelegate {
    /**
     * Called from UpdateProxy on each tick, on the timer thread.
     */
    void doUpdate();
}
