/*
 * Waits a configured time after being entered, then returns the state name given through
 * setNextState on each update.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

public class BubbleNodeStateIntroDelay extends BubbleNodeStateImpl {

    /**
     * Stays null until setNextState is called; without it the expired delay yields null.
     */
    private String nextState;
    private double delayTime;
    private double currentTime;

    // *****************************************************************************************************************
    // METHODS
    // *****************************************************************************************************************
    /** Constructor */
    public BubbleNodeStateIntroDelay(SceneNode owner){
        super(owner);
    }

    // *****************************************************************************************************************
    // OVERRIDDEN METHODS
    // *****************************************************************************************************************
    // State ***********************************************************************************************************

    public void parseProperties(HashMap<String, Object> properties)
    {
        // Grab the wait time
        if (properties.containsKey("introDelayTime"))
            delayTime = (Double) properties.get("introDelayTime");
        else
            delayTime = 0.0f;
    }

    public void enter()
    {
        // Restarting the clock here lets the same instance run the full delay again on each entry.
        currentTime = 0.0f;
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        currentTime += timestep;
        // Accumulates timesteps since enter: with introDelayTime 1.5 and steps of 0.5 the third
        // update reaches 1.5 and returns nextState, while a delay of 0 returns it on the first
        // update.
        if (currentTime >= delayTime)
        {
            return nextState;
        }
        return null;
    }

    public void setNextState(String state){
        nextState = state;
    }

}
