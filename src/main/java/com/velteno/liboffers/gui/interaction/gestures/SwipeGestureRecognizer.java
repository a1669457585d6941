/*
 * Wraps a single motion event as a swipe gesture, storing it as the only entry in events.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Swipe gesture recognizer
 */
public class SwipeGestureRecognizer extends GestureRecognizer {
    public SwipeGestureRecognizer(MotionEvent e) {
        events = new ArrayList<>(2);
        events.add(e);
    }
}
