/*
 * Sends a bubble off the right side of the screen: entering points the owner rightward at speed
 * 600, and each update advances it by its velocity until it has passed the right edge, then names
 * close as the next state.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {
    // *****************************************************************************************************************
    // METHODS
    // *****************************************************************************************************************
    /** Constructor */
    public BubbleNodeStateSwipeOffRight(SceneNode owner){
        super(owner);
    }

    // *****************************************************************************************************************
    // OVERRIDDEN METHODS
    // *****************************************************************************************************************
    // State ***********************************************************************************************************

    public void enter() {
        // Configure movement
        this.owner().setDirection(new PointF(1.0f, 0.0f));
        this.owner().setSpeed(600.0f);
        this.createSwipeAudioNode();
    }

    private void createSwipeAudioNode()
    {
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        // Grab current position
        Context context = this.owner().getContext();
        RectF screenBounds = DeviceUtils.screenbounds(context);
        PointF currentPos = this.owner().position();
        PointF currentVelocity = this.owner().velocity();
        // The candidate position is computed first and applied only while the node has not yet
        // gone far enough.
        float xpos = currentPos.x + currentVelocity.x*(float)timestep;
        float ypos = currentPos.y + currentVelocity.y*(float)timestep;

        // Close once the node has moved past the right screen edge
        String nextState = null;
        float rad = this.owner().radius();
        float diameter = rad*2.0f;
        // The node must clear the right edge by its diameter, measured from its trailing side:
        // with radius 40 and the edge at 1080, close is returned once xpos exceeds 1120, and on
        // that update the position is left unchanged.
        if ((xpos+rad)>(screenBounds.right+diameter))
            nextState = "close";
        else
            this.owner().setPosition(new PointF(xpos, ypos));

        // Stays null until the exit condition holds.
        return nextState;
    }

}
