package com.velteno.liboffers.gui.interaction.gestures;

/**
 * Receives gesture objects built from detector callbacks; the concrete type tells which gesture
 * occurred.
 */
public interface GestureEvents {
    /**
     * Method called when a gesture is recognized on this view
     *
     * @param recognizer The GestureRecognizer object attempting to be handled
     */
    public void gestureRecognized(GestureRecognizer recognizer);
}
