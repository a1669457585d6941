package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Pan gesture recognizer
 */
public class PanGestureRecognizer extends GestureRecognizer {
    private PointF delta;

    /**
     * e1 is the down event that started the scroll, e2 the current move.
     */
    public PanGestureRecognizer(MotionEvent e1, MotionEvent e2, float moveX, float moveY) {
        events = new ArrayList<>(2);
        events.add(e1);
        events.add(e2);

        // Stored as given: positive values mean the finger moved toward smaller x or y.
        this.delta = new PointF(moveX, moveY);
    }

    /**
     * The delta passed in when the pan was recognized
     *
     * @return A PointF containing the change in (x, y) of the pan event
     */
    public PointF getDelta() {
        return delta;
    }
}
