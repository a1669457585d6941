/*
 * Provides the shared base for bubble node states: it keeps the owning scene node behind a weak
 * reference and gives every State callback an empty default, so subclasses override only the hooks
 * they need.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BubbleNodeStateImpl implements State {
	
	// No strong reference to the owning node here.
    private WeakReference<SceneNode> owner = new WeakReference<SceneNode>(null);

    // *****************************************************************************************************************
    // METHODS
    // *****************************************************************************************************************
    /** Constructor */
    protected BubbleNodeStateImpl(SceneNode owner){
        this.owner = new WeakReference<SceneNode>(owner);
    }

    /**
     * Returns null once the node has been collected, and subclasses call methods on the result
     * directly, so they rely on the node still being alive.
     */
    protected SceneNode owner(){
        return this.owner.get();
    }

    // *****************************************************************************************************************
    // OVERRIDDEN METHODS
    // *****************************************************************************************************************
    // State ***********************************************************************************************************

    public void parseProperties(HashMap<String, Object> properties) { }

    public void enter() { }

    public void exit() { }

    /**
     * By default no next state is named.
     */
    public String update(double timestep, double nominalTimestepFactor) {
        return null;
    }
	
	
}
