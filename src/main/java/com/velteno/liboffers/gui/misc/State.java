package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * State interface exposing methods to enter and exit a specific state as well as an update
 * method call
 */

@SuppressWarnings("unused")
public interface State {
    /**
     * Lets the owner configure a state from a loosely typed map.
     */
    void parseProperties(HashMap<String, Object> properties);

    void enter();

    void exit();

    /**
     * Returns the id of the state to switch to, or null to stay in this one.
     */
    String update(double dt, double nominalDt);
}
