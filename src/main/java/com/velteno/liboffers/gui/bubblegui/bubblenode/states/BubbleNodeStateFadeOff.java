package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * State which is used to fade the bubble off the screen prior to deletion.
 *
 */
public class BubbleNodeStateFadeOff extends BubbleNodeStateImpl
{
    private float timeToFade;

    /**
     * Constructor.
     *
     * @param owner The owning BubbleNode.
     */
    public BubbleNodeStateFadeOff(SceneNode owner)
    {
        super(owner);
    }

    /**
     * Called when the state is entered.
     */
    @Override
    public void enter()
    {
        timeToFade = 0.25f;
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
        float alpha = owner().alphaMultiplier();
        // The fade takes 0.25 s from full alpha. For example, at 60 fps a frame removes about
        // 0.067 of alpha.
        alpha -= (timestep / timeToFade);
        String nextState = null;
        // The alpha is clamped to 0 so it never goes negative. The handoff to close triggers the
        // closeoffer broadcast.
        if (alpha <= 0.0f)     // fully faded, move on to closing the offer
        {
            owner().setAlphaMultiplier(0.0f);
            nextState = "close";
        }
        else
        {
            owner().setAlphaMultiplier(alpha);
        }

        return nextState;
    }
}
