package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * State which sends a message to notify that the offer has closed.
 *
 */
public class BubbleNodeStateClose extends BubbleNodeStateImpl
{
    /**
     * Constructor.
     *
     * @param owner The owning BubbleNode.
     */
    public BubbleNodeStateClose(SceneNode owner)
    {
        super(owner);
    }

    /**
     * Called when the state is entered.
     */
    @Override
    public void enter()
    {
        Intent intent = new Intent("closeoffer");
        // The hash code identifies which node closed, so receivers can tell this node's broadcast
        // apart from those of other nodes listening for the same action.
        intent.putExtra("ownerhashcode", owner().hashCode());
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    /**
     * Called on every frame during the lifetime of the state.
     *
     * @param timestep The amount of real time which has passed since the last frame.
     * @param nominalTimestepFactor The amount of time which has passed since the last frame, scaled against an ideal framerate.
     */
    @Override
    public String update(double timestep, double nominalTimestepFactor)
    {
        // Returning null keeps the machine in this state; the broadcast is sent only once, on
        // entry.
        return null;
    }
}
