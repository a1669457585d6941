/*
 * Releases a bubble on a corner tap: entering broadcasts an offerreleased intent tagged with the
 * owner's hashCode and the release type cornerTap, and each update moves the owner by one step of
 * its velocity and returns floating.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateRelease extends BubbleNodeStateImpl {

    // *****************************************************************************************************************
    // METHODS
    // *****************************************************************************************************************
    /** Constructor */
    public BubbleNodeStateRelease(SceneNode owner){
        super(owner);
    }

    // *****************************************************************************************************************
    // OVERRIDDEN METHODS
    // *****************************************************************************************************************
    // State ***********************************************************************************************************

    public void enter()
    {
        Intent intent = new Intent("offerreleased");
        intent.putExtra("ownerhashcode", this.owner().hashCode());
        intent.putExtra("releaseType", "cornerTap");
        LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        // Update position
        PointF position = this.owner().position();
        PointF velocity = this.owner().velocity();
        // Explicit Euler step: with velocity (100, 0) and a timestep of 0.016, x advances by 1.6.
        float xpos = position.x + velocity.x*(float)timestep;
        float ypos = position.y + velocity.y*(float)timestep;
        this.owner().setPosition(new PointF(xpos, ypos));

        // Returned after the single move, so the state hands over on its first update.
        return "floating";
    }
}
