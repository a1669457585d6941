package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

/**
 * Interface which provides access to BubbleNode-specific methods.
 *
 */
public interface BubbleNode
{
    /** The limit value for the bubble speed. */
    public static final float BUBBLE_SPEED_LIMIT_MAX = 1000.0f;

    /**
     * Sets the icon scale.
     *
     * @param scale The icon scale.
     */
    void setIconScale(float scale);

    /**
     * Gets the icon scale factor.
     *
     * @return The icon scale factor.
     */
    float iconScaleFactor();

    /**
     * Sets the icon offset.
     *
     * @param offset The icon offset.
     */
    void setIconOffset(PointF offset);

    /**
     * The target speed.
     *
     * @return The target speed.
     */
    float targetSpeed();

    /**
     * Method called when activate offer BroadcastReceiver is notified.
     *
     * @param i The message sent in the BroadcastReceiver.
     */
    void activateOffer(Intent i);

    /**
     * Method called when the close offer BroadcastReceiver is notified.
     *
     * @param i The message sent in the BroadcastReceiver.
     */
    void closeOffer(Intent i);

    /**
     * Method called when the remove node BroadcastReceiver is notified.
     *
     * @param i The message sent in the BroadcastReceiver.
     */
    void removeNode(Intent i);

    /**
     * Method called when the released offer BroadcastReceiver is notified.
     *
     * @param i The message sent in the BroadcastReceiver.
     */
    void offerReleased(Intent i);
}
