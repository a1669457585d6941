package com.velteno.liboffers.gui.bubblegui.badgenode;

import android.content.Intent;

/**
 * Interface which provides access to BadgeNode-specific methods.
 *
 */
public interface BadgeNode
{
    /**
     * Method called when the released offer BroadcastReceiver is notified.
     *
     * @param i The message sent in the BroadcastReceiver.
     */
    void offerReleased(Intent i);

    /**
     * Removes the badge from the scene.
     */
    void removeFromScene();
}
