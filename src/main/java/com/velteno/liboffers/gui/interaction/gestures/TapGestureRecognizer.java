/*
 * Wraps the one motion event of a tap, such as the event onSingleTapUp passes, in events.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Tap gesture recognizer
 */
public class TapGestureRecognizer extends GestureRecognizer {
    public TapGestureRecognizer(MotionEvent e) {
        events = new ArrayList<>(1);
        events.add(e);
    }
}
