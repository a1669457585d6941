/*
 * Base type for gesture objects, holding the motion events behind a gesture.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Superclass for creating different gestures
 */
public abstract class GestureRecognizer {
    /**
     * Null until a subclass constructor assigns it.
     */
    protected ArrayList<MotionEvent> events;

    protected ArrayList<MotionEvent> getEvents() {
        return events;
    }
}
