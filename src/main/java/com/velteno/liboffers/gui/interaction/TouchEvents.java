package com.velteno.liboffers.gui.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * TouchEvents interface exposes low-level touch events for interface implementors
 */
@SuppressWarnings("unused")
public interface TouchEvents {
    /**
     * Called when the user starts touching the view with one or more fingers
     *
     * @param event The full motion event
     * @param view  The view in which the touch occurred
     */
    void touchesBegan(MotionEvent event, View view);

    /**
     * Called when the user touches the view and moves a finger
     *
     * @param event The full motion event
     * @param view  The view in which the touch occurred
     */
    void touchesMoved(MotionEvent event, View view);

    /**
     * Called when the user has moved outside of a bound view
     *
     * @param event The full motion event
     * @param view  The view in which the touch occurred
     */
    void touchesCancelled(MotionEvent event, View view);

    /**
     * Called when then user has lifted their finger(s) from the display
     *
     * @param event The full motion event
     * @param view  The view in which the touch occurred
     */
    void touchesEnded(MotionEvent event, View view);
}
